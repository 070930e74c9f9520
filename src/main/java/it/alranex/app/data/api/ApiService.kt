/*
 * Declares the backend HTTP API as Retrofit suspend functions; Retrofit builds the implementation
 * at runtime and converts the JSON bodies to and from the model classes. Cart calls identify the
 * cart only by the session_token query parameter, so callers must pass the same token to getCart,
 * addToCart and removeFromCart.
 */
package it.alranex.app.data.api

import it.alranex.app.data.model.AppVersion
import it.alranex.app.data.model.Cart
import it.alranex.app.data.model.CartItemIn
import it.alranex.app.data.model.Category
import it.alranex.app.data.model.CheckoutRequest
import it.alranex.app.data.model.CheckoutResponse
import it.alranex.app.data.model.PayPalCreateResponse
import it.alranex.app.data.model.PaymentCreateRequest
import it.alranex.app.data.model.Product
import it.alranex.app.data.model.ProductDetail
import it.alranex.app.data.model.StripeCreateResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("api/mobile/categories")
    suspend fun getCategories(): List<Category>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null categoria sends no
     * category filter; limit and offset page the results, e.g. offset 40 with limit 20 requests
     * the third page.
     */
    @GET("api/mobile/products")
    suspend fun getProducts(
        @Query("categoria") categoria: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
        @Query("sort") sort: String = "novita"
    ): List<Product>

    @GET("api/mobile/products/{id}")
    suspend fun getProductDetail(
        @Path("id") id: Int
    ): ProductDetail

    @GET("api/mobile/cart")
    suspend fun getCart(
        @Query("session_token") sessionToken: String
    ): Cart

    /**
     * With no return type any response body is ignored, and a non-2xx status is raised as an
     * exception from the suspend call.
     */
    @POST("api/mobile/cart/add")
    suspend fun addToCart(
        @Query("session_token") sessionToken: String,
        @Body item: CartItemIn
    )

    @POST("api/mobile/cart/remove")
    suspend fun removeFromCart(
        @Query("session_token") sessionToken: String,
        @Query("prodotto_id") prodottoId: Int
    )

    @POST("api/mobile/checkout")
    suspend fun checkout(@Body request: CheckoutRequest): CheckoutResponse

    @POST("api/payments/stripe/create")
    suspend fun createStripeSession(
        @Body request: PaymentCreateRequest
    ): StripeCreateResponse

    @POST("api/payments/paypal/create")
    suspend fun createPayPalSession(
        @Body request: PaymentCreateRequest
    ): PayPalCreateResponse

    // Controllo versione per aggiornamento in-app.
    @GET("api/mobile/app-version")
    suspend fun getAppVersion(): AppVersion
}
