package com.jalnevo.qmsdk.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.qmzn.plugincommon.VideoHistory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBOperateTest {

    // 写入一条历史记录, 按联系人读回; 标记已读后读回的 readflag 为 1
    @Test
    public void historyRowIsStoredAndReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        DBOperate db = new DBOperate();
        VideoHistory h = new VideoHistory();
        h.setContactid("10002");
        h.setTime("2024-05-01 10:00:00");
        h.setDuration(42);
        h.setMsg_type(1);
        h.setMsg_content("你好");
        h.setIsownerfirst(1);
        db.addHistory(ctx, "13800000001.db", h);
        db.setHistoryRead(ctx, "13800000001.db", "10002", "2024-05-01 10:00:00");

        List<VideoHistory> rows = db.getHistoryById(ctx, "13800000001.db", "10002");
        assertEquals(1, rows.size());
        assertEquals("2024-05-01 10:00:00", rows.get(0).getTime());
        assertEquals(42, rows.get(0).getDuration());
        assertEquals("你好", rows.get(0).getMsg_content());
        assertEquals(1, rows.get(0).getReadflag());
    }
}
