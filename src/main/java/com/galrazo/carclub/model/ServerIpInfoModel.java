/*
 * Holds two server addresses as strings, ip and wsdlip, both null until the two-argument
 * constructor or the setters fill them. The IP and WSDLIP constants are those field names as
 * string keys.
 */
package com.galrazo.carclub.model;

public class ServerIpInfoModel {
    public final static String IP = "ip";// 服务器ip
    public final static String WSDLIP = "wsdlip";// Wsdl的ip

    private String ip = null;
    private String wsdlip = null;

    public ServerIpInfoModel() {
    }

    public ServerIpInfoModel(String ip, String wsdlip) {
        this.ip = ip;
        this.wsdlip = wsdlip;
    }

    
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getWsdlip() {
        return wsdlip;
    }

    public void setWsdlip(String wsdlip) {
        this.wsdlip = wsdlip;
    }

}
