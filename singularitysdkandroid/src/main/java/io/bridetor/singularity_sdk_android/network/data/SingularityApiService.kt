/*
 * Declares the Retrofit call that posts a transaction request with an integer API key header and a
 * signature header.
 */
package io.bridetor.singularity_sdk_android.network.data

import io.bridetor.singularity_sdk_android.network.model.CreateTransactionRequest
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SingularityApiService {

    /**
     * Returning Response means HTTP error statuses come back as a value rather than an exception.
     */
    @POST("v1/sdk-server-protected/create_singularity_initial_txn")
    suspend fun createTransaction(
        @Header("x-api-key") apiKey: Int,
        @Header("X-api-signature") apiSignature: String,
        @Body transaction: CreateTransactionRequest
    ): Response<CreateTransactionResponse>

}
