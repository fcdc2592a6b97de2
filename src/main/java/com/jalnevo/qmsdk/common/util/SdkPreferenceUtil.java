/*
 * Wraps PreferenceUtil with named getters and setters for settings, login state, the stored user
 * and friend objects, and version numbers, supplying a default for every read. Each method goes
 * straight to PreferenceUtil.getInstance(), so this class keeps no state of its own. Objects are
 * stored as JSON strings and read back through JsonUtils. Version numbers found in string form are
 * converted to ints on read.
 */
package com.jalnevo.qmsdk.common.util;

import android.util.Log;

import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.PreferenceUtil;

/**
 * xml存储封装
 * */
public class SdkPreferenceUtil {

    private static SdkPreferenceUtil preferenceSdk = null;
    private static final String IS_LOGIN="loginstaus";//登录状态
    private static final String IS_GOTOTEST="isgototest";//父母管理
    private static final String USER_NOTIFY="usernotify";//用户信息
    private static final String SWITCHTIME="switchTime";//切换时间
    private static final String PASSWORD="password";//保存的密码
    private static final String IS_SAVE_PWD="isSavePwd";//是否保存密码
    private static final String EXCEPTION_ISOPEN="exceptionIsOpen";//异常监控是否开启
    private static final String EXCEPTION_STARTTIME="startTime";//异常监控开始时间
    private static final String EXCEPTION_ENDTIME="endTime";//异常监控结束时间
    private static final String EXCEPTION_TIMENUM="timesNum";//异常监控次数
    private static final String SOMEONE_COUNT="someoneCount";//电话叫醒用户数
    /**
     * Default for getExceptionTimesNum when no count is stored.
     */
    private static final int MONITORING_NUMBER=2;

    public SdkPreferenceUtil() {

    }

    public static SdkPreferenceUtil getInstance(){
        // Created lazily on first call. The class has no instance fields, so all instances behave
        // the same.
        if(preferenceSdk==null){
            preferenceSdk=new SdkPreferenceUtil();
        }
        return preferenceSdk;
    }

    //设置被叫醒用户数
    public void setSomeoneCount(int count){
        PreferenceUtil.getInstance().setInt(SOMEONE_COUNT, count);
    }

    //获取用户被叫醒用户数
    public int getSomeoneCount(){
        // Returns 0 when the count was never set.
        return PreferenceUtil.getInstance().getInt(SOMEONE_COUNT,0);
    }

    //清除所有sharePreference配置信息
    public void clearSharePreference(){
        PreferenceUtil.getInstance().clearSharePreference();
    }

    //设置异常监测的开始时间
    public void setExceptionStartTime(long startTime){
        PreferenceUtil.getInstance().setLong(EXCEPTION_STARTTIME,startTime);
    }

    //异常监测是否开启
    public void setExceptionIsOpen(boolean isOpen){
        PreferenceUtil.getInstance().setBoolean(EXCEPTION_ISOPEN,isOpen);
    }

    //获取异常检查是否开启
    public boolean getExceptionIsOpen(){
        return PreferenceUtil.getInstance().getBoolean(EXCEPTION_ISOPEN,false);
    }

    //获取异常监测的开始时间
    public long getExceptionStartTime() {
        // Returns 0 when no start time was stored.
        return PreferenceUtil.getInstance().getLong(EXCEPTION_STARTTIME, 0);
    }

    //设置异常监测的结束时间
    public void setExceptionEndTime(long endTime) {
        PreferenceUtil.getInstance().setLong(EXCEPTION_ENDTIME, endTime);
    }

    //获取异常监测结束的时间
    public long getExceptionEndTime() {
        return PreferenceUtil.getInstance().getLong(EXCEPTION_ENDTIME, 0);
    }

    //获取判定监测次数
    public int getExceptionTimesNum() {
        // Returns MONITORING_NUMBER until a count is set.
        return PreferenceUtil.getInstance().getInt(EXCEPTION_TIMENUM, MONITORING_NUMBER);
    }

    //设置监测次数
    public void setExceptionTimesNum(int timesNum) {
        PreferenceUtil.getInstance().setInt(EXCEPTION_TIMENUM, timesNum);
    }

    //获取监测个师否弹出
    public boolean getIsGotoTest() {
        return PreferenceUtil.getInstance().getBoolean(IS_GOTOTEST, false);
    }

    //设置监测是否弹出
    public void setIsGotoTest(boolean is) {
        PreferenceUtil.getInstance().setBoolean(IS_GOTOTEST, is);
    }

    //获取登录是都成功
    public boolean getIsLogin() {
        return PreferenceUtil.getInstance().getBoolean(IS_LOGIN, false);
    }

    //设置登录是否成功
    public void setIsLogin(boolean is) {
        PreferenceUtil.getInstance().setBoolean(IS_LOGIN, is);
        if(!is) {
            // Logging out also removes the stored user, so getUserMe then returns null.
            saveUserMe(null);
        }
    }

    //获取监测轮循时间
    public int getSwitchTime() {
        // Stored in milliseconds and returned in whole seconds: the default 5000 gives 5, and a
        // stored 2500 gives 2.
        return PreferenceUtil.getInstance().getInt(SWITCHTIME,5*1000)/1000;
    }

    //设置监测轮循时间
    public void setSwitchTime(int time) {
        // Takes seconds and stores milliseconds, so 3 is saved as 3000.
        PreferenceUtil.getInstance().setInt(SWITCHTIME,time*1000);
    }

    //获取密码
    public String getPassword() {
        return PreferenceUtil.getInstance().getString(PASSWORD,"");
    }

    //设置密码
    public void SetPassword(String password){
        // PASSWORD is "password", the same key setPassword writes, so either setter changes the
        // same value.
        PreferenceUtil.getInstance().setString(PASSWORD,password);
    }

    //获取是否保存密码
    public boolean IsSavePwd(){
        return PreferenceUtil.getInstance().getBoolean(IS_SAVE_PWD,false);
    }

    //设定是否保存密码
    public  void SetIsSavePwd(Boolean isSavePwd){
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        PreferenceUtil.getInstance().setBoolean(IS_SAVE_PWD,isSavePwd);
    }

    //获取时间
    public String getTime(String key) {
        // Reads any key the caller names as a string, with an empty default.
        return PreferenceUtil.getInstance().getString(key,"");
    }

    //获取devid
    public String getDevID() {
        return PreferenceUtil.getInstance().getString("devid","");
    }

    //Set ID
    public void setDevID(String devid) {
        PreferenceUtil.getInstance().setString("devid",devid);
    }

    //获取请求绑定Identify ID
    public String getIdentity() {
        return PreferenceUtil.getInstance().getString("identity","");
    }

    //获取Type
    public int getType() {
        return PreferenceUtil.getInstance().getInt("type",0);
    }

    //设置Type
    public void setType(int type) {
        PreferenceUtil.getInstance().setInt("type",type);
    }

    //获取是否自动接听
    public boolean getAutoanswer() {
        // Auto-answer, its count of 3, and call ringing are all on by default until they are set.
        return PreferenceUtil.getInstance().getBoolean("autoanswer",true);
    }

    //获取自动接听数值
    public int getAutoanswernum() {
        return PreferenceUtil.getInstance().getInt("autoanswernum",3);
    }

    //获取来电是否响铃
    public boolean getCallringring() {
        return PreferenceUtil.getInstance().getBoolean("callringing",true);
    }

    public void setIdentify(String Identify){
        // Writes the "identity" key that getIdentity reads.
        PreferenceUtil.getInstance().setString("identity",Identify);
    }

    //设置密码
    public void setPassword(String password){
        PreferenceUtil.getInstance().setString("password",password);
    }

    //获取管理密码
    public String getManagerCode() {
        return PreferenceUtil.getInstance().getString("managercode","");
    }

    //设置管理密码
    public void setManagerCode(String managerCode){
        PreferenceUtil.getInstance().setString("managercode",managerCode);
    }

    //设置自动接听数值
    public void setAutoanswernum(int num){
        PreferenceUtil.getInstance().setInt("autoanswernum",num);
    }

    //设置来电是否响铃
    public void setCallringring(boolean open){
        PreferenceUtil.getInstance().setBoolean("callringing",open);
    }

    //设置是否自动接听
    public void setAutoanswer(boolean open){
        PreferenceUtil.getInstance().setBoolean("autoanswer",open);
    }

    //获取列表好友
    public String getFriendlist() {
        return PreferenceUtil.getInstance().getString("friendlst","");
    }

    //设置列表好友
    public void setFriendlst(String lst){
        PreferenceUtil.getInstance().setString("friendlst",lst);
    }

    /**
     * 保存我选中的好友,作为下次启动时，我打开的页面
     * @param selfIdentify 好友信息
     * **/
    public void saveSelFriend(FriendInfo selfIdentify){
        if (selfIdentify==null){
            // Passing null removes the saved friend, so getSelFriend then returns null.
            PreferenceUtil.getInstance().remove("selfriend");
        }else {
            PreferenceUtil.getInstance().setString("selfriend",JsonUtils.objectToJson(selfIdentify));
        }
    }

    /**
     * 获取我选中的好友对象
     */
    public FriendInfo getSelFriend(){
        String json = PreferenceUtil.getInstance().getString("selfriend","");
        if(json.isEmpty()){
            return null;
        }else{
            // Unlike getUserMe, a failure to parse here is not caught and reaches the caller.
            return (FriendInfo)JsonUtils.jsonToBean(json,FriendInfo.class);
        }
    }

    /**
     * 保存我的个人信息
     * @param userInfo userInfo
     * **/
    public void saveUserMe(UserInfo userInfo){
        if (userInfo==null){
            PreferenceUtil.getInstance().remove("userme");
        }else {
            // Stored as JSON and read back by getUserMe.
            PreferenceUtil.getInstance().setString("userme",JsonUtils.objectToJson(userInfo));
        }
    }
    public UserInfo getUserMe(){
        String json = PreferenceUtil.getInstance().getString("userme","");
        // Logs the stored JSON under the tag "sub" on every read.
        Log.e("sub","getUserMe="+json);
        // An empty value means no saved user. Unreadable JSON also returns null instead of
        // throwing.
        if(json.isEmpty()||json.equals("")){
            return null;
        }else{
            try {
                return (UserInfo)JsonUtils.jsonToBean(json,UserInfo.class);
            }catch (Exception e){
                return  null;
            }
        }
    }

    //获取是否第一次开启
    public boolean getIsFirstStart() {
        // True until setFirstStart stores another value.
        return PreferenceUtil.getInstance().getBoolean("firststart",true);
    }

    //设置是否开启
    public void setFirstStart(boolean fs) {
        PreferenceUtil.getInstance().setBoolean("firststart",fs);
    }

    //删除蓝牙macd地址
    public void removeBluetoothMac(){
        PreferenceUtil.getInstance().remove("bluetoothMac");
    }

    //获取版本编号1
    public int getVersionNum1() {
        int versionNum1 = 0;
        try {
            // If getInt throws, the value is read again as a string, so "12" gives 12. The key is
            // then rewritten as an int, and later reads take the first path. A non-numeric string
            // makes Integer.valueOf throw out of this method.
            versionNum1 = PreferenceUtil.getInstance().getInt("VersionNum1",0);
        } catch (Exception e) {
            e.printStackTrace();
            versionNum1 = Integer.valueOf(PreferenceUtil.getInstance().getString("VersionNum1","0"));
            PreferenceUtil.getInstance().remove("VersionNum1");
            PreferenceUtil.getInstance().setInt("VersionNum1",versionNum1);
        }
        return versionNum1;
    }

    //获取版本编号2
    public int getVersionNum2() {
        int versionNum2 = 0;
        try {
            // Applies the same string-to-int conversion as getVersionNum1 to the VersionNum2 key.
            versionNum2 = PreferenceUtil.getInstance().getInt("VersionNum2",0);
        } catch (Exception e) {
            e.printStackTrace();
            versionNum2 = Integer.valueOf(PreferenceUtil.getInstance().getString("VersionNum2","0"));
            PreferenceUtil.getInstance().remove("VersionNum2");
            PreferenceUtil.getInstance().setInt("VersionNum2",versionNum2);
        }
        return versionNum2;
    }

    //存储版本编号1
    public void setVersionNum1(int versionNum1) {
        PreferenceUtil.getInstance().setInt("VersionNum1",versionNum1);
    }

    //存储版本编号2
    public void setVersionNum2(int versionNum2) {
        PreferenceUtil.getInstance().setInt("VersionNum2",versionNum2);
    }

    //设置退出是否正常
    public void setExitNormal(boolean isNormal) {
        PreferenceUtil.getInstance().setBoolean("exitNormal",isNormal);
    }

    //获取退出是否正常
    public boolean getExitNormal() {
        // Defaults to true, so a missing value counts as a normal exit.
        return PreferenceUtil.getInstance().getBoolean("exitNormal",true);
    }

    //获取蓝牙地址
    public String getBluetoothMac(){
        return PreferenceUtil.getInstance().getString("bluetoothMac","");
    }

    //设置蓝牙地址
    public void  setBluetoothMac(String mac){
        PreferenceUtil.getInstance().setString("bluetoothMac",mac);
    }

    //设置蓝牙sn
    public void setDevSN(String sn){
        PreferenceUtil.getInstance().setString("sn",sn);
    }

    //获取蓝牙sn
    public String getDevSN() {
        return PreferenceUtil.getInstance().getString("sn","");
    }

    //获取字符串
    public String getString(String key,String defaultString){
        // Generic accessor for keys with no named method, such as "qzzf", which PingUtil reads.
        return PreferenceUtil.getInstance().getString(key,defaultString);
    }

    //删除指定key
    public void remove(String code) {
        // Removes any key by name, whichever method wrote it.
        PreferenceUtil.getInstance().remove(code);
    }

    //设置字符串
    public void setString(String key,String values){
        PreferenceUtil.getInstance().setString(key,values);
    }

    //获取布尔值
    public boolean getBoolean(String key,boolean b){
        return PreferenceUtil.getInstance().getBoolean(key,b);
    }

    //设置布尔值
    public  void setBoolean(String key,boolean b){
        PreferenceUtil.getInstance().setBoolean(key,b);
    }
}
