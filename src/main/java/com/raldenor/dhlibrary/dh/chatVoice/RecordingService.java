package com.raldenor.dhlibrary.dh.chatVoice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RecordingService extends Service {

    private static final String LOG_TAG = "RecordingService";

    private String fileName = null;
    private String filePath = null;

    public RecordingService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
