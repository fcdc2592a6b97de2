/*
 * Runs one latency round over a list of ICE servers and builds the connection list from the
 * results. ping works under a lock. It resets the shared pingIceServer list and the Ping threads,
 * gives each kept server a time of 500, and starts a connect probe for TURN servers only. It then
 * waits 500 ms, collects the times with Ping.finish, and posts pingId to the handler.
 * sortPingIceServer reads the same list afterwards, under the same lock.
 */
package com.jalnevo.qmsdk.common.util;

import android.os.Handler;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.jalnevo.qmsdk.common.IceServerComparator;
import com.jalnevo.qmsdk.common.PingIceServerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 启动Ping剩余ice线程并启动
 * */
public class PingUtil {

    public static List<PingIceServerBean> pingIceServer=new ArrayList<>();
    /**
     * Incremented each round and sent as the message's what value, so the handler can tell rounds
     * apart.
     */
    public static int pingId=0;

    private static Object[] lock=new Object[]{};
    public static void ping(List<IceServer> iceServers,Handler handle){
        // Serialises whole rounds: a second call waits for the first, including its 500 ms sleep,
        // and the caller's thread blocks throughout.
        synchronized (lock) {
            pingId++;
            pingIceServer.clear();
            Ping.init();
            for (IceServer iceServer : iceServers) {
                //排除不必要的ice
                if (iceServer.getUri().contains("turn:")) {
                    PingIceServerBean pingIceServerBean = new PingIceServerBean();
                    pingIceServerBean.setIceServer(iceServer.clone());
                    // Every bean starts at 500, the same value Ping writes when no connect
                    // finishes.
                    pingIceServerBean.setTime(500);
                    pingIceServer.add(pingIceServerBean);
                    Ping.ping(pingIceServerBean);
                } else {
                    // Non-TURN servers are never probed. They are kept only while the qzzf
                    // preference is "0" or unset.
                    if (SdkPreferenceUtil.getInstance().getString("qzzf", "0").equals("0")) {
                        PingIceServerBean pingIceServerBean = new PingIceServerBean();
                        pingIceServerBean.setIceServer(iceServer.clone());
                        pingIceServerBean.setTime(500);
                        pingIceServer.add(pingIceServerBean);
                    }
                }
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stops the threads and writes the measured times before the handler learns that the
            // round has ended.
            Ping.finish();
            handle.sendEmptyMessage(pingId);
        }
    }

    //按ping延时对ice排序
    public static LinkedList<IceServer> sortPingIceServer(){
        // 与 ping 同一把锁: 另一轮在别的线程上清空重填这张表时, 这里不会读到一半
        synchronized (lock) {
            LinkedList<IceServer> iceServerlst=new LinkedList<>();
            Collections.sort(pingIceServer,new IceServerComparator());//根据延时排序
            List<PingIceServerBean> pingIceServerBeans=new ArrayList<>();
            int count=0;
            String username="";
            String password="";
            for (PingIceServerBean ice : pingIceServer) {
                if (ice.getIceServer().getUri().contains("turn:")) {
                    if (count < 3) {//选取前三条turn线路使用
                        Log.e("sub","turn:"+ice.getIceServer().getUri());
                        iceServerlst.add(ice.getIceServer());//turn线路添加到iceserver列表，前三条turn线路连接
                        pingIceServerBeans.add(ice);
                        count++;
                    }
                }else {
                    // The credentials come from the last non-TURN entry in sorted order. When there is
                    // none, the initial values stay.
                    if (SdkPreferenceUtil.getInstance().getString("qzzf", "0").equals("0")) {
                            username = ice.getIceServer().getUsername();
                            password = ice.getIceServer().getPassword();
                    }
                }
            }
            if (SdkPreferenceUtil.getInstance().getString("qzzf", "0").equals("0")) {
                    for (PingIceServerBean ice : pingIceServerBeans) {
                            // Each chosen TURN URI is reused with "turn" replaced by "stun" and the
                            // shared credentials. Four TURN entries give six servers: the first three
                            // TURN, then three STUN copies of them.
                            iceServerlst.add(new IceServer(ice.getIceServer().getUri().replace("turn", "stun") , username, password));//前三turn线路又添加3组stun连接
                    }
            }
            return iceServerlst;
        }
    }
}
