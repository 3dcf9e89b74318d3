/*
 * Polls the main screen 100 times at 100 ms steps, running idle() between them, and prints the
 * device rows only when they change, so about 10 s gives one line per distinct list.
 */
package com.rj.wireless_screen;

import android.view.View;

import org.junit.Test;

import java.util.List;

/**
 * The app's start, as README's start command runs it: the permissions granted, Wi-Fi on
 * loopback, the main screen open for 10 s. Prints each device list the main screen shows.
 */
public class MainStart extends AppTest {

    @Test
    public void start() throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        List<String> shown = null;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            idle();
            List<String> rows = shownDevices(activity);
            // An empty list is printed only once the no-equipment view is visible, so the empty
            // list seen before any discovery answer is not reported.
            if (!rows.equals(shown) && (!rows.isEmpty() || activity.findViewById(R.id.no_equipment_container).getVisibility() == View.VISIBLE)) {
                System.out.println(rows.isEmpty() ? "main screen: no equipment found" : "main screen lists: " + rows);
                shown = rows;
            }
        }
    }
}
