/*
 * Describes a transaction for a user (label, description, icon link, type string, client reference
 * id and a nested ClientReceiveObject), with JSON keys fixed by @SerializedName and Parcelable
 * support for handing it between Android components.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * All fields default to null, so any subset can be sent; the nested ClientReceiveObject must be a
 * type Parcelize can write for parceling to work.
 */
@Parcelize
data class CreateTransactionRequest(
    @SerializedName("transactionIconLink")
    val transactionIconLink: String? = null,

    @SerializedName("singularityTransactionType")
    val singularityTransactionType: String? = null,

    @SerializedName("transactionLabel")
    val transactionLabel: String? = null,

    @SerializedName("clientReceiveObject")
    val clientReceiveObject: ClientReceiveObject? = null,

    @SerializedName("transactionDescription")
    val transactionDescription: String? = null,

    @SerializedName("clientReferenceId")
    val clientReferenceId: String? = null,

    @SerializedName("userId")
    val userId: String? = null
) :  Parcelable
