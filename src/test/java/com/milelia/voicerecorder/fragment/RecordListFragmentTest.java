/*
 * Exercises the record list tabs: newest-first order with date headers, the bottom player, the
 * per-row options sheet, favorites, multi-select through the action mode, search, and automatic
 * deletion of old records. The @Before method adds three records and registers each path with
 * ShadowMediaPlayer so every file reports 65 seconds; tests needing more records add them before
 * startApp so the list loads them. Rows are read from a RecyclerView that the list helper measures
 * and lays out by hand at 320 by 800, because without a layout pass it has no child rows. Most
 * actions are followed by idle so posted dialogs, toasts and fragment transactions have run before
 * the next lookup.
 */
package com.milelia.voicerecorder.fragment;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.AppSandbox;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.service.AutoDeleteRecordService;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.RecordDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordListFragmentTest extends AppSandbox {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the long factor makes the product
     * a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Three days old, so it falls under an older date header and is the record the auto-delete
     * test expects to go.
     */
    private RecordItem old;
    private RecordItem memo;
    private RecordItem talk;

    /** Three records, two of them today; the player knows each file as 65 seconds long. */
    @Before
    public void records() throws Exception {
        // One shared now keeps the offsets exact: talk is newest, memo is 1000 ms older, old is
        // three days older.
        long now = System.currentTimeMillis();
        old = addRecord("old.mp3", now - 3 * DAY, false);
        memo = addRecord("memo.mp3", now - 1000, false);
        talk = addRecord("talk.m4a", now, false);
        for (RecordItem item : new RecordItem[]{old, memo, talk}) {
            // MediaInfo(65000, 0) gives a 65,000 ms duration, which the rows and the player show
            // as 01:05.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getPath()),
                    new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
    }

    /**
     * Forces a measure and layout at a fixed 320 by 800 so the RecyclerView binds its visible
     * rows; call it again after any change to read the rebound rows.
     */
    private RecyclerView list(RecordListFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.rv_record);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 800);
        return list;
    }

    /**
     * Position is a child index of the laid-out list, which equals the adapter position only while
     * the list sits at the top.
     */
    private String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Returns the resource id the view's drawable was created from, so icons can be compared with
     * R.drawable values.
     */
    private int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Opens the options of a row and clicks one of them. */
    private void option(RecordListFragment list, int position, int action) {
        list(list).getChildAt(position).findViewById(R.id.btn_action).performClick();
        idle();
        // The sheet is found by type, not by tag, and the last match wins when several are
        // attached; with none found the click below throws NullPointerException.
        RecordOptionsDialog options = null;
        for (android.support.v4.app.Fragment fragment : list.getFragmentManager().getFragments()) {
            if (fragment instanceof RecordOptionsDialog) {
                options = (RecordOptionsDialog) fragment;
            }
        }
        // Clicks the menu row inside the sheet's dialog; the following idle lets the resulting
        // dialog or toast appear.
        options.getDialog().findViewById(action).performClick();
        idle();
    }

    /**
     * Types text only when the latest dialog has an edit field, so null serves for plain
     * confirmations, then presses the positive button.
     */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit_text);
        if (edit != null) {
            edit.setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsRecordsNewestFirstUnderDateHeadersAndPlaysThem() throws Exception {
        // A record whose file is deleted before start must be left out of the list and removed
        // from the database.
        RecordItem gone = addRecord("gone.mp3", System.currentTimeMillis() - DAY, false);
        assertTrue(new File(gone.getPath()).delete());
        MainActivity activity = startApp();
        RecordListFragment fragment = listTab(activity, 0);
        RecyclerView list = list(fragment);
        // Three rows, not four: the record of the missing file is dropped.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(RecordDatabase.getInstance(app).getRecordById((int) gone.getId()));
        // Rows are talk, memo, old; memo at index 1 carries no header, while indexes 0 and 2 each
        // open a date group.
        assertEquals("talk.m4a", title(list, 0));
        assertEquals("old.mp3", title(list, 2));
        assertNotNull(list.getChildAt(0).findViewById(R.id.text_header));
        assertNull(list.getChildAt(1).findViewById(R.id.text_header));
        assertNotNull(list.getChildAt(2).findViewById(R.id.text_header));
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.text_duration)).getText());

        View view = fragment.getView();
        ImageView playPause = view.findViewById(R.id.btn_play_pause);
        TextView duration = view.findViewById(R.id.text_duration);
        // Picking a row loads it into the bottom player without starting it, so the button still
        // shows play and the total reads 01:05.
        list.getChildAt(1).findViewById(R.id.item_record).performClick();
        assertEquals(R.drawable.ic_btn_play, icon(playPause));
        assertEquals("01:05", duration.getText().toString());

        playPause.performClick();
        assertEquals(R.drawable.ic_btn_pause, icon(playPause));
        playPause.performClick();
        assertEquals(R.drawable.ic_btn_play, icon(playPause));

        SeekBar seekBar = view.findViewById(R.id.seek_bar_duration);
        // The expected 00:32 is half of 65 s, 32.5 s, with the fraction dropped.
        seekBar.setProgress(50);
        fragment.onStopTrackingTouch(seekBar);
        assertEquals("00:32", ((TextView) view.findViewById(R.id.text_current_duration)).getText().toString());

        // Next moves from memo to old, then two previous steps go back through memo to talk, so
        // the wave bar marks row 0 and not row 1.
        view.findViewById(R.id.btn_next).performClick();
        view.findViewById(R.id.btn_pre).performClick();
        view.findViewById(R.id.btn_pre).performClick();
        // Laid out again so the rows reflect the item now playing.
        list = list(fragment);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wave_bar).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.wave_bar).getVisibility());

        // Deleting the file behind a listed row makes a click on that row end in the file-missing
        // toast.
        assertTrue(new File(old.getPath()).delete());
        list.getChildAt(2).findViewById(R.id.item_record).performClick();
        assertEquals(app.getString(R.string.msg_file_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsRenameDeleteShareOpenWithAndDetails() throws Exception {
        MainActivity activity = startApp();
        RecordListFragment fragment = listTab(activity, 0);
        RecyclerView list = list(fragment);

        option(fragment, 1, R.id.action_rename);
        // A single space counts as an empty name and is refused.
        answer(" ");
        assertEquals(app.getString(R.string.msg_file_name_empty), ShadowToast.getTextOfLatestToast());
        option(fragment, 1, R.id.action_rename);
        // old with the kept extension gives old.mp3, which already exists, so the name is refused.
        answer("old");
        assertEquals(app.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        option(fragment, 1, R.id.action_rename);
        // The original extension is kept, so meeting becomes meeting.mp3 in the same folder, in
        // the database and in row 1.
        answer("meeting");
        File renamed = new File(new File(memo.getPath()).getParent(), "meeting.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(memo.getPath()).exists());
        assertEquals(renamed.getPath(), RecordDatabase.getInstance(app).getRecordById((int) memo.getId()).getPath());
        assertEquals("meeting.mp3", title(list(fragment), 1));

        // Deleting asks for confirmation, which answer(null) accepts; the file, the database entry
        // and the row all go, leaving 2 rows.
        option(fragment, 2, R.id.action_delete);
        answer(null);
        assertFalse(new File(old.getPath()).exists());
        assertNull(RecordDatabase.getInstance(app).getRecordById((int) old.getId()));
        assertEquals(2, list.getAdapter().getItemCount());

        option(fragment, 0, R.id.action_share);
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // While the static recording flag is set, open with is refused by a toast and nothing
        // starts; the flag is static, so it is cleared again before the next step.
        RecordService.isRecording = true;
        option(fragment, 0, R.id.action_open_with);
        assertEquals(app.getString(R.string.msg_cannot_play_audio_while_recording), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        RecordService.isRecording = false;
        option(fragment, 0, R.id.action_open_with);
        Intent open = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent points at talk's own file path.
        assertEquals(talk.getPath(), open.getData().getPath());

        option(fragment, 0, R.id.action_detail);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text so a failure shows what the details dialog
        // said.
        assertTrue(message, message.contains(talk.getPath()) && message.contains("01:05"));

        // The system recreates the screen while a sheet is open
        list(fragment).getChildAt(0).findViewById(R.id.btn_action).performClick();
        idle();
        // Recreating with the options sheet open must throw nothing; no assertion follows, so
        // reaching the end is the check.
        activity.recreate();
        idle();
    }

    @Test
    public void favoritesAreAddedAndRemovedAndTheirTabListsThemOnly() throws Exception {
        MainActivity activity = startApp();
        // Row 1 is memo; adding it shows a toast and sets the flag in the database.
        option(listTab(activity, 0), 1, R.id.action_add_to_fav);
        assertEquals(app.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(RecordDatabase.getInstance(app).getRecordById((int) memo.getId()).isFavorite());

        // Tab 2 lists favorites only, so it holds just memo.
        RecordListFragment favorites = listTab(activity, 2);
        RecyclerView list = list(favorites);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("memo.mp3", title(list, 0));
        option(favorites, 0, R.id.action_rename);
        // Names are checked against all records, not only this tab's: old.mp3 still blocks the
        // rename and both files stay.
        answer("old");
        assertEquals(app.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(memo.getPath()).exists() && new File(old.getPath()).exists());
        // The same option toggles, so on a favorite it removes the flag and the emptied tab shows
        // its no-record view.
        option(favorites, 0, R.id.action_add_to_fav);
        assertEquals(app.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.text_no_record).getVisibility());
        assertFalse(RecordDatabase.getInstance(app).getRecordById((int) memo.getId()).isFavorite());
    }

    @Test
    public void longPressSelectsSelectAllTogglesAndDeleteRemovesTheSelected() throws Exception {
        MainActivity activity = startApp();
        RecyclerView list = list(listTab(activity, 0));
        // A long press starts the activity's action mode with this row selected; its title is the
        // count of selected rows.
        list.getChildAt(0).findViewById(R.id.item_record).performLongClick();
        idle();
        // actionMode is a private field of the activity, read by reflection.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        assertEquals("1", mode.getTitle().toString());

        // Select all with one row selected selects all three; pressed with all selected it clears
        // every check, and a third press selects all again before deleting.
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertFalse(list(listTab(activity, 0)).getChildAt(0).<CheckBox>findViewById(R.id.checkbox).isChecked());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        answer(null);

        for (RecordItem item : new RecordItem[]{old, memo, talk}) {
            assertFalse(new File(item.getPath()).exists());
        }
        // After confirming, every file, every database entry and every list row is gone.
        assertTrue(RecordDatabase.getInstance(app).getAllRecords(app).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByTitleAndShowsTheEmptyViewWithoutAMatch() throws Exception {
        MainActivity activity = startApp();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        // The results list is the search screen's child fragment in content_layout; its adapter
        // may not be set yet, so the test waits for it.
        RecordListFragment results = (RecordListFragment) ((SearchFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_layout)).getChildFragmentManager().findFragmentById(R.id.content_layout);
        RecyclerView list = results.getView().findViewById(R.id.rv_record);
        waitUntil(() -> list.getAdapter() != null);
        SearchView search = activity.findViewById(R.id.search);

        // Matching ignores case: MEMO finds memo.mp3 only.
        search.setQuery("MEMO", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("memo.mp3", title(list(results), 0));
        // With no match the list view itself is hidden and the empty-state text shown.
        search.setQuery("zzz", false);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.text_no_record).getVisibility());
    }

    @Test
    public void autoDeleteLeavesOldRecordsOutAndDeletesThemButKeepsFavorites() throws Exception {
        // With auto delete set to 1, the list must show 3 rows with kept.mp3 first: old is left
        // out while the equally old favorite stays.
        RecordItem oldFavorite = addRecord("kept.mp3", System.currentTimeMillis() - 3 * DAY, true);
        AppUtils.getPreferences(app).edit().putInt("auto_delete_record", 1).apply();
        MainActivity activity = startApp();
        RecyclerView list = list(listTab(activity, 0));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("kept.mp3", title(list, 0));

        // The test waits for old's file to vanish before checking its database entry; the favorite
        // and the recent memo must survive.
        runStartedService(AutoDeleteRecordService.class);
        waitUntil(() -> !new File(old.getPath()).exists());
        assertNull(RecordDatabase.getInstance(app).getRecordById((int) old.getId()));
        assertTrue(new File(oldFavorite.getPath()).exists());
        assertTrue(new File(memo.getPath()).exists());
    }
}
