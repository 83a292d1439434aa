/*
 * Binds to the main looper, so the notices the SDK sends through notifySDKEmptyMsg arrive on the
 * UI thread.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The game's handler for the SDK's notices (RaldeNorSDK.notifySDKEmptyMsg), on the main looper.
 */
public class RaldeNorSDKHandler extends Handler {

    public RaldeNorSDKHandler() {
        super(Looper.getMainLooper());
    }
}
