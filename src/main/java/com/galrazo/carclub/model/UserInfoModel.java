/*
 * Mutable holder for a signed-in user's session: login name and password, auth token, uid, eid,
 * expiry string, three server addresses and a Contacts object. The string constants give a key
 * name for each stored string field, spelled in the same camel case as the fields. Nothing here
 * validates or derives values; each accessor reads or writes its field directly.
 */
package com.galrazo.carclub.model;

public class UserInfoModel {
    public final static String NAME = "name";
    public final static String PASSWORD = "passWord";
    public final static String AUTH_TOKEN = "authToken";
    public final static String UID = "uid";
    public final static String EID = "eid";
    public final static String EXPIRES = "expires";
    public final static String MQTT_IP = "mqttIp";
    public final static String OFFLINE_IP = "offlineIp";
    /**
     * There is one key per string field, nine in all; the user field has no key.
     */
    public final static String UPDATE_IP = "updateIp";


    private String name;
    private String passWord;
    private String authToken;
    private String uid;
    private String eid;
    /**
     * Kept as a string, so any conversion to a time is left to callers.
     */
    private String expires;
    private String mqttIp = null;
    private String offlineIp = null;
    private String updateIp = null;

    private Contacts user;

    /**
     * Leaves every field null.
     */
    public UserInfoModel() {
    }

    /**
     * Sets only the credentials; token, ids, expiry, addresses and user stay null.
     */
    public UserInfoModel(String name, String passWord) {
        this.name = name;
        this.passWord = passWord;
    }

    /**
     * Sets mqttIp but neither offlineIp nor updateIp, which stay null until their setters run.
     */
    public UserInfoModel(String name, String passWord, String authToken, String uid, String eid, String expires, Contacts user, String mqttIp) {
        this.name = name;
        this.passWord = passWord;
        this.authToken = authToken;
        this.uid = uid;
        this.eid = eid;
        this.expires = expires;
        this.user = user;
        this.mqttIp = mqttIp;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUser(Contacts user) {
        this.user = user;
    }

    public Contacts getUser() {
        return user;
    }

    public String getMqttIp() {
        return mqttIp;
    }

    public void setMqttIp(String mqttIp) {
        this.mqttIp = mqttIp;
    }

    public String getOfflineIp() {
        return offlineIp;
    }

    public void setOfflineIp(String offlineIp) {
        this.offlineIp = offlineIp;
    }

    public String getUpdateIp() {
        return updateIp;
    }

    public void setUpdateIp(String updateIp) {
        this.updateIp = updateIp;
    }

}
