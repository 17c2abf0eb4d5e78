/*
 * Looks up oil-service reset instructions for a vehicle chosen by make, model and year from a
 * local SQLite table, and keeps that table filled from remote update files. onCreate opens the
 * database, wires three cascading spinners and a Find button that queries the table, and starts an
 * update check when the table holds fewer than 10 rows. UpdateCheckTask reads the server's latest
 * update number into a shared field, and its onPostExecute starts UpdateDownloadTask, which
 * applies each numbered file in turn and records progress in shared preferences. The activity also
 * handles ad consent, a banner capped by a static open counter, a rating prompt on back, and an
 * options menu routed through onCreateDialog.
 */
package com.syvemex.oil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ConnectTimeoutException;

public class MainActivity extends AppCompatActivity {
    /**
     * Banner view from the layout; it is removed from its parent once adOpenCount passes
     * maxAdOpens, and destroyed in onDestroy.
     */
    private AdView adView;
    /**
     * Static, so it counts banner opens across activity instances in the process; onDestroy resets
     * it to 0.
     */
    public static int adOpenCount;
    /**
     * With a strict greater-than test the banner survives 6 opens and is removed on the 7th
     * (adOpenCount becomes 7).
     */
    public static int maxAdOpens = 6;

    // General Global Variables
    static SQLiteDatabase database;
    /**
     * Used only to count rows at startup and closed in onDestroy; each query elsewhere opens and
     * closes its own cursor.
     */
    static Cursor cursor;
    ImageButton findButton;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Per-instance guard so MobileAds.initialize runs at most once, although both the consent
     * callback and onCreate may call initAds.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * Kept in a field so the consent-form callback can test canRequestAds after the form closes.
     */
    private ConsentInformation consentInfo;

    // Update and Download
    HttpURLConnection connection;
    /**
     * Written by UpdateCheckTask and read by UpdateDownloadTask, so the check must finish before
     * the download starts.
     */
    private int serverUpdateNumber = 0;
    /**
     * Holds the summary shown after a download, either an error text or "N records added".
     */
    private String statusMessage = "";
    /**
     * Set by UpdateCheckTask only when the stored device number is below serverUpdateNumber;
     * onPostExecute uses it to decide whether to download.
     */
    private boolean updateAvailable = false;
    /**
     * Message toasted when no download follows the check.
     */
    private String updateStatus = "";
    /**
     * Used as both connect and read timeout, in milliseconds, on every connection in both tasks.
     */
    private int timeoutMs = 9000;
    private String reportText = "";

    // Spinner selection
    private String currentMake = "";
    /**
     * Make, model and year currently selected; the spinner listeners set them and the Find button
     * and "More" dialog read them.
     */
    private String currentModel = "";
    private String currentYear = "";

    // Results
    private String resultText = "";

    // Progress Dialog
    private ProgressDialog progressDialog;

    // Array list variables
    static ArrayList<String> models = new ArrayList<>();
    /**
     * Static lists backing the model and year adapters; each listener clears and refills the list
     * before making a new adapter from it.
     */
    static ArrayList<String> years = new ArrayList<>();

    /**
     * Shows the Play services resolution dialog only for missing, outdated or disabled services;
     * any other status, including success, returns without showing anything.
     */
    private void showPlayServicesError() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (status) {
            case ConnectionResult.SERVICE_MISSING: break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: break;
            case ConnectionResult.SERVICE_DISABLED: break;
            default: return;
        }
        GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
    }

    /**
     * Encodes the UTF-8 bytes with Base64 DEFAULT flags, which insert line breaks in long output;
     * decodeBase64 accepts them. Returns the text unchanged if UTF-8 is unsupported.
     */
    private String encodeBase64(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Inverse of encodeBase64, used on the desc column before display; returns the input as-is
     * only in the unsupported-encoding case.
     */
    private String decodeBase64(String text) {
        try {
            byte[] decoded = android.util.Base64.decode(text, android.util.Base64.DEFAULT);
            return new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * getAndSet returns the old value, so only the first caller sees false and reaches initialize.
     */
    private void initAds() {
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
    }

    /**
     * Turns the two-character sequences backslash-n and backslash-t into real newline and tab
     * characters; in the replacement string the escaping backslash is dropped, so a stored "Step
     * 1\nStep 2" becomes two lines.
     */
    private String unescapeText(String text) {
        return text.replaceAll("\\\\n", "\\\n").replaceAll("\\\\t", "\\\t");
    }

    /**
     * Returns false instead of throwing when no app can handle the intent, letting callers try a
     * fallback URI.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Saves the make, then either finishes at once or shows a rating prompt; the prompt needs at
     * least three counted back presses and at least three days since the first recorded one, and
     * stops for good after "Rate Now".
     */
    public void onBackPressed()  {
        // Stored under "current_model" but holds the make; onCreate reads the same key to restore
        // the make spinner.
        prefsEditor.putString("current_model", currentMake);
        prefsEditor.commit();

        if (!prefs.getBoolean("dontshowagain", false)) {
            // Counted on each back press that reaches this branch, not on each app start; once
            // "dontshowagain" is true the count stops changing.
            long currentCount = prefs.getLong("launch_count", 0) + 1;
            prefsEditor.putLong("launch_count", currentCount);
            prefsEditor.commit();

            long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
            // A zero value means no first time has been stored yet, so the current time is saved
            // once and kept for later comparisons.
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                prefsEditor.putLong("date_firstlaunch", dateFirstLaunch);
                prefsEditor.commit();
            }

            // Wait at least n days before opening
            if (currentCount >= 3 && System.currentTimeMillis() >= dateFirstLaunch + (259200000) ) {      // 259200000 = 3 days
                LinearLayout parentLayout = new LinearLayout(MainActivity.this);
                parentLayout.setOrientation(LinearLayout.VERTICAL);
                final Dialog rateDialog = new Dialog(MainActivity.this);
                rateDialog.setTitle("Rate " + getResources().getString(R.string.app_name));

                TextView messageText = new TextView(MainActivity.this);
                messageText.setTextSize(19);
                messageText.setText("Liking our App? Before you go would you mind giving us a review?");
                messageText.setTextColor(Color.parseColor("#000000"));
                // Integer division runs first: a 1080-pixel screen gives 1080 / 10 * 9 = 972
                // pixels.
                messageText.setWidth(getResources().getDisplayMetrics().widthPixels / 10 * 9);
                messageText.setPadding(6, 0, 6, 0);
                parentLayout.addView(messageText);

                Button ratebutton = new Button(MainActivity.this);
                ratebutton.setText("Rate Now");
                ratebutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tries the store app through a market URI first; on
                        // ActivityNotFoundException it falls back to the web page, whose own
                        // failure tryStartActivity ignores.
                        intent.setData(Uri.parse("market://details?id=com.example.oil"));
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.oil"));
                            tryStartActivity(intent);
                        }
                        // Rating ends the prompt for good, and the activity finishes either way.
                        prefsEditor.putBoolean("dontshowagain", true);
                        prefsEditor.commit();
                        rateDialog.dismiss();
                        MainActivity.this.finish();
                    }
                });
                parentLayout.addView(ratebutton);
                Button laterbutton = new Button(MainActivity.this);
                laterbutton.setText("Remind Me Later");
                laterbutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rateDialog.dismiss();
                        // Resets the count so three more counted back presses are needed; the
                        // first-launch time is kept, so the three-day test is already met.
                        prefsEditor.putLong("launch_count", 0);
                        prefsEditor.commit();
                        MainActivity.this.finish();
                    }
                });
                parentLayout.addView(laterbutton);

                rateDialog.setContentView(parentLayout);
                rateDialog.show();
            } else {
                // Conditions not met yet, so back simply closes the activity.
                MainActivity.this.finish();
            }
        } else {
            MainActivity.this.finish();
        }
    }

    /**
     * Order matters here: preferences and the progress dialog must exist before UpdateCheckTask
     * can run, and the database must be open before any spinner listener queries it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // A permit-all policy turns off StrictMode thread checks on the main thread for APIs above
        // 9.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SSL Cert.
        try {
            // Any failure in installing the security provider or setting up the TLSv1.2 context
            // ends in showPlayServicesError, which shows a dialog only for the three service
            // statuses it handles.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );
            sslContext.init( null, null, null );
            sslContext.createSSLEngine();
        }
        catch (GooglePlayServicesRepairableException e) { e.printStackTrace();
            showPlayServicesError();
        }
        catch (GooglePlayServicesNotAvailableException e) { e.printStackTrace();
            showPlayServicesError();
        } catch (NoSuchAlgorithmException e) { e.printStackTrace();
            showPlayServicesError();
        } catch (KeyManagementException e) { e.printStackTrace();
            showPlayServicesError();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();
        progressDialog = new ProgressDialog(this);

        // Create database and table
        database = openOrCreateDatabase("oil.db3", MODE_PRIVATE, null);
        database.beginTransaction();
        database.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT DEFAULT 'en_US');");
        database.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY, make VARCHAR, model VARCHAR, year int, desc BLOB);");
        // CREATE INDEX has no IF NOT EXISTS here, so it throws on every start after the first; the
        // empty catch keeps that from aborting the transaction.
        try { database.execSQL("CREATE INDEX data_index ON data (make, model);");
        } catch (Exception e) {}
        database.setTransactionSuccessful();
        database.endTransaction();

        // Init DB
        cursor = database.rawQuery("SELECT * FROM data", null);
        // A table with fewer than 10 rows (0 on a fresh install) triggers an automatic update
        // check without asking.
        if (cursor.getCount() < 10) new UpdateCheckTask().execute();

        // Get current make from preferences
        currentMake = prefs.getString("current_model", "BMW");

        // Requests consent status asynchronously; when it arrives the form is shown if required,
        // and ads start only once consent allows them.
        final ConsentRequestParameters.Builder consentRequestBuilder = new ConsentRequestParameters.Builder();
        consentRequestBuilder.setTagForUnderAgeOfConsent(false);
        final ConsentRequestParameters consentRequest = consentRequestBuilder.build();
        consentInfo = UserMessagingPlatform.getConsentInformation(MainActivity.this);
        consentInfo.requestConsentInfoUpdate(MainActivity.this, consentRequest,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(MainActivity.this, loadAndShowError -> { if (consentInfo.canRequestAds()) initAds(); });
                },
                formError -> { });

        // Covers consent already gathered in an earlier session, when canRequestAds is true before
        // the async update returns.
        if (consentInfo.canRequestAds()) initAds();

        adView = findViewById(R.id.adView);
        // Removes the banner outright after too many opens; otherwise a fresh ad request is
        // loaded.
        if (adOpenCount > maxAdOpens) {
            if (adView != null) {
                ViewGroup parentGroup = (ViewGroup) adView.getParent();
                parentGroup.removeView(adView);
                parentGroup.invalidate();
            }
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // Each time the ad is opened the shared counter rises, and the banner is removed as soon
        // as it passes the cap, without waiting for the next start.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {}
            public void onAdClosed() {}
            public void onAdOpened() {
                adOpenCount++;
                if (adOpenCount > maxAdOpens && adView != null) {
                    ViewGroup parentGroup = (ViewGroup) adView.getParent();
                    parentGroup.removeView(adView);
                    parentGroup.invalidate();
                }
            }
        });

        // Opens another app's store listing, trying the market URI, then the web page, and
        // toasting only when both fail.
        ImageView image = findViewById(R.id.imageView_mot);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.mot"));
                if (tryStartActivity(intent)) return;
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.mot"));
                if (!tryStartActivity(intent)) {
                    Toast.makeText(MainActivity.this, "Install Google Play App", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Spinner yearSpinner = findViewById(R.id.spinner_year);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only records the year; the lookup itself waits for the Find button.
                currentYear = yearSpinner.getItemAtPosition(pos).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        final Spinner modelSpinner = findViewById(R.id.spinner_model);
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("Range")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Refills the year list with the distinct years stored for the chosen make and
                // model, then replaces the year spinner's adapter.
                currentModel = modelSpinner.getItemAtPosition(pos).toString();
                String yearGet = "SELECT DISTINCT year FROM data where make=? AND model=?";
                years.clear();
                Cursor cursorYear =  database.rawQuery(yearGet, new String[]{currentMake, currentModel});
                cursorYear.moveToFirst();
                // moveToFirst on an empty cursor leaves isAfterLast true, and the count test skips
                // the loop in that case too.
                if (cursorYear.getCount() > 0) {
                    while (!cursorYear.isAfterLast()) {
                        years.add(cursorYear.getString(cursorYear.getColumnIndex("year")).trim());
                        cursorYear.moveToNext();
                    }
                }
                cursorYear.close();
                // A new adapter is built on each selection because the shared years list was just
                // refilled in place.
                ArrayAdapter<String> arrayAdapterYears = new ArrayAdapter<String>(MainActivity.this, R.layout.my_spinner, years) ;
                arrayAdapterYears.setDropDownViewResource(R.layout.my_spinner);
                yearSpinner.setAdapter(arrayAdapterYears);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        final Spinner makerSpinner = findViewById(R.id.Spinner_makers);
        // The adapter draws each row from makerNames and makerImages by position, so the spinner
        // shows the name list in that order.
        makerSpinner.setAdapter(new MakerAdapter(this, R.layout.maker_spin, makerNames));
        // Selects the saved make if it is in the list; with no match the spinner stays on its
        // first item.
        for (int i = 0; i < makerSpinner.getCount(); i++) {
            if (makerSpinner.getItemAtPosition(i).equals(currentMake)) {
                makerSpinner.setSelection(i);
                break;
            }
        }
        makerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("Range")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Changing the make clears both lists before the model query refills them; years
                // stay empty until the model spinner reports a selection from the new list.
                currentMake = makerSpinner.getItemAtPosition(pos).toString();
                models.clear();
                years.clear();
                // One listed make is queried under a different stored name; currentMake keeps the
                // rewritten name, so later lookups, titles, the logo choice and the saved
                // preference all use it.
                if (currentMake.equals("Opel")) currentMake = "Vauxhall";

                // Parameterised query returns each model of this make once; trimmed names become
                // the model spinner's items.
                String modelGet = "SELECT DISTINCT model FROM data where make=?";
                Cursor cursorModel =  database.rawQuery(modelGet, new String[]{currentMake});
                cursorModel.moveToFirst();
                if (cursorModel.getCount() > 0) {
                    while (!cursorModel.isAfterLast()) {
                        models.add(cursorModel.getString(cursorModel.getColumnIndex("model")).trim());
                        cursorModel.moveToNext();
                    }
                }
                cursorModel.close();
                ArrayAdapter<String> arrayAdapterModels = new ArrayAdapter<String>(MainActivity.this, R.layout.my_spinner, models) ;
                arrayAdapterModels.setDropDownViewResource(R.layout.my_spinner);
                modelSpinner.setAdapter(arrayAdapterModels);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        findButton = findViewById(R.id.ButtonFind);
        findButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Range")
            @Override
            public void onClick(View v) {
                // Builds the result text from every row matching make, model and year, then shows
                // it in a dialog with OK and More.
                resultText = "";
                String menuQuery = "SELECT * FROM data where make=? AND model=? AND year=?";
                Cursor results = database.rawQuery(menuQuery, new String[]{currentMake, currentModel, currentYear});
                results.moveToFirst();
                // Zero rows means the selection is incomplete or unknown, handled by the toast
                // cascade below.
                int count = results.getCount();
                if (count > 0) {
                    // The title uses the first matching row only; all rows share its make, model
                    // and year because they are the query keys.
                    String year = results.getString(results.getColumnIndex("year")).trim();
                    String make = results.getString(results.getColumnIndex("make")).trim();
                    String model = results.getString(results.getColumnIndex("model")).trim();
                    String title = "(" + year + ") " + make + " " + model;
                    while (!results.isAfterLast()) {
                        // Each desc is Base64-decoded, has its escapes unescaped, gets each
                        // newline doubled and is trimmed, then wrapped in two newlines on each
                        // side; a row stored with an empty desc adds just those four newline
                        // characters.
                        resultText += "\n\n" + unescapeText(decodeBase64(results.getString(results.getColumnIndex("desc")))).replace("\n", "\n\n").trim() + "\n\n";
                        results.moveToNext();
                    }
                    // A threshold of 10 characters catches rows with empty descs: one or two such
                    // rows give 4 or 8 characters and show the no-information message, while three
                    // give 12 and pass.
                    if (resultText.length() < 10) {
                        resultText = title + "\n\nSorry NO Reset Information available at present.\n\nTry the Update option to ensure you have the latest reset data. New information is added regularly.";
                    } else {
                        resultText = title + resultText;
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setTitle("To Reset Service Warning");
                    alertDialogBuilder.setMessage(resultText);
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // "More" opens a second dialog with a make logo and buttons that share, copy,
                    // text, search or report the same resultText.
                    alertDialogBuilder.setNegativeButton("More", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int screenWidth = getResources().getDisplayMetrics().widthPixels;
                            final Dialog dialogLongPress = new Dialog(MainActivity.this);
                            dialogLongPress.setContentView(R.layout.results_lpress);
                            dialogLongPress.setTitle(currentMake + " " + currentModel  + " " + currentYear);

                            final ImageView dialogImage = dialogLongPress.findViewById(R.id.dialog_image);
                            dialogImage.setImageResource(R.drawable.ic_launcher);

                            // Exact-match tests; a make with no matching line keeps the launcher
                            // icon set just above.
                            if (currentMake.equals("Acura")) dialogImage.setImageResource(R.drawable.make_acura);
                            if (currentMake.equals("Alfa Romeo")) dialogImage.setImageResource(R.drawable.make_alfa);
                            if (currentMake.equals("Audi")) dialogImage.setImageResource(R.drawable.make_audi);
                            if (currentMake.equals("Buick")) dialogImage.setImageResource(R.drawable.make_buick);
                            if (currentMake.equals("BMW")) dialogImage.setImageResource(R.drawable.make_bmw);
                            if (currentMake.equals("Citroen")) dialogImage.setImageResource(R.drawable.make_cit);
                            if (currentMake.equals("Cadillac")) dialogImage.setImageResource(R.drawable.make_cad);
                            if (currentMake.equals("Chevrolet")) dialogImage.setImageResource(R.drawable.make_chev);
                            if (currentMake.equals("Chrysler")) dialogImage.setImageResource(R.drawable.make_chry);
                            if (currentMake.equals("Daewoo")) dialogImage.setImageResource(R.drawable.make_daewoo);
                            if (currentMake.equals("Dodge")) dialogImage.setImageResource(R.drawable.make_dodge);
                            if (currentMake.equals("Daihatsu")) dialogImage.setImageResource(R.drawable.make_dai);
                            if (currentMake.equals("Dacia")) dialogImage.setImageResource(R.drawable.make_dacia);
                            if (currentMake.equals("Eagle")) dialogImage.setImageResource(R.drawable.make_eagle);
                            if (currentMake.equals("Fiat")) dialogImage.setImageResource(R.drawable.make_fiat);
                            if (currentMake.equals("Ford")) dialogImage.setImageResource(R.drawable.make_ford);
                            if (currentMake.equals("GM")) dialogImage.setImageResource(R.drawable.make_gm);
                            if (currentMake.equals("Geo")) dialogImage.setImageResource(R.drawable.make_geo);
                            if (currentMake.equals("GMC")) dialogImage.setImageResource(R.drawable.make_gmc);
                            if (currentMake.equals("Honda")) dialogImage.setImageResource(R.drawable.make_hon);
                            if (currentMake.equals("Hyundai")) dialogImage.setImageResource(R.drawable.make_hyundai);
                            if (currentMake.equals("Hummer")) dialogImage.setImageResource(R.drawable.make_hum);
                            if (currentMake.equals("Infiniti")) dialogImage.setImageResource(R.drawable.make_infiniti);
                            if (currentMake.equals("Isuzu")) dialogImage.setImageResource(R.drawable.make_isuzu);
                            if (currentMake.equals("Jaguar")) dialogImage.setImageResource(R.drawable.make_jag);
                            if (currentMake.equals("Jeep")) dialogImage.setImageResource(R.drawable.make_jeep);
                            if (currentMake.equals("Kia")) dialogImage.setImageResource(R.drawable.make_kia);
                            if (currentMake.equals("Lexus")) dialogImage.setImageResource(R.drawable.make_lexus);
                            if (currentMake.equals("Lada")) dialogImage.setImageResource(R.drawable.make_lada);
                            if (currentMake.equals("Land Rover")) dialogImage.setImageResource(R.drawable.make_lrover);
                            if (currentMake.equals("Lincoln")) dialogImage.setImageResource(R.drawable.make_lincoln);
                            if (currentMake.equals("Mazda")) dialogImage.setImageResource(R.drawable.make_maz);
                            if (currentMake.equals("Mercedes")) dialogImage.setImageResource(R.drawable.make_merc);
                            if (currentMake.equals("Mitsubishi")) dialogImage.setImageResource(R.drawable.make_mit);
                            if (currentMake.equals("Mercury")) dialogImage.setImageResource(R.drawable.make_mercury);
                            if (currentMake.equals("MG")) dialogImage.setImageResource(R.drawable.make_mg);
                            if (currentMake.equals("Mini")) dialogImage.setImageResource(R.drawable.make_mini);
                            if (currentMake.equals("Nissan")) dialogImage.setImageResource(R.drawable.make_nissan);
                            if (currentMake.equals("Oldsmobile")) dialogImage.setImageResource(R.drawable.make_olds);
                            if (currentMake.equals("Opel")) dialogImage.setImageResource(R.drawable.make_opel);
                            if (currentMake.equals("Peugeot")) dialogImage.setImageResource(R.drawable.make_peug);
                            if (currentMake.equals("Pontiac")) dialogImage.setImageResource(R.drawable.make_pontiac);
                            if (currentMake.equals("Plymouth")) dialogImage.setImageResource(R.drawable.make_plymouth);
                            if (currentMake.equals("Porsche")) dialogImage.setImageResource(R.drawable.make_porsche);
                            if (currentMake.equals("Renault")) dialogImage.setImageResource(R.drawable.make_renault);
                            if (currentMake.equals("Rover")) dialogImage.setImageResource(R.drawable.make_rover);
                            if (currentMake.equals("Saab")) dialogImage.setImageResource(R.drawable.make_saab);
                            if (currentMake.equals("Skoda")) dialogImage.setImageResource(R.drawable.make_skoda);
                            if (currentMake.equals("Subaru")) dialogImage.setImageResource(R.drawable.make_sub);
                            if (currentMake.equals("Samsung")) dialogImage.setImageResource(R.drawable.make_samsung);
                            if (currentMake.equals("Saturn")) dialogImage.setImageResource(R.drawable.make_saturn);
                            if (currentMake.equals("Scion")) dialogImage.setImageResource(R.drawable.make_scion);
                            if (currentMake.equals("Smart")) dialogImage.setImageResource(R.drawable.make_smart);
                            if (currentMake.equals("Seat")) dialogImage.setImageResource(R.drawable.make_seat);
                            if (currentMake.equals("Suzuki")) dialogImage.setImageResource(R.drawable.make_suz);
                            if (currentMake.equals("Toyota")) dialogImage.setImageResource(R.drawable.make_toy);
                            if (currentMake.equals("Volvo")) dialogImage.setImageResource(R.drawable.make_volvo);
                            if (currentMake.equals("Vauxhall")) dialogImage.setImageResource(R.drawable.make_vaux);
                            if (currentMake.equals("Volkswagen")) dialogImage.setImageResource(R.drawable.make_vw);

                            final Button buttonShare = dialogLongPress.findViewById(R.id.dbutton1);
                            final Button buttonCopy = dialogLongPress.findViewById(R.id.dbutton2);
                            final Button buttonSms = dialogLongPress.findViewById(R.id.dbutton3);
                            final Button buttonFix = dialogLongPress.findViewById(R.id.dbutton4);
                            final Button buttonReport = dialogLongPress.findViewById(R.id.dbutton5);
                            final Button buttonCancel = dialogLongPress.findViewById(R.id.dbutton6);

                            // Asks for confirmation, then checks connectivity before offering an
                            // email chooser; a missing mail app only shows a toast.
                            buttonReport.setVisibility(View.VISIBLE);
                            buttonReport.setText("Report");
                            buttonReport.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialogLongPress.dismiss();
                                    AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                                    b.setTitle("Report Missing?");
                                    b.setIcon(R.drawable.ic_launcher);
                                    b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) Toast.makeText(getApplicationContext(), "No connection", Toast.LENGTH_SHORT).show();
                                            else {
                                                Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
                                                sendEmail.setType("message/rfc822");
                                                sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL , new String[]{"reports@mail.example"});
                                                sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + "  Missing Reset");
                                                sendEmail.putExtra(android.content.Intent.EXTRA_TEXT   , reportText);
                                                try {
                                                    startActivity(Intent.createChooser(sendEmail, "Send mail..."));
                                                } catch (android.content.ActivityNotFoundException ex) {
                                                    Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                    b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    b.show();
                                }
                            });

                            buttonShare.setVisibility(View.VISIBLE);
                            buttonShare.setText("Share");
                            // Sends the full result text, title included, through the system share
                            // chooser.
                            buttonShare.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialogLongPress.dismiss();
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, resultText);
                                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_name)));
                                }
                            });

                            buttonCopy.setVisibility(View.VISIBLE);
                            buttonCopy.setText("Copy");
                            // Uses the older text ClipboardManager API, which takes plain text
                            // directly.
                            buttonCopy.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialogLongPress.dismiss();
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    clipboard.setText(resultText);
                                    Toast.makeText(MainActivity.this, "Text Copied To Clipboard", Toast.LENGTH_LONG).show();
                                }
                            });

                            // The SMS button is made visible and wired only on devices with a
                            // phone type; otherwise it keeps whatever state the layout gives it.
                            TelephonyManager tMgr = (TelephonyManager)MainActivity.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            if (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                                buttonSms.setVisibility(View.VISIBLE);
                                buttonSms.setText("SMS");
                                buttonSms.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialogLongPress.dismiss();
                                        Uri smsUri = Uri.parse("smsto:");
                                        Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                                        sendSmsIntent.putExtra("sms_body", resultText);
                                        startActivity(sendSmsIntent);
                                    }
                                });
                            }

                            buttonFix.setText("Fix");
                            buttonFix.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialogLongPress.dismiss();
                                    // Builds a web search URL from the selection, each value
                                    // joined by '+', with two sites excluded through search
                                    // operators.
                                    String url = "http://www.google.com/search?q=Oil+Service+Reset+" + currentMake + "+" + currentModel + "+" +currentYear + "+-site:engine-codes.com+-site:obd-codes.com";
                                    Intent query = new Intent(Intent.ACTION_VIEW);
                                    query.setData(Uri.parse(url));
                                    startActivity(query);
                                }
                            });

                            buttonCancel.setText("Cancel");
                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialogLongPress.dismiss();
                                }
                            });

                            dialogLongPress.show();
                            // The size is set after show so the dialog's window is in place; a
                            // 1080-pixel-wide screen gives (1080 / 10) * 9 = 972 pixels.
                            dialogLongPress.getWindow().setLayout((screenWidth / 10) * 9, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    // With no rows, the first missing piece is reported: make under 2 characters,
                    // model empty, year under 4 characters; if all are filled the generic message
                    // is used.
                    if (currentMake.length() < 2) {
                        Toast.makeText(getApplicationContext(), "Select a make first!", Toast.LENGTH_LONG).show();
                    } else if (currentModel.length() < 1) {
                        Toast.makeText(getApplicationContext(), "Select a model first!", Toast.LENGTH_LONG).show();
                    } else if (currentYear.length() < 4) {
                        Toast.makeText(getApplicationContext(), "Select a year first!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Make a selection first!", Toast.LENGTH_LONG).show();
                    }
                }
                // Closed on both branches so every click releases its cursor.
                results.close();
            }
        });
    }

    /**
     * Runs the action for the menu item id passed to showDialog: 4 opens the privacy page, 3
     * composes a report email, 1 asks before an update check, 2 shares the store link.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == 4) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/OilPrivacyPolicy.html"));
            startActivity(myIntent);
        } else if (id == 3) {
            Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
            sendEmail.setType("message/rfc822");
            sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL , new String[]{"reports@mail.example"});
            sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + "  Missing Reset");
            sendEmail.putExtra(android.content.Intent.EXTRA_TEXT   , reportText);
            try {
                startActivity(Intent.createChooser(sendEmail, "Send mail..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == 1) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Fetch Updates?");
            b.setCancelable(true);
            b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    // The update check runs only with a connection; it also rechecks the server
                    // number, so a download starts only when the device is behind.
                    if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) Toast.makeText(getApplicationContext(), "No Internet", Toast.LENGTH_LONG).show();
                    else new UpdateCheckTask().execute();
                }
            });
            b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            b.show();
        } else if (id == 2) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Take a look at this Android App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.oil");
            startActivity(Intent.createChooser(shareIntent, "Pro Reset Service Light"));
        }
        // Returning null means no dialog is managed for the id, so each showDialog call runs the
        // chosen branch again.
        return null;
    }

    /**
     * The ids given here, 1 to 4, are the values onCreateDialog switches on, so they must stay in
     * step.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, 1, "Update");
        menu.add(Menu.NONE, 2, 2, "Share");
        menu.add(Menu.NONE, 3, 3 , "Report");
        menu.add(Menu.NONE, 4, 4 , "Privacy");
        return true;
    }

    public static class NetworkUtil {
        /**
         * True only when an active network exists and reports both available and connected.
         */
        public static boolean isNetworkAvailable(Context ctx) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
        }
    }

    /**
     * Display names for the make spinner; each position pairs with the same position in
     * makerImages, so both arrays must keep the same length and order.
     */
    String[] makerNames = new String[] {"Acura","Alfa Romeo","Audi","BMW","Buick","Cadillac","Chevrolet",
            "Chrysler","Citroen", "Dacia", "Daihatsu", "Dodge", "Fiat","Ford","GMC","Honda","Hummer","Hyundai",
            "Infiniti","Jaguar","Jeep","Kia","Land Rover","Lexus","Lincoln","Mazda","Mercedes","Mercury",
            "MG", "Mini", "Mitsubishi", "Nissan","Oldsmobile","Opel", "Peugeot","Pontiac","Porsche","Renault",
            "Rover","Saab","Saturn","Scion","Seat","Skoda","Smart","Subaru","Suzuki","Toyota","Vauxhall","Volvo","Volkswagen"
    };

    /**
     * Logo resources, index-aligned with makerNames and read by MakerAdapter.getItemView.
     */
    Integer[] makerImages = {
            R.drawable.make_acura,
            R.drawable.make_alfa,
            R.drawable.make_audi,
            R.drawable.make_bmw,
            R.drawable.make_buick,
            R.drawable.make_cad,
            R.drawable.make_chev,
            R.drawable.make_chry,
            R.drawable.make_cit,
            R.drawable.make_dacia,
            R.drawable.make_dai,
            R.drawable.make_dodge,
            R.drawable.make_fiat,
            R.drawable.make_ford,
            R.drawable.make_gmc,
            R.drawable.make_hon,
            R.drawable.make_hum,
            R.drawable.make_hyundai,
            R.drawable.make_infiniti,
            R.drawable.make_jag,
            R.drawable.make_jeep,
            R.drawable.make_kia,
            R.drawable.make_lrover,
            R.drawable.make_lexus,
            R.drawable.make_lincoln,
            R.drawable.make_maz,
            R.drawable.make_merc,
            R.drawable.make_mercury,
            R.drawable.make_mg,
            R.drawable.make_mini,
            R.drawable.make_mit,
            R.drawable.make_nissan,
            R.drawable.make_olds,
            R.drawable.make_opel,
            R.drawable.make_peug,
            R.drawable.make_pontiac,
            R.drawable.make_porsche,
            R.drawable.make_renault,
            R.drawable.make_rover,
            R.drawable.make_saab,
            R.drawable.make_saturn,
            R.drawable.make_scion,
            R.drawable.make_seat,
            R.drawable.make_skoda,
            R.drawable.make_smart,
            R.drawable.make_sub,
            R.drawable.make_suz,
            R.drawable.make_toy,
            R.drawable.make_vaux,
            R.drawable.make_volvo,
            R.drawable.make_vw
    };

    /**
     * Shows a logo beside each make name, both in the closed spinner and its drop-down list, using
     * one shared row builder.
     */
    public class MakerAdapter extends ArrayAdapter<String> {
        public MakerAdapter(Context ctx, int textViewResourceId, String[] objects) {
            super(ctx, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return getItemView(pos, convertView, parent);
        }

        public View getItemView(int pos, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.maker_spin,parent,false);
            TextView nameView = row.findViewById(R.id.textView1);
            nameView.setText(makerNames[pos]);
            ImageView logoView = row.findViewById(R.id.imageView1);
            logoView.setImageResource(makerImages[pos]);
            return row;
        }
    }

    /**
     * Applies every update file from the device's stored number up to serverUpdateNumber, one file
     * per loop pass, each file in its own transaction, while the progress dialog shows its
     * progress.
     */
    public class UpdateDownloadTask extends AsyncTask<Void , String, Void> {
        /**
         * The database open when the task was made. The task holds a reference to it from
         * onPreExecute to its end, so closing it in onDestroy waits for the task.
         */
        private final SQLiteDatabase database = MainActivity.database;

        @Override
        protected Void doInBackground(Void... params) {
            // The last applied file number; 0 when no update has been recorded.
            int deviceUpdateNumber = prefs.getInt("prefs_device_update_number", 0);
            statusMessage = "";
            int updateCount;
            // Line counter across all files in this run, used in messages and to throttle progress
            // updates.
            int dbEntriesPoint = 1;
            int recordsAdded = 0;
            int updateLine = 1;
            // Runs once per pending file: stored 9 and server 12 fetch files 10, 11 and 12, unless
            // cancelled or an exception breaks out.
            while ((deviceUpdateNumber < serverUpdateNumber) && !isCancelled()) {
                updateCount = deviceUpdateNumber;
                String message = "device_update_number=" + deviceUpdateNumber + " server_update_number=" + serverUpdateNumber;
                updateCount++;
                publishProgress("Fetching update " + updateCount);
                try {
                    // First request reads the index that maps each update number to the download
                    // URL of that file.
                    URL url = new URL(decodeBase64("aHR0cHM6Ly9kbC5kcm9wYm94dXNlcmNvbnRlbnQuY29tL3MvZ2toenZyMXZwcGFoOTU1L2Nyb3NzcmVmLnR4dD9kbD0w"));
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(timeoutMs);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    String line;
                    String urlToDownload = "";
                    // The whole index is read; if several lines match the number, the last one's
                    // URL wins.
                    while ((line = r.readLine()) != null) {
                        if (isCancelled()) break;
                        // A line "10|<url>" matches file 10; the prefix includes the '|' so file 1
                        // does not match lines for 10 or 11.
                        if (line.startsWith(updateCount + "|") && line.length() > 8) {
                            urlToDownload = line.split("\\|")[1];
                        }
                    }
                    // No usable URL means no file is read, yet the stored number below still
                    // advances past this update.
                    if (urlToDownload.length() > 8) {
                        URL url2 = new URL(urlToDownload);
                        connection = (HttpsURLConnection) url2.openConnection();
                        connection.setReadTimeout(timeoutMs);
                        connection.setConnectTimeout(timeoutMs);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream is2 = connection.getInputStream();
                        BufferedReader r2 = new BufferedReader(new InputStreamReader(is2));
                        StringBuilder total2 = new StringBuilder();
                        String line2;
                        // One transaction per file, so its inserts and deletes commit or roll back
                        // together.
                        database.beginTransaction();
                        while ((line2 = r2.readLine()) != null) {
                            if (isCancelled()) break;
                            // Lines of 8 characters or fewer are skipped as blank or too short to
                            // hold an entry.
                            if (line2.length() > 8) {
                                total2.append(line2).append('\n');
                                // A line reporting a missing file stops this file, but the rows
                                // already applied from it are still committed below.
                                if (line2.toLowerCase().contains("404 not found")) {
                                    message = "File content contains 'file name' check: " +updateCount;
                                    statusMessage = "Cannot find server update file: " +updateCount;
                                    break;
                                }
                                // The buffer is cleared after each pass, so each pass handles just
                                // the line appended above.
                                String[] entries = total2.toString().split("\n");
                                try {
                                    for (String entry : entries) {
                                        String[] fields = entry.split("\\|");
                                        // Five fields are op, make, model, year and description;
                                        // checks require a one-character op, a make over 1
                                        // character, a non-empty model and a 4-character year.
                                        if (fields.length == 5 ) {
                                            if (fields[0].trim().length() == 1 && fields[1].trim().length() > 1 && fields[2].trim().length() > 0 && fields[3].trim().length() == 4) {
                                                // "+" inserts a row with the description
                                                // Base64-encoded, as the Find button expects; "-"
                                                // deletes every row with that make, model and year.
                                                // An entry such as "+|MakeA|ModelB|2012|Hold reset"
                                                // inserts one row.
                                                if (fields[0].trim().equals("+")) { database.execSQL("INSERT INTO data (make, model, year, desc) VALUES(?, ?, ?, ?)", new Object[]{fields[1].trim(), fields[2].trim(), fields[3].trim(), encodeBase64(fields[4].trim())}); recordsAdded++; }
                                                else if (fields[0].trim().equals("-")) database.execSQL ("DELETE FROM data WHERE make=? AND model=? AND year=?", new Object[]{fields[1].trim(), fields [2].trim(), fields [3].trim()});
                                            } else {
                                                message = ("Fields string lengths wrong! " + dbEntriesPoint + " of update file " + updateCount);
                                            }
                                        } else if (fields.length == 4) {
                                            if (fields[0].trim().length() == 1 && fields[1].trim().length() > 1 && fields[2].trim().length() > 0 && fields[3].trim().length() == 4) {
                                                // Four fields insert a row with an empty
                                                // description, which the Find button shows as the
                                                // no-information text.
                                                if (fields[0].trim().equals("+")) { database.execSQL("INSERT INTO data (make, model, year, desc) VALUES(?, ?, ?, '')", new Object[]{fields[1].trim(), fields[2].trim(), fields[3].trim()}); recordsAdded++; }
                                                else if (fields[0].trim().equals("-")) database.execSQL ("DELETE FROM data WHERE make=? AND model=? AND year=?", new Object[]{fields[1].trim(), fields [2].trim(), fields [3].trim()});
                                            } else {
                                                message = ("Fields string lengths wrong! " + dbEntriesPoint + " of update file " + updateCount);
                                            }
                                        } else {
                                            // Entries with any other field count are skipped,
                                            // leaving only a message.
                                            message = ("Wrong number of fields! " + dbEntriesPoint + " of update file " + updateCount);
                                        }
                                        // Every processed entry is counted, valid or not, so
                                        // messages can name the entry's position.
                                        dbEntriesPoint++;
                                    }
                                    total2.setLength(0);
                                    // Progress is shown about every 21 entries: starting at 1, the
                                    // first entry makes the counter 2 and publishes, then the next
                                    // publish waits until the counter reaches 23.
                                    if (updateLine < dbEntriesPoint) {
                                        updateLine = dbEntriesPoint + 20;
                                        publishProgress("Adding update " + dbEntriesPoint);
                                    }
                                } catch (Exception e) {
                                    // A database error stops this file's loop; the rows already
                                    // run in its transaction are still committed below unless the
                                    // task was cancelled.
                                    message = ("Problem adding new data to database, line " + dbEntriesPoint + " of update file " + updateCount+  "\n" + e.toString());
                                    statusMessage = ("Problem adding new data to database, update: " +updateCount);
                                    break;
                                }
                            }
                        }
                        // This is reached after a normal end, a cancel or a break above. After a
                        // cancel the statements already run for this file are rolled back, else
                        // they are committed together.
                        if (!isCancelled()) database.setTransactionSuccessful();			// INSERT MULTIPLE ROWS
                        database.endTransaction();
                        is2.close();
                        r2.close();
                        message = ("Downloaded the file " + updateCount + ".txt");
                    }
                    // The index stream is closed only after the file, if any, has been applied.
                    is.close();
                    r.close();

                    // Set the update number into shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    // The device number moves forward one file at a time, so a later run starts at
                    // the next unapplied file. A cancel or an exception thrown before this point
                    // leaves it unchanged, and that file is tried again next time.
                    if (!isCancelled()) editor.putInt("prefs_device_update_number", updateCount);
                    editor.apply();
                    // The rows inserted across all files so far. An error message set above for
                    // a file stays.
                    if (statusMessage.isEmpty() || statusMessage.endsWith(" records added")) statusMessage = (recordsAdded + " records added");
                    // Reads back the number just stored, so the loop ends once it reaches
                    // serverUpdateNumber, or stays put after a cancel.
                    deviceUpdateNumber = prefs.getInt("prefs_device_update_number", 0);	// update the updateNumber
                } catch (SocketTimeoutException e) {
                    // Any network or URL failure ends the whole run; later files wait for the next
                    // update.
                    message = ("Timeout Exception\n" + e.toString());
                    statusMessage = ("Connection timed out");
                    break;
                } catch (MalformedURLException e) {
                    message = ("Malformed URL Exception\n" + e.toString());
                    statusMessage = ("Update file not found");
                    break;
                } catch (IOException e) {
                    message = ("IO Exception\n" + e.toString());
                    statusMessage = ("Server Busy");
                    break;
                }
            }
            // A failure while a file was read left its transaction open: this rolls its rows back.
            if (database.inTransaction()) database.endTransaction();
            return null;
        }

        /**
         * Releases the reference taken in onPreExecute, lets the screen sleep again and closes the
         * progress dialog before reporting the result.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            database.releaseReference();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.dismiss();
            if (isCancelled()) { showRetryDialog();
            } else if (!isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle("Database Update");
                alertDialog.setMessage(statusMessage);
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread with each publishProgress text.
            progressDialog.setMessage(progress[0]);		//update the dialog message
        }

        @Override
        protected void onCancelled() {
            // Pairs with the acquireReference in onPreExecute, so the database can close once the
            // cancelled task is done.
            database.releaseReference();
            showRetryDialog();
        }

        /**
         * Offers to restart from the update check, which reads the server number again before any
         * download.
         */
        protected void showRetryDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle("Update Interrupted");
            alertDialog.setMessage("Try Connection Again?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    new UpdateCheckTask().execute();
                }
            });
            alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Held until onPostExecute or onCancelled, keeping the database open even if the
            // activity closes it.
            database.acquireReference();
            // Keeps the screen on during a long download; onPostExecute clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Cancelling the progress dialog with back cancels this task.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    UpdateDownloadTask.this.cancel(true);	//cancel the task
                }
            });
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * Fetches the server's latest update number, stores it in serverUpdateNumber and, when the
     * device is behind, starts UpdateDownloadTask from onPostExecute.
     */
    public class UpdateCheckTask extends AsyncTask<Void , String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reset on each run so an earlier result cannot leak into this one.
            updateStatus = "";
            updateAvailable = false;
            String  serverUpdateString = "";
            try {
                URL url = new URL(decodeBase64("aHR0cHM6Ly9kbC5kcm9wYm94dXNlcmNvbnRlbnQuY29tL3MvamQ1Y2tkejUyeHFpOHNxL2xhc3RzZXF1ZW5jZS50eHQ/ZGw9MA=="));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the response is used as the server number.
                serverUpdateString = r.readLine();
                is.close();
                r.close();
            } catch (ConnectTimeoutException e) {
                String message = ("Connection time out\n" + e.toString());
                updateAvailable = false;
                updateStatus = ("Connection time out");
                publishProgress("Connection time out");
            } catch (IOException e) {
                updateAvailable = false;
                // Any IOException is reported with the same timeout text, and serverUpdateString
                // stays empty.
                updateStatus = ("Connection time out");
                publishProgress("Connection time out");
            }

            if (!isCancelled()) {
                // Accepts only a non-null line of 1 to 4 characters, so numbers up to 9999 pass;
                // an empty or longer line leaves the flags unset and the toast shows updateStatus.
                if (!(serverUpdateString == null || TextUtils.isEmpty(serverUpdateString) || serverUpdateString.length() <= 0 || serverUpdateString.length() > 4)) {
                    serverUpdateNumber = 0;
                    serverUpdateNumber = Integer.parseInt(serverUpdateString);	// store the update count from the server
                    // Device 9 and server 12 set updateAvailable; device 12 and server 12 report
                    // that no update is needed.
                    if (prefs.getInt("prefs_device_update_number", 0) < serverUpdateNumber) updateAvailable = true;
                    else {
                        updateAvailable = false;
                        updateStatus = ("No update required!");
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after the check: a retry prompt if cancelled, the download if
         * the device is behind, else a toast with the status text.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (isCancelled()) {
                showRetryDialog();
            } else if (updateAvailable) {
                // The download starts here, so serverUpdateNumber is always set by this check
                // before it is read.
                new UpdateDownloadTask().execute();
            } else {
                // The toast may be empty when the server line failed validation without an
                // exception.
                Toast.makeText(MainActivity.this, updateStatus, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress){
            progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            showRetryDialog();
        }

        protected void showRetryDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle("Update Interrupted");
            alertDialog.setMessage("Try Connection Again?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    new UpdateCheckTask().execute();
                }
            });
            alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the progress dialog cancels this check, and onCancelled then offers a
            // retry.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    UpdateCheckTask.this.cancel(true);		//cancel the task
                }
            });
            progressDialog.setMessage("Connecting to server");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * On screens larger than LARGE the shared configuration briefly reports LARGE while the menu
     * opens, then the original value is put back.
     */
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int screenLayout = config.screenLayout;
        // Masking keeps only the size bits, so the test is true only for extra-large screens.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = screenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    public void onStart()  {
        super.onStart();
    }

    public void onStop()  {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static counter so the next activity instance starts with the banner shown.
        adOpenCount = 0;
        if (adView != null) {
            adView.destroy();
        }
        // Closes the startup cursor before the database it came from.
        if (cursor != null) cursor.close();
        if (database != null) database.close();
    }

    /**
     * The Up button follows the same path as back, including the rating prompt; any other item id
     * is passed to showDialog and handled in onCreateDialog.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            showDialog(item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
}
