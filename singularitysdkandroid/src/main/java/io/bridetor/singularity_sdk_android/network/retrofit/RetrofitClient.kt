/*
 * Builds one Retrofit for a base URL and hands out cached API proxies from it. getApiService
 * triggers the lazy Retrofit, which createRetrofitInstance assembles from getOkHttpClientBuilder's
 * client and a Gson converter. Every request passes through a header interceptor, then a logging
 * interceptor.
 */
package io.bridetor.singularity_sdk_android.network.retrofit

import android.content.Context
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitClient(baseUrl: String, val context : Context) {
    private var defaultTimeOut : Long = 600
    /**
     * NONE makes the logging interceptor record nothing; raising the level logs requests and
     * responses.
     */
    private val apiLogLevel = HttpLoggingInterceptor.Level.NONE

    /**
     * Built on first use, so every service from this client shares one Retrofit and one
     * OkHttpClient.
     */
    private val retrofit : Retrofit by lazy {
        createRetrofitInstance(baseUrl)
    }

    private fun createRetrofitInstance(baseUrl : String) : Retrofit{
        val httpClientBuilder = getOkHttpClientBuilder()
        // serializeNulls makes Gson write null properties as JSON null instead of dropping them
        // from request bodies.
        val retroBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .client(httpClientBuilder.build())
        return retroBuilder.build()
    }

    private fun getOkHttpClientBuilder() : OkHttpClient.Builder{
        val logging = HttpLoggingInterceptor()
        logging.level = apiLogLevel

        // Interceptors run in the order added, so logging sees each request after the header is
        // set.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor{
                // header() replaces any Content-Type the call already set, so each request is sent
                // as application/json.
                override fun intercept(chain: Interceptor.Chain): Response {
                    var request = chain.request()
                    // Customise the request
                    request = request.newBuilder()
                        .header("Content-Type", "application/json")
                        .build()
                    return chain.proceed(request)
                }
            })
            .addInterceptor(logging)

        // 600 seconds, so up to ten minutes each for connect, read and write.
        okHttpClient.connectTimeout(defaultTimeOut, TimeUnit.SECONDS)
            .readTimeout(defaultTimeOut, TimeUnit.SECONDS)
            .writeTimeout(defaultTimeOut, TimeUnit.SECONDS)

        return okHttpClient
    }

    private val apiMap : MutableMap<String, Any> = mutableMapOf()

    /**
     * Proxies are cached by class name, so repeated calls with one interface return the same
     * instance.
     */
    fun <T : Any> getApiService(apiClass:Class<T>) : T{
        return if (apiMap[apiClass.name] != null) {
            apiMap[apiClass.name] as T
        } else {
            // Only a miss calls create, which also forces the lazy retrofit on first use.
            apiMap[apiClass.name] = retrofit.create(apiClass)
            apiMap[apiClass.name] as T
        }
    }

}
