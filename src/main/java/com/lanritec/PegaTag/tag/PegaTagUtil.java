/*
 * Holds the keys and values shared by the tag screens and helpers for the photos they handle. The
 * helpers name temporary photo files, map them into the cache directory behind a FileProvider URI,
 * decode images from URIs and build paths in the files directory. The column-name constants double
 * as the bundle keys when tag data goes between activities, and INTENT_TAG_* values mark the
 * requested action.
 */
package com.lanritec.PegaTag.tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class PegaTagUtil {
	
	private static final String PHOTO_DATE_FORMAT = "_yyyyMMdd_HHmmss";
	/**
	 * Must match the authority of a FileProvider declared for the app, or getUriForFile fails.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "com.lanritec.PegaTag.files";
	
	public static final String PEGA_TAG_DATABASE = "pegatag_db.db";
	public static final String PEGA_TAG_TABLE_NAME = "tags";
	public static final String TAG_COLUMN_ID = "_id";
	public static final String TAG_COLUMN_NAME = "name";
	public static final String TAG_COLUMN_TITLE = "title";
	public static final String TAG_COLUMN_SUMMARY = "summary";
	public static final String TAG_COLUMN_BGNAME = "bg_name";
	public static final String TAG_COLUMN_TYPE = "type";
	public static final String TAG_COLUMN_COLOR = "color";
	/**
	 * Its columns match the TAG_COLUMN_* names above; _id is assigned by autoincrement.
	 */
	public static final String PEGA_TAG_TABLES_OPEN = 
			"create table if not exists tags(_id integer primary key autoincrement, name text not null, title text not null, summary text, bg_name text, type integer, color integer )";

	/**
	 * Sentinel meaning no name or no background photo; compared as a string, not as null.
	 */
	public static final String PEGA_TAG_NONE = "none";

	public static final String INTENT_TAG_ACTION = "action";
	/**
	 * Values for the INTENT_TAG_ACTION extra: 1 new, 2 update, 3 delete.
	 */
	public static final int INTENT_TAG_NEW = 1;
	public static final int INTENT_TAG_UPDATE = 2;
	public static final int INTENT_TAG_DELETE = 3;
	public static final String INTENT_TAG_ID = "pegaTagId";
	public static final String INTENT_TAG_TYPE = "pegaTagType";
	public static final String INTENT_TAG_NAME = "pegaTagName";

	/**
	 * These values index the tag type string array, so 0 picks its first entry.
	 */
	public static final int TAG_TYPE_EMERGENCY = 0;
	public static final int TAG_TYPE_FILESYNC = 1;
	public static final int TAG_TYPE_PARENTAL = 2;
	/**
	 * Builds "PegaTagPhoto" plus the pattern "_yyyyMMdd_HHmmss" filled with the current time plus
	 * ".jpg". Two calls within the same second return the same name.
	 */
	public static String generateTempPhotoFileName() {
        final Date date = new Date(System.currentTimeMillis());
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
            PHOTO_DATE_FORMAT);
        return "PegaTagPhoto" + dateFormat.format(date) + ".jpg";
    }
	
	/**
	 * getUriForFile throws IllegalArgumentException when the file is not under a path the
	 * provider's configuration covers.
	 */
	public static Uri generateTempImageUri(Context context, String fileName) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, 
			new File(pathForTempPhoto(context, fileName)));
    }
	
	/**
     * Find the path for saving temp photo from camera, crop, etc.
     *
     * @param context
     * @param fileName
     * @return absolute path of the file in the cache directory
     */
    public static String pathForTempPhoto(
        final Context context, final String fileName) {
    	// mkdirs also returns false when the cache directory already exists. The log line
    	// therefore fires on ordinary calls as well.
    	File dir = context.getCacheDir();
        if (!dir.mkdirs()) {
        	Log.e("DDD", "Directory not created");
        }
        File f = new File(dir, fileName);
        return f.getAbsolutePath();
    }
    
    /**
     * Decode a bitmap from the content at the given uri.
     *
     * @param context
     * @param uri
     * @return the decoded bitmap
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws FileNotFoundException {
    	// openInputStream throws FileNotFoundException for an unreadable URI. decodeStream returns
    	// null when the data is not a decodable image.
    	final InputStream imageStream = context.getContentResolver().openInputStream(uri);
        return BitmapFactory.decodeStream(imageStream);
    }
   
    public static String getFilePath(Context context, String fileName)
    {
    	// Only joins the name to the files directory, so a name containing ".." can point
    	// elsewhere. Callers check the result with isInFilesDir before using it.
    	return context.getFilesDir().getAbsolutePath()+ File.separator + fileName;
    }
}
