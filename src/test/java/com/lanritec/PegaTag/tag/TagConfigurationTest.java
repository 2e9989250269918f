package com.lanritec.PegaTag.tag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanritec.PegaTag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagConfigurationTest {

    @Test
    public void newTagShowsDefaultTitleTakesPickedColourAndCancelCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class);
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.pega_tag_selector_values);
        int[] colours = activity.getResources().getIntArray(R.array.pega_tag_color_selector_values);

        assertEquals(titles[PegaTagUtil.TAG_TYPE_FILESYNC],
                ((EditText) activity.findViewById(R.id.tag_config_label)).getText().toString());
        assertEquals(colours[0], ((ColorDrawable) activity.mTagBar.getBackground()).getColor());

        activity.mTagBar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals(2, activity.mPegaTagInfo.color);
        assertEquals(colours[2], ((ColorDrawable) activity.mTagBar.getBackground()).getColor());

        activity.mTagCancel.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Issue 10.8: opened for a stored tag, the screen offers Delete, which hands the delete on. */
    @Test
    public void updateModeShowsDeleteWhichSendsTheDelete() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class)
                .putExtra(PegaTagUtil.INTENT_TAG_ID, 7).putExtra(PegaTagUtil.TAG_COLUMN_NAME, "Photos")
                .putExtra(PegaTagUtil.TAG_COLUMN_BGNAME, PegaTagUtil.PEGA_TAG_NONE);
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.mTagDelete.getVisibility());

        activity.mTagDelete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PegaTagUtil.INTENT_TAG_DELETE, sent.getIntExtra(PegaTagUtil.INTENT_TAG_ACTION, -1));
        assertEquals(7, sent.getIntExtra(PegaTagUtil.TAG_COLUMN_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setHandsTheTagToTheSettingsApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class);
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.tag_config_label)).setText("Photos");

        activity.mTagSet.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.PegaTagReceiver", sent.getComponent().getClassName());
        assertEquals(PegaTagUtil.INTENT_TAG_NEW, sent.getIntExtra(PegaTagUtil.INTENT_TAG_ACTION, -1));
        assertEquals("Photos", sent.getStringExtra(PegaTagUtil.TAG_COLUMN_TITLE));
        assertTrue(activity.isFinishing());
    }
}
