/*
 * Callback the host app passes to initializeSingularity, which stores it as initCallback.
 */
package io.bridetor.singularity_sdk_android

interface SingularityInitCallback {
    fun onInitSuccessful()
}
