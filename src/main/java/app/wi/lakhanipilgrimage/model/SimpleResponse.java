/*
 * Reply with a public error flag and a message, with no getter.
 */
package app.wi.lakhanipilgrimage.model;

public class SimpleResponse {
    public boolean error;
    public String message;
}
