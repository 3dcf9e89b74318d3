package com.rj.wireless_screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rj.wireless_screen.adapter.BaseRecyclerAdapter;

import org.junit.Test;

import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void withoutReceiverTheNoEquipmentViewShows() throws Exception {
        grantPermissions();
        MainActivity activity = startMain();
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After 2.5 s of real time with no receiver answering, the no-equipment view must be
        // showing.
        Thread.sleep(2500);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_equipment_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void receiverIsListedAndMarkedWhileBusy() throws Exception {
        int port = freePort();
        receiver("Office PC", port);
        grantPermissions();
        MainActivity activity = startMain();
        waitFor(() -> shownDevices(activity).equals(List.of("Office PC 127.0.0.1")));
        assertEquals(View.GONE, activity.findViewById(R.id.no_equipment_container).getVisibility());
        // The adapter's own list handed back to it stays.
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
        adapter.setItems(adapter.getItems());
        assertEquals(1, adapter.getItemCount());

        // A plain TCP connection becomes the receiver's session, so its probe replies report state
        // 1 and the row gets the busy marker.
        try (Socket other = new Socket("127.0.0.1", port)) {
            waitFor(() -> shownDevices(activity).equals(List.of("Office PC 127.0.0.1 使用中")));
            // A busy receiver can't be chosen.
            tapRow(activity, 0);
            // No activity started half a second after the tap shows that the tap was ignored.
            Thread.sleep(500);
            idle();
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
