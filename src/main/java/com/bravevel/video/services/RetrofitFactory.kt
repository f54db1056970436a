/*
 * Builds the single Retrofit-backed BravevelService that the app uses. Every request passes
 * through the auth interceptor, which reads the token from SharePreferenceUtils at send time. A
 * token saved after login therefore applies to later calls without rebuilding the client.
 */
package com.bravevel.video.services

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.bravevel.video.utils.Config
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.SharePreferenceUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {
    // Adds the stored access token as a bearer header to every request
    private val authInterceptor = Interceptor { chain ->
        val newUrl = chain.request().url.newBuilder().build()

        val newRequest = chain.request().newBuilder()
            .url(newUrl)
            .addHeader("Authorization", "Bearer " + SharePreferenceUtils.getInstanse().get(Constant.ACCESS_TOKEN, String::class.java))
            .build()
        chain.proceed(newRequest)
    }
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    private val client = OkHttpClient()
        .newBuilder()
        .addInterceptor(authInterceptor)
        .build()

    /**
     * This is created once, when the object first initializes. The base URL is fixed at that
     * point, so the system property must be set before first access.
     */
    val apiService: BravevelService = retrofit().create(BravevelService::class.java)

    private fun retrofit(): Retrofit =
        Retrofit.Builder()
            .client(client)
            .baseUrl(System.getProperty(Config.SERVER_PROPERTY) ?: Config.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
}
