/*
 * Walks the settings screen and the pass-code flows through real clicks on the activity's views.
 * openSettings goes through the toolbar menu and returns the view of whatever fragment then fills
 * main_layout, and the pass-code helpers read that same slot, so they act on whichever screen is
 * on top at the time. Each typed code is followed by a 300 ms looper advance so the pass-code
 * screen's pause has passed before the next code starts. Preferences and the static
 * RecordService.isRecording flag are shared with the app, and tests set the flag and clear it
 * again.
 */
package com.milelia.voicerecorder.fragment;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.AppSandbox;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppSandbox {
    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps '0' to '9' onto their keys; any other
     * character throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    private View openSettings(MainActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_setting, 0);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
    }

    /**
     * Clicks the item at position in the latest AlertDialog's list, passing position as the id as
     * well.
     */
    private void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    /** Types a code on the pass code screen on top and waits out its pause. */
    private void type(MainActivity activity, String code) {
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
        for (char digit : code.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        // Advances the main looper's clock by 300 ms so work delayed after the last digit runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String title(MainActivity activity) {
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
        return ((TextView) screen.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void settingsChangeFolderLanguageNotificationIconAutoDeleteAndShowAbout() throws Exception {
        MainActivity activity = startApp();
        View view = openSettings(activity);
        TextView path = view.findViewById(R.id.summary_path_store);
        // The summary starts out with the folder AppUtils reports as the record directory.
        assertEquals(AppUtils.getRecordDirectory(app), path.getText().toString());

        view.findViewById(R.id.path_store).performClick();
        // The folder row asks the system tree picker for a result; the test answers with a tree
        // URI for Recordings on the primary volume.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Intent chosen = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Recordings"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        // The tree id primary:Recordings must map to Recordings under external storage, in both
        // the summary and AppUtils.
        String folder = new File(Environment.getExternalStorageDirectory(), "Recordings").getPath();
        assertEquals(folder, path.getText().toString());
        assertEquals(folder, AppUtils.getRecordDirectory(app));

        view.findViewById(R.id.language).performClick();
        // Item 1 of the language list must store fr and ask for a restart instead of applying at
        // once.
        choose(1);
        assertEquals("fr", AppUtils.getPreferences(app).getString("com.bsoft.keys.LANG", null));
        assertEquals(app.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.auto_delete_record).performClick();
        // Item 3 of the auto-delete list reads 7 days but stores its index, 3, not a day count.
        choose(3);
        assertEquals("7 days", ((TextView) view.findViewById(R.id.summary_auto_delete)).getText().toString());
        assertEquals(3, AppUtils.getPreferences(app).getInt("auto_delete_record", 0));

        view.findViewById(R.id.about).performClick();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The about message ends with the version name after a colon, here 1.0.
        assertEquals(app.getString(R.string.msg_about) + ": 1.0", about.getText().toString());

        // The hide-icon switch cannot change while recording; once the flag is cleared the click
        // turns it on.
        RecordService.isRecording = true;
        view.findViewById(R.id.hide_notify_icon).performClick();
        assertEquals(app.getString(R.string.msg_cannot_setting_menu), ShadowToast.getTextOfLatestToast());
        RecordService.isRecording = false;
        view.findViewById(R.id.hide_notify_icon).performClick();
        assertTrue(((SwitchCompat) view.findViewById(R.id.switch_hide_notify_icon)).isChecked());
        // A record service started afterwards must post its foreground notification at minimum
        // priority; after the flag is cleared the test waits for the service to stop itself.
        ServiceController<RecordService> recording = Robolectric.buildService(RecordService.class,
                new Intent("action_start_record")).create().startCommand(0, 1);
        Notification notification = shadowOf(recording.get()).getLastForegroundNotification();
        assertEquals(Notification.PRIORITY_MIN, notification.priority);
        RecordService.isRecording = false;
        waitUntil(() -> shadowOf(recording.get()).isStoppedBySelf());
    }

    @Test
    public void appLockIsSetWithARetypedCodeChangedWithTheOldOneAndDisabled() throws Exception {
        MainActivity activity = startApp();
        View settings = openSettings(activity);
        settings.findViewById(R.id.app_lock).performClick();
        idle();
        // Setting a code takes it twice: the first entry switches the title to the retype prompt,
        // a different second entry is refused, and 1234 is then typed twice more to finish.
        type(activity, "1234");
        assertEquals(app.getString(R.string.retype_password), title(activity));
        type(activity, "1235");
        assertEquals(app.getString(R.string.msg_retype_pass_not_match), ShadowToast.getTextOfLatestToast());
        type(activity, "1234");
        type(activity, "1234");
        assertEquals("1234", AppUtils.getPreferences(app).getString("password", null));
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_app_lock)).isChecked());

        // Changing the code checks the current one first: a wrong code is refused, the right one
        // brings the new-code title, and the new code is entered twice.
        settings.findViewById(R.id.change_password).performClick();
        idle();
        type(activity, "9999");
        assertEquals(app.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
        type(activity, "1234");
        assertEquals(app.getString(R.string.enter_new_password), title(activity));
        type(activity, "5678");
        type(activity, "5678");
        assertEquals("5678", AppUtils.getPreferences(app).getString("password", null));

        // Turning the lock off asks once for the current code, then clears both the stored code
        // and the enable flag.
        settings.findViewById(R.id.app_lock).performClick();
        idle();
        type(activity, "5678");
        // getBoolean defaults to true here, so the check fails unless false was actually written.
        assertFalse(AppUtils.getPreferences(app).getBoolean("enable_app_lock", true));
        assertNull(AppUtils.getPreferences(app).getString("password", null));
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_app_lock)).isChecked());
    }

    @Test
    public void aLockedStartAsksForTheCodeAndRefusesAWrongOne() throws Exception {
        // Written before start so the activity opens on the pass-code screen.
        AppUtils.getPreferences(app).edit().putBoolean("enable_app_lock", true).putString("password", "2468").apply();
        MainActivity activity = startApp();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof PassCodeFragment);
        assertEquals(app.getString(R.string.title_enter_password), title(activity));

        type(activity, "1111");
        assertEquals(app.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof PassCodeFragment);
        // The right code swaps in the home screen and sets the static lock state; idle lets the
        // fragment transaction run first.
        type(activity, "2468");
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
        assertEquals(MainActivity.STATE_UNLOCKED, MainActivity.lockState);
    }
}
