/*
 * Game entry activity. Construction attaches a ScryerApplication and creates a UCInterface before
 * any lifecycle call. After the base setup, onCreate registers the device for push messages with
 * XGPushManager.
 */
package com.tordetix.dsg;

import android.os.Bundle;
import android.util.Log;

import com.tordetix.scryer.ScryerApplication;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.StandardActivity;
import com.tordetix.scryer.uc.UCInterface;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class DaSanguoActivity extends StandardActivity {
	public DaSanguoActivity() {
		application = new ScryerApplication(this);
		new UCInterface(false, 552194, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				// The push token arrives as data, is cast to String, and is stored through
				// ScryerJNI under the XgDevToken system property.
				ScryerJNI.setSystemProperty("XgDevToken", (String) data);
				Log.d("TPush", "xgDevToken:" + data);
			}
			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.d("TPush", errCode + ",\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd" + msg);
			}
		});
	}
}
