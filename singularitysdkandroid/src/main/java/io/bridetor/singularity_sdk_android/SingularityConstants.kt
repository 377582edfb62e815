/*
 * Holds fixed values shared across the SDK: base URLs for two environments, a desktop browser user
 * agent, configuration keys, and the error text and code reported when no wallet app opens a link.
 */
package io.bridetor.singularity_sdk_android

object SingularityConstants {
    const val SINGULARITY_PROD_URL = "https://app.prod-host.example/"
    const val SINGULARITY_SANDBOX_URL = "https://app.sandbox-host.example/"

    const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36"

    const val SINGULARITY_USER = "SingularityUser"

    /**
     * Integer environment values, where 0 means sandbox and 1 means production.
     */
    object SingularityEnvironment {
        const val SingularitySandboxEnvironment = 0
        const val SingularityProductionEnvironment = 1
    }

    object SingularityConfigs {
        const val SINGULARITY_CONFIG = "singularityConfig"
        const val KEY = "key"
        const val ENVIRONMENT = "environment"
    }

    object SingularityErrorMessages {
        const val DEFAULT_ERROR_MESSAGE = "Something went wrong!"
        const val NO_WALLET_APP_FOUND = "No Wallet app found!"
    }

    object SingularityErrorCodes {
        /**
         * Sent together with NO_WALLET_APP_FOUND when launching a wc link fails.
         */
        const val NO_WALLET_APP_FOUND_ERROR_CODE = 1011
    }

}
