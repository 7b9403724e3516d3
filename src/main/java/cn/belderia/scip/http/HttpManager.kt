/*
 * Builds one shared Api client when the object first loads. Its OkHttp interceptor logs each
 * request and response at verbose level. To log the body, it reads the whole body into memory,
 * then rebuilds the response around a copy so Retrofit can still parse it.
 */
package cn.belderia.scip.http

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object HttpManager {

    val instance: Api
    init {

        val okHttpClient = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request()
                    val response = chain.proceed(request)
                    // A missing body becomes an empty string, so the rebuilt response then carries
                    // an empty body.
                    val body = response.body()?.string()?:""
                    Timber.v("Sending request " + request.url() + " with headers " + request.headers());
                    Timber.v("Got response HTTP " + response.code() + " " + response.message()
                            + " with headers " + response.headers());

                    Timber.v("Got response body " + body )
                    // The body was consumed for logging, so hand on a fresh copy of it
                    response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), body)).build()
                }
                .build()
        // The base URL comes from the scip.baseUrl system property when set, otherwise from
        // Api.baseUrl.
        instance = Retrofit.Builder()
                .baseUrl(System.getProperty("scip.baseUrl", Api.baseUrl))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api::class.java)
    }
}
