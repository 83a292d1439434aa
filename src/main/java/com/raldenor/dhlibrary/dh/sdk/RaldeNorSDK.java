/*
 * Drives the start screen and the game page from one shared instance. The activity calls
 * initGameActivity first, which makes the main-looper handler that sendMessage2SDK and
 * sendEmptyMessage2SDK post to, then initViewUI to hand over the start-screen views.
 * handleSDKMessage turns message codes into view changes: show login, run a URL in the page, show
 * a tip, log in, open the game, hide the start screen, or blank the page on logout. openGame
 * builds the WebView once with the JsBridge, whose calls reach the RaldeNorInterface on the UI
 * thread, and the lifecycle methods pause, resume and destroy that WebView.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.chatVoice.ChatVoiceManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

/**
 * 游戏SDK: owns the start screen and the game WebView, and joins the game page to the activity.
 */
public class RaldeNorSDK {

    /** Name of the JavaScript bridge object on the game page. */
    public static final String BRIDGE_NAME = "RaldeNorSDK";
    /** Request code of the SDK's own permission pass. */
    public static final int PERMISSION_REQUEST_CODE = 1024;

    /**
     * Created lazily by getInstance and kept for the process, so every field below outlives one
     * activity until initGameActivity replaces it.
     */
    private static RaldeNorSDK instance;

    private Activity activity;
    private RaldeNorInterface gameInterface;
    private RaldeNorSDKHandler gameHandler;
    private Application application;
    /**
     * Bound to the activity's main looper, so handleSDKMessage always runs on the UI thread; it is
     * null until initGameActivity runs, so both send methods need that call first.
     */
    private Handler sdkHandler;
    private String[] appPermissions;

    private Button loginBtn;
    private ImageView bgImage;
    private TextView txUpdate;
    private ProgressBar updateProgress;
    private VideoView video;
    private RelativeLayout layout;
    /**
     * Created by the first openGame and reused after logout; it is null again after destroySDK or
     * initGameActivity, which lets the lifecycle methods and message 2 skip it.
     */
    private WebView webView;
    /**
     * Guards the login button: a click logs in only while this is true and clears it at once, so a
     * double tap calls txLogin once until setLoginBtnReadyFlag(true) arms it again. It is volatile
     * so that a set from any thread is seen by the click listener.
     */
    private volatile boolean loginBtnReadyFlag = false;

    /**
     * Synchronized so that two threads racing on the first call still share one instance.
     */
    public static synchronized RaldeNorSDK getInstance() {
        if (instance == null) {
            instance = new RaldeNorSDK();
        }
        return instance;
    }

    /**
     * Must run before any message is sent. It resets webView to null, so the next openGame builds
     * a fresh page for this activity.
     */
    public void initGameActivity(Activity activity, RaldeNorInterface gameInterface, RaldeNorSDKHandler gameHandler) {
        this.activity = activity;
        this.gameInterface = gameInterface;
        this.gameHandler = gameHandler;
        this.webView = null;
        this.sdkHandler = new Handler(activity.getMainLooper(), msg -> {
            handleSDKMessage(msg);
            return true;
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void onCreate(Activity activity) {
        // Loads RaldenorConfig, whose URLs, tips and agent the rest of this class and
        // RaldenorStepHelper read.
        RaldenorConfig.loadConfig();
    }

    public void initApplication(Application application, String multiDexPackage, int flag, String extra, boolean isDebugEnv) {
        this.application = application;
        RaldenorConfig.isDebugEnv = isDebugEnv;
    }

    /**
     * Needs initGameActivity first, because the click listener calls gameInterface. Each view
     * passed here is later shown or hidden by handleSDKMessage, and layout receives the WebView.
     */
    public void initViewUI(Button loginBtn, ImageView bgImage, TextView txUpdate, ProgressBar updateProgress, VideoView video, RelativeLayout layout) {
        this.loginBtn = loginBtn;
        this.bgImage = bgImage;
        this.txUpdate = txUpdate;
        this.updateProgress = updateProgress;
        this.video = video;
        this.layout = layout;
        // The check tip stays until message 201 hides it.
        txUpdate.setText(RaldenorConfig.CHECK_APK_VERSION_TIPS);
        loginBtn.setOnClickListener(v -> {
            if (loginBtnReadyFlag) {
                loginBtnReadyFlag = false;
                gameInterface.txLogin();
            }
        });
    }

    public void setLoginBtnReadyFlag(boolean ready) {
        loginBtnReadyFlag = ready;
    }

    public void setAppPermissions(String[] permissions) {
        appPermissions = permissions;
    }

    /** Asks for the permissions not granted yet, or goes on at once when none is missing. */
    public void applyAllPermissionAndDo(String[] permissions) {
        // Collects only the permissions not yet granted, so a call made after the player has
        // allowed all of them goes straight to the callback. Example: if both storage permissions
        // are missing and phone state is granted, the request holds just the two storage
        // permissions, with code 1024.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            gameInterface.txOnGetAllPermission();
        } else {
            // The answer comes back through the activity's onRequestPermissionsResult, which must
            // forward it to this class's onRequestPermissionsResult for the pass to finish.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the SDK's own request code goes on. The callback fires whatever the grant results
        // are, so a denial still moves the game on.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            gameInterface.txOnGetAllPermission();
        }
    }

    public void sendMessage2SDK(int what, String text) {
        // obj carries the text, and handleSDKMessage reads it with toString.
        sdkHandler.sendMessage(sdkHandler.obtainMessage(what, text));
    }

    public void sendEmptyMessage2SDK(int what) {
        sdkHandler.sendEmptyMessage(what);
    }

    public void notifySDKEmptyMsg(int what) {
        // Goes the other way: a notice for the game's own handler rather than for this class's.
        gameHandler.sendEmptyMessage(what);
    }

    private void handleSDKMessage(Message msg) {
        // A message without obj, such as one from sendEmptyMessage2SDK, reads as an empty string,
        // so cases 2, 5, 6 and 107 never see null.
        String text = msg.obj == null ? "" : msg.obj.toString();
        switch (msg.what) {
            case 1://显示登录界面
                bgImage.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.VISIBLE);
                break;
            case 2://执行js
                // The text is a URL, and a javascript: URL runs script in the loaded page. Before
                // openGame has run there is no page, and the message is dropped.
                if (webView != null) {
                    webView.loadUrl(text);
                }
                break;
            case 5:
            // Codes 5 and 6 both just toast the text.
            case 6:
                showTips(text);
                break;
            case 101://开始
                gameInterface.txLogin();
                break;
            case 107://打开游戏
                openGame(text);
                break;
            case 201://进入游戏, 隐藏启动界面
                // Hides the video too, although message 1 never shows it.
                bgImage.setVisibility(View.GONE);
                txUpdate.setVisibility(View.GONE);
                updateProgress.setVisibility(View.GONE);
                loginBtn.setVisibility(View.GONE);
                video.setVisibility(View.GONE);
                break;
            case 202://注销, 关闭游戏页
                if (webView != null) {
                    // Blanking stops the page before it is hidden. The WebView itself is kept, so
                    // the next 107 reuses it and only loads the new URL.
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void openGame(String url) {
        // Built once: JavaScript, the bridge and the full-size slot in layout are set only at
        // creation.
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Setting a plain WebViewClient keeps page navigations inside this WebView instead of
            // handing them to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.addJavascriptInterface(new JsBridge(), BRIDGE_NAME);
            layout.addView(webView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // Made visible again here, because logout (202) leaves it GONE.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    public void showTips(final String text) {
        // Posted to the UI thread so that any thread may call it.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    public void showTipsLong(final String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    public String getGameDoorUrl() {
        return RaldenorConfig.GAME_DOOR_URL;
    }

    public String getGameDoorTestUrl() {
        return RaldenorConfig.GAME_DOOR_TEST_URL;
    }

    public void onStart(Activity activity) {
    }

    public void onPause(Activity activity) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume(Activity activity) {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        destroySDK(activity);
    }

    public void destroySDK(Activity activity) {
        // Runs on the UI thread, like every other WebView call here. Clearing the field makes
        // later onPause, onResume and message 2 skip the page, and makes the next openGame build a
        // new one.
        activity.runOnUiThread(() -> {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        });
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The object the game page calls; each call is handed to the game on the UI thread. */
    public class JsBridge {

        /**
         * Bridge methods are called on a thread other than the UI thread, which is why each one
         * posts its work with runOnUiThread.
         */
        @JavascriptInterface
        public void txLogin() {
            activity.runOnUiThread(() -> gameInterface.txLogin());
        }

        @JavascriptInterface
        public void logout() {
            activity.runOnUiThread(() -> gameInterface.logout());
        }

        @JavascriptInterface
        public void txStartPay(String payJson) {
            activity.runOnUiThread(() -> gameInterface.txStartPay(payJson));
        }

        @JavascriptInterface
        public void txOnEnterGame(String enterGameArgsJson) {
            activity.runOnUiThread(() -> gameInterface.txOnEnterGame(enterGameArgsJson));
        }

        @JavascriptInterface
        public void txOnCreateNewRole(String roleJson) {
            activity.runOnUiThread(() -> gameInterface.txOnCreateNewRole(roleJson));
        }

        @JavascriptInterface
        public void txOnRoleLevelUp(String roleJson) {
            activity.runOnUiThread(() -> gameInterface.txOnRoleLevelUp(roleJson));
        }

        @JavascriptInterface
        public void txOnRoleEnterServer(String roleJson) {
            activity.runOnUiThread(() -> gameInterface.txOnRoleEnterServer(roleJson));
        }

        @JavascriptInterface
        public void txDoSomethingWithArgs(int actionId, String args) {
            activity.runOnUiThread(() -> gameInterface.txDoSomethingWithArgs(actionId, args));
        }

        @JavascriptInterface
        public void txDoSomethingWithOutArgs(int actionId) {
            activity.runOnUiThread(() -> gameInterface.txDoSomethingWithOutArgs(actionId));
        }

        @JavascriptInterface
        public String txGetChannelIdStr() {
            // The value goes straight back to the page, so unlike the other bridge methods this
            // call is not posted and runs on the calling thread.
            return gameInterface.txGetChannelIdStr();
        }

        @JavascriptInterface
        public void txStartVoice() {
            // The voice calls go to ChatVoiceManager rather than to the game interface.
            activity.runOnUiThread(() -> ChatVoiceManager.getIns().start());
        }

        @JavascriptInterface
        public void txStopVoice() {
            activity.runOnUiThread(() -> ChatVoiceManager.getIns().stop());
        }

        @JavascriptInterface
        public void txCancelVoice() {
            activity.runOnUiThread(() -> ChatVoiceManager.getIns().cancel());
        }
    }
}
