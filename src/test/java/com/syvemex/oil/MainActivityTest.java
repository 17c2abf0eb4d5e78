package com.syvemex.oil;

import static com.syvemex.oil.Harness.click;
import static com.syvemex.oil.Harness.press;
import static com.syvemex.oil.Harness.select;
import static com.syvemex.oil.Harness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Made-up steps; the first two rows share make, model and year. */
    static final String DATA = "+|Ford|Focus|2012|Hold the trip button.\\nTurn the key while holding it.\n"
            + "+|Ford|Focus|2012|Or open Settings, Oil Life and choose Reset.\n"
            + "+|Ford|Fiesta|2014|Open Vehicle, Oil Life and hold OK.\n"
            + "+|Vauxhall|Astra|2011|Hold the trip button for ten seconds.\n"
            + "+|Volkswagen|Golf|2015|Open Car, Service and confirm Reset Oil Change.\n"
            + "+|Mazda|3|2012\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void serveData() throws Exception {
        MainActivity.adOpenCount = 0;
        Harness.serve(DATA);
    }

    private AlertDialog find(MainActivity activity, String make, String model, String year) {
        select(activity.findViewById(R.id.Spinner_makers), make);
        select(activity.findViewById(R.id.spinner_model), model);
        select(activity.findViewById(R.id.spinner_year), year);
        activity.findViewById(R.id.ButtonFind).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Dialog more(MainActivity activity) {
        press(find(activity, "Volkswagen", "Golf", "2015"), DialogInterface.BUTTON_NEGATIVE);
        return ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheScreenAndFillsTheTableFromTheServer() throws Exception {
        MainActivity activity = start();
        Spinner makers = activity.findViewById(R.id.Spinner_makers);
        assertEquals(51, makers.getCount());
        assertEquals("BMW", makers.getSelectedItem());
        assertNotNull(activity.findViewById(R.id.ButtonFind));
        assertNotNull(activity.findViewById(R.id.imageView_mot));
        assertNotNull(activity.findViewById(R.id.adView));
        assertTrue(new File(app.getDatabasePath("oil.db3").getPath()).exists());
        assertEquals("6 records added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(6, DatabaseUtils.queryNumEntries(MainActivity.database, "data"));
    }

    @Test
    public void playServicesErrorDialogShowsAndStartGoesOn() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        MainActivity activity = start();
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("Google Play services");
        }
        assertTrue(shown);
        assertEquals(6, DatabaseUtils.queryNumEntries(MainActivity.database, "data"));
        assertEquals(51, ((Spinner) activity.findViewById(R.id.Spinner_makers)).getCount());
    }

    @Test
    public void choosingAMakeAndModelFillsModelsAndYears() throws Exception {
        MainActivity activity = start();
        Spinner makers = activity.findViewById(R.id.Spinner_makers);
        View row = makers.getAdapter().getView(2, null, makers);
        assertEquals("Audi", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals(R.drawable.make_audi, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

        select(makers, "Ford");
        assertEquals("[Fiesta, Focus]", MainActivity.models.toString());
        select(activity.findViewById(R.id.spinner_model), "Fiesta");
        Spinner years = activity.findViewById(R.id.spinner_year);
        assertEquals(1, years.getCount());
        assertEquals("2014", years.getItemAtPosition(0));

        // Opel rows are stored under Vauxhall.
        select(makers, "Opel");
        assertEquals("[Astra]", MainActivity.models.toString());
    }

    @Test
    public void findShowsTheDecodedStepsOfEveryMatchingRow() throws Exception {
        AlertDialog dialog = find(start(), "Ford", "Focus", "2012");
        assertEquals("To Reset Service Warning", shadowOf(dialog).getTitle().toString());
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text, text.startsWith("(2012) Ford Focus\n\n"));
        assertTrue(text, text.contains("Hold the trip button.\n\nTurn the key while holding it."));
        assertTrue(text, text.contains("Or open Settings, Oil Life and choose Reset."));
    }

    @Test
    public void findWithoutTextOrChoiceSaysWhy() throws Exception {
        MainActivity activity = start();
        // The saved make, BMW, has no rows, so no model can be chosen.
        activity.findViewById(R.id.ButtonFind).performClick();
        assertEquals("Select a model first!", ShadowToast.getTextOfLatestToast());

        String text = shadowOf(find(activity, "Mazda", "3", "2012")).getMessage().toString();
        assertTrue(text, text.startsWith("(2012) Mazda 3\n\nSorry NO Reset Information available at present."));
    }

    @Test
    public void moreShowsTheLogoAndShareCopyFixSmsAndCancel() throws Exception {
        MainActivity activity = start();
        Dialog dialog = more(activity);
        ImageView logo = dialog.findViewById(R.id.dialog_image);
        assertEquals(R.drawable.make_vw, shadowOf(logo.getDrawable()).getCreatedFromResId());
        click(dialog, "Share");
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("(2015) Volkswagen Golf\n\nOpen Car, Service"));

        click(more(activity), "Copy");
        assertTrue(app.getSystemService(ClipboardManager.class).getText().toString().contains("Reset Oil Change"));
        assertEquals("Text Copied To Clipboard", ShadowToast.getTextOfLatestToast());

        click(more(activity), "Fix");
        assertEquals("http://www.google.com/search?q=Oil+Service+Reset+Volkswagen+Golf+2015+-site:engine-codes.com+-site:obd-codes.com",
                nextStarted(activity).getDataString());

        click(more(activity), "SMS");
        Intent sms = nextStarted(activity);
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Reset Oil Change"));

        dialog = more(activity);
        click(dialog, "Cancel");
        assertFalse(dialog.isShowing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void smsIsOfferedOnlyWithAPhoneRadio() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Dialog dialog = more(start());
        assertEquals(View.GONE, dialog.findViewById(R.id.dbutton3).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dbutton4).getVisibility());
    }

    @Test
    public void reportOnAResultChecksTheNetworkThenOffersMail() throws Exception {
        MainActivity activity = start();
        click(more(activity), "Report");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(more(activity), "Report");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }

    @Test
    public void menuShareOffersTheStoreLink() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(2);
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.oil", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuReportOffersMailElseSaysThereIsNoClient() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(3);
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(3);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuPrivacyOpensThePolicyPage() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(4);
        assertEquals("http://policy.example/OilPrivacyPolicy.html", nextStarted(activity).getDataString());
    }

    @Test
    public void otherAppOpensItsStorePageThenTheWebPageElseSaysInstall() throws Exception {
        MainActivity activity = start();
        View image = activity.findViewById(R.id.imageView_mot);
        image.performClick();
        assertEquals("market://details?id=com.example.mot", nextStarted(activity).getDataString());

        shadowOf(app).checkActivities(true);
        image.performClick();
        assertEquals("Install Google Play App", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.mot"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        image.performClick();
        assertEquals(web.getDataString(), nextStarted(activity).getDataString());
    }

    @Test
    public void backAndUpSaveTheMakeCountAndFinish() throws Exception {
        MainActivity activity = start();
        select(activity.findViewById(R.id.Spinner_makers), "Ford");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("Ford", prefs.getString("current_model", ""));
        assertEquals(1, prefs.getLong("launch_count", 0));

        activity = start();
        assertEquals("Ford", ((Spinner) activity.findViewById(R.id.Spinner_makers)).getSelectedItem());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(2, prefs.getLong("launch_count", 0));
    }

    @Test
    public void ratingPromptComesAfterThreePressesAndThreeDays() throws Exception {
        prefs.edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 86400000L).commit();
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() != null && "Rate Oil Reset".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));

        prefs.edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        activity = start();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Rate Oil Reset", shadowOf(rate).getTitle().toString());
        assertFalse(activity.isFinishing());
        click(rate, "Remind Me Later");
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs.getLong("launch_count", -1));

        prefs.edit().putLong("launch_count", 2).commit();
        activity = start();
        activity.onBackPressed();
        click(ShadowDialog.getLatestDialog(), "Rate Now");
        assertEquals("market://details?id=com.example.oil", nextStarted(activity).getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertTrue(activity.isFinishing());
    }

    /** Counts the app's starts of the ads SDK. */
    @Implements(MobileAds.class)
    public static class CountedMobileAds {
        static int starts;

        @Implementation
        protected static void initialize(Context context) {
            starts++;
        }
    }

    @Test
    @Config(shadows = CountedMobileAds.class, instrumentedPackages = "com.google.android.gms.ads")
    public void consentComesFirstThenAdsStartOnce() throws Exception {
        for (boolean earlierConsent : new boolean[] {false, true}) {
            int before = CountedMobileAds.starts;
            CountDownLatch release = Harness.holdUpdates();
            ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
            // On a first start ads wait for the consent update; consent given in an earlier
            // session lets them start at once.
            assertEquals(earlierConsent ? before + 1 : before, CountedMobileAds.starts);
            launch.start().resume().visible();
            release.countDown();
            Harness.settle();
            assertEquals(before + 1, CountedMobileAds.starts);
        }
    }

    @Test
    public void bannerIsRemovedOnItsSeventhOpen() throws Exception {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.adView);
        for (int open = 1; open <= 6; open++) banner.performClick();
        assertNotNull(banner.getParent());
        banner.performClick();
        assertNull(banner.getParent());
        assertNull(start().findViewById(R.id.adView));
    }
}
