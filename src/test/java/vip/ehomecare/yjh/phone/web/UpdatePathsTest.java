/*
 * Checks how UpdatePaths derives the web version file URL and name from brand config, and how it
 * reads flat XML into a tag-to-text map.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;

import com.jalnevo.plugin.BrandConfig;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatePathsTest {

    /** 版本文件名插入 _web，并以 MAIN_SERVER 为基址。 */
    @Test
    public void webVersionFileName() {
        BrandConfig.init(RuntimeEnvironment.getApplication());
        assertEquals(Collections.singletonList("http://127.0.0.1:28057/update/version_web.xml"),
                UpdatePaths.webUrls());
        // "_web" goes after the last path segment; the dot in "dir.v1" is not taken as an
        // extension.
        assertEquals("dir.v1/ver_web", UpdatePaths.webName("dir.v1/ver"));
    }

    /** 扁平 XML：标签到文本，空白文本不覆盖。 */
    @Test
    public void parsesFlatTags() throws Exception {
        Map<String, String> tags = UpdatePaths.parseTags(
                "<?xml version=\"1.0\"?><root><version>12</version><cellphone_url> http://h/a.apk </cellphone_url>"
                        + "<update_note>修复</update_note><version>  </version></root>");
        // The second, blank version tag leaves "12" in place.
        assertEquals("12", tags.get("version"));
        // Surrounding spaces are trimmed from the text.
        assertEquals("http://h/a.apk", tags.get("cellphone_url"));
        assertEquals("修复", tags.get("update_note"));
    }
}
