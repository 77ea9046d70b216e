/*
 * Reads config.txt as Java properties into public static fields that other code reads. A copy in
 * the cache directory wins over the packaged resource. Known keys overwrite their named fields,
 * and every other key goes into customConfigItems. The cache directory is resolved on the first
 * load: an existing folder on mounted external storage, or else the application's files directory.
 */
package com.tordetix.scryer;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ScryerConfig {
	/** 
	 * SDCARD 上缓存目录的名称. 如该目录存在, 缓存路径为<br>
	 * [SDCARD]/SDCARD_CACHE_FOLDER
	 * 否则使用系统相关路径 {@link android.content.Context#getFilesDir()}
	 */
    public static String SDCARD_CACHE_FOLDER = "scryer_cache"; 
    public static String cachePath = null;
    public static int j0vmAPIVersion = 0;
    public static int projectID = 0;
    public static String projectName = "unknown";
    public static String channelCode = "CCCCCPIP";
    public static String revision = "PiP";
    public static String uiModel = "Android";
    public static String scriptModel = null;
    public static String userTrackURL = "http://203.0.113.10:7070/catrack/cat";
    public static String crashReportURL = "http://203.0.113.11:7070/BreakpadServer/";
    public static String j0vmDebugServer = "";
    public static Map<String, String> customConfigItems = new HashMap<String, String>();
    /**
     * 读取配置数据.<br>
     * 
     * 读取以下数据：
     * <ul>
     * <li>j0vm API Version</li>
     * <li>项目编号</li>
     * <li>项目名称</li>
     * <li>渠道代码</li>
     * <li>版本号</li>
     * <li>界面模式</li>
     * <li>脚本模式</li>
     * <li>用户tracking接收地址</li>
     * <li>崩溃报告接收地址</li>
     * <li>j0vm调试服务器</li>
     * </ul>
     * 其它项存入 customConfigItems.
     */
	public static void load() {

		// cachePath is resolved only once, and later loads reuse it.
		if (cachePath == null) {
			setupCachePath();
		}

		byte[] data = null;
		// A config.txt placed in the cache directory overrides the packaged one. If reading it
		// fails, the resource is used instead.
		if (new File(cachePath, "config.txt").exists()) {
			try {
				data = Utils.loadFileData(new File(cachePath, "config.txt"));
			} catch (IOException e) {
			}
		}
		if (data == null) {
			// read "config.txt" from resources
			try {
				data = Utils.loadResourceData("config.txt");
			} catch (IOException e) {
			}
		}

		// Cleared before the null check, so a missing file leaves customConfigItems empty while
		// the named fields keep their previous values.
		customConfigItems.clear();
		if (data == null) {
			Log.w("scryer", "Configuration file(config.txt) is not found.");
			return;
		}

		// One try covers the whole loop. A non-numeric j0vmAPIVersion or projectID throws, and
		// every key not yet visited is then left unapplied; because Properties has no fixed
		// iteration order, which keys those are can vary.
		try {
			Properties prop = new Properties();
			prop.load(new ByteArrayInputStream(data));
			for (Object key1 : prop.keySet()) {
				String key = (String)key1;
				String value = prop.getProperty(key);
				if ("j0vmAPIVersion".equals(key)) {
					j0vmAPIVersion = Integer.parseInt(value);
				} else if ("projectID".equals(key)) {
					projectID = Integer.parseInt(value);
				} else if ("projectName".equals(key)) {
					projectName = value;
				} else if ("channelCode".equals(key)) {
					channelCode = value;
				} else if ("revision".equals(key)) {
					revision = value;
				} else if ("uiModel".equals(key)) {
					uiModel = value;
				} else if ("scriptModel".equals(key)) {
					scriptModel = value;
				} else if ("userTrackURL".equals(key)) {
					userTrackURL = value;
				} else if ("crashReportURL".equals(key)) {
					crashReportURL = value;
				} else if ("j0vmDebugServer".equals(key)) {
					j0vmDebugServer = value;
				} else {
					customConfigItems.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置缓存路径. <br>
	 * 如果 SDCARD 可用且 [SDCARD]/[SDCARD_CACHE_FOLDER] 存在, 使用该路径,
	 * 否则 {@link android.content.Context#getFilesDir()}
	 */
	protected static void setupCachePath() {
		// decide the cache path
		boolean hasSDCARD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(hasSDCARD) {
			File root = Environment.getExternalStorageDirectory();
			File cacheFolderPath = new File(root, SDCARD_CACHE_FOLDER);
			// The external folder is used only if it already exists; it is never created here.
			if(cacheFolderPath.exists()) {
				cachePath = cacheFolderPath.getAbsolutePath();
				return;
			}
		}
		
		// /data/data/[package_name]/files
		cachePath = Platform.mainActivity.getApplicationContext().getFilesDir().getAbsolutePath();
	}
}
