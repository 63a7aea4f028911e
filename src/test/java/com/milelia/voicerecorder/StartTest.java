/*
 * Checks the first screen after launch: the first-run preferences and .nomedia file, the toolbar,
 * and three tabs with the record tab selected. It also checks that moving to the favourites tab
 * swaps icons, changes the title and shows search.
 */
package com.milelia.voicerecorder;

import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.util.AppUtils;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppSandbox {

    /**
     * The drawable resource id that the tab's icon was created from, read through Robolectric's
     * shadow.
     */
    private int iconOf(TabLayout tabs, int position) {
        return shadowOf(tabs.getTabAt(position).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startOpensHomeWithThreeTabsOnTheRecordTab() throws Exception {
        MainActivity activity = startApp();

        SharedPreferences prefs = AppUtils.getPreferences(app);
        // The default here is true, so false shows that the first launch wrote the flag.
        assertFalse(prefs.getBoolean("com.bsoft.keys.FIRST_LAUNCH", true));
        // The first launch stores sort mode 2.
        assertEquals(2, prefs.getInt("com.bsoft.keys.PREF_SORT", 0));
        // The record folder gets a .nomedia file.
        assertTrue(new File(AppUtils.getRecordDirectory(app), ".nomedia").exists());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        // Index 1, the record tab, is selected; its selected icon is shown while the other two
        // show unselected icons.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(R.drawable.ic_list_unselected, iconOf(tabs, 0));
        assertEquals(R.drawable.ic_record, iconOf(tabs, 1));
        assertEquals(R.drawable.ic_favorite_unselected, iconOf(tabs, 2));
        // The ad view is gone on start.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The format menu item sits two levels below the DrawerLayout.
        assertEquals(drawer, activity.findViewById(R.id.nav_format).getParent().getParent());
    }

    @Test
    public void changingTabSwapsIconsTitleAndSearch() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Idling lets the page-change handling update the icons and toolbar before the checks.
        idle();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(R.drawable.ic_record_unselected, iconOf(tabs, 1));
        assertEquals(R.drawable.ic_favorite, iconOf(tabs, 2));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.menu_nav_fav), toolbar.getTitle());
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isVisible());
    }
}
