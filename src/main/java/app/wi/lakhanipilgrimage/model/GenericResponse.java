/*
 * Reply holding a message and a private error flag read through isError.
 */
package app.wi.lakhanipilgrimage.model;

public class GenericResponse {
    private boolean error;
    public String message;

    public boolean isError() {
        return error;
    }
}
