/*
 * Reports whether a package is installed by looking up its ApplicationInfo, treating a failed
 * lookup as absent and reporting it to Sentry.
 */
package io.bridetor.singularity_sdk_android.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import io.sentry.Sentry

object SingularityExtensions {

    /*
    Check if the app is installed or not
     */
    fun Context.isAppInstalled(packageId: String): Boolean {
        return try {
            // The ApplicationInfoFlags overload exists only from API 33; older versions need the
            // int overload, which is deprecated from then on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // For API 33 or above
                val applicationInfo = packageManager.getApplicationInfo(
                    packageId, PackageManager.ApplicationInfoFlags.of(0)
                )
                applicationInfo.packageName == packageId
            } else {
                // For API below 33
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageId, 0).packageName == packageId
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Each lookup of an absent package is sent to Sentry as an exception before false is
            // returned.
            Sentry.captureException(e)
            false
        }
    }

}
