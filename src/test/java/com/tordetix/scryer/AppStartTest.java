package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.dsg.DaSanguoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheEngineAndReplacesTheLogoWithTheCanvas() throws Exception {
        DaSanguoActivity activity = TestApp.start().get();
        assertTrue(ScryerJNI.ready);
        assertEquals("", TestApp.engine("loadApp"));
        assertTrue(TestApp.engine("init").contains(ScryerConfig.cachePath));
        assertSame(ScryerApplication.instance.canvas.getView(), ScryerWindowManager.getTop());
        assertEquals(1, ScryerWindowManager.mainLayout.getChildCount());
        assertSame(activity, Platform.mainActivity);
    }
}
