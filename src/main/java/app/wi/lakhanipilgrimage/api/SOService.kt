/*
 * Declares the Retrofit endpoints for the app's user, group, pilgrim and media backend. Each
 * method returns an unexecuted Call that the caller must execute or enqueue, parsed into the model
 * type named in it. Most endpoints send an Authorization header plus multipart parts, each value
 * already wrapped as a RequestBody by the caller. Signup, login, upload, getMedia and
 * getCordinates send no Authorization header. Methods marked with a bare GET take their target
 * from the Url argument instead of a fixed path.
 */
package app.wi.lakhanipilgrimage.api

import app.wi.lakhanipilgrimage.model.GroupListing
import app.wi.lakhanipilgrimage.model.ImageUploadResponse
import app.wi.lakhanipilgrimage.model.LoginSingupResponse
import app.wi.lakhanipilgrimage.model.MediaLink
import app.wi.lakhanipilgrimage.model.Pilgrim
import app.wi.lakhanipilgrimage.model.Profile
import app.wi.lakhanipilgrimage.model.SuccessResponse
import app.wi.lakhanipilgrimage.model.UserGroupResponse
import app.wi.lakhanipilgrimage.model.UserInfo
import app.wi.lakhanipilgrimage.model.UserTypeResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface SOService {

    /**
     * Location goes as three separate parts: a location text plus lat and lng, each its own
     * RequestBody.
     */
    @Multipart
    @POST("users/init")
    fun userInit
                (
        @Header("Authorization") token: String,
        @Part("location") location: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody,
        @Part("ip_address_update") ip_address_update: RequestBody,
        @Part("fcm_token") fcmToken: RequestBody
    ): Call<UserInfo>

    /**
     * Retrofit leaves out a header whose value is null, so a null token sends the request with no
     * Authorization header at all.
     */
    @GET("users/info")
    fun userInfo(
        @Header("Authorization") token: String?
    ): Call<UserInfo>


    @Multipart
    @POST("users/isOnline")
    fun isOnline(
        @Header("Authorization") token: String?,
        @Part("visibility") visibility: RequestBody
    ): Call<SuccessResponse>

    @Multipart
    @POST("user/update")
    fun updateProfile(
        @Header("Authorization") token: String,
        @Part("cell_no_local") cell_no_local: RequestBody,
        @Part("cell_no_tour") cell_no_tour: RequestBody,
        @Part("name") name: RequestBody,
        @Part("location") location: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody,
        @Part("emergency_contact") emergency_contact: RequestBody,
        @Part("passport_no") passport_no: RequestBody,
        @Part("blood_group") blood_group: RequestBody,
        @Part("dob") dob: RequestBody,
        @Part("group_id") group_id: RequestBody,
        @Part("profile_image") profile_image: RequestBody
    ): Call<SuccessResponse>

    /**
     * One endpoint both adds and removes a user, found by email, in a group; the action part picks
     * which.
     */
    @Multipart
    @POST("user/add")
    fun addRemoveUser
                (
        @Header("Authorization") token: String,
        @Part("email") email: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part("action") action: RequestBody
    ): Call<SuccessResponse>


    @Multipart
    @POST("user/location")
    fun updateLastKnownLocation
                (
        @Header("Authorization") token: String,
        @Part("location") location: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody
    ): Call<SuccessResponse>

    /**
     * With a Url argument, an absolute URL replaces the base URL and a relative one resolves
     * against it, so the caller must build any id or query into the string.
     */
    @GET
    fun viewProfile(
        @Url url: String?,
        @Header("Authorization") token: String?
    ): Call<Profile>


    @GET
    fun userInGroup(
        @Url url: String?,
        @Header("Authorization") token: String?
    ): Call<UserGroupResponse>

    @GET
    fun userType(
        @Url url: String?,
        @Header("Authorization") token: String?
    ): Call<UserTypeResponse>

    /**
     * Parses into the same GroupListing type as getGroups but sends no token.
     */
    @GET
    fun getCordinates(
        @Url url: String?
    ): Call<GroupListing>


    @Multipart
    @POST("auth/signup")
    fun signup
                (
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("password") password: RequestBody,
        @Part("user_type_id") user_type_id: RequestBody,
        @Part("imei") imei: RequestBody,
        @Part("model") model: RequestBody,
        @Part("os") os: RequestBody,
        @Part("ip_address") ip_address: RequestBody,
        @Part("fcm_token") fcmToken: RequestBody

    ): Call<LoginSingupResponse>

    /**
     * The server sees the part name, so the IP goes under ip_address_update here while signup
     * sends it as ip_address.
     */
    @Multipart
    @POST("auth/login")
    fun login
                (
        @Part("email") email: RequestBody,
        @Part("password") password: RequestBody,
        @Part("imei") imei: RequestBody,
        @Part("model") model: RequestBody,
        @Part("os") os: RequestBody,
        @Part("ip_address_update") ip_address: RequestBody,
        @Part("fcm_token") fcmToken: RequestBody
    ): Call<LoginSingupResponse>


    @GET("group/listing")
    fun getGroups
                (
        @Header("Authorization") token: String?
    ): Call<GroupListing>


    @Multipart
    @POST("users/pilgrims")
    fun fetchPilgrims
                (
        @Header("Authorization") token: String?,
        @Part("group_id") group_id: RequestBody
    ): Call<Pilgrim>


    /**
     * The body must be a JSON array, because the result is parsed as a list.
     */
    @GET
    fun getMedia(@Url url: String): Call<List<MediaLink>>

    /**
     * The part carries its own name and file name, so the annotation names none.
     */
    @Multipart
    @POST("user/profileImage")
    fun upload(@Part file: MultipartBody.Part): Call<ImageUploadResponse>
 @Multipart
    @POST("users/privacy")
    fun isPrivate(
        @Header("Authorization") token: String?,
        @Part("privacy") privacy: RequestBody
    ): Call<SuccessResponse>
}
