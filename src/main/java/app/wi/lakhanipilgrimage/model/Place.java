/*
 * Place record made of seven public string fields, with the coordinates also kept as text. The
 * constructor stores each argument unchanged in the field of the same name; MyResponse carries a
 * list of these.
 */
package app.wi.lakhanipilgrimage.model;

public class Place {
    public String place_id;
    public String place_name;
    public String lat;
    public String lng;
    public String inserted_by;
    public String type_name;
    public String icon_name;

    public Place(String place_id, String place_name, String lat, String lng, String inserted_by, String type_name, String icon_name) {
        this.place_id = place_id;
        this.place_name = place_name;
        this.lat = lat;
        this.lng = lng;
        this.inserted_by = inserted_by;
        this.type_name = type_name;
        this.icon_name = icon_name;
    }
}
