/*
 * Hosts the recorder's main screen: a toolbar, a side drawer of recording settings, and a
 * three-tab pager for all recordings, the recorder, and favorites. The static uiHandler, created
 * once the view exists and cleared in onDestroy, takes recording events and forwards each to the
 * tab fragment it concerns, looked up by its pager tag. Drawer items open dialogs that write
 * format, bitrate, timer and time-limit values to shared preferences. A background loader fetches
 * promoted apps and renders up to four in the drawer, writing the network result to a private file
 * that the next launch shows first.
 */
package com.milelia.voicerecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.bumptech.glide.Glide;
import com.lanvitec.lib.CrossAppsDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.ToastUtil;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.receiver.Alarm;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.visualizer.AudioVisualizer;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Null before onViewCreated and again after onDestroy, so anything posting to it must check
     * for null first; messages are dispatched on the main thread.
     */
    public static Handler uiHandler = null;
    /**
     * Message codes read in uiHandler's switch; TIMER_TICK carries a long[] of {elapsed seconds,
     * bytes written}, and VISUALIZE carries a double[] for the visualizer.
     */
    public static final int MSG_TIMER_TICK = 1;
    public static final int MSG_RECORD_STOPPED = 2;
    public static final int MSG_RECORD_STARTED = 3;
    public static final int MSG_REFRESH_LIST = 4;
    public static final int MSG_ERROR_NOT_AUDIO = 5;
    public static final int MSG_VISUALIZE = 6;

    /**
     * Tab positions double as pager indexes, as indexes into tabTitles, and as the suffix of each
     * child fragment's tag.
     */
    public static final int TAB_LIST = 0;
    public static final int TAB_RECORD = 1;
    public static final int TAB_FAVORITE = 2;
    public static final int MSG_SHOW_RECORD_TAB = 3;

    /**
     * Indexed by tab position, so its order must match TAB_LIST, TAB_RECORD and TAB_FAVORITE.
     */
    private final int[] tabTitles = new int[]{R.string.menu_nav_all, R.string.app_name,
            R.string.menu_nav_fav};

    private SharedPreferences prefs;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MenuItem searchMenuItem;
    private TimePickerDialog timePickerDialog;
    /**
     * Holds the page selected before a page change until onPageSelected updates it, which is how
     * the old tab's icon gets reset.
     */
    private int currentTab;
    /**
     * Holds the most recent dialog from showDialog so onPause can dismiss it when the app lock
     * preference is on.
     */
    private AlertDialog dialog = null;
    /**
     * Name of the private file that caches the promoted-app lines between launches.
     */
    private String moreAppFileName = "moreApp.txt";

    /**
     * Starts on the record tab unless a saved state carries the tab that was last shown.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTab = TAB_RECORD;
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("current_tab");
        }
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", currentTab);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Order matters: initToolbar must run before initTabs, because the drawer toggle built there
     * needs the toolbar and the page listener uses searchMenuItem.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        initToolbar(view);
        initAds(view);
        initTabs(view);

        // Each case looks its tab fragment up again rather than caching it, since the pager may
        // have destroyed or recreated it; a null or wrongly typed result just skips the update.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Ticks that arrive after recording has ended are ignored so the reset
                    // recorder display isn't overwritten; seconds are multiplied by 1000 because
                    // formatDuration takes milliseconds.
                    case MSG_TIMER_TICK:
                        if (RecordService.isRecording) {
                            long[] timeAndSize = (long[]) msg.obj;
                            Fragment fragment = getTabFragment(TAB_RECORD);
                            if (fragment != null && fragment instanceof RecordingFragment) {
                                // timeAndSize[0] is time in seconds
                                ((RecordingFragment) fragment).setTime(
                                        AppUtils.formatDuration(
                                                (int) timeAndSize[0] * 1000));
                                ((RecordingFragment) fragment).setSize(
                                        AppUtils.formatSize(timeAndSize[1]));
                            }
                        }
                        break;
                    // Returns the recorder to idle and refreshes the all-recordings list so the
                    // new file appears.
                    case MSG_RECORD_STOPPED:
                        Fragment recordingFragment = getTabFragment(TAB_RECORD);
                        if (recordingFragment != null && recordingFragment instanceof
                                RecordingFragment) {
                            ((RecordingFragment) recordingFragment).resetState();
                        }

                        Fragment allRecordFragment = getTabFragment(TAB_LIST);
                        if (allRecordFragment != null && allRecordFragment instanceof RecordListFragment) {
                            ((RecordListFragment) allRecordFragment).refreshList();
                        }
                        // Pairs with the locked-closed mode set when recording starts.
                        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        break;
                    // A settings screen added on top of this fragment is popped first, then the
                    // pager is moved to the recorder tab so the recording state is visible.
                    case MSG_RECORD_STARTED:
                        Fragment fragment = getActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.main_layout);
                        if (fragment != null && fragment instanceof
                                SettingsFragment) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        if (viewPager.getCurrentItem() != TAB_RECORD) {
                            viewPager.setCurrentItem(TAB_RECORD);
                        }
                        Fragment startRecordFragment = getTabFragment(TAB_RECORD);
                        if (startRecordFragment != null && startRecordFragment instanceof
                                RecordingFragment) {
                            ((RecordingFragment) startRecordFragment).setRecordingState();
                        }
                        // Locked closed for the whole recording; MSG_RECORD_STOPPED unlocks it.
                        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        break;
                    case MSG_REFRESH_LIST:
                        Fragment recordListFragment = getTabFragment(TAB_LIST);
                        if (recordListFragment != null && recordListFragment instanceof
                                RecordListFragment) {
                            ((RecordListFragment) recordListFragment).refreshList();
                        }
                        break;
                    // Only shows the error; no tab state changes.
                    case MSG_ERROR_NOT_AUDIO:
                        AppUtils.showMessageDialog(getActivity(), R.string.dialog_title_error,
                                getString(R.string.msg_error_not_audio_file));
                        break;
                    case MSG_VISUALIZE:
                        if (msg.obj != null) {
                            AudioVisualizer.getInstance().setData((double[]) msg.obj);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Reapplies the recording state on return, because a recording may have started or continued
     * while the tab fragment was not showing and tick messages only update time and size.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (RecordService.isRecording) {
            Fragment fragment = getTabFragment(TAB_RECORD);
            if (fragment != null && fragment instanceof RecordingFragment) {
                ((RecordingFragment) fragment).setRecordingState();
            }
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Only when the app lock preference is on are open dialogs dismissed as the screen leaves the
     * foreground; otherwise they stay open across the pause.
     */
    @Override
    public void onPause() {
        boolean enableLock = AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false);
        if (enableLock) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            if (timePickerDialog != null) {
                if (timePickerDialog.isAdded()) {
                    timePickerDialog.dismiss();
                }
            }
        }
        super.onPause();
    }

    /**
     * The banner's visibility follows the load result: hidden on failure, shown once an ad has
     * loaded.
     */
    private void initAds(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The drawer is set up here rather than in onViewCreated, so initToolbar must already have run
     * for the toggle to get the toolbar.
     */
    private void initTabs(View view) {
        initDrawer(view);

        // Uses the child fragment manager so tab fragments are tagged by the pager and can be
        // found by getTabFragment.
        HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Every tab first gets its unselected icon, then the switch below swaps in the selected
        // icon for the starting tab only.
        TabLayout.Tab tab0 = tabLayout.getTabAt(TAB_LIST);
        tab0.setIcon(R.drawable.ic_list_unselected);

        TabLayout.Tab tab1 = tabLayout.getTabAt(TAB_RECORD);
        tab1.setIcon(R.drawable.ic_record_unselected);

        TabLayout.Tab tab2 = tabLayout.getTabAt(TAB_FAVORITE);
        tab2.setIcon(R.drawable.ic_favorite_unselected);
        viewPager.setCurrentItem(currentTab);
        switch (currentTab) {
            case TAB_LIST:
                tab0.setIcon(R.drawable.ic_list);
                break;
            case TAB_RECORD:
                tab1.setIcon(R.drawable.ic_record);
                break;
            case TAB_FAVORITE:
                tab2.setIcon(R.drawable.ic_favorite);
                break;
        }

        // Swaps icons from the old tab to the new one, pauses playback on a list tab being left,
        // hides search on the recorder tab, retitles the toolbar and ends any selection mode in
        // the activity.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentTab still names the page being left at this point; it is overwritten only
                // after its icon has been reset and its playback paused.
                TabLayout.Tab tab = tabLayout.getTabAt(currentTab);
                switch (currentTab) {
                    case TAB_LIST:
                        tab.setIcon(R.drawable.ic_list_unselected);
                        break;
                    case TAB_RECORD:
                        tab.setIcon(R.drawable.ic_record_unselected);
                        break;
                    case TAB_FAVORITE:
                        tab.setIcon(R.drawable.ic_favorite_unselected);
                        break;
                }

                // pause playback when scrolling to another tab
                Fragment fragment = getTabFragment(currentTab);
                if (fragment != null && fragment instanceof RecordListFragment) {
                    ((RecordListFragment) fragment).pausePlayback();
                }

                currentTab = position;
                tab = tabLayout.getTabAt(currentTab);
                switch (currentTab) {
                    case TAB_LIST:
                        tab.setIcon(R.drawable.ic_list);
                        break;
                    case TAB_RECORD:
                        tab.setIcon(R.drawable.ic_record);
                        break;
                    case TAB_FAVORITE:
                        tab.setIcon(R.drawable.ic_favorite);
                        break;
                }

                // Search is offered only on the two list tabs.
                searchMenuItem.setVisible(position != TAB_RECORD);
                toolbar.setTitle(tabTitles[position]);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishActionMode();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initDrawer(View view) {
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // The toggle only listens for drawer events; the overridden callbacks add nothing beyond
        // the base behavior.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // All five drawer items share this fragment's onClick, which switches on the view id.
        view.findViewById(R.id.nav_format).setOnClickListener(this);
        view.findViewById(R.id.nav_bitrate).setOnClickListener(this);
        view.findViewById(R.id.nav_timer).setOnClickListener(this);
        view.findViewById(R.id.nav_limited_time).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
        // Starts the promoted-app loading as soon as the drawer's views exist, since the slots it
        // fills live in the drawer.
        loadCrossApps();
    }

    /**
     * Title and search visibility are taken from currentTab, so onCreate must have restored it
     * before this runs.
     */
    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(tabTitles[currentTab]);
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The menu is inflated into the toolbar directly, and clicks go to onMenuItemSelected.
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item);
            }
        });
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        searchMenuItem.setVisible(currentTab != TAB_RECORD);
    }

    /**
     * Returns true only for the three handled ids, so any other item is left unhandled.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        boolean isConsumed = false;
        switch (item.getItemId()) {
            case R.id.action_search:
                // Replaces the main container's content and adds a back-stack entry, so Back
                // returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, new SearchFragment())
                        .addToBackStack(null)
                        .commit();
                isConsumed = true;
                break;
            // Playback on a visible list tab is paused before settings opens over it.
            case R.id.action_setting:
                Fragment fragment = getTabFragment(currentTab);
                if (fragment != null && fragment instanceof RecordListFragment) {
                    ((RecordListFragment) fragment).pausePlayback();
                }

                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim
                        .slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
                // Added rather than replaced, so this fragment stays underneath;
                // MSG_RECORD_STARTED relies on that when it pops the settings screen off the back
                // stack.
                transaction.add(R.id.main_layout, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showAd();
                }
                isConsumed = true;
                break;
            case R.id.action_rate:
                CrossAppsDialog.openMarket(getActivity(), getActivity().getPackageName());
                isConsumed = true;
                break;
        }

        return isConsumed;
    }

    /**
     * Returns null whenever the pager hasn't created that page yet, so every caller checks for
     * null and type before casting.
     */
    private Fragment getTabFragment(int position) {
        if (getChildFragmentManager() == null) {
            return null;
        }
        // Builds the tag FragmentPagerAdapter gives its fragments, pager id plus item id; with the
        // default getItemId the id equals the position, e.g. position 2 gives a tag ending in
        // ":2".
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The checked row comes from the stored format index, defaulting to the first entry when none
     * is stored.
     */
    private void showFormatDialog() {
        final String[] formats = getResources().getStringArray(R.array.list_file_type);
        int currentFormat = prefs.getInt("com.bsoft.keys.PREF_FORMAT", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);
        builder.setSingleChoiceItems(R.array.list_file_type, currentFormat, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Changing format resets both the bitrate index and value to 0, because each
                // format has its own bitrate list and the old index may not exist in the new one;
                // the second apply commits the bitrate keys written on the same editor.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("com.bsoft.keys.PREF_FORMAT", which).apply();
                editor.putInt("com.bsoft.keys.PREF_BITRATE", 0);
                editor.putInt("com.bsoft.keys.PREF_BITRATE_VALUE", 0).apply();
                ToastUtil.showToast(getActivity(), getString(R.string.msg_set_file_type_success) + " "
                        + formats[which], Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        showDialog(builder);
    }

    /**
     * Every settings dialog goes through here so the field always points at the newest one for
     * onPause.
     */
    private void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }
        dialog.show();
    }

    /**
     * The list resource is picked by getBitrateArrayRes from the current format, and the stored
     * bitrate index selects the checked row.
     */
    private void showBitrateDialog(int bitrateArrayRes) {
        final String[] values = getResources().getStringArray(bitrateArrayRes);
        int currentValue = prefs.getInt("com.bsoft.keys.PREF_BITRATE", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);
        builder.setSingleChoiceItems(bitrateArrayRes, currentValue, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = values[which];
                // The numeric value is the first space-separated word of the label, e.g. a label
                // "128 kbps" stores 128; a label not starting with a number would throw here.
                int value = Integer.parseInt(text.split(" ")[0]);
                prefs.edit().putInt("com.bsoft.keys.PREF_BITRATE", which).apply();
                prefs.edit().putInt("com.bsoft.keys.PREF_BITRATE_VALUE", value).apply();
                ToastUtil.showToast(getActivity(), getString(R.string.msg_set_bitrate_success) + " " +
                        value + " kbps", Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        showDialog(builder);
    }

    /**
     * Format index 1 selects the m4a list, 2 the ogg list, and 0 or any other value falls back to
     * the mp3 list.
     */
    public static int getBitrateArrayRes(SharedPreferences prefs) {
        int fileFormat = prefs.getInt("com.bsoft.keys.PREF_FORMAT", 0);
        int bitrateArrayRes = R.array.list_bitrate_mp3;
        switch (fileFormat) {
            case 1:
                bitrateArrayRes = R.array.list_bitrate_m4a;
                break;
            case 2:
                bitrateArrayRes = R.array.list_bitrate_ogg;
                break;
        }
        return bitrateArrayRes;
    }

    /**
     * Shown only when a timer is already stored; the positive button reopens the picker to replace
     * it and the negative one asks before deleting it.
     */
    private void showTimerDialog(String time) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_timer);
        builder.setMessage(getString(R.string.msg_timer) + " " + time);
        builder.setPositiveButton(R.string.edit_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimePicker();
            }
        });
        builder.setNegativeButton(R.string.delete_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDeleteTimerDialog();
            }
        });
        showDialog(builder);
    }

    private void showDeleteTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.confirm_delete_timer));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the scheduled alarm and stores the empty string, which onClick treats as
                // no timer set.
                Alarm.cancelAlarm(getActivity());
                prefs.edit().putString("com.bsoft.keys.TIMER", "").apply();
                ToastUtil.showToast(getActivity(), R.string.delete_timer_success, Toast.LENGTH_LONG);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        showDialog(builder);
    }

    /**
     * Clearing the static handler lets posts from elsewhere see that no screen is listening.
     */
    @Override
    public void onDestroy() {
        uiHandler = null;
        super.onDestroy();
    }

    /**
     * Each item closes the drawer before opening its dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_format:
                drawerLayout.closeDrawers();
                showFormatDialog();
                break;
            case R.id.nav_bitrate:
                drawerLayout.closeDrawers();
                showBitrateDialog(getBitrateArrayRes(prefs));
                break;
            case R.id.nav_timer:
                drawerLayout.closeDrawers();
                // An empty stored string means no timer exists, so the picker opens directly;
                // otherwise the existing time is shown first.
                String timer = prefs.getString("com.bsoft.keys.TIMER", "");
                if ("".equals(timer)) {
                    showTimePicker();
                } else {
                    showTimerDialog(timer);
                }
                break;
            case R.id.nav_limited_time:
                drawerLayout.closeDrawers();
                showLimitedTimeDialog();
                break;
            case R.id.nav_more_app:
                drawerLayout.closeDrawers();
                CrossAppsDialog dialog = new CrossAppsDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "CrsDialogFragment");
                break;
        }
    }

    /**
     * The picker opens at the current hour and minute in 12-hour mode and reports back through
     * onTimeSet.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar
                .HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
        // Shown with the activity's framework fragment manager, not the support one; onPause
        // checks isAdded before dismissing it.
        timePickerDialog.show(getActivity().getFragmentManager(), "timePickerDialog");
    }

    /**
     * The chosen time is placed on today's date with seconds zeroed; a time not after now is
     * rejected with an error toast rather than moved to the next day.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        Calendar now = Calendar.getInstance();
        Calendar setCalendar = Calendar.getInstance();
        setCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        setCalendar.set(Calendar.MINUTE, minute);
        setCalendar.set(Calendar.SECOND, 0);
        if (now.before(setCalendar)) {
            Alarm.setAlarm(getActivity(), setCalendar.getTimeInMillis());
            // Pads single digits with a leading zero, e.g. 9 and 5 become "09:05".
            String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ?
                    "0" + minute : minute);
            prefs.edit().putString("com.bsoft.keys.TIMER", time).apply();
            ToastUtil.showToast(getActivity(), getString(R.string.msg_timer_success) + " " +
                    time, Toast.LENGTH_SHORT);
        } else {
            ToastUtil.showToast(getActivity(), R.string.msg_timer_error, Toast.LENGTH_LONG);
        }
    }

    /**
     * The time limit is stored in seconds and edited in whole minutes from 0 to 300, where 0 means
     * unlimited.
     */
    private void showLimitedTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .AppCompatAlertDialogStyle);
        builder.setTitle(R.string.limited_time);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_limited_time, null);
        final TextView limitedText = (TextView) view.findViewById(R.id.text_limited_time);
        final SeekBar bar = (SeekBar) view.findViewById(R.id.seek_bar_duration);
        // Converts the stored seconds back to minutes, e.g. a stored 5400 shows as 90; missing
        // values read as 0, unlimited.
        int current = prefs.getInt("com.bsoft.keys.PREF_LIMITED_TIME", 0) / 60;
        if (current == 0) {
            limitedText.setText(R.string.unlimited);
        } else {
            limitedText.setText(current + " " + getString(R.string.minute));
        }
        bar.setMax(300);
        bar.setProgress(current);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    limitedText.setText(R.string.unlimited);
                } else {
                    limitedText.setText(progress + " " + getString(R.string.minute));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The plus and minus buttons step the slider by one minute within 0 to 300 and update the
        // label directly instead of waiting for the slider listener.
        view.findViewById(R.id.btn_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = bar.getProgress();
                if (current < 300) {
                    current++;
                    bar.setProgress(current);
                    limitedText.setText(current + " " + getString(R.string.minute));
                }
            }
        });
        view.findViewById(R.id.btn_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = bar.getProgress();
                if (current > 0) {
                    current--;
                    bar.setProgress(current);
                    if (current == 0) {
                        limitedText.setText(R.string.unlimited);
                    } else {
                        limitedText.setText(current + " " + getString(R.string.minute));
                    }
                }
            }
        });

        builder.setView(view);

        // Both branches store minutes times 60, so choosing 0 clears the limit; only the toast
        // differs.
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int current = bar.getProgress();
                if (current > 0) {
                    prefs.edit().putInt("com.bsoft.keys.PREF_LIMITED_TIME", current * 60).apply();
                    ToastUtil.showToast(getActivity(), getString(R.string.msg_limited_time) + " " +
                            current + " " + getString(R.string.minute), Toast.LENGTH_SHORT);
                } else {
                    prefs.edit().putInt("com.bsoft.keys.PREF_LIMITED_TIME", current * 60).apply();
                    ToastUtil.showToast(getActivity(), R.string.msg_limited_time_zero, Toast.LENGTH_SHORT);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), null);

        showDialog(builder);
    }

    /**
     * Renders the cached list first, only when the file exists and the network is up, then always
     * starts the network loader, whose result fills the slots and replaces the cache; any
     * unreadable line drops the whole cached list.
     */
    private void loadCrossApps() {
        File file = new File(getActivity().getFilesDir(), moreAppFileName);
        if (file.exists() && AppUtils.isNetworkAvailable(getActivity())) {
            try (FileInputStream fis = getActivity().openFileInput(moreAppFileName)) {
                List<PromoApp> apps = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject json = new JSONObject(line);
                    PromoApp promoApp = new PromoApp();
                    promoApp.priority = json.getInt("prio");
                    promoApp.title = json.getString("title");
                    promoApp.packageId = json.getString("id");
                    promoApp.iconUrl = json.getString("icon_url");
                    apps.add(promoApp);
                }
                showCrossApps(apps);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // load in background then deliver data to UI later
        new CrossAppsLoader(this).execute();
    }

    /**
     * Fills at most the four drawer slots, skipping any slot already visible so cached entries
     * shown first are not redrawn; apps must have no more than four entries, which the loader's
     * cap and the saved cache keep.
     */
    private void renderCrossApps(final List<PromoApp> apps, boolean needSave) {
        View[] views = new View[4];
        ImageView[] icons = new ImageView[4];
        TextView[] titles = new TextView[4];

        if (getView() != null) {
            final View rootView = getView();
            views[0] = rootView.findViewById(R.id.app_1);
            views[1] = rootView.findViewById(R.id.app_2);
            views[2] = rootView.findViewById(R.id.app_3);
            views[3] = rootView.findViewById(R.id.app_4);
            icons[0] = (ImageView) rootView.findViewById(R.id.ic_app_1);
            icons[1] = (ImageView) rootView.findViewById(R.id.ic_app_2);
            icons[2] = (ImageView) rootView.findViewById(R.id.ic_app_3);
            icons[3] = (ImageView) rootView.findViewById(R.id.ic_app_4);
            titles[0] = (TextView) rootView.findViewById(R.id.title_app_1);
            titles[1] = (TextView) rootView.findViewById(R.id.title_app_2);
            titles[2] = (TextView) rootView.findViewById(R.id.title_app_3);
            titles[3] = (TextView) rootView.findViewById(R.id.title_app_4);
            for (int i = 0; i < apps.size(); i++) {
                // A slot becomes visible only once it has been filled, so its visibility marks it
                // as taken.
                if (views[i].getVisibility() != View.VISIBLE) {
                    final PromoApp app = apps.get(i);
                    Glide.with(getContext()).load(app.iconUrl).into(icons[i]);
                    titles[i].setText(app.title);
                    views[i].setVisibility(View.VISIBLE);
                    views[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrossAppsDialog.openMarket(getActivity(), app.packageId);
                        }
                    });
                }
            }
        }
        // Cached lists are never written back, which matters because their entries carry no raw
        // JSON line.
        if (!needSave) {
            return;
        }
        // An empty network result leaves the existing cache file as it was.
        if (!apps.isEmpty()) {
            try {
                FileOutputStream fos = getActivity().openFileOutput(
                        moreAppFileName, android.content.Context.MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(fos);
                // Joins the raw lines with newlines and no trailing newline, e.g. two apps become
                // "line1\nline2", the one-object-per-line form loadCrossApps reads back.
                String text = "";
                for (int i = 0; i < apps.size(); i++) {
                    if (i == apps.size() - 1) {
                        text += apps.get(i).rawJson;
                    } else {
                        text += apps.get(i).rawJson + "\n";
                    }
                }
                writer.write(text);
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Renders without saving, for lists that came from the cache.
     */
    private void showCrossApps(List<PromoApp> apps) {
        renderCrossApps(apps, false);
    }

    /**
     * Static with a weak reference so the running task doesn't hold the fragment in memory; both
     * the fetch and the delivery give up quietly if it has been collected.
     */
    private static class CrossAppsLoader extends
            AsyncTask<Void, Void, List<PromoApp>> {

        private WeakReference<HomeFragment> fragmentRef;

        CrossAppsLoader(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<PromoApp> doInBackground(Void... params) {
            return fetchCrossApps(params);
        }

        @Override
        protected void onPostExecute(List<PromoApp> promoApps) {
            deliverCrossApps(promoApps);
        }

        /**
         * Returns an empty list when the fragment or activity is gone or the network is down, and
         * the fetch is never attempted.
         */
        protected List<PromoApp> fetchCrossApps(Void... params) {
            HomeFragment fragment = fragmentRef.get();
            List<PromoApp> apps = new ArrayList<>();
            if (fragment == null || fragment.getActivity() == null || !AppUtils
                    .isNetworkAvailable(fragment.getActivity())) {
                return apps;
            }
            try {
                URL url = new URL("https://promo.example/apps/cross_apps.txt");
                URLConnection connection = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection
                        .getInputStream()));
                String line;
                int placeCount;
                List<PromoApp> promoApps = new ArrayList<>();
                // Each line is parsed on its own; a malformed line is logged and skipped so the
                // rest still load, and only apps that aren't this package and aren't installed are
                // kept.
                while ((line = reader.readLine()) != null) {
                    try {
                        JSONObject json = new JSONObject(line);
                        PromoApp promoApp = new PromoApp();
                        promoApp.rawJson = line;
                        promoApp.priority = json.getInt("prio");
                        promoApp.title = json.getString("title");
                        promoApp.packageId = json.getString("id");
                        promoApp.iconUrl = json.getString("icon_url");
                        if (!promoApp.packageId.equalsIgnoreCase(fragment.getActivity()
                                .getPackageName())
                                && !CrossAppsDialog.isPackageInstalled(promoApp.packageId, fragment.getActivity())) {
                            // add those apps that are not installed
                            promoApps.add(promoApp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                reader.close();
                // Sorts by priority, highest first, e.g. priorities 2, 7 and 5 become 7, 5, 2,
                // then keeps at most the first four to match the drawer's slots.
                if (!promoApps.isEmpty()) {
                    // sort by priority
                    Collections.sort(promoApps, new Comparator<PromoApp>() {
                        @Override
                        public int compare(PromoApp lhs, PromoApp rhs) {
                            return rhs.priority - lhs.priority;
                        }
                    });
                    placeCount = promoApps.size() >= 4 ? 4 : promoApps.size();
                    for (int i = 0; i < placeCount; i++) {
                        apps.add(promoApps.get(i));
                    }
                }
            } catch (Exception e) {
                // A connection or read failure yields an empty list because apps is filled only
                // after the sort.
                AppLog.logError(e.toString());
            }
            return apps;
        }

        /**
         * Runs on the main thread after the fetch and saves the result, which lets the next launch
         * show it from the cache.
         */
        protected void deliverCrossApps(List<PromoApp> apps) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().renderCrossApps(apps, true);
            }
        }

    }

    /**
     * The pager calls getItem only when a page has no fragment yet; later lookups go through
     * getTabFragment's tags.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_LIST:
                    fragment = RecordListFragment.newInstance(RecordListFragment.MODE_ALL);
                    break;
                case TAB_RECORD:
                    fragment = RecordingFragment.newInstance();
                    break;
                case TAB_FAVORITE:
                    fragment = RecordListFragment.newInstance(RecordListFragment.MODE_FAVORITES);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the tab constants; initTabs relies on exactly these three
            // tabs existing.
            return 3;
        }

    }

    /**
     * Filled from one JSON line with prio, title, id and icon_url; rawJson is set only by the
     * network loader and is what gets saved.
     */
    static class PromoApp {

        public String title;

        public String packageId;

        /**
         * Higher values sort earlier in the loader's list.
         */
        int priority;

        String iconUrl;

        String rawJson;

    }

    /**
     * Exposed so the activity and uiHandler can lock or unlock the drawer as recording starts or
     * stops.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Only list tabs have records to select. The return value says whether all are now selected.
     */
    public boolean toggleSelectAll() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof RecordListFragment) {
            return ((RecordListFragment) fragment).toggleSelectAll();
        }
        return false;
    }

    /**
     * Clears both list tabs, not just the visible one, so no selection is left on a tab that isn't
     * showing.
     */
    public void clearSelections() {
        // Clear all selections on list tab
        Fragment listFragment = getTabFragment(TAB_LIST);
        if (listFragment != null && listFragment instanceof RecordListFragment) {
            ((RecordListFragment) listFragment).clearSelection();
        }

        // Clear all selections on favorite tab
        Fragment favoriteFragment = getTabFragment(TAB_FAVORITE);
        if (favoriteFragment != null && favoriteFragment instanceof RecordListFragment) {
            ((RecordListFragment) favoriteFragment).clearSelection();
        }
    }

    /**
     * Acts only on the tab currently showing; nothing happens on the recorder tab.
     */
    public void deleteSelectedRecords() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof RecordListFragment) {
            ((RecordListFragment) fragment).deleteSelectedRecords();
        }
    }

    /**
     * Returns true only when the start drawer was open and has now been closed, so a caller can
     * treat the back event as handled.
     */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }
}
