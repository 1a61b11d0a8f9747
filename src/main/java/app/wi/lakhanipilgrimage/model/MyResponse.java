/*
 * GenericResponse extended with a list of Place entries held in data.
 */
package app.wi.lakhanipilgrimage.model;

import java.util.List;

public class MyResponse extends GenericResponse {
    public List<Place> data;
}
