/*
 * Stand-in for XG push (a push server that can't be had here).
 *
 * registerPush answers onSuccess(token, 0) on the main thread a few seconds later, as the
 * server's round trip would, with a token made for this device and app.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public class XGPushManager {
    /** How long the server takes to answer, in milliseconds. */
    public static long roundTrip = 3000;
    /** A test's own call: when set, registrations fail with this message. */
    public static String failure;

    public static void registerPush(final Context context, final XGIOperateCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(roundTrip);
                    if (failure != null) {
                        throw new IllegalStateException(failure);
                    }
                    String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest((device + "/" + context.getPackageName()).getBytes("UTF-8"));
                    final String token = String.format("%040x", new BigInteger(1, digest));
                    main.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(token, 0);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            callback.onFail(null, -1, e.toString());
                        }
                    });
                }
            }
        }.start();
    }
}
