/*
 * Runs the app's start in Robolectric next to the local GameServer on port 18480 and prints what a
 * player would see after each step. After the start screen it grants every permission request,
 * looping while the activity has a request not yet answered, because answering one can lead to the
 * next. When the account system property is set, it then fills in and accepts the login dialog
 * with that name.
 */
package com.valrarex.shysjwxb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        MainActivityTest.idle();
        print(activity, "start screen");
        PermissionsRequest answered = null;
        // Compares by identity. The loop ends when the last request is the one just answered,
        // meaning that answer asked for nothing new; with no request at all, null equals null and
        // the loop never starts.
        while (shadowOf(activity).getLastRequestedPermission() != answered) {
            answered = MainActivityTest.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
            print(activity, "allowed " + Arrays.toString(answered.requestedPermissions));
        }
        String account = System.getProperty("account");
        if (account != null) {
            MainActivityTest.login(account);
            print(activity, "logged in as " + account);
        }
    }

    /**
     * Prints the layout's visible children, the latest toast, and whether the latest dialog is
     * still up.
     */
    private static void print(MainActivity activity, String when) {
        System.out.println("== " + when);
        ViewGroup layout = activity.findViewById(R.id.mylayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                // The game WebView is added in code without an id, so it is reported by its URL
                // instead of by a resource name.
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
        // The latest dialog is returned even after it has been dismissed, hence the isShowing
        // check.
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
