/*
 * Hosts the app's fragments in one container, with HomeFragment as the base and passcode, settings
 * and search screens pushed on top, and runs the multi-select action mode for HomeFragment's
 * records. A static lockState, shared by all instances, tracks the app lock: onCreate and onResume
 * push a passcode screen when it is locked, and onStop locks it again on leaving. On create it
 * also applies the stored language, loads ads, makes a .nomedia file and starts a refresh of the
 * cross-apps list. Back presses either pop a screen or go through the exit dialogs.
 */
package com.milelia.voicerecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.appdialogs.lib.ExitDialogState;
import com.appdialogs.lib.OnDialogButtonClickListener;
import com.bestaudio.recorder.voicerecorder.R;
import com.lanvitec.lib.AdManager;
import com.lanvitec.lib.CrossAppsDialog;
import com.milelia.voicerecorder.fragment.HomeFragment;
import com.milelia.voicerecorder.fragment.PassCodeFragment;
import com.milelia.voicerecorder.fragment.SearchFragment;
import com.milelia.voicerecorder.fragment.SettingsFragment;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.AppUtils;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * LOCKED means a passcode screen is due, PASSWORD_SHOWN means one is on the back stack and
     * DEFAULT means the app lock is off; UNLOCKED is the starting value, and onStop turns it into
     * LOCKED.
     */
    public static final int STATE_LOCKED = 16;
    public static final int STATE_PASSWORD_SHOWN = 17;
    public static final int STATE_UNLOCKED = 18;
    public static final int STATE_DEFAULT = 19;
    /**
     * Static, so it reads true between onResume and onStop of the latest instance without a
     * reference to the activity.
     */
    public static boolean inForeground;
    public static int lockState = STATE_UNLOCKED;
    public static boolean sessionActive = true;
    private SharedPreferences prefs;
    /**
     * Non-null only while a selection action mode is running; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * The last dialog built by showDialog, kept so that onPause can dismiss it.
     */
    private AlertDialog dialog;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sessionActive = true;

        prefs = AppUtils.getPreferences(this);
        // Runs after the preferences are read and before getString fetches the ad unit id below,
        // so that id resolves in the stored language.
        applyLanguage();

        // Configured with the application context, with banners on and interstitials off, then
        // loaded once for each activity creation.
        adManager = AdManager.from(getApplicationContext()).setBannerEnabled(true).setInterstitialEnabled(false).setAdUnitId(getString(R.string.full_ad_id));
        adManager.load();

        // create .nomedia file so the media scanner skips the recordings folder
        String path = AppUtils.getRecordDirectory(this);
        File fNomedia = new File(path, ".nomedia");
        // Existence is checked on the plain file path, even when the file would be created through
        // the document tree.
        if (!fNomedia.exists()) {
            try {
                String uri = MyApplication.getTreeUri();
                // From Lollipop, with a stored tree URI, the file is created through DocumentFile
                // in that tree, and otherwise through java.io; failures are logged and the
                // activity carries on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri != null) {
                    DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(uri));
                    tree.createFile("*", ".nomedia");
                } else {
                    fNomedia.createNewFile();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.logError("Exception: " + ex.toString());
            }
        }

        // Refreshes the cached cross-apps list early, so the dialog shown on exit can read a newer
        // copy.
        CrossAppsDialog.downloadAppList(getApplicationContext());

        // With the app lock on, the state starts as LOCKED so the passcode is pushed below; with
        // it off, DEFAULT, which onStop leaves alone.
        if (prefs.getBoolean("enable_app_lock", false)) {
            lockState = STATE_LOCKED;
        } else {
            lockState = STATE_DEFAULT;
        }


        // add HomeFragment to activity
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_layout, new HomeFragment())
                .commit();

        // The passcode screen is added over HomeFragment and put on the back stack, and the state
        // moves to PASSWORD_SHOWN so the onResume that follows does not add a second one.
        if (lockState == STATE_LOCKED) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password"))
                    .addToBackStack(null)
                    .commit();

            lockState = STATE_PASSWORD_SHOWN;
        }

        actionModeCallback = new ActionModeCallback();
    }

    private void applyLanguage() {
        // Falls back to the device language when none is stored; the code is lowercased, so EN and
        // en give the same locale.
        String language = prefs.getString("com.bsoft.keys.LANG", Locale.getDefault().getLanguage());
        Locale myLocale = new Locale(language.toLowerCase());
        Locale.setDefault(myLocale);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Updating the configuration in place makes later resource lookups use the chosen locale;
        // Locale.setDefault changes the default for the whole process.
        res.updateConfiguration(conf, dm);
    }

    public void startActionMode() {
        // Only one action mode runs at a time; while it runs, HomeFragment's drawer is locked
        // closed, and onDestroyActionMode unlocks it.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof HomeFragment)
                ((HomeFragment) fragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void updateActionModeTitle(int selectCount) {
        if (actionMode != null) {
            // A count of 0 ends the mode, which clears the selections through onDestroyActionMode;
            // otherwise the count becomes the title, so 3 selected gives 3, and invalidate
            // refreshes the menu.
            if (selectCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectCount));
                actionMode.invalidate();
            }
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        // Covers a return after onStop set LOCKED; a fresh onCreate has already moved the state to
        // PASSWORD_SHOWN, so the screen is not added twice.
        if (lockState == STATE_LOCKED) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password"))
                    .addToBackStack(null)
                    .commit();
            lockState = STATE_PASSWORD_SHOWN;
        }
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onPause() {
        // With the app lock enabled, the selection mode and any dialog from showDialog are closed
        // when the activity pauses.
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)) {
            if (actionMode != null) {
                actionMode.finish();
            }

        }
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        inForeground = false;
        // DEFAULT and PASSWORD_SHOWN are left as they are, so a passcode screen already on the
        // back stack is not pushed again; any other state, such as UNLOCKED, becomes LOCKED, and
        // onResume then pushes the passcode.
        if (lockState != STATE_DEFAULT) {
            if (lockState != STATE_PASSWORD_SHOWN) {
                lockState = STATE_LOCKED;
            }
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

        // A back press that closes an open drawer is used up and shows an ad; it never reaches the
        // exit dialogs.
        if (fragment != null && fragment instanceof HomeFragment) {
            if (((HomeFragment) fragment).closeDrawerIfOpen()) {
                adManager.show();
                return;
            }
        }

        // && binds tighter than ||, so the lock-state test applies only to PassCodeFragment: a
        // passcode screen shown by the lock is not popped by back and leads to the exit dialogs
        // instead.
        if (fragment != null &&
                (
                        fragment instanceof SettingsFragment
                                || fragment instanceof SearchFragment
                                || fragment instanceof PassCodeFragment && lockState != STATE_PASSWORD_SHOWN)) {

            getSupportFragmentManager().popBackStack();
        } else {
            // The exit dialog's handler finishes the activity whichever button index is clicked.
            AppUtils.showExitDialog(MainActivity.this, new OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int index) {
                    finish();
                }
            });

            // When ExitDialogState.isShown reports false, the cross-apps dialog is shown as well,
            // non-cancelable so that its message is visible; its yes button finishes the activity.
            if (!ExitDialogState.isShown(this)) {
                CrossAppsDialog dialogFragment = new CrossAppsDialog().setListener(new CrossAppsDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
                dialogFragment.setCancelable(false);
                dialogFragment.show(getSupportFragmentManager(), "CrsDialogFragment");
            }
        }
    }

    public void showAd() {
        adManager.show();
    }

    private void showDeleteConfirm() {
        showDialog(new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.action_delete).setMessage(R.string.confirm_delete_record).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment != null && fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).deleteSelectedRecords();

                }

                // Ending the mode after deletion clears the selection and unlocks the drawer
                // through onDestroyActionMode.
                actionMode.finish();
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }));
    }

    /**
     * Stores the dialog in the field before showing it, so onPause can find it; the animation
     * style is set only when a window exists.
     */
    private void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();

        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                    if (fragment != null && fragment instanceof HomeFragment) {
                        // A false return from toggleSelectAll ends the mode.
                        if (!((HomeFragment) fragment).toggleSelectAll()) {
                            actionMode.finish();
                        }
                    }
                    return true;
                case R.id.action_delete:
                    showDeleteConfirm();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that startActionMode can begin a new mode later; this also runs
            // when the mode ends through finish, the back button or a count of 0.
            actionMode = null;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

            if (fragment != null && fragment instanceof HomeFragment) {
                HomeFragment homeFragment = (HomeFragment) fragment;
                homeFragment.clearSelections();
                homeFragment.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            }
        }
    }
}
