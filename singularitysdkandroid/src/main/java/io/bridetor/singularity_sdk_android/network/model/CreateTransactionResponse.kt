/*
 * Carries the server's reply to a create-transaction request as a Gson-mapped, Parcelable value.
 * Each @SerializedName key binds a JSON field to a property. Because every constructor parameter
 * defaults to null, Kotlin also emits a no-argument constructor, so keys absent from the JSON stay
 * null.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, so nested types such as
 * PaymentOptions must themselves be Parcelable or another Parcelize-supported type. Statuses and
 * the requested quantity are kept as raw strings, so unrecognized values pass through unchanged.
 */
@Parcelize
data class CreateTransactionResponse(
    @SerializedName("clientId")
    val clientId: String? = null,
    @SerializedName("singularityTransactionType")
    val singularityTransactionType: String? = null,
    @SerializedName("transactionDescription")
    val transactionDescription: String? = null,
    @SerializedName("clientRequestedAssetQuantity")
    val clientRequestedAssetQuantity: String? = null,
    @SerializedName("primaryWalletDetails")
    val primaryWalletDetails: PrimaryWalletDetails? = null,
    @SerializedName("clientReferenceId")
    val clientReferenceId: String? = null,
    @SerializedName("error")
    val error: Error? = null,
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("transactionId")
    val transactionId: String? = null,
    @SerializedName("transactionIconLink")
    val transactionIconLink: String? = null,
    @SerializedName("transactionLabel")
    val transactionLabel: String? = null,
    @SerializedName("paymentOptions") val paymentOptions: PaymentOptions? = null,
    @SerializedName("clientRequestedAsset")
    val clientRequestedAsset: ClientRequestedAsset? = null,
    @SerializedName("singularityTransactionStatus")
    val singularityTransactionStatus: String? = null,
    @SerializedName("clientProjectName")
    val clientProjectName: String? = null,
    @SerializedName("status")
    val status: String? = null
) : Parcelable
