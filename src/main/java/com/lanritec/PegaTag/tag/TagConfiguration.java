/*
 * Lets the user create, edit or delete one tag: its title, a color chosen from a list and a
 * background photo. onCreate reads the tag id, type and values from intent extras; id -1 means a
 * new tag. The camera button starts a capture into a cache file, then a crop into another, and
 * shows the result. Two fields carry the photo state. mCurrentPhotoFile is the name for the shown
 * photo, and mPegaTagInfo.bg_name is the name already saved. Set, cancel and delete compare them
 * to decide which files to write or remove. Set and delete send a bundle to a component in the
 * settings package.
 */
package com.lanritec.PegaTag.tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanritec.PegaTag.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TagConfiguration extends Activity {

	/**
	 * Tapping this bar opens the color picker, and its background shows the chosen color.
	 */
	protected RelativeLayout mTagBar;
	/**
	 * Visible only while no photo is shown; the three image views toggle together.
	 */
	protected ImageView mTagDefaultBg;
	protected ImageView mTagBackground;
	protected ImageView mTagMask;
	public ImageView mTagMatching;

	private ImageView mTagCamera;
	private EditText mTagLabel;

    /**
     * Public so that subclasses can replace these buttons' listeners.
     */
    public Button mTagCancel;
    public Button mTagSet;
    public Button mTagDelete;

    /**
     * Bundle keys that carry the photo and tag-name state across recreation, including a capture
     * in progress.
     */
    private static final String KEY_CURRENT_PHOTO_FILE = "currentphotofile";
    private static final String KEY_CURRENT_TAG_NAME = "currenttagname";
    private static final String KEY_TAKE_PHOTO_URI = "takephotouri";
    private static final String KEY_CROP_PICTURE_URI = "croppictureuri";
    
	/**
	 * Request codes for startActivityForResult. onActivityResult also reacts to request code 0,
	 * which these values avoid.
	 */
	private static final int REQUEST_CODE_CAMERA_WITH_DATA = 1001;
	private static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 1002;
	private static final int REQUEST_CODE_CROP_PHOTO = 1003;
	/**
	 * Fixed cache names, so each capture or crop overwrites the previous temporary file.
	 */
	private static final String TAKE_PICTURE_FILE_NAME = "TakeTagPhoto.jpg";
	private static final String CROP_PICTURE_FILE_NAME = "CropTagPhoto.jpg";
	
	private Uri mTakePhotoUri;
	private Uri mCropPictureUri;
	
	/**
	 * Aspect 166:100 and output 1080x650 give about the same ratio: 1080/650 is about 1.66.
	 */
	private static final int CROP_ASPECTX = 166;
	private static final int CROP_ASPECTY = 100;
	private static final int CROP_OUTPUTX = 1080;
	private static final int CROP_OUTPUTY = 650;
	
    private String LOGTAG = "pegatag";
    /**
     * Name of the photo file in the files directory for the image on screen, or "none". It differs
     * from bg_name while a new photo is unsaved.
     */
    private String mCurrentPhotoFile;
    private String mCurrentTagName;

    private String[] mTagTypeArray;
    private int mTagTypeValue;
    /**
     * -1 means a new tag. It is also sent as the id in the Set and Delete bundles.
     */
    private int mTagIdValue;
    public PegaTagInfo mPegaTagInfo;

    
    public Bitmap profileImage = null;
    /**
     * Static, so it is shared by all instances and reloaded on each onCreate.
     */
    protected static int[] mColorArray;
    public boolean mIsUpdate = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which search this layout.
        setContentView(R.xml.tagandgo_configuration);
        
        mTagTypeArray = this.getResources().getStringArray(R.array.pega_tag_selector_values);
        mColorArray = this.getResources().getIntArray(R.array.pega_tag_color_selector_values);

        mTagCamera = (ImageView) findViewById(R.id.tag_config_camera_button);
        mTagMatching = (ImageView) findViewById(R.id.tag_config_maching_button);
        
        mTagDefaultBg = (ImageView) findViewById(R.id.tag_config_default_bg);
        mTagBackground = (ImageView) findViewById(R.id.tag_config_bg);
        mTagMask = (ImageView) findViewById(R.id.tag_config_mask);
        mTagLabel = (EditText) findViewById(R.id.tag_config_label);
        mTagBar = (RelativeLayout) findViewById(R.id.tag_config_bar);

        mTagCancel = (Button) findViewById(R.id.tag_config_button_cancel);
        mTagSet = (Button) findViewById(R.id.tag_config_button_set);
        mTagDelete = (Button) findViewById(R.id.tag_config_button_delete);

        mTagCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View V)
			{
				try {
					// Both URIs are created before the camera starts, because the crop step and
					// the result handling later read these fields.
					mTakePhotoUri = PegaTagUtil.generateTempImageUri(TagConfiguration.this, TAKE_PICTURE_FILE_NAME);
					mCropPictureUri = PegaTagUtil.generateTempImageUri(TagConfiguration.this, CROP_PICTURE_FILE_NAME);
					startTakePhotoActivity(mTakePhotoUri);
  				} catch (final ActivityNotFoundException e) {
        			Log.d(LOGTAG, "startTakePhotoActivity fail");
				}
			}
		});

        mTagMatching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
            }
        });
	    
        
        mTagBar.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View V) {
 
    			Log.d(LOGTAG, "mTagBar");
                // Show alert dialog here.
                AlertDialog.Builder builder = new AlertDialog.Builder(TagConfiguration.this);
                builder.setTitle(R.string.tag_color_set_title);
                // The tapped item's position is stored as the color index. Picking the third entry
                // stores 2 and paints the bar with mColorArray[2].
                builder.setItems(R.array.pega_tag_color_selector, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Log.d(LOGTAG, "mTagAddPreference: item = " + item);
                        mPegaTagInfo.color = item;
                        mTagBar.setBackgroundColor(mColorArray[mPegaTagInfo.color]);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mTagCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
            	Log.d(LOGTAG, "Click Cancel");
                // Exit the configuration page.
            	cancelButtonOperation();
            	finish();
            }
        });

        mTagSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
            	Log.d(LOGTAG, "Click Set");
                // Exit the configuration page.
            	setButtonOperation();
            	finish();
            }
        });
        
        // Same confirm-then-delete flow as the PegaTag subclass.
        mTagDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
            	Log.d(LOGTAG, "Click Delete");
                // Show alert dialog here.
                AlertDialog.Builder builder = new AlertDialog.Builder(TagConfiguration.this);
 
                builder.setTitle(R.string.tag_delete_dialog_title);
                builder.setMessage(R.string.tag_delete_dialog_description);
                builder.setPositiveButton(R.string.tag_ok,
                		new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog,
                					int id) {
                				deleteButtonOperation();
                            	finish();
                			}
                		});
                builder.setNegativeButton(R.string.tag_cancel,
                		new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog,
                					int id) {
                				// User clicked Cancel button
                				// Do nothing...
                			}
                		});
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        
        mTagIdValue = getIntent().getIntExtra(PegaTagUtil.INTENT_TAG_ID, -1);
        // Defaults to the file-sync type (1) when the extra is absent.
        mTagTypeValue = getIntent().getIntExtra(PegaTagUtil.INTENT_TAG_TYPE, PegaTagUtil.TAG_TYPE_FILESYNC);

    	mPegaTagInfo = new PegaTagInfo(); 

        // An id in the extras means editing an existing tag. The stored values are read from the
        // same extras, keyed by column name, and the delete button is shown.
        if (mTagIdValue != -1) {
        	mIsUpdate = true;
        	mTagDelete.setVisibility(View.VISIBLE);
        	
        	Bundle tagBundle = getIntent().getExtras();
            mPegaTagInfo.name = tagBundle.getString(PegaTagUtil.TAG_COLUMN_NAME);
            mPegaTagInfo.title = tagBundle.getString(PegaTagUtil.TAG_COLUMN_TITLE);
            mPegaTagInfo.summary = tagBundle.getString(PegaTagUtil.TAG_COLUMN_SUMMARY);
            mPegaTagInfo.bg_name = tagBundle.getString(PegaTagUtil.TAG_COLUMN_BGNAME);
            mPegaTagInfo.type = tagBundle.getInt(PegaTagUtil.TAG_COLUMN_TYPE);
            mPegaTagInfo.color = tagBundle.getInt(PegaTagUtil.TAG_COLUMN_COLOR);
        } else {
        	// A new tag gets "none" for name and photo, a title from the type array, an empty
        	// summary and color 0.
        	initTagInfoValue();
        }

        // After recreation, the restored photo file and tag name take precedence over the values
        // from the intent. This keeps an unsaved photo choice, and the camera and crop files of a
        // capture still under way.
        if (savedInstanceState != null) {
    		mCurrentTagName = savedInstanceState.getString(KEY_CURRENT_TAG_NAME);
    		mCurrentPhotoFile = savedInstanceState.getString(KEY_CURRENT_PHOTO_FILE);
    		mTakePhotoUri = savedInstanceState.getParcelable(KEY_TAKE_PHOTO_URI);
    		mCropPictureUri = savedInstanceState.getParcelable(KEY_CROP_PICTURE_URI);
        	Log.d(LOGTAG, "onCreate: mCurrentPhotoFile = " + mCurrentPhotoFile);
    	} else {
    		// The name comes from the intent, or is "none" for a new tag.
    		mCurrentTagName = mPegaTagInfo.name.toString();
    		mCurrentPhotoFile = mPegaTagInfo.bg_name;
        }
        // Loads the named file from the files directory, unless the name is the "none" sentinel.
        if (mCurrentPhotoFile.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) {
            setBackgroundPhoto(mCurrentPhotoFile);
        }
        mTagLabel.setText(mPegaTagInfo.title);
        // Paints the bar with the color at the stored index.
        mTagBar.setBackgroundColor(mColorArray[mPegaTagInfo.color]);
        
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the state that onCreate reads back when savedInstanceState is not null.
        outState.putString(KEY_CURRENT_PHOTO_FILE, mCurrentPhotoFile);
        outState.putString(KEY_CURRENT_TAG_NAME, mCurrentTagName);
        outState.putParcelable(KEY_TAKE_PHOTO_URI, mTakePhotoUri);
        outState.putParcelable(KEY_CROP_PICTURE_URI, mCropPictureUri);
        Log.d(LOGTAG, "onSaveInstanceState: mCurrentPhotoFile = " + mCurrentPhotoFile);
    } 

    /**
     * The new photo gets its file name here, when it replaces the shown one. Temporary camera and
     * crop files are removed once the bitmap has been shown. The image is kept only in the view
     * until Set saves it.
     */
    private void onPhotoCropped(final Uri data) {
        mCurrentPhotoFile = PegaTagUtil.generateTempPhotoFileName();
        setBackgroundPhoto(data);
        // These deletes come after setBackgroundPhoto, because data points to one of these two
        // files and the bitmap must be decoded first.
        new File(this.getCacheDir(), TAKE_PICTURE_FILE_NAME).delete();
        new File(this.getCacheDir(), CROP_PICTURE_FILE_NAME).delete();

    }

    private void cropPhoto(final Uri data) {
        // Asks the system for a crop app. If none resolves, the uncropped camera file is shown as
        // is.
        final Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(data, "image/*");
        // The cropped image is written to the crop cache file, which handlePhotoActivityResult
        // later reads from mCropPictureUri.
        appendOutputExtra(cropIntent, mCropPictureUri);
        appendCropExtras(cropIntent);
        if (cropIntent.resolveActivity(getPackageManager()) != null) {
        	startActivityForResult(cropIntent, REQUEST_CODE_CROP_PHOTO);
        } else {
            onPhotoCropped(data);
        }
    }

    private void appendOutputExtra(final Intent intent, final Uri pictureUri) {
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A capture intent has no data URI, so the read and write grant flags reach the receiving
        // app only through this ClipData entry.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, pictureUri));
    }

    private void appendCropExtras(final Intent intent) {
    	intent.putExtra("crop", "true");
    	intent.putExtra("scale", true);
    	intent.putExtra("scaleUpIfNeeded", true);
    	intent.putExtra("aspectX", CROP_ASPECTX);
    	intent.putExtra("aspectY", CROP_ASPECTY);
    	intent.putExtra("outputX", CROP_OUTPUTX);
    	intent.putExtra("outputY", CROP_OUTPUTY);
    }

    private Intent getTakePhotoIntent(final Uri outputUri) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        appendOutputExtra(intent, outputUri);
        return intent;
    }

    private void startTakePhotoActivity(final Uri photoUri) {
        final Intent intent = getTakePhotoIntent(photoUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA_WITH_DATA);
    }
    
    public boolean handlePhotoActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Returns true only for a successful camera or crop result, so onActivityResult can stop
        // there.
        boolean isActivityResultCropped = false;
        Log.d(LOGTAG, "handlePhotoActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode +
        		", Activity.RESULT_OK = " + Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_WITH_DATA: {
                    // A successful capture moves on to cropping the captured file.
                    cropPhoto(mTakePhotoUri);
                    isActivityResultCropped = true;
                    break;
                }
                case REQUEST_CODE_CROP_PHOTO: {
                    onPhotoCropped(mCropPictureUri);
                    isActivityResultCropped = true;
                    break;
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
        	// On cancel, the shown photo stays the current one. The delete targets a cache file
        	// with its name.
			new File(this.getCacheDir(), mCurrentPhotoFile).delete();
        }
        return isActivityResultCropped;
    }

	protected void setBackgroundPhoto(String fileName)
	{
		final String PhotoFilePath = PegaTagUtil.getFilePath(this, fileName);
		// Resolves the path and rejects names that lead outside the files directory. For example,
		// "../x.jpg" is logged and ignored.
		if (!isInFilesDir(new File(PhotoFilePath))) {
			Log.w(LOGTAG, "setBackgroundPhoto: invalid file name = " + fileName);
			return;
		}
		final Bitmap bgMap = BitmapFactory
				.decodeFile(PhotoFilePath);
    	mTagBackground.setImageBitmap(bgMap);
    	mTagDefaultBg.setVisibility(View.INVISIBLE);
    	mTagBackground.setVisibility(View.VISIBLE);
    	mTagMask.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the String overload above, fileName is passed to decodeFile as the full path.
	 */
	protected void setProfileImage(String fileName)
	{
		final Bitmap bgMap = BitmapFactory
				.decodeFile(fileName);
    	mTagBackground.setImageBitmap(bgMap);
    	mTagDefaultBg.setVisibility(View.INVISIBLE);
    	mTagBackground.setVisibility(View.VISIBLE);
    	mTagMask.setVisibility(View.VISIBLE);
	}

    /**
     * Loads from a content URI, as for camera or crop results, and keeps the bitmap in
     * profileImage.
     */
    private void setBackgroundPhoto(Uri uri)
    {
    	try {
    		Bitmap bgMap = PegaTagUtil.getBitmapFromUri(TagConfiguration.this, uri);
        	mTagBackground.setImageBitmap(bgMap);
        	profileImage = bgMap;
        	mTagDefaultBg.setVisibility(View.INVISIBLE);
        	mTagBackground.setVisibility(View.VISIBLE);
        	mTagMask.setVisibility(View.VISIBLE);
        } catch (final FileNotFoundException e) {
            Log.v(LOGTAG, "setBackgroundPhoto: FileNotFoundException = " + uri);
            // When the image cannot be opened, the pending name is reset to "none", so Set and
            // cancel do not treat it as a new photo.
            mCurrentPhotoFile = PegaTagUtil.PEGA_TAG_NONE;
        }
    }

    private void initTagInfoValue()
    {
        mPegaTagInfo.name = PegaTagUtil.PEGA_TAG_NONE;
        // The title defaults to the type's entry in the string array; type 1 gives the second
        // entry.
        mPegaTagInfo.title = mTagTypeArray[mTagTypeValue];
        mPegaTagInfo.summary = "";
        mPegaTagInfo.bg_name = PegaTagUtil.PEGA_TAG_NONE;
        mPegaTagInfo.type = mTagTypeValue;
        mPegaTagInfo.color = 0;
    }

    
    /**
     * Given bg_name "A.jpg" and current name "B.jpg", this deletes A.jpg, writes B.jpg and sends
     * B.jpg. If the current name is "none", A.jpg is deleted and nothing is written.
     */
    public void setButtonOperation() {
      	try {
            if ((mPegaTagInfo.bg_name.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) &&
            	(mCurrentPhotoFile.compareTo(mPegaTagInfo.bg_name) != 0)) {
            	deleteBackgroundFile(mPegaTagInfo.bg_name);
            }
            if ((mCurrentPhotoFile.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) &&
            	(mCurrentPhotoFile.compareTo(mPegaTagInfo.bg_name) != 0)) {
            	// Saves the view's drawing cache, so the file holds the image as the view shows it
            	// at the view's size.
            	mTagBackground.buildDrawingCache();
            	Bitmap bm = mTagBackground.getDrawingCache();
            	try
            	{
            		// openFileOutput writes into the files directory, where getFilePath and
            		// setBackgroundPhoto look for it later.
            		FileOutputStream fos = openFileOutput(mCurrentPhotoFile, Context.MODE_PRIVATE);
            		bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            		fos.flush();
            		fos.close();
            	}
            	catch(FileNotFoundException e)
            	{
            		Log.w(LOGTAG, "FileNotFoundException = " + e);
            	}
            	catch(IOException e)
            	{
            		Log.i(LOGTAG, "IOException = " + e);
            	}
            }
            mPegaTagInfo.title = mTagLabel.getText().toString();
            
            // Updated only after the file work, because the checks above compare against the
            // previous bg_name.
            mPegaTagInfo.bg_name = mCurrentPhotoFile;
            mPegaTagInfo.name = mCurrentTagName;
            
            Intent intent = new Intent();
            // The target is named explicitly by package and class and is started as an activity,
            // not broadcast.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.PegaTagReceiver"));
            
            Bundle bundle = new Bundle();
            // The action is UPDATE when editing an existing tag, otherwise NEW with id -1.
            bundle.putInt(PegaTagUtil.INTENT_TAG_ACTION, mIsUpdate ? PegaTagUtil.INTENT_TAG_UPDATE : PegaTagUtil.INTENT_TAG_NEW);			            
            bundle.putInt(PegaTagUtil.TAG_COLUMN_ID, mTagIdValue);
            bundle.putString(PegaTagUtil.TAG_COLUMN_NAME, mPegaTagInfo.name.toString());
            bundle.putString(PegaTagUtil.TAG_COLUMN_TITLE, mPegaTagInfo.title.toString());
            bundle.putString(PegaTagUtil.TAG_COLUMN_SUMMARY, mPegaTagInfo.summary.toString());
            bundle.putString(PegaTagUtil.TAG_COLUMN_BGNAME, mPegaTagInfo.bg_name.toString());
            bundle.putInt(PegaTagUtil.TAG_COLUMN_TYPE, mPegaTagInfo.type);
            bundle.putInt(PegaTagUtil.TAG_COLUMN_COLOR, mPegaTagInfo.color);
            intent.putExtras(bundle);
            startActivity(intent);
      	} catch (Exception e) {
      		e.printStackTrace();
        }
        
    }
    
    private void deleteBackgroundFile(String fileName)
    {
    	final String PhotoFilePath = PegaTagUtil.getFilePath(this, fileName);
        File file = new File(PhotoFilePath);
        // The same files-directory guard as setBackgroundPhoto, so a bad name cannot delete a file
        // outside it.
        if (!isInFilesDir(file)) {
        	Log.w(LOGTAG, "deleteBackgroundFile: invalid file name = " + fileName);
        	return;
        }
         
        if(file.exists()) {
        	boolean deleteResult = file.delete();
        	Log.v(LOGTAG, "deleteBackgroundFile: " + deleteResult);
        }
    }
    
    private boolean isInFilesDir(File file) {
        try {
            // The separator is appended so that a sibling folder sharing the prefix fails. For
            // files directory /x/files, /x/files2/a.jpg is rejected.
            final String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    public void cancelButtonOperation() {
    	// Only a new photo whose name differs from the saved one is removed. The saved background
    	// stays.
    	if ((mCurrentPhotoFile.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) &&
        		(mCurrentPhotoFile.compareTo(mPegaTagInfo.bg_name) != 0)) {
			deleteBackgroundFile(mCurrentPhotoFile);
		}
    }
    
    
    public void deleteButtonOperation() {
    	// Both names are removed; when they are equal, the second call finds no file and does
    	// nothing.
    	if (mCurrentPhotoFile.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) {
			deleteBackgroundFile(mCurrentPhotoFile);
		}
    	if (mPegaTagInfo.bg_name.compareTo(PegaTagUtil.PEGA_TAG_NONE) != 0) {
        	deleteBackgroundFile(mPegaTagInfo.bg_name);
        }
    	
    	Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.PegaTagReceiver"));
        Bundle bundle = new Bundle();
        // Only the action and the id are sent for a delete.
        bundle.putInt(PegaTagUtil.INTENT_TAG_ACTION, PegaTagUtil.INTENT_TAG_DELETE);			            
        bundle.putInt(PegaTagUtil.TAG_COLUMN_ID, mTagIdValue);
        intent.putExtras(bundle);
        
        startActivity(intent);
    }
    
    public boolean IsUpdate() {
    	return mIsUpdate;
    }
    
    public void setTagSummary(String summary) {
    	mPegaTagInfo.summary = summary;
    }
    /**
     * Lets a subclass change the id and the new/update action that Set sends.
     */
    public void setTagId(int id) {
    	mTagIdValue = id;
    }
    
    public void setUpdateAction(boolean value) {
    	mIsUpdate = value;
    }    
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and crop results are handled there first.
        if (handlePhotoActivityResult(requestCode, resultCode, data)) {
            return;
        }
        Log.d(LOGTAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode +
        		", Activity.RESULT_OK = " + Activity.RESULT_OK);
        // A successful result with request code 0 carries a tag name. It becomes the name that Set
        // sends.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) 
        {
        	final String tagNameValue = data.getStringExtra(PegaTagUtil.INTENT_TAG_NAME);
        	mCurrentTagName = tagNameValue;
            Log.d(LOGTAG, "onActivityResult: tagNameValue = " + tagNameValue);
        } 
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOGTAG, "TagConfiguration onDestroy");
    }
}
