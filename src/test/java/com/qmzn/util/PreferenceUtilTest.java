package com.qmzn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    // 旧版以字符串存的版本号: getInt 抛出, SdkPreferenceUtil 改读字符串并改存为 int
    @Test
    public void stringStoredVersionIsMigratedToInt() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceUtil.initPreference(ctx, "qingmang");
        ctx.getSharedPreferences("qingmang", Context.MODE_PRIVATE).edit().putString("VersionNum1", "12").commit();

        try {
            PreferenceUtil.getInstance().getInt("VersionNum1", 0);
            fail("getInt must throw on a stored String");
        } catch (ClassCastException expected) {
        }
        assertEquals(12, SdkPreferenceUtil.getInstance().getVersionNum1());
        assertEquals(12, PreferenceUtil.getInstance().getInt("VersionNum1", 0));
    }
}
