/*
 * Holds the optional chain ID from a typed message's domain section.
 */
package io.bridetor.singularity_sdk_android.model

import androidx.annotation.Keep

@Keep
data class TypedMessageDomainModel(
    val chainId: String? = null
)
