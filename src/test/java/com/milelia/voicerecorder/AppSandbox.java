/*
 * Base class for Robolectric tests. Before each test it resets the statics a new process would
 * start with. Its helpers start MainActivity, drain or advance the main looper, replay started
 * services, seed records into the record folder and RecordDatabase, and find the home fragment and
 * its list tabs. waitUntil mixes looper steps with real sleeps so worker threads, such as the
 * recording encoder, can finish.
 */
package com.milelia.voicerecorder;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.fragment.HomeFragment;
import com.milelia.voicerecorder.fragment.RecordListFragment;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.service.DriveDownloadService;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.RecordDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a freshly started app: the app's statics are put back as a new process has
 * them, records go into the app's own record folder and RecordDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSandbox {
    protected Application app;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton by reflection makes the next getInstance build a database for
        // this test's application.
        ReflectionHelpers.setStaticField(RecordDatabase.class, "_instance", null);
        // These statics live in the JVM across tests, so each is put back to its launch value
        // here.
        RecordService.isRecording = false;
        HomeFragment.uiHandler = null;
        MainActivity.lockState = MainActivity.STATE_UNLOCKED;
        MainActivity.sessionActive = true;
        DriveDownloadService.pendingDownloads.clear();
    }

    protected MainActivity startApp() throws Exception {
        // setup drives create, start, resume and visible; the idle that follows drains the work
        // they post.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the main looper, its clock and the app's background threads run until done holds. */
    protected void waitUntil(Callable<Boolean> done) throws Exception {
        // A 30-second real-time cap; each pass also moves the looper clock 20 ms, so delayed posts
        // like the recording ticker fire.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Real sleep so background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Runs the service intent that the app started last, as the system would. */
    protected <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
        Intent intent;
        // Skips earlier started intents for other services; if none matches, the queue runs out
        // and the null intent throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // Flags 0 and start id 1 are handed to onStartCommand.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    protected RecordItem addRecord(String title, long createdAt, boolean favorite) throws Exception {
        File file = new File(AppUtils.getRecordDirectory(app), title);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, matching the size stored in the row.
            out.write(new byte[2048]);
        }
        RecordItem item = new RecordItem();
        item.setTitle(title);
        item.setPath(file.getPath());
        // 65000 ms, which formatTime shows as 01:05.
        item.setDuration(65000);
        item.setSize(2048);
        item.setCreatedAt(createdAt);
        item.setFavorite(favorite);
        RecordDatabase.getInstance(app).insertRecord(item);
        // Returns the row read back as the latest, which assumes the new row sorts last.
        return RecordDatabase.getInstance(app).getLatestRecord();
    }

    protected HomeFragment home(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return (HomeFragment) fragment;
            }
        }
        // Null when no HomeFragment is attached.
        return null;
    }

    /** The list tab's fragment (0 all, 2 favorites) once its records are loaded. */
    protected RecordListFragment listTab(MainActivity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        Fragment fragment = home(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        RecyclerView list = fragment.getView().findViewById(R.id.rv_record);
        // The adapter is set only once the tab has loaded its records.
        waitUntil(() -> list.getAdapter() != null);
        return (RecordListFragment) fragment;
    }
}
