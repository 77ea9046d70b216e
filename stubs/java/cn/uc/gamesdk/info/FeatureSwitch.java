/*
 * Stand-in for the UC game SDK (a sign-in and billing service that can't be had here).
 */
package cn.uc.gamesdk.info;

/** Which optional SDK features the game asks for. */
public class FeatureSwitch {
    public final boolean payHistory;
    public final boolean logout;

    public FeatureSwitch(boolean payHistory, boolean logout) {
        this.payHistory = payHistory;
        this.logout = logout;
    }
}
