package app.wi.lakhanipilgrimage.retrofit

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.wi.lakhanipilgrimage.R

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit on the places API address of the settings (R.string.places_url).
 */
object RetrofitBuilder {

    @JvmStatic
    fun getClient(context: Context): Retrofit =
            Retrofit.Builder()
                    .baseUrl(context.getString(R.string.places_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers reach the callers on the main thread, as Retrofit does on a device.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
}
