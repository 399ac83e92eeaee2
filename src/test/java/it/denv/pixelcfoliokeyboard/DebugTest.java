/*
 * Checks that a Debug logger discards messages until enable() is called and then writes each one
 * at debug priority under the tag it was built with, reading the output back through Robolectric's
 * ShadowLog.
 */
package it.denv.pixelcfoliokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test
    public void dropsMessagesUntilEnabledThenLogsUnderItsTag() {
        Debug debug = new Debug("KbTag");
        debug.log("dropped");
        assertTrue(ShadowLog.getLogsForTag("KbTag").isEmpty());

        debug.enable();
        debug.log("kept");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KbTag");
        assertEquals(1, logs.size());
        // The priority has to be debug, not just any level.
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("kept", logs.get(0).msg);
    }
}
