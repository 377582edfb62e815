package io.bridetor.singularity_sdk_android

interface SingularityListener {
    fun onGetSingularityUserInfo(user: Map<*, *>?)
    fun onSingularityClose()
    fun onSingularityLogout()
    fun onSingularityError(errorMessage: String?, errorCode: Int?)
}
