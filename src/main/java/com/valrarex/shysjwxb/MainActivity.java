/*
 * Runs the game inside one Android activity that joins the RaldeNorSDK wrapper with the DdmSDK
 * channel SDK. onCreate wires the views and lifecycle forwarding into RaldeNorSDK, registers the
 * DdmSDK login and logout listeners, starts the permission pass and initialises DdmSDK. The
 * volatile flags isHuoSDKinited and hadGetAllPermission let whichever of initSuccess or
 * txOnGetAllPermission finishes second send message 101, and isSendPlay stops the other path from
 * sending it again. After a DdmSDK login, enterGame hands a door URL carrying the token to
 * RaldeNorSDK. The RaldeNorInterface tx* callbacks become DdmSDK role uploads and payments, or
 * messages on heroRecordHandle that read the JSON they carry.
 */
package com.valrarex.shysjwxb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.huosdk.gamesdk.DdmSDK;
import com.huosdk.gamesdk.listener.OnDialogListener;
import com.huosdk.gamesdk.listener.OnInitSdkListener;
import com.huosdk.gamesdk.listener.OnLoginListener;
import com.huosdk.gamesdk.listener.OnLogoutListener;
import com.huosdk.gamesdk.listener.OnPaymentListener;
import com.huosdk.gamesdk.listener.SubmitRoleInfoCallBack;
import com.huosdk.gamesdk.model.CustomPayParam;
import com.huosdk.gamesdk.model.LoginErrorMsg;
import com.huosdk.gamesdk.model.LogincallBack;
import com.huosdk.gamesdk.model.PaymentCallbackInfo;
import com.huosdk.gamesdk.model.PaymentErrorMsg;
import com.huosdk.gamesdk.model.RoleInfo;
import com.tencent.smtt.sdk.QbSdk;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorInterface;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDKHandler;
import com.raldenor.dhlibrary.dh.utils.MyLogger;
import com.raldenor.dhlibrary.dh.utils.RaldenorStepHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MainActivity extends Activity implements RaldeNorInterface, ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Values of Message.what for heroRecordHandle; txLogin, txDoSomethingWithArgs,
     * txDoSomethingWithOutArgs and txOnCreateNewRole post several of them, and the handler
     * switches on the same values.
     */
    public static final int HERO_RECORD_INIT_SDK = 1;
    public static final int HERO_RECORD_OPEN_GAME = 2;
    public static final int HERO_RECORD_SDK_LOGIN = 3;
    public static final int HERO_RECORD_SERVICE_STATE = 4;
    public static final int HERO_RECORD_CREATE_ROLE = 5;
    public static final int HERO_RECORD_ROLE_LOGIN = 6;
    public static final int HERO_RECORD_USERINFO = 7;
    public static final int HERO_RECORD_INTO_GAME = 8;
    public static final int HERO_RECORD_AWARD_BUTTON_CLICK = 9;
    public static final int HERO_RECORD_CREATE_ORDER = 10;
    public static final int HERO_RECORD_USER_GUIDE = 11;
    public static final int HERO_RECORD_GAME_FIRST_PAGE = 12;
    public static final int HERO_RECORD_AFTER_SDKLOGIN_PAGE = 13;


    /**
     * Request code that requestPower passes to requestPermissions; onRequestPermissionsResult uses
     * it to tell its own result apart from results it forwards to raldeNorSDK.
     */
    public static final int REQUEST_READ_PHONE_STATE = 3401;//权限标识





    /** 产品ID */
    private static String product_id = "YOUR_PRODUCT_ID";
    /** 产品key */
    private static String  product_key = "YOUR_PRODUCT_KEY";


    private TextView txUpdate;
    private ImageView bgImage;
    private ProgressBar updateProgress;
    private Button loginBtn;
    private VideoView video;
    private RaldeNorSDK raldeNorSDK;
    private RelativeLayout relativeLayout;

    /**
     * Filled by the DdmSDK loginSuccess listener and joined into the door URL query by enterGame,
     * so until the first login they stay empty strings.
     */
    private String user_token="";
    private String mem_id = "";
    private String ddm = "";


    /**
     * Set to true by txOnGetAllPermission or by any onRequestPermissionsResult and read by
     * initSuccess; volatile makes a write on one thread visible to a callback running on another.
     */
    private volatile boolean hadGetAllPermission = false;
    private long appStartTm = 0;
    private long loginPageTm = 0;
    private volatile boolean isRequestingPower = false;//是否是正在申请权限
    /**
     * Only initSuccess sets this to true; after initError it stays false, so neither initSuccess
     * nor txOnGetAllPermission sends message 101.
     */
    private volatile boolean isHuoSDKinited = false;
    private volatile boolean isPlayerRefuse = false;//用户是否此前拒绝过phone权限
    private volatile boolean isVideoPlayed = false;//影片是否播放完毕
    private volatile boolean isAgreed = false;//用户是否已经同意
    /**
     * Set just before message 101 is sent, by either initSuccess or txOnGetAllPermission, so the
     * second of the two finds it set and skips the send.
     */
    private volatile boolean isSendPlay = false;
    /**
     * Only the first txLogin of this activity posts HERO_RECORD_GAME_FIRST_PAGE; later logins,
     * such as after a logout, skip it.
     */
    private boolean isFirstLogin = true;

    /**
     * 获取更多权限
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };



    /**
     * Created during field initialisation, which happens on the thread that builds the activity,
     * so the no-argument Handler constructor binds it to that thread's looper and posted messages
     * are handled there later.
     */
    Handler heroRecordHandle = new HeroRecordHandle(this);
    /**
     * Static nested class holding only a WeakReference, so messages still queued after the
     * activity is destroyed do not keep it in memory.
     */
    private static class HeroRecordHandle extends android.os.Handler {
        private final WeakReference<MainActivity> mActivity;
        public HeroRecordHandle(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);

        }
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj;
            // Each case reads msg.obj as a JSON string where it expects one; keys are read only if
            // has() finds them, and a parse error is caught and dropped.
            switch (msg.what) {
                case HERO_RECORD_INIT_SDK: {//初始化
                    MainActivity activity = mActivity.get();
                    if (activity != null) {

                    }
                    break;
                }
                case HERO_RECORD_SDK_LOGIN://sdk登陆

                    if (msg != null) {
                        Object loginObj = msg.obj;
                    }
                    break;
                // arg1 records which path posted the message: 1 from txDoSomethingWithOutArgs
                // action 3, 2 from txOnCreateNewRole, 3 from txDoSomethingWithArgs action 4, which
                // also puts the raw args in obj.
                case HERO_RECORD_CREATE_ROLE:
                    if (msg != null && msg.obj != null) {
                        int roleEvent= msg.arg1;
                        String roleArgs = msg.obj.toString();
                    }
                    break;
                // The obj here is the args string from txDoSomethingWithArgs action 7, for example
                // {"sl_server_id":"5","service_state":"1"}.
                case HERO_RECORD_SERVICE_STATE://服务器状态
                    if (msg != null && msg.obj != null) {
                        try {
                            obj = new JSONObject(msg.obj.toString());
                            if (obj.has("sl_server_id")) {
                                String sl_server_id = obj.getString("sl_server_id");
                            }
                            if (obj.has("service_state")) {
                                String service_state = obj.getString("service_state");
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case HERO_RECORD_ROLE_LOGIN://角色登陆
                    if (msg != null && msg.obj != null) {
                        try {
                            obj = new JSONObject(msg.obj.toString());
                            if (obj.has("roleLoginState")) {
                                String roleLoginState = obj.getString("roleLoginState");
                            }
                            if (obj.has("roleLoginReason")) {
                                String roleLoginReason = obj.getString("roleLoginReason");
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case HERO_RECORD_USERINFO://记录用户信息
                    if (msg != null) {
                        Object userInfoObj = msg.obj;
                    }
                    break;
                // The obj is the constant "0", because txDoSomethingWithArgs action 12 posts that
                // value instead of its args.
                case HERO_RECORD_INTO_GAME://点击进入游戏
                    if (msg != null) {
                        Object userInfoObj = msg.obj;
                    }
                    break;
                case HERO_RECORD_AWARD_BUTTON_CLICK://广告奖励
                    if (msg != null && msg.obj != null) {
                        try {
                            obj = new JSONObject(msg.obj.toString());
                            if (obj.has("taskid")) {
                                String taskid = obj.getString("taskid");
                            }
                            if (obj.has("get_award_state")) {
                                String get_award_state = obj.getString("get_award_state");
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case HERO_RECORD_CREATE_ORDER:// 创建订单
                    break;

                case HERO_RECORD_USER_GUIDE://记录用户引导
                    if (msg != null && msg.obj != null) {
                        try {
                            obj = new JSONObject(msg.obj.toString());
                            if (obj.has("guide_id")) {
                                String guideId = obj.getString("guide_id");
                            }
                            if (obj.has("guide_num")) {
                                String guideNum = obj.getString("guide_num");
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;

                case HERO_RECORD_GAME_FIRST_PAGE://SDK登陆后的第一屏
                    break;
                case HERO_RECORD_AFTER_SDKLOGIN_PAGE:{//切换账号的第一屏进入
                    break;

                }
                // Any what value not listed above goes to the base Handler.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }
    /**
     * SDK消息处理器
     */
    private static long lastPointTime = 0;
    /**
     * Static and built once per process, so every MainActivity instance shares it and it holds no
     * reference to an activity; initGameActivity receives it in onCreate.
     */
    private static RaldeNorSDKHandler raldeNorSDKHandler = new RaldeNorSDKHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Cases 1 and 4 stamp lastPointTime with the current time; case 2 parses obj as an
                // integer and drops non-numeric text.
                case 1:
                    lastPointTime = System.currentTimeMillis();
                    break;
                case 2:
                    if (msg.obj != null) {
                        try {
                            int opentype = Integer.parseInt(msg.obj.toString());
                        } catch (Exception e) {

                        }
                    }
                    break;
                case 3:
                case 6:
                    break;
                case 4:
                    lastPointTime = System.currentTimeMillis();
                    break;
                case 5:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    //    日志发送的实体类
    private static class LogOrder{
        public String paymentType;// 支付类型
        public String currencyType;//货币类型
        public float currencyAmount; //  货币金额

        public LogOrder(String paymentType, String currencyType, float currencyAmount) {
            this.paymentType = paymentType;
            this.currencyType = currencyType;
            this.currencyAmount = currencyAmount;
        }
    }
    public static ConcurrentHashMap<String, LogOrder> logOrderMap = new ConcurrentHashMap<String, LogOrder>();

    /**
     * 主界面启动
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both timestamps start at launch; logoutSuccess later moves loginPageTm to the time the
        // login dialog reopens.
        appStartTm = System.currentTimeMillis();
        loginPageTm = appStartTm;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //保持屏幕常亮
        setContentView(R.layout.activity_main);
        txUpdate = findViewById(R.id.txUpdate);
        bgImage = findViewById(R.id.imageView);
        updateProgress = findViewById(R.id.updateProgress);
        loginBtn = findViewById(R.id.loginBtn);
        video = findViewById(R.id.videoView);
        relativeLayout = findViewById(R.id.mylayout);
        //新建游戏SDK 控制类
        raldeNorSDK = RaldeNorSDK.getInstance();
        //初始化上下文，用以传递上下文给渠道SDK调用
        raldeNorSDK.initGameActivity(this, this, raldeNorSDKHandler);

        // The lifecycle calls below forward each callback to raldeNorSDK after the framework's own
        // handling.
        raldeNorSDK.onCreate(this);

        //设置主页面UI界面 txUpdate, bgImage, updateProgress,  loginBtn
        raldeNorSDK.initViewUI(this.loginBtn, this.bgImage, this.txUpdate, this.updateProgress, this.video, this.relativeLayout);
        // The same PERMISSIONS array is given to the wrapper here and requested through
        // applyAllPermissionAndDo a few lines below.
        raldeNorSDK.setAppPermissions(PERMISSIONS);

        // The video view starts hidden and the login button visible; both were passed to
        // initViewUI just above.
        video.setVisibility(View.INVISIBLE);
        loginBtn.setVisibility(View.VISIBLE);

        /**
         * 发送app open日志
         */
        RaldenorStepHelper.sendAppOpen();

        //初始化渠道SDK
        initHuoSDKNotifier();
        MyLogger.i("开始初始化HuoSDK");
        RaldenorStepHelper.sendSimpleStep(200);

        // Cleared before the permission pass starts; txOnGetAllPermission or
        // onRequestPermissionsResult sets it again once the pass reports back.
        hadGetAllPermission = false;
        raldeNorSDK.applyAllPermissionAndDo(PERMISSIONS);//申请更多权限



        RaldeNorSDK.getInstance().initApplication(getApplication(), "android.support.multidex", -1, "", false);

        // Whichever callback arrives, step 250 is reported with 0 on success or -1 on failure.
        // initSuccess sends message 101 only if the permission pass has already ended; otherwise
        // txOnGetAllPermission sends it when the pass ends.
        DdmSDK.getInstance().initSDK(this, new OnInitSdkListener() {
            @Override
            public void initSuccess(String productID, String channelID) {
                Log.e("MainActivity","初始化成功了");
                isHuoSDKinited=true;
                RaldenorStepHelper.sendSimpleStep(250, 0);
                DdmSDK.getInstance().setScreenOrientation(1);

                if(hadGetAllPermission){
                    MyLogger.i("send RaldeNorSDK.SDK_MSG_SDK_PLAY ---1--");
                    if(!isSendPlay) {
                        isSendPlay = true;
                        MyLogger.i("发送开始标志");
                        raldeNorSDK.sendMessage2SDK(101, "");
                    }
                }
            }
            @Override
            public void initError(String code, String msg) {
                Log.e("MainActivity", "初始化失败了");
                raldeNorSDK.showTipsLong("初始化失败");
                RaldenorStepHelper.sendSimpleStep(250, -1);
            }
        });
    }



    /**
     * Three outcomes: if READ_PHONE_STATE is granted, it logs the IMEI and goes straight on; if
     * the user denied it earlier, it records the refusal and goes on without asking; otherwise it
     * asks for it and leaves the next step to onRequestPermissionsResult.
     */
    public void requestPower(){
        MyLogger.i("判断是否已经赋予phone权限");
        int permissionCode = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            MyLogger.i("没有赋予phone权限");
            // shouldShowRequestPermissionRationale is true only after an earlier denial. On a
            // first launch it is false, so that case takes the else branch and shows the system
            // dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)){
                MyLogger.i("此前拒绝了phone权限");
                isPlayerRefuse = true;
                afterRequestPermissions();
            }else{
                MyLogger.i("开始申请phone权限");
                isRequestingPower = true;
                // The request also asks again for the two storage permissions in PERMISSIONS,
                // under the single code REQUEST_READ_PHONE_STATE.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_PHONE_STATE);
            }
        } else {
            MyLogger.i("已经赋予phone权限");
            tryLogImei();
            //申请手机档信息权限成功,执行相关操作
            afterRequestPermissions();
        }
    }


    /**
     * Checks the permission again because onRequestPermissionsResult calls this whether or not the
     * user granted it; any exception from the telephony call is caught so the permission flow
     * still goes on.
     */
    public void tryLogImei(){
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                MyLogger.i("依然没有获取到phone权限");
            }else {
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                MyLogger.i("获取到phone权限,imei:" + imei);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The TBS settings and screen orientation are applied only while DdmSDK has not yet reported
     * initSuccess, since initSuccess sets the orientation itself; initTouTiaoParam runs on every
     * call.
     */
    public void afterRequestPermissions(){
        MyLogger.i("开始初始化HuoSDK");

        if(!isHuoSDKinited) {
            MyLogger.i("之前确实还没开始初始化HuoSDK,现正式开始");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            // The map turns on the two TBS loader options by name; QbSdk.initTbsSettings takes
            // them as a key to value map.
            QbSdk.initTbsSettings(map);
            DdmSDK.getInstance().setScreenOrientation(1);
        }

        initTouTiaoParam();

    }
    //初始化头条的SDK
    private void initTouTiaoParam(){
        MyLogger.i("初始化头条参数");
        DdmSDK.getInstance().initHeadlineSDK(this, "YOUR_HEADLINE_APP_ID", "shzh");
    }

    /**
     * 渠道SDK登录后进入游戏
     */
    private void enterGame() {
        String project_id = getProjectId();
        String deviceId = getDeviceIdStr();
        int channel_id = getChannelId();

        String params="user_token="+user_token+"&mem_id="+mem_id;

        String doorUrl ="";
        if(RaldenorConfig.isDebugEnv) {
            MyLogger.i("测试环境");
            doorUrl = raldeNorSDK.getGameDoorTestUrl() + "?" + params;
        }else {
            MyLogger.i("正式环境");
            doorUrl = raldeNorSDK.getGameDoorUrl() + "?" + params;
        }

        raldeNorSDK.sendMessage2SDK(107, doorUrl);
        RaldeNorSDK.getInstance().notifySDKEmptyMsg(7);
        RaldenorStepHelper.sendSimpleStep(600);
    }


    /**
     * 授权回调调用
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // hadGetAllPermission becomes true for any request code, whether or not the user granted
        // anything.
        MyLogger.i("onRequestPermissionsResult---test :requestCode" + requestCode);
        hadGetAllPermission = true;
        switch (requestCode) {
            // For its own request it logs the IMEI and runs afterRequestPermissions, then forwards
            // the result to the wrapper only if requestPower actually sent the request.
            case REQUEST_READ_PHONE_STATE:
                tryLogImei();
                afterRequestPermissions();
                if(isRequestingPower){
                    raldeNorSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                // Results for other request codes reach the wrapper only after DdmSDK initialised;
                // before that they are dropped.
                if(isHuoSDKinited)
                    raldeNorSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Cancelling leaves the activity running. Confirming runs the normal back handling, then a
        // background thread waits one second before destroying the wrapper SDK, finishing and
        // ending the process.
        DdmSDK.getInstance().showExitDialog(this, new OnDialogListener() {
            @Override
            public void onConfirm() {
                MainActivity.super.onBackPressed();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                        }catch (Exception e){

                        }finally {
                            raldeNorSDK.destroySDK(MainActivity.this);
                            finish();
                            System.exit(0);
                        }

                    }
                }.start();
            }

            @Override
            public void onCancel() {
                // 取消 其他操作
            }
        });
    }

    @Override
    public String txGetChannelIdStr() {
        // The channel id string returned to the wrapper is always empty.
        return "";

    }

    /**
     * 授权完成后开始接入SDK
     */
    @Override
    public void txOnGetAllPermission() {
        MyLogger.i("txOnGetAllPermission --------------------");
        if(!hadGetAllPermission){
            MyLogger.i("txOnGetAllPermission----------1------");
            hadGetAllPermission = true;
        }
        initTouTiaoParam();

        if(isHuoSDKinited ){
            MyLogger.i("send RaldeNorSDK.SDK_MSG_SDK_PLAY --2--");
            if(!isSendPlay) {
                isSendPlay = true;
                MyLogger.i("发送开始标志2");
                raldeNorSDK.sendMessage2SDK(101, "");
            }
        }
        // The SDK's permission pass is over: now the phone permission, then the TBS settings.
        requestPower();
    }

    /**
     * 渠道登录调用，如果有其它业务放到后面
     */
    @Override
    public void txLogin() {
        RaldenorStepHelper.sendSimpleStep(500);
        if(isFirstLogin){
            isFirstLogin = false;
            heroRecordHandle.sendEmptyMessage(HERO_RECORD_GAME_FIRST_PAGE);
        }
        DdmSDK.getInstance().openLogin();

    }

    /**
     * 渠道注销调用，如果有必要业务放到渠道登出回调处
     */
    @Override
    public void logout() {
        DdmSDK.getInstance().logout();
    }

    //游戏自行定义
    private String getProjectId(){
        String project_id = "0";
        return project_id;
    }
    //游戏自行定义 或者通过打渠道包填写参数获取
    private int getChannelId(){
        return 0;
    }

    //游戏自行定义 或者通过打渠道包填写参数获取
    private String getDeviceIdStr(){
        return "";
    }




    /**
     * 进入游戏后调用
     */
    @Override
    public void txOnEnterGame(String enterGameArgsJson) {
        RoleInfo role = buildRoleInfo(enterGameArgsJson);

        if(role!=null){
            raldeNorSDK.showTips("进入游戏成功");
            raldeNorSDK.sendEmptyMessage2SDK(201);
        }else{
            raldeNorSDK.showTipsLong("进入游戏参数错误！");
        }
        JSONObject obj;
        try {
            obj = new JSONObject(enterGameArgsJson);
            if (obj.has("roleLoginState")) {
                String roleLoginState = obj.getString("roleLoginState");
            }
            if (obj.has("roleLoginReason")) {
                String roleLoginReason = obj.getString("roleLoginReason");
            }
        } catch (Exception e) {
        }

    }

    /**
     * 注册渠道SDK登录与注销回调
     */
    public void initHuoSDKNotifier() {
        DdmSDK.getInstance().addLoginListener(new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack logincallBack) {//登录成功
                mem_id = logincallBack.mem_id;
                ddm = logincallBack.ddm;
                user_token = logincallBack.user_token;

                raldeNorSDK.showTips("登陆成功");
                raldeNorSDK.setLoginBtnReadyFlag(true);
                enterGame();
            }


            @Override
            public void loginError(LoginErrorMsg loginErrorMsg) {//登录失败
                raldeNorSDK.showTips("登录取消");
                raldeNorSDK.setLoginBtnReadyFlag(true);
                Log.e("ZZZ", "登录失败 code=" + loginErrorMsg.code + " msg="
                        + loginErrorMsg.msg);
                DdmSDK.getInstance().openLogin();
            }
        });

        // 注销回调
        DdmSDK.getInstance().addLogoutListener(new OnLogoutListener() {

            @Override
            public void logoutSuccess(int type, String code, String msg) {
                raldeNorSDK.showTips("注销成功");
                raldeNorSDK.sendEmptyMessage2SDK(202);
                raldeNorSDK.sendEmptyMessage2SDK(1);//注销登录后直接显示登录对话框
                loginPageTm =  System.currentTimeMillis();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DdmSDK.getInstance().openLogin();
                    }
                });
            }

            @Override
            public void logoutError(int type, String code, String msg) {
                // A failed logout only shows a tip; the session and the login dialog stay as they
                // were.
                raldeNorSDK.showTips("注销失败");
            }
        });
    }

    /**
     * getString throws when a key is missing and the catch swallows it; adPlatform is read first,
     * so it keeps its value even when adId is absent.
     */
    private void logAdShow(String adJson) {
        String adPlatform = "";
        String adId = "";
        try{
            JSONObject obj = new JSONObject(adJson);
            adPlatform = obj.getString("adPlatform");  //String类型
            adId = obj.getString("adId");
        }catch (Exception e){
        }
        //添加统计代码，广告曝光事件发生时调用

    }

    /**
     * Reads the same two keys as logAdShow, with the same handling when a key is missing.
     */
    private void logAdClick(String adJson) {
        String adPlatform = "";
        String adId = "";
        try{
            JSONObject obj = new JSONObject(adJson);
            adPlatform = obj.getString("adPlatform");  //String类型
            adId = obj.getString("adId");
        }catch (Exception e){
        }
        //添加统计代码，点击广告事件发生时调用

    }

    @Override
    public void onStart() {
        // Each lifecycle override calls the framework first and then the matching raldeNorSDK
        // method; onRestart is the only one not forwarded.
        super.onStart();
        raldeNorSDK.onStart(this);
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        raldeNorSDK.onPause(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        raldeNorSDK.onResume(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        raldeNorSDK.onStop(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        raldeNorSDK.onDestroy(this);
        // The channel SDK is destroyed after raldeNorSDK.
        DdmSDK.getInstance().onDestroy();
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        raldeNorSDK.onNewIntent(this, intent);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        raldeNorSDK.onActivityResult(this, requestCode, resultCode, data);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public void txDoSomethingWithArgs(int actionId, String args){
        if(args == null)
            return;
        switch (actionId){
            case 4:
                if(args != null){
                    heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_CREATE_ROLE, 3, 0, args));
                }
                break;
            case 5://用户引导
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_USER_GUIDE, args));
                break;
            case 6://广告奖励
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_AWARD_BUTTON_CLICK, args));
                break;
            case 7://服务器状态
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_SERVICE_STATE, args));
                break;
            case 8:
                break;
            case 10://角色登陆
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_ROLE_LOGIN, args));
                break;
            case 11://用户信息
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_USERINFO, args));
                break;
            case 12://进入游戏
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_INTO_GAME, "0"));
                break;
            case 103: //广告曝光
                logAdShow(args);
                break;
            case 104: //广告点击
                logAdClick(args);
                break;
            default:
                break;
        }

    }

    @Override
    public void txDoSomethingWithOutArgs(int actionId) {
        switch (actionId){
            case 3:  //游戏上报“创建角色”的按钮消息
                heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_CREATE_ROLE, 1, 0, ""));
                break;
        }
    }

    @Override
    public void txOnCreateNewRole(String roleJson) {

        RoleInfo role = buildRoleInfo(roleJson);
        MyLogger.i("create role : "+roleJson);

        if(role!=null) {
            uploadRole(role);

        }
        heroRecordHandle.sendMessage(heroRecordHandle.obtainMessage(HERO_RECORD_CREATE_ROLE, 2, 0, ""));
    }

    @Override
    public void txOnRoleLevelUp(String roleJson) {

        RoleInfo role = buildRoleInfo(roleJson);
        MyLogger.i("level up : "+roleJson);
        if(role!=null)
            uploadRole(role);
    }

    @Override
    public void txOnRoleEnterServer(String roleJson) {

        RoleInfo role = buildRoleInfo(roleJson);
        MyLogger.i("enter server : "+roleJson);
        if(role!=null)
            uploadRole(role);
    }




    /**
     * Logs every order and role field before calling openPay. Failures thrown by the dumps (a
     * malformed JSON leaves no role) or by openPay are only logged, and the result reaches the
     * player as a tip from the listener.
     */
    @Override
    public void txStartPay(String payJson) {

        MyLogger.i("网页传入参数：" + payJson);
        final CustomPayParam payParam = buildCustomPayParams(payJson);
        try {
            String payParamPrint = " cp_order_id = " + payParam.getCp_order_id()
                    + " Product_price = " + payParam.getProduct_price()
                    + " Product_id = " + payParam.getProduct_id()
                    + " Product_name = " + payParam.getProduct_name()
                    + " Product_desc = " + payParam.getProduct_desc()
                    + " Currency = " + payParam.getCurrency()
                    + " Ext = " + payParam.getExt();
            RoleInfo roleInfo = payParam.getRole();
            String roleInfoPrint = " Role_id = " + roleInfo.getRole_id()
                    + " Role_level = " + roleInfo.getRole_level()
                    + " Role_name = " + roleInfo.getRole_name()
                    + " Role_vip = " + roleInfo.getRole_vip()
                    + " Server_id = " + roleInfo.getServer_id()
                    + " Server_name = " + roleInfo.getServer_name()
                    + " Event = " + roleInfo.getEvent();
            MyLogger.i("roleInfo : " + roleInfoPrint);
            MyLogger.i("payParam : " + payParamPrint);
            // The listener reports the outcome only as a tip: the amount paid on success, for
            // example "成功支付6.0元", or the error code on failure.
            DdmSDK.getInstance().openPay(payParam,new OnPaymentListener() {

                @Override
                public void paymentSuccess(PaymentCallbackInfo paymentInfo) {

                    raldeNorSDK.showTips("成功支付" + paymentInfo.money + "元");
                }

                @Override
                public void paymentError(PaymentErrorMsg paymentErrorMsg) {
                    raldeNorSDK.showTips("支付失败!" + paymentErrorMsg.code);
                }
            });
        } catch (Exception e) {
            MyLogger.e(e.getMessage());
        }
    }

    /**
     * All fields are read before any setter runs, so a parse error leaves the returned
     * CustomPayParam without any fields set. For
     * {"cpOrderId":"A1","productid":"p9","money":6,"productname":"Gems"} it sets price 6.0f, id
     * p9, name and description Gems, currency CNY and ext "noparam".
     */
    public CustomPayParam buildCustomPayParams(String payJson){
        CustomPayParam payParam= new CustomPayParam();
        try {
            JSONObject obj = new JSONObject(payJson);

            String cpOrderId = "";
            if(obj.has("cpOrderId")){
                cpOrderId = obj.getString("cpOrderId");
            }
            String productId = "";
            if(obj.has("productid")){
                productId = obj.getString("productid");
            }
            float money = 0;
            if(obj.has("money")){
                double price = obj.getDouble("money");
                money = (float)price;
            }
            String productName = "暂无商品名";
            if(obj.has("productname")){
                productName = obj.getString("productname");
            }
            String extraParams = "noparam";
            if(obj.has("extraParams")){
                extraParams = obj.getString("extraParams");
            }

            // The role is read from the same pay JSON, so the game sends role fields such as
            // roleId and serverId next to the order fields.
            RoleInfo roleInfo = buildRoleInfo(payJson);
            payParam.setCp_order_id(cpOrderId);
            payParam.setProduct_price(money);
            payParam.setProduct_id(productId);
            payParam.setProduct_name(productName);
            payParam.setProduct_desc(productName);
            payParam.setCurrency("CNY");
            payParam.setExt(extraParams);
            payParam.setRole(roleInfo);

        } catch (Exception e) {
            MyLogger.i("pay param: == null");
        }
        return payParam;
    }

    /**
     * Always returns a RoleInfo, never null. Missing keys take defaults: level 1, VIP 1, event 2,
     * empty strings elsewhere. Because the setters run only after every read succeeds, one bad
     * value, such as a non-numeric roleLevel, leaves all fields unset.
     */
    private RoleInfo buildRoleInfo(String roleJson){
        RoleInfo info = new RoleInfo();
        try {
            JSONObject obj = new JSONObject(roleJson);
            String roleId = "";
            if(obj.has("roleId")){
                roleId = obj.getString("roleId");
            }
            int roleLevel = 1;
            if(obj.has("roleLevel")){
                roleLevel = obj.getInt("roleLevel");
            }
            String roleName = "";
            if(obj.has("roleName")){
                roleName = obj.getString("roleName");
            }
            int vipLevel = 1;
            if(obj.has("vipLevel")){
                vipLevel = obj.getInt("vipLevel");
            }
            String serverId = "";
            if(obj.has("serverId")){
                // serverId is read as an integer and turned into text by appending it to the empty
                // string, so 12 gives "12".
                serverId += obj.getInt("serverId");
            }
            String serverName = "";
            if(obj.has("serverName")){
                serverName = obj.getString("serverName");
            }
            serverName = "S" + serverId;
            int event = 2;
            if(obj.has("eventType")){
                event = obj.getInt("eventType");
            }

            info.setRole_id(roleId);
            info.setRole_level(roleLevel);
            info.setRole_name(roleName);
            info.setRole_vip(vipLevel);
            info.setServer_id(serverId);
            info.setServer_name(serverName);
            info.setEvent(event);
        } catch (Exception e) {
            MyLogger.i("buildRoleInfo == null");
        }
        return info;
    }

    /**
     * Both upload callbacks are empty, so callers are never told whether the role upload succeeded
     * or failed.
     */
    private void uploadRole(RoleInfo extendInfo){
        DdmSDK.getInstance().uploadRole(extendInfo, new SubmitRoleInfoCallBack() {
            @Override
            public void submitSuccess() {
                //角色提交成功
            }

            @Override
            public void submitFail(String code) {
                //角色提交失败
            }
        });
    }
}
