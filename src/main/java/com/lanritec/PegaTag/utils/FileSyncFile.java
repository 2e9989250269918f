/*
 * Holds one synced file's data: its name, local and remote folders, modification times and sizes,
 * plus sync bookkeeping such as type, status, delete tag, transferred bytes and revision. The
 * class is Serializable. The three constructors differ only in how much state they fill. The two
 * shorter ones build a file pair from listing data. The 15-argument one rebuilds every stored
 * field except revision.
 */
package com.lanritec.PegaTag.utils;

import java.io.Serializable;

/**
 * The no-argument constructor leaves every numeric field at 0 and every String at null, so readers
 * must allow for those defaults.
 */
public class FileSyncFile implements Serializable {

    // Sync File
    public int fileID; // Sync File ID
    protected int profileID; // Host profile ID

    public String fileName; // File Name
    public String localDirPath; // Local File Path
    public String remoteDirPath; // Remote File Path
    /**
     * Protected, unlike its neighbours, so outside this package and subclasses it can only be set
     * through a constructor.
     */
    protected String remoteDirPathID;

    public long localFileDate; // Local File Last Modified Date
    public long remoteFileDate; // Remote File Last Modified Date
    public long localFileLength; // Local File Size Bytes
    public long remoteFileLength; // Remote File Size Bytes
    public int syncType; // Local File / Remote File Sync Type

    public long modifiedFileDate; // Sync File Modified Date
    public int deleteTag; // Sync File Delete Tag
    public int syncStatus; // Sync File Status
    public long fileTransferedBytes; // Sync File Transferred Bytes
    /**
     * Only the 10-argument constructor sets this; the other two leave it null.
     */
    public String revision;

    public FileSyncFile() {

    }

    /**
     * Listing constructor: fileID, profileID, syncType, modifiedFileDate, syncStatus and
     * fileTransferedBytes stay 0, and revision stays null.
     */
    public FileSyncFile(String fileName, String localDirPath, String remoteDirPath, String remoteDirPathID, long localFileDate, long remoteFileDate, long localFileLength, long remoteFileLength, int deleteTag) {
        this.fileName = fileName;
        this.localDirPath = localDirPath;
        this.remoteDirPath = remoteDirPath;
        this.remoteDirPathID = remoteDirPathID;
        this.localFileDate = localFileDate;
        this.remoteFileDate = remoteFileDate;
        this.localFileLength = localFileLength;
        this.remoteFileLength = remoteFileLength;
        this.deleteTag = deleteTag;
    }

    /**
     * Sets every field except revision, which stays null.
     */
    public FileSyncFile(int fileID, int profileID, String fileName, String localDirPath, String remoteDirPath, String remoteDirPathID, long localFileDate, long remoteFileDate, long localFileLength, long remoteFileLength, int syncType, long modifiedFileDate, int deleteTag, int syncStatus, long fileTransferedBytes) {
        this.fileID = fileID;
        this.profileID = profileID;
        this.fileName = fileName;
        this.localDirPath = localDirPath;
        this.remoteDirPath = remoteDirPath;
        this.remoteDirPathID = remoteDirPathID;
        this.localFileDate = localFileDate;
        this.remoteFileDate = remoteFileDate;
        this.localFileLength = localFileLength;
        this.remoteFileLength = remoteFileLength;
        this.syncType = syncType;
        this.modifiedFileDate = modifiedFileDate;
        this.deleteTag = deleteTag;
        this.syncStatus = syncStatus;
        this.fileTransferedBytes = fileTransferedBytes;
    }

    /**
     * Same as the 9-argument listing constructor, plus revision.
     */
    public FileSyncFile(String fileName, String localDirPath, String remoteDirPath, String remoteDirPathID, long localFileDate, long remoteFileDate, long localFileLength, long remoteFileLength, int deleteTag, String revision) {
        this.fileName = fileName;
        this.localDirPath = localDirPath;
        this.remoteDirPath = remoteDirPath;
        this.remoteDirPathID = remoteDirPathID;
        this.localFileDate = localFileDate;
        this.remoteFileDate = remoteFileDate;
        this.localFileLength = localFileLength;
        this.remoteFileLength = remoteFileLength;
        this.deleteTag = deleteTag;
        this.revision = revision;
    }

}
