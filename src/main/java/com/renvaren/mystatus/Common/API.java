package com.renvaren.mystatus.Common;

/**
 * The server's base URL, ending in "/". The server replacement in stubs/server listens on this
 * machine; the system property mystatus.server points the app elsewhere.
 */
public class API {
    public static String MainUrl = System.getProperty("mystatus.server", "http://localhost:8080/");
}
