/*
 * Declares a second Retrofit interface for a PHP place service. Its two GETs list places and place
 * types, and its two form-encoded POSTs add and remove a place.
 */
package app.wi.lakhanipilgrimage.retrofit

import app.wi.lakhanipilgrimage.model.GenericResponse
import app.wi.lakhanipilgrimage.model.MyResponse
import app.wi.lakhanipilgrimage.model.SimpleResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface IAPI {

    @GET("getplaces.php")
    fun getPlaces(): Call<MyResponse>

    @GET("gettypes.php")
    fun getTypes(): Call<GenericResponse>

    /**
     * The inserted_by value is sent under the field name id.
     */
    @FormUrlEncoded
    @POST("addplace.php")
    fun addPlace(
        @Field("title") title: String, @Field("lat") lat: String,
        @Field("lng")  lng: String,    @Field("id")     inserted_by: String,
        @Field("type") type: String,      @Field("icon_name")    iconName: String
    ): Call<SimpleResponse>

    @FormUrlEncoded
    @POST("removeplace.php")
    fun removePlace(
        @Field("id") place_id: String
    ): Call<GenericResponse>

}
