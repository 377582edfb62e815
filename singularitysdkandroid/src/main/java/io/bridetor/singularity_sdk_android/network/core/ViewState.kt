/*
 * Represents UI state: loading, non-null data, or an error with optional numeric code.
 */
package io.bridetor.singularity_sdk_android.network.core

sealed class ViewState<out T> {
    object Loading: ViewState<Nothing>()
    data class Data<out T: Any>(val data: T): ViewState<T>()
    data class Error(val error: String, val code: Int? = null): ViewState<Nothing>()
}
