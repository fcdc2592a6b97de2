/*
 * Base callback for server requests: each response arrives as a Message on the handler's looper
 * and becomes a call to processMessage with decrypted data or to onError with a code. Static state
 * shared by all handlers drives automatic re-login: when the server says the session is not logged
 * in, the request's url, key and obj are queued in retryurls, one login is run through
 * InitSessionBaseHandler, and its answer either replays or fails every queued request.
 * retryLoginStartTime greater than retryLoginEndTime marks a login in progress. url, key and obj
 * must be set before sending, since retry uses them; handleMessage clears them after each message
 * but a not-logged-in one, whose queued or resent request still answers to this handler.
 */
package com.jalnevo.qmsdk.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qmzn.common.IceServer;
import com.qmzn.common.c2s.IceServerInfo;
import com.qmzn.common.c2s.LoginInfo;
import com.qmzn.common.c2s.Result;
import com.qmzn.plugincommon.PluginCommon;
import com.qmzn.util.CipherUtil;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.Tea;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.MachineCode;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.common.util.UpLoadUtil;
import com.jalnevo.qmsdk.mqtt.MqttUtil;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ResultHandler extends Handler {
	/**
	 * Shared by all handlers: cause and time of the last connection-error notice, refreshed at
	 * most once every 3000 ms.
	 */
	private static int lastToastCause;
	private static long lastToastTick;
	
	/**
	 * A login counts as running while start is later than end; both start at 0, so the first check
	 * sees none running.
	 */
	public static long retryLoginStartTime = 0;
	public static long retryLoginEndTime = 0;
	/**
	 * Static with no locking, so every handler that touches it is expected to run on one looper
	 * thread.
	 */
	private static List<UrlBean> retryurls = new ArrayList<UrlBean>();
	
	public long getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(long visitTime) {
		this.visitTime = visitTime;
	}

	 
	/**
	 * Time the request was made; compared with retryLoginEndTime to tell whether a login finished
	 * after this request went out.
	 */
	private long visitTime;
	private Object saveobj;
	public Object getSaveobj() {
		return saveobj;
	}

	public void setSaveobj(Object saveobj) {
		this.saveobj = saveobj;
	}


	/**
	 * When true, a connection error skips the throttle update; onError(1000) is still called.
	 */
	private boolean isFaultTolerant = false;//是否容错
	
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	/**
	 * url is the request path and selects special handling; key and obj are the post name and
	 * body, reused on retry.
	 */
	private String url;
	private String key;
	private Object obj;
	
	public ResultHandler() {
		// Binds to the host application's main looper, so callbacks run on the UI thread.
		super(SdkInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
	}

	public ResultHandler(Looper looper) {
		super(looper);
	}
	
	/**
	 * 是否容错
	 * @return
	 */
	public boolean isFaultTolerant() {
		return isFaultTolerant;
	}
	/**
	 * 设置是否容错
	 * @param isFaultTolerant
	 */
	public void setIsFaultTolerant(boolean isFaultTolerant) {
		this.isFaultTolerant = isFaultTolerant;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if(msg.what!=200)
		{
			SdkInterfaceManager.getHostApplicationItf().addlog("R:"+url+":code:"+msg.what);
		}
		
		switch (msg.what) {
		case 200:
			// what 200 means the transport succeeded and obj holds a Result whose retCode decides
			// the outcome.
			Result res=(Result) msg.obj;
			if(res.getRetCode()!=1)
				SdkInterfaceManager.getHostApplicationItf().addlog(url+":r:"+res.getRetCode());
			switch (res.getRetCode()) {
			case 1:// 成功
				String r = res.getData();
				// Non-empty data is AES-decrypted with the app key and IV; empty or null data is
				// passed on unchanged.
				if(!TextUtils.isEmpty(r))
					r = CipherUtil.getDataFromAES(r, App.getInst().getKey(), App.getInst().getIv());
				//处理ICE 服务器地址
				if(url!=null&&url.equals("/app/user/retrieveiceserver"))
				{
					// For the ICE server lookup, a null decryption result becomes error 1000 alone;
					// otherwise each server's username and password are passed through Tea.encrypt
					// and the list is serialized again before processMessage sees it.
					if(r==null)
					{
						processError(1000);
						break;
					}
					else
					{
						IceServerInfo info = (IceServerInfo) JsonUtils.jsonToBean(r, IceServerInfo.class);
						LinkedList<IceServer> list = info.getIceServers();
						LinkedList<IceServer> newlist = new LinkedList<IceServer>();
						for(IceServer server:list)
						{
							IceServer connServer = new IceServer(server.getUri(),Tea.encrypt(server.getUsername()),Tea.encrypt(server.password));
							newlist.add(connServer);
						}
						info.setIceServers(newlist);
						r = JsonUtils.objectToJson(info);
					}
				}
				processMessage(r);
				break;
			case 3:// 没有登录
				// Code 3: the request may be queued and replayed after a re-login instead of
				// failing. The fields stay set: a resend's answer needs them as the first one did.
				judgementAndRetryLogin();
				return;
			case 4:// 用户不存在
				SdkInterfaceManager.getHostApplicationItf().addlog("user not exit");
				// Code 4 clears the login flag and the host's current user before reporting 4.
				SdkPreferenceUtil.getInstance().setIsLogin(false);
				App.getInst().userNotExist();
				SdkInterfaceManager.getHostApplicationItf().set_me(null);
				processError(4);
				break;
			case 6:
			case 7:
			case 8:
				// Codes 6, 7 and 8 are all reported as 1000.
				processError(1000);
				break;
			case 9:// 被别人挤下线
				// Code 9 clears login state, stops the MQTT client if one exists and notifies the
				// app before reporting 9.
				SdkPreferenceUtil.getInstance().setIsLogin(false);
				SdkInterfaceManager.getHostApplicationItf().set_me(null);
				if(MqttUtil.getInst()!=null)
					MqttUtil.getInst().finish();
				App.getInst().bekickoff();
				processError(9);

				break;
			case 11:
				processError(res.getRetCode());
				break;
			case 12:// 密码错误
				// Code 12 clears the login flag but, unlike 4 and 9, leaves the host user set.
				SdkPreferenceUtil.getInstance().setIsLogin(false);
				App.getInst().invalidpwd();
				processError(12);
				break;
			default:
				processError(res.getRetCode());
				break;
			}
			break;
		case 1000://连接错误
			if(!isFaultTolerant)
			{
				long notifyTime1=System.currentTimeMillis();
				if (lastToastCause != 1000||notifyTime1-lastToastTick>=3000) {
					lastToastCause = 1000;
					lastToastTick=notifyTime1;
				} 
			}
			processError(1000);
			break;

		default:
			// Any other what value is also reported to the caller as 1000.
			long notifyTime=System.currentTimeMillis();
			if (lastToastCause != 1000||notifyTime-lastToastTick>=3000) {
				lastToastCause = 1000;
				lastToastTick=notifyTime;
			} 
			processError(1000);
			break;
		}
		// Cleared after every message but code 3, so a handler reused for another request must
		// set them again; queuing has already copied them.
		key=null;
		obj=null;
		url=null;
	}
	/**
	 * 判断并重发
	 */
	protected void  judgementAndRetryLogin()
	{
		
		// Without a url nothing is queued or resent, and the caller gets no callback.
		if(url!=null&&url.length()>0)
		{
			if(retryLoginStartTime>retryLoginEndTime)
			{
				//已经登录中
				long now=System.currentTimeMillis();
				
				// If the failing request is the login itself, the login is marked finished and
				// only the oldest queued request is sent; with [a, b] queued, a is sent and b
				// waits for a later login.
				if(url.equals("/app/login"))
				{
					retryLoginEndTime=now;
					SdkInterfaceManager.getHostApplicationItf().addlog("login error!");
					
					if(retryurls.size()>0)
					{
						UrlBean r=retryurls.get(0);
						retryurls.remove(0);
						
						if(r.getUrl().equals(Utilities.FLAG_UPLOAD_ANY_FILE))
							UpLoadUtil.uploadFile((File) r.getObj(), r.getHandler());
						else if(r.getUrl().equals(Utilities.FLAG_UPLOAD_BMP_FILE))
							Utilities.uploadFile((Bitmap) r.getObj(), r.getHandler(), r.getKey());
						else		
							Utilities.doPost(r.getUrl(), r.getKey(),
									r.getObj(), r.getHandler());
					}
				}
				else
				{
					// A running login older than 600000 ms is treated as stuck: this request is
					// queued and a new login starts. E.g. started at t, now t+700000, so log in
					// again; at t+60000 it just waits in the queue.
					if((now-retryLoginStartTime)>=10*60*1000)
					{
						SdkInterfaceManager.getHostApplicationItf().addlog("already login,wait.,retryLoginStartTime="+retryLoginStartTime+",retryLoginEndTime="+retryLoginEndTime);
						retryLoginEndTime=now;
						SdkInterfaceManager.getHostApplicationItf().addlog("already login,wait. Exceed 10*60*1000");
						addRetryUrl(this);
						retryLogin(this);
					}
					else
					{
						
						addRetryUrl(this);
					}
				}
			}
			else
			{
				//未登录
				if(retryLoginEndTime<getVisitTime())
				{
					//超过时间,需重登
					SdkInterfaceManager.getHostApplicationItf().addlog("retrylogin.");
					// No login running: if the last one ended before this request was made, queue
					// and log in again. E.g. visitTime 5000, end 3000 gives a re-login; end 8000
					// gives a resend. A visitTime left at 0 always resends.
					addRetryUrl(this);
					retryLogin(this);
				}
				else
				{
					//已经重登了
					SdkInterfaceManager.getHostApplicationItf().addlog("already logined.");
					reSendUrl(this);
				}
			}
		}
	}
	
	/**
	 * One queued request: path, post key, body and the handler for its answer; url "upload_any" or
	 * "upload_bmp" means a file or bitmap upload instead of a post.
	 */
	public class UrlBean
	{
		private String url;
		private String key;
		private Object obj;
		private ResultHandler handler;
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public Object getObj() {
			return obj;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}

		public ResultHandler getHandler() {
			return handler;
		}

		public void setHandler(ResultHandler handler) {
			this.handler = handler;
		}

	}
	private void addRetryUrl(ResultHandler res)
	{
		// Copies the fields now, because the handler may be reused for another request before the
		// login ends.
		UrlBean bean=new UrlBean();
		bean.setUrl(url);
		bean.setKey( key);
		bean.setObj(obj);
		bean.setHandler(res);
		retryurls.add(bean);
	}
	/**
	 * 重登录
	 * @param res
	 */
	private void retryLogin(final ResultHandler res)
	{
		// Set first so start exceeds end, making other handlers that get code 3 meanwhile queue
		// instead of starting another login.
		retryLoginStartTime = System.currentTimeMillis();
		// On login success: marks it finished, restarts MQTT reconnect, replays every queued
		// request to its own handler, then empties the queue.
		ResultHandler resultHandler = new ResultHandler() {

			@Override
			public void processMessage(String msg) {

				retryLoginEndTime = System.currentTimeMillis();
				MqttUtil.startReconnect(false);
				if(retryurls.size()>0)
				{

					for (UrlBean questionUrl : retryurls) {

						if(questionUrl.getUrl().equals(Utilities.FLAG_UPLOAD_ANY_FILE))
							UpLoadUtil.uploadFile((File) questionUrl.getObj(), questionUrl.getHandler());
						else if(questionUrl.getUrl().equals(Utilities.FLAG_UPLOAD_BMP_FILE))
							Utilities.uploadFile((Bitmap) questionUrl.getObj(), questionUrl.getHandler(), questionUrl.getKey());
						else
							Utilities.doPost(questionUrl.getUrl(), questionUrl.getKey(),
									questionUrl.getObj(),questionUrl.getHandler());
					}
					retryurls.clear();
				}
			
			}

			@Override
			public void onError(int errorCode) {
				// Login failure fails every queued request with the same code, including the one
				// that started this login, since it was queued first.
				retryLoginEndTime = System.currentTimeMillis();
				for (UrlBean questionUrl : retryurls) {
					questionUrl.getHandler().onError(errorCode);
				}
				
				retryurls.clear();
			}
		};
		// Session setup must succeed before login is posted; if it fails, every queued request,
		// the triggering one among them, gets the error and the queue is emptied, as on a failed
		// login.
		InitSessionBaseHandler initHandler = new InitSessionBaseHandler() {
					
					@Override
					public void onError(int errorCode) {
						retryLoginEndTime = System.currentTimeMillis();
						for (UrlBean questionUrl : retryurls) {
							questionUrl.getHandler().onError(errorCode);
						}
						retryurls.clear();
					}
					
					@Override
					public void afterInitSession() {
						LoginInfo loginInfo = new LoginInfo(App.getInst().getVersionName(),
								App.getInst().getPluginVersionName(), MachineCode.getMachineCode(SdkInterfaceManager.getHostApplicationItf().getApplication()));
						loginInfo.setLogin_type(2);
						loginInfo.setDevice_serial_num(SdkPreferenceUtil.getInstance().getIdentity());
						loginInfo.setUser_pwd(SdkPreferenceUtil.getInstance().getPassword());
						loginInfo.setUser_tel(SdkPreferenceUtil.getInstance().getIdentity());
						Object usertype = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser");
						String IsService = SdkPreferenceUtil.getInstance().getString("IsService", "0");
						// User type is chosen in this order: sdkUser "1" gives 5 with the API key
						// as serial; else IsService "1" gives 7, or 6 when ISOLDAPP is "1"; else
						// device start mode gives 2 with identity plus password as serial; else 7,
						// or 1 when ISOLDAPP is "1".
						if (usertype != null && ((String)usertype).equals("1"))
						{
							loginInfo.setUser_type(5);
							loginInfo.setDevice_serial_num(QMCoreApi.getApi_key());
						}
						else
							if (IsService != null && IsService.equals("1")) {
								loginInfo.setUser_type(7);
								if(SdkPreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1"))
								{
								loginInfo.setUser_type(6);
								}
							}
						else
						{
						if(PluginCommon.start_mode.equals("yjh.device"))
						{
						SdkPreferenceUtil.getInstance().setType(2);
                        loginInfo.setDevice_serial_num(SdkPreferenceUtil.getInstance().getIdentity()+SdkPreferenceUtil.getInstance().getPassword()); //序列号+密码
						loginInfo.setUser_type(2);
                        }
						else
						{
						SdkPreferenceUtil.getInstance().setType(7);
						loginInfo.setUser_type(7);
						if(SdkPreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1"))
						{
						SdkPreferenceUtil.getInstance().setType(1);
						loginInfo.setUser_type(1);
						}
						}
						}
						loginInfo.setDev_id(SdkPreferenceUtil.getInstance().getDevID());
						// The reply goes to resultHandler, whose callbacks finish the retry.
						Utilities.doPost("/app/login","logininfo",loginInfo, resultHandler);
					}
				};

				// With no stored identity or password no login is tried: the queued requests, the
				// caller's among them, get 4 and leave the queue, and end is set so later requests
				// do not see a login still running.
				if(SdkPreferenceUtil.getInstance().getIdentity().isEmpty()||SdkPreferenceUtil.getInstance().getPassword().isEmpty())
				{
					retryLoginEndTime = System.currentTimeMillis();
					SdkInterfaceManager.getHostApplicationItf().addlog("user info not exist!");
					for (UrlBean questionUrl : retryurls) {
						questionUrl.getHandler().onError(4);
					}
					retryurls.clear();
				}
				else
					initHandler.initSession();
	}
	/**
	 * 重发URL
	 * @param res
	 */
	private void reSendUrl(ResultHandler res)
	{
		// Uses the saved fields; an upload goes out again as an upload, as a queued one does.
		if(url.equals(Utilities.FLAG_UPLOAD_ANY_FILE))
			UpLoadUtil.uploadFile((File) obj, res);
		else if(url.equals(Utilities.FLAG_UPLOAD_BMP_FILE))
			Utilities.uploadFile((Bitmap) obj, res, key);
		else
			Utilities.doPost(url, key, obj,res);
	}
	private void processError(int errorCode)
	{
		// Single route by which every failure code reaches onError.
		onError(errorCode);
	}
	public abstract  void processMessage(String msg);
	public abstract  void onError(int errorCode);
}
