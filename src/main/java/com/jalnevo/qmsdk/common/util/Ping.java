/*
 * Measures the TCP connect time to each TURN server so that servers can be ranked by latency. init
 * stops any Connector threads left from an earlier round and empties the shared conList. ping then
 * starts one Connector per PingIceServerBean, and each one opens a non-blocking channel and waits
 * on its own Selector for the connect to complete. finish must come last: it stops and joins every
 * thread, then writes the elapsed milliseconds into each bean, or 500 when no connect finished.
 * main runs the same threads against a fixed host list and prints the results.
 */
package com.jalnevo.qmsdk.common.util;

import com.qmzn.common.IceServer;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.qmsdk.common.PingIceServerBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Ping {
	/**
	 * init must run before ping, because this list is created only in init.
	 */
	static List conList;

	/**
	 * 实例化Connector
	 * @param ice
	 */
	public static void ping(PingIceServerBean ice){
		try {
			// The target is made first: a URI whose port does not parse throws here, before the
			// connector opens its selector.
			Target target = new Target(ice);
			Connector connector = new Connector();
			// set must come before start, because run reads the target at once in connect.
			connector.set(target);
			connector.start();
			conList.add(connector);
		} catch (Exception e) {
			e.printStackTrace();
			HostInterfaceManager.getHostApplicationItf().addlog("ping ping:"+e.getMessage());
		}
	}

	public static void init(){
		if (null == conList)
			conList = new CopyOnWriteArrayList();
		try {
			Iterator it = conList.iterator();

			while (it.hasNext()) {
				Connector cc = (Connector) it.next();
				// Leftover threads are stopped without writing their results, and the finally
				// still clears the list if a join is interrupted.
				cc.shutdown();
				cc.join();
			}
		} catch (Exception e) {
			HostInterfaceManager.getHostApplicationItf().addlog("ping init:"+e.getMessage());
		} finally{
			conList.clear();
		}
	}

	public static void finish(){
		if (null == conList)
			return;
		try {
			Iterator it = conList.iterator();

			while (it.hasNext()) {
				Connector cc = (Connector) it.next();
				cc.shutdown();
				cc.join();
				// The bean is read only after join, so it sees the thread's final connectFinish
				// and failure values.
				cc.getTarget().finish();
			}
		} catch (Exception e) {
			HostInterfaceManager.getHostApplicationItf().addlog("ping finish:"+e.getMessage());
		} finally{
			conList.clear();
		}

	}

	private static String getIPOnly(String ipUrl) {
		ipUrl = ipUrl.substring(5);
		ipUrl = ipUrl.substring(0, ipUrl.indexOf(":"));
		return ipUrl;
	}

	private static int getPortOnly(String portUrl) {
		portUrl = portUrl.substring(5);
		// The same five-character strip, then the text after the colon is parsed: the example
		// gives 34708, and a non-numeric tail throws NumberFormatException.
		portUrl = portUrl.substring(portUrl.indexOf(":") + 1);
		return Integer.parseInt(portUrl);
	}

	/**
	 * 连接目标对象
	 */
	static class Target {

		InetSocketAddress address;
		SocketChannel channel;
		private PingIceServerBean iceServer;
		Exception failure;
		/**
		 * Both are wall-clock milliseconds, and a connectFinish of 0 means no connect completed.
		 */
		long connectStart;
		long connectFinish = 0;
		boolean shown = false;

		Target(PingIceServerBean iceServer) {
			this.iceServer = iceServer;
			try {
				// UnknownHostException is an IOException, so a failed lookup leaves address null
				// and is stored in failure rather than thrown.
				address = new InetSocketAddress(InetAddress.getByName(getIPOnly(this.iceServer.getIceServer().getUri())), getPortOnly(this.iceServer.getIceServer().getUri()));
			} catch (IOException x) {
				failure = x;
			}
		}

		/**
		 * 结束ping，设置ice的ping时间
		 */
		void finish() {
			if (connectFinish!=0) {
				// Stores the connect duration: a start of 1000 and a finish of 1042 give 42. A
				// failure and a time-out both fall back to 500.
				iceServer.setTime((int)(connectFinish-connectStart));
			} else if (failure != null) {
				iceServer.setTime(500);
			} else {
				iceServer.setTime(500);
			}
		}

		/**
		 * 连接ice
		 * @param host
		 */
		Target(String host) {
			try {
				// Used by main; the port here is fixed rather than parsed from a URI.
				address = new InetSocketAddress(InetAddress.getByName(host), 34708);
			} catch (IOException x) {
				failure = x;
			}
		}


		void show() {
			String result;
			if (connectFinish != 0)
				result = Long.toString(connectFinish - connectStart) + "ms";
			else if (failure != null)
				result = failure.toString();
			else
				result = "Timed out";
			System.out.println(address + " : " + result);
			// main checks shown so that it does not print a target twice.
			shown = true;
		}
	}

	/**
	 * 实现连接ice的线程
	 */
	static class Connector extends Thread {
		Target target;
		/**
		 * This is volatile because shutdown() runs on the caller's thread while run's loop reads
		 * the flag.
		 */
		volatile boolean shutdown = false;

		public Target getTarget() {
			return target;
		}

		/**
		 * 设置Ice
		 * @param target
		 */
		void set(Target target){
			this.target = target;
		}
		Selector sel;

		Connector() throws IOException {
			sel = Selector.open();
			setName("Connector");
		}

		void processPendingTargets() throws IOException {
			try {
				// Registers for OP_CONNECT with the Target attached so processSelectedKeys can
				// find it. This runs on every pass of the loop. If connect failed, channel is null
				// and the generic catch handles it. Once the channel is closed, registering throws
				// and failure is set, but finish still prefers a nonzero connectFinish.
				target.channel.register(sel, SelectionKey.OP_CONNECT, target);
			} catch (IOException x) {
				target.channel.close();
				target.failure = x;
				if (x.getMessage()!=null){
					HostInterfaceManager.getHostApplicationItf().addlog("ping register："+x.getMessage());
				}
			} catch (Exception x) {
				if(null !=target.channel)
					target.channel.close();
				target.failure = x;
				if (x.getMessage()!=null){
					HostInterfaceManager.getHostApplicationItf().addlog("ping register："+x.getMessage());
				}
			}
		}

		void processSelectedKeys() throws IOException {
			for (Iterator i = sel.selectedKeys().iterator(); i.hasNext();) {
				SelectionKey sk = (SelectionKey) i.next();
				// Removing the key keeps the next select from reporting it again.
				i.remove();
				Target target = (Target) sk.attachment();
				SocketChannel sc = (SocketChannel) sk.channel();
				try {
					// finishConnect returns false while the connect is still pending. On true only
					// the finish time is needed, so the channel is closed at once.
					if (sc.finishConnect()) {
						sk.cancel();
						target.connectFinish = System.currentTimeMillis();
						sc.close();
					}
				} catch (IOException x) {
					sc.close();
					target.failure = x;
					HostInterfaceManager.getHostApplicationItf().addlog("ping processSelectedKeys："+x.getMessage());
				}
			}
		}

		void shutdown() {
			shutdown = true;
			sel.wakeup();
		}

		void connect(){
				SocketChannel sc = null;
				try {
					sc = SocketChannel.open();
					sc.configureBlocking(false);
					// In non-blocking mode this returns true only when the connect completed
					// immediately, which is recorded as 0 ms.
					boolean finished = sc.connect(target.address);
					target.channel = sc;
					target.connectStart = System.currentTimeMillis();
					if (finished) {
						target.connectFinish = target.connectStart;
						sc.close();
					} else {
						// The wakeup makes run's first select return at once, so
						// processPendingTargets registers the channel before select blocks.
						sel.wakeup();
					}
				} catch (Exception x) {
					// Also a target whose address stayed null because its host did not resolve.
					if (sc != null) {
						try {
							sc.close();
						} catch (IOException e) {
							HostInterfaceManager.getHostApplicationItf().addlog("ping sc.close()："+x.getMessage());
						}
					}
					target.failure = x;
					HostInterfaceManager.getHostApplicationItf().addlog("ping open："+x.getMessage());
				}
		}

		public void run() {
			connect();
			for (;;) {
				try {

					// select blocks until the connect is ready or shutdown() calls wakeup. The
					// flag is checked after every pass, so a wakeup ends the loop.
					if (sel.select() > 0)
						processSelectedKeys();
					processPendingTargets();
					if (shutdown) {
						sel.close();
						return;
					}
				} catch (IOException x) {
					x.printStackTrace();
					HostInterfaceManager.getHostApplicationItf().addlog("ping select："+x.getMessage());

				}
			}
		}
	}

	/**
	 * 入口函数，ping IceServer
	 */
	public static void main(String[] args) throws InterruptedException,IOException {
		List list = null;
		IceServer iceServer = new IceServer("turn:203.0.113.4:34708", "", "");
		// The first entry is the port text from the URI. The numeric check below skips it, so only
		// addresses are probed.
		String[] hostList={String.valueOf(Ping.getPortOnly(iceServer.getUri())),
				"203.0.113.1",
				"203.0.113.2",
				"203.0.113.3",
				"203.0.113.4",
				"203.0.113.5",
				"203.0.113.6",
				"203.0.113.2",
				"203.0.113.3",
				"203.0.113.4",
				"203.0.113.5",
				"203.0.113.6"
		};

		int n=0;
		if (Pattern.matches("[0-9]+", hostList[0])) {
			n=1;
		}
		list = new CopyOnWriteArrayList();
		for (int i=n;i<hostList.length;i++){
			String host=hostList[i];
			Connector cc = new Connector();
			cc.set(new Target(host));
			cc.start();
			list.add(cc);
		}

		// Every thread gets 500 ms before it is stopped. Targets with no connectFinish then print
		// their failure or "Timed out".
		Thread.sleep(500); // Give the connectors a chance
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Connector cc = (Connector) it.next();
			cc.shutdown();
			cc.join();
			if (!cc.getTarget().shown)
				cc.getTarget().show();
		}
	}

}
