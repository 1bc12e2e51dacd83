/*
 * Declares the Retrofit endpoints and builds a single service on first use. getChannels resolves
 * against the base address, while checkDevice takes a full address that replaces it.
 */
package api

import android.os.Handler
import android.os.Looper
import com.melriria.radio.limfjord.plus.danmark.utilities.RadioChannelModel
import config.AppConfig
import models.DevCheckResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    @GET("channels.php")
    fun getChannels(): Call<RadioChannelModel>

    @GET
    fun checkDevice(@Url url: String): Call<DevCheckResponse>
}

object ApiClient {
    private val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }

    fun service(): ApiService = service
}
