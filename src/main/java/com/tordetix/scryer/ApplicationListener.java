/*
 * Callbacks for activity lifecycle events, activity results, restarts and the back key, which
 * returns a boolean to its caller.
 */
package com.tordetix.scryer;

import android.content.Intent;

public interface ApplicationListener {
    public void onActivityCreate();
    public void onActivityResume();
    public void onActivityResult(int requestCode,int resultCode,Intent data);
    public void onActivityPause();
    public void onActivityStop();
    public void onActivityDestroy();
    public boolean onKeyBackDown();
    public void onRestart();
}
