/*
 * Models a repository call's outcome as typed data, success without a body, or an ErrorBody
 * failure.
 */
package io.bridetor.singularity_sdk_android.network.core

internal sealed class Result<out T> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    object SuccessWithNoContent : Result<Nothing>()
    data class Error(val error: ErrorBody) : Result<Nothing>()
}
