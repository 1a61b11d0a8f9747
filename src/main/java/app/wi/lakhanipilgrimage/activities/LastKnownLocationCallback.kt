/*
 * Logs the outcome of the request that sends the last known location to the backend; neither
 * success nor failure changes any app state.
 */
package app.wi.lakhanipilgrimage.activities

import android.util.Log

import app.wi.lakhanipilgrimage.model.SuccessResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LastKnownLocationCallback : Callback<SuccessResponse> {
    override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>?) {
        if (response!!.isSuccessful) {
            Log.d("success", response.message())
        } else {
            Log.d("success", response.message())
        }
    }

    override fun onFailure(call: Call<SuccessResponse>?, t: Throwable?) {
        // Falls back to the throwable's string form when it has no message.
        Log.d("failues", t?.message ?: t.toString())
    }
}
