/*
 * Runs a single low-priority background thread that repeatedly calls
 * Grinder.updateKlTableIfPossible and then sleeps for the Duration it returns, and offers
 * HTML-writing hooks to wake it early or show its state. The sleep is a timed wait on a two-party
 * CyclicBarrier, so forceImport wakes the thread only when it meets that wait as the second party;
 * after a wake-up the last update attempt is cleared through ManifestAdaptor before the next
 * cycle. destroy interrupts the thread, which ends its loop. dumpState reads the manifest through
 * PgMetadataResolver using the thread's DataSource and appends the thread's DumpLogger contents.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrinderUpdater {
    private static final Logger logger = LoggerFactory.getLogger(GrinderUpdater.class);

    private static final String THREAD_NAME = "grinder-update-thread";

    /**
     * The loop ends when the interrupt reaches a barrier wait, which checks the flag on entry, or
     * when the update call throws InterruptedException.
     */
    public void destroy() {
        logger.debug("+destroy");
        try {
            updaterThread.interrupt();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        logger.debug("-destroy");
    }

    public class UpdaterThread extends Thread {
        private final Logger logger = LoggerFactory.getLogger(UpdaterThread.class);
        private final DataSource ds;
        /**
         * Gathers the thread's messages for dump; the same instance is handed to every update
         * call.
         */
        private final DumpLogger dl = new DumpLogger();
        /**
         * Two parties, the updater's timed wait and a forceImport call, must meet for the sleep to
         * end early.
         */
        private final CyclicBarrier barrier = new CyclicBarrier(2);

        public UpdaterThread(DataSource ds) {
            this.ds = ds;
        }

        /**
         * Succeeds only if the updater is already waiting on the barrier; otherwise it gives up
         * after 1 ms with TimeoutException, which breaks the barrier until the updater resets it.
         */
        public void forceImport() throws InterruptedException, TimeoutException, BrokenBarrierException {
            barrier.await(1, TimeUnit.MILLISECONDS);
        }

        public DataSource getDataSource() {
            return this.ds;
        }

        @Override
        public void run() {
            logger.info("+UpdaterThread.run");
            dl.info("+UpdaterThread.run");
            // One poster is created per run and reused for every cycle.
            IPoster poster = new PosterImpl();

            while (true) {
                Duration duration;
                try {
                    // Returns how long to sleep; a negative duration skips the wait, so the next
                    // update starts at once.
                    duration = Grinder.updateKlTableIfPossible(ds, poster, dl);
                } catch (InterruptedException e) {
                    logger.info("interrupted");
                    dl.info("interrupted");
                    break;
                } catch (Exception ex) {
                    logger.error(ex.toString());
                    dl.error(ex.toString());
                    ex.printStackTrace();
                    // Any other failure backs off for a full day before the next try.
                    duration = Duration.ofHours(24);
                }

                try {
                    if (!duration.isNegative()) {
                        // For example, a 90-minute duration waits up to 5,400,000 ms, while a zero
                        // duration times out at once and is handled as a timeout below.
                        long sleepMilis = duration.toMillis();
                        logger.info(String.format("Sleeping %d miliseconds", sleepMilis));
                        dl.info(String.format("Sleeping %d miliseconds", sleepMilis));
                        // Returns early only if forceImport arrives during the wait; otherwise
                        // TimeoutException is thrown when the time has elapsed.
                        barrier.await(sleepMilis, TimeUnit.MILLISECONDS);
                        // Reached only on a forced wake-up.
                        barrier.reset();

                        dl.info("Sleeping interrupted");
                        //reset attept time
                        ManifestAdaptor.resetLastUpdateAttempt(ds);
                    }
                } catch (BrokenBarrierException bbe) {
                    // A barrier broken earlier by a timed-out forceImport makes this await fail at
                    // once, so the loop runs another update without sleeping.
                    logger.info("interrupted - BrokenBarrierException");
                    dl.info("interrupted - BrokenBarrierException");
                    // A force that timed out broke the barrier: make it usable again and go on.
                    barrier.reset();
                } catch (InterruptedException e) {
                    logger.info("interrupted");
                    dl.info("interrupted");
                    // An interrupt during the wait ends the loop and the thread.
                    break;
                } catch (Exception ex) {
                    logger.error(ex.toString());
                    dl.error(ex.toString());
                    ex.printStackTrace();
                    // a timed-out wait leaves the barrier broken, so make it usable for the next sleep
                    if (ex instanceof TimeoutException) {
                        barrier.reset();
                    }
                }
            }
            logger.info("-UpdaterThread.run");
            dl.info("-UpdaterThread.run");
        }

        /**
         * Called from dumpState on the caller's thread.
         */
        public void dump(PrintWriter writer) {
            dl.dump(writer);
        }
    }

    private final UpdaterThread updaterThread;

    /**
     * Starts the thread immediately, so the first update begins as soon as an instance is
     * constructed.
     */
    public GrinderUpdater(DataSource ds) {
        updaterThread = new UpdaterThread(ds);
        updaterThread.setName(THREAD_NAME);
        updaterThread.setPriority(Thread.MIN_PRIORITY);
        updaterThread.start();
    }

    /**
     * Opens a new resolver on each call, so each dump reads the current manifest; if that read
     * throws, "<html>" has already been written and the SQLException propagates.
     */
    public void dumpState(PrintWriter writer) throws SQLException {
        writer.write("<html>");
        PgMetadataResolver resolver = new PgMetadataResolver(updaterThread.getDataSource());
        ManifestAdaptor manifest = resolver.extractProperties();
        writer.write("<ul>");
        writer.write("<li>");
        writer.write(String.format("SchemaVesion: %d", manifest.getSchemaVesion()));
        writer.write("</li>");
        writer.write("<li>");
        writer.write(String.format("BrevirLocalVersion: %s", manifest.getBrevirLocalVersion()));
        writer.write("</li>");
        writer.write("<li>");
        writer.write(String.format("BrevirNextUpdateAttemptDuration: %s", manifest.getBrevirNextUpdateAttemptDuration().toString()));
        writer.write("</li>");
        writer.write("</ul>");
        writer.write("<pre>");
        updaterThread.dump(writer);
        writer.write("</pre>");
        writer.write("</html>");
    }

    /**
     * Writes "interrupted" when the updater was waiting and has been woken; otherwise it writes
     * the exception's name and message, TimeoutException when the updater was not waiting.
     */
    public void forceImport(PrintWriter writer) {
        writer.write("<html>");
        try {
            updaterThread.forceImport();
            writer.write("interrupted");
        } catch (InterruptedException e) {
            writer.write("InterruptedException: " + e.getMessage());
            e.printStackTrace();
        } catch (TimeoutException e) {
            writer.write("TimeoutException: " + e.getMessage());
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            writer.write("BrokenBarrierException: " + e.getMessage());
            e.printStackTrace();
        }
        writer.write("</html>");
    }
}
