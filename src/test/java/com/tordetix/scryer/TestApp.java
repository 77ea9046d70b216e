package com.tordetix.scryer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.dsg.DaSanguoActivity;
import com.tordetix.scryer.partner.PartnerInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android does, with its report addresses on a server of this test, and traps
 * the app's System.exit calls.
 */
public class TestApp {
    /** Each request that reached the report server: method, path with query, body. */
    public static final List<Object[]> requests = Collections.synchronizedList(new ArrayList<Object[]>());
    public static volatile Integer exitStatus;
    private static HttpServer server;

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.tordetix.") && !e.getClassName().startsWith(TestApp.class.getName())) {
                        exitStatus = status;
                        throw new SecurityException("exit " + status);
                    }
                }
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    /** The report server; a path that ends in "fail" answers 500. */
    public static String server() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = Utils.readAll(exchange.getRequestBody());
                requests.add(new Object[] { exchange.getRequestMethod(), exchange.getRequestURI().toString(), body });
                byte[] answer = ("answer " + exchange.getRequestURI()).getBytes("UTF-8");
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("fail") ? 500 : 200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets what an earlier start in this sandbox left in statics, and writes config.txt. */
    public static void reset() throws Exception {
        ScryerApplication.instance = null;
        ScryerApplication.listeners.clear();
        ScryerJNI.ready = false;
        ScryerJNI.commandListeners.clear();
        ScryerConfig.cachePath = null;
        LogoView.instance = null;
        InnerBrowserImpl.instance = null;
        PartnerInterface.instance = null;
        Platform.showingPartnerLogo = false;
        UCGameSDK.reset();
        requests.clear();
        exitStatus = null;
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        Utils.saveFileData(new File(files, "config.txt"), ("userTrackURL=" + server() + "track\ncrashReportURL=" + server()
                + "\nstartedBy=test\n").getBytes("UTF-8"));
    }

    /** Idles the main looper until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Starts the app through create, start and resume until the canvas has replaced the logo; the
     * logo's shortest showing time is skipped.
     */
    public static ActivityController<DaSanguoActivity> start() throws Exception {
        reset();
        return started(Robolectric.buildActivity(DaSanguoActivity.class).setup());
    }

    /** Idles until the started app's canvas has replaced the logo. */
    public static ActivityController<DaSanguoActivity> started(ActivityController<DaSanguoActivity> controller)
            throws Exception {
        idleUntil(() -> {
            LogoView logo = LogoView.instance;
            if (logo != null && ScryerJNI.ready) {
                logo.tick = Math.max(logo.tick, logo.minTick);
            }
            return logo == null && ScryerApplication.instance.canvas.getView() != null;
        });
        return controller;
    }

    /** The arguments of the engine's last call of method, or null. */
    public static String engine(String method) {
        return ScryerJNI.getSystemProperty(method, null);
    }
}
