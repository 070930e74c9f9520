package it.alranex.app.data.api

import it.alranex.app.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * Retrofit requires the base URL to end with a slash, or relative endpoint paths fail to
     * resolve. The JVM system property alranex.api.url, when set, points runs and tests at another
     * backend.
     */
    private val BASE_URL = System.getProperty("alranex.api.url") ?: BuildConfig.API_BASE_URL

    /**
     * Lazy, so the client and its connection pool are built once, on first use.
     */
    val api: ApiService by lazy {
        // Logging attualmente NONE.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
