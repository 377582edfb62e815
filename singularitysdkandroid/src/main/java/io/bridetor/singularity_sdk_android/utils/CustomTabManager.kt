/*
 * Opens web pages in a Custom Tab, pinned to Chrome when it is installed and otherwise handled by
 * the default browser. Both methods silently do nothing while SingularitySDKInitializer.appContext
 * is null, so the SDK must be initialized first. The social-login method builds its URL from
 * SingularityUtils.getGoogleAuthUrl() plus platform, app id and login-method query parameters.
 */
package io.bridetor.singularity_sdk_android.utils

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer

internal object CustomTabManager {

    fun startCustomTabForSocialLogin(activityContext: Context, loginMethod: String) {
        val customTabsIntent = CustomTabsIntent.Builder().build()

        // Set the Chrome package to use
        if (with(SingularityExtensions) { activityContext.isAppInstalled("com.android.chrome") }) {
            customTabsIntent.intent.setPackage("com.android.chrome")
        }

        val appContext = SingularitySDKInitializer.appContext
        if (appContext != null) {
            val appId = appContext.packageName
            // The package name has its dots turned into hyphens, so com.example.app is sent as
            // com-example-app.
            val newAppId = appId.replace(".", "-")
            customTabsIntent.launchUrl(
                activityContext, Uri.parse(
                    SingularityUtils.getGoogleAuthUrl() +
                            "?platform=android" +
                            "&appId=$newAppId" +
                            "&loginMethod=$loginMethod"
                )
            )
        }
    }

    fun showChromeCustomTabForUri(activityContext: Context, uri: Uri) {

        val customTabsIntent = CustomTabsIntent.Builder().build()

        // Set the Chrome package to use
        if (with(SingularityExtensions) { activityContext.isAppInstalled("com.android.chrome") }) {
            customTabsIntent.intent.setPackage("com.android.chrome");
        }

        val appContext = SingularitySDKInitializer.appContext
        // The app context only gates the launch; the tab itself is opened from the activity
        // context.
        if (appContext != null) {
            customTabsIntent.launchUrl(
                activityContext,
                uri
            )
        }
    }
}
