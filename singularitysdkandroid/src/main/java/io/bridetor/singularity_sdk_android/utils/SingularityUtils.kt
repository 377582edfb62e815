/*
 * Gathers the SDK's shared helpers, all of which read global state held on
 * SingularitySDKInitializer. That state is the user JSON stored in the private preferences file
 * named after the login activity class, the "environment" config value that picks every base URL,
 * and the in-memory userData map that the wallet queries inspect. Environment lookups go through
 * an Int-to-Environment mapping in which any missing or unknown value falls to the QAL/development
 * branch. Persisted user JSON and the loaded userData map are read separately, and neither is
 * synced to the other here.
 */
package io.bridetor.singularity_sdk_android.utils

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import io.bridetor.singularity_sdk_android.SingularityLoginActivity
import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.app.SingularityConstants.Environment
import io.bridetor.singularity_sdk_android.app.SingularityConstants.SingularityEnvironment
import io.bridetor.singularity_sdk_android.app.SingularityConstants.WalletMode
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.Message

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal object SingularityUtils {
    /**
     * Gson parses into a generic map in which nested objects come back as LinkedTreeMap, arrays as
     * ArrayList and numbers as Double, which is why the wallet helpers below cast to those types.
     */
    fun jsonStringToMap(jsonString: String): Map<*, *>? {
        val gson = Gson()
        return gson.fromJson(jsonString, MutableMap::class.java)
    }

    // get stored singularity user json parsed as a map
    fun getUserData(): Map<*, *>? {
        val json = getUserDataJson()

        if (json == null) {
            return null
        } else {
            return jsonStringToMap(json)
        }
    }

    /**
     * Reads the same file and key that WebAppInterface writes. It returns null when there is no
     * app context yet or nothing was stored, and an empty string after logout.
     */
    fun getUserDataJson(): String? {
        val pref = SingularitySDKInitializer.appContext?.getSharedPreferences(
            SingularityLoginActivity::class.java.name,
            Context.MODE_PRIVATE
        )

        return pref?.getString("SingularityUser", null)
    }

    fun getURL(): String {
        // A missing configParams, a missing key or a non-Int value gives null, which falls through
        // to the QAL host.
        val environment = SingularitySDKInitializer.configParams?.get("environment") as? Int

        return when (environment) {
            SingularityEnvironment.SingularityProductionEnvironment -> "https://app.s9y.gg/"
            SingularityEnvironment.SingularitySandboxEnvironment -> "https://app.s9y-sandbox.gg/"
            else -> "https://qal.s9y-sandbox.gg/"
        }
    }

    fun getGoogleAuthUrl(): String {
        val environment = SingularitySDKInitializer.configParams?.get("environment") as? Int

        // Only production has its own auth host; sandbox and QAL share one.
        return when(environment){
            SingularityEnvironment.SingularityProductionEnvironment -> "https://auth0.s9y.gg/"
            else -> "https://auth0.s9y-sandbox.gg/"
        }
    }

    fun getPref(): SharedPreferences? {
        return SingularitySDKInitializer.appContext?.getSharedPreferences(
            SingularityLoginActivity::class.java.name, Context.MODE_PRIVATE
        )
    }

    fun getCurrentEnvironment(): Environment {
        val environment = SingularitySDKInitializer.configParams?.get("environment") as? Int

        return when(environment){
            SingularityEnvironment.SingularityProductionEnvironment -> Environment.PROD
            SingularityEnvironment.SingularitySandboxEnvironment -> Environment.SANDBOX
            else -> Environment.QAL
        }
    }

    fun getCurrentEnvironmentName(): String {
        val environment = this.getCurrentEnvironment()

        return when(environment){
            Environment.PROD -> "production"
            Environment.SANDBOX -> "sandbox"
            Environment.QAL -> "development"
        }
    }

    fun getWebView(): WebView? {
        return SingularitySDKInitializer.singularityWebView
    }

    fun getLoggedInUserWalletMode(): WalletMode? {
        // Reads the in-memory userData, not the stored JSON. Any mode other than the two known
        // strings, or a missing or non-string value, yields null.
        val walletMode = SingularitySDKInitializer.userData?.get("mode") as? String ?: return null

        if (walletMode == "social") {
            return WalletMode.SOCIAL
        }

        if (walletMode == "web3") {
            return WalletMode.WEB3
        }

        return null
    }

    fun isUserLoggedInWithCoinbaseWallet(): Boolean {
        if (getLoggedInUserWalletMode() == WalletMode.WEB3) {
            // Returns true only in web3 mode with a wallet map whose label matches exactly; a
            // missing wallet, missing label or other mode gives false.
            val wallet =
                SingularitySDKInitializer.userData?.get("wallet") as? LinkedTreeMap<*, *>
            if (wallet?.get("label") == "Coinbase Wallet") {
                return true
            }
        }
        return false
    }

    fun getLoggedInUserPublicAddress(): String? {
        return try {
            if(isUserLoggedInWithCoinbaseWallet()){
                val wallet = SingularitySDKInitializer.userData?.get("wallet") as? LinkedTreeMap<*, *>
                val accounts = wallet?.get("accounts") as? ArrayList<*>
                // An empty accounts list makes get(0) throw IndexOutOfBoundsException, and a
                // non-map first element throws ClassCastException; the catch turns both into null.
                val firstAccount = accounts?.get(0) as LinkedTreeMap<*, *>?

                firstAccount?.get("address") as? String
            }else{
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun logSentryEvent(message: String, extras: HashMap<String, Any?>? = null) {
        try {
            val sentryEvent = SentryEvent()
            val msg = Message()

            msg.message = message
            sentryEvent.message = msg
            // Null extras are sent as the string "NULL" so every key still appears on the event.
            extras?.forEach { (key, value) ->
                sentryEvent.setExtra(key, value ?: "NULL")
            }
            Sentry.captureEvent(sentryEvent)
        } catch (e: Exception) {
            // Errors while building or sending the event are reported as a separate exception
            // event instead of reaching the caller.
            Sentry.captureException(e)
        }
    }

    fun getBackendBaseUrl(): String {
        val environment = getCurrentEnvironment()

        return when(environment){
            Environment.PROD -> "https://cerebro.s9y.gg/"
            // Environment has exactly three values, so the else branch covers only SANDBOX.
            Environment.QAL -> "https://cerebro.s9y-qal.com/"
            else -> "https://cerebro.s9y-sandbox.gg/"
        }
    }
}
