/*
 * Shows one custom-layout alert dialog at a time. It fills the title, message and button labels
 * from an AppDialogWrap and sends button taps to that wrap's confirm or cancel. The views and the
 * dialog live in static fields, so each call replaces the previous dialog and its references.
 * confirm marks the wrap as a one-button dialog before showing it.
 */
package com.cyrelia.sei.lorry.bean;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;

public class AppDialog {

    private static Button leftButton;

    private static Button rightButton;

    private static TextView confirmWindowTitle;

    private static TextView confirmWindowMessageContent;

    public static AlertDialog aDialog = null;

    public static void confirm(Context context, AppDialogWrap appDialogWrap) {
        appDialogWrap.setConfirmDialog(true);
        alert(context, appDialogWrap);
    }

    /**
     * Shows only a message; both callbacks do nothing, so either button just closes the dialog.
     */
    public static void alert(Context context, final String message) {
        AppDialogWrap appDialogWrap = new AppDialogWrap(message) {
            @Override
            public void confirm() {

            }

            @Override
            public void cancel() {

            }
        };
        alert(context, appDialogWrap);
    }

    public static void alert(Context context, final AppDialogWrap appDialogWrap) {
        View appDialogView = LayoutInflater.from(context).inflate(R.layout.app_dialog, null);
        leftButton = (Button) appDialogView.findViewById(R.id.dialogWindowLeftBtn);
        rightButton = (Button) appDialogView.findViewById(R.id.dialogWindowRightBtn);
        leftButton.setText(appDialogWrap.getConfirmBtn());
        rightButton.setText(appDialogWrap.getCancelBtn());
        // In confirm mode only the left button remains, and it calls confirm.
        if (appDialogWrap.isConfirmDialog()) {
            rightButton.setVisibility(View.GONE);
        } else {
        	rightButton.setVisibility(View.VISIBLE);
        }
        confirmWindowTitle = (TextView) appDialogView.findViewById(R.id.dialogWindowTitle);
        confirmWindowTitle.setText(appDialogWrap.getTitle());
        confirmWindowMessageContent = (TextView) appDialogView.findViewById(R.id.dialogWindowMessageContent);
        confirmWindowMessageContent.setText(appDialogWrap.getMessage());
        // A dialog still on screen is dismissed first, so at most one dialog from here is visible.
        if (aDialog != null && aDialog.isShowing()) {
            aDialog.dismiss();
        }
        aDialog = new AlertDialog.Builder(context).create();
        aDialog.show();
        // The content view is set after show, replacing the layout the AlertDialog sets up when it
        // is first shown.
        aDialog.getWindow().setContentView(appDialogView);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button closes the dialog before running its callback.
                aDialog.dismiss();
                appDialogWrap.confirm();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                appDialogWrap.cancel();
            }
        });
        aDialog.setCancelable(true);
    }
}
