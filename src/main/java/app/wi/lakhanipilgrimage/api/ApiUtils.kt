package app.wi.lakhanipilgrimage.api

import android.os.Handler
import android.os.Looper

import com.pixplicity.easyprefs.library.Prefs

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * SOService on the backend address stored in Prefs "end_point"; one instance per address.
 */
object ApiUtils {

    private var baseUrl: String? = null
    private var service: SOService? = null

    @JvmStatic
    @Synchronized
    fun getSOService(): SOService {
        val url = Prefs.getString("end_point", "")
        if (service == null || url != baseUrl) {
            service = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers reach the callers on the main thread, as Retrofit does on a device.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
                    .create(SOService::class.java)
            baseUrl = url
        }
        return service!!
    }
}
