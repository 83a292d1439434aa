/*
 * A started service that records the microphone to an AAC file for as long as it runs, then hands
 * the file off for upload. onStartCommand names the file and starts the recorder. onDestroy runs
 * when ChatVoiceManager calls stopService; it finishes the recording, works out the duration, and
 * then either deletes the file or uploads it on a background thread and broadcasts the server
 * reply. mRecorder, filePath and mStartingTime describe the single current recording.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecordingService extends Service {

    private static final String LOG_TAG = "RecordingService";

    private String fileName = null;
    private String filePath = null;

    private MediaRecorder mRecorder = null;
    /**
     * Set to elapsedRealtime only after the recorder starts successfully; it stays at its earlier
     * value if prepare fails.
     */
    private long mStartingTime = 0;

    public RecordingService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The millisecond timestamp keeps files from separate recordings distinct inside
        // /SoundRecorder.
        fileName = "voice_" + System.currentTimeMillis() + ".aac";
        filePath = Environment.getExternalStorageDirectory() + "/SoundRecorder/" + fileName;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(8000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(filePath);
        try {
            mRecorder.prepare();
            mRecorder.start();
            mStartingTime = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed", e);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // killed recording is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // mRecorder is null until onStartCommand has run and again once stopRecording has cleared
        // it.
        if (mRecorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    private void stopRecording() {
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example right
            // after start. Catching it lets release still run.
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "stop() failed", e);
        }
        mRecorder.release();
        mRecorder = null;
        final File file = new File(filePath);
        // Whole seconds, truncated; a 2.9 s recording gives "2".
        final String length = String.valueOf((SystemClock.elapsedRealtime() - mStartingTime) / 1000);
        // After cancel the recording is deleted and nothing is broadcast.
        if (!ChatVoiceManager.getIns().isNeedUpload) {
            file.delete();
            return;
        }
        final String mediaUrl = ChatVoiceManager.getIns().mediaUrl;
        // The network work runs off the main thread that onDestroy uses. A broadcast is sent
        // whether or not the upload succeeds; on IOException it carries a fallback body that the
        // receiver treats as failure.
        new Thread(() -> {
            String responseResult;
            try {
                responseResult = upload(mediaUrl, file);
            } catch (IOException e) {
                Log.e(LOG_TAG, "upload failed", e);
                responseResult = "{\"message\": \"fail\"}";
            }
            Intent intent = new Intent("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");
            intent.putExtra("responseResult", responseResult);
            intent.putExtra("file", file.getPath());
            intent.putExtra("length", length);
            // The action string matches the IntentFilter registered in ChatVoiceManager's
            // constructor.
            getApplicationContext().sendBroadcast(intent);
        }).start();
    }

    /**
     * Sends the file as the raw POST body with type audio/aac, using a 5 s connect timeout and a
     * 10 s read timeout, and returns the response body decoded as UTF-8. HttpURLConnection throws
     * IOException from getInputStream for error statuses, which the caller turns into the fail
     * result.
     */
    private static String upload(String mediaUrl, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mediaUrl).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "audio/aac");
        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
            copy(in, out);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            copy(in, answer);
        }
        conn.disconnect();
        return answer.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
