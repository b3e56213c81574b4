/*
 * Shows a photo slot that, when tapped, opens a dialog offering camera or gallery, and reports the
 * choice to a PhotoSelectorListener. The host does the actual capture or pick and hands back a
 * path through setPhotoPath, which stores it in filePath and redraws through loadPhoto. loadPhoto
 * shows a fixed drawable when the path is empty, and otherwise loads the image with Glide,
 * circle-cropped at 140 dp. The dialog is built once in the constructor and reused on every tap.
 */
package co.sybera.app.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.sybera.app.R;

import app.util.StringUtils;
import app.util.ViewUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class PhotoSelectorView extends FrameLayout {

    public FrameLayout selectorButton;
    public ImageView statusImage;
    /**
     * Empty means no photo. loadPhoto and getFilePath treat null the same as empty through
     * StringUtils.nullToEmpty.
     */
    public String filePath = "";
    public PhotoSelectorListener listener;
    public Dialog dialog;
    public Context context;

    public PhotoSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.photo_selector_view, this, true);

        // In the layout editor preview, none of the child views, the dialog or the click handler
        // are set up, so these fields stay null there.
        if (!isInEditMode()) {
            statusImage = findViewById(R.id.photo_image_status);
            selectorButton = findViewById(R.id.photo_selector_btn);

            filePath = "";
            loadPhoto();

            dialog = new Dialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_file_selector);

            selectorButton.setOnClickListener(view -> showDialog());
        }
    }

    public PhotoSelectorView(Context context) {
        this(context, null);

        this.context = context;
    }

    /**
     * A disabled view ignores the tap. Listeners are attached again on every call and replace
     * those from the previous call, so the same dialog instance can be shown repeatedly.
     */
    public final void showDialog() {
        if (!isEnabled()) {
            return;
        }

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }
                // Returning false leaves the key unhandled, so the dialog's own key processing
                // still runs after the dismiss.
                return false;
            }
        });

        LinearLayout cameraButton = dialog.findViewById(R.id.photo_dialog_camera_btn);
        LinearLayout galleryButton = dialog.findViewById(R.id.photo_dialog_gallery_btn);

        cameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional. With none set, the dialog still closes.
                if (listener != null) {
                    listener.onCameraClick();
                }
                dialog.dismiss();
            }
        });
        galleryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryClick();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void loadPhoto() {

        if (StringUtils.nullToEmpty(filePath).isEmpty()) {
            statusImage.setImageResource(R.drawable.upc_and_ean);
        } else {
            BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
            requestOptions.error(R.drawable.id_placeholder);
            requestOptions.override(ViewUtils.dpToPx(140), ViewUtils.dpToPx(140));
            requestOptions.circleCrop();
            requestOptions.dontAnimate();

            // Remote URLs are loaded as strings, anything else as a local file
            if (filePath.contains("http")) {
                Glide.with(context)
                        .load(filePath)
                        .apply(requestOptions)
                        .into(statusImage);
            } else {

                Glide.with(context)
                        .load(new File(filePath))
                        .apply(requestOptions)
                        .into(statusImage);
            }
        }
    }

    public String getFilePath() {
        return StringUtils.nullToEmpty(filePath);
    }

    /**
     * loadPhoto first sets the default drawable, and the next line replaces it, so the drawable
     * passed in is what stays shown.
     */
    public void setEmptyImage(int drawable) {
        filePath = "";
        loadPhoto();
        statusImage.setImageResource(drawable);
    }

    public void setListener(PhotoSelectorListener listener) {
        this.listener = listener;
    }

    /**
     * A null path is ignored and the current photo stays. An empty string is stored and shows the
     * default drawable.
     */
    public void setPhotoPath(String path) {
        if (path != null) {
            filePath = path;
            loadPhoto();
        }
    }

    public interface PhotoSelectorListener {

        void onCameraClick();

        void onGalleryClick();
    }
}
