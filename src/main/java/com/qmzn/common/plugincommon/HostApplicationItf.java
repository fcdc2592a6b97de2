/*
 * The host application as the SDK sees it through SdkInterfaceManager: log, shared map, the
 * current user and friend list, the Context, the shared MediaPlayer.
 */
package com.qmzn.common.plugincommon;

import android.content.Context;

import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;

import java.util.List;
import java.util.Map;

public interface HostApplicationItf {

    void addlog(String log);

    Map<String, Object> getGlobalMap();

    UserInfo get_me();

    void set_me(UserInfo me);

    Context getApplication();

    List<FriendInfo> get_friendList();

    void releaseMediaPlayerInstance();
}
