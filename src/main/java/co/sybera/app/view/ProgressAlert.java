/*
 * Wraps a non-cancelable spinner ProgressDialog with a custom layout and a message line that
 * defaults to the please_wait string. show inflates the layout, looks up the message view and
 * writes the current message, so setMessage only takes effect on the next show. A back press is
 * forwarded to an optional OnBackPressListener.
 */
package co.sybera.app.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import co.sybera.app.R;

import app.util.StringUtils;

import java.util.Objects;

public class ProgressAlert {

    public Context context;
    public ProgressDialog dialog;
    public String message;
    public OnBackPressListener backPressListener;
    public TextView messageView;

    public ProgressAlert(Context context) {
        dialog = new ProgressDialog(context) {
            @Override
            public void onBackPressed() {
                // Because setCancelable(false) is applied, the base handling does not close the
                // dialog. The listener is how the host reacts to back.
                super.onBackPressed();

                if (backPressListener != null) {
                    backPressListener.onBackPressed();
                }
            }
        };
        this.context = context;
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        message = context.getResources().getString(R.string.please_wait);
    }

    public final void findMessageView() {

        messageView = dialog.findViewById(R.id.loading_dialog_content);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        backPressListener = listener;
    }

    public interface OnBackPressListener {

        void onBackPressed();
    }

    public final void dismiss() {
        dialog.dismiss();
    }

    public final boolean isShowing() {
        return dialog.isShowing();
    }

    public void setMessage(String text) {
        message = text;
    }

    public final void show() {

        dialog.setIndeterminate(true);
        dialog.show();
        // The content view is set after show and before the lookup below. findMessageView returns
        // null until this layout is in place.
        dialog.setContentView(R.layout.dialog_loading);

        findMessageView();

        // A null or empty message set through setMessage is reset to the default text, as long as
        // a context exists.
        if (StringUtils.nullToEmpty(message).isEmpty()) {
            if (context != null) {
                message = context.getResources().getString(R.string.please_wait);
            }
        }

        messageView.setText(message);
    }
}
