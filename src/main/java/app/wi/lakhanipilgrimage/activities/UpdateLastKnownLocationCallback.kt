/*
 * Logs the outcome of a last-known-location update request: the HTTP status message for any
 * response, or the error message on failure.
 */
package app.wi.lakhanipilgrimage.activities

import android.util.Log

import app.wi.lakhanipilgrimage.model.SuccessResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateLastKnownLocationCallback : Callback<SuccessResponse> {

    override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>?) {
         if (response!!.isSuccessful) {
          Log.d("success",response.message())
         }else {
             Log.d("success",response.message())
         }
    }
    override fun onFailure(call: Call<SuccessResponse>?, t: Throwable?) {
         Log.d("failues",t?.message ?: t.toString())
    }
}
