/*
 * Holds one saved TV's fields and converts them to and from the text of a JSON object. serialize
 * writes each field under its own name, and create reads the same names back, defaulting to null,
 * 0 or false. A text written by serialize therefore gives back the same fields. getHash gives the
 * preferences key the text is saved under, and MainActivity and WidgetCommandService read devices
 * through create with that key.
 */
package com.evvetia.tv.remote.control.sonysmart.ui.main;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved TV. It is stored in the default preferences under getHash() as the text serialize()
 * gives, and read back with create().
 */
public class Device {

    private String uuid;
    private String friendlyName;
    private String ipAddress;
    private String irccUrl;
    private String register;
    private String mac;
    private String deviceMac;
    private String cookie;
    private String expires;
    private int mode;
    private boolean shared;
    private boolean paired;

    /**
     * Never null: no text, or text that is not a saved device, gives an empty device.
     */
    public static Device create(String serialized) {
        // Starts empty: every string is null, mode is 0 and both flags are false.
        Device device = new Device();
        if (serialized == null) {
            return device;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            device.uuid = json.optString("uuid", null);
            device.friendlyName = json.optString("friendlyName", null);
            device.ipAddress = json.optString("ipAddress", null);
            device.irccUrl = json.optString("irccUrl", null);
            device.register = json.optString("register", null);
            device.mac = json.optString("mac", null);
            device.deviceMac = json.optString("deviceMac", null);
            device.cookie = json.optString("cookie", null);
            device.expires = json.optString("expires", null);
            device.mode = json.optInt("mode", 0);
            device.shared = json.optBoolean("shared", false);
            device.paired = json.optBoolean("paired", false);
        } catch (JSONException e) {
            return new Device();
        }
        return device;
    }

    public String serialize() {
        try {
            // With Android's org.json, put with a null value removes the name, so null fields are
            // left out and create reads them back as null.
            return new JSONObject()
                    .put("uuid", uuid)
                    .put("friendlyName", friendlyName)
                    .put("ipAddress", ipAddress)
                    .put("irccUrl", irccUrl)
                    .put("register", register)
                    .put("mac", mac)
                    .put("deviceMac", deviceMac)
                    .put("cookie", cookie)
                    .put("expires", expires)
                    .put("mode", mode)
                    .put("shared", shared)
                    .put("paired", paired)
                    .toString();
        } catch (JSONException e) {
            // The checked exception becomes an unchecked one so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key the device is stored under; it depends on the UUID alone, so it stays the same
     * while the other fields change.
     */
    public String getHash() {
        // String.valueOf turns a null UUID into "null", so every device without a UUID gets the
        // same key. For UUID "abc", hashCode is 96354, hex 17862, giving "device_17862".
        return "device_" + Integer.toHexString(String.valueOf(uuid).hashCode());
    }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getIrccUrl() { return irccUrl; }
    public void setIrccUrl(String irccUrl) { this.irccUrl = irccUrl; }
    public String getRegister() { return register; }
    public void setRegister(String register) { this.register = register; }
    /** The phone's Wi-Fi MAC, sent in the device-id headers. */
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    /** The TV's own MAC, for Wake-on-LAN. */
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }
    public String getCookie() { return cookie; }
    public void setCookie(String cookie) { this.cookie = cookie; }
    public String getExpires() { return expires; }
    public void setExpires(String expires) { this.expires = expires; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public boolean isShared() { return shared; }
    public void setShared(boolean shared) { this.shared = shared; }
    public boolean isPaired() { return paired; }
    public void setPaired(boolean paired) { this.paired = paired; }

    @Override
    public String toString() {
        // Null fields print as "null".
        return friendlyName + " (" + ipAddress + ")";
    }
}
