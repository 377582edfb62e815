/*
 * Plays an app that embeds the SDK. onCreate initializes it, registers this activity as its
 * listener, then opens the login screen, in that order. Each listener callback only prints, so a
 * run of ExampleHost shows which events the SDK delivered to the host.
 */
package io.bridetor.singularity_sdk_android.example

import android.app.Activity
import android.os.Bundle
import io.bridetor.singularity_sdk_android.SingularityInitCallback
import io.bridetor.singularity_sdk_android.SingularityListener
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer

/** A host app's screen: initializes the SDK, listens to it, and opens its login screen. */
class ExampleHostActivity : Activity(), SingularityListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SingularitySDKInitializer.initializeSingularity(
            applicationContext,
            mapOf("key" to "1234", "singularityConfig" to mapOf("environment" to 0)),
            object : SingularityInitCallback {
                override fun onInitSuccessful() = println("host: SDK initialized")
            }
        )
        SingularitySDKInitializer.setSingularityListener(this)
        // ExampleHost reads the intent started here through nextStartedActivity.
        SingularitySDKInitializer.startLogin(this)
    }

    /**
     * A null user prints as the text null.
     */
    override fun onGetSingularityUserInfo(user: Map<*, *>?) = println("host: user info $user")
    override fun onSingularityLogout() = println("host: logged out")
    override fun onSingularityClose() = println("host: login screen closed")
    /**
     * Either argument may be null, and then it prints as null.
     */
    override fun onSingularityError(errorMessage: String?, errorCode: Int?) = println("host: error $errorCode $errorMessage")
    override fun onSignatureReceived(signature: String) = println("host: signature $signature")
    override fun onSwitchChainRequested(switchChainUri: String) = println("host: switch chain $switchChainUri")
}
