/*
 * The SDK's view of the host application. Log, global map, Context and media player are those of
 * the plugin-side host (HostInterfaceManager's HostAppImp), so both sides share one map and every
 * SDK log line reaches HostAppImp (whose kickoff detector reads them). The current user and the
 * friend list are App's (CommonMethod's cached ones).
 */
package com.jalnevo.qmsdk.plugin;

import android.content.Context;

import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.plugincommon.HostApplicationItf;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.qmsdk.common.util.App;

import java.util.List;
import java.util.Map;

public class HostApplicationImp implements HostApplicationItf {

    @Override
    public void addlog(String log) {
        HostInterfaceManager.getHostApplicationItf().addlog(log);
    }

    @Override
    public Map<String, Object> getGlobalMap() {
        return HostInterfaceManager.getHostApplicationItf().getGlobalMap();
    }

    @Override
    public UserInfo get_me() {
        return App.getInst().getUserMe();
    }

    @Override
    public void set_me(UserInfo me) {
        App.getInst().setUserMe(me);
    }

    @Override
    public Context getApplication() {
        return HostInterfaceManager.getHostApplicationItf().getApplication();
    }

    @Override
    public List<FriendInfo> get_friendList() {
        return App.getInst().getUserListResultClone();
    }

    @Override
    public void releaseMediaPlayerInstance() {
        HostInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();
    }
}
