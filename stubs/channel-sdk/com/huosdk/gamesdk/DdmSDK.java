/*
 * Stand-in for the channel SDK (sign-in and billing service, not served anywhere): only what the app
 * calls. Login is a dialog with an account field; payment always answers unpaid unless a test calls
 * setPaid(true).
 */
package com.huosdk.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.huosdk.gamesdk.listener.OnDialogListener;
import com.huosdk.gamesdk.listener.OnInitSdkListener;
import com.huosdk.gamesdk.listener.OnLoginListener;
import com.huosdk.gamesdk.listener.OnLogoutListener;
import com.huosdk.gamesdk.listener.OnPaymentListener;
import com.huosdk.gamesdk.listener.SubmitRoleInfoCallBack;
import com.huosdk.gamesdk.model.CustomPayParam;
import com.huosdk.gamesdk.model.LoginErrorMsg;
import com.huosdk.gamesdk.model.LogincallBack;
import com.huosdk.gamesdk.model.PaymentCallbackInfo;
import com.huosdk.gamesdk.model.PaymentErrorMsg;
import com.huosdk.gamesdk.model.RoleInfo;

import java.util.UUID;

public class DdmSDK {

    private static DdmSDK instance;

    private Activity activity;
    private OnLoginListener loginListener;
    private OnLogoutListener logoutListener;
    private boolean paid = false;
    private RoleInfo role;
    private String headline;

    public static synchronized DdmSDK getInstance() {
        if (instance == null) {
            instance = new DdmSDK();
        }
        return instance;
    }

    public void initSDK(Activity activity, final OnInitSdkListener listener) {
        this.activity = activity;
        new Handler(Looper.getMainLooper()).post(() -> listener.initSuccess("stand-in", "0"));
    }

    public void setScreenOrientation(int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public void addLoginListener(OnLoginListener listener) {
        loginListener = listener;
    }

    public void addLogoutListener(OnLogoutListener listener) {
        logoutListener = listener;
    }

    public void openLogin() {
        final EditText account = new EditText(activity);
        account.setHint("账号");
        new AlertDialog.Builder(activity).setTitle("登录").setView(account).setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    String memId = account.getText().toString().trim();
                    if (memId.isEmpty()) {
                        loginListener.loginError(new LoginErrorMsg(-1, "账号为空"));
                        return;
                    }
                    LogincallBack callBack = new LogincallBack();
                    callBack.mem_id = memId;
                    callBack.user_token = UUID.randomUUID().toString();
                    callBack.ddm = "";
                    loginListener.loginSuccess(callBack);
                })
                .setNegativeButton("取消", (dialog, which) -> loginListener.loginError(new LoginErrorMsg(-2, "取消登录")))
                .show();
    }

    public void logout() {
        logoutListener.logoutSuccess(1, "0", "注销成功");
    }

    /** Only a test's own call sets the stand-in to paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void openPay(CustomPayParam payParam, OnPaymentListener listener) {
        if (!paid) {
            listener.paymentError(new PaymentErrorMsg(-1, "未支付"));
            return;
        }
        PaymentCallbackInfo info = new PaymentCallbackInfo();
        info.money = payParam.getProduct_price();
        listener.paymentSuccess(info);
    }

    public void uploadRole(RoleInfo role, SubmitRoleInfoCallBack callBack) {
        this.role = role;
        callBack.submitSuccess();
    }

    public RoleInfo getRole() {
        return role;
    }

    public void showExitDialog(Activity activity, final OnDialogListener listener) {
        new AlertDialog.Builder(activity).setTitle("退出游戏?")
                .setPositiveButton("退出", (dialog, which) -> listener.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> listener.onCancel())
                .show();
    }

    /** The headline (ad and statistics) SDK: the stand-in records the call only. */
    public void initHeadlineSDK(Context context, String appId, String channel) {
        headline = appId + "/" + channel;
    }

    public void onDestroy() {
        activity = null;
    }
}
