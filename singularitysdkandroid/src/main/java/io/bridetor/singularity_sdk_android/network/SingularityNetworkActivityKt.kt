@file:JvmName("SingularityNetworkActivityKt")

package io.bridetor.singularity_sdk_android.network

/**
 * Shared extra key: callingIntent writes it and retrieveAction reads it, so both must match.
 */
const val SINGULARITY_NETWORK_ACTIONS = "singularity_network_actions"
