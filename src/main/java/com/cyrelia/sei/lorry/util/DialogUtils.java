/*
 * Shows a one-button alert built from resource ids for icon, title and button text plus a literal
 * message; the dialog is not kept, so callers cannot dismiss it later.
 */
package com.cyrelia.sei.lorry.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框
 */
public class DialogUtils {

    public static void alert(Context context, int iconId, int titleId, String message,
                             int okId, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(okId, okListener)
                .show();
    }
}
