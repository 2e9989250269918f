/*
 * Describes a sync folder by name, path, optional path ID and type. Its parent is given either as
 * an object link (parentFolder) or as a string (folderParent). Each constructor fills only one of
 * these two parent forms; the other stays null.
 */
package com.lanritec.PegaTag.utils;

import java.io.Serializable;

public class FileSyncFolder implements Serializable {

    /**
     * These differ from FileSyncHost.LOCAL = 0 and REMOTE = 1, so the two sets of values must not
     * be mixed.
     */
    protected static final int LOCAL = 1;
    protected static final int REMOTE = 2;

    protected int folderID; // Sync Folder ID
    protected int profileID; // Host profile ID
    public String folderName; // Sync Folder Name
    public String folderPath; // Sync Folder Path
    public String folderParent;
    public String folderPathID;
    public int folderType; // Sync Folder Type

    public FileSyncFolder parentFolder;

    public FileSyncFolder() {

    }

    /**
     * Leaves folderParent null.
     */
    public  FileSyncFolder(String folderName, String folderPath, String folderPathID, int folderType, FileSyncFolder parentFolder) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.folderPathID = folderPathID;
        this.folderType = folderType;
        this.parentFolder = parentFolder;
    }

    /**
     * Leaves folderPathID and parentFolder null.
     */
    public FileSyncFolder(String folderName, String folderPath, int folderType, String folderParent) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.folderType = folderType;
        this.folderParent = folderParent;
    }
}
