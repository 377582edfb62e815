/*
 * Host-app callbacks, stored as SingularitySDKInitializer.listener; the login activity reports
 * signatures and coded errors through them.
 */
package io.bridetor.singularity_sdk_android

interface SingularityListener {
    fun onGetSingularityUserInfo(user: Map<*, *>?)
    fun onSingularityLogout()
    fun onSingularityClose()
    fun onSingularityError(errorMessage: String?, errorCode: Int?)
    fun onSignatureReceived(signature: String)
    fun onSwitchChainRequested(switchChainUri: String)
}
