/*
 * Records one sync run for a profile: its sync type, with start and end times kept as Strings, not
 * as parsed dates.
 */
package com.lanritec.PegaTag.utils;

import java.io.Serializable;

public class FileSyncHistory implements Serializable {

    protected int syncID;
    protected int profileID;
    protected int fileSyncType;
    protected String startDate;
    protected String endDate;

    public FileSyncHistory() {

    }

    /**
     * syncID, startDate and endDate stay 0 or null here.
     */
    public FileSyncHistory(int profileID, int fileSyncType) {
        this.profileID = profileID;
        this.fileSyncType = fileSyncType;
    }

    public FileSyncHistory(int syncID, int profileID, int fileSyncType, String startDate, String endDate) {
        this.syncID = syncID;
        this.profileID = profileID;
        this.fileSyncType = fileSyncType;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
