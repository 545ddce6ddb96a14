package nz.seldevan.fieldmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void getInfoAnswersVersionAndPlatform() throws Exception {
        Host host = new Host(true);
        JSONObject reply = host.call("getInfo", new JSONObject());
        assertTrue(reply.getBoolean("ok"));
        assertEquals("0.3.2", reply.getJSONObject("result").getString("version"));
        assertEquals("android", reply.getJSONObject("result").getString("platform"));
    }
}
