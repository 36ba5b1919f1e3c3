package com.yd.elvetia.gameboxlib.impl.net;

import static org.junit.Assert.assertEquals;

import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRequestTest {

    @Test
    public void tokenQualityKeepsLevelAndResolutionApart() throws Exception {
        GameQualityInfo info = DeviceRequest.parseGameQualityInfoToken(new JSONObject("{\"level\": 2, \"resolution\": 4}"));
        assertEquals(2, info.getResolutionLevel());
        assertEquals(4, info.getResolution());
        assertEquals(1080, info.getWidth());
    }
}
