/*
 * Runs a create-transaction request through the repository on viewModelScope and reports its
 * progress to observers through one LiveData of ViewState. Each createTransaction call posts
 * Loading first, then the outcome of that request.
 */
package io.bridetor.singularity_sdk_android.network

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import io.bridetor.singularity_sdk_android.network.core.Result
import io.bridetor.singularity_sdk_android.network.core.ViewState
import io.bridetor.singularity_sdk_android.network.data.SingularityRepository
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionRequest
import io.bridetor.singularity_sdk_android.network.model.CreateTransactionResponse

import kotlinx.coroutines.launch

class SingularityNetworkViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first access, so no repository is built until a transaction is requested.
     */
    private val repository: SingularityRepository by lazy { SingularityRepository() }

    private val _createTransactionRequest = MutableLiveData<ViewState<CreateTransactionResponse>>()
    val createTransactionRequest: LiveData<ViewState<CreateTransactionResponse>> =
        _createTransactionRequest

    fun createTransaction(transaction: CreateTransactionRequest, hash: String) {
        // Posted before launching, so Loading is queued ahead of the request's result.
        _createTransactionRequest.postValue(ViewState.Loading)
        viewModelScope.launch {
            when (val response = repository.createTransaction(transaction, hash)) {

                is Result.Error -> _createTransactionRequest.postValue(
                    ViewState.Error(
                        response.error.message
                    )
                )
                is Result.Success -> _createTransactionRequest.postValue(ViewState.Data(response.data))
                // Nothing is posted for a no-content result, so Loading stays the latest state
                // observers see.
                Result.SuccessWithNoContent -> {}
            }
        }
    }
}
