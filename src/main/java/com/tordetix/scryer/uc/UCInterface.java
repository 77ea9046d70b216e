/*
 * Connects the UC game SDK to the partner command protocol. Capability queries answer fixed "true"
 * or "false" strings, and onActivityCreate initializes the SDK with the constructor's settings.
 * Login, charge and the back key hand their work to Platform.invoke and answer without waiting for
 * the SDK's result. SDK callback codes are translated into EVENT_ codes through
 * ScryerJNI.sendEvent, and the login session id is stored as a system property first.
 * Platform.showingPartnerLogo stays true from the start of initialization until the SDK reports
 * success.
 */
package com.tordetix.scryer.uc;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.ScryerWindowManager;
import com.tordetix.scryer.partner.PartnerInterface;

import org.json.JSONObject;

public class UCInterface extends PartnerInterface {
    
    /**
     * cpID and serverID are always 0 here and are passed unchanged to GameParamInfo in initSDK.
     */
    public UCInterface(boolean debug, int gameID, boolean landscape) {
        this.debug = debug;
        this.cpID = 0;
        this.gameID = gameID;
        this.serverID = 0;
        this.landscape = landscape;
    }

    private boolean debug;
    
    private int cpID;

    private int gameID;

    private int serverID;
    
    private boolean landscape;
    
    /**
     * Public, parameterless and returning String, so these methods are callable as commands; for
     * example "partner:type" returns "UC2".
     */
    public String type() {
        return "UC2";
    }

    public String supportLogin() {
        return "true";
    }
    
    public String supportCharge() {
        return "true";
    }
    
    public String supportUsercenter() {
        return "true";
    }
    
    public String requireSwitchAccount() {
        return "false";
    }
    
    public String requireLogout() {
        return "false";
    }
    
    public String requireRoleInfo() {
        return "true";
    }
    
    private void initSDK() {
        try {
            Platform.showingPartnerLogo = true;
            // Registered before initialization so logout notices are caught; only code 0 sends
            // EVENT_LOGOUT, and other codes are ignored.
            UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    switch(code) {
                    case 0 :
                        ScryerJNI.sendEvent(EVENT_LOGOUT, null);
                        break;
                    }
                }
            });
            GameParamInfo gpi = new GameParamInfo();
            gpi.setCpId(cpID);
            gpi.setGameId(gameID);
            gpi.setServerId(serverID);
            gpi.setFeatureSwitch(new FeatureSwitch(true, false));
            UCGameSDK.defaultSDK().setOrientation(landscape ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT);
            UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
                    
            // The SDK log level is always DEBUG, and the debug flag is passed separately. On code
            // 0 the window manager is activated before the logo flag is cleared; other codes leave
            // the flag set.
            UCGameSDK.defaultSDK().initSDK(Platform.mainActivity, UCLogLevel.DEBUG, debug, gpi, new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    switch (code) {
                    case 0 :
                        ScryerWindowManager.active();
                        Platform.showingPartnerLogo = false;
                        break;
                    }
                }
            });
        } catch (UCCallbackListenerNullException e) {
        }
    }
    
    @Override
    public void onActivityCreate() {
        initSDK();
    }
    
    @Override
    public void onActivityDestroy() {
        // Removes the float button that login creates after a successful sign-in.
        UCGameSDK.defaultSDK().destoryFloatButton(Platform.mainActivity);
    }
    
    @Override
    public boolean onKeyBackDown() {
        // Shows the SDK exit dialog through Platform.invoke; the handler returns true whatever the
        // dialog's result.
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                UCGameSDK.defaultSDK().exitSDK(Platform.mainActivity, new UCCallbackListener<String>() {
                    @Override
                    public void callback(int statuscode, String data) {
                        // only -702 from the exit dialog ends the game
                        if (-703 == statuscode) {
                        } else if (-702 == statuscode) {
                            ScryerJNI.exitGame();
                        }
                    }
                });
            }
        });
        return true;
    }
    
    public String login() {
        // Returns "true" whatever the outcome; success or cancellation is reported only as an
        // event.
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSDK.defaultSDK().login(Platform.mainActivity, new UCCallbackListener<String>() {
                        public void callback(int callbackCode, String msg) {
                            // Code 0 stores the session id under PARAM_SESSIONID before sending
                            // EVENT_LOGIN_OK, so the native side can read it while handling the
                            // event. Code -600 sends nothing, and every other code sends
                            // EVENT_LOGIN_CANCELED.
                            if(callbackCode == 0){
                                String sid = UCGameSDK.defaultSDK().getSid();
                                ScryerJNI.setSystemProperty(PARAM_SESSIONID, sid);
                                ScryerJNI.sendEvent(EVENT_LOGIN_OK, null);
                                // Float button errors are only printed, after login success has
                                // already been reported.
                                try {
                                    UCGameSDK.defaultSDK().createFloatButton(Platform.mainActivity, new UCCallbackListener<String>() {
                                        @Override
                                        public void callback(int statuscode, String data) {
                                        }
                                    });
                                    UCGameSDK.defaultSDK().showFloatButton(Platform.mainActivity, 100.0, 50.0, true);
                                } catch (Exception e) {
                                    e.printStackTrace(); 
                                }
                            } else if(callbackCode != -600) {
                                ScryerJNI.sendEvent(EVENT_LOGIN_CANCELED, null);
                            }
                        }
                    });
                } catch (UCCallbackListenerNullException e) {
                }
            }
        });
        return "true";
    }
    
    /**
     * Parameters arrive as four newline-separated strings in this order: order id, money, role id,
     * role name.
     */
    public String charge(final String orderId, final String money, final String roleId, final String roleName) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                PaymentInfo pInfo = new PaymentInfo();
                pInfo.setAllowContinuousPay(true); // 充值后是否显示继续充值的按钮
                pInfo.setCustomInfo(""); // CP传入的自定义信息，会在充值结果反馈时，原样传给CP
                pInfo.setRoleId(roleId);
                pInfo.setRoleName(roleName);
                // money is parsed as an integer and divided with integer division, so "1999"
                // becomes 19 and "99" becomes 0. A non-numeric value throws NumberFormatException
                // here, outside the try below.
                pInfo.setAmount(Integer.parseInt(money) / 100); // 充值金额
                pInfo.setTransactionNumCP(orderId); // CP交易号唯一性校验
                try {
                    UCGameSDK.defaultSDK().pay(Platform.mainActivity, pInfo, new UCCallbackListener<OrderInfo>() {
                        @Override
                        public void callback(int statuscode, OrderInfo orderInfo) {
                            // Code 0 sends EVENT_CHARGE_OK and -500 sends EVENT_CHARGE_CANCELED;
                            // -10 and any other code send nothing.
                            switch (statuscode) {
                            case -10 :
                                break;
                            case 0 :
                                ScryerJNI.sendEvent(EVENT_CHARGE_OK, null);
                                break;
                            case -500 :
                                ScryerJNI.sendEvent(EVENT_CHARGE_CANCELED, null);
                                break;
                            }
                        }
                    });
                } catch (UCCallbackListenerNullException e) {
                }
            }
        });
        return "true";
    }
    
    public String openUsercenter() {
        try {
            // Called directly rather than through Platform.invoke, and the result callback is
            // ignored; the command always answers "true".
            UCGameSDK.defaultSDK().enterUserCenter(Platform.mainActivity, new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        } catch (UCCallbackListenerNullException e) {
        }
        return "true";
    }
    
    /**
     * handleCommand needs at least nine lines of parameters for this method.
     */
    public String submitRoleInfo(String areaId, String areaName, String accountId, String accountName, String roleId, String roleName, String roleLevel, String vipLevel, String guild) {
        // Two separate try blocks, so a failure in notifyZone still lets the extended role data be
        // submitted.
        try {
            UCGameSDK.defaultSDK().notifyZone(areaId, roleName, roleLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The JSON reports areaId and areaName under the keys zoneId and zoneName.
            JSONObject jsonExData = new JSONObject();
            jsonExData.put("roleId", roleId);
            jsonExData.put("roleName", roleName);
            jsonExData.put("roleLevel", roleLevel);
            jsonExData.put("zoneId", areaId);
            jsonExData.put("zoneName", areaName);
            UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "true";
    }
    
    /**
     * Accepts the same nine parameters as submitRoleInfo but does nothing and answers "true".
     */
    public String onRoleLogout(String areaId, String areaName, String accountId, String accountName, String roleId, String roleName, String roleLevel, String vipLevel, String guild) {
        return "true";
    }

}
