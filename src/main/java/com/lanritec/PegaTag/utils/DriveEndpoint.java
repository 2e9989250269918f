package com.lanritec.PegaTag.utils;

import com.google.api.services.drive.Drive;

/**
 * Root URL of the Google Drive service used by every Drive client of the app.
 * Set the system property "gdrive.rootUrl" to reach another server (e.g. a local one);
 * unset, Google's default root URL is used.
 */
public class DriveEndpoint {

    public static String rootUrl() {
        // Read on every call, so the property can be set after the class has loaded.
        return System.getProperty("gdrive.rootUrl", Drive.DEFAULT_ROOT_URL);
    }
}
