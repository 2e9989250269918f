package com.lanritec.PegaTag;

import android.os.Environment;

/**
 * Folders of the profile database and the profile images (absolute, no trailing slash;
 * callers create them).
 */
public class Constant {

    /**
     * Resolved once when the class loads, so later changes to external storage are not picked up.
     */
    private static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PegaTag";
    public static final String profileDBPath = rootPath + "/profile";
    public static final String profileImagePath = rootPath + "/image";
}
