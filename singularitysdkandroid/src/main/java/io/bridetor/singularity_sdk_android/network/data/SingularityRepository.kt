package io.bridetor.singularity_sdk_android.network.data

import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.network.core.RemoteSource
import io.bridetor.singularity_sdk_android.network.core.Result
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionRequest
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionResponse

internal class SingularityRepository {

    /**
     * Built on first use, so retrofitClient must be set by then; reading it unset throws.
     */
    private val apiService by lazy {
        SingularitySDKInitializer.retrofitClient.getApiService(SingularityApiService::class.java)
    }

    suspend fun createTransaction(
        transaction: CreateTransactionRequest,
        hash: String
    ): Result<CreateTransactionResponse> {
        return RemoteSource.safeApiCall {
            // A missing or non-numeric key is sent as -1
            val key = SingularitySDKInitializer.key?.toIntOrNull() ?: -1
            // The caller's hash is sent as the signature header.
            apiService.createTransaction(key, hash, transaction)
        }
    }
}
