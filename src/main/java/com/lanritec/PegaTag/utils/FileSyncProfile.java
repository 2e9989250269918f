/*
 * Stores sync profiles, their folders and per-file sync state in one SQLite database file, and
 * every method opens and closes its own connection to that file. initProfileDB creates the
 * directory and the profile, folder and file tables, and it has to run before the other methods,
 * which open the existing file without a create flag. A profile row holds host settings plus a
 * hostType code chosen from the concrete FileSyncHost subclass, and folder and file rows point
 * back to it through profileID. addProfile and setProfile end by reading the profile back through
 * getProfileById, so callers get objects rebuilt from the stored rows, including new folder ids.
 * Errors inside the try blocks are printed rather than thrown, so a failed read shows up as null,
 * a default object or a shorter list.
 */
package com.lanritec.PegaTag.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanritec.PegaTag.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSyncProfile {
	/**
	 * Full path of the database file, built once from Constant.profileDBPath when the class loads;
	 * every method in this class opens this same file.
	 */
	private static String profileDBFile = Constant.profileDBPath + "/profile.db";
	/**
	 * Codes written to the hostType column (index 9 in select *) and mapped back to subclasses
	 * when profiles are read. A subclass outside these four is stored as 0, and reading 0 keeps
	 * the default Samba object the reader created first.
	 */
	private static final int SAMBA = 1;
	private static final int DROPBOX = 2;
	private static final int GOOGLEDRIVE = 3;
	private static final int ONEDRIVE = 4;
	
	//init local profile database
	public static void initProfileDB() {
		// The directory is created first because openOrCreateDatabase creates the database file
		// but not its missing parent directories.
		File profileDBDir = new File(Constant.profileDBPath);
		if (!profileDBDir.exists())
			profileDBDir.mkdirs();
		
		SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
		// CREATE TABLE IF NOT EXISTS means a repeated call leaves existing tables and rows
		// untouched. The column order here fixes the indexes the readers use with select *: 0
		// profileID, 1 profileName, 2 hostName, 3 hostIP, 4 account, 5 password, 6 syncType, 7
		// profileImage, 8 syncStatus, 9 hostType, 10 color.
		String sql = "CREATE TABLE IF NOT EXISTS profile ( "
				+ "profileID integer primary key asc AUTOINCREMENT, "
				+ "profileName text not null, "
				+ "hostName text not null, "
				+ "hostIP text not null, "
				+ "account text not null, "
				+ "password text not null, "
				+ "syncType integer not null, "
				+ "profileImage text, "
				+ "syncStatus integer not null, "
				+ "hostType integer not null, "
				+ "color integer not null)";
		myDatabase.execSQL(sql);
		
		// folderType separates remote folder rows from local ones; the readers query it with the
		// literals "2" and "1" and rebuild the objects with FileSyncFolder.REMOTE and
		// FileSyncFolder.LOCAL.
		sql = "CREATE TABLE IF NOT EXISTS folder ( "
				+ "folderID integer primary key asc AUTOINCREMENT, "
				+ "profileID integer not null, "
				+ "folderName text not null, "
				+ "folderPath text not null, "
				+ "folderType integer not null, "
				+ "folderParent text not null "
				+ ")";
		myDatabase.execSQL(sql);

		//Initialize file database
		sql = "CREATE TABLE IF NOT EXISTS file ( "
				+ "fileID integer primary key asc AUTOINCREMENT, "
				+ "profileID integer not null, "
				+ "fileName text not null, "
				+ "localDirPath text not null, "
				+ "remoteDirPath text not null, "
				+ "localFileDate integer not null, "
				+ "remoteFileDate integer not null, "
				+ "localFileLength integer not null, "
				+ "remoteFileLength integer not null "
				+ ")";
		myDatabase.execSQL(sql);
		myDatabase.close();
	}
	
	//Set file to local file database
	public static void setFile(FileSyncFile fileSyncFile) {
		SQLiteDatabase myDatabase = null;
		try {
			// This read-write connection stays open while getFile below opens its own read-only
			// connection to the same file.
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			
			// Upsert: if getFile finds a row with the same profileID, fileName and both directory
			// paths, only its dates and lengths are overwritten; otherwise a complete new row is
			// inserted.
			FileSyncFile mFileSyncFile = getFile(fileSyncFile);
			if (mFileSyncFile != null) {
				ContentValues cv = new ContentValues();
				cv.put("localFileDate", fileSyncFile.localFileDate);
				cv.put("remoteFileDate", fileSyncFile.remoteFileDate);
				cv.put("localFileLength", fileSyncFile.localFileLength);
				cv.put("remoteFileLength", fileSyncFile.remoteFileLength);
				// The row is matched by the fileID that getFile read back, so the key columns keep
				// their stored values.
				myDatabase.update("file", cv, "fileID=?", new String[] {Integer.toString(mFileSyncFile.fileID)});
			}
			else {
				ContentValues cv = new ContentValues();
				cv.put("profileID", fileSyncFile.profileID);
		        cv.put("fileName", fileSyncFile.fileName);
		        cv.put("localDirPath", fileSyncFile.localDirPath);
		        cv.put("remoteDirPath", fileSyncFile.remoteDirPath);
		        cv.put("localFileDate", fileSyncFile.localFileDate);
		        cv.put("remoteFileDate", fileSyncFile.remoteFileDate);
		        cv.put("localFileLength", fileSyncFile.localFileLength);
		        cv.put("remoteFileLength", fileSyncFile.remoteFileLength);
		        // Example: a first call for profile 3 with a.txt in /local and /remote inserts a
		        // row; a second call with new dates finds that row and updates it, so no duplicate
		        // is added.
		        myDatabase.insert("file", null, cv);
			}
		}
		catch (Exception ex) {
			// The failure is only printed, so the caller cannot tell whether the row was written.
			ex.printStackTrace();
		}
		finally {
			if (myDatabase != null)
				myDatabase.close();
		}
	}
	
	//get file from local file database
	public static FileSyncFile getFile(FileSyncFile mFileSyncFile) {
		// Stays null when no row matches, so null tells setFile to insert.
		FileSyncFile fileSyncFile = null;
		SQLiteDatabase myDatabase = null;
		Cursor myCursor = null;
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);

			// Only the argument's profileID, fileName, localDirPath and remoteDirPath are used,
			// all bound as parameters.
			myCursor = myDatabase.rawQuery("select "
					+ "fileID,"
					+ "profileID,"
					+ "fileName,"
					+ "localDirPath,"
					+ "remoteDirPath,"
					+ "localFileDate,"
					+ "remoteFileDate,"
					+ "localFileLength,"
					+ "remoteFileLength "
					+ "from file "
					+ "WHERE profileID = ? and fileName = ? and localDirPath = ? and remoteDirPath = ?"
					, new String[]{Integer.toString(mFileSyncFile.profileID), mFileSyncFile.fileName, mFileSyncFile.localDirPath, mFileSyncFile.remoteDirPath});
			// If several rows match, each one replaces the previous object, and the last row read
			// is returned.
			if (myCursor != null)
			while (myCursor.moveToNext()) {
				fileSyncFile = new FileSyncFile();
				fileSyncFile.fileID = myCursor.getInt(0);
				fileSyncFile.profileID = myCursor.getInt(1);
				fileSyncFile.fileName = myCursor.getString(2);
				fileSyncFile.localDirPath = myCursor.getString(3);
				fileSyncFile.remoteDirPath = myCursor.getString(4);
				// Dates and lengths are read with getLong; SQLite stores integer columns as 64-bit
				// values.
				fileSyncFile.localFileDate = myCursor.getLong(5);
				fileSyncFile.remoteFileDate = myCursor.getLong(6);
				fileSyncFile.localFileLength = myCursor.getLong(7);
				fileSyncFile.remoteFileLength = myCursor.getLong(8);
			}
			myCursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The finally block closes the cursor and connection on paths where an exception
			// skipped the explicit close above.
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		return fileSyncFile;
	}
	
	//Add profile to local profile database
	public static FileSyncHost addProfile(FileSyncHost fileSyncHost) {
		SQLiteDatabase myDatabase = null;
		// Stays -1 when the insert fails, and the final getProfileById(-1) then finds no profile
		// row.
		int profileID = -1;
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);

			int hostType = 0;
			List<FileSyncFolder> localSyncFolderList = fileSyncHost.localSyncFolder;
			FileSyncFolder remoteSyncFolder = fileSyncHost.remoteSyncFolder;
			// The hostType code comes from the runtime subclass. For the three cloud subclasses,
			// hostName, hostIP, account and password are set to "None" on the caller's own object
			// before storing, so those not-null columns always receive a value.
			if (fileSyncHost instanceof FileSyncHostSamba) {
				hostType = SAMBA;
			}
			else if (fileSyncHost instanceof FileSyncHostDropbox) {
				hostType = DROPBOX;
				fileSyncHost.hostName = "None";
				fileSyncHost.hostIP = "None";
				fileSyncHost.account = "None";
				fileSyncHost.password = "None";
			}
			else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
				hostType = GOOGLEDRIVE;
				fileSyncHost.hostName = "None";
				fileSyncHost.hostIP = "None";
				fileSyncHost.account = "None";
				fileSyncHost.password = "None";
			}
			else if (fileSyncHost instanceof FileSyncHostOneDrive) {
				hostType = ONEDRIVE;
				fileSyncHost.hostName = "None";
				fileSyncHost.hostIP = "None";
				fileSyncHost.account = "None";
				fileSyncHost.password = "None";
			}
	
			ContentValues cv = new ContentValues();
	        cv.put("profileName", fileSyncHost.profileName);
	        cv.put("hostName", fileSyncHost.hostName);
	        cv.put("hostIP", fileSyncHost.hostIP);
	        cv.put("account", fileSyncHost.account);
	        // The password goes through Utils.encrypt before storage; every reader passes column 5
	        // through Utils.decrypt.
	        cv.put("password", Utils.encrypt(fileSyncHost.password));
	        cv.put("syncType", fileSyncHost.syncType);
	        cv.put("profileImage", fileSyncHost.profileImage);
	        cv.put("syncStatus", fileSyncHost.syncStatus);
	        cv.put("hostType", hostType);
	        cv.put("color", fileSyncHost.color);
	        
	        // insert returns the new row id, or -1 on error; folder rows are written only for a
	        // positive id.
	        long result = myDatabase.insert("profile", null, cv);
	        
	        if (result > 0) {
	        	profileID = (int)result;
	        	// remoteSyncFolder and localSyncFolder are used without a null check. If one is
	        	// null the exception is caught, and the profile row stays inserted without its
	        	// folders.
	        	ContentValues folderCv = new ContentValues();
				folderCv.put("profileID", profileID);
		        // The remote folder row is written first, tied to the new profileID.
		        folderCv.put("folderName", remoteSyncFolder.folderName);
		        folderCv.put("folderPath", remoteSyncFolder.folderPath);
		        folderCv.put("folderType", FileSyncFolder.REMOTE);
		        folderCv.put("folderParent", remoteSyncFolder.folderParent);
		        myDatabase.insert("folder", null, folderCv);
	        	
		        // Each local folder becomes a new row typed FileSyncFolder.LOCAL. Any folderID the
		        // objects carry is ignored, and the database assigns a fresh id.
		        for (int i = 0; i < localSyncFolderList.size(); i++) {
		        	folderCv = new ContentValues();
			        folderCv.put("profileID", profileID);
			        folderCv.put("folderName", localSyncFolderList.get(i).folderName);
			        folderCv.put("folderPath", localSyncFolderList.get(i).folderPath);
			        FileSyncFolder folder = localSyncFolderList.get(i);
					folderCv.put("folderType", FileSyncFolder.LOCAL);
			        folderCv.put("folderParent", localSyncFolderList.get(i).folderParent);
			        myDatabase.insert("folder", null, folderCv);
		        }
	        }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myDatabase != null)
				myDatabase.close();
		}
		// Runs after the connection is closed and returns the profile as stored, with the new
		// folder ids filled in.
		return getProfileById(profileID);
		
	}
	
	//Set host configuration
	public static FileSyncHost setProfile(FileSyncHost host) {
		FileSyncHost fileSyncHost = null;
		// This open happens outside the try block, so a failure to open is thrown to the caller
		// instead of being printed.
		SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor myCursor = null;
		try {
			int hostType = 0;
			List<FileSyncFolder> localSyncFolderList = host.localSyncFolder;
			FileSyncFolder remoteSyncFolder = host.remoteSyncFolder;
			// Same subclass-to-hostType mapping and "None" overwrite as in addProfile, which also
			// changes the caller's object.
			if (host instanceof FileSyncHostSamba) {
				hostType = SAMBA;
			}
			else if (host instanceof FileSyncHostDropbox) {
				hostType = DROPBOX;
				host.hostName = "None";
				host.hostIP = "None";
				host.account = "None";
				host.password = "None";
			}
			else if (host instanceof FileSyncHostGoogleDrive) {
				hostType = GOOGLEDRIVE;
				host.hostName = "None";
				host.hostIP = "None";
				host.account = "None";
				host.password = "None";
			}
			else if (host instanceof FileSyncHostOneDrive) {
				hostType = ONEDRIVE;
				host.hostName = "None";
				host.hostIP = "None";
				host.account = "None";
				host.password = "None";
			}
			
			
			ContentValues cv = new ContentValues();
			cv.put("profileName", host.profileName);
			cv.put("hostName", host.hostName);
			cv.put("hostIP", host.hostIP);
			cv.put("account", host.account);
			cv.put("password", Utils.encrypt(host.password));
			cv.put("syncType", host.syncType);
			cv.put("profileImage", host.profileImage);
			cv.put("syncStatus", host.syncStatus);
			cv.put("hostType", hostType);
			cv.put("color", host.color);
			// The profile row is matched by host.profileID. If no row has that id, nothing is
			// updated, but the folder steps below still run for that id.
			myDatabase.update("profile", cv, "profileID=?", new String[] { Integer.toString(host.profileID) });
			

			// oldSyncFolderID is the stored remote folder id, or 0 if there is none;
			// newSyncFolderID is the id the caller's object carries.
			int oldSyncFolderID = 0;
			int newSyncFolderID = remoteSyncFolder.folderID;
			//Get database SyncFolderID
			myCursor = myDatabase.rawQuery(
					"select folderID from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(host.profileID),
							"2" });
			// If several remote rows exist, the last id read is the one compared.
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					oldSyncFolderID = myCursor.getInt(0);
				}
			myCursor.close();

			//Set remote sync folder info
			if (oldSyncFolderID != newSyncFolderID & oldSyncFolderID > 0) {
				// The stored remote row is deleted only when it exists and differs from the
				// caller's id. Example: stored 7 with caller 0 deletes row 7 and inserts a new row
				// below; stored 7 with caller 7 keeps row 7 and updates it.
				myDatabase.delete("folder", "folderID=?",
						new String[] { Integer.toString(oldSyncFolderID) });
			}
			// A positive id means an existing row: only its name, path and parent are rewritten,
			// matched by folderID alone. A zero or negative id means a new remote row, inserted
			// with its profileID and type.
			if (newSyncFolderID > 0) {
				cv = new ContentValues();
				cv.put("folderName", remoteSyncFolder.folderName);
				cv.put("folderPath", remoteSyncFolder.folderPath);
				cv.put("folderParent", remoteSyncFolder.folderParent);
				myDatabase.update("folder", cv, "folderID=?",
						new String[] { Integer.toString(newSyncFolderID) });

			} else {
				cv = new ContentValues();
				cv.put("profileID", host.profileID);
				cv.put("folderName", remoteSyncFolder.folderName);
				cv.put("folderPath", remoteSyncFolder.folderPath);
				cv.put("folderType", FileSyncFolder.REMOTE);
				cv.put("folderParent", remoteSyncFolder.folderParent);
				myDatabase.insert("folder", null, cv);
			}

			// Local folders are reconciled by id: stored ids missing from the caller's list are
			// deleted, positive ids are updated, and ids of zero or less are inserted as new rows.
			List<Integer> oldSyncFolderIDList = new ArrayList<Integer>();
			List<Integer> newSyncFolderIDList = new ArrayList<Integer>();
			//get database local sync folder list
			myCursor = myDatabase.rawQuery(
					"select folderID from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(host.profileID),
							"1" });
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					oldSyncFolderIDList.add(myCursor.getInt(0));
				}
			myCursor.close();
			//get new sync folder ID list
			for (int i = 0; i < localSyncFolderList.size(); i++)
				newSyncFolderIDList.add(localSyncFolderList.get(i).folderID);

			//delete all old unused records
			boolean isExist = false;
			// Each stored id is compared with every id in the caller's list. Example: stored ids 4
			// and 5 with caller ids 5 and 0 delete row 4, update row 5 and insert the 0 entry as a
			// new row.
			for (int i = 0; i < oldSyncFolderIDList.size(); i++) {
				isExist = false;
				for (int j = 0; j < newSyncFolderIDList.size(); j++) {
					if (oldSyncFolderIDList.get(i).intValue() == newSyncFolderIDList
							.get(j).intValue())
						isExist = true;
				}
				if (!isExist)
					myDatabase
							.delete("folder", "folderID=?",
									new String[] { Integer
											.toString(oldSyncFolderIDList
													.get(i)) });
			}

			// newSyncFolderIDList was built in the same order as localSyncFolderList, so index i
			// refers to the same folder in both lists.
			for (int i = 0; i < newSyncFolderIDList.size(); i++) {
				if (newSyncFolderIDList.get(i) > 0) {
					cv = new ContentValues();
					cv.put("folderName",
							localSyncFolderList.get(i).folderName);
					cv.put("folderPath",
							localSyncFolderList.get(i).folderPath);
					cv.put("folderParent",
							localSyncFolderList.get(i).folderParent);
					// Like the remote update, this matches on folderID alone and leaves profileID
					// and folderType as stored.
					myDatabase.update("folder", cv, "folderID=?",
							new String[] { Integer
									.toString(newSyncFolderIDList.get(i)) });
				} else {
					cv = new ContentValues();
					cv.put("profileID", host.profileID);
					cv.put("folderName",
							localSyncFolderList.get(i).folderName);
					cv.put("folderPath",
							localSyncFolderList.get(i).folderPath);
					FileSyncFolder folder = localSyncFolderList.get(i);
					cv.put("folderType", FileSyncFolder.LOCAL);
					cv.put("folderParent",
							localSyncFolderList.get(i).folderParent);
					myDatabase.insert("folder", null, cv);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		
		// The profile is reread after finally has closed the connection, so the returned object
		// reflects what was stored, including the ids of inserted folders.
		fileSyncHost = getProfileById(host.profileID);
		
		return fileSyncHost;
	}
	
	//Remove one profile from local profile database
	public static void removeProfile(FileSyncHost fileSyncHost) {
		SQLiteDatabase myDatabase = null;
		try {
			// The same profileID key removes the profile row together with its folder and file
			// rows, so no child rows remain for it.
			String profileID = Integer.toString(fileSyncHost.profileID);
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			myDatabase.delete("profile", "profileID=?", new String[]{profileID});
			myDatabase.delete("folder", "profileID=?", new String[]{profileID});
			myDatabase.delete("file", "profileID=?", new String[]{profileID});
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myDatabase != null)
				myDatabase.close();
		}
	}
	
	//get profile from database by id
	public static FileSyncHost getProfileById(int profileID) {
		// Returned as it is when no profile row has this id: a Samba object with an empty local
		// list and a default FileSyncFolder as its remote folder.
		FileSyncHost fileSyncHost = new FileSyncHostSamba();
		SQLiteDatabase myDatabase = null;
		Cursor myCursor = null;
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);

			// select * depends on the column order set in initProfileDB; profileID is the primary
			// key, so at most one row matches.
			myCursor = myDatabase.rawQuery("select * from profile WHERE profileID = ?", new String[]{Integer.toString(profileID)});
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					// Column 9 chooses the subclass; an unknown code keeps the object created
					// before the loop.
					if (myCursor.getInt(9) == SAMBA)
						fileSyncHost = new FileSyncHostSamba();
					else if (myCursor.getInt(9) == DROPBOX)
						fileSyncHost = new FileSyncHostDropbox();
					else if (myCursor.getInt(9) == GOOGLEDRIVE)
						fileSyncHost = new FileSyncHostGoogleDrive();
					else if (myCursor.getInt(9) == ONEDRIVE)
						fileSyncHost = new FileSyncHostOneDrive();
					
					fileSyncHost.profileID = myCursor.getInt(0);
					fileSyncHost.profileName = myCursor.getString(1);
					fileSyncHost.hostName = myCursor.getString(2);
					fileSyncHost.hostIP = myCursor.getString(3);
					fileSyncHost.account = myCursor.getString(4);
					// Stored passwords are passed through Utils.decrypt, matching the
					// Utils.encrypt call on the write paths.
					fileSyncHost.password = Utils.decrypt(myCursor.getString(5));
					fileSyncHost.syncType = myCursor.getInt(6);
					fileSyncHost.profileImage = myCursor.getString(7);
					fileSyncHost.syncStatus = myCursor.getInt(8);
					fileSyncHost.color = myCursor.getInt(10);
				}
			myCursor.close();
			
			List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
			// The literal "1" selects the rows this method reads back as local folders, each
			// rebuilt with FileSyncFolder.LOCAL and its stored folderID.
			myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(profileID), 
					"1" }
					);
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					FileSyncFolder fileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.LOCAL, myCursor.getString(3));
					fileSyncFolder.folderID = myCursor.getInt(0);
					fileSyncFolderList.add(fileSyncFolder);
				}
			fileSyncHost.localSyncFolder = fileSyncFolderList;
			myCursor.close();

			// The default remote folder is used when the profile has no remote row; if there are
			// several, the last one read wins.
			FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
			myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(profileID), 
					"2" }
					);
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					remoteFileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.REMOTE, myCursor.getString(3));
					remoteFileSyncFolder.folderID = myCursor.getInt(0);
				}
			fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
			myCursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		return fileSyncHost;
	}
	
	//get profile from database by name
	public static FileSyncHost getProfileByName(String profileName) {
		// profileName has no unique constraint, so several rows can match; each replaces the
		// object, and the last row's data is returned.
		FileSyncHost fileSyncHost = new FileSyncHostSamba();
		SQLiteDatabase myDatabase = null;
		Cursor myCursor = null;
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			myCursor = myDatabase.rawQuery("select * from profile WHERE profileName = ?", new String[]{profileName});
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					if (myCursor.getInt(9) == SAMBA)
						fileSyncHost = new FileSyncHostSamba();
					else if (myCursor.getInt(9) == DROPBOX)
						fileSyncHost = new FileSyncHostDropbox();
					else if (myCursor.getInt(9) == GOOGLEDRIVE)
						fileSyncHost = new FileSyncHostGoogleDrive();
					else if (myCursor.getInt(9) == ONEDRIVE)
						fileSyncHost = new FileSyncHostOneDrive();
					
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
				}
			myCursor.close();
			
			List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
			// The folder queries use the profileID of the matched row, or the default object's
			// profileID when no profile row matched.
			myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(fileSyncHost.profileID), 
								  "1" }
					);
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					FileSyncFolder fileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.LOCAL, myCursor.getString(3));
					fileSyncFolder.folderID = myCursor.getInt(0);
					fileSyncFolderList.add(fileSyncFolder);
				}
			fileSyncHost.localSyncFolder = fileSyncFolderList;
			myCursor.close();

			FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
			myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
					new String[] { Integer.toString(fileSyncHost.profileID), 
								  "2" }
					);
			if (myCursor != null)
				while (myCursor.moveToNext()) {
					remoteFileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.REMOTE, myCursor.getString(3));
					remoteFileSyncFolder.folderID = myCursor.getInt(0);
				}
			fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
			myCursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		return fileSyncHost;
	}
	
	//get profile list by hostName from local database
	public static List<FileSyncHost> getProfileListByHostName(String hostName) {
		SQLiteDatabase myDatabase = null;
		Cursor myCursor = null;
		List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			// Cloud profiles are stored with hostName "None", so passing "None" returns every
			// profile of the three cloud subclasses, plus any Samba profile stored under that
			// name.
			myCursor = myDatabase.rawQuery("select * from profile WHERE hostName = ?", new String[]{hostName});
			if (myCursor != null)
			while (myCursor.moveToNext()) {
				// A fresh default object for each row, so list entries never share an instance and
				// an unknown hostType still yields a Samba entry.
				FileSyncHost fileSyncHost = new FileSyncHostSamba();
				if (myCursor.getInt(9) == SAMBA)
					fileSyncHost = new FileSyncHostSamba();
				else if (myCursor.getInt(9) == DROPBOX)
					fileSyncHost = new FileSyncHostDropbox();
				else if (myCursor.getInt(9) == GOOGLEDRIVE)
					fileSyncHost = new FileSyncHostGoogleDrive();
				else if (myCursor.getInt(9) == ONEDRIVE)
					fileSyncHost = new FileSyncHostOneDrive();
				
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
				fileSyncHostList.add(fileSyncHost);
			}
			// The profile cursor is closed before the per-profile folder queries reuse the same
			// connection.
			myCursor.close();

			// Two queries per profile, first the local rows with folderType "1" and then the
			// remote row with "2", so n profiles cost 2n queries.
			for (int i = 0; i < fileSyncHostList.size(); i++) {
				List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
				FileSyncHost fileSyncHost = fileSyncHostList.get(i);
				int profileID = fileSyncHost.profileID;
				myCursor = myDatabase
						.rawQuery(
								"select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
								new String[] { Integer.toString(profileID),
										"1" });
				if (myCursor != null)
					while (myCursor.moveToNext()) {
						FileSyncFolder fileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.LOCAL, myCursor.getString(3));
						fileSyncFolder.folderID = myCursor.getInt(0);
						fileSyncFolderList.add(fileSyncFolder);
					}
				fileSyncHost.localSyncFolder = fileSyncFolderList;
				myCursor.close();

				FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
				myCursor = myDatabase
						.rawQuery(
								"select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
								new String[] { Integer.toString(profileID),
										"2" });
				if (myCursor != null)
					while (myCursor.moveToNext()) {
						remoteFileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.REMOTE, myCursor.getString(3));
						remoteFileSyncFolder.folderID = myCursor.getInt(0);
					}
				fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
				myCursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		return fileSyncHostList;
	}
	
	//get profile list from local database
	public static List<FileSyncHost> getProfileList() {
		SQLiteDatabase myDatabase = null;
		Cursor myCursor = null;
		List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
		try {
			myDatabase = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			// No filter: every profile row becomes one list entry, and an empty table gives an
			// empty list.
			myCursor = myDatabase.rawQuery("select * from profile", null);
			if (myCursor != null)
			while (myCursor.moveToNext()) {
				// A new default object per row, as in getProfileListByHostName.
				FileSyncHost fileSyncHost = new FileSyncHostSamba();
				if (myCursor.getInt(9) == SAMBA)
					fileSyncHost = new FileSyncHostSamba();
				else if (myCursor.getInt(9) == DROPBOX)
					fileSyncHost = new FileSyncHostDropbox();
				else if (myCursor.getInt(9) == GOOGLEDRIVE)
					fileSyncHost = new FileSyncHostGoogleDrive();
				else if (myCursor.getInt(9) == ONEDRIVE)
					fileSyncHost = new FileSyncHostOneDrive();
				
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
				fileSyncHostList.add(fileSyncHost);
			}
			myCursor.close();
			
			// Folders are attached in a second pass, after all profile rows have been read.
			for (int i = 0; i < fileSyncHostList.size(); i++) {
				List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
				FileSyncHost fileSyncHost = fileSyncHostList.get(i);
				int profileID = fileSyncHost.profileID;
				myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
						new String[] { Integer.toString(profileID), 
								      "1" }
						);
				if (myCursor != null)
					while (myCursor.moveToNext()) {
						FileSyncFolder fileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.LOCAL, myCursor.getString(3));
						fileSyncFolder.folderID = myCursor.getInt(0);
						fileSyncFolderList.add(fileSyncFolder);
					}
				fileSyncHost.localSyncFolder = fileSyncFolderList;
				myCursor.close();

				FileSyncFolder remoteFileSyncFolder = new FileSyncFolder();
				myCursor = myDatabase.rawQuery("select folderID,folderName,folderPath,folderParent from folder WHERE profileID = ? and folderType = ?",
						new String[] { Integer.toString(profileID), 
								      "2" }
						);
				if (myCursor != null)
					while (myCursor.moveToNext()) {
						remoteFileSyncFolder = new FileSyncFolder(myCursor.getString(1), myCursor.getString(2), FileSyncFolder.REMOTE, myCursor.getString(3));
						remoteFileSyncFolder.folderID = myCursor.getInt(0);
					}
				fileSyncHost.remoteSyncFolder = remoteFileSyncFolder;
				myCursor.close();
			}
		}
		catch (Exception ex) {
			// On failure the list keeps the profiles built before the exception, some possibly
			// without folders attached.
			ex.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (myDatabase != null && myDatabase.isOpen())
				myDatabase.close();
		}
		return fileSyncHostList;
	}
}
