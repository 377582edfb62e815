package io.bridetor.singularity_sdk_android

/**
 * This is a top-level constant, so other files can use the key without a class reference.
 */
const val SINGULARITY_ACTIONS = "singularity_actions"
