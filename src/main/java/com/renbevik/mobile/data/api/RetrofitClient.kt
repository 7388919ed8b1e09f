/*
 * Builds a Retrofit OkyApi whose OkHttp client adds a bearer Authorization header to every request
 * and logs traffic at BASIC level; create simply delegates to build, and each call returns a new,
 * independent client.
 */
package com.renbevik.mobile.data.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * Creates an OkyApi for the given base URL.
     * Uses static bearer token injected per-request via OkHttp interceptor.
     */
    fun create(baseUrl: String, token: String): OkyApi {
        return build(baseUrl, token)
    }

    private fun build(baseUrl: String, token: String): OkyApi {
        val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val req = chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                chain.proceed(req)
            })
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // BASIC logs request lines and response codes, without headers or bodies.
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OkyApi::class.java)
    }
}
