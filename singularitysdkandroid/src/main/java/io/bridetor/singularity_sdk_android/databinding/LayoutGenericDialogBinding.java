/*
 * Gives typed access to the views of the generic dialog layout. Both inflate methods inflate that
 * layout and pass the result to bind. bind looks up each required child by ID, in order, and
 * builds the binding only if all are found. Otherwise it throws, naming the first ID it could not
 * find. The root CardView is kept twice, as the root and as the retry dialog field, so callers
 * reach the same card through either getRoot or that field.
 */
package io.bridetor.singularity_sdk_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.bridetor.singularity_sdk_android.R;

public final class LayoutGenericDialogBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AppCompatButton s9yGenericDialogBtnPositive;

  @NonNull
  public final ImageView s9yGenericDialogIvClose;

  @NonNull
  public final CardView s9yGenericDialogRetryDialog;

  @NonNull
  public final TextView s9yGenericDialogTxtMessage;

  @NonNull
  public final TextView s9yGenericDialogTxtTitle;

  @NonNull
  public final View s9yGenericDialogView8;

  /**
   * Private, so every instance comes from bind, which has already checked that each view is
   * non-null.
   */
  private LayoutGenericDialogBinding(@NonNull CardView rootView,
      @NonNull AppCompatButton s9yGenericDialogBtnPositive,
      @NonNull ImageView s9yGenericDialogIvClose, @NonNull CardView s9yGenericDialogRetryDialog,
      @NonNull TextView s9yGenericDialogTxtMessage, @NonNull TextView s9yGenericDialogTxtTitle,
      @NonNull View s9yGenericDialogView8) {
    this.rootView = rootView;
    this.s9yGenericDialogBtnPositive = s9yGenericDialogBtnPositive;
    this.s9yGenericDialogIvClose = s9yGenericDialogIvClose;
    this.s9yGenericDialogRetryDialog = s9yGenericDialogRetryDialog;
    this.s9yGenericDialogTxtMessage = s9yGenericDialogTxtMessage;
    this.s9yGenericDialogTxtTitle = s9yGenericDialogTxtTitle;
    this.s9yGenericDialogView8 = s9yGenericDialogView8;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGenericDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add the returned root to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGenericDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the returned root is the layout's own CardView
    // rather than the parent. The explicit addView then attaches it when requested.
    View root = inflater.inflate(R.layout.layout_generic_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGenericDialogBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block and skips the return. At that point id
    // still holds the ID whose lookup failed.
    missingId: {
      id = R.id.s9y_generic_dialog_btn_positive;
      AppCompatButton s9yGenericDialogBtnPositive = ViewBindings.findChildViewById(rootView, id);
      if (s9yGenericDialogBtnPositive == null) {
        break missingId;
      }

      id = R.id.s9y_generic_dialog_iv_close;
      ImageView s9yGenericDialogIvClose = ViewBindings.findChildViewById(rootView, id);
      if (s9yGenericDialogIvClose == null) {
        break missingId;
      }

      // No lookup here, because this field is the root itself. The cast throws ClassCastException
      // if the given view is not a CardView.
      CardView s9yGenericDialogRetryDialog = (CardView) rootView;

      id = R.id.s9y_generic_dialog_txt_message;
      TextView s9yGenericDialogTxtMessage = ViewBindings.findChildViewById(rootView, id);
      if (s9yGenericDialogTxtMessage == null) {
        break missingId;
      }

      id = R.id.s9y_generic_dialog_txt_title;
      TextView s9yGenericDialogTxtTitle = ViewBindings.findChildViewById(rootView, id);
      if (s9yGenericDialogTxtTitle == null) {
        break missingId;
      }

      id = R.id.s9y_generic_dialog_view8;
      View s9yGenericDialogView8 = ViewBindings.findChildViewById(rootView, id);
      if (s9yGenericDialogView8 == null) {
        break missingId;
      }

      return new LayoutGenericDialogBinding((CardView) rootView, s9yGenericDialogBtnPositive,
          s9yGenericDialogIvClose, s9yGenericDialogRetryDialog, s9yGenericDialogTxtMessage,
          s9yGenericDialogTxtTitle, s9yGenericDialogView8);
    }
    // Turns the numeric ID into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
