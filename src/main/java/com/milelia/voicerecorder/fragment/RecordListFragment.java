/*
 * Lists the stored recordings and plays them through one MediaPlayer, with a play/pause button,
 * previous and next buttons and a seek bar as controls. Once the view exists, a background task
 * fills the records list from the RecordDatabase: favorites or all records, depending on mode and
 * searchMode. An adapter is then built over that list. Adapter callbacks start playback, open
 * action mode for multi-selection, or open an options dialog. That dialog's result returns through
 * onActivityResult to rename, delete or toggle a favorite. A Handler reposts a runnable every 200
 * ms to move the seek bar while audio plays.
 */
package com.milelia.voicerecorder.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.adapter.RecordListAdapter;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.service.AutoDeleteRecordService;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.RecordDatabase;
import com.milelia.voicerecorder.util.ToastUtil;
import com.milelia.voicerecorder.view.LoadingDialogs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecordListFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Values for mode: MODE_ALL loads every record, and MODE_FAVORITES loads only favorites unless
     * searchMode is set, in which case all records are loaded anyway.
     */
    public static final int MODE_ALL = 1;
    public static final int MODE_FAVORITES = 2;

    private RecyclerView recyclerView;
    private RecordListAdapter adapter;
    private List<RecordItem> records;
    private View emptyView;

    // For delete, rename and favorite
    private RecordItem selectedRecord;
    /**
     * Adapter position of selectedRecord when its menu was opened; renameRecord writes the renamed
     * item back into records at this index.
     */
    private int selectedPosition;

    private SharedPreferences preferences;
    /**
     * Set by newInstance(true) for the search screen; it makes loadRecordsFromStore ignore mode
     * and keeps onRecordsLoaded from starting the auto-delete service.
     */
    private boolean searchMode = false;
    private int mode = MODE_ALL;
    private ProgressDialog loadingDialog;
    private RecordOptionsDialog optionsDialog;
    private RecordListAdapter.ItemActionListener adapterListener;
    /**
     * Last rename or delete-confirm dialog shown, kept so onPause can close it when the app lock
     * preference is on.
     */
    private AlertDialog dialog = null;

    // For play audio
    private MediaPlayer mediaPlayer;
    private TextView currentDurationText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    /**
     * Main-thread handler that runs progressUpdater; onDestroy removes its pending callbacks and
     * sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Record loaded into mediaPlayer, or null when none is; while it is null the play, previous
     * and next buttons all start from the first record.
     */
    private RecordItem playingRecord;
    private RecordDatabase recordStore;


    /**
     * Use to update the progress of current playing audio
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the player is paused or finished the runnable stops posting itself, so each
            // place that resumes playback posts it again.
            if (mediaPlayer.isPlaying()) {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                currentDurationText.setText(AppUtils.formatTime(currentDuration));

                // Updating progress bar
                int progress = AppUtils.getProgressPercentage(currentDuration, totalDuration);
                seekBar.setProgress(progress);

                // Before running the Runnable again, we wait.
                handler.postDelayed(this, 200);
            }
        }
    };

    public RecordListFragment() {
    }

    /**
     * Fields set here are plain fields, not Bundle arguments, so a fragment recreated by the
     * system through the empty constructor gets the defaults back: searchMode false and mode
     * MODE_ALL.
     */
    public static RecordListFragment newInstance(boolean searchMode) {
        RecordListFragment fragment = new RecordListFragment();
        fragment.searchMode = searchMode;
        return fragment;
    }

    /**
     * Use to get records by mode
     *
     * @param mode mode can be @MODE_ALL (all records) or MODE_FAVORITES (favorite records)
     * @return instance of this fragment
     */
    public static RecordListFragment newInstance(int mode) {
        RecordListFragment fragment = new RecordListFragment();
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences supply auto_delete_record for the auto-delete check and pref_fav_list
        // for deleteSelectedRecords.
        preferences = AppUtils.getPreferences(getActivity());
        recordStore = RecordDatabase.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_record, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initAdapterListener();
        // The thread pool executor keeps loading from waiting behind other AsyncTasks on the
        // serial executor; showLoading runs first on the UI thread and onRecordsLoaded afterwards.
        new LoadRecordsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        // Only when enable_app_lock is true are the rename/delete dialog and the options dialog
        // closed on pause; otherwise they stay open across pause.
        if (AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (optionsDialog != null && optionsDialog.isAdded()) {
                optionsDialog.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Playback is paused, not reset, so the position is kept when the fragment comes back.
        pausePlayback();
        super.onStop();
    }

    /**
     * Does nothing when the player is not playing. The ic_btn_pause image is shown while paused or
     * idle and ic_btn_play while playing, throughout this class.
     */
    public void pausePlayback() {
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_btn_pause);
            mediaPlayer.pause();
            adapter.playing = false;
            adapter.notifyItemChanged(records.indexOf(playingRecord));
        }
    }

    /**
     * Unlike pausePlayback, this returns the player to idle and forgets playingRecord, so the next
     * play press starts from the first record. It runs when a file fails to open or the loaded
     * record is deleted.
     */
    public void stopPlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // reset runs even when nothing is playing, bringing a prepared, paused or errored player
        // back to the idle state that setDataSource needs.
        mediaPlayer.reset();
        durationText.setText(R.string.start_time);
        currentDurationText.setText(R.string.start_time);
        seekBar.setProgress(0);
        playPauseButton.setImageResource(R.drawable.ic_btn_pause);
        adapter.playing = false;
        playingRecord = null;
    }

    @Override
    public void onDestroy() {
        // The null checks and nulling make a second pass harmless: the handler and player are each
        // cleared at most once.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the callbacks given to every adapter made here. A tap plays the record, a long press
     * starts action mode or updates it with the selected count, and the menu button opens the
     * options dialog. records is also set to an empty list so addRecord and the buttons have a
     * list before loading finishes.
     */
    private void initAdapterListener() {
        adapterListener = new RecordListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(RecordItem model) {
                playRecord(model);
            }

            @Override
            public void onItemLongClick(RecordItem model) {
                updateActionMode(adapter.getSelectedCount());
            }

            @Override
            public void onItemMenuClick(RecordItem model, int position) {
                showOptions(model, position);
            }
        };
        records = new ArrayList<>();
    }

    /**
     * Acts only when the host is MainActivity; startActionMode is called on every update, then the
     * title is set to count.
     */
    public void updateActionMode(int count) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.startActionMode();
            activity.updateActionModeTitle(count);
        }
    }

    /**
     * The record and position saved here are what onActivityResult, the rename and the delete
     * later act on.
     */
    private void showOptions(RecordItem model, int position) {
        selectedRecord = model;
        selectedPosition = position;
        optionsDialog = RecordOptionsDialog.newInstance(model);
        // Request code 10 must match the check in onActivityResult, which reads result codes 1
        // (rename), 2 (delete) and 3 (favorite).
        // Shown by this fragment's own manager, the one that holds its target fragment.
        optionsDialog.setTargetFragment(RecordListFragment.this, 10);
        optionsDialog.show(getFragmentManager(), null);
    }

    private void initViews(View view) {
        emptyView = view.findViewById(R.id.text_no_record);
        // Register a recyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Init mediaPlayer to play audio; a view made again releases the player of the old one
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // Fires when a track plays to its end. It stops progress updates, resets the bar and time
        // and marks the row as not playing, but keeps playingRecord, so play/pause starts the same
        // record again from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Update progress bar if song completed
                handler.removeCallbacks(progressUpdater);
                seekBar.setProgress(0);
                currentDurationText.setText(R.string.start_time);
                playPauseButton.setImageResource(R.drawable.ic_btn_pause);
                adapter.playing = false;
                adapter.notifyItemChanged(records.indexOf(playingRecord));
            }
        });

        // Prepare control button
        playPauseButton = (ImageView) view.findViewById(R.id.btn_play_pause);
        durationText = (TextView) view.findViewById(R.id.text_duration);
        currentDurationText = (TextView) view.findViewById(R.id.text_current_duration);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar_duration);
        seekBar.setProgress(0);

        // Set event listener
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        view.findViewById(R.id.btn_pre).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /**
     * The selection highlight moves to item before the file is checked, so it moves even when the
     * file is missing or cannot be played. On success the duration is shown, the button switches
     * to the play image and progress updates start.
     */
    private void playRecord(RecordItem item) {
        // Mark the new item as the playing one
        if (playingRecord != null) {
            playingRecord.selected = false;
        }
        item.selected = true;
        playingRecord = item;
        adapter.notifyDataSetChanged();

        // Checking existence first gives the file-not-exist message rather than the
        // not-an-audio-file message for records whose file was removed from storage.
        File file = new File(item.getPath());
        if (file.exists()) {
            // Stopping before reset takes a playing player back to idle, so the new data source
            // can be set.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(item.getPath());
                // prepare is synchronous and runs on the UI thread; on an exception the player is
                // reset and cleared, and the file is reported as unplayable.
                mediaPlayer.prepare();
                mediaPlayer.start();
                durationText.setText(AppUtils.formatTime(mediaPlayer.getDuration()));
                playPauseButton.setImageResource(R.drawable.ic_btn_play);
                mediaPlayer.start();
                // Progress updates start at once; the runnable keeps posting itself only while the
                // player is playing.
                handler.post(progressUpdater);
                adapter.playing = true;
                adapter.notifyItemChanged(records.indexOf(playingRecord));
            } catch (Exception e) {
                e.printStackTrace();
                stopPlayback();
                ToastUtil.showToast(getActivity(), R.string.msg_error_not_audio_file, Toast.LENGTH_SHORT);
            }
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    private void setEmptyState(boolean empty) {
        if (empty) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Use to add Item to RecyclerView's dataset
     *
     * @param item new item
     */
    public void addRecord(RecordItem item) {
        // A null item is ignored. With no adapter yet, the item goes to index 0 of records and the
        // first adapter is built over that list; otherwise the adapter's addRecord takes it. The
        // empty view is hidden first if the list was hidden.
        if (item != null) {
            if (recyclerView.getVisibility() == View.GONE) {
                setEmptyState(false);
            }
            if (adapter == null) {
                records.add(0, item);
                adapter = new RecordListAdapter(getActivity(), records, adapterListener);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.addRecord(item);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from RecordOptionsDialog, sent with request code 10, are handled; other
        // request and result codes do nothing.
        if (requestCode == 10) {
            switch (resultCode) {
                case 1: // rename
                    renameRecordDialog();
                    break;

                case 2: // delete
                    showDeleteConfirm();
                    break;

                case 3: // toggle favorite
                    selectedRecord.setFavorite(!selectedRecord.isFavorite());

                    // The flag is flipped in memory first, and both the toast and the database
                    // write read the new value.
                    if (selectedRecord.isFavorite()) {
                        ToastUtil.showToast(getContext(), R.string.added_to_favorites,
                                Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(getContext(), R.string.removed_from_favorites,
                                Toast.LENGTH_SHORT);
                    }

                    // Update favorite status to database
                    recordStore.updateRecord(selectedRecord);

                    // Remove record from list
                    if (mode == MODE_FAVORITES && !selectedRecord.isFavorite()) {
                        // Only the favorites list drops an unfavorited record; the all-records
                        // list keeps it. This edits records directly rather than through
                        // adapter.removeRecord. If the list becomes empty, playback is paused and
                        // the empty view shown; otherwise the adapter's date headers are
                        // refreshed.
                        records.remove(selectedRecord);
                        if (records.isEmpty()) {
                            setEmptyState(true);
                            pausePlayback();
                        } else {
                            adapter.refreshDateHeaders();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * OK runs deleteCurrentRecord on selectedRecord; Cancel closes without change.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.confirm_delete_record))
                .setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteCurrentRecord();
                            }
                        })

                .setNegativeButton(getString(R.string.dialog_cancel), null);
        showDialog(builder);
    }

    /**
     * Storing the dialog in the field lets onPause close it when the app lock preference is on.
     */
    private void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations
                    (R.style.DialogAnimation);
        }
        dialog.show();
    }

    /**
     * If the file delete returns false, nothing else changes. If the file is already gone, only
     * the database row is removed, and the row stays in the list. Playback stops when the list
     * becomes empty or when the deleted record is the loaded one.
     */
    private void deleteCurrentRecord() {
        File file = new File(selectedRecord.getPath());
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                recordStore.deleteRecord(selectedRecord);

                adapter.removeRecord(selectedRecord);
                if (records.isEmpty()) {
                    setEmptyState(true);
                    stopPlayback();
                } else {
                    // Records are matched by id, not by object, to decide whether the deleted one
                    // is loaded in the player.
                    if (playingRecord != null
                            && playingRecord.getId() == selectedRecord.getId()) {
                        stopPlayback();
                    }
                    adapter.refreshDateHeaders();
                }
                ToastUtil.showToast(getActivity(), R.string.delete_record_success,
                        Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showToast(getContext(), R.string.delete_record_fail, Toast.LENGTH_SHORT);
            }
        } else {
            recordStore.deleteRecord(selectedRecord);
            ToastUtil.showToast(getContext(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The typed name is trimmed. A blank name shows a message, and the dialog still closes because
     * the positive button dismisses it. Otherwise the record is renamed, keeping its old
     * extension.
     */
    private void renameRecordDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newFileName = editText.getText().toString().trim();
                                if ("".equals(newFileName)) {
                                    ToastUtil.showToast(getActivity(), R.string.msg_file_name_empty, Toast.LENGTH_SHORT);
                                } else {
                                    renameRecord(newFileName,
                                            selectedRecord.getExtension());
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        if (dialog.getWindow() != null) {
            // The keyboard opens with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode
                    (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().setWindowAnimations
                    (R.style.DialogAnimation);
        }
        dialog.show();
    }

    /**
     * The new path joins the old file's directory, the typed name and the extension. For example,
     * /a/rec/old.m4a renamed to new, with extension .m4a, gives /a/rec/new.m4a.
     */
    private void renameRecord(String newFileName, String extension) {
        String oldPath = selectedRecord.getPath();
        String parentPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
        String newPath = parentPath + "/" + newFileName + extension;
        // Check if file exist
        for (RecordItem item : records) {
            // A name already used by a loaded record is refused before the disk is checked.
            if (newPath.equals(item.getPath())) {
                ToastUtil.showToast(getActivity(), R.string.msg_file_name_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // A record that this list does not show, such as one outside the favorites, may have it
        if (newFile.exists()) {
            ToastUtil.showToast(getActivity(), R.string.msg_file_name_exist, Toast.LENGTH_SHORT);
            return;
        }
        // renameTo reports failure by returning false rather than throwing, so the else branch is
        // the only failure path.
        if (oldFile.renameTo(newFile)) {
            selectedRecord.setTitle(newFile.getName());
            selectedRecord.setPath(newPath);
            recordStore.updateRecord(selectedRecord);
            ToastUtil.showToast(getActivity(), R.string.rename_file_success, Toast.LENGTH_SHORT);
            selectedRecord.setTitle(newFileName + extension);
            // The item is written back at the position saved by showOptions, and the whole list is
            // redrawn.
            records.set(selectedPosition, selectedRecord);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showToast(getActivity(), R.string.rename_file_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Selects all when fewer than all are selected, otherwise clears. For example, 3 of 5 selected
     * selects all 5 and returns true, while 5 of 5 clears and returns false. The action mode title
     * is updated only when selecting.
     */
    public boolean toggleSelectAll() {
        boolean isSelectAll = (adapter.getSelectedCount() != records.size());
        for (RecordItem item : records) {
            item.checked = isSelectAll;
        }
        adapter.notifyDataSetChanged();
        if (isSelectAll) {
            adapter.setSelectedRecords(records);
            updateActionMode(adapter.getSelectedCount());
        } else {
            adapter.setSelectedRecords(new ArrayList<RecordItem>());
        }
        return isSelectAll;
    }

    /**
     * Does nothing when no record is selected, so no redraw happens.
     */
    public void clearSelection() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes each selected record's file and, only when that delete succeeds, its database row
     * and adapter entry. Records whose file is missing or cannot be deleted stay, with no message
     * of their own.
     */
    public void deleteSelectedRecords() {
        // pref_fav_list is read here and written back after the loop, so the preference ends with
        // the value it had before the call, whatever the calls in between store in it.
        String savedFavList = preferences.getString("pref_fav_list", "");
        List<RecordItem> selectedRecords = adapter.getSelectedRecords();
        File file;
        if (!selectedRecords.isEmpty()) {
            boolean containPlayingRecord = false;
            for (RecordItem item : selectedRecords) {
                // The loaded record is found by id; playback is stopped once, after the loop,
                // instead of inside it.
                if (playingRecord != null && playingRecord.getId() == item.getId()) {
                    containPlayingRecord = true;
                }
                file = new File(item.getPath());
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        recordStore.deleteRecord(item);
                        adapter.removeRecord(item);
                    }
                }
            }
            // The empty view and a stop come when nothing is left; otherwise the date headers are
            // refreshed, and playback stops only if the loaded record was in the selection.
            if (records.isEmpty()) {
                setEmptyState(true);
                stopPlayback();
            } else {
                adapter.refreshDateHeaders();
                if (containPlayingRecord) {
                    stopPlayback();
                }
            }
            // This message is shown whenever the selection was non-empty, whatever each file
            // delete returned.
            ToastUtil.showToast(getActivity(), R.string.delete_record_success, Toast.LENGTH_SHORT);
        }
        preferences.edit().putString("pref_fav_list", savedFavList).apply();
    }

    /**
     * Only the newest stored record is added to the top; the rest of the list is not reloaded.
     */
    public void refreshList() {
        addRecord(recordStore.getLatestRecord());
    }

    /**
     * Relies on the adapter already existing, which is true after onRecordsLoaded or addRecord.
     * The list shows when at least one record matches; otherwise the empty view shows.
     */
    public void filterRecords(String query) {
        int itemCount = adapter.filterRecords(query);
        if (itemCount > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the list and the empty view are hidden while loading; onRecordsLoaded makes one of them
     * visible again.
     */
    public void showLoading() {
        loadingDialog = LoadingDialogs.show(getActivity(), getString(R.string.msg_loading));
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread after loading. It closes the loading dialog, builds a new adapter over
     * the loaded list and clears playingRecord.
     */
    private void onRecordsLoaded() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        adapter = new RecordListAdapter(getActivity(), records, adapterListener);
        recyclerView.setAdapter(adapter);
        playingRecord = null;
        // Since showLoading hid both views, exactly one of them is made visible here.
        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // While MainActivity.sessionActive is true, the first finished load may start
        // AutoDeleteRecordService. That happens only from the non-search, all-records list with a
        // nonzero auto_delete_record. The flag is cleared either way, so later loads skip this.
        if (MainActivity.sessionActive) {
            int autoDeleteTime = preferences.getInt("auto_delete_record", 0);
            if (getActivity() != null
                    && !searchMode
                    && mode == MODE_ALL
                    && autoDeleteTime != 0) {
                // Run service to delete record automatically
                Intent intent = new Intent(getActivity(), AutoDeleteRecordService.class);
                getActivity().startService(intent);
            }
            MainActivity.sessionActive = false;
        }
    }

    /**
     * Runs on a worker thread and replaces the records field with a new list. The UI only sees it
     * once onRecordsLoaded builds an adapter over it. The search screen always loads all records.
     */
    private void loadRecordsFromStore() {
        if (!searchMode && mode == MODE_FAVORITES) {
            records = recordStore.getFavoriteRecords(getContext());
        } else {
            records = recordStore.getAllRecords(getContext());
        }
    }

    /**
     * Left empty: seeking happens once, in onStopTrackingTouch, rather than on every progress
     * change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Progress updates stop while dragging, so the runnable does not move the thumb under the
        // finger.
        if (playingRecord != null) handler.removeCallbacks(progressUpdater);
    }

    /**
     * Seeks the player to the position chosen on the SeekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar progress is turned into a player position by progressToPosition, the player
        // seeks there and updates are posted again. If the player is paused, the runnable stops
        // itself on its first run.
        if (playingRecord != null) {
            handler.removeCallbacks(progressUpdater);
            int totalDuration = mediaPlayer.getDuration();
            int currentPosition = AppUtils.progressToPosition(seekBar.getProgress(), totalDuration);

            // forward or backward to certain seconds
            currentDurationText.setText(AppUtils.formatTime(currentPosition));
            mediaPlayer.seekTo(currentPosition);
            handler.post(progressUpdater);
        }
    }

    /**
     * Without a loaded record, all three buttons play the first record, and nothing happens on an
     * empty list.
     */
    @Override
    public void onClick(View v) {
        int index;
        switch (v.getId()) {
            case R.id.btn_play_pause:
                if (playingRecord == null) {
                    if (!records.isEmpty()) {
                        playRecord(records.get(0));
                    }
                    break;
                }
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_btn_pause);
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressUpdater);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_btn_play);
                    mediaPlayer.start();
                    handler.post(progressUpdater);
                }
                // The adapter flag follows the player's actual state after the toggle, and only
                // the loaded row is redrawn.
                adapter.playing = mediaPlayer.isPlaying();
                adapter.notifyItemChanged(records.indexOf(playingRecord));
                break;

            case R.id.btn_pre:
                if (playingRecord == null) {
                    if (!records.isEmpty()) {
                        playRecord(records.get(0));
                    }
                } else {
                    index = records.indexOf(playingRecord);
                    // Previous does nothing on the first record, index 0, and also when the loaded
                    // record is no longer in records, since indexOf then gives -1.
                    if (index > 0) {
                        playRecord(records.get(index - 1));
                        // Scrolling keeps the newly played row on screen.
                        recyclerView.scrollToPosition(index - 1);
                    }
                }
                break;

            case R.id.btn_next:
                if (playingRecord == null) {
                    if (!records.isEmpty()) {
                        playRecord(records.get(0));
                    }
                } else {
                    index = records.indexOf(playingRecord);
                    // Next stops at the last record: with 4 records and index 3 loaded, 3 is not
                    // below 3, so nothing plays. A loaded record missing from records gives -1, so
                    // next plays index 0.
                    if (index < records.size() - 1) {
                        playRecord(records.get(index + 1));
                        recyclerView.scrollToPosition(index + 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A background task load records from store.
     */
    private static class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference keeps a pending task from holding a destroyed fragment; each step
         * checks for null and skips its work if the fragment is gone.
         */
        private WeakReference<RecordListFragment> fragmentRef;

        /**
         * Initialize a task loader to load records
         *
         * @param fragment instance of the fragment that call loader
         */
        public LoadRecordsTask(RecordListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) fragmentRef.get().showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs off the UI thread; loadRecordsFromStore touches only the store and the
            // records field, no views.
            if (fragmentRef.get() != null) fragmentRef.get().loadRecordsFromStore();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) fragmentRef.get().onRecordsLoaded();
        }
    }
}
