package config;

public class Constants {

    /** Text that a Sony TV's UPnP description XML holds (its IRCC service type). */
    public static final String SONY_MARKER = "urn:schemas-sony-com:service:IRCC:1";

    public static final String CLIENT_NAME = "SonyTvRemote";

    public static final String USER_AGENT = "MediaRemote/" + CLIENT_NAME;

    /** Header names that Sony's IRCC and register interfaces read. */
    public static final String DEVICE_INFO_HEADER = "X-CERS-DEVICE-INFO";
    public static final String DEVICE_ID_HEADER = "X-CERS-DEVICE-ID";

    /** Fragment argument: search for a TV as soon as the remote opens. */
    public static final String ARG_SEARCH = "search";

    /** Class name of the fragment on screen. */
    public static String currentFragment;
}
