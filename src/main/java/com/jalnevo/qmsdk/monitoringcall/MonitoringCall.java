/*
 * Manages one process-wide monitoring video call for administrator peers. It keeps the live
 * instance under "in_call" in the host's global map and guards that entry with a lock kept there
 * too. The static factories decide whether a peer may open a new call, join the current one or be
 * refused. initCall must run first: it sizes the camera, starts a 40-tick no-answer countdown and
 * may schedule auto-answer or auto-hangup. accept(), getInvite(), getConnected(), getBusy() and
 * getBye() then react to signalling events, sharing peer_list, needAnswerList and the handlerid
 * counter; getBye with an empty uid tears everything down and drops the instance.
 */
package com.jalnevo.qmsdk.monitoringcall;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.qmzn.common.Notification;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.apprtc.RTCConnection;
import com.jalnevo.qmsdk.common.Attendant;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.entity.FriendVideoBean;
import com.jalnevo.qmsdk.notification.impl.FlashlightOpenNotificationProc;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * impl of calling interface
 */
public class MonitoringCall implements FlashlightOpenNotificationProc.SwitchLensProcessItf {
	/**
	 * Bit 6 (value 64) of a peer's friend flag; isAdmin lets a call through when this bit is set.
	 */
	private static final int FRIEND_FLAG_ADMIN = 1<<6;
	/**
	 * Created lazily on the main looper by sendOfferSdp; it runs callBusyBuySelf when a delayed
	 * message's id still equals handlerid.
	 */
	private Handler closeCallHandler;
	/**
	 * Generation counter for pending busy timeouts: each delayed request carries the value current
	 * when posted, and any later increment (accept, connect, bye, busy) makes that request stale.
	 */
	private int handlerid = 0;
	private Activity context;
	/**
	 * Re-reads the host's "main_this" Activity on every call and keeps the last non-null one in
	 * the field, so a value that later vanishes from the map still resolves to the previous
	 * Activity.
	 */
	private Context getContext() {
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_this") != null) {
			context = (Activity) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_this");
		}
		return context;
	}

	private Handler bluetoothHandler;
	/**
	 * Same caching pattern as getContext, for the handler that receives non-robot camera-angle
	 * commands.
	 */
	private Handler getBluetoothHandler(){
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("bluetoothHandler") != null) {
			bluetoothHandler = (Handler) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("bluetoothHandler");
		}
		return bluetoothHandler;
	}
	/**
	 * judge can create instance or not, also check callJoin manager condition
	 * @param peer
     * @return 
     */
	public static MonitoringCall createInstance(FriendInfo peer) {
		return createInstance(peer, false);
	}
	/**
	 * Under the call lock there are three outcomes: no live call, so a new instance is created,
	 * the peer is registered and the instance is stored as "in_call"; the peer is already
	 * registered, so null is returned; the peer is new to an existing call, so it is added and the
	 * existing instance is returned only when forJoin is true. Non-admin or null peers are refused
	 * before the lock is taken.
	 */
	public static MonitoringCall createInstance(FriendInfo peer, boolean forJoin) {
		Log.d("sub", "CallFragment createInstance");
		if (!isAdmin(peer)) {
			Log.w("sub", "monitoring createInstance rejected, not admin uid=" + (peer == null ? "null" : peer.getFriend_id()));
			return null;
		}
		// The lock makes the check of "in_call" and the store of the new instance one step, so two
		// concurrent callers cannot both create a call.
		getLock().lock();
		try {
			MonitoringCall inst = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
			Log.e("sub", "CallFragment createInstance:" + inst);
			if (inst == null) {
				MonitoringCall call = new MonitoringCall();
				if (CallUtils.getInst().getPeerInfoById(peer.getFriend_id()) == null)
					CallUtils.getInst().addPeerInfo(peer);
				SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("in_call", call);
				return call;
			} else if (CallUtils.getInst().getPeerInfoById(peer.getFriend_id()) != null) {
				return null;
			} else {
				if (forJoin) {
					if (CallUtils.getInst().getPeerInfoById(peer.getFriend_id()) == null)
						CallUtils.getInst().addPeerInfo(peer);
					return inst;
				}
				return null;
			}
		} finally {
			getLock().unlock();
		}
	}
	/**
	 * 将experienceList中当前peer之后的一个加入通话列表
	 * @return
     */
	public static MonitoringCall changeInstance(){
		Log.d("sub", "CallFragment changeInstance");
		getLock().lock();
		try {
			if(SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call") != null){
				MonitoringCall call = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
				List<FriendInfo> experienceList = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
				if(experienceList != null){
					boolean pastCurrent = false;
					for(FriendInfo friend:experienceList){
						if(pastCurrent){
							CallUtils.getInst().addPeerInfo(friend);
							return call;
						}
						if(CallUtils.getInst().getPeerInfoById(friend.getFriend_id()) !=null){
							pastCurrent = true;
						}
					}
				}
			}
			return null;
		}finally {
			getLock().unlock();
		}
	}

	/**
	 * Judge admin
	 * @param peer
     * @return
     */
	public static boolean isAdmin(FriendInfo peer) {
		if (peer == null) {
			Log.w("sub", "monitoring reject: peer is null");
			return false;
		}
		//Only support admin call yet
		if ((peer.getFriend_flag() & FRIEND_FLAG_ADMIN) > 0) {
			Log.i("sub", "monitoring allow uid=" + peer.getFriend_id() + " by admin flag");
			return true;
		}

		// A service provider may call a device with the same tel
		UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
		if (me == null) {
			Log.w("sub", "monitoring reject uid=" + peer.getFriend_id() +  ", me is null");
			return false;
		}
		if (me.getService_provider_flag() == 1 && me.getUser_tel() != null && me.getUser_tel().equals(peer.getUser_tel())) {
			Log.i("sub", "monitoring allow uid=" + peer.getFriend_id() + " by same tel and service provider");
			return true;
		}
		Log.w("sub", "monitoring reject uid=" + peer.getFriend_id() + " tel=" + peer.getUser_tel() + ", not admin");
		return false;
	}
	/**
	 * Creates the ReentrantLock in the global map on first use. Because it is reentrant, a thread
	 * already holding it can call another locked method, as getBusy does through changeInstance.
	 */
	private static Lock getLock(){
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_lock") == null)
			SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("call_lock", new ReentrantLock());
		return (Lock) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_lock");
	}
	/**
	 * 根据id获取当前通话实例
	 * @param peerId
	 * @return
     */
    public static MonitoringCall getInstance(long peerId) {
		Log.d("sub", "CallFragment getInstanceuid");
		getLock().lock();
		try {
			MonitoringCall inst = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
			if (inst == null)
				return null;
			if (CallUtils.getInst().getPeerInfoById(peerId) == null)
				return null;
			return inst;
		} finally {
			getLock().unlock();
		}
    }

	/**
	 * 根据群组id获取当前通话实例
	 * @param groupId
	 * @return
	 */
	public static MonitoringCall getInstance(String groupId) {
		Log.d("sub", "CallFragment getInstancegId");
		getLock().lock();
		try {
			MonitoringCall inst = (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
			if (groupId == null || groupId.equals(""))
				return null;
			if (!groupId.equals(CallUtils.getInst().getGroupId()))
				return null;
			return inst;
		} finally {
			getLock().unlock();
		}
	}

	public static MonitoringCall getInstance() {
		Log.d("sub", "CallFragment getInstance");
		getLock().lock();
		try {
			return (MonitoringCall) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
		} finally {
			getLock().unlock();
		}
	}

	/**
	 * Reads the default display of the WindowManager behind the given context; context must be
	 * non-null.
	 */
	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

    /**
     * Bound to the looper of the thread that builds the instance. Message 4 arrives once a second
     * from the initCall timer; message 8 ends the call after the 40 s delay for peers whose flag
     * bits are 11; message 12 performs the delayed auto-answer.
     */
    Handler myHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
			case 0:
				break;
			case 1:
				break;
			case 2:
				Log.e("sub", "other_person_calling++++++");
				break;
			case 3:
				Log.e("sub", "对方已挂断");
		    	break;
			case 8:	//超时未接通，挂断
				QMCoreApi.byeAll();
				break;
			case 4:
			// TimeNum starts at 40 and drops by one per tick, so byeAll runs on the 40th tick,
			// about 40 s after initCall; the timer is cancelled and cleared there so no further
			// ticks arrive.
			case 10:
				if (TimeNum == 1){
					QMCoreApi.byeAll();
					if (timer != null) {
						timer.cancel();
						timer = null;
					} 
				}else 
					TimeNum--;
				break;
			case 12:
				accept();
				break;
				
			}
			
		}
	};
	/**
	 * Static, so it is shared by all instances; startCall sets it and only a full getBye clears
	 * it.
	 */
	static boolean iscall = false;
	boolean isaccept = false;
    public boolean isFirstInvite = false;
	private String dev_rotation = "positive";
	SurfaceViewRenderer localrenderer;
	/**
	 * Countdown in one-second ticks before an unanswered call is ended; reset to 40 by initCall.
	 */
	private int TimeNum = 40;
	private Timer timer = null;
	private TimerTask task;
	boolean three_party_calls = false;

    /**
     * Registers this instance so lens-switch notifications reach switchlens(), then clears
     * leftover state from a previous call before building the camera.
     */
    public void initCall(){
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("iSwitchLensProcessItf", this);
		TimeNum = 40;
        if(SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("bgcallProcessShow") != null)
        	SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("bgcallProcessShow");
		iceConnected = false;
    	int vedioModel = 1;
    	int vedioWidth = 320;
    	int vedioHigh = 240;
    	try {
    		// A missing or unparsable preference leaves the multiplier at 1 and only logs the
    		// error.
    		vedioModel = Integer.parseInt(SdkPreferenceUtil.getInstance().getString("vedioModel", "1"));//摄像头分辨率倍数
			SdkInterfaceManager.getHostApplicationItf().addlog("vedioModel："+vedioModel);
    	} catch (Exception e) {
			SdkInterfaceManager.getHostApplicationItf().addlog("vedioModel error");
		}
    	// Base 320x240 scaled by the multiplier with some heights overridden: 1 gives 320x240, 2
    	// gives 960x540, 4 gives 1280x720, 6 gives 1920x1080, and any other value n gives 320n x
    	// 240n, e.g. 3 gives 960x720.
    	vedioWidth = vedioWidth * vedioModel;
    	vedioHigh = vedioHigh * vedioModel;
		if (vedioModel == 2) {
			vedioHigh = 540;
			vedioWidth = 960;
		}else if (vedioModel == 4) {
			vedioHigh = 720;
		}else if (vedioModel == 6) {
			vedioHigh = 1080;
		}
    	localrenderer = new SurfaceViewRenderer(getContext());
	    QMCoreApi.initCall((Activity) getContext(),vedioWidth, vedioHigh, localrenderer);

		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 4;
				myHandler.sendMessage(message);
			}
		};
		timer = new Timer();
		// First tick fires at once, then every second, each posting message 4 to myHandler.
		timer.schedule(task, 0, 1000);
		try {
    	    CallUtils.getInst().stopAudio();
    	} catch (Exception e) {
    	    //ignore;
    	}
    	// With no registered peer the call is ended at once; the later steps still run.
    	if (CallUtils.getInst().getPeer_info_list().size() <= 0){
    		QMCoreApi.byeAll();
    	}else {
			Log.d("sub", "callin>utype:" + CallUtils.getInst().getPeer_info_list().get(0).getUser_type() +
					",uflag:" + (CallUtils.getInst().getPeer_info_list().get(0).getFriend_flag() & 0x3f));
    		if(SdkInterfaceManager.getHostApplicationItf().get_me().getUser_type() == 1){
    		}else if (SdkInterfaceManager.getHostApplicationItf().get_me().getUser_type() == 2) {
				CallUtils.getInst().getPeer_info_list().get(0).getFriend_flag();
    		}
			Log.e("sub", "SdkPreferenceUtil.getInstance().getString(\"isASAutoAnswer\", \"0\")="+SdkPreferenceUtil.getInstance().getString("isASAutoAnswer", "0"));
			boolean autoAnswer = false;//参数默认不进行智能应答
			// Any stored value other than "0" turns on auto-answer.
			autoAnswer = !SdkPreferenceUtil.getInstance().getString("isASAutoAnswer", "0").equals("0");
			// Peers whose low six flag bits equal 11 get an automatic hang-up after 40 s instead
			// of auto-answer; accept() removes both delayed messages.
			if ((CallUtils.getInst().getPeer_info_list().get(0).getFriend_flag() & 0x3f) == 11) {
				myHandler.sendEmptyMessageDelayed(8,40 * 1000);
			}else if (autoAnswer) {
				myHandler.sendEmptyMessageDelayed(12,3 * 1000);
			}
		}


		// The callback acts only while a call is live. In "robot" mode the sign in each string
		// picks the direction: x "+5" turns left and "-3" turns right; y "+2" moves backward and
		// "-2" forward; a magnitude of 0 does nothing. Otherwise the raw strings and cmd are sent
		// to the bluetooth handler as message 11101.
		QMCoreApi.addAdjAngMethod(new CallUtils.AdjAngCmd() {
			@Override
			public void adjAngMetod(String developer_angel_x, String developer_angel_y, byte cmd) {
				if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call") != null) {
					if (QMCoreApi.judgeFunction("robot")) {
						if (developer_angel_x.contains("+")) {
							Double doublex = Double.valueOf(developer_angel_x.replace("+", ""));
							if (doublex > 0) {
								CallUtils.getInst().turnLeft();
							}
						}else {
							Double doublex = Double.valueOf(developer_angel_x.replace("-", ""));
							if (doublex > 0) {
								CallUtils.getInst().turnRight();
							}
						}
						if (developer_angel_y.contains("+")) {
							Double doubley = Double.valueOf(developer_angel_y.replace("+", ""));
							if (doubley > 0) {
								CallUtils.getInst().turnBackward();
							}
						}else {
							Double doubley = Double.valueOf(developer_angel_y.replace("-", ""));
							if (doubley > 0) {
								CallUtils.getInst().turnForward();
							}
						}
					}else {
						Message message = new Message();
						message.what = 11101;
						Bundle bundle = new Bundle();
						bundle.putByte("cmd", cmd);
						bundle.putString("strDx", developer_angel_x);
						bundle.putString("strDy", developer_angel_y);
						message.setData(bundle);
						getBluetoothHandler().sendMessage(message);
					}
				}
			}
		});
		//用于保证下一次不重复handlerid
		if (handlerid == 214748) {
			handlerid = 0;
		}
    }
    
	/**
	 * Arguments are passed in height, width, value order; a non-numeric string throws
	 * NumberFormatException. Nothing happens when no RTCConnection exists.
	 */
	private void setResolvingpower(String height, String width, String val) {
		if (RTCConnection.getInstance() != null) {
			RTCConnection.getInstance().changeCaptureFormat(Integer.parseInt(height), Integer.parseInt(width), Integer.parseInt(val));
		}
	}

	private void openOrCloseCamera(boolean status) {
		if (RTCConnection.getInstance() != null) {
			RTCConnection.getInstance().setVideoEnabled(status);
		}
	}
	
	private void hornReceiverSwitch(boolean status) {
		CallUtils.getInst().setSpeakerOn(status);
	}

	/**
	 * Calls setAudioEnabled on the current connection; getConnected uses it with false.
	 */
	private void openOrCloseHorn(boolean status) {
		if (RTCConnection.getInstance() != null) {
			RTCConnection.getInstance().setAudioEnabled(status);
		}
	}

	private void openOrCloseMic(boolean status) {
		if (RTCConnection.getInstance() != null) {
			RTCConnection.getInstance().setLocalAudioEnabled(status);
		}
	}

	private void setSamplingrate(String rate){

	}

    /**
     * The static iscall guard stops a second invite until getBye resets it. The first registered
     * peer is invited and its remote renderer is recorded in peer_list, which later duplicate
     * checks consult.
     */
    public void startCall() {
    	if (iscall) return;
    	iscall = true;
    	QMCoreApi.inviteCall(CallUtils.getInst().getPeer_info_list().get(0), null);
		SurfaceViewRenderer remoteView = new SurfaceViewRenderer(getContext());
		peer_list.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list().get(0), null, remoteView));
    	SdkInterfaceManager.getHostApplicationItf().addlog("呼出成功！");
    }
    
	/**
	 * json is expected to be a decimal peer id. A matching registered friend is connected at once
	 * when the call is already accepted, unless it is already in a call or shares the first peer's
	 * topic; before acceptance it is queued in needAnswerList. Parse or index errors are caught
	 * and printed.
	 */
	public void getInvite(String json, List<FriendInfo> friendList){
		try {
			for (int i = 0; i < friendList.size(); i++) {
				if (Long.valueOf(json) == friendList.get(i).getFriend_id()
						&&CallUtils.getInst().getPeerInfoById(friendList.get(i).getFriend_id()) != null) {
					if (isAccept() ) {
						if (!CallUtils.getInst().isAreadyCall(friendList.get(i).getTopic_tome()) &&
								!friendList.get(i).getTopic_tome().equals(CallUtils.getInst().getPeer_info_list().get(0).getTopic_tome())) {
							Log.e("sub", "otherPeerConnection3=" + friendList.get(i).getFriend_id());
							SurfaceViewRenderer remoteView = otherPeerConnection(friendList, friendList.get(i));
							if(remoteView != null)
								QMCoreApi.acceptCall(friendList.get(i), remoteView);
						}
					}else {
						setNeedAnswerList(friendList.get(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAccept() {
		return isaccept;
	}
	
	/**
	 * Setting isaccept first makes later setNeedAnswerList calls return early, and removing
	 * messages 8 and 12 stops a pending auto-hangup or a second auto-answer.
	 */
	public void accept() {
    	isaccept = true;
    	myHandler.removeMessages(8);
    	myHandler.removeMessages(12);
	    if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
	    	return;
		}
	    if (CallUtils.getInst().getPeer_info_list().size() > 0) {
	    	CallUtils.getInst().setSending(true);
			Log.e("sub", "sendSdpAnswer=" + CallUtils.getInst().getPeer_info_list().get(0).getFriend_id());
			SurfaceViewRenderer remoteView = new SurfaceViewRenderer(getContext());
			peer_list.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list().get(0), null, remoteView));
			QMCoreApi.acceptCall(CallUtils.getInst().getPeer_info_list().get(0), remoteView);
			// The break right after remove keeps the for-each iterator from being used again on
			// the modified list.
			for(FriendInfo topic: getNeedAnswerList()){
				if (topic.getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
					getNeedAnswerList().remove(topic);
					break;
				}
			}
		}
		if(getNeedAnswerList().size() >0 ){
			sendNeedAnswer();
		}
		if(needAnswerList != null){
			Log.e("sub", "needAnswer:"+needAnswerList.size());
			for(FriendInfo topic : needAnswerList){
				Log.e("sub", "needAnswer:"+topic.getFriend_id());
			}
		}
	    // Attendants with a null, empty or "SENDOFFER" flag get an outgoing offer; removals are
	    // collected first and applied after the loop so the list is not changed while being
	    // iterated.
	    if(CallUtils.getInst().getRev_attent() != null && CallUtils.getInst().getRev_attent().size() > 0){
			List<Attendant> removeList = new ArrayList<>();
	    	for(Attendant attendant:CallUtils.getInst().getRev_attent()){
	    		if(attendant.getFlag() != null && !attendant.getFlag().equals("") && !attendant.getFlag().trim().equals("SENDOFFER")){
	    			continue;
	    		}
				FriendInfo topic = CallUtils.getInst().getPeerInfoById(attendant.getUid());
	    		if (topic != null) {
	    			Log.e("sub", "sendSdpOffer=" + topic.getFriend_id());
					SurfaceViewRenderer remoteView = otherPeerConnection(CallUtils.getInst().getPeer_info_list(), topic);
					if(remoteView != null)
						QMCoreApi.inviteOtherCall(remoteView, topic, null);
					removeList.add(attendant);
				}
	    	}
	    	for(Attendant attendant:removeList){
	    		CallUtils.getInst().getRev_attent().remove(attendant);
	    	}
	    }
				
		// sendNeedAnswer's posted runnables hold their own FriendInfo references, so clearing the
		// queue here does not cancel them.
		needAnswerListClear();			
		CallUtils.getInst().initAudio();
	}

	/**
	 * Peers that offered before the local side accepted; held until accept() answers and then
	 * clears them.
	 */
	private List<FriendInfo> needAnswerList = new ArrayList<FriendInfo>();
	/**
	 * Ignored once accepted; duplicates are detected by friend id, so a second offer from the same
	 * peer is not queued twice.
	 */
	public void setNeedAnswerList(FriendInfo topic) {
		if (isAccept()) {
			return;
		}
		boolean isAdd = true;
		if (needAnswerList.size() > 0) {
			for (FriendInfo info: this.needAnswerList) {
				if (info.getFriend_id() == topic.getFriend_id()) {
					isAdd = false;
					break;
				}
			}
		}
		if (isAdd) {
			this.needAnswerList.add(topic);
		}
	}
	
	public List<FriendInfo> getNeedAnswerList() {
		return this.needAnswerList;
	}
	
	/**
	 * Each queued peer is answered on the UI thread because getContext must be an Activity; a peer
	 * already in a call is skipped inside the runnable.
	 */
	public void sendNeedAnswer(){
		for(final FriendInfo temp : this.needAnswerList){
			if (temp != null) {
		    	CallUtils.getInst().setSending(true);
				Log.e("sub", "sendSdpAnswer=" + temp.getFriend_id());

				((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						if (!CallUtils.getInst().isAreadyCall(temp.getTopic_tome())) {
							Log.e("sub", "otherPeerConnection2=" + temp.getFriend_id());
							SurfaceViewRenderer remoteView = otherPeerConnection(CallUtils.getInst().getPeer_info_list() ,temp);
							if(remoteView != null)
								QMCoreApi.acceptCall(temp, remoteView);
						}
                    }
                });
                }
		}
	}
	
	private void needAnswerListClear() {
		this.needAnswerList.clear();
	}
	/**
	 * One entry per peer with a remote renderer; it is the duplicate check for otherPeerConnection
	 * and holds the renderers getBye releases.
	 */
	private List<FriendVideoBean> peer_list = new ArrayList<>();
	/**
	 * A peer already in peer_list is logged and returns null. Otherwise, when the topic's id is in
	 * peer_info_list, a renderer is created, recorded in peer_list and returned; else null.
	 */
	public SurfaceViewRenderer otherPeerConnection(List<FriendInfo> peer_info_list, FriendInfo topic) {
		Log.e("sub", "create=" + topic.getUser_name());
		for(FriendVideoBean fvb : peer_list){
			if (fvb.getFriendInfo().getFriend_id() == topic.getFriend_id()) {
				SdkInterfaceManager.getHostApplicationItf().addlog("already call:"+topic.getFriend_id());
				return null;
			}
		}
		boolean isCanCall = false;
		SurfaceViewRenderer remoteView = null;
		try {
			for (int i = 0; i < peer_info_list.size(); i++) {
				if (peer_info_list.get(i) != null && topic.getFriend_id() == peer_info_list.get(i).getFriend_id()) {
					isCanCall = true;
					remoteView = new SurfaceViewRenderer(getContext());
					peer_list.add(new FriendVideoBean(topic, null, remoteView));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isCanCall) {
			return remoteView;
		}
		return null;
	}
	/**
	 * 占线
	 */
	private void callBusyBuySelf() {

		// Bumping handlerid first makes any other pending busy timeout stale, then a type-1005
		// notification is sent on the current user's own topic.
		handlerid++;
		Notification notification = new Notification();
		notification.setNotify_type(1005);
		SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(SdkInterfaceManager.getHostApplicationItf().get_me().getTopic_tome(), notification);
		
	}
	
	/**
	 * 发送offer后10秒没接到其他端的应答则发送占线通知
	 * @param topic_tome
	 * @param data
	 */
	private void sendOfferSdp(FriendInfo topic_tome, SessionDescription data) {
		//当请求超过10s没返回的时候执行关闭申请的call  
		boolean otherService = false;
		// The timeout is armed only when the peer appears in the "ogServices" list.
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices") != null) {
			List<FriendInfo> ogServices = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices");
			for (FriendInfo friendInfo: ogServices){
				if (friendInfo.getFriend_id() == topic_tome.getFriend_id()) {
					otherService = true;
				}
			}
		}
		
		if (otherService) {
			if (closeCallHandler == null) {
				closeCallHandler = new Handler(SdkInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(),new android.os.Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what == handlerid) {
							callBusyBuySelf();
						}
						return false;
					}
				});
			}
			// Example: with handlerid 5 the request id is 6; if getAccept raises handlerid to 7
			// before 10 s pass, the message with what 6 no longer matches and no busy notice is
			// sent.
			int requestId = ++handlerid;
			closeCallHandler.sendEmptyMessageDelayed(requestId, 10*1000);
		}
	}
	
	/**
	 * Only invalidates pending busy timeouts; the payload is not read.
	 */
	public void getAccept(String json){
		handlerid++;
	}
	
	/**
	 * Under the "nb" function, a busy reply from a sender in experienceList makes the call move to
	 * the next candidate. When changeInstance appends one, the offer and candidates are resent to
	 * the last peer in the list, which is the one just added; when none remains the sender's
	 * channel is closed with 1003. Every other busy reply closes it with 1004.
	 */
	public void getBusy(String json){
		
		Notification notification = (Notification) JsonUtils.jsonToBean(json, Notification.class);
		boolean isNB = QMCoreApi.judgeFunction("nb");
		boolean isExperienceService = false;
		if (isNB) {
			List<FriendInfo> experienceList = (List<FriendInfo>) SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
			if (experienceList != null) {
				for (FriendInfo service: experienceList){
					if (service.getFriend_id() == notification.getSenderUid()) {
						isExperienceService = true;
						break;
					}
				}
			}
		}
		if (isExperienceService) {
			MonitoringCall call = changeInstance();
			if (call == null) {
				CallUtils.getInst().onChannelClose(notification.getSenderUid(), 1003);
			}else {
				CallUtils.getInst().reSendOffer(CallUtils.getInst().getPeer_info_list().get(CallUtils.getInst().getPeer_info_list().size()-1));
				CallUtils.getInst().reSendCandidate(CallUtils.getInst().getPeer_info_list().get(CallUtils.getInst().getPeer_info_list().size()-1));
			}
		}else {
			CallUtils.getInst().onChannelClose(notification.getSenderUid(), 1004);
		}
	}
	
	/**
	 * Last measured receive rate in KB/s, written by showNetSpeed and read by the low-bandwidth
	 * log.
	 */
	long speed;
	private Timer timerForAutoHideToolBar;
	
    /**
     * isRunning records that the task has been scheduled, since a TimerTask cannot be scheduled a
     * second time.
     */
    class BandWidthDetectionTask extends TimerTask{
        private boolean isRunning;

        public boolean isRunning() {
            return isRunning;
        }

        public void setIsRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }
        @Override
        public void run() {
            showNetSpeed();
        }
    }
    private Timer bandWidthDetectionTimer = new Timer();
    BandWidthDetectionTask bandWidthDetectionTask = new BandWidthDetectionTask();

    /**
     * Rate = KB received since the last sample × 1000 / elapsed ms. Example: 120 KB over 6000 ms
     * gives 20 KB/s, which is not below the limit of 20; 114 KB over the same time gives 19 and
     * triggers the notice.
     */
    private void showNetSpeed(){
    	long nowTotalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        speed = ((nowTotalRxBytes - lastTotalRxBytes)*1000 /(nowTimeStamp - lastTimeStamp));//毫秒转换
        if (speed < 20) {
        	lowBandWidthNotifyHandler.sendEmptyMessage(0);
		}
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
    }
    
    /**
     * Runs on the looper of the thread that built the instance; it logs once and cancels
     * detection, so low bandwidth is reported at most once per call.
     */
    private Handler lowBandWidthNotifyHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            SdkInterfaceManager.getHostApplicationItf().addlog("Low BandWidth speed:"+speed);
            if (bandWidthDetectionTimer != null) {
                bandWidthDetectionTimer.cancel();
                bandWidthDetectionTimer = null;
            }
        }
    };
    
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;
    /**
     * Returns 0 when per-uid traffic stats are unsupported; otherwise returns the device-wide
     * received bytes divided by 1024, giving KB.
     */
    private long getTotalRxBytes() {
        return TrafficStats.getUidRxBytes(((Activity)getContext()).getApplicationInfo().uid)==TrafficStats.UNSUPPORTED?0:(TrafficStats.getTotalRxBytes()/1024);//转为KB
    }
    
	/**
	 * Bumping handlerid cancels any pending busy timeout. Only the first connect of the first
	 * registered peer stops the no-answer countdown, takes the byte and time baseline, and starts
	 * bandwidth sampling after 3 s and then every 6 s.
	 */
	public void getConnected(FriendInfo topic) {
		Log.e("sub", "connected:"+topic.getFriend_id());
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("WAITFSMS");
    	if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall") != null) {
			SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("startemCall");
		}
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("ecServices") != null) {
			SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecServices");
		}
    	
		openOrCloseHorn(false);

		handlerid++;
        if (!iceConnected && topic.getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
            iceConnected = true;
            //下面为带宽检测
            if (timer != null) {
            	timer.cancel();
			}
            lastTotalRxBytes = getTotalRxBytes();
            lastTimeStamp = System.currentTimeMillis();
            // The null check skips scheduling after getBye has cancelled and cleared the timer,
            // and the running flag stops the same task from being scheduled twice.
            if(bandWidthDetectionTimer != null && !bandWidthDetectionTask.isRunning()){
                bandWidthDetectionTimer.schedule(bandWidthDetectionTask, 3000, 6000);
                bandWidthDetectionTask.setIsRunning(true);
            }
        }
	}
	
	/**
	 * 挂断：uid为空时结束整个通话，否则只移除该peer
	 */
	public void getBye(String uid) {
		Log.e("sub", "s==" + uid);
		// A non-empty uid must parse as a long; only that peer's renderer is released and its
		// entry removed, and the break avoids iterating the list after removal.
		if (!uid.equals("")) {
			for(FriendVideoBean fvb : peer_list){
				if (fvb.getFriendInfo().getFriend_id() == Long.valueOf(uid)) {
					fvb.getRenderer().release();
					peer_list.remove(fvb);
					break;
				}
			}
			return;
		}
		// Full teardown: resets the call flags, clears the call-related global keys, stops both
		// timers, releases every renderer, removes pending countdown, auto-hangup and auto-answer
		// messages, and drops the instance.
		iscall = false;
		isaccept = false;
		three_party_calls = false;
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ogServices");
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("startemCall");
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecServices");
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("iostimeout");
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("callpostion");
		SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("agencyCall","0");
		if (SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("timerHeart") != null) {
			SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("timerHeart");
		}
		if(bandWidthDetectionTimer != null){
			bandWidthDetectionTimer.cancel();
			bandWidthDetectionTimer = null;
		}
        if (timer != null) {
        	timer.cancel();
        	timer = null;
		}
        try {
            if (localrenderer != null) {
                localrenderer.release();
                localrenderer = null;
            }
			for(FriendVideoBean fvb : peer_list){
				fvb.getRenderer().release();
			}
        } catch (Exception e) {
            // ignore;
        }
		peer_list.clear();
        myHandler.removeMessages(4);
		myHandler.removeMessages(8);
		myHandler.removeMessages(12);

		releaseInst();
		// Done last so a busy timeout armed during teardown cannot match.
		handlerid++;
	}
	/**
	 * Removing "in_call" under the lock means the next createInstance builds a fresh instance.
	 */
	public static void releaseInst() {
		Log.d("sub", "CallFragment releaseInst");
		getLock().lock();
		try {
			CallUtils.getInst().setMonitoringCall(false);
			SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("in_call");
		} finally {
			getLock().unlock();
		}
		
	}
	/**
	 * Set on the first connect of the primary peer so bandwidth detection starts once; reset by
	 * initCall.
	 */
	private boolean iceConnected = false;
	/**
	 * 对方切换镜头
	 */
	@Override
	public void switchlens() {
		CallUtils.getInst().cameraSwitch();
	}
}
