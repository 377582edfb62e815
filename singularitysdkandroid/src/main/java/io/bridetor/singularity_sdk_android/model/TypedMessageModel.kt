/*
 * Wraps a typed message's optional domain model for JSON or Gson mapping.
 */
package io.bridetor.singularity_sdk_android.model

import androidx.annotation.Keep

@Keep
data class TypedMessageModel(
    val domain: TypedMessageDomainModel? = null
)
