/*
 * Builds a DeviceInfo from a service's cached description XML and, for the older register schemes,
 * one extra HTTP request. The IRCC controlURL is required and is made absolute against the
 * service's IP address. A TV whose XML mentions X_ScalarWebAPI is finished at that point.
 * Otherwise mode starts at 1 and, where the XML names an action list URL, that list is fetched and
 * the register action's mode and url attributes overwrite the defaults; every failure surfaces as
 * AppException.
 */
package util;

import com.connectsdk.service.config.ServiceDescription;
import com.evvetia.tv.remote.control.sonysmart.ui.main.sony.AppException;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ssdp.SsdpDiscovery;

/**
 * What pairing needs from a TV's UPnP description: its IRCC control URL, its address, and how it
 * registers a client. Mode 4 is a TV with the ScalarWebAPI (JSON) interface; modes 1 to 3 are the
 * older schemes that the register action of the TV's CERS action list names.
 */
public class DeviceInfo {

    /**
     * DOTALL with the lazy .*? takes the first controlURL after the IRCC serviceType, across line
     * breaks.
     */
    private static final Pattern IRCC_CONTROL_URL = Pattern.compile(
            "<serviceType>urn:schemas-sony-com:service:IRCC:1</serviceType>.*?<controlURL>([^<]*)</controlURL>",
            Pattern.DOTALL);
    private static final Pattern REGISTER_ACTION = Pattern.compile("<action\\s+name=\"register\"[^>]*>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public String irccUrl;
    public String ipAddress;
    public int mode;
    /** Null when the TV names none. */
    public String registerUrl;

    public static DeviceInfo from(ServiceDescription service) throws AppException {
        String xml = service.getLocationXML();
        Matcher control = xml == null ? null : IRCC_CONTROL_URL.matcher(xml);
        if (control == null || !control.find()) {
            throw new AppException("The TV has no IRCC interface: " + service.getFriendlyName());
        }
        DeviceInfo info = new DeviceInfo();
        info.ipAddress = service.getIpAddress();
        String controlUrl = control.group(1).trim();
        info.irccUrl = controlUrl.startsWith("http") ? controlUrl
                : "http://" + info.ipAddress + (controlUrl.startsWith("/") ? "" : "/") + controlUrl;

        if (xml.contains("X_ScalarWebAPI")) {
            info.mode = 4;
            return info;
        }

        // Stays 1 when no action list is named, or the list has no register action or no mode
        // attribute.
        info.mode = 1;
        String actionListUrl = SsdpDiscovery.tag(xml, "X_CERS_ActionList_URL");
        if (actionListUrl != null) {
            try {
                Matcher register = REGISTER_ACTION.matcher(SsdpDiscovery.fetch(new URL(actionListUrl)));
                if (register.find()) {
                    Matcher attribute = ATTRIBUTE.matcher(register.group());
                    while (attribute.find()) {
                        if ("mode".equals(attribute.group(1))) {
                            // A mode that is not a number becomes the AppException below.
                            info.mode = Integer.parseInt(attribute.group(2));
                        } else if ("url".equals(attribute.group(1))) {
                            info.registerUrl = attribute.group(2);
                        }
                    }
                }
            } catch (IOException | NumberFormatException e) {
                throw new AppException("The TV's action list cannot be read: " + e.getMessage());
            }
        }
        return info;
    }
}
