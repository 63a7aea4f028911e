/*
 * Drives the home screen through real clicks: the timer picker and its alarm, the cross-apps grid
 * opened from the drawer or by the back key, and the promo slots and rate action. Each test gets
 * its activity from startApp, settles posted work with idle, and reads results from shadows of the
 * alarm manager, toasts, dialogs and the started-activity queue. The two cross-apps list tests
 * differ only in which list file is on disk, so that file has to be written before startApp is
 * called.
 */
package com.milelia.voicerecorder.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.lanvitec.lib.CrossAppsDialog;
import com.milelia.voicerecorder.AppSandbox;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.util.AppUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppSandbox {

    /**
     * Writes the text as UTF-8, replacing any earlier content; try-with-resources closes the
     * stream even when the write throws.
     */
    private void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Pops the next intent from the application's started-activity queue, so each call uses up one
     * launch; with nothing started the intent is null and getDataString throws.
     */
    private String nextStartedActivityData() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getDataString();
    }

    /**
     * Lets posted work run so the dialog fragment is attached before it is looked up by tag, then
     * waits until the adapter reports at least one entry; a test expecting an empty grid cannot
     * use this helper.
     */
    private GridView openCrossApps(MainActivity activity) throws Exception {
        idle();
        CrossAppsDialog dialog = (CrossAppsDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("CrsDialogFragment");
        GridView grid = dialog.getView().findViewById(R.id.grid_view);
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /**
     * Asks the adapter for a fresh row view instead of reading a laid-out child, so the grid never
     * needs a measure or layout pass.
     */
    private String title(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name))
                .getText().toString();
    }

    @Test
    public void timerSetsAnAlarmForATimeAheadRefusesATimePastAndIsEditedAndDeleted() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.nav_timer).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager()
                .findFragmentByTag("timePickerDialog");
        assertNotNull(picker);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        HomeFragment home = home(activity);

        // Midnight of today has always passed, so the fragment must answer with the error toast
        // and schedule no alarm.
        home.onTimeSet(picker, 0, 0, 0);
        assertEquals(app.getString(R.string.msg_timer_error), ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());

        // The expected time is built from today's date, so this step holds only when the test runs
        // before 23:59.
        home.onTimeSet(picker, 23, 59, 0);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 59);
        at.set(Calendar.SECOND, 0);
        // Both sides are cut to whole seconds because the Calendar keeps the current milliseconds.
        assertEquals(at.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);
        // The chosen time is also stored in preferences as hours and minutes joined by a colon.
        assertEquals("23:59", AppUtils.getPreferences(app).getString("com.bsoft.keys.TIMER", null));

        // With a timer set, the same drawer item shows an AlertDialog instead of the picker; its
        // negative button leads to a confirmation whose positive button clears the timer, leaving
        // an empty string in preferences and no alarm.
        activity.findViewById(R.id.nav_timer).performClick();
        AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
        timer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", AppUtils.getPreferences(app).getString("com.bsoft.keys.TIMER", null));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void moreAppsListsTheBundledLiveAppsByPriorityAndOpensTheirStorePage() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.nav_more_app).performClick();
        GridView grid = openCrossApps(activity);

        // Three entries are expected from the bundled list, in the order checked below.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Audio Editor", title(grid, 0));
        assertEquals("Music Player", title(grid, 1));
        assertEquals("Ringtone Maker", title(grid, 2));
        // Clicking the first entry must launch a market details URI for that entry's package id.
        grid.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.example.audioeditor", nextStartedActivityData());
    }

    @Test
    public void theDownloadedCopyOfTheListWinsOverTheBundledOne() throws Exception {
        // A list under this name in the cache directory must replace the bundled one entirely, so
        // only its single line shows.
        write(new File(app.getCacheDir(), "cross_apps.txt.replace"),
                "{\"prio\":1,\"title\":\"Notes\",\"id\":\"com.example.notes\",\"icon_url\":\"\",\"res_id\":\"\",\"is_live\":1}\n");
        MainActivity activity = startApp();
        activity.findViewById(R.id.nav_more_app).performClick();
        GridView grid = openCrossApps(activity);

        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Notes", title(grid, 0));
    }

    @Test
    public void backOnTheHomeScreenAsksToExitAndYesFinishes() throws Exception {
        MainActivity activity = startApp();
        // Back on the home screen opens the same cross-apps dialog, here with its exit question
        // visible.
        activity.onBackPressed();
        GridView grid = openCrossApps(activity);
        // The grid's direct parent holds both the message and the yes button.
        View dialogView = (View) grid.getParent();

        assertEquals(View.VISIBLE, dialogView.findViewById(R.id.text_msg).getVisibility());
        dialogView.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoSlotsFillFromTheCachedListAndRateOpensTheStorePage() throws Exception {
        // Two lines fill two of the three promo slots and the third is hidden; Music Player, first
        // in the file, ends in slot one and the second line backs slot two.
        write(new File(app.getFilesDir(), "moreApp.txt"),
                "{\"prio\":5,\"title\":\"Music Player\",\"id\":\"com.example.musicplayer\",\"icon_url\":\"\"}\n"
                        + "{\"prio\":3,\"title\":\"Ringtone Maker\",\"id\":\"com.example.ringtonemaker\",\"icon_url\":\"\"}");
        MainActivity activity = startApp();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_3).getVisibility());
        assertEquals("Music Player", ((TextView) activity.findViewById(R.id.title_app_1)).getText().toString());
        activity.findViewById(R.id.app_2).performClick();
        assertEquals("market://details?id=com.example.ringtonemaker", nextStartedActivityData());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_rate, 0);
        // The rate action opens the market page of the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), nextStartedActivityData());
    }
}
