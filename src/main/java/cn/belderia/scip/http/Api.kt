/*
 * Declares the single Retrofit GET endpoint returning portal version info as VersionInfoResult.
 */
package cn.belderia.scip.http

import retrofit2.Call
import retrofit2.http.GET

interface Api {
    companion object {
        const val baseUrl = "https://i.scip.gov.cn/"
    }

    @GET("api/portal")
    fun getVersionInfo(): Call<VersionInfoResult>

}
