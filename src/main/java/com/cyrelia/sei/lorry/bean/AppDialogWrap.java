/*
 * Carries a dialog's title, message and button labels together with its two callbacks, which
 * subclasses supply through confirm and cancel. The title defaults to 提示 and the buttons to 确定 and
 * 取消 unless a subclass overrides the getters. confirmDialog starts false.
 */
package com.cyrelia.sei.lorry.bean;

/**
 * AppDialog 的内容与按钮回调
 */
public abstract class AppDialogWrap {

    private String title = "提示";

    private String message;

    private boolean confirmDialog;

    public AppDialogWrap(String message) {
        this.message = message;
    }

    public abstract void confirm();

    public abstract void cancel();

    public String getConfirmBtn() {
        return "确定";
    }

    public String getCancelBtn() {
        return "取消";
    }

    public boolean isConfirmDialog() {
        return confirmDialog;
    }

    public void setConfirmDialog(boolean confirmDialog) {
        this.confirmDialog = confirmDialog;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }
}
