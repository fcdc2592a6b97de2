/*
 * Process-wide holder of the contact list, a set of friend ids waiting to be marked offline, the
 * current user, the selected friend and a map of shared objects. createInst stores the first
 * instance, and getInst returns null before that call. userListResult is guarded by userListLock,
 * and only setFriendList persists it through SdkPreferenceUtil. modifyFriendInfoByid and the
 * offline timer refresh the "contactview" entry of the global map when it is a ContactListUIItf.
 */
package com.jalnevo.qmsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.plugincommon.ContactListUIItf;
import com.qmzn.util.Tea;
import com.jalnevo.qmsdk.common.util.FriendListConverter;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommonMethod {
	/**
	 * Readers get clones through getUserListResultClone and getFriendById, while addFriend and
	 * setFriendList store the caller's objects themselves.
	 */
	private List<FriendInfo> userListResult = new ArrayList<FriendInfo>();
	private Lock userListLock = new ReentrantLock();
    /**
     * Ids are decimal strings; removeOffline converts its long with ""+fid, and the timer parses
     * them back with Long.parseLong.
     */
    private Set<String> offlineList = new HashSet<String>();
    private Lock offlineLock = new ReentrantLock();
    private static CommonMethod inst = null;
    private FriendInfo selFriend = null;
	/**
	 * Static and overwritten by every constructor call; setOfflineTimer needs it for the main
	 * looper.
	 */
	private static Context context = null;
    /**
     * The "contactview" key is read here to find the list UI to refresh.
     */
    private Map<String, Object> global_varsMap = new ConcurrentHashMap<String, Object>();
    Handler global_message;
    private Handler offlinetimer;
	/**
	 * Stays -1 until the first setOfflineTimer call resets it to 0.
	 */
	int offlineTimercount = -1;
	private UserInfo user_Me = null;
    public CommonMethod(Context context)
    {
    	CommonMethod.context = context;
    }
	/**
	 * Not synchronized; once an instance exists, later calls return it and ignore their context.
	 */
	public static CommonMethod createInst(Context context)
    {
    	if(inst == null)
    	{
    		inst = new CommonMethod(context);
    	}
    	return inst;
    }
    public static CommonMethod getInst()
    {
    	return inst;
    }
    /**
     * A null list is ignored and keeps the current contacts, while an empty list clears them; the
     * persisted string is written while the lock is held.
     */
    public void setFriendList(List<FriendInfo> list)
    {
    	if (list == null)
			return;
    	userListLock.lock();
		try {
			userListResult.clear();
			for(FriendInfo fInfo : list)
				userListResult.add(fInfo);
			SdkPreferenceUtil.getInstance().setFriendlst(FriendListConverter.ContactList2String(userListResult));
		} finally {
			userListLock.unlock();
		}
    }
    public void addLog(String log)
    {
    	Log.w("main", log);
    }
    public List<FriendInfo> getUserListResultClone()
    {
    	List<FriendInfo> result = new ArrayList<FriendInfo>();
    	userListLock.lock();
    	try {
    		for(FriendInfo fInfo : userListResult)
    			result.add(fInfo.clone());
    	} finally {
			userListLock.unlock();
		}
    	return result;
    }
    /**
     * Loaded lazily from preferences; while preferences return null, each call retries the load.
     */
    public FriendInfo getSelFriend()
    {
        if(selFriend == null)
        	selFriend = SdkPreferenceUtil.getInstance().getSelFriend();
    	return selFriend;
    }
    public void setSelFriend(FriendInfo finfo)
    {
		SdkPreferenceUtil.getInstance().saveSelFriend(finfo);
    	this.selFriend = finfo;
    }
    /**
     * Returns a clone of the first entry with that id, or null when none matches.
     */
    public FriendInfo getFriendById(long id)
    {
    	userListLock.lock();
		try {
			for (FriendInfo finfo : userListResult) {
				if (finfo.getFriend_id() == id)
					return finfo.clone();
			}
		} finally {
			userListLock.unlock();
		}
		return null;
    }
    /**
     * Merges into the entry with the same id: alias, flag and client version are always
     * overwritten, and topics are copied when the new flag is 10 or 11, otherwise cleared. An
     * unknown id is appended by reference; nothing is persisted and no UI refresh runs.
     */
    public void addFriend(FriendInfo friendInfo)
    {
		userListLock.lock();
    	boolean ishave = false;
		try {
			for (FriendInfo curinfo : userListResult) {
				if (curinfo.getFriend_id() != friendInfo.getFriend_id())
					continue;
				ishave = true;
				curinfo.setFriend_alias_name(friendInfo.getFriend_alias_name());
				if (friendInfo.getFriend_flag() == 11 || friendInfo.getFriend_flag() == 10) {
					curinfo.setTopic_tome(friendInfo.getTopic_tome());
					curinfo.setTopic_aboutme(friendInfo.getTopic_aboutme());
				} else {
					curinfo.setTopic_aboutme(null);
					curinfo.setTopic_tome(null);
				}
				curinfo.setFriend_flag(friendInfo.getFriend_flag());
                curinfo.setClient_version(friendInfo.getClient_version());
				
				break;
			}
			if (ishave == false) {
				userListResult.add(friendInfo);
				
			}
		} finally {
			userListLock.unlock();
		}
    }
    /**
     * The entry is kept and only its flag set to 50, so getFriendById still finds it.
     */
    public void deleteFriend(long fid)
    {
    	userListLock.lock();
    	try {
    		for(FriendInfo curinfo : userListResult)
    		{
    			if(curinfo.getFriend_id() != fid)
    				continue;
    			curinfo.setFriend_flag(50);
    			
    			break;
    		}
    	} finally {
			userListLock.unlock();
		}
    }
    public void removeOffline(long fid)
	{
    	offlineLock.lock();
    	try {
    		offlineList.remove(""+fid);
    	} finally {
			offlineLock.unlock();
		}
	}
	public void addOfflineList(String id)
	{
    	offlineLock.lock();
    	try {
    		offlineList.add(id);
    	} finally {
			offlineLock.unlock();
		}
	}
	/**
	 * Partial update of the entry with the same id; returns whether the id was found, and triggers
	 * a UI refresh only when a tracked field changed.
	 */
	public boolean modifyFriendInfoByid(FriendInfo friendInfo)
    {
		boolean found = false;
		boolean canRefresh = false;
		userListLock.lock();
		try {
			for (FriendInfo curinfo : userListResult) {
				if (curinfo.getFriend_id() != friendInfo.getFriend_id())
					continue;
				found = true;
                if (friendInfo.getFriend_flag() != 0) {
                    curinfo.setFriend_flag(friendInfo.getFriend_flag());
                    // Only the low six bits are compared, e.g. flag 0x4B gives 11 and keeps the
                    // topics, while 0x4C gives 12 and clears them on both the stored and the
                    // incoming object.
                    if ((friendInfo.getFriend_flag() & 0x3F) != 11 && (friendInfo.getFriend_flag() & 0x3F) != 10) {
                        curinfo.setTopic_aboutme(null);
                        curinfo.setTopic_tome(null);
                        friendInfo.setTopic_tome(null);
                        friendInfo.setTopic_aboutme(null);
                    }
                    canRefresh = true;
                }
				if (friendInfo.getFriend_alias_name() != null)
				{
					curinfo.setFriend_alias_name(friendInfo.getFriend_alias_name());
					canRefresh = true;
				}
                // Topics are replaced only when both sides are non-null and differ, so a null here
                // never clears a stored topic.
                if(friendInfo.getTopic_aboutme() != null && curinfo.getTopic_aboutme() != null)
                {
                    if (!curinfo.getTopic_aboutme().equals(friendInfo.getTopic_aboutme())) {
                        Log.i("mqtt", "topic_aboutme changed, uid="+friendInfo.getFriend_id());
                        curinfo.setTopic_aboutme(friendInfo.getTopic_aboutme());
                    }
                }
                if(friendInfo.getTopic_tome() != null && curinfo.getTopic_tome() != null)
                {
                    if (!curinfo.getTopic_tome().equals(friendInfo.getTopic_tome()))
                    {
                        Log.i("mqtt", "topic_tome changed, uid="+friendInfo.getFriend_id());
                        curinfo.setTopic_tome(friendInfo.getTopic_tome());
                    }
                }

                // dev_status changes only between null and non-null: null to a value is copied, a
                // value to null is cleared, and two different non-null values leave the stored one
                // unchanged.
                if(curinfo.getDev_status() == null)
                {
                    if(friendInfo.getDev_status() != null)
                    {
                        curinfo.setDev_status(friendInfo.getDev_status());
                        canRefresh = true;
                    }
                }else {
                    if (friendInfo.getDev_status() == null)
                    {
                        curinfo.setDev_status(friendInfo.getDev_status());
                        canRefresh = true;
                    }
                }

				// Only two changes apply: 1 to 2, or any other value to 1; for example, stored 2
				// with incoming 3 is ignored.
				if(curinfo.getUser_online() == 1)
				{
					if(friendInfo.getUser_online() == 2)
					{
						curinfo.setUser_online(friendInfo.getUser_online());
						canRefresh = true;
					}
				}else
				{
					if(friendInfo.getUser_online() == 1)
					{
						curinfo.setUser_online(friendInfo.getUser_online());
						canRefresh = true;
					}
				}
				break;

			}
			// The UI callback runs while userListLock is still held.
			if (canRefresh && getGlobalMap().get("contactview") != null && getGlobalMap().get("contactview") instanceof ContactListUIItf )
			{
				((ContactListUIItf)getGlobalMap().get("contactview")).changeListOnly();
			}
		} finally {
			userListLock.unlock();
		}
	return found;
    }
	public Map<String, Object> getGlobalMap() {
		return global_varsMap;
	}
	/**
	 * Sets every entry to 1 and leaves offlineList untouched.
	 */
	public void setAllContactOffline()
    {
    	userListLock.lock();
    	try {
    		for(int i=0;i<userListResult.size();i++)
    			userListResult.get(i).setUser_online(1);
    	} finally{
			userListLock.unlock();
		}
    }
	/**
	 * Debounces: each call increments offlineTimercount and posts a message with that number after
	 * offlineByMethod ms, and the handler acts only when the number is still current. For example,
	 * calls at 0 and 500 ms with 1000 post 1 and 2; message 1 is ignored at 1000 ms and message 2
	 * applies at 1500 ms.
	 */
	public void setOfflineTimer(int offlineByMethod)
	{
		if(offlinetimer==null)
		{
			offlineTimercount = 0;
			offlinetimer = new Handler( context.getMainLooper() ) {

				@Override
				public void handleMessage(Message msg) {
					if(msg.what == offlineTimercount)
					{
						// Both locks are held, so an id added meanwhile is not cleared unapplied and
						// the friend list is not changed while it is walked.
						offlineLock.lock();
						userListLock.lock();
						try {
						if(offlineList.size()>0)
						{
							Iterator<String> it = offlineList.iterator();
							while(it.hasNext())
							{
								String fid = it.next();
								for(FriendInfo curinfo : userListResult)
				        		{
				        			// Every id added through addOfflineList must parse as a long
				        			// here, or handleMessage throws.
				        			if(curinfo.getFriend_id() == Long.parseLong(fid) )
				        			{
				        				curinfo.setUser_online(1);
				        			}
				        		}
							}
							// Cleared only after every pending id has been applied.
							offlineList.clear();
						}
						} finally {
							userListLock.unlock();
							offlineLock.unlock();
						}
						if (getGlobalMap().get("contactview") != null && getGlobalMap().get("contactview") instanceof ContactListUIItf )
						{
							((ContactListUIItf)getGlobalMap().get("contactview")).changeListOnly();
						}
					}
				}
				
			};
		}
		offlineTimercount++;
		offlinetimer.sendEmptyMessageDelayed(offlineTimercount, offlineByMethod);
	}

    /**
     * The user is persisted before its ICE servers are rewritten, and the passed object itself is
     * changed: each server is replaced by one whose username and password have gone through
     * Tea.encrypt. A null user is persisted and clears the cache.
     */
    public void setUserMe(UserInfo user) {
		SdkPreferenceUtil.getInstance().saveUserMe(user);
		if(user!=null){
            LinkedList<IceServer> lstIceServer = user.getIceServers();
            LinkedList<IceServer> lstIceServer_update = new LinkedList<>();
            for (IceServer iceServer : lstIceServer) {
                IceServer encrypted = new IceServer(iceServer.getUri(), Tea.encrypt(iceServer.getUsername()), Tea.encrypt(iceServer.password));
                lstIceServer_update.add(encrypted);
            }
            user.setIceServers(lstIceServer_update);
        }
		user_Me = user;
    }
	/**
	 * Loads from preferences once while the cache is null and applies the same ICE server rewrite;
	 * later calls return the cached object unchanged.
	 */
	public UserInfo getUserMe()
    {
		if(user_Me==null){
			user_Me = SdkPreferenceUtil.getInstance().getUserMe();
			if(user_Me!=null){
                LinkedList<IceServer> lstIceServer = user_Me.getIceServers();
                LinkedList<IceServer> lstIceServer_update = new LinkedList<>();
                for (IceServer iceServer : lstIceServer) {
                    IceServer encrypted = new IceServer(iceServer.getUri(), Tea.encrypt(iceServer.getUsername()), Tea.encrypt(iceServer.password));
                    lstIceServer_update.add(encrypted);
                }
                user_Me.setIceServers(lstIceServer_update);
            }
		}
		return user_Me;
    }
	public void setGlobal_message(Handler global_message) {
		this.global_message = global_message;
	}
	public Handler getGlobal_message() {
		return global_message;
	}
}
