/*
 * Runs the system ping command against a TURN server's host on its own thread and records the
 * reply times in PingUtil.pingIceServer. run takes the host from the URI and calls ping with 3
 * probes and a limit of 500. ping reads the command output line by line and passes each line to
 * getCheckResult. getCheckResult logs the line, parses any time= value, and either adds a bean for
 * this IceServer or averages the value into the existing bean.
 */
package com.jalnevo.qmsdk.common.util;

import com.qmzn.common.IceServer;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.qmsdk.common.PingIceServerBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ping线程
 * */
public class PingThread extends Thread {

    private IceServer iceServer;
    private final int PING_TIMEOUT=500;

    public PingThread(IceServer iceServer) {
        this.iceServer = iceServer;
    }

    @Override
    public void run() {
        super.run();
        String host = getIPOnly(iceServer.getUri());
        ping(host, 3, PING_TIMEOUT);
    }

    private String getIPOnly(String ipUrl) {
        ipUrl = ipUrl.substring(5);
        ipUrl = ipUrl.substring(0, ipUrl.indexOf(":"));
        return ipUrl;
    }

    public boolean ping(String ipAddress, int pingTimes, int timeOut) {
        BufferedReader in = null;
        Process p = null;
        Runtime r = Runtime.getRuntime(); //将要执行的ping命令
        // -w 以秒计: 每次探测 timeOut 毫秒, 向上取整到秒
        String pingCommand = "/system/bin/ping -c " + pingTimes + " -w " + pingTimes * ((timeOut + 999) / 1000) + " " + ipAddress;
        try{    //执行命令并获取输出
            p=r.exec(pingCommand);
            int connectedCount = 0;
            in=new BufferedReader(new InputStreamReader(p.getInputStream()));

            // The first output line is skipped before replies are counted.
            in.readLine();
            String line;
            // Reading stops once pingTimes lines have counted as replies. The result is whether the
            // count equals pingTimes, and any exception gives false.
            while((line=in.readLine())!=null){
                connectedCount+=getCheckResult(line);
                if(connectedCount>=pingTimes){
                    break;
                }
            }
            return connectedCount==pingTimes;
        }
        catch(Exception ex){
            HostInterfaceManager.getHostApplicationItf().addlog("ping ex:"+ex.getMessage());
        }finally{
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("in.close() ex:"+e.getMessage());
            }
            // 提前读完时 ping 可能还在跑: 结束它并关掉它的流
            if (p != null) {
                p.destroy();
            }
        }

        return false;
    }

    // 若line含有time=xx字样且小于超时时间,说明已经ping通,返回1,否则返回0.
    private int getCheckResult(String line){
        // Only whole digits after time= are taken, so "time=23.4 ms" gives 23. A value of
        // PING_TIMEOUT or more counts as no reply.
        Pattern pattern = Pattern.compile("time=\\d+",Pattern.CASE_INSENSITIVE);
        HostInterfaceManager.getHostApplicationItf().addlog(line);
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            String time = matcher.group(0);
            if(Integer.parseInt(time.substring(5))>=PING_TIMEOUT){
                return 0;
            }else {
                PingIceServerBean pingIceServerBean=null;
                for (PingIceServerBean iceServerBean:PingUtil.pingIceServer) {
                    // Finds this server's bean by IceServer.equals, and a new bean is added when
                    // none matches.
                    if(iceServerBean.getIceServer().equals(iceServer)){
                        pingIceServerBean=iceServerBean;
                        break;
                    }
                }
                if(pingIceServerBean==null){
                    pingIceServerBean=new PingIceServerBean();
                    pingIceServerBean.setIceServer(iceServer);
                    pingIceServerBean.setTime(Integer.parseInt(time.substring(5)));
                    PingUtil.pingIceServer.add(pingIceServerBean);
                }else {
                    // Averages with the stored time: a stored 500 and a reply of 40 give 270.
                    pingIceServerBean.setTime((Integer.parseInt(time.substring(5)) + pingIceServerBean.getTime()) / 2);
                }
            }
            // Returns after the first match, so at most one time is used from each line.
            return 1;
        }
        return 0;
    }

}
