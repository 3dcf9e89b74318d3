/*
 * Shows a modal, centred progress dialog with a frame animation and optional text. create builds
 * and configures the instance. setContent only stores the text and flag; onWindowFocusChanged
 * applies them and starts the animation each time the window gains or loses focus. So setContent
 * must run before the dialog is shown for its text to appear.
 */
package com.rj.wireless_screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rj.wireless_screen.R;

public class ProgressDialog extends Dialog {
    private ImageView appImage;
    private TextView contentText;
    private String content;
    private boolean showContent;

    /**
     * Private so that instances come only from create, which applies the layout, cancel behaviour
     * and window settings.
     */
    private ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        appImage = findViewById(R.id.progress_app_img);
        contentText = findViewById(R.id.progress_content);
        if (showContent) {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(content);
        } else {
            contentText.setVisibility(View.GONE);
        }
        // A fresh AnimationDrawable is loaded on every focus change and replaces the previous
        // background before it starts.
        AnimationDrawable drawable_start = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.appprogress);
        appImage.setBackgroundDrawable(drawable_start);
        drawable_start.start();
    }

    public static ProgressDialog create(Context context, boolean cancelable, OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.Custom_Progress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_app);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCanceledOnTouchOutside(false);
        // getAttributes returns the window's live params, so the next line gets the same object.
        // setAttributes then pushes both the centring and the 0.2 dim to the window.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    public void setContent(boolean show, String content) {
        this.showContent = show;
        this.content = content;
    }
}
