/*
 * Base for partner integrations driven by text commands from native code. Construction publishes
 * the object as the static instance and registers it both for ScryerJNI commands and for
 * application lifecycle callbacks, whose hooks here do nothing. handleCommand maps a command like
 * "partner:login" to a public method of the runtime subclass, passes it newline-separated string
 * parameters and returns its String result. Outcomes that come later go out as EVENT_ codes.
 */
package com.tordetix.scryer.partner;

import android.content.Intent;

import com.tordetix.scryer.ApplicationListener;
import com.tordetix.scryer.ScryerApplication;
import com.tordetix.scryer.ScryerCommandListener;
import com.tordetix.scryer.ScryerJNI;

import java.lang.reflect.Method;

public class PartnerInterface implements ApplicationListener, ScryerCommandListener {

    /**
     * Runs before any subclass constructor body, so registration happens while subclass fields
     * still hold their defaults. ScryerApplication.instance must already be set or this throws
     * NullPointerException, and each construction replaces the static instance.
     */
    protected PartnerInterface() {
        instance = this;
        ScryerJNI.addCommandListener(this);
        ScryerApplication.instance.addListener(this);
    }

    /**
     * Event codes for native code: login, charge and logout use 3000x, 3001x and 3002x, with OK,
     * failed and canceled ending in 1, 2 and 3.
     */
    public static final int EVENT_LOGIN_OK = 30001;

    public static final int EVENT_LOGIN_FAILED = 30002;

    public static final int EVENT_LOGIN_CANCELED = 30003;

    public static final int EVENT_CHARGE_OK = 30011;

    public static final int EVENT_CHARGE_FAILED = 30012;

    public static final int EVENT_CHARGE_CANCELED = 30013;

    public static final int EVENT_LOGOUT = 30021;
    
    public static final String PARAM_UID = "partner:uid";

    public static final String PARAM_SESSIONID = "partner:sessionid";

    public static final String PARAM_EXTRAINFO = "partner:extrainfo";

    public static final String PARAM_ERRORMESSAGE = "partner:errormessage";

    public static PartnerInterface instance;

    public String getCommandPrefix() {
        return "partner:";
    }

    /**
     * Never throws: any failure, including an unknown name or a wrong signature, is printed and
     * its toString() is returned as the result.
     */
    public String handleCommand(String command, String param) {
        try {
            // extract function name.
            String functionName = command.substring(getCommandPrefix().length());
            
            // extract parameters.
            String[] parameter = param.split("\n");
            
            // fetch method.
            Method method = null;
            // getMethods lists only public methods, inherited ones included, in no fixed order, so
            // the first method with a matching name wins and overloads are not told apart.
            Method[] methods = getClass().getMethods();
            for (Method m : methods) {
                if (m.getName().equals(functionName)) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                throw new NoSuchMethodError(functionName);
            }

            // check parameter and return type.
            Class<?>[] paramsType = method.getParameterTypes();
            // Extra lines are ignored, and split drops trailing empty strings, so "a\n\n" gives
            // one parameter while an empty param still gives one empty string. Example:
            // "partner:charge" with "o1\n500\nr1\nBob" passes four strings.
            if (paramsType.length > parameter.length) {
                throw new IllegalArgumentException("Too few parameter.");
            }
            for (int i=0;i<paramsType.length;i++) {
                if (paramsType[i]!=String.class) {
                    throw new IllegalArgumentException("Parameter miss match.");
                }
            }
            if (method.getReturnType()!=String.class) {
                throw new IllegalArgumentException("Return type miss match.");
            }
            
            // convert parameters.
            Object[] invokeParameter = new Object[paramsType.length];
            for (int i=0;i<invokeParameter.length;i++) {
                invokeParameter[i] = parameter[i];
            }
            
            // do invoke.
            return (String)method.invoke(this, invokeParameter);
        } catch (Throwable e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * On Activity create.
     */
    @Override
    public void onActivityCreate() {

    }

    /**
     * On Activity destroy.
     */
    @Override
    public void onActivityDestroy() {

    }

    /**
     * On Activity resume.
     */
    @Override
    public void onActivityResume() {

    }

    /**
     * On Activity pause.
     */
    @Override
    public void onActivityPause() {

    }

    /**
     * On Activity stop.
     */
    @Override
    public void onActivityStop() {

    }
    
    /**
     * On activity restart.
     */
    @Override
    public void onRestart() {
        
    }
    
    /**
     * On Key back down pressed.
     */
    @Override
    public boolean onKeyBackDown() {
        return false;
    }

    /**
     *  On Activity result.
     */
    @Override
    public void onActivityResult(int request, int result, Intent intent) {

    }

}
