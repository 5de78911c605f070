/*
 * Shows the last day's earthquakes as a list. onCreateView and the refresh menu item build the
 * feed address from the stored minimum magnitude and call isNetworkAvailable, which probes a test
 * page on a background thread and posts 0 or 1 to handler. On 1, handler runs an AsyncTask that
 * downloads the GeoJSON, flattens each feature into a string map in feedsList, and binds that list
 * to a SimpleAdapter whose rows are coloured by magnitude. On 0, it shows a no-connection dialog
 * instead. Tapping a row passes that row's displayed texts to MapActivity, and the AdMob banner
 * follows the fragment's pause, resume and destroy calls.
 */
package com.talletra.earthquakealerts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Parses the GeoJSON feed, gets the info from USGS and places it in a ListView
 */

public class Alerts extends ListFragment {
    // JSON Node names
    private static final String TAG_FEATURES = "features";
    /**
     * The mag, place and time keys are both JSON property names and adapter map keys; lat, lon and
     * depth are only map keys, because those values come from the coordinates array.
     */
    private static final String TAG_MAG = "mag";
    private static final String TAG_PLACE = "place";
    private static final String TAG_TIME = "time";
    private static final String TAG_LON = "lon";
    private static final String TAG_LAT = "lat";
    private static final String TAG_DEPTH = "depth";
    /**
     * Name of the private preferences file from which PREF_MIN_MAG is read.
     */
    public static final String SHARED_PREFS_NAME = "earthquakealertssettings";
    static String descr;
    public String teamName;
    ListAdapter adapter;
    AlertDialog alertDialog;
    /**
     * Static so that MyAlertDialogFragment, a static nested class, can dismiss it; it stays up
     * until the list is bound or the no-connection dialog's OK is pressed.
     */
    static ProgressDialog progressDialog;
    AdRequest adRequest;
    Context con;
    /**
     * Set by handler from the probe result: true when the test page answered within the timeout.
     */
    Boolean online;
    String time, longit, latit, depth, mag, place, DateS,temp;
    URL urli;
    /**
     * Body of the banner endpoint, written on DownloadImageTask's background thread and later read
     * both as a show/hide switch and as the click-through link.
     */
    String html = "";
    private String url;
    SharedPreferences SP;
    private GoogleAnalyticsTracker tracker;
    View view;
    AdView adView;
    /**
     * One map per feed feature, keyed by the TAG_ constants; the adapter is built over this list.
     */
    ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();

    // Loads the AdMob banner once the activity has been created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        adView = (AdView) getView().findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((Activity) getActivity()).setForceThemeApply(true);
        SP = getActivity().getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
        view = inflater.inflate(R.layout.alerts, container, false);
        SupportMapFragment.newInstance(new GoogleMapOptions().zOrderOnTop(true));
        tracker = GoogleAnalyticsTracker.getInstance();

        progressDialog = new ProgressDialog(getActivity());
        CharSequence waitMessage = getString(R.string.loading);
        progressDialog.setMessage(waitMessage + "...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        setHasOptionsMenu(true);

        // Defaults to "2.5" when the preference was never set; the value becomes part of the feed
        // file name, so 4.5 selects the 4.5_day feed.
        String minMag = SP.getString("PREF_MIN_MAG", "2.5");

        url = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/" + minMag + "_day.geojson";
        // feedsList is a field and outlives the view, so it is emptied to keep a recreated view
        // from appending a second copy of the rows.
        feedsList.clear();
        // The probe gets 4000 ms; its verdict reaches handler as message 0 or 1, and only then is
        // the feed fetched.
        isNetworkAvailable(handler, 4000);
        return view;
    }

    /**
     * getIdentifier returns 0 when no drawable with that name exists in this package.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }

    /**
     * First reads the banner endpoint's body into html, then decodes the image at urls[0];
     * onPostExecute uses html to pick the house banner or the AdMob banner.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
        ImageView img;

        public DownloadImageTask(ImageView img) {
            this.img = img;
        }

        protected Drawable doInBackground(String... urls) {
            // Create a new HttpClient and GET request
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet("http://www.quakefeed.example/banner.php");

            // Where we get the HTML web source
            HttpResponse response = null;
            try {
                response = client.execute(request);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                // A failed request leaves response null; the RuntimeException catch covers that
                // case, and html keeps its previous value.
                InputStream inp = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inp));
                StringBuilder str = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    str.append(line);
                }
                inp.close();
                html = str.toString();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }

            String urldisplay = urls[0];
            Drawable banner = null;
            try {
                // Any failure to fetch or decode the image leaves banner null.
                banner = Drawable.createFromStream((InputStream) new URL(urldisplay).getContent(), "src");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return banner;
        }

        protected void onPostExecute(Drawable result) {
            // An empty body or "NO" in any letter case means there is no house banner, so the
            // image is hidden and AdMob fills the space.
            if (html.equals("") || html.toUpperCase().equals("NO")) {
                // if no banner show the admob banner
                img.setVisibility(View.GONE);
                if (adView != null) {
                    adView.loadAd(adRequest);
                } else {
                    // adView can still be null if onActivityCreated has not run yet, so it is
                    // looked up in the inflated view.
                    adView = (AdView) view.findViewById(R.id.adView);
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(result);
                // The house banner stays for 30 s. Each one-second tick re-attaches a listener
                // that logs the click and opens html as a link. onFinish hides the banner and
                // falls back to AdMob.
                new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        img.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (tracker != null) {
                                    tracker.trackEvent("Action", "Ad Banner",
                                            "Ad Banner Click", 0);
                                    tracker.dispatch();
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(html));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivity(intent);
                            }
                        });
                    }

                    public void onFinish() {
                        img.setImageDrawable(null);
                        img.setVisibility(View.GONE);
                        if (adView != null) {
                            adView.loadAd(adRequest);
                        } else {
                            adView = (AdView) view.findViewById(R.id.adView);
                            adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                        }
                    }
                }.start();
            }

        }//onpostexecute
    }

    // options menu item selected
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // a new feed list; the shown adapter keeps the old one until the new adapter is set
                feedsList = new ArrayList<HashMap<String, String>>();
                // The preference is re-read so that a changed minimum magnitude takes effect on
                // refresh without recreating the view.
                String minMag = SP.getString("PREF_MIN_MAG", "2.5");
                url = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/" + minMag + "_day.geojson";
                ((Activity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                // Same probe-then-fetch path as onCreateView; the spinner shown above is cleared
                // once the list is bound.
                isNetworkAvailable(handler, 4000);
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    // handler reference for message which will be passed from started thread
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Any value other than 1, including the 0 sent on timeout, counts as offline.
            if (msg.what != 1) {
                online = false;
                // Runs showDialog through updateRunnable on this handler's own thread.
                handler.post(updateRunnable);
            } else {
                online = true;
                // doInBackground downloads on a worker thread; onPostExecute parses and binds on
                // the UI thread, because views may only be touched there.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected void onPreExecute() {
                        try {
                            ((Activity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    protected JSONObject doInBackground(Void... args) {
                        JSONParser jParser = new JSONParser();
                        return jParser.getJSONFromUrl(url);
                    }

                    @Override
                    protected void onPostExecute(JSONObject json) {
                        try {
                            // Getting JSON Array from URL
                            JSONArray feeds = null;
                            if (json.getJSONArray(TAG_FEATURES) == null) {
                                cancel(true);
                            } else {
                                feeds = json.getJSONArray(TAG_FEATURES);
                            }

                            // A JSONException or null stops parsing at the failing feature. Maps
                            // already added stay in feedsList, and the adapter below is still
                            // built from them.
                            for (int i = 0; i < feeds.length(); i++) {
                                // Storing  JSON item in a Variable

                                JSONObject feed = feeds.getJSONObject(i);
                                JSONObject properties = feed.getJSONObject("properties");
                                place = properties.getString(TAG_PLACE);
                                mag = properties.getString(TAG_MAG);
                                time = properties.getString(TAG_TIME);

                                JSONObject geometry = feed.getJSONObject("geometry");
                                JSONArray coordinates = geometry.getJSONArray("coordinates");
                                // GeoJSON stores coordinates as longitude, latitude, then depth,
                                // so index 0 is longitude.
                                longit = coordinates.getString(0);
                                latit = coordinates.getString(1);
                                depth = coordinates.getString(2);

                                // typecast long to Date
                                long times = Long.valueOf(time);
                                // The feed's time is epoch milliseconds; for example, 60000 is one
                                // minute after 1970-01-01 00:00:00 UTC.
                                Date timeS = new Date(times);
                                // SimpleDateFormat uses the device's default time zone, so the
                                // same quake shows different clock times on devices set to
                                // different zones.
                                Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                // timeS is the Date, formatter is Date format
                                DateS = formatter.format(timeS);

                                // Adding value HashMap key => value

                                HashMap<String, String> map = new HashMap<String, String>();

                                // These keys must match the from array below, or the matching row
                                // views stay blank.
                                map.put(TAG_MAG, mag);
                                map.put(TAG_PLACE, place);
                                map.put(TAG_TIME, DateS);
                                map.put(TAG_LAT, latit);
                                map.put(TAG_LON, longit);
                                map.put(TAG_DEPTH, depth);

                                feedsList.add(map);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // from and to are parallel: the value under from[i] is written into the
                        // view with id to[i].
                        String[] from = {TAG_MAG, TAG_PLACE, TAG_TIME, TAG_LAT, TAG_LON, TAG_DEPTH};
                        // Ids of views in alertsrows
                        int[] to = {R.id.mag, R.id.place, R.id.time, R.id.lat, R.id.lon, R.id.depth};

                        // Instantiating an adapter to store each items
                        // R.layout.alertsrows defines the layout of each item
                        try {
                            // Overrides getView so that each row's text colours and icon follow
                            // its magnitude after SimpleAdapter has filled in the texts.
                            SimpleAdapter adapter = new SimpleAdapter(getActivity(), feedsList, R.layout.alertsrows, from, to) {
                                public View getView(final int position,
                                                    View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    String magStr = ((TextView) v.findViewById(R.id.mag))
                                            .getText().toString();
                                    // The magM label's existing text is read back so it can be set
                                    // again with its new colour.
                                    String magLabel = ((TextView) v.findViewById(R.id.magM))
                                            .getText().toString();
                                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                                    TextView magView = (TextView) v.findViewById(R.id.mag);
                                    TextView magLabelView = (TextView) v.findViewById(R.id.magM);
                                    // Empty becomes "0.0" and a single character such as "3"
                                    // becomes "3.0"; "%.1f" then rounds, so "4.56" becomes "4.6".
                                    if (magStr.equals("")) magStr = "0.0";
                                    if (magStr.length() < 2) {
                                        magStr = magStr + ".0";
                                    }
                                    Double magi = Double.parseDouble(magStr);
                                    magStr = String.format("%.1f", magi);
                                    // Bands: below 2.5 is yellow, 2.5 up to but not including 5 is
                                    // orange, and 5 or more is red. The number text is always
                                    // black.
                                    if (magi < 2.5) {
                                        magView.setTextColor(Color.parseColor("#000000"));
                                        magView.setText(magStr);
                                        magLabelView.setTextColor(Color.parseColor("#FFFC01"));
                                        magLabelView.setText(magLabel);
                                        icon.setImageResource(R.drawable.yellow);

                                    } else if (magi >= 2.5 && magi < 5) {
                                        magView.setTextColor(Color.parseColor("#000000"));
                                        magView.setText(magStr);
                                        magLabelView.setTextColor(Color.parseColor("#FF9C00"));
                                        magLabelView.setText(magLabel);
                                        icon.setImageResource(R.drawable.orange);
                                    } else if (magi >= 5) {
                                        magView.setTextColor(Color.parseColor("#000000"));
                                        magView.setText(magStr);
                                        magLabelView.setTextColor(Color.parseColor("#FF0000"));
                                        magLabelView.setText(magLabel);
                                        icon.setImageResource(R.drawable.red);
                                    }
                                    return v;
                                }
                            };

                            // Updating listview
                            setListAdapter(adapter);

                            // getActivity() is null when the fragment is detached; the empty catch
                            // ignores that and any error from dismissing.
                            try {
                                ((Activity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }

                            // The click handler reads the row's displayed texts, so MapActivity
                            // receives the one-decimal magnitude and the formatted date, not the
                            // raw feed values.
                            ListView lv = getListView();
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    String mg, pl, tm, lat, lon, dpt;

                                    mg = ((TextView) view.findViewById(R.id.mag))
                                            .getText().toString();
                                    pl = ((TextView) view.findViewById(R.id.place))
                                            .getText().toString();
                                    tm = ((TextView) view.findViewById(R.id.time))
                                            .getText().toString();
                                    lat = ((TextView) view.findViewById(R.id.lat))
                                            .getText().toString();
                                    lon = ((TextView) view.findViewById(R.id.lon))
                                            .getText().toString();
                                    dpt = ((TextView) view.findViewById(R.id.depth))
                                            .getText().toString();

                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), MapActivity.class);
                                    intent.putExtra("mag", mg);
                                    intent.putExtra("place", pl);
                                    intent.putExtra("time", tm);
                                    intent.putExtra("lat", lat);
                                    intent.putExtra("lon", lon);
                                    intent.putExtra("depth", dpt);
                                    // CLEAR_TOP reuses an existing MapActivity in the task,
                                    // removing any activities above it, instead of stacking a new
                                    // copy.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                        }


                    }

                }.execute((Void) null);
            }
            if (!online) {
            }
        }
    };

    /**
     * Runs showDialog on the handler's thread.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            showDialog();
        }
    };

    /**
     * No-connection dialog. Its OK button clears the action bar spinner and dismisses the shared
     * progressDialog, which would otherwise stay on screen.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        public static MyAlertDialogFragment newInstance() {
            return new MyAlertDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_dialog_noconnection)
                    .setMessage(R.string.check_internet)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i("Alerts", "Positive click!");
                                    try {
                                        ((Activity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                                    } catch (NullPointerException e) {
                                    }
                                    progressDialog.dismiss();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * The outer thread starts an inner thread that sets responded once the test page returns any
     * HTTP response, whatever its status. The outer thread polls every 100 ms until it sees that
     * or until timeout elapses; at 4000 that is at most 40 sleeps. Its finally block always sends
     * exactly one message, even when interrupted. The inner request may still finish after the
     * timeout, but by then message 0 has been sent.
     */
    public static void isNetworkAvailable(final Handler handler, final int timeout) {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before within the 'timeout' (in milliseconds)

        new Thread() {
            // volatile so the outer thread sees the inner thread's write without further locking.
            private volatile boolean responded = false;

            @Override
            public void run() {
                // set 'responded' to TRUE if the test page can be reached
                new Thread() {
                    @Override
                    public void run() {
                        HttpGet requestForTest = new HttpGet("http://www.quakefeed.example/net.html");
                        DefaultHttpClient client = new DefaultHttpClient();

                        try {
                            client.execute(requestForTest); // can last...
                            responded = true;
                        } catch (Exception e) {
                        } finally {
                            // Shutting down the connection manager frees this one-off client's
                            // connections whether the request succeeded or threw.
                            client.getConnectionManager().shutdown();
                        }
                    }
                }.start();

                try {
                    int waited = 0;
                    // waited grows only after a sleep that still saw no response, so a response
                    // arriving mid-sleep ends the loop with 1.
                    while (!responded && (waited < timeout)) {
                        sleep(100);
                        if (!responded) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                } // do nothing
                finally {
                    if (!responded) {
                        handler.sendEmptyMessage(0);
                    }
                    else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }

    /**
     * Any exception while showing the dialog is swallowed, so no dialog appears in that case.
     */
    void showDialog() {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance();
        try {
            newFragment.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Orders maps by a plain String comparison of the values under key, so "10.0" sorts before
     * "9.0".
     */
    class MapComparator implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparator(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            // TODO: Null checking, both for maps and values
            String firstValue = first.get(key);
            String secondValue = second.get(key);
            return firstValue.compareTo(secondValue);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // progressDialog is static, so it is dismissed here to keep it from outliving this
        // fragment.
        tracker.stopSession();
        progressDialog.dismiss();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onResume() {


        // tracker is assigned in onCreateView; the catch covers a null tracker.
        try {
            tracker.trackPageView("/Alerts");
            tracker.dispatch();
        } catch (NullPointerException e) {
        }
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
