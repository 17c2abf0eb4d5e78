package com.syvemex.oil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not part of the normal test run: serves stubs/updates through the update
 * server stand-in, starts MainActivity in Robolectric, lets its first-start update finish and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        try (UpdateServer server = new UpdateServer(new File("stubs/updates"), 0)) {
            server.useAsProxy();
            MainActivity activity = Harness.start();

            System.out.println("== " + activity.getTitle());
            String[] names = {"Make", "Model", "Year"};
            int[] spinners = {R.id.Spinner_makers, R.id.spinner_model, R.id.spinner_year};
            for (int i = 0; i < spinners.length; i++) {
                Spinner spinner = activity.findViewById(spinners[i]);
                List<Object> items = new ArrayList<>();
                for (int item = 0; item < spinner.getCount(); item++) items.add(spinner.getItemAtPosition(item));
                System.out.println(names[i] + ": " + spinner.getSelectedItem() + "   of " + items);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
            if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
