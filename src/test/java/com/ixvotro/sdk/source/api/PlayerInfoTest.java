/*
 * Writes a filled PlayerInfo, including a device with one DLNA service, into a Parcel and rebuilds
 * it through CREATOR. It then checks that each set field, the device with its service extras, and
 * the settings all come back.
 */
package com.ixvotro.sdk.source.api;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerInfoTest {
    @Test
    public void parcelGivesEveryFieldBack() {
        ZenlerenDevice device = new ZenlerenDevice();
        device.setName("Living room");
        device.setIp("127.0.0.1");
        device.setConnected(true);
        ServiceInfo dlna = new ServiceInfo(3, 0);
        dlna.getExtras().put("dlna_location", "http://127.0.0.1:1/d.xml");
        device.putServiceInfo(3, dlna);
        PlayerInfo info = new PlayerInfo();
        info.setItem(device);
        info.setName("clip");
        info.setUrl("http://127.0.0.1/v.mp4");
        info.setVolume(10);
        info.setDuration(102);
        info.setPath("/sdcard/v.mp4");
        info.setSourceType(2);

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the data position at the end, so it is reset to 0 before CREATOR reads.
        parcel.setDataPosition(0);
        PlayerInfo back = PlayerInfo.CREATOR.createFromParcel(parcel);

        assertEquals("clip", back.getName());
        assertEquals("http://127.0.0.1/v.mp4", back.getUrl());
        assertEquals(10, back.getVolume());
        assertEquals(102, back.getDuration());
        // The queue index was never set and comes back as -1.
        assertEquals(-1, back.getQueueIndex());
        assertEquals("/sdcard/v.mp4", back.getPath());
        assertEquals(2, back.getSourceType());
        // These two settings keys read back TRUE without this test setting them.
        assertEquals(Boolean.TRUE, back.getByKey(1048600));
        assertEquals(Boolean.TRUE, back.getByKey(1048632));
        assertEquals("Living room", back.getItem().getName());
        assertEquals(true, back.getItem().isConnected());
        assertEquals("http://127.0.0.1:1/d.xml", back.getItem().getServiceMap().get(3).getExtras().get("dlna_location"));
        // Comparing the JSON of both settings objects covers every setting at once, not only the
        // two keys checked above.
        assertEquals(info.getSettings().toJson().toString(), back.getSettings().toJson().toString());
    }
}
