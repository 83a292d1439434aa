/*
 * Reports launch steps to the step URL from RaldenorConfig, one GET per call, without waiting for
 * the result. sendAppOpen reports step 100, and the one-argument form reports result 0.
 */
package com.raldenor.dhlibrary.dh.utils;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 启动步骤上报: GET GameStepUrl?agent=..&step=..&result=.. on a background thread.
 */
public class RaldenorStepHelper {

    public static void sendAppOpen() {
        sendSimpleStep(100);
    }

    public static void sendSimpleStep(int step) {
        sendSimpleStep(step, 0);
    }

    public static void sendSimpleStep(final int step, final int result) {
        // Built on the caller's thread from the config as it stands now. With AGENT 1001 and step
        // 100 the query is ?agent=1001&step=100&result=0; only ints are appended, so nothing needs
        // encoding.
        final String url = RaldenorConfig.GAME_STEP_URL + "?agent=" + RaldenorConfig.AGENT
                + "&step=" + step + "&result=" + result;
        // A new thread for each call keeps network work off the UI thread. Nothing joins the
        // thread, so callers never learn the outcome.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // getResponseCode is what sends the request and waits for the reply, bounded
                    // by the two 5000 ms timeouts.
                    MyLogger.i("step " + step + " : " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    // A failure is only logged, and the step is not sent again.
                    MyLogger.e("step " + step + " failed: " + e);
                }
            }
        }.start();
    }
}
