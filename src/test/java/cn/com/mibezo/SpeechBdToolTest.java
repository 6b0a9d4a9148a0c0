/*
 * Checks the SpeechBdTool plug-in's speech calls through the Cordova host. speechStart must relay
 * asr.ready and asr.begin, then each recogniser event with its code and parsed jsonResult, keeping
 * the call open until asr.finish. speechFinish or destroying the host must end the call with a
 * single asr.cancel.
 */
package cn.com.mibezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.speech.EventListener;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechBdToolTest extends HostTest {


    /**
     * Every relayed event must arrive as an OK result whose message is a JSON object.
     */
    private static JSONObject page(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void speechStartRelaysEveryEventUntilTheFinalResult() throws Exception {
        PluginHost.PageCallback callback = host.exec("SpeechBdTool", "speechStart", new JSONObject());

        // ready and begin arrive without any injected event.
        PluginResult ready = callback.next();
        assertEquals("asr.ready", page(ready).getString("code"));
        assertTrue(ready.getKeepCallback());
        PluginResult begin = callback.next();
        assertEquals("asr.begin", page(begin).getString("code"));
        assertTrue(begin.getKeepCallback());

        // recognition results, as the recogniser reports them
        EventListener recogniser = (EventListener) host.plugin("SpeechBdTool");
        recogniser.onEvent("asr.partial", "{\"results_recognition\":[\"你好\"]}", null, 0, 0);
        PluginResult partial = callback.next();
        assertEquals("你好", page(partial).getJSONObject("jsonResult")
                .getJSONArray("results_recognition").getString(0));
        assertTrue(partial.getKeepCallback());
        // The finish event's JSON text arrives parsed under jsonResult, and without keepCallback
        // the start call ends.
        recogniser.onEvent("asr.finish", "{\"error\":0}", null, 0, 0);
        PluginResult finish = callback.next();
        assertEquals("asr.finish", page(finish).getString("code"));
        assertEquals(0, page(finish).getJSONObject("jsonResult").getInt("error"));
        assertFalse(finish.getKeepCallback());
    }

    @Test
    public void speechFinishCancelsAndEndsTheCall() throws Exception {
        PluginHost.PageCallback start = host.exec("SpeechBdTool", "speechStart", new JSONObject());
        // Drains ready and begin so only speechFinish's own results are checked below.
        start.next();
        start.next();

        PluginHost.PageCallback callback = host.exec("SpeechBdTool", "speechFinish", new JSONObject());

        PluginResult cancel = callback.next();
        assertEquals("asr.cancel", page(cancel).getString("code"));
        // A cancel carries only its code, with no jsonResult.
        assertFalse(page(cancel).has("jsonResult"));
        assertFalse(cancel.getKeepCallback());
        // Waits 200 ms so a late result would have time to arrive; none must.
        Thread.sleep(200);
        assertFalse(callback.hasNext());
    }

    @Test
    public void closingTheHostReleasesTheRecogniser() throws Exception {
        PluginHost.PageCallback callback = host.exec("SpeechBdTool", "speechStart", new JSONObject());
        callback.next();
        callback.next();

        // No speechFinish call: destroying the host alone must send asr.cancel to the still-open
        // start call.
        host.controller.destroy();

        PluginResult cancel = callback.next();
        assertEquals("asr.cancel", page(cancel).getString("code"));
        assertFalse(cancel.getKeepCallback());
    }
}
