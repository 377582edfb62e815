package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.content.Intent

object SingularitySDKInitializer {
    var listener: SingularityListener? = null
    var configParams: Map<String, Any>? = null
    var key: String? = null

    fun startLogin(activity: Activity, params: Any?, listener: SingularityListener) {
        this.listener = listener
        parseParams(params)
        val intent = Intent(activity, SingularityLoginActivity::class.java)
        activity.startActivityForResult(intent, 99)
    }

    private fun parseParams(params: Any?) {
        val map = params as? Map<*, *>
        this.key = map?.get("key") as? String
        this.configParams = map?.get("singularityConfig") as? Map<String, Any>
    }

    fun getUserData(): Map<*, *>? {
        return SingularityUtils.getUserData()
    }
}
