package com.syvemex.oil;

import static com.syvemex.oil.Harness.press;
import static com.syvemex.oil.Harness.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity activity;

    /** Starts on a fresh table while the server has no update files yet. */
    @Before
    public void startWithNothingToFetch() throws Exception {
        Harness.serve();
        activity = Harness.start();
        assertEquals("No update required!", ShadowToast.getTextOfLatestToast());
    }

    /** Menu Update, then Yes on "Fetch Updates?". */
    private void askForUpdates() {
        shadowOf(activity).clickMenuItem(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fetch Updates?", shadowOf(ask).getTitle().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void updateFromTheMenuAppliesEachFileThenReportsTheCount() throws Exception {
        Harness.serve("+|Ford|Ka|2010|Hold the trip button.\\nTurn the key.\n"
                        + "+|Ford|Ka|2011|Open the menu and reset Oil Life.\n"
                        + "+|Ford|Ka|10|Rejected: the year is not four digits.\n",
                "-|Ford|Ka|2010\n"
                        + "+|Seat|Ibiza|2012|Hold the clock button.\n");
        askForUpdates();
        Harness.settle();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Database Update", shadowOf(done).getTitle().toString());
        assertEquals("5 records added", shadowOf(done).getMessage().toString());
        assertEquals(2, DatabaseUtils.queryNumEntries(MainActivity.database, "data"));
        assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.database, "data", "year=2010"));

        select(activity.findViewById(R.id.Spinner_makers), "Ford");
        activity.findViewById(R.id.ButtonFind).performClick();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.startsWith("(2011) Ford Ka\n\nOpen the menu and reset Oil Life."));

        askForUpdates();
        Harness.settle();
        assertEquals("No update required!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeadServerGivesItsMessage() throws Exception {
        try (ServerSocket gone = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(gone.getLocalPort()));
        }
        askForUpdates();
        Harness.settle();
        assertEquals("Connection time out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkStopsTheUpdate() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        askForUpdates();
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressOffersToTryAgain() throws Exception {
        askForUpdates();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try Connection Again?", shadowOf(retry).getMessage().toString());
        Harness.settle();
        Harness.serve("+|Seat|Leon|2014|Hold the trip button.\n");
        press(retry, DialogInterface.BUTTON_POSITIVE);
        Harness.settle();
        assertEquals("1 records added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
