/*
 * Robolectric tests of MainActivity. The first test checks that a first launch shows the remote
 * image and a tutorial target that a second launch skips, and that openMenu opens the drawer. The
 * second saves two TVs, picks from the menu the one where a test TV answers, and checks that one
 * key tap reaches that TV as one IRCC code.
 */
package com.evvetia.tv.remote.control.sonysmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheRemoteAndTheSideIconOpensTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View remote = activity.findViewById(R.id.fg_img);
        assertNotNull(remote);
        assertEquals(View.VISIBLE, remote.getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // the first start shows the tutorial over the side icon, and only the first
        assertNotNull(TvSupport.find(activity.getWindow().getDecorView(), TapTargetView.class));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(TvSupport.find(second.getWindow().getDecorView(), TapTargetView.class));

        activity.openMenu();
        // Forty frames of 20 ms give the drawer 800 ms of main-looper time, and computeScroll
        // advances its slide after each frame.
        for (int frame = 0; frame < 40; frame++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void choosingASavedTvInTheMenuSendsKeysToIt() throws Exception {
        // Stopped in finally so that a failed assertion still shuts the test TV down.
        TvStandIn tv = TvSupport.startTv("sony", 4, false);
        try {
            TvSupport.setWifi(true);
            TvSupport.saveTv(TvSupport.TV_IP, true);
            TvSupport.saveTv("127.0.0.3", true); // the active one, where no TV answers
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView menu = activity.findViewById(R.id.menu_list);
            assertEquals(3, menu.getCount()); // two TVs and "Add new TV"
            // The two saved TVs may be listed in either order, so the wanted one is found by its
            // label.
            int position = "TV 127.0.0.2".equals(menu.getAdapter().getItem(0)) ? 0 : 1;
            // performItemClick with a null view still runs the list's item click listener for that
            // position.
            menu.performItemClick(null, position, 0);

            assertEquals("TV 127.0.0.2", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
            TvSupport.tapKey(activity.findViewById(R.id.fg_img), 120, 200); // OK
            TvSupport.waitFor(() -> tv.getIrccCodes().size() == 1);
        } finally {
            tv.stop();
        }
    }
}
