/*
 * Runs one scheduled import from the grinder server into brevir.kl. It checks the stored
 * next-attempt wait, records the attempt, posts the local version and receives a JSON catalogue
 * list. For each catalogue it downloads and parses every file and applies the manifest's diffs.
 * Each catalogue is committed in its own transaction on one connection that is held for the whole
 * attempt and closed at the end.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.CatalogueAdaptor;
import com.cg.brevir.grinder.adaptor.FileAdaptor;
import com.cg.brevir.grinder.adaptor.FileDiffAdaptor;
import com.cg.brevir.grinder.adaptor.FileManifestAdaptor;
import com.cg.brevir.grinder.adaptor.GrinderAdaptor;
import com.cg.brevir.grinder.adaptor.GrinderRequestDocumentBuilder;
import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.support.XmlHelper;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * One import attempt: asks the grinder server for the catalogue newer than the stored local
 * version and applies its diff files to brevir.kl.
 */
public class Grinder {
    private static final Logger log = LoggerFactory.getLogger(Grinder.class);

    static final String MANIFEST_FILE_NAME = "manifest.xml";

    /**
     * Does nothing while the next attempt is not due. Otherwise the attempt time is stored and
     * committed first, so a failing import is not retried before the next attempt is due.
     *
     * @return the wait before the next attempt
     */
    public static Duration updateKlTableIfPossible(DataSource ds, IPoster poster, DumpLogger dl) throws Exception {
        log.info("+updateKlTableIfPossible");
        Connection con = ds.getConnection();
        try {
            // With auto-commit off, every step below commits explicitly, so the attempt record,
            // each catalogue import and the final read are separate transactions.
            con.setAutoCommit(false);
            Duration wait = PgMetadataResolver.extractProperties(con).getBrevirNextUpdateAttemptDuration();
            con.commit();
            // A positive wait such as PT30S means the attempt is not due and is returned
            // unchanged; a zero or negative wait means it is due.
            if (!wait.isNegative() && !wait.isZero()) {
                dl.info(String.format("Next update attempt not due yet|%s", wait));
                log.info(String.format("-updateKlTableIfPossible|%s", wait));
                return wait;
            }

            ManifestAdaptor manifest = ManifestAdaptor.updateLastUpdateAttempt(con);
            con.commit();
            dl.info(String.format("Update attempt|localVersion %s", manifest.getBrevirLocalVersion()));

            GrinderRequestDocumentBuilder requestBuilder = new GrinderRequestDocumentBuilder();
            requestBuilder.setLocalVersion(manifest.getBrevirLocalVersion());
            // The request carries only the local version read just after the attempt was recorded;
            // the server's answer is parsed as a JSON object.
            String response = poster.sendPost(requestBuilder.buildToByteArray());
            Stream<CatalogueAdaptor> catalogues = new GrinderAdaptor(new JSONObject(response)).getCatalogueList();
            // A response without a catalogue list is not an error: nothing is imported, and the
            // wait is still read and returned below.
            if (catalogues == null) {
                dl.info("No catalogue list in the response");
            } else {
                // Catalogues are imported in stream order. An exception from one stops the loop
                // and leaves the method, but catalogues committed before it stay imported.
                for (Iterator<CatalogueAdaptor> it = catalogues.iterator(); it.hasNext();) {
                    importCatalogue(con, poster, dl, it.next());
                }
            }

            // The wait is read again so the returned value follows from the attempt time stored
            // above rather than from the value read before it.
            Duration result = PgMetadataResolver.extractProperties(con).getBrevirNextUpdateAttemptDuration();
            con.commit();
            log.info(String.format("-updateKlTableIfPossible|%s", result));
            return result;
        } finally {
            con.close();
        }
    }

    /**
     * Downloads every file of the catalogue, then applies the diffs listed in its manifest and
     * stores the catalogue's local version, all in one transaction.
     */
    private static void importCatalogue(Connection con, IPoster poster, DumpLogger dl, CatalogueAdaptor catalogue) throws Exception {
        log.info(String.format("+importCatalogue|%s|%s", catalogue.getCode(), catalogue.getLocalVersion()));
        // A catalogue with an error code is logged and skipped without throwing, so the remaining
        // catalogues are still tried.
        if (catalogue.getErrorCode() != 0) {
            dl.error(String.format("Catalogue %s error %d|%s", catalogue.getCode(), catalogue.getErrorCode(), catalogue.getErrorMessage()));
            return;
        }

        // Every file is downloaded and parsed before any change is made, so a failed download or
        // bad XML throws before the database is touched. A repeated file name keeps the last
        // download.
        Map<String, Element> files = new HashMap<>();
        for (Iterator<FileAdaptor> it = catalogue.getFileList().iterator(); it.hasNext();) {
            FileAdaptor file = it.next();
            byte[] data = poster.downloadFile(file);
            files.put(file.getFileName(), XmlHelper.parse(new ByteArrayInputStream(data)));
            dl.info(String.format("Downloaded %s|%d bytes", file.getFileName(), data.length));
        }

        Element manifestElement = files.get(MANIFEST_FILE_NAME);
        if (manifestElement == null) {
            dl.info(String.format("Catalogue %s|%s has no %s, nothing to import", catalogue.getCode(), catalogue.getLocalVersion(), MANIFEST_FILE_NAME));
            return;
        }

        try {
            // Diffs run in the order the manifest lists them. A listed file that was not
            // downloaded throws and rolls back every diff already applied.
            for (String fileName : new FileManifestAdaptor(manifestElement).getOrderedFilenameList()) {
                Element diffElement = files.get(fileName);
                if (diffElement == null) {
                    throw new IllegalStateException(String.format("Diff file %s was not downloaded", fileName));
                }
                FileDiffAdaptor diff = new FileDiffAdaptor(fileName, diffElement);
                // Commands share the connection and stay uncommitted until the local version is
                // stored with them.
                diff.getCommandAdaptors().forEach(command -> command.performDbCommand(con));
                dl.info(String.format("Applied %s", diff.getFileName()));
            }
            // The new local version is written in the same transaction as the diffs, so the
            // version and the data change together or not at all.
            ManifestAdaptor.updateLocalVersion(con, catalogue.getLocalVersion());
            con.commit();
        } catch (Exception ex) {
            // Rolling back removes both the applied diffs and the version update. The rethrow then
            // ends the whole attempt.
            con.rollback();
            dl.error(String.format("Import of %s rolled back|%s", catalogue.getLocalVersion(), ex));
            throw ex;
        }
        dl.info(String.format("Imported localVersion %s", catalogue.getLocalVersion()));
        log.info(String.format("-importCatalogue|%s", catalogue.getLocalVersion()));
    }
}
