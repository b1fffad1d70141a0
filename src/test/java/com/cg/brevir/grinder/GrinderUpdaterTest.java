/*
 * Checks that GrinderUpdater's background thread survives repeated forced imports and ends on
 * destroy. A last-attempt time of now in brevir.manifest keeps the updater sleeping, forceImport
 * wakes it, and the grinder URL points at a closed port so each woken import fails quickly.
 */
package com.cg.brevir.grinder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cg.brevir.TestSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.junit.Test;

public class GrinderUpdaterTest {

    /** Forces until the sleeping updater is woken; false when it never is within 10 s. */
    private static boolean forceUntilWoken(GrinderUpdater updater) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // The test takes this page as proof that the sleeping updater was woken; any other
            // output means trying again after 100 ms, up to 100 times.
            if (force(updater).equals("<html>interrupted</html>")) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String force(GrinderUpdater updater) {
        StringWriter out = new StringWriter();
        updater.forceImport(new PrintWriter(out));
        return out.toString();
    }

    @Test
    public void forcesInARowLeaveTheUpdaterAlive() throws Exception {
        // The woken updater's import fails at once: nothing listens there.
        System.setProperty("brevir.grinderUrl", "http://localhost:1/grinder/rest/common/askCatalogue");
        DataSource ds = TestSupport.pgDataSource();
        TestSupport.execute(ds, "DELETE FROM brevir.manifest");
        // Stamping the last attempt as now puts the next scheduled attempt in the future, so the
        // updater sleeps instead of importing at once.
        TestSupport.execute(ds, "INSERT INTO brevir.manifest (property,value) VALUES (?,?)", "brevirlastupdateattempt",
                DateTimeSupport.localDateTimeToDateTimeString(LocalDateTime.now()));

        GrinderUpdater updater = new GrinderUpdater(ds);
        try {
            assertTrue(forceUntilWoken(updater));
            // The updater is busy with the import now, so these forces time out.
            force(updater);
            force(updater);
            assertTrue("a later force still wakes the updater", forceUntilWoken(updater));
        } finally {
            updater.destroy();
        }
        // The updater's thread is found by its name; each such thread must end within 10 s after
        // destroy.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("grinder-update-thread")) {
                thread.join(10000);
                assertFalse("destroy ends the updater", thread.isAlive());
            }
        }
    }
}
