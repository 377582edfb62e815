/*
 * Holds the SDK's fixed values: service base URLs, a desktop browser user agent, key names,
 * environment ids and names, error messages with matching codes, and wallet modes. The two enums
 * wrap the ids and mode strings declared in nested objects, so each enum value always matches its
 * constant. The iframe client URL is the one value built at read time, from
 * SingularitySDKInitializer.key and the environment SingularityUtils reports.
 */
package io.bridetor.singularity_sdk_android.app

import io.bridetor.singularity_sdk_android.SingularitySDKInitializer
import io.bridetor.singularity_sdk_android.utils.SingularityUtils

object SingularityConstants {
    const val SINGULARITY_PROD_URL = "https://app.sdk-prod.example/"
    const val SINGULARITY_SANDBOX_URL = "https://app.sdk-sandbox.example/"
    const val SINGULARITY_QAL_URL = "https://qal.sdk-sandbox.example/"
    const val SINGULARITY_GOOGLE_AUTH_PROD_URL = "https://auth0.sdk-prod.example/"
    const val SINGULARITY_GOOGLE_AUTH_SANDBOX_URL = "https://auth0.sdk-sandbox.example/"
    /**
     * A fixed desktop Chrome-on-macOS user agent string.
     */
    const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36"
    const val SINGULARITY_USER = "SingularityUser"
    const val SINGULARITY_COINBASE_USER_DATA = "SingularityCoinbaseUserData"

    object SingularityConfigs {
        const val SINGULARITY_CONFIG = "singularityConfig"
        const val KEY = "key"
        const val ENVIRONMENT = "environment"
        const val VERSION = "version"
    }

    /**
     * Plain Int ids that Environment wraps: sandbox 0, production 1, QAL 2.
     */
    object SingularityEnvironment {
        const val SingularitySandboxEnvironment = 0
        const val SingularityProductionEnvironment = 1
        const val SingularityQalEnvironment = 2
    }

    /**
     * Declaration order (QAL, SANDBOX, PROD) differs from id order, so an entry's ordinal is not
     * its value: PROD has ordinal 2 but value 1, QAL has ordinal 0 but value 2.
     */
    enum class Environment(val value: Int) {
        QAL(SingularityConstants.SingularityEnvironment.SingularityQalEnvironment),
        SANDBOX(SingularityConstants.SingularityEnvironment.SingularitySandboxEnvironment),
        PROD(SingularityConstants.SingularityEnvironment.SingularityProductionEnvironment)
    }

    object EnvironmentNames {
        const val DEVELOPMENT = "development"
        const val SANDBOX = "sandbox"
        const val PRODUCTION = "production"
    }

    /**
     * This is a val with a getter, not a const, so it is built on every read from the current key
     * and environment, and initializing again with others shows up here.
     */
    val SINGULARITY_IFRAME_CLIENT_URL get() =
        "https://mobile-sdk.sdk-prod.example/?api_key=${SingularitySDKInitializer.key}&env_key=${SingularityUtils.getCurrentEnvironment().value}"

    const val S9Y_BE_BASE_URL_SANDBOX = "https://backend.sdk-sandbox.example/"
    const val S9Y_BE_BASE_URL_QAL = "https://backend.sdk-qal.example/"

    /**
     * Each message pairs with the like-named code in SingularityErrorCodes, so "No Wallet app
     * found!" goes with 1011.
     */
    object SingularityErrorMessages {
        const val UNKNOWN_ERROR_MESSAGE = "Something went wrong!"
        const val NO_WALLET_APP_FOUND = "No Wallet app found!"
        const val ERROR_INITIALIZING_TRANSACTION = "Error Initializing Transaction!"
    }

    object SingularityErrorCodes {
        const val NO_WALLET_APP_FOUND_ERROR_CODE = 1011
        const val UNKNOWN_ERROR_CODE = 1012
        const val ERROR_INITIALIZING_TRANSACTION = 1013
    }

    /**
     * The values come from WalletModeConstants, declared further down; const vals can be used
     * before their declaration.
     */
    enum class WalletMode(val value: String) {
        SOCIAL(WalletModeConstants.SOCIAL),
        WEB3(WalletModeConstants.WEB3)
    }

    object WalletModeConstants {
        const val SOCIAL = "social"
        const val WEB3 = "web3"
    }
}
