/*
 * Checks that BrandConfig, once init is given the Robolectric application, reads brand values by
 * name and derives the main server URL, the master host and the feature list from them.
 */
package com.jalnevo.plugin;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandConfigTest {

    /** 品牌字符串按名字读入：服务器地址规范化、主机名、特性列表（OEM 里的 true/false 被丢掉）。 */
    @Test
    public void readsBrandStringsAndDerivesValues() throws Exception {
        BrandConfig.init(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:28057", BrandConfig.mainServer());
        assertEquals("127.0.0.1", BrandConfig.masterHost());
        assertEquals("qingmang", BrandConfig.folder());
        assertEquals("127.0.0.1:28189", BrandConfig.get("upush_server"));
        // A key that is not defined comes back as an empty string, not null.
        assertEquals("", BrandConfig.get("no_such_key"));
        JSONArray features = BrandConfig.json().getJSONArray("features");
        // The expected array holds only these three names, in this order.
        assertEquals("[\"bgcall\",\"static_msg\",\"phone\"]", features.toString());
    }
}
