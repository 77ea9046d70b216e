/*
 * Stand-in for the UC game SDK (a sign-in and billing service that can't be had here).
 *
 * It holds the calls that the game makes and answers them as the SDK does: on the main thread,
 * after the call has returned. initSDK answers 0; login answers 0 with a new session id; pay
 * answers -500 (unpaid) and exitSDK -703 (stay). Login, pay and exit answer otherwise only when a
 * test's own call chooses another answer.
 * What the game hands in is kept in public fields for tests to read.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

import java.util.UUID;

public class UCGameSDK {
    private static UCGameSDK sdk = new UCGameSDK();

    private final Handler main = new Handler(Looper.getMainLooper());
    private String sid;
    private int loginAnswer = 0;
    private int payAnswer = -500;
    private int exitAnswer = -703;
    private UCCallbackListener<String> logoutListener;

    public UCOrientation orientation;
    public UCLoginFaceType loginFace;
    public GameParamInfo gameParams;
    public PaymentInfo payment;
    public String[] zone;
    public String extendDataType;
    public JSONObject extendData;
    public boolean floatButtonCreated;
    public boolean floatButtonShown;
    public boolean userCenterEntered;

    public static UCGameSDK defaultSDK() {
        return sdk;
    }

    /** A test's own call: the SDK starts over, as a new install of it would. */
    public static void reset() {
        sdk = new UCGameSDK();
    }

    /** A test's own call: the answer that the next logins get (0 logs in). */
    public void setLoginAnswer(int code) {
        loginAnswer = code;
    }

    /** A test's own call: the answer that the next payments get (0 pays). */
    public void setPayAnswer(int code) {
        payAnswer = code;
    }

    /** A test's own call: the answer of the exit dialog (-702 leaves the game). */
    public void setExitAnswer(int code) {
        exitAnswer = code;
    }

    /** A test's own call: the account is logged out from the SDK's side. */
    public void notifyLogout() {
        answer(logoutListener, 0, "logout");
    }

    private <T> void answer(final UCCallbackListener<T> listener, final int code, final T data) {
        main.post(new Runnable() {
            public void run() {
                listener.callback(code, data);
            }
        });
    }

    private static void check(Object listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException();
        }
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        logoutListener = listener;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    public void setLoginUISwitch(UCLoginFaceType face) {
        this.loginFace = face;
    }

    public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo params,
            UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        gameParams = params;
        answer(listener, 0, "init ok");
    }

    public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        if (loginAnswer == 0) {
            sid = UUID.randomUUID().toString();
        }
        answer(listener, loginAnswer, "login");
    }

    public String getSid() {
        return sid;
    }

    public void pay(Activity activity, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        check(listener);
        payment = info;
        OrderInfo order = payAnswer == 0 ? new OrderInfo() : null;
        answer(listener, payAnswer, order);
    }

    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        answer(listener, exitAnswer, "exit");
    }

    public void enterUserCenter(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException {
        check(listener);
        userCenterEntered = true;
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException {
        check(listener);
        floatButtonCreated = true;
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible) {
        floatButtonShown = floatButtonCreated && visible;
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonCreated = false;
        floatButtonShown = false;
    }

    public void notifyZone(String zoneName, String roleName, String roleLevel) {
        zone = new String[] { zoneName, roleName, roleLevel };
    }

    public void submitExtendData(String type, JSONObject data) {
        extendDataType = type;
        extendData = data;
    }
}
