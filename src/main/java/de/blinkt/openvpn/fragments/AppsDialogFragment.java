/*
 * Shows a dialog that lists apps read from a remote text file. Tapping an app launches it if it is
 * installed, and otherwise offers to open its store page. onCreateDialog binds mAppList to the
 * list view through AppsListAdapter and then starts GetAppsList. That task reads the lines into
 * its own mRows on a worker thread, and onPostExecute appends them to mAppList and refreshes the
 * adapter. Clicks check the package with isPackageInstalled, then either start its launch intent
 * or ask before calling openAppStore.
 */
package de.blinkt.openvpn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.Utils;
import de.blinkt.openvpn.utils.WaitDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppsDialogFragment extends DialogFragment {

    private ListView mListview;
    public AppsListAdapter adapter;

    private String apps_url = "https://apps.example/VPN/apps.txt";
    public ArrayList<App> mAppList;
    private PackageManager pm;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // must be before setContentView
        dialog.setContentView(R.layout.fragment_apps_dialog);
        // The window takes 90% of each screen dimension; for a width of 1080 that is 1080 - 108 =
        // 972.
        dialog.getWindow().setLayout(Utils.DEVICE_WIDTH - Utils.DEVICE_WIDTH / 10, Utils.DEVICE_HEIGHT - Utils.DEVICE_HEIGHT / 10);

        // The adapter keeps this same list object, so rows added to mAppList later appear once
        // notifyDataSetChanged is called.
        mAppList = new ArrayList<>();

        mListview = (ListView)dialog.findViewById(R.id.listView);
        pm = getActivity().getPackageManager();
        pm.getInstalledApplications(0);
        adapter = new AppsListAdapter(getActivity(), mAppList);
        mListview.setAdapter(adapter);

        // Starts only after the adapter is set, so the list shows empty until the task's
        // onPostExecute fills it.
        new GetAppsList().execute();

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The position indexes mAppList directly, which matches the rows on screen because
                // the adapter shows that same list.
                if(isPackageInstalled(mAppList.get(position).mPackage, getActivity()))
                {
                    try {
                        // Any exception while starting, such as for a package with no launch
                        // intent, ends in the toast below instead of crashing.
                        startActivityForResult(getActivity().getPackageManager().getLaunchIntentForPackage(mAppList.get(position).mPackage), 1);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Sorry, cannot run the application.", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("This app is not on your device but we found it on the playstore");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the final position captured from the outer click, so it opens
                            // the row that was tapped.
                            openAppStore(mAppList.get(position).mPackage);
                        }
                    });
                    builder.show();
                }
            }
        });

        return dialog;
    }

    /**
     * One parsed line of the list. Nothing here sets mLogoDrawable, so rows get their logo from
     * mLogoURL through Picasso.
     */
    private class App {
        public App() {
            mLogoDrawable = null;
        }

        public String mName = "";
        public String mPackage = "";
        public String mLogoURL = "";
        public Drawable mLogoDrawable;
    }

    public class AppsListAdapter extends BaseAdapter {

        /***********  Declare Used Variables *********/
        private Activity activity;
        public List<App> mList;


        /************* AppsListAdapter Constructor *****************/
        public AppsListAdapter(Activity context, List<App> list)
        {
            mList = list;
            activity = context;

        }

        /**
         * Uses the view-holder pattern: a new row view stores its widgets in its tag, and a
         * recycled row reads them back instead of looking them up again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            /********** Declare Inflation Classes/Widgets **********/
            ContentViewHolder holder;

            View v = convertView;

            /***********  Layout inflation as listitem *************/
            if (convertView == null)
            {
                // Inflate new layout
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item, null);
                holder = new ContentViewHolder();
                holder.mImg = (ImageView)v.findViewById(R.id.icon);
                holder.mTxtTitle = (TextView)v.findViewById(R.id.name);
                v.setTag(holder);
            }
            // Recycle existing view
            else
                holder = (ContentViewHolder)v.getTag();

            App app = mList.get(position);
            // A loaded drawable takes priority; otherwise Picasso fetches the logo URL into the
            // recycled ImageView.
            if(app.mLogoDrawable != null) {
                holder.mImg.setImageDrawable(app.mLogoDrawable);
            } else {
                Picasso.with(getActivity()).load(app.mLogoURL).into(holder.mImg);
            }
            holder.mTxtTitle.setText(app.mName);
            return v;
        }
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows instead of failing.
            return mList == null ?  0 : mList.size();
        }
        public Object getItem(int position) {
            return mList.get(position);
        }
        public long getItemId(int position) {
            // The row id is just its position, so ids are not stable when rows change.
            return position;
        }
        /******** Custom viewholder class *******/
        public class ContentViewHolder {
            public ImageView mImg;
            public TextView  mTxtTitle;
        }
    }

    /**
     * Downloads and parses the app list off the main thread. success stays false unless the whole
     * stream is read.
     */
    public class GetAppsList extends AsyncTask<String, String, String> {
        boolean success;
        ArrayList<String> mList;
        ArrayList<App> mRows = new ArrayList<>();
        String url,name;
        Context mContext;



        boolean isShowSpinner,isNotFindLocalFile=false;

        /**
         * Built when the task is constructed, so the task must be created while the fragment still
         * has an activity.
         */
        WaitDialog mSpinner = new WaitDialog(getActivity());

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... f_url)
        {
            try
            {
                // Each line: logo URL;name;package
                BufferedReader in = new BufferedReader(new InputStreamReader(new URL(apps_url).openStream()));
                String str = "";
                while ((str = in.readLine()) != null)
                {
                    // Extract application details
                    App mApp = new App();
                    // Splits each line on ';' into logo URL, name and package; a line with fewer
                    // than three fields, such as a blank one, is skipped. For example, "a;b;c"
                    // gives package "c", name "b" and logo "a".
                    if (str.split(";").length < 3)
                        continue;
                    // Fields after the third are ignored, so "a;b;c;d" still gives package "c".
                    mApp.mPackage = str.split(";")[2];
                    mApp.mName = str.split(";")[1];
                    mApp.mLogoURL = str.split(";")[0];

                    // Kept apart from mAppList on the worker thread; onPostExecute adds them to it
                    // and notifies the adapter.
                    mRows.add(mApp);
                }

                in.close();
                // Reached only after every line is read; an exception partway leaves success
                // false, but rows already read stay in mRows.
                success = true;

            }  catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile=true;
            }

            // The result string is not used by onPostExecute.
            return "ok";
        }
        protected void onPostExecute(String file_url)
        {
            // Runs before the success and isAdded checks, so rows parsed before a failure are
            // still added to the list.
            mAppList.addAll(mRows);
            if (success)
            {
                if (isAdded()) {
                    adapter.notifyDataSetChanged();
                }

            }
            else
            {
                if (isAdded()) {
                    adapter.notifyDataSetChanged();
                    // Only while attached; getActivity is null once the fragment is detached.
                    Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Tries the store app's market: URI first. If no activity handles it, falls back to the https
     * store page. If that fails too, shows a toast.
     */
    public void openAppStore(String id){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+id)));
        }

        catch (ActivityNotFoundException anfe1) {
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id))
                );
            }
            catch (Exception exc2) {
                Toast.makeText(getActivity(), "Please install Google Play or Web browser first", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true unless the lookup throws NameNotFoundException; the GET_SIGNATURES flag only
     * changes what the unused PackageInfo holds.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        boolean found = true;
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
}
