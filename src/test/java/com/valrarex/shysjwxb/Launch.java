package com.valrarex.shysjwxb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import gameserver.GameServer;

/**
 * The app's start (README): MainActivity in its host, Robolectric, beside the stand-in game server;
 * prints the screen, then allows each permission the app asks for, as a player would, and with
 * -Daccount=name logs in with that account.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        GameServer.start(18480);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "start screen");
        PermissionsRequest answered = null;
        for (PermissionsRequest request; (request = shadowOf(activity).getLastRequestedPermission()) != answered; answered = request) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
            print(activity, "allowed " + Arrays.toString(request.requestedPermissions));
        }
        String account = System.getProperty("account");
        if (account != null) {
            AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(login).getView()).setText(account);
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity, "logged in as " + account);
        }
    }

    private static void print(MainActivity activity, String when) {
        System.out.println("== " + when);
        ViewGroup layout = activity.findViewById(R.id.mylayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (view instanceof WebView) {
                    System.out.println("game WebView: " + ((WebView) view).getUrl());
                    continue;
                }
                String name = activity.getResources().getResourceEntryName(view.getId());
                System.out.println("view: " + name + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("tip: " + ShadowToast.getTextOfLatestToast());
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
