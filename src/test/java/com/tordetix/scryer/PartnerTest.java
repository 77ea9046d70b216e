/*
 * Drives the partner command layer through ScryerJNI.handleCommand and checks both the text each
 * command answers and the event the engine receives. The event helper clears the engine's
 * sendEvent property to "-", sends one command, idles the main looper and returns what arrived, so
 * "-" afterwards means no event was sent. The first test covers dispatch by command prefix and the
 * error text returned for bad calls. The second runs login, charge, user center, role reports and
 * logout against the SDK object, then swaps in a DemoPartnerInterface and stops the activity.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;

import com.tencent.android.tpush.XGPushManager;
import com.tordetix.scryer.partner.DemoPartnerInterface;
import com.tordetix.scryer.partner.PartnerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    static String event(String command, String param) {
        ScryerJNI.setSystemProperty("sendEvent", "-");
        assertEquals("true", ScryerJNI.handleCommand(command, param));
        // The property is still "-" right after handleCommand returned "true", so events are
        // posted to the main looper rather than sent at once; the idle below delivers them.
        assertEquals("-", TestApp.engine("sendEvent"));
        shadowOf(Looper.getMainLooper()).idle();
        return TestApp.engine("sendEvent");
    }

    @Test
    public void commandsGoToTheFirstListenerOfTheirPrefixAndErrorsAreAnswered() throws Exception {
        TestApp.start();
        // This listener is registered after the partner's and its prefix "partner:t" also matches
        // "partner:type", yet that command still answers "UC2", not "second": the first listener
        // whose prefix matches handles the command.
        ScryerJNI.addCommandListener(new ScryerCommandListener() {
            public String getCommandPrefix() {
                return "partner:t";
            }

            public String handleCommand(String commandName, String parameter) {
                return "second";
            }
        });
        // Each row is a command and its expected answer, all sent with the three-line parameter
        // "1\n2\n3"; "other:type" and null match no listener and get "", and the last four rows
        // show that failures come back as exception text instead of being thrown.
        String[][] answers = { { "partner:type", "UC2" }, { "partner:supportLogin", "true" },
                { "partner:supportCharge", "true" }, { "partner:supportUsercenter", "true" },
                { "partner:requireSwitchAccount", "false" }, { "partner:requireLogout", "false" },
                { "partner:requireRoleInfo", "true" }, { "other:type", "" }, { null, "" },
                { "partner:nothing", "java.lang.NoSuchMethodError: nothing" },
                { "partner:submitRoleInfo", "java.lang.IllegalArgumentException: Too few parameter." },
                { "partner:onActivityResult", "java.lang.IllegalArgumentException: Parameter miss match." },
                { "partner:onActivityCreate", "java.lang.IllegalArgumentException: Return type miss match." } };
        for (String[] a : answers) {
            // The command is passed as the assertion message, so a failing row names itself.
            assertEquals(a[0], a[1], ScryerJNI.handleCommand(a[0], "1\n2\n3"));
        }
    }

    @Test
    public void theUcPartnerLogsInChargesAndReportsToTheEngine() throws Exception {
        // Push registration is forced to fail with roundTrip 0, and the finally block restores
        // both fields even if the start throws.
        XGPushManager.failure = "no network";
        XGPushManager.roundTrip = 0;
        ActivityController<?> app;
        try {
            app = TestApp.start();
            TestApp.idleUntil(() -> !ShadowLog.getLogsForTag("TPush").isEmpty());
        } finally {
            XGPushManager.failure = null;
            XGPushManager.roundTrip = 3000;
        }
        assertTrue(ShadowLog.getLogsForTag("TPush").get(0).msg.endsWith("no network"));
        UCGameSDK sdk = UCGameSDK.defaultSDK();
        assertEquals(UCOrientation.PORTRAIT, sdk.orientation);
        assertEquals(UCLoginFaceType.USE_WIDGET, sdk.loginFace);
        // A successful login sends an event, hands the SDK's session id to the engine and shows
        // the float button.
        assertEquals("30001 null", event("partner:login", ""));
        assertEquals(sdk.getSid(), TestApp.engine(PartnerInterface.PARAM_SESSIONID));
        assertTrue(sdk.floatButtonShown);
        sdk.setLoginAnswer(-600);
        assertEquals("-", event("partner:login", ""));
        sdk.setLoginAnswer(-1);
        assertEquals("30003 null", event("partner:login", ""));
        // The amount 1999 reaches the SDK's payment as 19, alongside the order, role id and role
        // name from the other parameter lines.
        assertEquals("30013 null", event("partner:charge", "order1\n1999\nrole7\nHero"));
        assertEquals("19 order1 role7 Hero", sdk.payment.amount + " " + sdk.payment.transactionNumCP + " "
                + sdk.payment.roleId + " " + sdk.payment.roleName);
        sdk.setPayAnswer(0);
        assertEquals("30011 null", event("partner:charge", "order2\n500\nrole7\nHero"));
        sdk.setPayAnswer(-10);
        assertEquals("-", event("partner:charge", "order3\n500\nrole7\nHero"));
        assertEquals("-", event("partner:openUsercenter", ""));
        assertTrue(sdk.userCenterEntered);
        String role = "a1\nArea\nacc\nAccount\nr1\nHero\n12\n3\nguild";
        assertEquals("-", event("partner:submitRoleInfo", role));
        assertEquals("a1 Hero 12", String.join(" ", sdk.zone));
        assertEquals("loginGameRole r1 Hero 12 a1 Area", sdk.extendDataType + " " + sdk.extendData.getString("roleId") + " "
                + sdk.extendData.getString("roleName") + " " + sdk.extendData.getString("roleLevel") + " "
                + sdk.extendData.getString("zoneId") + " " + sdk.extendData.getString("zoneName"));
        assertEquals("-", event("partner:onRoleLogout", role));
        // A logout started from the SDK side also reaches the engine only after the main looper
        // runs.
        sdk.notifyLogout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30021 null", TestApp.engine("sendEvent"));
        PartnerInterface uc = PartnerInterface.instance;
        // Once the demo partner is constructed and the earlier instance is removed as a listener,
        // the partner commands answer "success" directly.
        new DemoPartnerInterface();
        ScryerJNI.removeCommandListener(uc);
        assertEquals("success", ScryerJNI.handleCommand("partner:login", ""));
        assertEquals("success", ScryerJNI.handleCommand("partner:logout", ""));
        // Destroying may reach System.exit, which TestApp turns into a SecurityException, so any
        // RuntimeException here is ignored.
        try {
            app.stop().destroy();
        } catch (RuntimeException exit) {
        }
        // Destroying the activity hides the float button again.
        assertFalse(sdk.floatButtonShown);
    }
}
