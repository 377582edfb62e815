/*
 * Pairs the possibly null WebView request and error from a failed page load.
 */
package io.bridetor.singularity_sdk_android.model

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

import androidx.annotation.Keep

@Keep
data class WebPageLoadingErrorData(
    val request: WebResourceRequest?,
    val error: WebResourceError?
)
