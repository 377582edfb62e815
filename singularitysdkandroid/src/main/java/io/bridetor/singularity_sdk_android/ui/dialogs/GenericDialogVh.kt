/*
 * Builds a full-screen error dialog from a fixed layout and fills its title, message and button
 * text from the constructor arguments. Taps are passed to the caller's listeners with the dialog
 * itself as the DialogInterface. The close icon also dismisses the dialog, while the positive
 * button leaves that to its listener.
 */
package io.bridetor.singularity_sdk_android.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import io.bridetor.singularity_sdk_android.R

internal class GenericDialogVh(context: Context,
                               title: Int? = R.string.please_try_again,
                               body: String?,
                               btnText: Int? = R.string.retry,
                               positiveBtnListener: DialogInterface.OnClickListener,
                               closeBtnListener: DialogInterface.OnClickListener?= null,
                               type:GenericDialogType) :Dialog(context, R.style.GenericDialog){

    private var txtTitle: TextView?=null
    private var txtMessage: TextView?=null
    private var btnPositive: AppCompatButton?=null
    private var ivClose: ImageView?=null
    private var retryDialog: CardView?=null

    init {
        // Android only accepts window features before content is added, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches are ignored, so the dialog closes only through the
        // close icon or a listener.
        setCancelable(false)

        setContentView(R.layout.layout_generic_dialog)

        txtTitle = findViewById(R.id.s9y_generic_dialog_txt_title)
        txtMessage = findViewById(R.id.s9y_generic_dialog_txt_message)
        btnPositive = findViewById(R.id.s9y_generic_dialog_btn_positive)
        ivClose = findViewById(R.id.s9y_generic_dialog_iv_close)
        retryDialog = findViewById(R.id.s9y_generic_dialog_retry_dialog)

        // A null title shows an empty title rather than a default.
        txtTitle?.text = title?.let { context.getString(it) } ?: ""
        txtMessage?.text = body
        // A null btnText shows the default button text, Retry.
        btnPositive?.text = context.getString(btnText ?: R.string.retry)

        btnPositive?.setOnClickListener{
            // The dialog stays open after this call unless the listener dismisses it.
            positiveBtnListener.onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        ivClose?.setOnClickListener {
            // The listener, if any, runs before the dialog is dismissed, and the dialog is
            // dismissed even when no listener is given.
            closeBtnListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
            dismiss()
        }

        // The window fills the screen so the layout can place and frame the card itself.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        retryDialog?.setBackgroundColor(ContextCompat.getColor(this.context,android.R.color.transparent))

    }


}
