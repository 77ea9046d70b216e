/*
 * Holds process-wide static state for the Android host: the main activity, the event thread and
 * its handler, the display size and device facts. init must run first, since most methods reach
 * system services through mainActivity. invoke and invokeAndWait also need eventThread and handler
 * to be set, and they run work inline when already on that thread. The device ID and MAC address
 * are cached in static fields, and several queries turn missing data into empty strings rather
 * than null.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

public class Platform {
    public static Activity mainActivity=null;
    public static Thread eventThread=null;
    public static Handler handler=null;
    public static boolean isActive=false;
    public static boolean isRunning;
    public static int displayWidth;
    public static int displayHeight;
    public static int orientation;
    public static int sdkVersion;
    public static boolean showingPartnerLogo=false;

    public static int maxVolume;
    protected static String deviceID;
    protected static String macAddr;
    
    public static AudioManager audioMgr=null;
    
    public static void init(Activity activity){
        mainActivity=activity;
        
        // An uncaught exception on any thread is reported through Utils and then exits the process
        // with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            public void uncaughtException(Thread thread, Throwable ex) {
                Utils.sendJavaCrashReport(ex);
                System.exit(0);
            }
        });
    }
    
    /**
     * A file with the same relative path under the cache directory wins over the bundled resource.
     * Any failure is printed and yields null.
     */
    public static byte[] findResource(String path){
        byte[] result=null;
        try {
            File file=new File(ScryerConfig.cachePath,path);
            if (file.exists()){
                result=Utils.loadFileData(file);
            } else {
                result=Utils.loadResourceData(path);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    
    public static void restart(){
        mainActivity.finish();
    }
    
    /**
     * On the event thread the runnable runs at once. From any other thread it is posted, and this
     * call returns without waiting.
     */
    public static void invoke(Runnable runnable){
        if (Thread.currentThread()==eventThread){
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static Object invokeLock=new Object();
    public static void invokeAndWait(final Runnable runnable){
        if (Thread.currentThread()==eventThread){
            runnable.run();
        } else {
            final boolean[] done=new boolean[1];
            // The caller holds invokeLock while posting, and this wrapper needs the lock too, so
            // the task starts only after the caller has begun waiting.
            Runnable r=new Runnable(){
                public void run() {
                    synchronized (invokeLock){
                        runnable.run();
                        done[0]=true;
                        invokeLock.notifyAll();
                    }
                }
            };
            // An interrupt does not abort the wait, because the task is already posted. It is
            // remembered and restored on the thread after the task finishes.
            boolean interrupted=false;
            synchronized (invokeLock){
                handler.post(r);
                // Other callers share the lock, so each waits for its own runnable.
                while (!done[0]){
                    try {
                        invokeLock.wait();
                    } catch (InterruptedException e){
                        interrupted=true;
                    }
                }
            }
            if (interrupted){
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public static void setScreenSize(int width,int height){
        displayWidth=width;
        displayHeight=height;
    }
    
    public static String getApkPath() {
        String PACKAGE_NAME =mainActivity.getApplication().getPackageName();
        PackageManager pm =mainActivity.getApplication().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        // Returns the path of the installed package file. A missing package becomes a
        // RuntimeException.
        return appInfo.sourceDir;
    }
    
    public static String getDeviceID(){
        // The ID is computed once and cached. It tries the telephony device ID, then the
        // ANDROID_ID setting, then Build.SERIAL read by reflection, and finally an empty string,
        // so the result is never null.
        if (deviceID==null){
            try {
                TelephonyManager tm=(TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                deviceID=tm.getDeviceId();
            } catch (Throwable e){
                deviceID=null;
            }
            // IDs shorter than 10 characters or containing six zeros in a row are rejected, so
            // 000000000000000 falls through to ANDROID_ID.
            if (deviceID!=null&&
                    (deviceID.length()<10||deviceID.contains("000000"))){
                deviceID=null;
            }
            
            if (deviceID==null){
                deviceID=Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceID!=null&&deviceID.length()==0){
                    deviceID=null;
                }
            }
            if (deviceID==null){
                try {
                    deviceID=(String)Build.class.getDeclaredField("SERIAL").get(null);
                } catch (Throwable e){
                    deviceID=null;
                }
            }
            if (deviceID==null){
                deviceID="";
            }
        }
        return deviceID;
    }
    
    public static String getMacAddress(){
        // The address is upper-cased with colons removed, so aa:bb:cc:dd:ee:ff becomes
        // AABBCCDDEEFF. Without a Wi-Fi manager or connection info it stays null and is queried
        // again on the next call, while an exception caches an empty string.
        if (macAddr==null){
            try {
                WifiManager wifiMgr=(WifiManager)mainActivity.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr!=null){
                    WifiInfo info=wifiMgr.getConnectionInfo();
                    if (info!=null){
                        macAddr=info.getMacAddress();
                        if (macAddr!=null){
                            macAddr=macAddr.toUpperCase();
                            macAddr=macAddr.replaceAll(":", "");
                        }
                    }
                }
            } catch (Throwable e){
                macAddr="";
            }
        }
        return macAddr;
    }
    
    public static String getPhoneNumber(){
        // Empty when there is no telephony service or no number.
        String ret="";
        TelephonyManager tm=(TelephonyManager) mainActivity.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm!=null){
            ret=tm.getLine1Number();
            if (ret==null){
                ret="";
            }
        }
        return ret;
    }
    
    public static String getAPN(){
        ConnectivityManager connMgr=(ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String currentAPN;
        // Reports the mobile network's extra info, or an empty string when there is no mobile
        // network or no info.
        if (info == null) {
            currentAPN=""; 
        } else {
            currentAPN=info.getExtraInfo();
            if (currentAPN==null){
                currentAPN="";
            }
        }
        return currentAPN;
    }

    public static String getClientVersion(){
        // Falls back to 1.0.0 when the package version cannot be read.
        String s="1.0.0";
        try {
            s=mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch (Exception e){
        }
        return s;
    }
    
    public static String getPhoneModel(){
        // Joins the model, the Android release and the GL result, giving a string like
        // MODEL-RELEASE OpenGL2.0.
        return Build.MODEL+"-"+Build.VERSION.RELEASE+" "+getGLVersion();
    }

    public static String getGLVersion(){
        PackageManager packageManager = mainActivity.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        String ret="1.0";
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // Versions are compared as strings, so 2.0 beats 1.1. The highest feature value is
                // returned with an OpenGL prefix, such as OpenGL2.0.
                if (ret.compareTo(featureInfo.getGlEsVersion())<0){
                    ret=featureInfo.getGlEsVersion();
                }
            }
        }
        return "OpenGL"+ret;
    }
    
    // 0: no network, 1: wifi, 2: other
    public static int checkConnectivity(){
        // The initial 1 is always overwritten: a missing or unavailable network gives 0, Wi-Fi
        // gives 1, and any other type, such as mobile, gives 2.
        int ret=1;
        ConnectivityManager connManager=(ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            ret=0;
        } else {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                ret=1;
                break;
            default:
                ret=2;
                
            }
        }
        return ret;
    }
}
