/*
 * Starts the main activity and sends one call on each of four channels. It expects permission to
 * answer granted, the trial window state to match trialActive(), capture to give a map only while
 * the trial is active and error code metadata_unavailable otherwise, and the private store to
 * report backup exclusion.
 */
package dev.lormenix.vuln_notify_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void mainActivityAnswersOnEachOfItsFourChannels() {
        startActivity();
        assertEquals("granted", call("dev.example.vulnnotify/alerts", "permission", null).value);
        Map<?, ?> window = (Map<?, ?>) call("dev.exampledev.patchfin/trial", "window", null).value;
        assertEquals(trialActive(), "active".equals(window.get("state")));
        Reply capture = call("dev.exampledev.vulnnotify/observations", "capture", null);
        // capture.toString() is the failure message, so a wrong reply shows its code and value.
        assertTrue(capture.toString(), trialActive() ? capture.value instanceof Map : "metadata_unavailable".equals(capture.code));
        assertEquals(Collections.singletonMap("backupExcluded", true),
                call("dev.exampledev.vulnnotify/private_store", "protectionStatus", null).value);
    }
}
