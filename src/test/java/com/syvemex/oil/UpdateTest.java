package com.syvemex.oil;

import static com.syvemex.oil.Harness.press;
import static com.syvemex.oil.Harness.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ActivityController<MainActivity> launch;
    private MainActivity activity;

    /** Starts on a fresh table while the server has no update files yet. */
    @Before
    public void startWithNothingToFetch() throws Exception {
        Harness.serve();
        launch = Harness.launch();
        activity = launch.get();
        assertEquals("No update required!", ShadowToast.getTextOfLatestToast());
    }

    /** Menu Update, then Yes on "Fetch Updates?". */
    private void askForUpdates() {
        shadowOf(activity).clickMenuItem(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fetch Updates?", shadowOf(ask).getTitle().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    /** Menu Update, then lets the check run and holds back the download that it starts. */
    private CountDownLatch askAndHoldTheDownload() throws InterruptedException {
        CountDownLatch checking = Harness.holdUpdates();
        askForUpdates();
        checking.countDown();
        return Harness.holdUpdates();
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
        assertEquals("3 records added", shadowOf(done).getMessage().toString());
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

    /** Cancels the progress dialog while the task that it shows is held back, then lets it go. */
    private AlertDialog cancelProgress(CountDownLatch release) throws Exception {
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        Harness.settle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try Connection Again?", shadowOf(retry).getMessage().toString());
        assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.database, "data"));
        return retry;
    }

    @Test
    public void cancellingTheProgressStopsTheTaskAndOffersToTryAgain() throws Exception {
        Harness.serve("+|Seat|Leon|2014|Hold the trip button.\n");
        CountDownLatch checking = Harness.holdUpdates();
        askForUpdates();
        cancelProgress(checking);
        AlertDialog retry = cancelProgress(askAndHoldTheDownload());

        press(retry, DialogInterface.BUTTON_POSITIVE);
        Harness.settle();
        assertEquals("1 records added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aConnectionLostInAFileKeepsNoneOfItAndTheFileIsFetchedAgain() throws Exception {
        StringBuilder file = new StringBuilder();
        for (int year = 2000; year < 5000; year++) file.append("+|Ford|Ka|").append(year).append("|Hold the trip button, then turn the key.\n");
        Harness.serve(file.toString());
        // The check, the index, then the file itself.
        Harness.cutConnection(3, 64 * 1024);
        askForUpdates();
        Harness.settle();
        assertEquals("Server Busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Harness.serve(file.toString());
        askForUpdates();
        Harness.settle();
        assertEquals("3000 records added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Counted on another thread: a transaction left open would hold the database there.
        FutureTask<Long> rows = new FutureTask<>(() -> DatabaseUtils.queryNumEntries(MainActivity.database, "data"));
        new Thread(rows).start();
        assertEquals(3000, (long) rows.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void aDownloadGoesOnWhenTheScreenCloses() throws Exception {
        Harness.serve("+|Seat|Leon|2014|Hold the trip button.\n");
        CountDownLatch release = askAndHoldTheDownload();
        launch.pause().stop().destroy();
        release.countDown();
        Harness.settle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("prefs_device_update_number", 0));
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase(activity.getDatabasePath("oil.db3").getPath(), null, 0)) {
            assertEquals(1, DatabaseUtils.queryNumEntries(file, "data"));
        }
    }
}
