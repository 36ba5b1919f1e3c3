package com.nortetec.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWPlayInfoTest {

    @Test
    public void parsesDeviceTokenAndVideoLevels() throws Exception {
        JSONObject token = new JSONObject("{\"controlIp\":\"127.0.0.1\",\"controlPort\":9000,\"sessionId\":\"s1\","
                + "\"userId\":42.0,\"width\":720,\"height\":1280,\"bitrate\":2048,\"playAudio\":1,"
                + "\"videoLevels\":[{\"encodetype\":2,\"width\":576,\"height\":1024,\"maxfps\":20,\"minfps\":15,"
                + "\"bitrate\":2048,\"gop\":80,\"resolutionLevel\":2,\"videoQuality\":1,\"maxDelay\":5,\"minDelay\":1}]}");
        JSONObject param = new JSONObject();
        param.put("padCode", "pad-1");
        param.put("resultCode", 0);
        param.put("resultInfo", token);

        SWPlayInfo info = SWPlayInfo.parse(param.toString());

        assertEquals(0, info.getResultCode());
        assertEquals("pad-1", info.getPadCode());
        assertEquals("127.0.0.1", info.controlIp);
        assertEquals(9000, info.controlPort);
        assertEquals(42, info.userId);
        assertEquals("s1", info.sessionId);
        assertEquals(1, info.playAudio);
        assertEquals(1, info.videoLevels.length);
        assertEquals(1024, info.videoLevels[0].height);
        assertEquals(5, info.videoLevels[0].maxDelay);
    }

    @Test
    public void unparsableParamGivesNull() {
        assertNull(SWPlayInfo.parse("{\"padCode\":\"p\",\"resultCode\":0,\"resultInfo\":\"not json\"}"));
    }
}
