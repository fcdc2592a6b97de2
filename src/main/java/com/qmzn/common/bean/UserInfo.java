/*
 * The logged-in user as the login reply sends it (LoginResult.user[0]) and as it is kept in the
 * preferences: ids, names, own topic, MQTT broker address, image server and ICE servers.
 */
package com.qmzn.common.bean;

import com.qmzn.common.IceServer;

import java.util.LinkedList;

/**
 * Unlike FriendInfo, it has no clone method, so everyone holding the same instance sees every
 * change, including changes to its iceServers list.
 */
public class UserInfo {

    /**
     * This field, the names, tel, type, topic_tome, image_server_ip, user_photo and
     * service_provider_flag have no setters here. They keep what a field-level reader wrote, or
     * null or 0.
     */
    private long id;
    private String user_name;
    private String user_tel;
    private int user_type;
    private String topic_tome;
    /**
     * The broker address and port have setters, so they can be replaced after the object is built.
     * The getters then return the replaced values.
     */
    private String mqtt_rsa_server_ip;
    private int mqtt_rsa_port;
    private String image_server_ip;
    // 回复中没有 iceServers 时保持空表
    private LinkedList<IceServer> iceServers = new LinkedList<IceServer>();
    private int user_online;
    private String user_photo;
    private int service_provider_flag;

    public long getId() {
        return id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public int getUser_type() {
        return user_type;
    }

    public String getTopic_tome() {
        return topic_tome;
    }

    public String getMqtt_rsa_server_ip() {
        return mqtt_rsa_server_ip;
    }

    public void setMqtt_rsa_server_ip(String mqtt_rsa_server_ip) {
        this.mqtt_rsa_server_ip = mqtt_rsa_server_ip;
    }

    public int getMqtt_rsa_port() {
        return mqtt_rsa_port;
    }

    public void setMqtt_rsa_port(int mqtt_rsa_port) {
        this.mqtt_rsa_port = mqtt_rsa_port;
    }

    public String getImage_server_ip() {
        return image_server_ip;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it changes this user's own
     * list.
     */
    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * Stores the given reference as it is. Passing null drops the default empty list, and
     * getIceServers then returns null.
     */
    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public int getUser_online() {
        return user_online;
    }

    public void setUser_online(int user_online) {
        this.user_online = user_online;
    }

    public String getUser_photo() {
        return user_photo;
    }

    public int getService_provider_flag() {
        return service_provider_flag;
    }
}
