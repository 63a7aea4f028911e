/*
 * Shows a dialog grid of up to nine other apps and opens the store page of any app that is tapped.
 * The list is read one JSON object per line from a cached list file or, failing that, a bundled
 * raw resource. When the view is created, an AppsLoader parses, filters, sorts and trims the list
 * on a pool thread. It then hands the list to the dialog, which copies it into the list the
 * AppAdapter shares and starts downloadAppList to refresh the cache for later openings. The yes
 * button dismisses the dialog and calls the OnConfirmListener; the no button only dismisses it.
 */
package com.lanvitec.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class CrossAppsDialog extends AppCompatDialogFragment {
    /**
     * Exclusive upper bound for the number put in place of each x-x-x marker in a list line, so
     * the values run from 0 to 1999.
     */
    private static final int RANDOM_BOUND = 2000;
    /**
     * Cap applied by limitApps after sorting, so only the nine highest priorities are kept.
     */
    private static final int MAX_APPS = 9;
    private OnConfirmListener listener;
    /**
     * The same list object that the adapter and the click handler read, so it is cleared and
     * refilled in place rather than replaced; it is null until onViewCreated runs.
     */
    private List<AppInfo> apps = null;
    private GridView gridView = null;
    private AppAdapter adapter = null;
    /**
     * Static and reseeded from the clock in each onCreate; the loader reads it on its background
     * thread, and onCreate always runs before onViewCreated starts that loader.
     */
    private static Random random = null;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public CrossAppsDialog() {

    }

    /**
     * Returns this so a caller can chain it onto the constructor; the listener is called only from
     * the yes button, after dismiss.
     */
    public CrossAppsDialog setListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 lets the fragment pick the theme that matches the no-title style.
        setStyle(STYLE_NO_TITLE, 0);

        random = new Random(System.currentTimeMillis());
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_crs_apps_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) view.findViewById(R.id.grid_view);
        apps = new ArrayList<>();
        adapter = new AppAdapter(getActivity(), apps);
        // A position maps straight into apps because the adapter draws that same list in the same
        // order.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo app = apps.get(position);
                openMarket(getContext(), app.packageName);
            }
        });
        gridView.setAdapter(adapter);

        // The loader runs on AsyncTask's thread pool rather than the serial default executor; its
        // callback runs on the main thread, where the shared list is changed and the adapter is
        // notified.
        AppsLoader loader = new AppsLoader(new AppsLoader.OnAppsLoadedListener() {
            @Override
            public void onAppsLoaded(List<AppInfo> newApps) {
                // Clearing and adding in place keeps the adapter's reference valid, and
                // notifyDataSetChanged then redraws the grid.
                apps.clear();
                apps.addAll(newApps);
                adapter.notifyDataSetChanged();

                // A fresh copy is fetched only after the current one has been read, so the new
                // list appears on a later opening, not this one.
                downloadAppList(getContext());
            }
        }, getActivity());
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"loc666666666screen"});

        getView().findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then calls back; with no listener set, the button only closes
                // the dialog.
                dismiss();

                if (listener != null) {
                    listener.onConfirm();
                }

            }
        });
        getView().findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The message view is hidden for a cancelable dialog and shown only when
        // setCancelable(false) was called before the view was created, as the activity's exit flow
        // does.
        if (isCancelable()) {
            getView().findViewById(R.id.text_msg).setVisibility(View.GONE);
        }
    }

    public static void openMarket(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + pkg));
        context.startActivity(intent);
    }

    /**
     * Asks the PackageManager for the package's info and treats NameNotFoundException as not
     * installed; the GET_ACTIVITIES flag only widens the returned info, which is discarded.
     */
    public static boolean isPackageInstalled(String pkgname, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * One parsed list entry; priority defaults to 0, but every entry that is kept has it set from
     * prio.
     */
    private static class AppInfo {
        public int priority = 0;
        public String title;
        public String iconUrl;
        public String packageName;
        public String subtitle;
    }

    /**
     * Works on the dialog's own list object, not a copy, so changes appear after
     * notifyDataSetChanged.
     */
    private static class AppAdapter extends BaseAdapter {
        private List<AppInfo> apps = null;
        private Context context = null;
        public AppAdapter(Context context, List<AppInfo> apps) {
            this.context = context;
            this.apps = apps;
        }
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views carry their ViewHolder as a tag, so the child lookups run only when a
            // new item view is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lib_crs_app_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo app = apps.get(position);
            holder.name.setText(app.title);

            // Glide loads the icon asynchronously; the default drawable shows while loading and
            // stays if the URL fails.
            Glide.with(context)
                    .load(app.iconUrl)
                    .placeholder(R.drawable.lib_crs_default_app)
                    .error(R.drawable.lib_crs_default_app)
                    .into(holder.icon);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }

    /**
     * Raw AsyncTask whose work is loadApps and whose delivery ignores the returned value, passing
     * its own apps field instead.
     */
    private static class AppsLoader extends AsyncTask {
        public interface OnAppsLoadedListener {
            void onAppsLoaded(List<AppInfo> apps);
        }

        OnAppsLoadedListener listener;
        Context context;
        /**
         * Filled on the background thread and read by the listener only after onPostExecute, on
         * the main thread.
         */
        List<AppInfo> apps = new ArrayList<>();
        private static final String KEY = "YOUR_KEY";
        public static final String LIST_URL = "http://crossapps.example/lists/cross_apps.txt";
        private String giftCodeUrl = "http://crossapps.example:8998/ws/giftcode";
        /**
         * Taken from the context in the constructor so that the host app never lists itself.
         */
        String ownPackage = "";

        @Override
        protected Object doInBackground(Object... params) {
            // The cast succeeds because the dialog passes a String array as the varargs array.
            return loadApps((String[])params);
        }

        @Override
        public void onPostExecute(Object result) {
            // loadApps always returns null, so result is null here; the list that is delivered
            // comes from the apps field.
            deliverResult((String) result);
        }

        public AppsLoader(OnAppsLoadedListener listener, Context context) {
            this.listener = listener;
            this.context = context;
            this.ownPackage = context.getPackageName();
        }

        /**
         * Looks up a string resource by name in the host app's package; an unknown name gives id
         * 0, and getString then throws, which the caller catches so the JSON title is kept.
         */
        private static String getStringByName(Context context, String aString) {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            return context.getString(resId);
        }

        /**
         * Each line must be a complete JSON object with prio, title, id, icon_url, res_id and
         * is_live; a line that fails to parse or lacks a key is skipped by the inner catch, and
         * the following lines are still read.
         */
        protected String loadApps(String... params) {
            BufferedReader reader = null;
            try {
                // a cached copy of the remote list wins over the bundled one
                File f = new File(context.getCacheDir(), "cross_apps.txt.replace");
                if (f.exists()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                } else {
                    InputStream raw = context.getResources().openRawResource(R.raw.cross_apps_txt_replace);
                    reader = new BufferedReader(new InputStreamReader(raw));
                }

                String line = null;

                while ((line = reader.readLine()) != null) {
                    try {
                        // Every x-x-x in the line becomes one random number from 0 to 1999 before
                        // parsing, and all markers on that line get the same number, because the
                        // replacement is computed once.
                        line = line.replaceAll("x-x-x", "" + random.nextInt(RANDOM_BOUND));
                        JSONObject object = new JSONObject(line);
                        AppInfo app = new AppInfo();
                        app.priority = object.getInt("prio");
                        app.title = object.getString("title");
                        app.packageName = object.getString("id");
                        app.iconUrl = object.getString("icon_url");
                        String resId = object.getString("res_id");
                        int isLive = object.getInt("is_live");

                        // Entries with is_live 0 are dropped; any other value keeps them.
                        if (isLive  == 0) {
                            continue;
                        }

                        try {
                            // The localized string named by res_id replaces the JSON title when
                            // that resource exists.
                            app.title = getStringByName(context, resId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        // The host app and apps already installed are left out; the package
                        // comparison ignores case.
                        if (!app.packageName.equalsIgnoreCase(ownPackage)) {
                            if (!isPackageInstalled(app.packageName, context))
                                apps.add(app);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Sorting comes before trimming, so the cap keeps the highest priorities rather
                // than the first lines of the file.
                sortByPriority(apps);

                limitApps();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Copies, clears and refills apps with at most MAX_APPS entries in sorted order; for 12
         * loaded entries the first 9 are kept, and an empty list stays empty.
         */
        private void limitApps() {
            List<AppInfo> temp = new ArrayList<>();
            temp.addAll(apps);
            apps.clear();

            AppInfo app = null;

            for (int i = 0; i < temp.size(); i++) {
                app = temp.get(i);

                apps.add(app);
                if (apps.size() >= MAX_APPS) {
                    break;
                }
            }
        }

        /**
         * Sorts by priority, highest first: for priorities 5 and 3, compare returns 3 - 5 = -2, so
         * the priority 5 entry comes first; Collections.sort is stable, so equal priorities keep
         * file order.
         */
        private void sortByPriority(List<AppInfo> apps) {
            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    return comparePriority(lhs, rhs);
                }

                public int comparePriority(AppInfo o1, AppInfo o2)
                {
                    return o2.priority - o1.priority;
                }
            });
        }

        /**
         * Runs on the main thread from onPostExecute; without a listener the parsed list is
         * dropped.
         */
        public void deliverResult(String result) {
            if (listener != null) {
                listener.onAppsLoaded(apps);
            }
        }
    }

    /**
     * Starts a new background thread on every call, fetches the remote list and writes it to the
     * cache file that loadApps prefers; errors are printed, and the existing cache then stays in
     * place.
     */
    public static void  downloadAppList(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://crossapps.example/lists/cross_apps.txt.replace.v2");
                    URLConnection conn = url.openConnection();
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    String line;
                    // Written beside the cached list, which it replaces only once whole, so neither
                    // a broken download nor a load during one reads a part of a list
                    File part = new File(context.getCacheDir(), "cross_apps.txt.replace.part");
                    FileOutputStream fos = new FileOutputStream(part);
                    try {
                        // readLine strips line terminators, so one is written back after each line
                        // to keep the file at one JSON object per line for loadApps.
                        while ((line = br.readLine()) != null) {
                            fos.write(line.getBytes());
                            // System.lineSeparator exists only from API level 19, so older devices
                            // write a plain newline.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                fos.write(System.lineSeparator().getBytes());
                            } else {
                                fos.write("\n".getBytes());
                            }
                        }
                        fos.flush();
                    } finally {
                        // Both streams are closed even when reading fails; the rename below is
                        // then skipped, because the exception passes to the outer catch.
                        fos.close();
                        br.close();
                    }
                    part.renameTo(new File(context.getCacheDir(), "cross_apps.txt.replace"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
