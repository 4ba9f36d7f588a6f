/*
 * Tests TVLog's error history. One test checks that a repeated error is merged into one entry with
 * a count, and that later errors leave only the newest five, oldest first. The other ages entries
 * by hand to check expiry. Each test calls resetHistory first, then waits for entries by running
 * the main looper instead of reading them right after e().
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVLogTest {
    /**
     * Runs the main looper until the history holds exactly size entries, failing after 10 s, and
     * then returns that history.
     */
    private static ArrayList<TVLog.TVErrorEntry> historyOf(int size) throws Exception {
        TestDevice.idleUntil(() -> TVLog.getHistory().size() == size);
        return TVLog.getHistory();
    }

    @Test
    public void errorHistoryCountsRepeatsAndKeepsTheNewest() throws Exception {
        TVLog.resetHistory();
        TVLog.e("A", "disk full");
        historyOf(1);
        TVLog.e("A", "disk full");
        // The same tag and message a second time raises the first entry's count to 2 instead of
        // adding an entry.
        TestDevice.idleUntil(() -> TVLog.getHistory().get(0).count == 2);
        for (int i = 1; i <= 5; i++) {
            String error = "error " + i;
            TVLog.e("B", error);
            // Waits for each error to become the last entry before logging the next, so the order
            // checked below is fixed.
            TestDevice.idleUntil(() -> TVLog.getHistory().get(TVLog.getHistory().size() - 1).error.equals(error));
        }
        // After "disk full" and "error 1" to "error 5", only five entries remain, so "disk full"
        // is the one dropped.
        ArrayList<TVLog.TVErrorEntry> history = historyOf(5);
        assertEquals("error 1", history.get(0).error);
        assertEquals("error 5", history.get(4).error);
    }

    @Test
    public void getHistoryExpiresOldErrors() throws Exception {
        TVLog.resetHistory();
        TVLog.e("A", "old");
        TVLog.e("A", "older");
        historyOf(2);
        // 360000 ms is 6 minutes. With both entries that old, only one is still returned.
        TVLog.errorHistory.get(0).date = new Date(System.currentTimeMillis() - 360000);
        TVLog.errorHistory.get(1).date = new Date(System.currentTimeMillis() - 360000);
        assertEquals("the last one stays up to ten minutes", 1, TVLog.getHistory().size());
        // 660000 ms is 11 minutes, past the ten-minute limit, so nothing is returned.
        TVLog.errorHistory.get(0).date = new Date(System.currentTimeMillis() - 660000);
        assertEquals(0, TVLog.getHistory().size());
    }
}
