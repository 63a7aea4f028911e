/*
 * Runs the settings screen: onViewCreated wires the toolbar, finds the views, and fills each row's
 * summary or switch from the SharedPreferences that AppUtils.getPreferences returns. Every row tap
 * goes through onClick. It refuses changes while RecordService.isRecording is set, and otherwise
 * opens a dialog, a pass code fragment or a folder picker. Dialog choices are written back to the
 * same preferences with apply and shown in the row summaries at once. The folder choice takes one
 * of two routes by API level: a system document-tree request answered in onActivityResult, or an
 * in-app chooser fragment with its own callback. Both routes store the path and try to create a
 * .nomedia file.
 */
package com.milelia.voicerecorder.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.MyApplication;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.ToastUtil;
import com.milelia.voicerecorder.util.UriUtil;
import com.milelia.voicerecorder.service.RecordService;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * One onClick serves every row registered in initViews, while anonymous listeners handle the
 * toolbar, the dialogs and the chooser.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the tree picker started in choosePath. It must differ from 4, the code
     * given to the pass code fragment, because onActivityResult tells the two results apart by
     * this value.
     */
    private static final int REQUEST_OPEN_TREE = 1;
    private TextView pathSummary, languageSummary, autoDeleteSummary;
    private SwitchCompat hideNotifySwitch, appLockSwitch;
    private SharedPreferences prefs;
    private View changePasswordView;
    /**
     * Holds the last dialog built by showDialog so that onPause can dismiss it; each new dialog
     * replaces the reference.
     */
    private AlertDialog dialog;
    private TextView passwordTitle;
    /**
     * Only created on devices below Lollipop and null otherwise, which onPause checks before using
     * it.
     */
    private DirectoryChooserFragment directoryChooser;
    /**
     * Filled by updateAutoDeleteSummary and indexed by the stored position; the auto-delete dialog
     * listener reads it too, and onViewCreated fills it before any row can be tapped.
     */
    private String[] autoDeleteEntries;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // prefs must be set before the update calls below, since each of them reads it.
        prefs = AppUtils.getPreferences(getActivity());
        // Views are found first because the update methods write into them.
        initViews(view);
        updatePathSummary();
        updateHideNotifyState();
        updateLanguageSummary();
        updateAppLockState();
        updateAutoDeleteSummary();
    }

    private void initViews(View view) {
        pathSummary = (TextView) view.findViewById(R.id.summary_path_store);
        languageSummary = (TextView) view.findViewById(R.id.summary_language);
        autoDeleteSummary = (TextView) view.findViewById(R.id.summary_auto_delete);
        hideNotifySwitch = (SwitchCompat) view.findViewById(R.id.switch_hide_notify_icon);
        passwordTitle = (TextView) view.findViewById(R.id.title_change_pass);
        appLockSwitch = (SwitchCompat) view.findViewById(R.id.switch_app_lock);
        changePasswordView = view.findViewById(R.id.change_password);
        changePasswordView.setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.path_store).setOnClickListener(this);
        view.findViewById(R.id.hide_notify_icon).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);
    }

    private void updateAutoDeleteSummary() {
        // The stored value is an index into R.array.list_auto_delete, 0 by default; for example a
        // stored 2 shows the third entry. The same index preselects the dialog item.
        int autoDeletePos = prefs.getInt("auto_delete_record", 0);
        autoDeleteEntries = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteEntries[autoDeletePos]);
    }

    private void updateAppLockState() {
        boolean enabled = prefs.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(enabled);
        // The change-password row is clickable only while the lock is on, and its title color
        // follows the same flag.
        changePasswordView.setEnabled(enabled);
        if (enabled) {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    private void updatePathSummary() {
        pathSummary.setText(AppUtils.getRecordDirectory(getActivity()));
    }

    private void updateHideNotifyState() {
        boolean enable = prefs.getBoolean("com.bsoft.keys.PREF_HIDE_NOTIFY_ICON", false);
        hideNotifySwitch.setChecked(enable);
    }

    private void updateLanguageSummary() {
        try {
            // With no stored code, the device locale's language is used. For example, a stored
            // "fr" shows the name of French in the current locale's language via
            // getDisplayLanguage.
            String lang = prefs.getString("com.bsoft.keys.LANG", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }
            Locale loc = new Locale(lang);
            languageSummary.setText(loc.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // settings are locked while a recording is running
        if (RecordService.isRecording) {
            ToastUtil.showToast(getActivity(), R.string.msg_cannot_setting_menu,
                    Toast.LENGTH_SHORT);
            return;
        }
        // Each case handles one row id registered in initViews; ids not listed do nothing.
        switch (v.getId()) {
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.path_store:
                choosePath();
                break;
            case R.id.hide_notify_icon:
                // The whole row toggles the switch. The new state is the inverse of the current
                // one and is saved immediately.
                boolean enable = !hideNotifySwitch.isChecked();
                hideNotifySwitch.setChecked(enable);
                prefs.edit().putBoolean("com.bsoft.keys.PREF_HIDE_NOTIFY_ICON", enable).apply();
                break;
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.change_password:
                // No target fragment is set here, unlike the app_lock case, so no result comes
                // back under request code 4.
                addFragment(PassCodeFragment.newInstance("action_set_password"));
                break;
            case R.id.app_lock:
                String action;
                // The stored lock flag picks the action: disable when on, set a password when off.
                // The switch itself changes only when onActivityResult receives the pass code
                // result.
                if (prefs.getBoolean("enable_app_lock", false)) {
                    action = "action_disable_pass";
                } else {
                    action = "action_set_password";
                }
                PassCodeFragment fragment = PassCodeFragment.newInstance(action);
                // 4 is the request code onActivityResult checks for this result.
                fragment.setTargetFragment(SettingsFragment.this, 4);
                addFragment(fragment);
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
        }
    }

    private void showAutoDeleteDialog() {
        final int autoDeletePos = prefs.getInt("auto_delete_record", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, autoDeletePos,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping an item saves and applies it at once, with no confirm button.
                        // Index 0 turns auto-delete off and gets its own message; any other index
                        // builds the message around that entry's text.
                        autoDeleteSummary.setText(autoDeleteEntries[which]);
                        prefs.edit().putInt("auto_delete_record", which).apply();
                        if (which == 0) {
                            ToastUtil.showToast(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtil.showToast(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteEntries[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
                        }

                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        showDialog(builder);
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Every dialog passes through here, so the field always refers to the latest one for
        // onPause.
        dialog = builder.create();
        // getWindow can be null before the dialog is shown, so the animation is only set when a
        // window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }
        dialog.show();
    }

    private void addFragment(Fragment fragment) {
        // The fragment is added on top of this one rather than replacing it, and it goes on the
        // back stack so that popBackStack or the back key returns here.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                R.anim.slide_right_enter, R.anim.slide_right_exit);
        transaction.add(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void choosePath() {
        // Lollipop and later use the system tree picker, whose answer arrives in onActivityResult
        // under REQUEST_OPEN_TREE. Older versions show the library chooser with a callback
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_OPEN_TREE);
        } else {
            // Offers to create a new folder named VoiceRecorder and lets the user edit that name.
            final DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("VoiceRecorder")
                    .allowNewDirectoryNameModification(true)
                    .build();
            directoryChooser =
                    DirectoryChooserFragment.newInstance(config);

            directoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String path) {
                    // Only the plain path is stored on this route; no tree URI is saved.
                    AppUtils.getPreferences(getActivity()).edit().putString(
                            "com.bsoft.keys.PREF_STORE_PATH",
                            path).apply();
                    pathSummary.setText(path);
                    directoryChooser.dismiss();
                    // keep the recordings out of the media scanner
                    File noMedia = new File(path, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            String uriPathTree = MyApplication.getTreeUri();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriPathTree != null) {
                                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uriPathTree));
                                documentFile.createFile("*", ".nomedia");

                            } else {
                                noMedia.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.log("Exception: " + e.toString());
                        }
                    }

                }

                @Override
                public void onCancelChooser() {
                    directoryChooser.dismiss();
                }
            });
            // The chooser is shown through the activity's framework fragment manager, not the
            // support one used by addFragment.
            directoryChooser.show(getActivity().getFragmentManager(), null);
        }
    }

    private void showAboutDialog() {
        try {
            // Flags 0 asks only for basic package info, which is enough for versionName.
            PackageInfo pInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            String version = getString(R.string.msg_about) + ": " + pInfo.versionName;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(version)
                    .setPositiveButton(R.string.dialog_ok, null);
            showDialog(builder);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.log("NameNotFoundException", e.toString());
            ToastUtil.showToast(getActivity(), R.string.msg_error_about,
                    Toast.LENGTH_LONG);
        }
    }

    private void showLanguageDialog() {
        try {
            String lang = prefs.getString("com.bsoft.keys.LANG", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }
            // Each entry is used as a Locale language code, and the dialog lists each one by its
            // display name.
            final String[] entries = getResources().getStringArray(R.array.entries_list_language);
            String[] langNames = new String[entries.length];
            int pos = 0;
            for (int i = 0; i < entries.length; i++) {
                Locale loc = new Locale(entries[i]);
                langNames[i] = loc.getDisplayLanguage();
                // The stored or default code is matched without regard to case to pick the checked
                // item. With no match, index 0 stays checked; for example, a device language
                // missing from the list opens with the first entry selected.
                if (lang.equalsIgnoreCase(entries[i])) {
                    pos = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setSingleChoiceItems(langNames, pos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the code is stored. The new locale is not applied here, which
                            // is why the toast asks for a restart.
                            prefs.edit().putString("com.bsoft.keys.LANG", entries[which]).apply();
                            ToastUtil.showToast(getActivity(), R.string.restart_to_apply_change,
                                    Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null);
            showDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Open dialogs and the chooser are closed on pause only while the app lock is on. With the
        // lock off, they stay open across the pause.
        if (AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (directoryChooser != null && directoryChooser.isAdded()) {
                directoryChooser.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 carries the pass code fragment's result, as set in onClick.
        if (requestCode == 4) {
            // result codes sent back by the pass code screen
            switch (resultCode) {
                // Code 16 turns the lock controls on and 17 turns them off, matching the two
                // branches of updateAppLockState; any other code changes nothing.
                case 16:
                    appLockSwitch.setChecked(true);
                    changePasswordView.setEnabled(true);
                    passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
                    break;
                case 17:
                    appLockSwitch.setChecked(false);
                    changePasswordView.setEnabled(false);
                    passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
                    break;
            }
        } else if (requestCode == REQUEST_OPEN_TREE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == Activity.RESULT_OK) {
                // STATE_DEFAULT is left as it is; any other value is replaced by STATE_UNLOCKED.
                if (MainActivity.lockState != MainActivity.STATE_DEFAULT) {
                    MainActivity.lockState = MainActivity.STATE_UNLOCKED;
                }
                Uri treeUri = data.getData();
                // UriUtil.getPath turns the tree URI into the path that is shown and stored.
                String path = UriUtil.getPath(treeUri);
                pathSummary.setText(path);
                // The tree URI goes into the default shared preferences under uri_tree, while the
                // path goes into prefs, so the two values live in separate stores.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                        putString("uri_tree", treeUri.toString()).apply();
                prefs.edit().putString("com.bsoft.keys.PREF_STORE_PATH", path).apply();
                // The .nomedia file keeps the recordings out of the media scanner. It is only
                // created if missing. Creation goes through the tree returned by
                // MyApplication.getTreeUri() when that is set, otherwise through plain File
                // access. Failures are logged and do not undo the path change.
                File noMedia = new File(path, ".nomedia");
                if (!noMedia.exists()) {
                    try {
                        String uriPathTree = MyApplication.getTreeUri();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriPathTree != null) {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uriPathTree));
                            documentFile.createFile("*", ".nomedia");

                        } else {
                            noMedia.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("Exception: " + e.toString());
                    }
                }
                // Taking persistable read and write permission keeps access to the chosen tree
                // after the app restarts. Without it, the grant would end with the process.
                ContentResolver resolver = getContext().getContentResolver();
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                resolver.takePersistableUriPermission(treeUri, takeFlags);
            }
        }
    }
}
