/*
 * Stand-in for the camera maker's com.ntk.util.ParseResult, which no registry serves: the fields
 * ServiceNova's parser fills from a Novatek camera's XML answer, with only the members it calls.
 */
package com.ntk.util;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseResult {
    private String cmd;
    private String status;
    private String value;
    private String string;
    private String ssid;
    private String passphrase;
    private ArrayList<String> recIndexList;
    private ArrayList<String> recInfoList;
    private ArrayList<FileItem> fileItemList;
    private HashMap<String, String> deviceStatusMap;

    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getString() { return string; }
    public void setString(String string) { this.string = string; }
    public String getSSID() { return ssid; }
    public void setSSID(String ssid) { this.ssid = ssid; }
    public String getPASSPHRASE() { return passphrase; }
    public void setPASSPHRASE(String passphrase) { this.passphrase = passphrase; }
    public void setRecIndexList(ArrayList<String> recIndexList) { this.recIndexList = recIndexList; }
    public void setRecInfoList(ArrayList<String> recInfoList) { this.recInfoList = recInfoList; }
    public void setFileItemList(ArrayList<FileItem> fileItemList) { this.fileItemList = fileItemList; }
    public void setDeviceStatusMap(HashMap<String, String> deviceStatusMap) { this.deviceStatusMap = deviceStatusMap; }
}
