/*
 * Builds the server endpoint strings from one base address, which is read from the
 * lightstick.server system property with a fixed default. API calls add the api/v1/ prefix, and
 * file and skin-image locations add a downloads path.
 */
package com.gallavik.lightstick.wannaone.Base;

public class Constants {
    /**
     * Read once when the class initialises; changing the property afterwards does not alter any of
     * the URLs below, which are all built from this value.
     */
    private static final String SERVER = System.getProperty("lightstick.server", "http://api-host.example:8060/");
    public static final String API ="api/v1/";
    /**
     * For example, this yields SERVER followed by api/v1/seats/search/current.
     */
    public static final String CONCERT_SEATS_URL = SERVER + API + "seats/" + "search/current";
    public static final String FIRMWARE_STATISTICS_URL = SERVER + API + "user/update/firmwareStatistics";
    public static final String SEAT_STATISTICS_URL = SERVER + API + "user/update/seatStatistics";
    public static final String URL = SERVER + API ;
    public static final String FIRMWARE_URL = SERVER + "/downloads/" + "firmware/";
    public static final String DOWNLOAD_URL = SERVER + "/downloads/" ;
    public static final String IMAGE_BACKGROUND_URL = SERVER + "/downloads/memberskin/background/" ;
    public static final String IMAGE_PROFILE_URL = SERVER + "/downloads/memberskin/profile/" ;
    public static final String IMAGE_MAIN_BACKGROUND_URL = SERVER + "/downloads/mainskin/background/" ;
    public static final String IMAGE_MAIN_PROFILE_URL = SERVER + "/downloads/mainskin/profile/" ;


    /**
     * Plain file names with no path; they are not joined to any URL here.
     */
    public static final String CONCERT_JSON_NAME = "current.json";
    public static final String SKIN_JSON_NAME = "skin_version.json";
    public static final String MAIN_JSON_NAME = "main_version.json";


}
