/*
 * Names the platforms customLogin accepts, each paired with its own name as text.
 */
package io.bridetor.singularity_sdk_android

enum class SingularityCustomLoginPlatform(val value: String) {
    AUTH0("AUTH0"),
    FIREBASE("FIREBASE")
}
