/*
 * Body of /app/login (form field logininfo, AES-encrypted JSON).
 */
package com.qmzn.common.c2s;

/**
 * It has setters but no getters, so only code that reads the fields directly gets the values out.
 */
public class LoginInfo {

    /**
     * login_type and user_type read 0 until their setters are called.
     */
    private int login_type;
    private int user_type;
    private String device_serial_num;
    private String user_pwd;
    private String user_tel;
    private String dev_id;
    private String version_name;
    private String plugin_version_name;
    private String machine_code;

    /**
     * The constructor is the only place that sets the version and machine fields. They have no
     * setters, so they stay fixed for the object's life.
     */
    public LoginInfo(String version_name, String plugin_version_name, String machine_code) {
        this.version_name = version_name;
        this.plugin_version_name = plugin_version_name;
        this.machine_code = machine_code;
    }

    public void setLogin_type(int login_type) {
        this.login_type = login_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setDevice_serial_num(String device_serial_num) {
        this.device_serial_num = device_serial_num;
    }

    public void setUser_pwd(String user_pwd) {
        this.user_pwd = user_pwd;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }
}
