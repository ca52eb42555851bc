/*
 * Wraps a title-less Dialog inflated from dialog_con_canl_content. The constructor sets the
 * tv_content text once, and the class exposes click hooks on the confirm and cancel buttons.
 */
package com.alveren.bletpms.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alveren.bletpms.R;

/**
 * 确认 / 取消对话框。不继承 Dialog，setOnCancelListener 只有 View.OnClickListener 一种
 */
public class ConCanlContentDialog {
    private final Dialog dialog;

    public ConCanlContentDialog(Context context, String content) {
        dialog = new Dialog(context);
        // Must run before setContentView, because requestWindowFeature throws once content has
        // been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_con_canl_content);
        ((TextView) dialog.findViewById(R.id.tv_content)).setText(content);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
    }

    /**
     * The buttons have no behaviour of their own, so the dialog stays open unless the listener
     * calls dismiss.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
