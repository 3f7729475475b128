/*
 * Initializes third-party SDKs at startup, keeps two lists of screens that can be finished as
 * groups, holds a few app-wide flags, and ends the process either when the last Activity is
 * destroyed or on request. onCreate sets mContext before anything else, because the delayed
 * shutdown task reads it, and it creates both lists before any screen can register. A lifecycle
 * callback keeps a static count of created minus destroyed Activities. When that count reaches
 * zero outside a configuration change, it schedules stopSelf. getInstance returns this object from
 * the end of onCreate until exitApp clears it.
 */
package com.pelralia.iotree.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class PuremateApplication extends Application {

    private static final String TAG =PuremateApplication.class.getSimpleName();

    /**
     * Set at the end of onCreate; exitApp sets it back to null, after which getInstance returns
     * null and further exitApp calls do nothing.
     */
    private static PuremateApplication instance;

    /**
     * Changed only by the lifecycle callback; for example, three screens created and two destroyed
     * leaves 1.
     */
    private static int existActivityCount;

    /**
     * Screens registered through addDeviceActionActivity; removeAllDeviceActionActivity finishes
     * them together.
     */
    private List<Activity> aliveActivity;

    /**
     * Screens registered through addCommonActivity; removeAllCommonActivity finishes them
     * together.
     */
    private List<Activity> commonActivity;

    private boolean isLogin;

    /**
     * Starts as true, and only setFirstBind changes it.
     */
    private boolean firstBind = true;

    private boolean uploadingDevice;

    private boolean alreadyLogin;

    /**
     * Read by the delayed task in stopSelf to reach the ActivityManager and the package name.
     */
    private static Context mContext;

    /**
     * Milliseconds between the last Activity's destruction and the process exit.
     */
    private static final int MIN_STOP_SELF_DELAY = 200;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the lifecycle callback is registered, since the shutdown path it
        // triggers depends on this field.
        mContext = this;

        // 初始化集合
        initAliveActivity();
        initCommonActivity();

        initJPush();
        initXUtils();
        initSharedSDK();
        initCrashHandler();
        initActivityLifecycle();

        // onCreate runs once per process, so after exitApp nulls the field it is never set again
        // in that process.
        if (null == instance){
            instance = this;
        }
    }

    /**
     * 初始化集合
     */
    private void initAliveActivity(){
        aliveActivity = new ArrayList<>();
    }

    /**
     * 初始化集合
     */
    private void initCommonActivity(){
        commonActivity = new ArrayList<>();
    }

    /**
     * 添加需要相关操作的Activity
     * @param activity 需要操作的Activity
     * return 添加是否成功
     */
    public boolean addDeviceActionActivity(Activity activity){
        //Activity非空且未销毁才添加进集合
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()){
            //集合已经存在后不再添加
            if (!aliveActivity.contains(activity)){
                //集合为null，可能需要重新初始化
                if (aliveActivity == null){
                    //拥有正要添加的activity即可证明集合在此之前已经初始化
                    //集合为null只能是重新初始化。
                    initAliveActivity();
                } else {
                    aliveActivity.add(activity);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 移除指定Activity
     * @param activity 需要移除的指定Activity
     * return 移除是否成功
     */
    public boolean removeDeviceActionActivity(Activity activity){
        // Screens remove themselves in onDestroy, when they are already destroyed. Returns true
        // even if the Activity was not in the list.
        if (activity != null){
            aliveActivity.remove(activity);
            return true;
        }
        return false;
    }

    /**
     * 移除所有的Activity
     */
    public void removeAllDeviceActionActivity(){
        //遍历查找，全部finish()
        for (Activity activity : aliveActivity) {
            // Skips screens already finishing or destroyed so finish is not called on them again;
            // entries stay in the list until the screens remove themselves.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()){
                activity.finish();
            }
        }
    }

    /**
     * 添加公共的Activity，无需经流程操作的Activity
     * @param activity 添加的Activity
     */
    public void addCommonActivity(Activity activity){
        //Activity非空且未销毁才添加进集合
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()){
            //集合已经存在后不再添加
            if (!commonActivity.contains(activity)){
                //集合为null，可能需要重新初始化
                if (commonActivity == null){
                    //拥有正要添加的activity即可证明集合在此之前已经初始化
                    //集合为null只能是重新初始化。
                    initCommonActivity();
                }else {
                    commonActivity.add(activity);
                }
            }
        }
    }

    /**
     * 移除指定的公共Activity
     * @param activity  需要移除的指定Activity
     */
    public void removeCommonActivity(Activity activity){
        // Screens remove themselves in onDestroy, when they are already destroyed.
        if (activity != null){
            commonActivity.remove(activity);
        }
    }

    /**
     * 移除所有的公共Activity
     */
    public void removeAllCommonActivity(){
        //遍历查找，全部finish()
        for (Activity activity : commonActivity) {
            // Same filter as the device-action list; entries are not removed here.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()){
                activity.finish();
            }
        }
    }

    private void initXUtils() {
        x.Ext.init(this);
    }

    private void initSharedSDK(){
        ShareSDK.initSDK(this);
    }

    private void initCrashHandler() {
        CrashHandler.getInstance().init(getApplicationContext());
    }

    private void initJPush() {
        //极光推送 Debug模式关闭
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        // 提前加载AsyncTask类
        try {
            // Loading the class here runs its static initializer on the thread that calls
            // onCreate, which is the main thread.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initActivityLifecycle(){
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Counts every Activity in the process, not only those registered in the two
                // lists.
                ++existActivityCount;
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                --existActivityCount;
                // When the last created Activity is destroyed, the whole process shuts down after
                // MIN_STOP_SELF_DELAY milliseconds, unless a configuration change recreates it.
                if (existActivityCount <= 0 && !activity.isChangingConfigurations()){
                    stopSelf();
                }
            }
        });
    }

    /**
     * 停止自己
     */
    private static void stopSelf(){
        // Handler binds to the calling thread's Looper; this is called from a lifecycle callback,
        // so the task runs on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Kills the package's background processes, then System.exit(0) ends this process,
                // so no code after this task runs.
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses(mContext.getPackageName());
                System.exit(0);

            }
        }, MIN_STOP_SELF_DELAY);
    }

    public static PuremateApplication getInstance(){
        return instance;
    }

    /**
     * Reads the static counter, so the value is the same whichever instance is asked.
     */
    public int getExistActivityCount(){
        return existActivityCount;
    }

    public boolean isLogin(){
        return isLogin;
    }

    public void setLogin(boolean b){
        isLogin = b;
    }

    public boolean isFirstBind(){
        return firstBind;
    }

    public void setFirstBind(boolean b){
        firstBind = b;
    }

    public boolean isUploadingDevice(){
        return uploadingDevice;
    }

    public void setUploadingDevice(boolean b){
        uploadingDevice = b;
    }

    public boolean isAlreadyLogin() {
        return alreadyLogin;
    }

    public void setAlreadyLogin(boolean alreadyLogin) {
        this.alreadyLogin = alreadyLogin;
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        // Clearing instance before posting means only the first call schedules a kill.
        if (null != instance) {
            instance = null;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The 300 ms delay lets the caller's current main-thread work finish before
                    // the process is killed.
                    int myPid = android.os.Process.myPid();
                    // 杀死该应用进程
                    android.os.Process.killProcess(myPid);

                }
            }, 300);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so MultiDex.install makes classes in secondary
        // dex files loadable before the SDK initializers run.
        super.attachBaseContext(base);
        // 突破分包最高数
        MultiDex.install(this);
    }
}
