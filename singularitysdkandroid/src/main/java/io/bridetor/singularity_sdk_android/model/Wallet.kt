package io.bridetor.singularity_sdk_android.model

import androidx.annotation.Keep

/**
 * A wallet app that the SDK hands requests to: url is the callback URI its answers come back on,
 * packageName the wallet app's package.
 */
@Keep
data class Wallet(
    val url: String,
    val packageName: String
) {
    companion object {
        val defaultCoinbaseWalletData = Wallet(
            url = "https://mobile-sdk.sdk-prod.example/coinbase",
            packageName = "org.toshi"
        )
    }
}
