/*
 * Backs a RecyclerView list of recordings grouped by calendar day, with multi-select and a search
 * filter. Two lists are kept: records is the list the caller passed in and is what gets shown,
 * while allRecords is a separate copy that filterRecords rebuilds records from. Each RecordItem
 * carries its own header, checked and selected flags, which the adapter both sets and reads; a row
 * whose header flag is set gets the header layout. Taps and long presses toggle selection and
 * report back through ItemActionListener, and callers that add, remove or refilter keep both lists
 * and the date keys in step.
 */
package com.milelia.voicerecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.view.WaveBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.RecordViewHolder> {

    /**
     * View-type ids returned by getItemViewType; a header row still binds title, duration and
     * size, so the header layout holds a full record row plus the date heading.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_RECORD = 2;


    private Context context;
    /**
     * The shown list is the caller's own list object, so when filterRecords clears and refills it,
     * the caller's list changes too.
     */
    private List<RecordItem> records;
    /**
     * Unfiltered source for filterRecords, copied from records at construction; only addRecord,
     * insertIntoAll, removeRecord and setAllRecords change it.
     */
    private List<RecordItem> allRecords;
    /**
     * Day keys in dateFormat's ddMMyyyy form that already have a header row in the current pass.
     */
    private List<String> dateKeys;
    private SimpleDateFormat dateFormat;

    private ItemActionListener listener;
    /**
     * Records in the order they were checked; its size decides whether the list is in selection
     * mode.
     */
    private List<RecordItem> selectedRecords;

    /**
     * Read on bind: the selected row's wave bar animates only while this is true, and setting it
     * does not rebind by itself.
     */
    public boolean playing = false;

    public interface ItemActionListener {
        void onItemClick(RecordItem record);

        void onItemMenuClick(RecordItem record, int position);

        void onItemLongClick(RecordItem record);
    }

    public RecordListAdapter(Context context, List<RecordItem> records, ItemActionListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;

        this.allRecords = new ArrayList<>();
        allRecords.addAll(records);

        selectedRecords = new ArrayList<>();

        dateKeys = new ArrayList<>();

        // Only the first record of each day, in list order, is flagged as a header. For example,
        // three records from one day followed by one from the day before give headers on the first
        // and fourth rows.
        dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        for (RecordItem record : records) {
            String key = dateFormat.format(new Date(record.getCreatedAt()));
            if (!dateKeys.contains(key)) {
                dateKeys.add(key);
                record.header = true; // Flag header item
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        return (records.get(position).header) ? TYPE_HEADER : TYPE_RECORD;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecordViewHolder holder;
        if (viewType == TYPE_HEADER) {
            holder = new RecordViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header, parent, false), true);
        } else {
            holder = new RecordViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_record, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        // Header rows show the day as weekday, month, day and year; ordinary rows have no
        // headerText, so it is only touched when the header flag is set.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy", Locale.getDefault());
        RecordItem record = records.get(position);

        if (record.header)
            holder.headerText.setText(sdf.format(new Date(record.getCreatedAt())));
        holder.titleText.setText(record.getTitle());
        holder.durationText.setText(AppUtils.formatDuration(record.getDuration()));
        holder.sizeText.setText(AppUtils.formatSize(record.getSize()));
        // Position numbers are 1-based and counted over all rows, header rows included.
        holder.positionText.setText(String.valueOf(position + 1));
        // A selected record shows the wave bar in place of its number; INVISIBLE keeps the
        // number's space so the row does not shift.
        if (record.selected) {
            holder.positionText.setVisibility(View.INVISIBLE);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.waveBar.setPlaying(playing);
        } else {
            holder.positionText.setVisibility(View.VISIBLE);
            holder.waveBar.setVisibility(View.INVISIBLE);
            holder.waveBar.setPlaying(false);
        }
        holder.checkBox.setChecked(record.checked);
        // While any record is checked, every row shows its checkbox instead of the action button,
        // which is why toggleSelection rebinds all rows when the count crosses zero.
        if (getSelectedCount() > 0) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.actionButton.setVisibility(View.INVISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind because holders are reused for other positions.
        setClickListeners(holder, position);
    }

    private void setClickListeners(final RecordViewHolder holder, final int position) {
        final RecordItem record = records.get(position);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemMenuClick(record, holder.getAdapterPosition());
            }
        });

        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a plain tap toggles the record like a long press does and
                // reports through onItemLongClick; otherwise it opens the record.
                if (selectedRecords.size() > 0) {
                    toggleSelection(holder, position);
                    listener.onItemLongClick(record);
                } else {
                    listener.onItemClick(record);
                }
            }
        });

        holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleSelection(holder, position);
                listener.onItemLongClick(record);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        });

    }

    /**
     * Flips the record's checked flag and keeps selectedRecords in step, then sets the holder's
     * checkbox directly so the touched row changes without a rebind.
     */
    private void toggleSelection(RecordViewHolder holder, int position) {
        RecordItem record = records.get(position);
        if (record.checked) {
            record.checked = false;
            selectedRecords.remove(record);
        } else {
            record.checked = true;
            selectedRecords.add(record);
        }
        holder.checkBox.setChecked(record.checked);
        // A count of 1 or 0 after the toggle covers entering selection mode (0 to 1) and leaving
        // it (1 to 0); 2 to 1 also lands here. At 3 to 2 only this row's checkbox changes.
        if (selectedRecords.size() <= 1) {
            // Selection mode may have changed, rebind all items to show or hide the checkboxes
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection list only; checked flags and shown rows are left as they are, so
     * callers set those and notify themselves.
     */
    public void setSelectedRecords(List<RecordItem> records) {
        selectedRecords.clear();
        selectedRecords.addAll(records);
    }

    /**
     * Unchecks every shown record and empties the selection without notifying; records hidden by a
     * filter keep their checked flag.
     */
    public void clearSelection() {
        selectedRecords.clear();
        for (RecordItem record : records) {
            record.checked = false;
        }
    }

    public int getSelectedCount() {
        return selectedRecords.size();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Puts a new record at the top of both lists. If its day already has a key and the list is not
     * empty, the current first row loses its header so the new row carries the heading. Example:
     * the list starts with today's header row, a record made today is added, and the header moves
     * up to it.
     */
    public void addRecord(RecordItem record) {
        String key = dateFormat.format(new Date(record.getCreatedAt()));
        if (!records.isEmpty() && dateKeys.contains(key)) {
            records.get(0).header = false;
        }
        if (!dateKeys.contains(key)) {
            dateKeys.add(key);
        }
        record.header = true;
        records.add(0, record);
        allRecords.add(0, record);
        notifyDataSetChanged();
    }

    /**
     * Adds to the filter source only, so the record is shown after the next filterRecords call.
     */
    public void insertIntoAll(RecordItem record) {
        allRecords.add(0, record);
    }

    /**
     * Removes from both lists without notifying or redoing headers; callers follow with
     * refreshDateHeaders or a notify.
     */
    public void removeRecord(RecordItem record) {
        records.remove(record);
        allRecords.remove(record);
    }

    /**
     * Replaces the filter source; the shown list is untouched until filterRecords runs.
     */
    public void setAllRecords(List<RecordItem> records) {
        allRecords.clear();
        allRecords.addAll(records);
    }

    public List<RecordItem> getSelectedRecords() {
        // Returns the adapter's own list, not a copy, so changes made by the caller change the
        // selection.
        return selectedRecords;
    }

    /**
     * Clears every header flag in the shown list and re-flags the first record of each day, for
     * use after rows were removed.
     */
    public void refreshDateHeaders() {
        dateKeys.clear();
        for (RecordItem record : records) {
            record.header = false;
            String key = dateFormat.format(new Date(record.getCreatedAt()));
            if (!dateKeys.contains(key)) {
                dateKeys.add(key);
                record.header = true;
            }
        }
        notifyDataSetChanged();
    }

    public int filterRecords(String search) {
        // Match is a case-insensitive substring test on the title, so an empty search keeps every
        // record; search must not be null.
        search = search.toLowerCase();

        dateKeys.clear();
        records.clear();

        for (RecordItem record : allRecords) {
            // Header flags are cleared on every record, including ones the filter drops, so a
            // record that drops out keeps no old header.
            record.header = false;
            if (record.getTitle().toLowerCase().contains(search)) {
                String key = dateFormat.format(new Date(record.getCreatedAt()));

                if (!dateKeys.contains(key)) {
                    dateKeys.add(key);
                    record.header = true; // Flag header item
                }

                records.add(record);
            }
        }

        notifyDataSetChanged();
        return records.size();
    }

    /**
     * Holds the views of either layout; headerText is looked up only for header rows and stays
     * null otherwise.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        TextView titleText;
        TextView durationText;
        TextView sizeText;
        TextView positionText;
        View actionButton;
        View itemContainer;
        WaveBar waveBar;
        CheckBox checkBox;

        RecordViewHolder(View itemView) {
            this(itemView, false);
        }

        RecordViewHolder(View itemView, boolean header) {
            super(itemView);
            if (header)
                headerText = (TextView) itemView.findViewById(R.id.text_header);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            durationText = (TextView) itemView.findViewById(R.id.text_duration);
            sizeText = (TextView) itemView.findViewById(R.id.text_size);
            actionButton = itemView.findViewById(R.id.btn_action);
            itemContainer = itemView.findViewById(R.id.item_record);
            positionText = (TextView) itemView.findViewById(R.id.text_position);
            waveBar = (WaveBar) itemView.findViewById(R.id.wave_bar);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }
}
