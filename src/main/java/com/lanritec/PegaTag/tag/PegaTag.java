/*
 * Adds a parental-control section to the tag configuration screen and replaces the cancel, set and
 * delete handlers with the same actions, but without the parent's log lines. The parent's onCreate
 * builds the screen and loads the tag first. Then this class inflates its own layout into the
 * config body and sets a fixed summary, which later goes out with the tag when Set is pressed.
 */
package com.lanritec.PegaTag.tag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanritec.PegaTag.R;

public class PegaTag extends TagConfiguration 
{
	/**
	 * Log tag; used only by onDestroy here.
	 */
	private String TAG = "PegaTag";
	private ImageView mTagMatchingAnim;
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the parent sets the content view, and findViewById
        // finds nothing before that.
        LinearLayout my_root = (LinearLayout)findViewById(R.id.tagandgo_config_body);
        View child= getLayoutInflater().inflate(R.xml.tagandgo_config_parental, null);
        my_root.addView(child);
        
        // A view holds one click listener, so this replaces the handler the parent installed on
        // the same button.
        mTagCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
                // Exit the configuration page.
            	cancelButtonOperation();
            	finish();
            }
        });

        // Saves through the parent's setButtonOperation, which writes any new photo and sends the
        // tag bundle, then closes the screen.
        mTagSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
                // Exit the configuration page.
            	setButtonOperation();
            	finish();
            }
        });
        
        // Deleting needs a confirming tap. Cancel in the dialog leaves the screen open and the
        // files untouched.
        mTagDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View V) {
 
                // Show alert dialog here.
                AlertDialog.Builder builder = new AlertDialog.Builder(PegaTag.this);
 
                builder.setTitle(R.string.tag_delete_dialog_title);
                builder.setMessage(R.string.tag_delete_dialog_description);
                builder.setPositiveButton(R.string.tag_ok,
                		new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog,
                					int id) {
                				// The activity closes only after the delete request has been sent.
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
        
        // Runs after the parent has filled mPegaTagInfo, so it overrides the summary taken from
        // the intent extras or reset to "" for a new tag. The stored summary becomes: The "Test"
        // application.
        setTagSummary(new String("The \"" + "Test" + "\" application."));
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "PegaTag onDestroy");
    }

}
