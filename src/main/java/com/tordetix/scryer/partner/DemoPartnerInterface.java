/*
 * Stub partner whose login and logout commands always answer "success" at once and whose
 * activity-result hook does nothing.
 */
package com.tordetix.scryer.partner;

import android.content.Intent;

public class DemoPartnerInterface extends PartnerInterface {
    
    public DemoPartnerInterface() {
        
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
    }
    
    public String login() {
        return "success";
    }
    
    public String logout() {
        return "success";
    }
}
