/*
 * Builds one plain Android Dialog whose content is a centered, vertical, white LinearLayout
 * holding an ImageView above a dark-gray TextView. The constructor assembles those views once;
 * every later call changes that same dialog's icon, text, padding or outside-touch cancelling, or
 * shows or hides it.
 */
package cn.velvofen.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The loading dialog: an icon above a line of text.
 */
public class KyLoadingBuilder {

    /**
     * One dialog per builder, and the setters edit the views it already holds, so a change made
     * while the dialog is showing still reaches it.
     */
    private Dialog dialog;
    private LinearLayout box;
    private ImageView icon;
    private TextView text;

    public KyLoadingBuilder(Context context) {
        dialog = new Dialog(context);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.WHITE);
        icon = new ImageView(context);
        text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        box.addView(icon);
        box.addView(text);
        dialog.setContentView(box);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setText(String str) {
        text.setText(str);
    }

    public void setOutsideTouchable(boolean touchable) {
        dialog.setCanceledOnTouchOutside(touchable);
    }

    /**
     * Each padding setter reads back the other three sides, so calls for different sides add up
     * instead of resetting each other; the values go straight to setPadding, which takes pixels.
     */
    public void setPaddingTop(int px) {
        box.setPadding(box.getPaddingLeft(), px, box.getPaddingRight(), box.getPaddingBottom());
    }

    public void setPaddingBottom(int px) {
        box.setPadding(box.getPaddingLeft(), box.getPaddingTop(), box.getPaddingRight(), px);
    }

    public void setPaddingLeft(int px) {
        box.setPadding(px, box.getPaddingTop(), box.getPaddingRight(), box.getPaddingBottom());
    }

    public void setPaddingRight(int px) {
        box.setPadding(box.getPaddingLeft(), box.getPaddingTop(), px, box.getPaddingBottom());
    }

    public void show() {
        dialog.show();
    }

    /**
     * The isShowing check makes dismiss do nothing on a dialog that was never shown or is already
     * closed.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
