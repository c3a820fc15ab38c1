package com.evvetia.tv.remote.control.sonysmart.ui.main;

import static com.evvetia.tv.remote.control.sonysmart.TvSupport.TV_IP;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.saveTv;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.setWifi;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.startTv;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.tapKey;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import com.evvetia.tv.remote.control.sonysmart.MainActivity;
import com.evvetia.tv.remote.control.sonysmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import sprites.IrccTable;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {

    private TvStandIn tv;

    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    private ImageView openRemote() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fg_img);
    }

    @Test
    public void tapsOnKeysSendTheirIrccCodesAndATapOutsideSendsNothing() throws Exception {
        tv = startTv("sony", 4, false);
        setWifi(true);
        saveTv(TV_IP, true);
        ImageView remote = openRemote();

        tapKey(remote, 40, 120); // volume up
        waitFor(() -> tv.getIrccCodes().size() == 1);
        tapKey(remote, 120, 120); // d-pad up
        waitFor(() -> tv.getIrccCodes().size() == 2);
        tapKey(remote, 120, 40); // no key there
        tapKey(remote, 40, 120);
        waitFor(() -> tv.getIrccCodes().size() == 3);

        IrccTable table = new IrccTable();
        String volumeUp = table.getEntries().get(IrccTable.VOLUME_UP);
        assertEquals(Arrays.asList(volumeUp, table.getEntries().get(IrccTable.UP), volumeUp), tv.getIrccCodes());
    }
}
