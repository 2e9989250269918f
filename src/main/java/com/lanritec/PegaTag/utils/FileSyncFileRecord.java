package com.lanritec.PegaTag.utils;

import java.io.Serializable;

/**
 * Serializable entry tying a file name and directory to a host profile, with a record time and an
 * int type.
 */
public class FileSyncFileRecord implements Serializable {

    // Sync File
    public int fileID; // Sync File ID
    public int profileID; // Host profile ID

    public String fileName; // File Name
    public String dirPath; // File local Path
    public long recordDate;
    public int type;


    public FileSyncFileRecord() {

    }

    /**
     * fileID is not taken here, so it stays 0 until set elsewhere.
     */
    public FileSyncFileRecord(int profileID, String fileName, String dirPath, long recordDate, int type) {
        this.profileID = profileID;
        this.fileName = fileName;
        this.dirPath = dirPath;
        this.recordDate = recordDate;
        this.type = type;
    }
}
