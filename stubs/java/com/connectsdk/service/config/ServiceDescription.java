// STAND-IN for Connect SDK's ServiceDescription, which no registry serves: a small replacement
// with the members this project calls. It holds what an SSDP search learned of one service.
package com.connectsdk.service.config;

public class ServiceDescription {

    private String uuid;
    private String friendlyName;
    private String modelName;
    private String modelDescription;
    private String manufacturer;
    private String ipAddress;
    private String locationXML;

    public String getUUID() { return uuid; }
    public void setUUID(String uuid) { this.uuid = uuid; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getModelDescription() { return modelDescription; }
    public void setModelDescription(String modelDescription) { this.modelDescription = modelDescription; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    /** The text of the description XML found at the service's LOCATION. */
    public String getLocationXML() { return locationXML; }
    public void setLocationXML(String locationXML) { this.locationXML = locationXML; }
}
