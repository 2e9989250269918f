/*
 * Robolectric tests of the tag configuration screen. Each test builds the activity from an intent,
 * which is either empty for a new tag or carries a stored tag's extras. It then clicks views and
 * dialog items and reads the activity's package-visible fields (mTagBar, mTagSet, mTagDelete,
 * mPegaTagInfo). The checks cover the intent the screen starts and whether it finishes. writePhoto
 * makes the small JPEG files that serve as a tag's photo or as a camera shot.
 */
package com.lanritec.PegaTag.tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.lanritec.PegaTag.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagConfigurationTest {

    /** FileProvider keeps the folders of its first app in a static cache; the next test has other ones. */
    @After
    public void forgetPhotoProviderFolders() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    @Test
    public void newTagShowsDefaultTitleTakesPickedColourAndCancelCloses() {
        // An intent with no tag id or other extras opens the screen for a new tag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class);
        // setup() runs the activity through create, start and resume, so its views are bound and
        // shown before any click.
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.pega_tag_selector_values);
        int[] colours = activity.getResources().getIntArray(R.array.pega_tag_color_selector_values);

        // The default label is the title at index TAG_TYPE_FILESYNC of the titles array.
        assertEquals(titles[PegaTagUtil.TAG_TYPE_FILESYNC],
                ((EditText) activity.findViewById(R.id.tag_config_label)).getText().toString());
        // The tag bar starts in the first colour of the array, index 0.
        assertEquals(colours[0], ((ColorDrawable) activity.mTagBar.getBackground()).getColor());

        activity.mTagBar.performClick();
        // Clicking the bar opens the colour picker, which is the most recent AlertDialog shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        // The tag keeps the picked index (2), not the colour value, while the bar is painted with
        // colours[2].
        assertEquals(2, activity.mPegaTagInfo.color);
        assertEquals(colours[2], ((ColorDrawable) activity.mTagBar.getBackground()).getColor());

        activity.mTagCancel.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Issue 10.8: opened for a stored tag, the screen offers Delete, which hands the delete on. */
    @Test
    public void updateModeShowsDeleteWhichSendsTheDelete() {
        // An id of 7, a name and a background name make the screen open for a stored tag rather
        // than a new one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class)
                .putExtra(PegaTagUtil.INTENT_TAG_ID, 7).putExtra(PegaTagUtil.TAG_COLUMN_NAME, "Photos")
                .putExtra(PegaTagUtil.TAG_COLUMN_BGNAME, PegaTagUtil.PEGA_TAG_NONE);
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.mTagDelete.getVisibility());

        activity.mTagDelete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the dialog's button posted before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PegaTagUtil.INTENT_TAG_DELETE, sent.getIntExtra(PegaTagUtil.INTENT_TAG_ACTION, -1));
        // Both extras default to -1, so a missing extra fails the check instead of passing as 0.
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
        // The intent names its receiver class explicitly, so the component is set, not left to
        // resolution.
        assertEquals("com.android.settings.PegaTagReceiver", sent.getComponent().getClassName());
        assertEquals(PegaTagUtil.INTENT_TAG_NEW, sent.getIntExtra(PegaTagUtil.INTENT_TAG_ACTION, -1));
        assertEquals("Photos", sent.getStringExtra(PegaTagUtil.TAG_COLUMN_TITLE));
        assertTrue(activity.isFinishing());
    }

    /** Issue 17.17: editing a tag with a photo, the camera opened and cancelled leaves the tag's photo as it was. */
    @Test
    public void cancelledCameraKeepsTheTagsPhoto() throws Exception {
        // The photo lives in the app's files folder, where the tag's background name is resolved.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PegaTagPhoto_20240101_120000.jpg");
        writePhoto(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class)
                .putExtra(PegaTagUtil.INTENT_TAG_ID, 7).putExtra(PegaTagUtil.TAG_COLUMN_NAME, "Photos")
                .putExtra(PegaTagUtil.TAG_COLUMN_SUMMARY, "").putExtra(PegaTagUtil.TAG_COLUMN_BGNAME, photo.getName());
        TagConfiguration activity = Robolectric.buildActivity(TagConfiguration.class, intent).setup().get();

        activity.findViewById(R.id.tag_config_camera_button).performClick();
        // Robolectric does not return results by itself, so the test delivers a cancelled result
        // with no data to the request code the camera launch used.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        activity.mTagSet.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(photo.getName(), sent.getStringExtra(PegaTagUtil.TAG_COLUMN_BGNAME));
        // Besides keeping its name on the tag, the old photo file must not be deleted.
        assertTrue(photo.exists());
    }

    /** Issue 17.51: a photo taken while the screen was recreated (e.g. turned) becomes the tag's photo. */
    @Test
    public void photoTakenAcrossARecreationBecomesTheTagsPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagConfiguration.class);
        // The controller is kept so the activity can be recreated later.
        ActivityController<TagConfiguration> controller = Robolectric.buildActivity(TagConfiguration.class, intent).setup();
        controller.get().findViewById(R.id.tag_config_camera_button).performClick();
        // The request code is read before recreation, because the started activity is recorded on
        // the first instance.
        int camera = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        // recreate() destroys the activity and builds a new instance from its saved state, so the
        // result below reaches an instance that never started the camera.
        controller.recreate();
        TagConfiguration activity = controller.get();
        // The camera app writes its shot to the file it was given, then returns.
        writePhoto(new File(activity.getCacheDir(), "TakeTagPhoto.jpg"));
        // The result reaches the new instance with no data, so the shot can only be found through
        // the cache file written above.
        activity.onActivityResult(camera, Activity.RESULT_OK, null);
        activity.mTagSet.performClick();

        String photo = shadowOf(activity).getNextStartedActivity().getStringExtra(PegaTagUtil.TAG_COLUMN_BGNAME);
        assertNotEquals(PegaTagUtil.PEGA_TAG_NONE, photo);
        // The chosen name is checked against the files folder, so the shot is expected to be
        // stored there and not only in the cache.
        assertTrue(new File(activity.getFilesDir(), photo).exists());
    }

    private static void writePhoto(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 166×100 bitmap is compressed as JPEG at quality 80, which gives a real,
            // decodable image. The try-with-resources closes the stream even when compress throws.
            Bitmap.createBitmap(166, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }
}
