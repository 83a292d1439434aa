/* Stand-in for the channel SDK (sign-in and billing service, not served anywhere): only what the app calls. */
package com.huosdk.gamesdk.listener;

public interface OnDialogListener {
    void onConfirm();
    void onCancel();
}
