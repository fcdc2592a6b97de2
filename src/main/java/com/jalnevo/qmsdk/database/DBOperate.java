/*
 * Reads and writes rows in a local SQLite database through DBService: contact portrait paths in
 * contactinfo, call and message history in history, and reminder timers in remind. Each method
 * opens a new DBService on the given database name and runs one statement with ? placeholders, so
 * no connection or state is kept between calls. insertOrUpdateContact chooses between the private
 * insert and update helpers by first querying for the contact id. The readers map cursor columns
 * into RemoteTimer or VideoHistory objects, and getRemoteTimer picks its database from the stored
 * identity instead of taking a name.
 */
package com.jalnevo.qmsdk.database;

import android.content.Context;
import android.database.Cursor;

import com.qmzn.common.c2c.RemoteTimer;
import com.qmzn.plugincommon.VideoHistory;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class DBOperate {

	/**
	 * Returns the raw cursor from a fresh DBService; the caller owns it and must move and close
	 * it.
	 */
	public Cursor doQuery(Context ctx, String db_name, String sql, String[] selectionArgs) {

		return new DBService(ctx, db_name).query(sql, selectionArgs);
	}

	public List<RemoteTimer> getRemoteTimer(Context ctx)
	{
		// With no context nothing is opened, and null is returned rather than an empty list, so
		// callers must check for both.
		if(ctx==null)
			return null;
		// The database file name comes from the saved identity, e.g. identity "abc" opens
		// "abc.db".
		DBService dbs = new DBService(ctx, SdkPreferenceUtil.getInstance().getIdentity() + ".db");
		// SELECT * makes the reads below depend on column position, so the remind table's column
		// order must match indexes 0 to 6.
		Cursor cursor = dbs.query("SELECT * FROM remind", new String[] {});
		List<RemoteTimer> result = new ArrayList<RemoteTimer>();
		// moveToNext starts before the first row, so an empty table gives an empty list.
		while (cursor.moveToNext()) {
			RemoteTimer r = new RemoteTimer();
			r.setType(cursor.getInt(0));
			r.setMms(cursor.getString(1));
			r.setPeriod(cursor.getLong(2));
			r.setDelay(cursor.getLong(3));
			r.setWeeks(cursor.getString(4));
			r.setEnable(cursor.getString(5));
			r.setName(cursor.getString(6));
			cursor.getString(7);
			result.add(r);
		}
		cursor.close();
		return result;
	}
	/**
	 * 保存或更新联系人信息
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @param portraitfile
	 */
	public void insertOrUpdateContact(Context ctx,String db_name,String contactid,String portraitfile)
	{
		// String.valueOf turns a null contactid into the text "null", so the lookup then matches a
		// contact stored under that text.
		Cursor cursor = doQuery(ctx,db_name,"select * from contactinfo where contactid = ?",new String[]{String.valueOf(contactid)});

		// Any count above zero, including duplicate rows for one id, goes to update, which
		// rewrites the portrait on every matching row.
		if(cursor.getCount() == 0)
			addContact(ctx,db_name,contactid,portraitfile);
		else
			updateContactById(ctx,db_name,contactid,portraitfile);
		cursor.close();
	}
	/**
	 * 获得头像文件
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @return
	 */
	public String getPortraitFileById(Context ctx,String db_name,String contactid)
	{
		// Empty string is returned when no row matches, so callers cannot tell a missing contact
		// from a stored empty path.
		String portraitfile = "";
		Cursor cursor = doQuery(ctx,db_name,"select * from contactinfo where contactid = ?",new String[]{String.valueOf(contactid)});

		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// Read by column name, so column order does not matter; with duplicate rows only the
			// first row's value is returned.
			portraitfile = cursor.getString(cursor.getColumnIndex("portraitfile"));
		}
		cursor.close();
		return portraitfile;
	}
	/**
	 * 保存联系人信息
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @param portraitfile
	 */
	private void addContact(Context ctx,String db_name,String contactid,String portraitfile)
	{
		DBService dbs = new DBService(ctx,db_name);
		
		// Values bind in placeholder order: contactid, then portraitfile.
		dbs.execSQL("insert into contactinfo("
					+ "contactid,portraitfile)"
					+ " values(?,?)",
					new Object[]{
						contactid,
						portraitfile
					});
	}
	/**
	 * 根据ID更新联系人信息
	 *
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @param portraitfile
	 */
	private void updateContactById(Context ctx,String db_name,String contactid,String portraitfile) {
		DBService dbs = new DBService(ctx,db_name);
		
		// The array order is portraitfile then contactid, matching the SET placeholder before the
		// WHERE one.
		dbs.execSQL("update contactinfo set portraitfile=? where contactid=?",
				new Object[]{
					portraitfile,
					contactid
				});
	}

	public void deleteContact(Context ctx,String db_name,String contactid)
	{
		DBService dbs = new DBService(ctx,db_name);
		
		// Removes every contactinfo row with this id; the statement does not touch the history
		// table.
		dbs.execSQL("delete from contactinfo where contactid=?",
				new Object[]{contactid});
	}

	/**
	 * 获取历史记录
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @return
	 */
	public List<VideoHistory> getHistoryById(Context ctx,String db_name,String contactid)
	{
		List<VideoHistory> historylist = new ArrayList<VideoHistory>();
		// Rows come back sorted by the stored time values, highest first.
		Cursor cursor = doQuery(ctx,db_name,"select * from history"
								+ " where contactid=? order by time desc ",new String[]{String.valueOf(contactid)});
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				String time = cursor.getString(cursor.getColumnIndex("time"));
				int duration = cursor.getInt(cursor.getColumnIndex("duration"));
				String videomessagefile = cursor.getString(cursor.getColumnIndex("videomessagefile"));
				int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
				String msg_content = cursor.getString(cursor.getColumnIndex("msg_content"));
				int isownerfirst = cursor.getInt(cursor.getColumnIndex("isownerfirst"));
				int isvideomessage = cursor.getInt(cursor.getColumnIndex("isvideomessage"));
				int readflag = cursor.getInt(cursor.getColumnIndex("readflag"));
				
				VideoHistory history = new VideoHistory();
				// contactid is taken from the argument rather than the row, since the WHERE clause
				// makes them equal.
				history.setContactid(contactid);
				history.setTime(time);
				history.setDuration(duration);
				history.setVideomessagefile(videomessagefile);
				history.setMsg_type(msg_type);
				history.setIsownerfirst(isownerfirst);
				history.setIsvideomessage(isvideomessage);
				history.setReadflag(readflag);
				history.setMsg_content(msg_content);
				
				historylist.add(history);
				// Advancing after the row is used lets isAfterLast end the loop once the last row
				// has been read.
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return historylist;
	}
	/**
	 * 新增一个历史记录
	 * @param ctx
	 * @param db_name
	 * @param history
	 */
	public void addHistory(Context ctx,String db_name,VideoHistory history)
	{
		DBService dbs = new DBService(ctx,db_name);
		// Nine placeholders bound in order; the Object array must stay aligned with the column
		// list.
		dbs.execSQL("insert into history("
				+ "contactid,time,duration,"
				+ "videomessagefile,msg_type,msg_content,"
				+ "isownerfirst,isvideomessage,readflag)"
				+ " values(?,?,?,?,?,?,?,?,?)",
				new Object[]{
						history.getContactid(),
						history.getTime(),
						history.getDuration(),
						history.getVideomessagefile(),
						history.getMsg_type(),
						history.getMsg_content(),
						history.getIsownerfirst(),
						history.getIsvideomessage(),
						history.getReadflag()
					});
	}
	/**
	 * 设置已读标志
	 * @param ctx
	 * @param db_name
	 * @param contactid
	 * @param time
	 */
	public void setHistoryRead(Context ctx,String db_name,String contactid,String time)
	{
		DBService dbs = new DBService(ctx,db_name);
		
		// Sets readflag to 1 on rows matching both contact and time; two entries with the same
		// time for one contact are both marked.
		dbs.execSQL("update history set readflag=? where contactid=? and time=?",
				new Object[]{1,contactid,time});
	}
}
