/*
 * Starts and stops chat voice recording and passes the upload result on to the game's JavaScript.
 * A lazily created singleton registers a broadcast receiver for the RecordingService action. start
 * checks microphone access and then starts the service, while stop and cancel stop it. The
 * service's onDestroy then finishes the file, uploads it and broadcasts the reply back to
 * MyReceiver. The service reads isNeedUpload when it stops, to choose between uploading and
 * deleting the file. The first getIns call needs an SDK activity and loaded settings, because the
 * constructor uses both.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import java.io.File;
import java.io.IOException;

public class ChatVoiceManager {

    /**
     * Created lazily under the class lock in getIns, so concurrent first calls share one instance.
     */
    private static ChatVoiceManager _ins = null;
    private MyReceiver receiver;

    /**
     * Read once from the MediaUrl setting at construction, so loadConfig must run before the first
     * getIns. RecordingService posts each recording to this address.
     */
    public String mediaUrl;

    /**
     * Blocks repeated start calls. It also stays true when start returns early for missing
     * permission, so later start calls do nothing until stop or cancel resets it.
     */
    public Boolean isRecording = false;
    public boolean isNeedUpload = true;

    public static ChatVoiceManager getIns(){
        synchronized(ChatVoiceManager.class) {
            if (_ins == null) {
                _ins = new ChatVoiceManager();
            }
        }
        return _ins;
    }

    private ChatVoiceManager(){
        mediaUrl = RaldenorConfig.getSetting("MediaUrl");
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");
        // Only senders holding the app's own signature permission (its RecordingService) reach it.
        Activity activity = RaldeNorSDK.getInstance().getActivity();
        activity.registerReceiver(receiver, filter, activity.getPackageName() + ".permission.RECORDING_RESULT", null);
    }

    public void start(){
        if(isRecording){
            return;
        }
        isRecording = true;
        // Reset on every start so that an earlier cancel does not suppress this recording's
        // upload.
        isNeedUpload = true;
        //判断是否有录音权限
        if(!checkAudioPermission()){
            RaldeNorSDK.getInstance().sendMessage2SDK(5,"没有相关权限，请在设置中开启录音和读写权限");
            // Sends message code 5 to the SDK and requests storage and microphone permission; no
            // recording starts on this call.
            ActivityCompat.requestPermissions(RaldeNorSDK.getInstance().getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},1);//RECORD_AUDIO（录音权限）
            return;
        }
        onRecord(true);
    }

    /**
     * When the permission check says not granted, it probes by actually recording briefly to
     * /temp/temp on external storage. If prepare, start and stop all succeed it returns true; any
     * IOException or RuntimeException releases the recorder and returns false.
     */
    private boolean checkAudioPermission(){
        Boolean ok = false;
        int result = ContextCompat.checkSelfPermission(RaldeNorSDK.getInstance().getActivity().getBaseContext(), Manifest.permission.RECORD_AUDIO);
        ok = result == PackageManager.PERMISSION_GRANTED;
        if(!ok){
            MediaRecorder recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(Environment.getExternalStorageDirectory().getPath() + "/temp/temp");
                recorder.prepare();
                recorder.start();
                recorder.stop();
                recorder.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                recorder.release();
                return false;
            }
        }
        else{
            return true;
        }
        return true;
    }

    /**
     * Stopping the service runs its onDestroy, which uploads the file because isNeedUpload is
     * still true from start.
     */
    public void stop(){
        onRecord(false);
        isRecording = false;
    }

    public void cancel(){
        // Must be set before the service stops, because the service checks it there and deletes
        // the file instead of uploading it.
        isNeedUpload = false;
        onRecord(false);
        isRecording = false;
        RaldeNorSDK.getInstance().sendMessage2SDK(6, "取消发送录音");
        dispose();
    }

    public void jsCallBack(String url){
        // 转义以免参数跳出 JS 字符串字面量
        String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
        String jsFunc="JavaScript:txitech.utils.PlatHelper.voiceSendBack";
        String jsCall=jsFunc+"('"+safeUrl+"')";
        Log.v("jsFunc", jsCall);
        // Message code 2 hands the JavaScript call to the SDK for execution.
        RaldeNorSDK.getInstance().sendMessage2SDK(2, jsCall);
    }

    public void dispose(){
    }

    public class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String responseResult = bundle.getString("responseResult");
            String file = bundle.getString("file");
            String len = bundle.getString("length");

            VoiceResponseResult res = new Gson().fromJson(responseResult, VoiceResponseResult.class);
            if(res.message.equals("success")){
                //发给js
                ChatVoiceManager.getIns().jsCallBack(res.url+"#"+len);
            }
            else{
                RaldeNorSDK.getInstance().sendMessage2SDK(6, "上传失败");
            }
        }

    }

    public class VoiceResponseResult {
        public String url;
        public String message;
    }

    /**
     * Creates /SoundRecorder on external storage before starting the service, since the service
     * writes its file there.
     */
    private void onRecord(boolean start){
        Intent intent = new Intent(RaldeNorSDK.getInstance().getActivity(),RecordingService.class);
        if(start){
            File folder = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
            if(!folder.exists()){
                //folder /SoundRecorder doesn't exist, create the folder
                folder.mkdir();
            }
            RaldeNorSDK.getInstance().getActivity().startService(intent);
        }
        else{
            RaldeNorSDK.getInstance().getActivity().stopService(intent);
        }
    }

}
