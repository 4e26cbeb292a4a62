/*
 * A dialog with no title that cannot be cancelled and holds only a spinning ProgressBar. It is
 * obtained through createDialog because the constructor is private.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class CProgressDialog extends Dialog {

    private CProgressDialog(Context context) {
        super(context);
    }

    public static CProgressDialog createDialog(Context context) {
        CProgressDialog dialog = new CProgressDialog(context);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        return dialog;
    }
}
