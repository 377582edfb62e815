/*
 * Names two kinds of generic dialog: an error with retry, or a message alone.
 */
package io.bridetor.singularity_sdk_android.ui.dialogs

enum class GenericDialogType {
    ERROR_RETRY,
    ERROR_MESSAGE

}
