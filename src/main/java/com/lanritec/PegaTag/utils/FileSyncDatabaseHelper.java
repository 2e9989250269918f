/*
 * Stores sync profiles, their local and remote folder settings, per-file transfer rows and file
 * records in one SQLite database, and maps rows to and from FileSyncHost, FileSyncFolder,
 * FileSyncFile and FileSyncFileRecord objects. A shared DatabaseHelper comes from getInstance. Its
 * instance methods go through getWriteDB and getReadDB, which each cache one connection in a
 * static field until close() clears them. Profile rows keep scalar settings in columns. Each
 * folder row keeps a whole FileSyncFolder as a Java-serialized blob, whose id, profile and type
 * are overwritten from the row's own columns when it is read. Most methods run their writes in one
 * transaction that commits only after every step, and they print and swallow exceptions, so
 * failures show up as null, empty or default-valued results. A separate group of static and
 * upgrade methods opens the database file directly by path to create tables, add columns and move
 * folder rows between layouts.
 */
package com.lanritec.PegaTag.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanritec.PegaTag.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Outer holder whose only state is the singleton reference that DatabaseHelper.getInstance fills;
 * getInstance also uses this class object as its lock.
 */
public class FileSyncDatabaseHelper {
    /**
     * volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed helper once another thread has published it.
     */
    private volatile static DatabaseHelper mDatabaseHelper = null;

    /**
     * SQLiteOpenHelper subclass that holds all table access. Its connection caches and file path
     * are static, so every instance shares them, including instances built with the public
     * constructor instead of getInstance.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Shared by all DatabaseHelper instances. getWriteDB sets it on first use, and close()
         * resets it to null so the next call reopens through the helper.
         */
        private volatile static SQLiteDatabase mWriteDatabase;
        /**
         * Read-side counterpart of mWriteDatabase, with the same lazy set and reset by close().
         * getReadableDatabase normally hands back the same object as the writable one.
         */
        private volatile static SQLiteDatabase mReadDatabase;
        /**
         * Same path as DATABASE_NAME. The static and upgrade methods below pass it to
         * SQLiteDatabase.openDatabase or openOrCreateDatabase directly, which bypasses the
         * helper's onCreate and the cached connections.
         */
        private static String profileDBFile = Constant.profileDBPath + "/" + "profile.db";
        // Tag for log messages
        private static String TAG = "quinn------DBHelper";
        // If you change the database schema, you must increment the database version.
        private static final int DATABASE_VERSION = 1;
        // Database Name
        private static final String DATABASE_NAME = Constant.profileDBPath + "/" + "profile.db";
        public static String Lock = "dblock";
        // Profile Host Type
        private static final int SAMBA = 1;
        /**
         * Codes stored in profile.hostType. Readers turn 1 to 4 back into a FileSyncHost subclass
         * through column 9. A host that matches none of the writers' instanceof checks is stored
         * with type 0.
         */
        private static final int DROPBOX = 2;
        private static final int GOOGLEDRIVE = 3;
        private static final int ONEDRIVE = 4;
        /**
         * LOCAL is never written to hostType by addProfile, setProfile or setProfileHeader; it
         * only chooses the query scope in updateProfileByHostType and getProfile.
         */
        private static final int LOCAL = 5;

        /**
         * The version is fixed at 1, and the helper calls onUpgrade only when a stored version is
         * lower than this value. The onUpgrade* methods below change columns without relying on
         * that callback.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Double-checked locking. The first unlocked null test skips the lock once the helper
         * exists, and the second test inside the lock stops two racing threads from both
         * constructing one. The context is used only by the first call that creates the helper;
         * later calls get the existing helper whatever context they pass.
         */
        public static DatabaseHelper getInstance(Context context) {
            if (null == mDatabaseHelper) {
                synchronized (FileSyncDatabaseHelper.class) {
                    if (null == mDatabaseHelper) {
                        mDatabaseHelper = new DatabaseHelper(context);
                    }
                }
            }
            return mDatabaseHelper;
        }

        @Override
        public synchronized void close() {
            super.close();
            if (mWriteDatabase != null) {
                mWriteDatabase.close();
                mWriteDatabase = null;
            }
            if (mReadDatabase != null) {
                mReadDatabase.close();
                mReadDatabase = null;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            initProfileDB(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the old and new version; this callback makes no schema change.
            Log.i(TAG, "onUpgrade:" + oldVersion + "/" + newVersion);
        }

        public SQLiteDatabase getWriteDB() {
            // The first caller opens through the helper; later callers reuse the cached object
            // until close() sets it back to null.
            if (null == mWriteDatabase) {
                mWriteDatabase = getWritableDatabase();
            }
            return mWriteDatabase;
        }

        public SQLiteDatabase getReadDB() {
            // Same lazy cache as getWriteDB, kept in mReadDatabase.
            if (null == mReadDatabase) {
                mReadDatabase = getReadableDatabase();
            }
            return mReadDatabase;
        }

        // Table Create if not exist
        public void initProfileDB() {
            // Opens the file by path rather than through getWritableDatabase, so the tables can be
            // ensured without going through the helper's onCreate.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
            initProfileDB(db);
        }

        /**
         * Creates the four tables in one transaction. There is no catch here, so a failing
         * statement propagates to the caller after endTransaction rolls back every CREATE issued
         * in this call. IF NOT EXISTS only skips tables that already exist and never adds columns
         * to them, which is why onUpgradeProfile and onUpgradeFile alter existing tables.
         */
        public void initProfileDB(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                // Column order is a contract: the select * readers fetch profile columns by
                // position, for example 0 profileID, 5 password, 9 hostType, 15 lastModifiedDate
                // and 26 isFileObserver, so a column inserted in the middle shifts every later
                // index. isAutoSync and timingSyncType are declared interger; SQLite gives any
                // declared type containing INT integer affinity, so they store integers like the
                // other flags.
                String sql = "CREATE TABLE IF NOT EXISTS profile ( "
                        + "profileID integer primary key asc AUTOINCREMENT, profileName text not null, "
                        + "hostName text not null, hostIP text not null, "
                        + "account text not null, password text not null, "
                        + "syncType integer not null, profileImage text, "
                        + "syncStatus integer not null, hostType integer not null, "
                        + "color integer not null, freeSpace integer, "
                        + "isSpaceNotification integer , localFreeSpace integer, "
                        + "isLocalSpaceNotification integer , lastModifiedDate datetime not null, "
                        + "isAutoSync interger, isTimingSync integer, timingSyncType interger, "
                        + "syncTimeHour integer, syncTimeMinute integer, "
                        + "frequency integer, frequencyUnit integer, "
                        + "isWifiSync integer, fileSyncType integer, "
                        + "isHideNotification integer , isFileObserver integer "
                        + ")";
                db.execSQL(sql);

                // Each row stores one serialized FileSyncFolder in syncFolder. The queries use
                // folderType 1 for a profile's local folders and 2 for its single remote folder.
                sql = "CREATE TABLE IF NOT EXISTS folder ( "
                        + "folderID integer primary key asc AUTOINCREMENT, profileID integer not null, "
                        + "folderType integer not null, syncFolder blob not null "
                        + ")";
                db.execSQL(sql);


                // The select * readers map positions 0 to 14 in this order: fileID, profileID,
                // fileName and the two directories at 0 to 4; the dates at 5 and 6; the lengths at
                // 7 and 8; then syncType, modifiedFileDate, deleteTag, syncStatus,
                // fileTransferedBytes and revision at 9 to 14.
                sql = "CREATE TABLE IF NOT EXISTS file ( "
                        + "fileID integer primary key asc AUTOINCREMENT, profileID integer not null, "
                        + "fileName text not null, "
                        + "localDirPath text not null, remoteDirPath text not null, "
                        + "localFileDate integer not null, remoteFileDate integer not null, "
                        + "localFileLength integer not null, remoteFileLength integer not null, "
                        + "syncType integer not null, modifiedFileDate integer not null, "
                        + "deleteTag integer not null, syncStatus integer not null, "
                        + "fileTransferedBytes integer not null, revision text not null "
                        + ")";
                db.execSQL(sql);

                // Records are looked up by profileID, fileName, dirPath and type. When several
                // rows share those keys, the lookups take the one with the highest fileID.
                sql = "CREATE TABLE IF NOT EXISTS fileRecord ( "
                        + "fileID integer primary key asc AUTOINCREMENT, profileID integer not null, "
                        + "fileName text not null, "
                        + "dirPath text not null, recordDate integer not null, "
                        + "type integer not null "
                        + ")";
                db.execSQL(sql);
                // Reached only if all four statements succeed; without it, endTransaction would
                // roll back the CREATE statements.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Always inserts a new row, even when a row for the same profile, name and directories
         * exists; getFile and removeFile later pick the newest such row by fileID.
         * modifiedFileDate is stamped with the current time in milliseconds rather than taken from
         * the argument.
         */
        public FileSyncFile setFile(FileSyncFile fileSyncFile) {
            int fileID = -1;
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("profileID", fileSyncFile.profileID);
                cv.put("fileName", fileSyncFile.fileName);
                cv.put("localDirPath", fileSyncFile.localDirPath);
                cv.put("remoteDirPath", fileSyncFile.remoteDirPath);
                cv.put("localFileDate", fileSyncFile.localFileDate);
                cv.put("remoteFileDate", fileSyncFile.remoteFileDate);
                cv.put("localFileLength", fileSyncFile.localFileLength);
                cv.put("remoteFileLength", fileSyncFile.remoteFileLength);
                cv.put("syncType", fileSyncFile.syncType);
                // getFileById and lastFileByID sort on modifiedFileDate, so each insert puts this
                // file first in those orderings.
                cv.put("modifiedFileDate", new Date().getTime());
                cv.put("deleteTag", fileSyncFile.deleteTag);
                cv.put("syncStatus", fileSyncFile.syncStatus);
                cv.put("fileTransferedBytes", fileSyncFile.fileTransferedBytes);

                //initial value
                if (fileSyncFile.revision == null) {
                    // revision is declared not null, so a missing revision is replaced with the
                    // placeholder before the insert; the caller's object gets the placeholder too.
                    fileSyncFile.revision = "None";
                }
                cv.put("revision", fileSyncFile.revision);

                // insert returns the new rowid, or -1 when it fails, for example when fileName or
                // a directory path is null in a not-null column. -1 then goes to getFileByFileId,
                // which returns a FileSyncFile with default field values rather than null.
                fileID = (int) db.insert("file", null, cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            // Reads the row back through the read connection after the transaction has ended, so
            // the returned object carries the stored modifiedFileDate and revision.
            return getFileByFileId(fileID);
        }

        // Table: file
        public void updateFile(FileSyncFile fileSyncFile) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                FileSyncFile mFileSyncFile = getFileByFileId(fileSyncFile.fileID);

                if (mFileSyncFile != null) {
                    ContentValues cv = new ContentValues();
                    // A fresh modifiedFileDate puts the row first in its getFileById group and
                    // makes it the row lastFileByID returns.
                    cv.put("modifiedFileDate", new Date().getTime());
                    cv.put("syncStatus", fileSyncFile.syncStatus);
                    cv.put("fileTransferedBytes", fileSyncFile.fileTransferedBytes);
                    cv.put("revision", fileSyncFile.revision);
                    cv.put("localFileDate", fileSyncFile.localFileDate);
                    cv.put("remoteFileDate", fileSyncFile.remoteFileDate);
                    cv.put("localFileLength", fileSyncFile.localFileLength);
                    cv.put("remoteFileLength", fileSyncFile.remoteFileLength);
                    // Keyed only by fileID; an id with no row updates nothing and raises no error.
                    db.update("file", cv, "fileID=?", new String[]{Integer.toString(fileSyncFile.fileID)});
                    db.setTransactionSuccessful();
                } else {
                    setFile(fileSyncFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Finds the newest row, by highest fileID, with the same profile, file name, local and
         * remote directory and a syncStatus of 1, and returns null when none matches. Only the ten
         * selected columns are copied, so syncType, modifiedFileDate, deleteTag, syncStatus and
         * fileTransferedBytes keep their FileSyncFile defaults.
         */
        public FileSyncFile getFile(FileSyncFile mFileSyncFile) {
            FileSyncFile fileSyncFile = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                // A null fileName or directory in the arguments is rejected when the values are
                // bound; the exception is caught below and the method returns null.
                myCursor = db.rawQuery("select fileID,profileID,fileName,localDirPath,remoteDirPath,localFileDate,remoteFileDate,localFileLength,remoteFileLength,revision from file WHERE profileID = ? and fileName = ? and localDirPath = ? and remoteDirPath = ? and syncStatus = ? ORDER BY fileID DESC LIMIT 1",
                        new String[]{Integer.toString(mFileSyncFile.profileID), mFileSyncFile.fileName, mFileSyncFile.localDirPath, mFileSyncFile.remoteDirPath, Integer.toString(1)});
                if (myCursor != null) {
                    // LIMIT 1 yields at most one row, so the loop body runs once or not at all.
                    while (myCursor.moveToNext()) {
                        fileSyncFile = new FileSyncFile();
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);
                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);
                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);
                        fileSyncFile.revision = myCursor.getString(9);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFile;
        }

        // Local paths of files whose upload is still running
        public List<String> getFailFile(int profileID) {
            // Selects rows with syncStatus 2 and syncType 1. cancelRunningFile resets status 2 to
            // 0, after which these rows are no longer returned.
            List<String> failFileList = new ArrayList<>();
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                // A profileID of 0 or less drops the profile filter and collects matching rows
                // from every profile. localDirPath||filename joins the two strings with no
                // separator: localDirPath /sdcard/Sync/ with fileName a.txt yields
                // /sdcard/Sync/a.txt, while a directory without a trailing slash runs straight
                // into the name. SQLite column names are case-insensitive, so filename resolves to
                // fileName.
                if (profileID > 0)
                    myCursor = db.rawQuery("select localDirPath||filename  from file WHERE syncStatus = ? and syncType = ? and profileID = ? ",
                            new String[]{Integer.toString(2), Integer.toString(1), Integer.toString(profileID)});
                else
                    myCursor = db.rawQuery("select localDirPath||filename  from file WHERE syncStatus = ? and syncType = ? ",
                            new String[]{Integer.toString(2), Integer.toString(1)});

                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        failFileList.add(myCursor.getString(0));
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return failFileList;
        }

        /**
         * Returns the profile's visible rows (deleteTag 0) in two passes: rows with syncStatus 2
         * first, then all other statuses, each group newest modifiedFileDate first. Example: A
         * with status 0 at time 300, B with status 2 at time 100 and C with status 1 at time 200
         * come back as B, A, C. Rows that removeFile marked with deleteTag 1 never appear.
         */
        public List<FileSyncFile> getFileById(int profileID) {
            List<FileSyncFile> fileSyncileList = new ArrayList<FileSyncFile>();
            FileSyncFile fileSyncFile = null;

            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                // The arguments are bound as text; the integer affinity of deleteTag and
                // syncStatus converts '0' and '2' to integers before the comparison.
                myCursor = db.rawQuery("SELECT * FROM file WHERE profileID = ? and deleteTag = ? and syncStatus = ? ORDER BY modifiedFileDate DESC",
                        new String[]{Integer.toString(profileID), "0", "2"});
                if (myCursor != null) {

                    while (myCursor.moveToNext()) {
                        fileSyncFile = new FileSyncFile();
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);

                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);

                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);

                        fileSyncFile.syncType = myCursor.getInt(9);
                        fileSyncFile.modifiedFileDate = myCursor.getLong(10);
                        fileSyncFile.deleteTag = myCursor.getInt(11);
                        fileSyncFile.syncStatus = myCursor.getInt(12);
                        fileSyncFile.fileTransferedBytes = myCursor.getLong(13);

                        fileSyncFile.revision = myCursor.getString(14);
                        fileSyncileList.add(fileSyncFile);
                    }
                }
                // The first cursor must be closed before the variable is reused, because the
                // finally block only sees whichever cursor the variable holds last.
                myCursor.close();

                myCursor = db.rawQuery("SELECT * FROM file WHERE profileID = ? and deleteTag = ? and syncStatus != ? ORDER BY modifiedFileDate DESC",
                        new String[]{Integer.toString(profileID), "0", "2"});
                if (myCursor != null) {

                    while (myCursor.moveToNext()) {
                        fileSyncFile = new FileSyncFile();
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);

                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);

                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);

                        fileSyncFile.syncType = myCursor.getInt(9);
                        fileSyncFile.modifiedFileDate = myCursor.getLong(10);
                        fileSyncFile.deleteTag = myCursor.getInt(11);
                        fileSyncFile.syncStatus = myCursor.getInt(12);
                        fileSyncFile.fileTransferedBytes = myCursor.getLong(13);

                        fileSyncFile.revision = myCursor.getString(14);
                        fileSyncileList.add(fileSyncFile);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }

            return fileSyncileList;
        }

        /**
         * Never returns null. When no row has this id, including the -1 from a failed insert, the
         * caller gets a fresh FileSyncFile with default field values. fileID is the primary key,
         * so at most one row is copied.
         */
        public FileSyncFile getFileByFileId(int fileID) {
            FileSyncFile fileSyncFile = new FileSyncFile();
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("SELECT * FROM file WHERE fileID = ?",
                        new String[]{Integer.toString(fileID)});

                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);

                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);

                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);

                        fileSyncFile.syncType = myCursor.getInt(9);
                        fileSyncFile.modifiedFileDate = myCursor.getLong(10);
                        fileSyncFile.deleteTag = myCursor.getInt(11);
                        fileSyncFile.syncStatus = myCursor.getInt(12);
                        fileSyncFile.fileTransferedBytes = myCursor.getLong(13);

                        fileSyncFile.revision = myCursor.getString(14);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFile;
        }

        /**
         * How much is removed depends on the hostType field of the argument, not on the type
         * stored in the profile row.
         */
        public void removeFile(FileSyncHost fileSyncHost) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                // SAMBA and GOOGLEDRIVE profiles lose every file row. For other types, the
                // subquery keeps the highest fileID for each profile, name, local and remote
                // directory. The same profile id is bound twice because both the subquery and the
                // outer filter take a placeholder.
                if (fileSyncHost.hostType == SAMBA || fileSyncHost.hostType == GOOGLEDRIVE) {
                    db.delete("file", "profileID=?", new String[]{Integer.toString(fileSyncHost.profileID)});
                } else {
                    // keep only the newest row per file, then mark the rest as deleted
                    db.delete("file", "fileid NOT IN (SELECT MAX(fileid) FROM file WHERE profileID=? GROUP BY profileID, filename, localdirpath, remotedirpath) and profileID=?", new String[]{Integer.toString(fileSyncHost.profileID), Integer.toString(fileSyncHost.profileID)});

                    // Example for the other branch: rows 5 and 8 for a.txt in the same directories
                    // and row 9 for b.txt. Row 5 is deleted, and rows 8 and 9 get deleteTag 1.
                    // That hides them from getFileById, while lastFileByID, getFile and
                    // getLastFile do not filter on deleteTag and can still return them.
                    ContentValues cv = new ContentValues();
                    cv.put("deleteTag", 1);
                    db.update("file", cv, "profileID=?", new String[]{Integer.toString(fileSyncHost.profileID)});
                }
                // Commits the delete and the marking together, so a failure between them leaves
                // the table as it was.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Returns true when at least one row for this profile, file name and local directory (the
         * record's dirPath) has syncStatus 0 and syncType 1, the state cancelRunningFile leaves an
         * interrupted syncType 1 row in. ORDER BY and LIMIT only stop the scan after one row. A
         * query failure also yields false.
         */
        public boolean isDownloadFileFail(FileSyncFileRecord mFileSyncFileRecord) {
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select 1 from file WHERE profileID = ? and fileName = ? and localDirPath = ? and syncStatus = ? and syncType = ? ORDER BY fileID DESC LIMIT 1",
                        new String[]{Integer.toString(mFileSyncFileRecord.profileID), mFileSyncFileRecord.fileName, mFileSyncFileRecord.dirPath, Integer.toString(0), Integer.toString(1)});
                if (myCursor != null) {
                    // Returning from inside try still runs finally, which closes the cursor.
                    if (myCursor.moveToNext()) return true;
                } else {
                    return false;
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return false;
        }

        /**
         * Picks the profile's most recently modified row regardless of syncStatus or deleteTag,
         * and returns null when the profile has no rows.
         */
        public FileSyncFile lastFileByID(FileSyncHost mFileSyncHost) {
            FileSyncFile fileSyncFile = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from file WHERE profileID = ? ORDER BY modifiedFileDate DESC LIMIT 1",
                        new String[]{Integer.toString(mFileSyncHost.profileID)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFile = new FileSyncFile();
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);

                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);

                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);

                        fileSyncFile.syncType = myCursor.getInt(9);
                        fileSyncFile.modifiedFileDate = myCursor.getLong(10);
                        fileSyncFile.deleteTag = myCursor.getInt(11);
                        fileSyncFile.syncStatus = myCursor.getInt(12);
                        fileSyncFile.fileTransferedBytes = myCursor.getLong(13);
                        fileSyncFile.revision = myCursor.getString(14);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }

            return fileSyncFile;
        }

        /**
         * Like getFile, but ignores remoteDirPath and picks the latest modifiedFileDate instead of
         * the highest fileID. Only syncStatus 1 rows qualify, and it returns null when none does.
         * Fields outside the ten selected columns keep their defaults.
         */
        public FileSyncFile getLastFile(String localDirPath, String fileName, int profileID) {
            FileSyncFile fileSyncFile = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select fileID,profileID,fileName,localDirPath,remoteDirPath,localFileDate,remoteFileDate,localFileLength,remoteFileLength,revision from file WHERE profileID = ? and fileName = ? and localDirPath = ? and syncStatus = ? ORDER BY modifiedFileDate DESC LIMIT 1",
                        new String[]{Integer.toString(profileID), fileName, localDirPath, Integer.toString(1)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFile = new FileSyncFile();
                        fileSyncFile.fileID = myCursor.getInt(0);
                        fileSyncFile.profileID = myCursor.getInt(1);
                        fileSyncFile.fileName = myCursor.getString(2);
                        fileSyncFile.localDirPath = myCursor.getString(3);
                        fileSyncFile.remoteDirPath = myCursor.getString(4);
                        fileSyncFile.localFileDate = myCursor.getLong(5);
                        fileSyncFile.remoteFileDate = myCursor.getLong(6);
                        fileSyncFile.localFileLength = myCursor.getLong(7);
                        fileSyncFile.remoteFileLength = myCursor.getLong(8);

                        fileSyncFile.revision = myCursor.getString(9);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFile;
        }

        /**
         * Called for FileSyncHostDropbox, FileSyncHostGoogleDrive and FileSyncHostOneDrive before
         * their profile row is written, so the not-null hostName, hostIP, account and password
         * columns hold the placeholder. Any values the caller had in these four fields are
         * overwritten.
         */
        public static void initHost(FileSyncHost fileSyncHost) {
            fileSyncHost.hostName = "None";
            fileSyncHost.hostIP = "None";
            fileSyncHost.account = "None";
            fileSyncHost.password = "None";
        }

        // Table: Folder
        public List<FileSyncFolder> getLocalFolder(int profileID) {
            List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                        new String[]{Integer.toString(profileID), "1"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        // Every blob starts with its own serialization stream header, so each row
                        // needs a new ObjectInputStream.
                        objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(3)));
                        FileSyncFolder fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                        fileSyncFolder.folderID = myCursor.getInt(0);
                        fileSyncFolder.profileID = myCursor.getInt(1);
                        fileSyncFolder.folderType = myCursor.getInt(2);
                        fileSyncFolderList.add(fileSyncFolder);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFolderList;
        }

        /**
         * Returns a new, empty FileSyncFolder when the profile has no remote folder row; if there
         * were several, the last one read wins.
         */
        public FileSyncFolder getRemoteFolder(int profileID) {
            FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                        new String[]{Integer.toString(profileID), "2"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(3)));
                        remoteFileSyncFolder = (FileSyncFolder) objectIn.readObject();
                        remoteFileSyncFolder.folderID = myCursor.getInt(0);
                        remoteFileSyncFolder.profileID = myCursor.getInt(1);
                        remoteFileSyncFolder.folderType = myCursor.getInt(2);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return remoteFileSyncFolder;
        }

        /**
         * Inserts the profile row, copies the shared settings to other profiles, then stores the
         * remote folder and each local folder as serialized rows, all in one transaction. Any
         * exception, for example a null remoteSyncFolder or localSyncFolder list, also rolls back
         * the profile row. The folder objects passed in are changed: folderType and profileID are
         * set on them before serialization.
         */
        public FileSyncHost addProfile(FileSyncHost fileSyncHost) {
            int profileID = -1;
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                // Default variable setting
                int hostType = 0;
                // The folder objects in these lists are modified and serialized below, so the
                // caller sees the new profileID and folderType on them afterwards.
                List<FileSyncFolder> localSyncFolderList = fileSyncHost.localSyncFolder;
                FileSyncFolder remoteSyncFolder = fileSyncHost.remoteSyncFolder;

                if (fileSyncHost instanceof FileSyncHostSamba) {
                    hostType = SAMBA;
                } else if (fileSyncHost instanceof FileSyncHostDropbox) {
                    hostType = DROPBOX;
                    initHost(fileSyncHost);
                } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                    hostType = GOOGLEDRIVE;
                    initHost(fileSyncHost);
                } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                    hostType = ONEDRIVE;
                    initHost(fileSyncHost);
                }

                ContentValues cv = new ContentValues();
                cv.put("profileName", fileSyncHost.profileName);
                cv.put("hostName", fileSyncHost.hostName);
                cv.put("hostIP", fileSyncHost.hostIP);
                cv.put("account", fileSyncHost.account);
                // Only the password goes through Utils.encrypt. Every reader applies Utils.decrypt
                // to column 5, so writing the password any other way would break reads.
                cv.put("password", Utils.encrypt(fileSyncHost.password));
                cv.put("syncType", fileSyncHost.syncType);
                cv.put("profileImage", fileSyncHost.profileImage);
                cv.put("syncStatus", fileSyncHost.syncStatus);
                cv.put("hostType", hostType);
                cv.put("color", fileSyncHost.color);
                cv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                cv.put("freeSpace", fileSyncHost.freeSpace);
                cv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                cv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                cv.put("lastModifiedDate", fileSyncHost.lastModifiedDate);
                cv.put("isAutoSync", fileSyncHost.isAutoSync);
                cv.put("isTimingSync", fileSyncHost.isTimingSync);
                cv.put("timingSyncType", fileSyncHost.timingSyncType);
                cv.put("syncTimeHour", fileSyncHost.syncTimeHour);
                cv.put("syncTimeMinute", fileSyncHost.syncTimeMinute);
                cv.put("frequency", fileSyncHost.frequency);
                cv.put("frequencyUnit", fileSyncHost.frequencyUnit);
                cv.put("isWifiSync", fileSyncHost.isWifiSync);
                cv.put("fileSyncType", fileSyncHost.fileSyncType);
                cv.put("isHideNotification", fileSyncHost.isHideNotification);
                cv.put("isFileObserver", fileSyncHost.isFileObserver);

                // Returns the new profileID, or -1 on failure. -1 skips the folder inserts below,
                // and getProfileById(-1) then returns a default FileSyncHostSamba.
                profileID = (int) db.insert("profile", null, cv);

                // Remote space settings are shared per host type. After the insert, every profile
                // with the same hostType, this one included, gets the new isSpaceNotification and
                // freeSpace. Example: saving a FileSyncHostDropbox with freeSpace 20 sets
                // freeSpace 20 on every stored hostType 2 profile. Samba profiles keep their own
                // values.
                if (hostType != SAMBA) {
                    ContentValues remoteSpaceCv = new ContentValues();

                    remoteSpaceCv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                    remoteSpaceCv.put("freeSpace", fileSyncHost.freeSpace);
                    db.update("profile", remoteSpaceCv, "hostType=?", new String[]{Integer.toString(hostType)});
                }

                // Local space and hide-notification settings apply to all profiles: the update has
                // no where clause, so every profile row gets these three values.
                ContentValues allProfilesCv = new ContentValues();
                allProfilesCv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                allProfilesCv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                allProfilesCv.put("isHideNotification", fileSyncHost.isHideNotification);
                db.update("profile", allProfilesCv, null, null);

                if (profileID > 0) {
                    ContentValues remoteFolderCv = new ContentValues();

                    remoteFolderCv.put("profileID", profileID);
                    remoteFolderCv.put("folderType", FileSyncFolder.REMOTE);

                    // The object is stamped before serialization so that the blob agrees with the
                    // row's columns.
                    remoteSyncFolder.folderType = FileSyncFolder.REMOTE;
                    remoteSyncFolder.profileID = profileID;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(baos);
                    out.writeObject(remoteSyncFolder);
                    byte[] bytes = baos.toByteArray();

                    remoteFolderCv.put("syncFolder", bytes);
                    db.insert("folder", null, remoteFolderCv);

                    out.close();
                    baos.close();

                    for (int i = 0; i < localSyncFolderList.size(); ++i) {
                        byte[] localFolderBytes;
                        // Fresh streams for each folder. Reusing the previous
                        // ByteArrayOutputStream would append this folder's bytes after the earlier
                        // ones, and each blob needs its own stream header to be read on its own.
                        baos = new ByteArrayOutputStream();
                        out = new ObjectOutputStream(baos);

                        ContentValues localFolderCv = new ContentValues();
                        localFolderCv.put("profileID", profileID);
                        localFolderCv.put("folderType", FileSyncFolder.LOCAL);

                        FileSyncFolder fileSyncFolder = localSyncFolderList.get(i);

                        fileSyncFolder.folderType = FileSyncFolder.LOCAL;
                        localSyncFolderList.get(i).profileID = profileID;
                        out.writeObject(localSyncFolderList.get(i));
                        localFolderBytes = baos.toByteArray();
                        localFolderCv.put("syncFolder", localFolderBytes);
                        db.insert("folder", null, localFolderCv);
                        out.close();
                        baos.close();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            // The read-back fills only profile columns; localSyncFolder and remoteSyncFolder on
            // the result are not loaded from the folder table.
            return getProfileById(profileID);
        }

        /**
         * Rewrites every profile column, copies the shared settings the way addProfile does, and
         * reconciles the folder rows with the folder objects on the argument. A folderID above 0
         * is treated as an existing row, 0 or below as a new one. Host classification and initHost
         * run before the transaction, so the argument's connection fields change even if the write
         * later fails.
         */
        public FileSyncHost setProfile(FileSyncHost fileSyncHost) {
            Cursor myCursor = null;
            int hostType = 0;
            List<FileSyncFolder> localSyncFolderList = fileSyncHost.localSyncFolder;
            FileSyncFolder remoteSyncFolder = fileSyncHost.remoteSyncFolder;
            String profileID = Integer.toString(fileSyncHost.profileID);

            if (fileSyncHost instanceof FileSyncHostSamba) {
                hostType = SAMBA;
            } else if (fileSyncHost instanceof FileSyncHostDropbox) {
                hostType = DROPBOX;
                initHost(fileSyncHost);
            } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                hostType = GOOGLEDRIVE;
                initHost(fileSyncHost);
            } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                hostType = ONEDRIVE;
                initHost(fileSyncHost);
            }

            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {

                ContentValues cv = new ContentValues();
                cv.put("profileName", fileSyncHost.profileName);
                cv.put("hostName", fileSyncHost.hostName);
                cv.put("hostIP", fileSyncHost.hostIP);
                cv.put("account", fileSyncHost.account);
                cv.put("password", Utils.encrypt(fileSyncHost.password));
                cv.put("syncType", fileSyncHost.syncType);
                cv.put("profileImage", fileSyncHost.profileImage);
                cv.put("syncStatus", fileSyncHost.syncStatus);
                cv.put("hostType", hostType);
                cv.put("color", fileSyncHost.color);
                cv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                cv.put("freeSpace", fileSyncHost.freeSpace);
                cv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                cv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                cv.put("lastModifiedDate", fileSyncHost.lastModifiedDate);
                cv.put("isAutoSync", fileSyncHost.isAutoSync);
                cv.put("isTimingSync", fileSyncHost.isTimingSync);
                cv.put("timingSyncType", fileSyncHost.timingSyncType);
                cv.put("syncTimeHour", fileSyncHost.syncTimeHour);
                cv.put("syncTimeMinute", fileSyncHost.syncTimeMinute);
                cv.put("frequency", fileSyncHost.frequency);
                cv.put("frequencyUnit", fileSyncHost.frequencyUnit);
                cv.put("isWifiSync", fileSyncHost.isWifiSync);
                cv.put("fileSyncType", fileSyncHost.fileSyncType);
                cv.put("isHideNotification", fileSyncHost.isHideNotification);
                cv.put("isFileObserver", fileSyncHost.isFileObserver);

                // Keyed by profileID; an id with no row updates nothing.
                db.update("profile", cv, "profileID=?", new String[]{profileID});

                //update remote space settings of all profiles with the same host type
                if (hostType != SAMBA) {
                    ContentValues remoteSpaceCv = new ContentValues();

                    remoteSpaceCv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                    remoteSpaceCv.put("freeSpace", fileSyncHost.freeSpace);
                    db.update("profile", remoteSpaceCv, "hostType=?", new String[]{Integer.toString(hostType)});
                }

                //update local space settings of all profiles
                ContentValues allProfilesCv = new ContentValues();
                allProfilesCv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                allProfilesCv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                allProfilesCv.put("isHideNotification", fileSyncHost.isHideNotification);
                db.update("profile", allProfilesCv, null, null);


                //Folder Table -> remote folder

                //remove unused remote folder
                int existRemoteFolderID = 0;
                // Example: a stored remote row 7 with incoming folderID 0 deletes row 7 and
                // inserts a new row. Incoming 7 keeps row 7 and only rewrites its blob. With no
                // stored remote row, existRemoteFolderID stays 0 and nothing is deleted.
                int newRemoteFolderID = remoteSyncFolder.folderID;

                myCursor = db.rawQuery("select folderID from folder WHERE profileID = ? and folderType = ?",
                        new String[]{profileID, "2"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        existRemoteFolderID = myCursor.getInt(0);
                    }
                }
                myCursor.close();

                // The non-short-circuit & evaluates both comparisons; neither has side effects, so
                // the result is the same as with &&.
                if (existRemoteFolderID != newRemoteFolderID & existRemoteFolderID > 0) {
                    db.delete("folder", "folderID=?", new String[]{Integer.toString(existRemoteFolderID)});
                }

                //update remote
                byte[] bytes;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(baos);

                // Readers overwrite folderID, profileID and folderType from the columns, so this
                // branch does not need to stamp the object before serializing it.
                if (newRemoteFolderID > 0) {
                    ContentValues remoteFolderCv = new ContentValues();

                    out.writeObject(remoteSyncFolder);
                    bytes = baos.toByteArray();
                    remoteFolderCv.put("syncFolder", bytes);
                    db.update("folder", remoteFolderCv, "folderID=?", new String[]{Integer.toString(newRemoteFolderID)});
                } else {
                    // A new remote row carries its type and profile both in the columns and inside
                    // the blob.
                    ContentValues remoteFolderCv = new ContentValues();
                    remoteFolderCv.put("profileID", fileSyncHost.profileID);
                    remoteSyncFolder.folderType = FileSyncFolder.REMOTE;
                    remoteSyncFolder.profileID = fileSyncHost.profileID;

                    out.writeObject(remoteSyncFolder);
                    bytes = baos.toByteArray();

                    remoteFolderCv.put("folderType", FileSyncFolder.REMOTE);
                    remoteFolderCv.put("syncFolder", bytes);
                    db.insert("folder", null, remoteFolderCv);
                }
                out.close();
                baos.close();

                // Example of the local reconciliation: stored ids {3, 4} with incoming {4, 0}
                // delete row 3, rewrite row 4's blob and insert one new row for the folder with id
                // 0. An incoming id above 0 that matches no stored row updates nothing and is not
                // inserted either.
                List<Integer> existLocalFolderIDList = new ArrayList<Integer>();
                List<Integer> newLocalFolderIDList = new ArrayList<Integer>();
                myCursor = db.rawQuery("select folderID from folder WHERE profileID = ? and folderType = ?",
                        new String[]{profileID, "1"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        existLocalFolderIDList.add(myCursor.getInt(0));
                    }
                }
                myCursor.close();

                for (int i = 0; i < localSyncFolderList.size(); ++i) {
                    newLocalFolderIDList.add(localSyncFolderList.get(i).folderID);
                }

                //remove unused local folder
                for (int i = 0; i < existLocalFolderIDList.size(); ++i) {
                    boolean isExist = false;
                    for (int j = 0; j < newLocalFolderIDList.size(); ++j) {
                        if (existLocalFolderIDList.get(i).intValue() == newLocalFolderIDList.get(j).intValue()) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        db.delete("folder", "folderID=?", new String[]{Integer.toString(existLocalFolderIDList.get(i))});
                    }
                }

                //Folder Table -> local folder
                for (int i = 0; i < newLocalFolderIDList.size(); ++i) {
                    byte[] localFolderBytes;
                    baos = new ByteArrayOutputStream();
                    out = new ObjectOutputStream(baos);

                    if (newLocalFolderIDList.get(i) > 0) {
                        ContentValues localFolderCv = new ContentValues();

                        out.writeObject(localSyncFolderList.get(i));
                        localFolderBytes = baos.toByteArray();
                        localFolderCv.put("syncFolder", localFolderBytes);

                        db.update("folder", localFolderCv, "folderID=?", new String[]{Integer.toString(newLocalFolderIDList.get(i))});
                    } else {
                        ContentValues localFolderCv = new ContentValues();

                        localFolderCv.put("profileID", fileSyncHost.profileID);
                        localFolderCv.put("folderType", FileSyncFolder.LOCAL);

                        out.writeObject(localSyncFolderList.get(i));
                        localFolderBytes = baos.toByteArray();
                        localFolderCv.put("syncFolder", localFolderBytes);

                        db.insert("folder", null, localFolderCv);
                    }
                    out.close();
                    baos.close();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes a cursor left open when an exception interrupted one of the folder
                // queries.
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
            // Reads the row back by profileID; as with addProfile, folders are not loaded into the
            // result.
            return getProfileById(fileSyncHost.profileID);
        }

        /**
         * Same profile-row write and shared-setting updates as setProfile, but the folder table is
         * not touched, so the folder objects on the argument are ignored.
         */
        public FileSyncHost setProfileHeader(FileSyncHost fileSyncHost) {
            int hostType = 0;
            String profileID = Integer.toString(fileSyncHost.profileID);
            if (fileSyncHost instanceof FileSyncHostSamba) {
                hostType = SAMBA;
            } else if (fileSyncHost instanceof FileSyncHostDropbox) {
                hostType = DROPBOX;
                initHost(fileSyncHost);
            } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                hostType = GOOGLEDRIVE;
                initHost(fileSyncHost);
            } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                hostType = ONEDRIVE;
                initHost(fileSyncHost);
            }

            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {

                ContentValues cv = new ContentValues();
                cv.put("profileName", fileSyncHost.profileName);
                cv.put("hostName", fileSyncHost.hostName);
                cv.put("hostIP", fileSyncHost.hostIP);
                cv.put("account", fileSyncHost.account);
                cv.put("password", Utils.encrypt(fileSyncHost.password));
                cv.put("syncType", fileSyncHost.syncType);
                cv.put("profileImage", fileSyncHost.profileImage);
                cv.put("syncStatus", fileSyncHost.syncStatus);
                cv.put("hostType", hostType);
                cv.put("color", fileSyncHost.color);
                cv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                cv.put("freeSpace", fileSyncHost.freeSpace);
                cv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                cv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                cv.put("lastModifiedDate", fileSyncHost.lastModifiedDate);
                cv.put("isAutoSync", fileSyncHost.isAutoSync);
                cv.put("isTimingSync", fileSyncHost.isTimingSync);
                cv.put("timingSyncType", fileSyncHost.timingSyncType);
                cv.put("syncTimeHour", fileSyncHost.syncTimeHour);
                cv.put("syncTimeMinute", fileSyncHost.syncTimeMinute);
                cv.put("frequency", fileSyncHost.frequency);
                cv.put("frequencyUnit", fileSyncHost.frequencyUnit);
                cv.put("isWifiSync", fileSyncHost.isWifiSync);
                cv.put("fileSyncType", fileSyncHost.fileSyncType);
                cv.put("isHideNotification", fileSyncHost.isHideNotification);
                cv.put("isFileObserver", fileSyncHost.isFileObserver);

                db.update("profile", cv, "profileID=?", new String[]{profileID});

                if (hostType != SAMBA) {
                    ContentValues remoteSpaceCv = new ContentValues();
                    remoteSpaceCv.put("isSpaceNotification", fileSyncHost.isSpaceNotification);
                    remoteSpaceCv.put("freeSpace", fileSyncHost.freeSpace);
                    db.update("profile", remoteSpaceCv, "hostType=?", new String[]{Integer.toString(hostType)});
                }

                //update local all
                ContentValues allProfilesCv = new ContentValues();
                allProfilesCv.put("isLocalSpaceNotification", fileSyncHost.isLocalSpaceNotification);
                allProfilesCv.put("localFreeSpace", fileSyncHost.localFreeSpace);
                allProfilesCv.put("isHideNotification", fileSyncHost.isHideNotification);
                db.update("profile", allProfilesCv, null, null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            return getProfileById(fileSyncHost.profileID);
        }

        /**
         * Writes only fileSyncType, syncStatus and lastModifiedDate of one profile. Unlike the
         * other setters, it neither classifies the host nor copies values to other profiles, and
         * lastModifiedDate is taken from the argument as given.
         */
        public FileSyncHost setProfileStatus(FileSyncHost fileSyncHost) {
            String profileID = Integer.toString(fileSyncHost.profileID);
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {

                ContentValues cv = new ContentValues();
                cv.put("fileSyncType", fileSyncHost.fileSyncType);
                cv.put("syncStatus", fileSyncHost.syncStatus);
                cv.put("lastModifiedDate", fileSyncHost.lastModifiedDate);
                db.update("profile", cv, "profileID=?", new String[]{profileID});

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            return getProfileById(fileSyncHost.profileID);
        }

        /**
         * Sets syncStatus and a fresh lastModifiedDate on a set of profiles chosen by host type,
         * skipping rows whose syncStatus is already 1. A Samba host updates only its own profile,
         * a local host every profile, and any other type every profile with the same hostType. A
         * host matching none of the subclasses gets hostType 0 and so updates the rows stored with
         * type 0.
         */
        public void updateProfileByHostType(FileSyncHost fileSyncHost) {
            SQLiteDatabase db = this.getWriteDB();
            Cursor myCursor = null;
            int hostType = 0;
            if (fileSyncHost instanceof FileSyncHostSamba) {
                hostType = SAMBA;
            } else if (fileSyncHost instanceof FileSyncHostDropbox) {
                hostType = DROPBOX;
            } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                hostType = GOOGLEDRIVE;
            } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                hostType = ONEDRIVE;
            } else if (fileSyncHost instanceof FileSyncHostLocal) {
                hostType = LOCAL;
            }

            db.beginTransaction();
            try {


                ContentValues cv = new ContentValues();
                cv.put("syncStatus", fileSyncHost.syncStatus);
                Date endDate = new Date();
                // Formatted with FileSyncHost.dateFormat, the same formatter onUpgradeDate and
                // onUpgradeProfile use, so the stored text has the same form as theirs.
                String lastModifiedDate = FileSyncHost.dateFormat.format(endDate).toString();
                cv.put("lastModifiedDate", lastModifiedDate);
                if (hostType == SAMBA) {
                    db.update("profile", cv, "profileID = ? and syncStatus != 1", new String[]{Integer.toString(fileSyncHost.profileID)});

                } else if (hostType == LOCAL) {
                    db.update("profile", cv, "syncStatus != 1", null);
                } else {
                    // Example: hostType 2 with syncStatus 3 rewrites every type 2 row whose status
                    // is not 1; a type 2 row already at status 1 keeps both its status and its old
                    // date.
                    db.update("profile", cv, "hostType = ? and syncStatus != 1", new String[]{Integer.toString(hostType)});
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Deletes the profile, its folder rows and its file rows in one transaction, so none of
         * them is left without the others. fileRecord rows are not touched;
         * removeFileRecordByProfile deletes the profile's type 1 records.
         */
        public void removeProfile(FileSyncHost fileSyncHost) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                String profileID = Integer.toString(fileSyncHost.profileID);
                db.delete("profile", "profileID=?", new String[]{profileID});
                db.delete("folder", "profileID=?", new String[]{profileID});
                db.delete("file", "profileID=?", new String[]{profileID});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Reads one profile by id. It starts from a FileSyncHostSamba, so a hostType outside 1 to
         * 4 still yields a Samba object, and an unknown id returns that default object rather than
         * null. Folder lists are not loaded.
         */
        public FileSyncHost getProfileById(int id) {
            FileSyncHost fileSyncHost = new FileSyncHostSamba();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile WHERE profileID = ?",
                        new String[]{Integer.toString(id)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        // Column 9 is hostType; the values 1 to 4 select the matching subclass
                        // before the fields are copied into it.
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(9) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }
                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        // Column 5 holds the Utils.encrypt output written by the setters, so it is
                        // decrypted on every read.
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.hostType = myCursor.getInt(9);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        // An integer flag column becomes true only when it holds exactly 1; any
                        // other stored value reads as false.
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHost;
        }

        /**
         * Loads a profile by name together with its local folders and remote folder. The schema
         * does not make names unique, so with several matches the last row read wins and the
         * folder queries use that row's profileID.
         */
        public FileSyncHost getProfileByName(String profileName) {
            FileSyncHost fileSyncHost = new FileSyncHostSamba();
            List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile WHERE profileName = ?",
                        new String[]{profileName});

                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(9) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }
                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;
                    }
                }
                myCursor.close();

                // Each local blob is deserialized on its own stream, and its id, profile and type
                // are then overwritten from the columns.
                myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                        new String[]{Integer.toString(fileSyncHost.profileID), "1"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                        objectIn = new ObjectInputStream(bais);
                        FileSyncFolder fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                        fileSyncFolder.folderID = myCursor.getInt(0);
                        fileSyncFolder.profileID = myCursor.getInt(1);
                        fileSyncFolder.folderType = myCursor.getInt(2);
                        fileSyncFolderList.add(fileSyncFolder);
                        bais.close();
                    }
                }
                // Assigned after the loop, so the profile always gets a list, which is empty when
                // it has no local folders.
                fileSyncHost.localSyncFolder = fileSyncFolderList;
                myCursor.close();

                FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
                myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                        new String[]{Integer.toString(fileSyncHost.profileID), "2"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                        objectIn = new ObjectInputStream(bais);
                        remoteFileSyncFolder = (FileSyncFolder) objectIn.readObject();
                        remoteFileSyncFolder.folderID = myCursor.getInt(0);
                        remoteFileSyncFolder.profileID = myCursor.getInt(1);
                        remoteFileSyncFolder.folderType = myCursor.getInt(2);
                        bais.close();
                    }
                }
                // Without a remote folder row, the profile gets the new, empty FileSyncFolder
                // created above rather than null.
                fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHost;
        }

        /**
         * Returns every profile whose hostName equals the argument, each with its folders loaded
         * by two extra queries. The three cloud subclasses are stored with hostName None by
         * initHost, so passing None returns all of those profiles.
         */
        public List<FileSyncHost> getProfileListByHostName(String hostName) {
            List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile WHERE hostName = ?",
                        new String[]{hostName});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        FileSyncHost fileSyncHost = new FileSyncHostSamba();
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(9) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }
                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;
                        fileSyncHostList.add(fileSyncHost);
                    }
                }
                myCursor.close();
                // The profile cursor is closed before the per-profile folder queries reuse the
                // variable.
                for (int i = 0; i < fileSyncHostList.size(); ++i) {
                    List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
                    FileSyncHost fileSyncHost = fileSyncHostList.get(i);
                    int profileID = fileSyncHost.profileID;

                    myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                            new String[]{Integer.toString(profileID), "1"});
                    if (myCursor != null) {
                        while (myCursor.moveToNext()) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                            objectIn = new ObjectInputStream(bais);
                            FileSyncFolder fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                            fileSyncFolder.folderID = myCursor.getInt(0);
                            fileSyncFolder.profileID = myCursor.getInt(1);
                            fileSyncFolder.folderType = myCursor.getInt(2);
                            fileSyncFolderList.add(fileSyncFolder);
                            bais.close();
                        }
                    }
                    fileSyncHost.localSyncFolder = fileSyncFolderList;
                    myCursor.close();

                    FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
                    myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                            new String[]{Integer.toString(profileID), "2"});
                    if (myCursor != null) {
                        while (myCursor.moveToNext()) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                            objectIn = new ObjectInputStream(bais);
                            remoteFileSyncFolder = (FileSyncFolder) objectIn.readObject();
                            remoteFileSyncFolder.folderID = myCursor.getInt(0);
                            remoteFileSyncFolder.profileID = myCursor.getInt(1);
                            remoteFileSyncFolder.folderType = myCursor.getInt(2);
                            bais.close();
                        }
                    }
                    fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
                    myCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHostList;
        }

        /**
         * Loads every profile with its local and remote folders. That takes 1 + 2n queries for n
         * profiles plus one deserialization per folder row; getProfileListHeader reads the same
         * profile columns without the folder queries.
         */
        public List<FileSyncHost> getProfileList() {
            List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile", null);
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        FileSyncHost fileSyncHost = new FileSyncHostSamba();
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(9) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }

                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;

                        fileSyncHostList.add(fileSyncHost);
                    }
                }
                myCursor.close();
                // Folders are attached in a second pass over the built list, so the profile cursor
                // is never open at the same time as a folder cursor.
                for (int i = 0; i < fileSyncHostList.size(); ++i) {
                    List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
                    FileSyncHost fileSyncHost = fileSyncHostList.get(i);
                    int profileID = fileSyncHost.profileID;

                    myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                            new String[]{Integer.toString(profileID), "1"});
                    if (myCursor != null) {
                        while (myCursor.moveToNext()) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                            objectIn = new ObjectInputStream(bais);
                            FileSyncFolder fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                            fileSyncFolder.folderID = myCursor.getInt(0);
                            fileSyncFolder.profileID = myCursor.getInt(1);
                            fileSyncFolder.folderType = myCursor.getInt(2);
                            fileSyncFolderList.add(fileSyncFolder);
                            bais.close();
                        }
                    }
                    fileSyncHost.localSyncFolder = fileSyncFolderList;
                    myCursor.close();

                    FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
                    myCursor = db.rawQuery("select folderID,profileID,folderType,syncFolder from folder WHERE profileID = ? and folderType = ?",
                            new String[]{Integer.toString(profileID), "2"});
                    if (myCursor != null) {
                        while (myCursor.moveToNext()) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(3));
                            objectIn = new ObjectInputStream(bais);
                            remoteFileSyncFolder = (FileSyncFolder) objectIn.readObject();
                            remoteFileSyncFolder.folderID = myCursor.getInt(0);
                            remoteFileSyncFolder.profileID = myCursor.getInt(1);
                            remoteFileSyncFolder.folderType = myCursor.getInt(2);
                            bais.close();
                        }
                    }
                    fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
                    myCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHostList;
        }

        public static List<FileSyncFolder> getFolder() {
            return null;
        }

        /**
         * Loads the profile's remote folder (folderType 2) into the argument's folderID, profileID
         * and syncFolder fields and returns that same object. Returns null when the profile has no
         * remote folder row; with several rows, the last one wins.
         */
        public FileSyncHost getFolder(FileSyncHost fileSyncHost) {
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select folderID, profileID, syncFolder from folder WHERE profileID = ? and folderType = ?",
                        new String[]{Integer.toString(fileSyncHost.profileID), "2"});
                if (myCursor != null) {
                    // An empty result makes the method return null instead of the unchanged
                    // argument.
                    if (myCursor.getCount() > 0) {
                        while (myCursor.moveToNext()) {
                            fileSyncHost.folderID = myCursor.getInt(0);
                            fileSyncHost.profileID = myCursor.getInt(1);
                            ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(2));
                            objectIn = new ObjectInputStream(bais);
                            fileSyncHost.syncFolder = (FileSyncFolder) objectIn.readObject();
                            bais.close();
                        }
                    } else {
                        fileSyncHost = null;
                    }
                } else {
                    fileSyncHost = null;
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }

            return fileSyncHost;
        }

        /**
         * Fills the argument with the space settings, account, decrypted password, host address
         * and remote folder of a profile row chosen by host type. A Samba host reads its own
         * profileID, a local host the first profile whose syncType is 1, and any other type the
         * first profile with that hostType. In the last two cases the argument's profileID is
         * replaced by the id of the row found. Returns null when no row matches.
         */
        public FileSyncHost getProfile(FileSyncHost fileSyncHost) {
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                // SAMBA is also the result for a host that matches none of the checks, so such a
                // host is looked up by its own profileID.
                int hostType = SAMBA;
                if (fileSyncHost instanceof FileSyncHostDropbox) {
                    hostType = DROPBOX;
                } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                    hostType = GOOGLEDRIVE;
                } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                    hostType = ONEDRIVE;
                } else if (fileSyncHost instanceof FileSyncHostSamba) {
                    hostType = SAMBA;
                } else if (fileSyncHost instanceof FileSyncHostLocal) {
                    hostType = LOCAL;
                }

                if (hostType == SAMBA) {
                    myCursor = db.rawQuery("select profileId, isSpaceNotification, freeSpace, localFreeSpace, isLocalSpaceNotification, account, password, hostIP from profile WHERE profileID = ? limit 1",
                            new String[]{Integer.toString(fileSyncHost.profileID)});
                } else if (hostType == LOCAL) {

                    // There is no ORDER BY, so SQL leaves open which row limit 1 returns when
                    // several match.
                    myCursor = db.rawQuery("select profileId, isSpaceNotification, freeSpace, localFreeSpace, isLocalSpaceNotification, account, password, hostIP from profile WHERE syncType = ? limit 1",
                            new String[]{Integer.toString(1)});
                } else {
                    myCursor = db.rawQuery("select profileId, isSpaceNotification, freeSpace, localFreeSpace, isLocalSpaceNotification, account, password, hostIP from profile WHERE hostType = ? limit 1",
                            new String[]{Integer.toString(hostType)});
                }
                if (myCursor != null) {
                    if (myCursor.getCount() > 0) {
                        while (myCursor.moveToNext()) {
                            fileSyncHost.profileID = myCursor.getInt(0);
                            fileSyncHost.isSpaceNotification = myCursor.getInt(1) == 1;
                            fileSyncHost.freeSpace = myCursor.getInt(2);
                            fileSyncHost.localFreeSpace = myCursor.getInt(3);
                            fileSyncHost.isLocalSpaceNotification = myCursor.getInt(4) == 1;
                            fileSyncHost.account = myCursor.getString(5);
                            fileSyncHost.password = Utils.decrypt(myCursor.getString(6));
                            fileSyncHost.hostIP = myCursor.getString(7);
                        }
                    } else {
                        fileSyncHost = null;
                    }
                } else {
                    fileSyncHost = null;
                }
                // Closing here lets the folder query below reuse the variable.
                myCursor.close();

                // The remote folder is loaded only when a profile row was found. If the profile
                // has no remote folder row, fileSyncFolder keeps whatever value it had on the
                // argument.
                if (fileSyncHost != null) {
                    myCursor = db.rawQuery("select syncFolder from folder WHERE profileID = ? and folderType = ?",
                            new String[]{Integer.toString(fileSyncHost.profileID), "2"});
                    if (myCursor != null) {
                        if (myCursor.getCount() > 0) {
                            while (myCursor.moveToNext()) {
                                ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(0));
                                objectIn = new ObjectInputStream(bais);
                                fileSyncHost.fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                                bais.close();
                            }
                        }
                    }
                    myCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }

            return fileSyncHost;
        }

        /**
         * Reads profiles with hostType SAMBA, but limit 1 allows at most one row, so the result
         * holds at most one host. A profile is included only if it has a remote folder row, which
         * is deserialized into fileSyncFolder. With no Samba profile, or no such folder, the
         * result is an empty list, never null.
         */
        public List<FileSyncHost> getSambaProfileList() {
            List<FileSyncHost> fileSyncProfileList = new ArrayList<>();
            List<FileSyncHost> fileSyncList = new ArrayList<>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select profileId, isSpaceNotification, freeSpace, localFreeSpace, isLocalSpaceNotification,  account, password, hostIP from profile WHERE hostType = ? limit 1",
                        new String[]{Integer.toString(SAMBA)});
                if (myCursor != null) {
                    if (myCursor.getCount() > 0) {
                        while (myCursor.moveToNext()) {
                            FileSyncHost fileSyncProfile = new FileSyncHostSamba();
                            fileSyncProfile.profileID = myCursor.getInt(0);
                            fileSyncProfile.isSpaceNotification = myCursor.getInt(1) == 1;
                            fileSyncProfile.freeSpace = myCursor.getInt(2);
                            fileSyncProfile.localFreeSpace = myCursor.getInt(3);
                            fileSyncProfile.isLocalSpaceNotification = myCursor.getInt(4) == 1;
                            fileSyncProfile.account = myCursor.getString(5);
                            fileSyncProfile.password = Utils.decrypt(myCursor.getString(6));
                            fileSyncProfile.hostIP = myCursor.getString(7);
                            fileSyncProfileList.add(fileSyncProfile);
                        }
                    } else {
                        // Setting the first list to null only skips the folder step below; the
                        // method returns fileSyncList, which is still empty.
                        fileSyncProfileList = null;
                    }
                } else {
                    fileSyncProfileList = null;
                }
                myCursor.close();
                if (fileSyncProfileList != null) {

                    for (int i = 0; i < fileSyncProfileList.size(); i++) {
                        FileSyncHost fileSyncHost = fileSyncProfileList.get(i);
                        myCursor = db.rawQuery("select syncFolder from folder WHERE profileID = ? and folderType = ?",
                                new String[]{Integer.toString(fileSyncHost.profileID), "2"});
                        if (myCursor != null) {
                            if (myCursor.getCount() > 0) {
                                while (myCursor.moveToNext()) {
                                    ByteArrayInputStream bais = new ByteArrayInputStream(myCursor.getBlob(0));
                                    objectIn = new ObjectInputStream(bais);
                                    fileSyncHost.fileSyncFolder = (FileSyncFolder) objectIn.readObject();
                                    // Added inside the loop, so the host appears once for each
                                    // remote folder row its profile has.
                                    fileSyncList.add(fileSyncHost);
                                    bais.close();
                                }
                            }
                        }
                        myCursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncList;
        }

        /**
         * Same profile mapping as getProfileList, but without folder queries or blob
         * deserialization, so localSyncFolder and remoteSyncFolder stay as newly constructed
         * objects leave them.
         */
        public List<FileSyncHost> getProfileListHeader() {
            List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile", null);
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        FileSyncHost fileSyncHost = new FileSyncHostSamba();
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(9) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }

                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;
                        fileSyncHostList.add(fileSyncHost);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHostList;
        }

        /**
         * Selects profiles that sync on a schedule or automatically. The condition matches
         * isTimingSync = 1 or isAutoSync = 1, except for NULL. A row with isAutoSync 1 and
         * isTimingSync 0 is included, but one with isAutoSync 1 and isTimingSync NULL is not,
         * because NULL != 1 is not true in SQL.
         */
        public List<FileSyncHost> getSyncProfileList() {
            List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
            ObjectInputStream objectIn = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from profile where isTimingSync = ? or (isAutoSync = ? and isTimingSync != ?)",
                        new String[]{"1", "1", "1"});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        FileSyncHost fileSyncHost = new FileSyncHostSamba();
                        if (myCursor.getInt(9) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(9) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(9) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else {
                            // Unlike the other readers, this one turns any hostType other than 1
                            // to 3, including 0, into a FileSyncHostOneDrive.
                            fileSyncHost = new FileSyncHostOneDrive();
                        }

                        fileSyncHost.profileID = myCursor.getInt(0);
                        fileSyncHost.profileName = myCursor.getString(1);
                        fileSyncHost.hostName = myCursor.getString(2);
                        fileSyncHost.hostIP = myCursor.getString(3);
                        fileSyncHost.account = myCursor.getString(4);
                        fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
                        fileSyncHost.syncType = myCursor.getInt(6);
                        fileSyncHost.profileImage = myCursor.getString(7);
                        fileSyncHost.syncStatus = myCursor.getInt(8);
                        fileSyncHost.color = myCursor.getInt(10);
                        fileSyncHost.freeSpace = myCursor.getInt(11);
                        fileSyncHost.isSpaceNotification = myCursor.getInt(12) == 1;
                        fileSyncHost.localFreeSpace = myCursor.getInt(13);
                        fileSyncHost.isLocalSpaceNotification = myCursor.getInt(14) == 1;
                        fileSyncHost.lastModifiedDate = myCursor.getString(15);
                        fileSyncHost.isAutoSync = myCursor.getInt(16) == 1;
                        fileSyncHost.isTimingSync = myCursor.getInt(17) == 1;
                        fileSyncHost.timingSyncType = myCursor.getInt(18);
                        fileSyncHost.syncTimeHour = myCursor.getInt(19);
                        fileSyncHost.syncTimeMinute = myCursor.getInt(20);
                        fileSyncHost.frequency = myCursor.getInt(21);
                        fileSyncHost.frequencyUnit = myCursor.getInt(22);
                        fileSyncHost.isWifiSync = myCursor.getInt(23) == 1;
                        fileSyncHost.fileSyncType = myCursor.getInt(24);
                        fileSyncHost.isHideNotification = myCursor.getInt(25) == 1;
                        fileSyncHost.isFileObserver = myCursor.getInt(26) == 1;

                        fileSyncHostList.add(fileSyncHost);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncHostList;
        }

        /**
         * Resets all in-progress state in one transaction: file rows with syncStatus 2 go to 0,
         * every profile not at syncStatus 1 is set to 1, and every profile's isFileObserver is
         * cleared. Afterwards getFailFile finds nothing among those rows, and isDownloadFileFail
         * returns true for an interrupted syncType 1 row.
         */
        public void cancelRunningFile() {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("syncStatus", 0);
                db.update("file", cv, "syncStatus=?", new String[]{Integer.toString(2)});

                ContentValues profileCv = new ContentValues();
                profileCv.put("syncStatus", 1);
                db.update("profile", profileCv, "syncStatus!=?", new String[]{Integer.toString(1)});

                ContentValues observerCv = new ContentValues();
                observerCv.put("isFileObserver", 0);
                db.update("profile", observerCv, null, null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Clears isFileObserver for one profile when cancelByProfileID is true, otherwise for
         * every profile; in the second case profileID is ignored.
         */
        public void cancelFileObserver(int profileID, boolean cancelByProfileID) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("isFileObserver", 0);
                if (cancelByProfileID)
                    db.update("profile", cv, "profileID=?", new String[]{Integer.toString(profileID)});
                else
                    db.update("profile", cv, null, null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Keeps one record per profile, file name, directory and type. When getFileRecord finds a
         * match, its fileID is copied onto the argument and the row is rewritten through
         * updateFileRecord. Otherwise a new row is inserted and read back by its rowid; a failed
         * insert leaves fileID at -1, for which getFileRecordByFileId returns null.
         */
        public FileSyncFileRecord setFileRecord(FileSyncFileRecord fileSyncFileRecord) {
            int fileID = -1;
            SQLiteDatabase db = this.getWriteDB();
            // The lookup runs on the read connection before any transaction begins.
            FileSyncFileRecord mfileSyncFileRecord = getFileRecord(fileSyncFileRecord);
            if (mfileSyncFileRecord != null) {
                fileSyncFileRecord.fileID = mfileSyncFileRecord.fileID;
                updateFileRecord(fileSyncFileRecord);
            } else {
                try {
                    db.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put("profileID", fileSyncFileRecord.profileID);
                    cv.put("fileName", fileSyncFileRecord.fileName);
                    cv.put("dirPath", fileSyncFileRecord.dirPath);
                    cv.put("recordDate", fileSyncFileRecord.recordDate);
                    cv.put("type", fileSyncFileRecord.type);

                    fileID = (int) db.insert("fileRecord", null, cv);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                }
            }
            return getFileRecordByFileId(fileID);
        }

        // Table: fileRecord
        public void updateFileRecord(FileSyncFileRecord fileSyncFileRecord) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                FileSyncFile mFileSyncFile = getFileByFileId(fileSyncFileRecord.fileID);

                if (mFileSyncFile != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("profileID", fileSyncFileRecord.profileID);
                    cv.put("fileName", fileSyncFileRecord.fileName);
                    cv.put("dirPath", fileSyncFileRecord.dirPath);
                    cv.put("recordDate", fileSyncFileRecord.recordDate);
                    cv.put("type", fileSyncFileRecord.type);
                    db.update("fileRecord", cv, "fileID=?", new String[]{Integer.toString(fileSyncFileRecord.fileID)});
                    db.setTransactionSuccessful();
                } else {
                    setFileRecord(fileSyncFileRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Returns null when no record has this id, unlike getFileByFileId, which returns an empty
         * object.
         */
        public FileSyncFileRecord getFileRecordByFileId(int id) {
            FileSyncFileRecord fileSyncFileRecord = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                myCursor = db.rawQuery("select * from fileRecord WHERE fileID = ?",
                        new String[]{Integer.toString(id)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFileRecord = new FileSyncFileRecord();
                        fileSyncFileRecord.fileID = myCursor.getInt(0);
                        fileSyncFileRecord.profileID = myCursor.getInt(1);
                        fileSyncFileRecord.fileName = myCursor.getString(2);
                        fileSyncFileRecord.dirPath = myCursor.getString(3);
                        fileSyncFileRecord.recordDate = myCursor.getLong(4);
                        fileSyncFileRecord.type = myCursor.getInt(5);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFileRecord;
        }

        /**
         * Type 0 matches the record against the file's localDirPath, any other type against its
         * remoteDirPath. Example: type 1 with remoteDirPath /backup/ looks for a type 1 record
         * with dirPath /backup/. Returns the newest match by fileID, or null.
         */
        public FileSyncFileRecord getFileRecord(FileSyncFile mFileSyncFile, int type) {
            String dirPath;
            FileSyncFileRecord fileSyncFileRecord = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {
                if (type == 0) {
                    dirPath = mFileSyncFile.localDirPath;
                } else {
                    dirPath = mFileSyncFile.remoteDirPath;
                }
                myCursor = db.rawQuery("select * from fileRecord WHERE profileID = ? and fileName = ? and dirPath = ? and type = ? ORDER BY fileID DESC LIMIT 1",
                        new String[]{Integer.toString(mFileSyncFile.profileID), mFileSyncFile.fileName, dirPath, Integer.toString(type)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFileRecord = new FileSyncFileRecord();
                        fileSyncFileRecord.fileID = myCursor.getInt(0);
                        fileSyncFileRecord.profileID = myCursor.getInt(1);
                        fileSyncFileRecord.fileName = myCursor.getString(2);
                        fileSyncFileRecord.dirPath = myCursor.getString(3);
                        fileSyncFileRecord.recordDate = myCursor.getLong(4);
                        fileSyncFileRecord.type = myCursor.getInt(5);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFileRecord;
        }

        /**
         * Same lookup, keyed by the record's own fields; setFileRecord uses it to choose between
         * update and insert.
         */
        public FileSyncFileRecord getFileRecord(FileSyncFileRecord mfileSyncFileRecord) {
            FileSyncFileRecord fileSyncFileRecord = null;
            Cursor myCursor = null;
            SQLiteDatabase db = this.getReadDB();
            try {

                myCursor = db.rawQuery("select * from fileRecord WHERE profileID = ? and fileName = ? and dirPath = ? and type = ? ORDER BY fileID DESC LIMIT 1",
                        new String[]{Integer.toString(mfileSyncFileRecord.profileID), mfileSyncFileRecord.fileName,
                                mfileSyncFileRecord.dirPath, Integer.toString(mfileSyncFileRecord.type)});
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        fileSyncFileRecord = new FileSyncFileRecord();
                        fileSyncFileRecord.fileID = myCursor.getInt(0);
                        fileSyncFileRecord.profileID = myCursor.getInt(1);
                        fileSyncFileRecord.fileName = myCursor.getString(2);
                        fileSyncFileRecord.dirPath = myCursor.getString(3);
                        fileSyncFileRecord.recordDate = myCursor.getLong(4);
                        fileSyncFileRecord.type = myCursor.getInt(5);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            return fileSyncFileRecord;
        }

        /**
         * Deletes only the profile's records of type 1; records of other types remain.
         */
        public void removeFileRecordByProfile(int profileID) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                db.delete("fileRecord", "profileID = ? and type = ? ",
                        new String[]{Integer.toString(profileID), Integer.toString(1)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Matches dirPath against the file's localDirPath and ignores type, so records of every
         * type stored under that local directory are removed. A record whose dirPath holds the
         * remote directory stays unless the two paths are equal.
         */
        public void removeFileRecord(FileSyncFile mFileSyncFile) {
            SQLiteDatabase db = this.getWriteDB();
            db.beginTransaction();
            try {
                db.delete("fileRecord", "profileID = ? and fileName = ? and dirPath = ?",
                        new String[]{Integer.toString(mFileSyncFile.profileID), mFileSyncFile.fileName, mFileSyncFile.localDirPath});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        // Reads folder rows stored in the old column layout
        public static List<FileSyncHost> getOldFolder() {
            // Opens the file read-only by path and closes it in finally. Column 0 is the joined
            // hostType and the folder columns follow from index 1, so index 2 is read as profileID
            // and 3 to 6 as folder name, path, type and parent. The folder table must have at
            // least six columns for index 6 to exist. On the four-column table initProfileDB
            // creates, the first row throws, the exception is printed and an empty list is
            // returned.
            List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
            Cursor myCursor = null;
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(profileDBFile, null,
                        SQLiteDatabase.OPEN_READONLY);
                myCursor = db.rawQuery("SELECT p.hostType, f.* FROM profile p , folder f where p.profileID = f.profileID", null);
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        FileSyncHost fileSyncHost = new FileSyncHostSamba();
                        if (myCursor.getInt(0) == SAMBA) {
                            fileSyncHost = new FileSyncHostSamba();
                        } else if (myCursor.getInt(0) == DROPBOX) {
                            fileSyncHost = new FileSyncHostDropbox();
                        } else if (myCursor.getInt(0) == GOOGLEDRIVE) {
                            fileSyncHost = new FileSyncHostGoogleDrive();
                        } else if (myCursor.getInt(0) == ONEDRIVE) {
                            fileSyncHost = new FileSyncHostOneDrive();
                        }
                        fileSyncHost.hostType = myCursor.getInt(0);
                        fileSyncHost.profileID = myCursor.getInt(2);

                        fileSyncHost.fileSyncFolder = new FileSyncFolder();
                        fileSyncHost.fileSyncFolder.folderName = myCursor.getString(3);
                        fileSyncHost.fileSyncFolder.folderPath = myCursor.getString(4);
                        fileSyncHost.fileSyncFolder.folderType = myCursor.getInt(5);
                        fileSyncHost.fileSyncFolder.folderParent = myCursor.getString(6);

                        fileSyncHostList.add(fileSyncHost);
                    }
                }
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return fileSyncHostList;
        }

        // Sets lastModifiedDate of every profile to now
        public static void onUpgradeDate() {
            // Opens the file by path, outside the helper's cached connections, and formats the
            // current time with FileSyncHost.dateFormat, the same text form
            // updateProfileByHostType writes.
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
                db.beginTransaction();

                Date date = new Date();
                String lastModifiedDate = FileSyncHost.dateFormat.format(date).toString();

                ContentValues cv = new ContentValues();
                cv.put("lastModifiedDate", lastModifiedDate);
                db.update("profile", cv, null, null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Opens the file by path and runs initProfileDB, which only creates tables that do not
         * exist yet; existing tables keep their current columns. Errors, including those
         * initProfileDB propagates, are printed here.
         */
        public void onUpgradeProfile2() {
            final String NEW_COLUMN[] = new String[]{"revision"};
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
                initProfileDB(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Recreates the folder table
        public void onUpgradeFolder() {
            // Dropping the table discards every folder row, so any folders to keep must be read
            // beforehand. getOldFolder reads rows in the old layout, and addFolder writes one row
            // in the new layout. The drop and the create share one transaction, so a failure
            // leaves the old table in place.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
            db.beginTransaction();
            try {
                String sql = "DROP TABLE IF EXISTS folder";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS folder ( "
                        + "folderID integer primary key asc AUTOINCREMENT, profileID integer not null, "
                        + "folderType integer not null, syncFolder blob not null "
                        + ")";
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        // Add columns to profile
        public void onUpgradeProfile() {
            // ALTER TABLE ADD COLUMN fails when the column already exists, so this succeeds only
            // on a table that lacks all of these columns. Because everything runs in one
            // transaction, a failure on any column keeps none of them. Existing rows read the
            // declared defaults: 50 for freeSpace and localFreeSpace, 0 for the notification flags
            // and for every NEW_COLUMN setting.
            final String NEW_COLUMN[] = new String[]{"isAutoSync", "isTimingSync", "timingSyncType",
                    "syncTimeHour", "syncTimeMinute",
                    "frequency", "frequencyUnit",
                    "isWifiSync", "fileSyncType",
                    "isHideNotification", "isFileObserver"};
            String tableName = "profile";
            SQLiteDatabase db = null;

            try {
                db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
                db.beginTransaction();

                // The columns are appended in initProfileDB's column order. A table that had the
                // first eleven columns (profileID to color) therefore ends with freeSpace at index
                // 11 and isFileObserver at 26, the positions the select * readers use.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN freeSpace integer DEFAULT 50");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN isSpaceNotification integer DEFAULT 0");

                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN localFreeSpace integer DEFAULT 50");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN isLocalSpaceNotification integer DEFAULT 0");

                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN lastModifiedDate datetime");

                for (int i = 0; i < NEW_COLUMN.length; i++) {
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                            + NEW_COLUMN[i] + " integer DEFAULT 0");
                }

                // lastModifiedDate is added without a default, so every row is given the current
                // formatted time before the commit.
                Date date = new Date();
                String lastModifiedDate = FileSyncHost.dateFormat.format(date).toString();

                ContentValues cv = new ContentValues();
                cv.put("lastModifiedDate", lastModifiedDate);
                db.update(tableName, cv, null, null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        // Add columns to file and fill them from the existing dates and lengths
        public void onUpgradeFile() {
            // Adds six columns in the order of initProfileDB's positions 9 to 14, so a table that
            // had the first nine columns ends with the layout the select * readers expect. Three
            // of the new columns are then derived for each existing row, and the whole change
            // commits or rolls back together.
            Log.i("quinn ------onUpgradeFile", "+onUpgradeFile");
            String FILE = "file";
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
                db.beginTransaction();

                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN syncType integer DEFAULT 0");
                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN modifiedFileDate integer DEFAULT 0");
                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN deleteTag integer DEFAULT 0");
                // Existing rows default to syncStatus 1, the status getFile and getLastFile look
                // for, and to revision None.
                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN syncStatus integer DEFAULT 1");
                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN fileTransferedBytes integer DEFAULT 0");
                db.execSQL("ALTER TABLE " + FILE + " ADD COLUMN revision text DEFAULT \"None\"");

                Cursor myCursor = db.rawQuery("SELECT fileID,localFileDate,remoteFileDate,localFileLength,remoteFileLength FROM file", null);
                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        long localFileDate = myCursor.getLong(1);
                        long remoteFileDate = myCursor.getLong(2);
                        long localFileLength = myCursor.getLong(3);
                        long remoteFileLength = myCursor.getLong(4);

                        // Example: localFileDate 200 and remoteFileDate 100 give syncType 1,
                        // modifiedFileDate 200 and fileTransferedBytes set to remoteFileLength.
                        // Equal dates fall to the else branch, which gives syncType 0,
                        // modifiedFileDate from the remote date and fileTransferedBytes from
                        // localFileLength.
                        if (localFileDate > remoteFileDate) {
                            cv.put("syncType", 1);
                            cv.put("modifiedFileDate", localFileDate);
                            cv.put("fileTransferedBytes", remoteFileLength);
                            db.update("file", cv, "fileID=?", new String[]{Integer.toString(myCursor.getInt(0))});
                        } else {
                            cv.put("syncType", 0);
                            cv.put("modifiedFileDate", remoteFileDate);
                            cv.put("fileTransferedBytes", localFileLength);
                            db.update("file", cv, "fileID=?", new String[]{Integer.toString(myCursor.getInt(0))});
                        }
                    }
                }

                db.setTransactionSuccessful();
                myCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Opens the file read-write by path without creating it. It inserts one folder row for the
         * host's profileID, with the type taken from fileSyncHost.fileSyncFolder and the whole
         * folder serialized into syncFolder. A null fileSyncFolder throws inside the transaction,
         * so nothing is inserted; the connection is closed either way.
         */
        public static void addFolder(FileSyncHost fileSyncHost) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
                db.beginTransaction();

                ContentValues cv = new ContentValues();

                cv.put("profileID", fileSyncHost.profileID);
                cv.put("folderType", fileSyncHost.fileSyncFolder.folderType);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(baos);
                out.writeObject(fileSyncHost.fileSyncFolder);
                byte[] bytes = baos.toByteArray();

                cv.put("syncFolder", bytes);
                db.insert("folder", null, cv);

                out.close();
                baos.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
}
