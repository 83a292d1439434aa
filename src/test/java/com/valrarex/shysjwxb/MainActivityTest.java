/*
 * Drives MainActivity through Robolectric against the local GameServer on port 18480, checking the
 * path from the start screen through permissions, login, the page's bridge calls, DdmSDK, step
 * reports, the lifecycle and voice messages. Each test launches a fresh activity after granting
 * the chosen permissions, then idles the main looper so that posted work runs; tests that wait on
 * network threads poll with until. The helpers find the game WebView in the layout and its
 * JsBridge through the shadow page, and call bridge methods as the page's script would. idle,
 * login and answerPermissions are static so that Launch can share them.
 */
package com.valrarex.shysjwxb;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huosdk.gamesdk.DdmSDK;
import com.huosdk.gamesdk.model.RoleInfo;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.chatVoice.ChatVoiceManager;
import com.raldenor.dhlibrary.dh.chatVoice.RecordingService;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two permissions RaldeNorSDK's pass asks for when none has been granted at launch.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Role JSON as the page sends it; serverId 12 shows up in DdmSDK as the server name S12.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleLevel\":3,\"roleName\":\"hero\",\"serverId\":12,\"serverName\":\"x\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before each test on port 18480, the port the loaded config's URLs point to.
        GameServer.start(18480);
        // Clears the ChatVoiceManager singleton, so that a mediaUrl or recording left by one test
        // cannot reach the next.
        ReflectionHelpers.setStaticField(ChatVoiceManager.class, "_ins", null);
    }

    private void launch(String... granted) {
        // Grants must come before setup, because the permission check runs while the activity is
        // being created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void play() {
        // With all three permissions granted, no permission request appears and the login dialog
        // is up at once.
        launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        login("player1");
    }

    static void idle() {
        // Runs every task due on the main looper, which is where sdkHandler and runOnUiThread put
        // their work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, for work on background
        // threads such as step reports and uploads. The final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void login(String account) {
        ((EditText) shadowOf(dialog()).getView()).setText(account);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private WebView game() {
        RelativeLayout layout = activity.findViewById(R.id.mylayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        return null;
    }

    private ShadowWebView page() {
        // The game WebView wraps a platform WebView returned by getView, and that view's shadow
        // records the loaded URLs, the lifecycle calls and the bridge objects.
        return shadowOf((android.webkit.WebView) game().getView());
    }

    private RaldeNorSDK.JsBridge bridge() {
        return (RaldeNorSDK.JsBridge) page().getJavascriptInterface(RaldeNorSDK.BRIDGE_NAME);
    }

    private void answerPermissions(int result) {
        answerPermissions(activity, result);
    }

    /** Answers the activity's last permission request as a player would; returns that request. */
    static PermissionsRequest answerPermissions(MainActivity activity, int result) {
        // Gives one result to every permission in the request. On a grant it first grants them in
        // the application's shadow so that later checks see them, then delivers the result through
        // the activity, as the system would.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request;
    }

    /**
     * With no grants, the start screen stays up with the config's check tip and the login button.
     */
    @Test
    public void launchShowsStartScreen() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.imageView).getVisibility());
        assertEquals(RaldenorConfig.CHECK_APK_VERSION_TIPS, ((TextView) view(R.id.txUpdate)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.updateProgress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());
        assertEquals("登录", ((Button) view(R.id.loginBtn)).getText().toString());
    }

    /**
     * Expects exactly the storage pair under the SDK's code. After the storage pass the login
     * dialog is shown once, and answering the phone-state request that follows under the
     * activity's own code must not show a second one.
     */
    @Test
    public void permissionPassThenPhonePermissionThenLoginOnce() {
        launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RaldeNorSDK.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertNull(dialog());

        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.REQUEST_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Denying both requests still ends at a single dialog that carries the login title.
     */
    @Test
    public void deniedPermissionsStillReachLogin() {
        launch();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(MainActivity.REQUEST_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("登录", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * Login loads the game door URL with a user token and the mem_id of the account typed.
     */
    @Test
    public void loginOpensGameDoor() {
        play();
        assertEquals("登陆成功", toast());
        String url = page().getLastLoadedUrl();
        assertTrue(url, url.startsWith(RaldenorConfig.GAME_DOOR_URL + "?user_token="));
        assertTrue(url, url.endsWith("&mem_id=player1"));
        assertEquals(View.VISIBLE, game().getVisibility());
    }

    /**
     * Cancelling, or accepting an empty account, toasts the cancel text and opens a new login
     * dialog without opening the game. The login button then opens one more dialog on its first
     * tap; a second tap does nothing, because loginBtnReadyFlag was cleared.
     */
    @Test
    public void cancelledOrEmptyLoginAsksAgain() {
        launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        AlertDialog first = dialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("登录取消", toast());
        assertNotSame(first, dialog());

        AlertDialog second = dialog();
        login("");
        assertEquals("登录取消", toast());
        assertNotSame(second, dialog());
        assertNull(game());

        AlertDialog third = dialog();
        view(R.id.loginBtn).performClick();
        assertNotSame(third, dialog());
        AlertDialog fourth = dialog();
        view(R.id.loginBtn).performClick();
        assertSame(fourth, dialog());
    }

    /**
     * A bridge logout blanks and hides the WebView, brings the background back and asks for login
     * again.
     */
    @Test
    public void logoutDropsGameAndAsksLogin() {
        play();
        AlertDialog loginDialog = dialog();
        bridge().logout();
        idle();
        assertEquals("注销成功", toast());
        assertEquals("about:blank", page().getLastLoadedUrl());
        assertEquals(View.GONE, game().getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageView).getVisibility());
        assertNotSame(loginDialog, dialog());
        assertEquals("登录", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * DdmSDK's setPaid switches the pay outcome. It is reset in finally so that later tests stay
     * unpaid; the money 6 is reported as 6.0.
     */
    @Test
    public void payIsUnpaidUnlessTheStandInIsSetPaid() {
        play();
        String pay = "{\"cpOrderId\":\"o1\",\"productid\":\"p1\",\"money\":6,\"roleId\":\"r1\",\"serverId\":12}";
        bridge().txStartPay(pay);
        assertEquals("支付失败!-1", toast());
        DdmSDK.getInstance().setPaid(true);
        try {
            bridge().txStartPay(pay);
            assertEquals("成功支付6.0元", toast());
        } finally {
            DdmSDK.getInstance().setPaid(false);
        }
    }

    /**
     * Bad pay JSON must leave the last toast unchanged and the activity running.
     */
    @Test
    public void malformedPayJsonIsNotFatal() {
        play();
        bridge().txStartPay("{not json");
        idle();
        assertEquals("登陆成功", toast());
        assertFalse(activity.isFinishing());
    }

    /**
     * Each role call updates DdmSDK's role. A level-up changes only the level, and entering server
     * 7 changes the server name to S7.
     */
    @Test
    public void roleReportsReachChannelSdk() {
        play();
        bridge().txOnCreateNewRole(ROLE);
        RoleInfo role = DdmSDK.getInstance().getRole();
        assertEquals("r1", role.getRole_id());
        assertEquals("hero", role.getRole_name());
        assertEquals("S12", role.getServer_name());
        bridge().txOnRoleLevelUp("{\"roleId\":\"r1\",\"roleLevel\":4,\"serverId\":12}");
        assertEquals(4, DdmSDK.getInstance().getRole().getRole_level());
        bridge().txOnRoleEnterServer("{\"roleId\":\"r1\",\"serverId\":7}");
        assertEquals("S7", DdmSDK.getInstance().getRole().getServer_name());
    }

    /**
     * Entering the game toasts, and once posted work has run, all four start views are GONE.
     */
    @Test
    public void enterGameHidesStartScreen() {
        play();
        bridge().txOnEnterGame(ROLE);
        assertEquals("进入游戏成功", toast());
        idle();
        for (int id : new int[]{R.id.imageView, R.id.txUpdate, R.id.updateProgress, R.id.loginBtn}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    /**
     * Action 5 with args posts a user-guide record, and action 3 without args posts a create-role
     * record. Action 7 with null args posts no service-state record, and after action 103 and an
     * idle no user-guide message is left.
     */
    @Test
    public void gameRecordsAreRouted() {
        play();
        bridge().txDoSomethingWithArgs(5, "{\"guide_id\":\"1\",\"guide_num\":\"2\"}");
        assertTrue(activity.heroRecordHandle.hasMessages(MainActivity.HERO_RECORD_USER_GUIDE));
        bridge().txDoSomethingWithOutArgs(3);
        assertTrue(activity.heroRecordHandle.hasMessages(MainActivity.HERO_RECORD_CREATE_ROLE));
        bridge().txDoSomethingWithArgs(7, null);
        assertFalse(activity.heroRecordHandle.hasMessages(MainActivity.HERO_RECORD_SERVICE_STATE));
        bridge().txDoSomethingWithArgs(103, "{\"adPlatform\":\"a\",\"adId\":\"1\"}");
        idle();
        assertFalse(activity.heroRecordHandle.hasMessages(MainActivity.HERO_RECORD_USER_GUIDE));
    }

    /**
     * Back asks to confirm the exit, and cancelling keeps the activity alive.
     */
    @Test
    public void exitCancelledStays() {
        play();
        activity.onBackPressed();
        assertEquals("退出游戏?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    /**
     * The config values come from the app's assets and point at the local server.
     */
    @Test
    public void configIsLoadedFromAssets() {
        launch();
        assertEquals("http://127.0.0.1:18480/game/door", RaldenorConfig.GAME_DOOR_URL);
        assertEquals(1001, RaldenorConfig.AGENT);
        assertEquals("main.js", RaldenorConfig.GAME_FIRST_JS);
        assertEquals("http://127.0.0.1:18480/voice/upload", RaldenorConfig.getSetting("MediaUrl"));
    }

    /**
     * Steps 100, 200 and 250, with agent 1001 and result 0, must reach the server within the
     * polling limit; they are sent from background threads, hence until.
     */
    @Test
    public void stepReportsReachServer() throws Exception {
        launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        for (String step : new String[]{"100", "200", "250"}) {
            until(() -> GameServer.STEPS.contains("agent=1001&step=" + step + "&result=0"));
        }
    }

    @Test
    public void webViewFollowsLifecycle() {
        play();
        controller.pause();
        assertTrue(page().wasOnPauseCalled());
        controller.resume();
        assertTrue(page().wasOnResumeCalled());
        // The shadow is kept before destroy, so the last check does not depend on finding the
        // WebView afterwards.
        ShadowWebView page = page();
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
    }

    /**
     * Grants the microphone, starts voice through the bridge and runs the started RecordingService
     * by hand. It then writes three bytes into the service's private recording file so the upload
     * has content, and lets three seconds of main-looper time pass.
     */
    private ServiceController<RecordingService> record() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        bridge().txStartVoice();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        Files.write(Paths.get((String) ReflectionHelpers.getField(service.get(), "filePath")), new byte[]{1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return service;
    }

    /**
     * A broadcast sent from another package's context must not reach the page. Only the real stop
     * path uploads the three bytes and sends back a javascript: URL to the stored file.
     */
    @Test
    public void voiceMessageIsUploadedAndSentBack() throws Exception {
        play();
        ServiceController<RecordingService> service = record();
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        Intent forged = new Intent("com.raldenor.dhlibrary.dh.chatVoice.RecordingService").putExtra("length", "1")
                .putExtra("responseResult", "{\"message\":\"success\",\"url\":\"http://other.app/v.aac\"}");
        activity.createPackageContext("other.app", 0).sendBroadcast(forged);
        idle();
        assertFalse(page().getLastLoadedUrl().startsWith("JavaScript:"));
        bridge().txStopVoice();
        service.destroy();
        until(() -> page().getLastLoadedUrl().startsWith("JavaScript:"));
        String url = page().getLastLoadedUrl();
        assertTrue(url, url.matches("JavaScript:txitech\\.utils\\.PlatHelper\\.voiceSendBack\\('http://127\\.0\\.0\\.1:18480/voice/v\\d+\\.aac#3'\\)"));
        // The stored name lies between /voice/ and #, and it is the key to the bytes the server
        // kept.
        String name = url.substring(url.indexOf("/voice/") + 7, url.indexOf('#'));
        assertArrayEquals(new byte[]{1, 2, 3}, GameServer.VOICES.get(name));
    }

    /** A device's recorder without the microphone permission: setAudioSource fails. */
    @Implements(MediaRecorder.class)
    public static class MicDenied extends ShadowMediaRecorder {
        /**
         * Only setAudioSource is replaced; the rest of the recorder behaves as the default shadow.
         */
        @Implementation
        @Override
        protected void setAudioSource(int audioSource) {
            throw new RuntimeException("setAudioSource failed.");
        }
    }

    /**
     * When the recorder fails, the tip is shown, RECORD_AUDIO is requested and no recording
     * service starts.
     */
    @Test
    @Config(shadows = MicDenied.class)
    public void voiceWithoutPermissionAsksForIt() {
        play();
        bridge().txStartVoice();
        idle();
        assertEquals("没有相关权限，请在设置中开启录音和读写权限", toast());
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(RECORD_AUDIO));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Pointing mediaUrl at port 1, where nothing listens, makes the upload fail, and until waits
     * for the failure toast.
     */
    @Test
    public void failedVoiceUploadShowsTip() throws Exception {
        play();
        ServiceController<RecordingService> service = record();
        ChatVoiceManager.getIns().mediaUrl = "http://127.0.0.1:1/voice/upload";
        bridge().txStopVoice();
        service.destroy();
        until(() -> "上传失败".equals(toast()));
    }

    /**
     * Cancelling deletes the recording file and uploads nothing, so the server's count of voices
     * stays the same.
     */
    @Test
    public void cancelledVoiceIsNotUploaded() throws Exception {
        play();
        ServiceController<RecordingService> service = record();
        File file = new File((String) ReflectionHelpers.getField(service.get(), "filePath"));
        int uploads = GameServer.VOICES.size();
        bridge().txCancelVoice();
        idle();
        assertEquals("取消发送录音", toast());
        service.destroy();
        assertFalse(file.exists());
        assertEquals(uploads, GameServer.VOICES.size());
    }
}
