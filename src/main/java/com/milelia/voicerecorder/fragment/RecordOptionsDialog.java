/*
 * Bottom sheet of actions for one recording passed through its arguments. Open-with, share and
 * details are handled here by starting an app chooser or showing a message dialog; add to
 * favourites, rename and delete are passed to the target fragment's onActivityResult with request
 * code 10 and results 3, 1 and 2. Every click closes the sheet.
 */
package com.milelia.voicerecorder.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordOptionsDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * RecordItem is Serializable, which lets it travel in the arguments bundle.
     */
    private RecordItem record;
    private TextView favText;
    private ImageView favIcon;

    public static RecordOptionsDialog newInstance(RecordItem record) {
        RecordOptionsDialog option = new RecordOptionsDialog();
        // Kept in the arguments, read back in onCreate, so a sheet that the system recreates
        // still has its record
        Bundle args = new Bundle();
        args.putSerializable("record", record);
        option.setArguments(args);
        return option;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later the sheet window is sized to its content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        record = (RecordItem) getArguments().getSerializable("record");
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getActivity(), R.layout.dialog_choose_action, null);
        ((TextView) contentView.findViewById(R.id.text_record_title)).setText(record.getTitle());
        favIcon = (ImageView) contentView.findViewById(R.id.ic_fav);
        favText = (TextView) contentView.findViewById(R.id.text_fav);
        // The favourite row offers the opposite of the current state: remove when already a
        // favourite, add otherwise.
        if(record.isFavorite()) {
            favIcon.setImageResource(R.drawable.ic_favorite_enable);
            favText.setText(R.string.remove_favorites_list);
        } else {
            favIcon.setImageResource(R.drawable.ic_add_favorite);
            favText.setText(R.string.add_to_favorite_list);
        }
        contentView.findViewById(R.id.action_rename).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);

        dialog.setContentView(contentView);
    }


    @Override
    public void onClick(View view) {
        // Rename, delete and favourite call the target fragment directly, so the caller must set
        // one before showing the sheet.
        switch (view.getId()) {
            case R.id.action_open_with:
                // Opening in another app is refused while RecordService reports a recording in
                // progress.
                if (RecordService.isRecording) {
                    ToastUtil.showToast(getActivity(), R.string.msg_cannot_play_audio_while_recording, Toast.LENGTH_SHORT);
                } else {
                    openWithApp();
                }
                break;
            case R.id.action_share:
                shareRecord();
                break;
            case R.id.action_add_to_fav:
                getTargetFragment().onActivityResult(10, 3, null);
                break;
            case R.id.action_rename:
                getTargetFragment().onActivityResult(10, 1, null);
                break;
            case R.id.action_detail:
                // Details show the time as 24-hour hour:minute, then day/month/year, after the
                // title, path, duration and size, one per line.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd/MM/yyyy", Locale.getDefault());
                String info = getString(R.string.detail_title) + " " + record.getTitle() + "\n"
                        + getString(R.string.detail_path) + " " + record.getPath() + "\n"
                        + getString(R.string.detail_duration) + " " + AppUtils.formatDuration(record.getDuration()) + "\n"
                        + getString(R.string.detail_size) + " " + AppUtils.formatSize(record.getSize()) + "\n"
                        + getString(R.string.detail_created_at) + " " + sdf.format(new Date(record.getCreatedAt()));
                AppUtils.showMessageDialog(getActivity(), R.string.details, info);
                break;
            case R.id.action_delete:
                getTargetFragment().onActivityResult(10, 2, null);
                break;
        }
        // Reached for every click, so the sheet closes after each action, including ids not listed
        // above.
        dismiss();
    }

    private void shareRecord() {
        // Sends the file as an audio stream with read permission on its URI, through a chooser so
        // the user picks the app.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("audio/*");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(record.getPath())));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_to)));
    }

    private void openWithApp() {
        // Asks any app that views audio to open the file, always through a chooser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(record.getPath())), "audio/*");
        startActivity(Intent.createChooser(intent, getString(R.string.open_file_with)));
    }

}
