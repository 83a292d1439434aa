/*
 * Holds process-wide launcher settings as public static fields that other code reads directly.
 * loadConfig fills them from the assets/config.ini resource by reading each line as key=value.
 * Recognised keys set typed fields, and any other key goes into settingMap, which getSetting
 * exposes. After reading the whole file it runs checkConfig and ends the process if a required
 * value is absent. Until loadConfig runs, every field holds its default. loadConfig needs the SDK
 * context to exist before it is called.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.content.Context;
import android.text.TextUtils;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.utils.MyLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class RaldenorConfig {

    //---------更新包配置-------//
    public static boolean isHandleUpdateAPK;
    /**
     * When isHandleUpdateAPK is true, this field, updateDownloadPath and updateFileName must all
     * be non-empty, or checkConfig fails.
     */
    public static String apkUpdateUrl;
    public static String updateDownloadPath;
    public static String updateFileName;
    final public static String versionVsResName = "res/version.vs";


    public static String CORE_SO_X86_URL = "http://cdn.example/";
    public static String GAME_DOOR_URL;
    public static String GAME_DOOR_TEST_URL;
    public static String GAME_STEP_URL = "http://game.example/index/client/progress";
    public static String GAME_REPORT_ERR_URL = "http://game.example/index/client/err";
    /**
     * Set from GameAgent; checkConfig treats the default of zero as not configured.
     */
    public static int AGENT;
    public static Boolean ENABLE_LOGO = false;
    public static Boolean ENABLE_HTTPS = false;
    public static Boolean isEnableDownRes = false;
    public static Boolean isEnableResTest = false;
    public static Boolean isEnableLocalCache = true;
    public static Boolean isEnableHomeCheck = true;
    public static Boolean isEnableReLogin = true;
    public static String GAME_RES_CDN_GET_URL;
    public static int versionDate = 0;
    public static Boolean isDebugEnv = false;

    /**
     * Receives every key=value pair whose key is not a recognised name. For example, a
     * MediaUrl=... line lands here and ChatVoiceManager reads it through getSetting. Only
     * loadConfig writes to it.
     */
    public static HashMap<String, String> settingMap = new HashMap<>();
    public static String DEV_OS = "android";

    public static String resCdnUrl = null;//资源下载地址
    public static String GAME_FIRST_JS;

    //浏览器内核版本
    public static String BROWSER = "crosswalk23.53.589.4";

    /**
     * Defaults to 2 and is overridden by MaxTaskCnt.
     */
    public static int MAX_TASK_COUNT = 2;//最多并发下载任务
    public static String CHECK_APK_VERSION_TIPS = "游戏启动中,刀剑正在出鞘";
    public static volatile boolean isEnableLocalCacheChecked = false;


    /**
     * Returns false at the first missing requirement and logs which one. The order is: the three
     * update fields (only when isHandleUpdateAPK is set), then GAME_DOOR_URL, a non-zero AGENT,
     * GAME_FIRST_JS, and finally local caching whenever resource download is on.
     */
    private static boolean checkConfig(){
         if(isHandleUpdateAPK)//是否更新apk包
         {
             if(null == updateDownloadPath || updateDownloadPath.isEmpty()) {
                 MyLogger.e("apk下载保存路径未配置！");
                 return false;
             }
             if(null == updateFileName || updateFileName.isEmpty()){
                 MyLogger.e("保存的apk全名未配置");
                 return false;
             }
             if(null == apkUpdateUrl || apkUpdateUrl.isEmpty()){
                 MyLogger.e("version.xml文件的地址未配置");
                 return false;
             }
         }

         if(null == GAME_DOOR_URL || GAME_DOOR_URL.isEmpty())
         {
             MyLogger.e("登陆地址未配置");
             return false;
         }
         if(AGENT == 0){
            MyLogger.e("平台的agent未配置");
            return false;
       }

        if(null == GAME_FIRST_JS || GAME_FIRST_JS.isEmpty())
        {
            MyLogger.e("游戏首个js文件未配置");
            return false;
        }
        // Downloaded resources depend on the local cache, so enabling downloads without the cache
        // is rejected.
        if(isEnableDownRes)
        {
            if(!RaldenorConfig.isEnableLocalCache)
            {
                MyLogger.e("开启了资源下载，但是未开启使用本地资源缓存，请确认配置");
                return false;
            }
        }

         return true;
    }

    public static void loadConfig(){
        MyLogger.i("assets/config.ini");
        try{
            Context context = RaldeNorSDK.getInstance().getContext();
            // Looks the file up as a classpath resource through the context's class, and the
            // leading slash makes the path absolute. If the stream is null, both parsing and
            // validation are skipped and all defaults stay in place.
            InputStream in_s = context.getClass().getResourceAsStream("/assets/config.ini");
            if(in_s != null) {
                String line;
                InputStreamReader inputReader = new InputStreamReader(in_s) ;
                BufferedReader bf = new BufferedReader(inputReader);
                // 按行读取字符串
                while ((line = bf.readLine()) != null) {

                    String paramSet[] = TextUtils.split(line, "=");
                    MyLogger.i("--" + line);
                    if(paramSet.length != 2)
                        continue;

                    if(paramSet[0].equals("IsHandleUpdateAPK")) {
                        // Flags become true only for exactly "1"; any other text, "true" included,
                        // gives false.
                        isHandleUpdateAPK = paramSet[1].equals("1");
                    }else if(paramSet[0].equals("ApkUpdateUrl")) {
                        apkUpdateUrl = paramSet[1];
                    }
                    else if(paramSet[0].equals("UpdateDownloadPath")) {
                        updateDownloadPath = paramSet[1];
                    }
                    else if(paramSet[0].equals("UpdateAPKFileName")) {
                        updateFileName = paramSet[1];
                    }

                    else if(paramSet[0].equals("CoreSoX86Url")) {
                        RaldenorConfig.CORE_SO_X86_URL = paramSet[1];
                    } else if(paramSet[0].equals("GameDoorUrl")) {
                        RaldenorConfig.GAME_DOOR_URL = paramSet[1];
                    } else if(paramSet[0].equals("GameDoorTestUrl")) {
                        RaldenorConfig.GAME_DOOR_TEST_URL = paramSet[1];
                    } else if(paramSet[0].equals("GameStepUrl")) {
                        RaldenorConfig.GAME_STEP_URL = paramSet[1];
                    } else if(paramSet[0].equals("GameReportErrUrl")) {
                        RaldenorConfig.GAME_REPORT_ERR_URL = paramSet[1];
                    }else if(paramSet[0].equals("GameAgent")) {
                        // A non-numeric value makes Integer.valueOf throw. The outer catch then
                        // stops reading the rest of the file and skips checkConfig; MaxTaskCnt and
                        // versionDate behave the same way.
                        RaldenorConfig.AGENT = Integer.valueOf(paramSet[1]);
                    } else if(paramSet[0].equals("EnableLogo")) {
                        RaldenorConfig.ENABLE_LOGO = paramSet[1].equals("1");
                    }
                    else if(paramSet[0].equals("EnableHttps")) {
                        RaldenorConfig.ENABLE_HTTPS = paramSet[1].equals("1");
                    }
                    else if(paramSet[0].equals("EnableResTest")) {
                        isEnableResTest = paramSet[1].equals("1");
                    }
                    else if(paramSet[0].equals("EnableLocalCache")) {
                        isEnableLocalCache = paramSet[1].equals("1");
                    }

                    else if(paramSet[0].equals("GameResCdnGetUrl")) {
                        RaldenorConfig.GAME_RES_CDN_GET_URL= paramSet[1];

                    }
                    else if(paramSet[0].equals("HomeCheck")) {
                        isEnableHomeCheck = paramSet[1].equals("1");
                    }
                    else if(paramSet[0].equals("GameFirstJs"))
                    {
                        GAME_FIRST_JS = paramSet[1];

                    }
                    else if(paramSet[0].equals("MaxTaskCnt"))
                    {
                        MAX_TASK_COUNT = Integer.valueOf(paramSet[1]);
                    }else if(paramSet[0].equals("versionDate"))
                    {
                        versionDate = Integer.valueOf(paramSet[1]);
                    }
                    else if(paramSet[0].equals(""))
                    {
                        // An empty key, as in "=x", is dropped instead of being stored in
                        // settingMap.
                        continue;
                    } else {
                        // A repeated key overwrites the earlier value, here and in every branch
                        // above, so the last occurrence wins.
                        settingMap.put(paramSet[0], paramSet[1]);
                    }
                    System.out.println(paramSet[0]+paramSet[1]);
                }
                in_s.close();
                // Validation waits until the whole file is read, so keys may appear in any order.
                // A failure ends the process through System.exit.
                if(!checkConfig()){
                    MyLogger.e("config.ini配置错误，请检查配置！！！");
                    System.exit(0);
                }
            }
        }
        catch(Exception e)
        {
            // Any exception is only printed, and fields keep whatever values were assigned before
            // it was thrown.
            e.printStackTrace();
        }
    }

    /**
     * Returns null for keys absent from the file or not yet loaded. Recognised keys are never put
     * in the map, so they cannot be read here.
     */
    public static String getSetting(String key)
    {
        return settingMap.get(key);
    }
}
