/*
 * Checks Grinder.updateKlTableIfPossible against the test PostgreSQL database, using a fake poster
 * that returns a fixed catalogue and serves diff files from a map. Each test starts from empty
 * brevir.kl and brevir.manifest tables, then reads back the kl rows and the stored local version,
 * and counts catalogue posts to see whether a later call asks the server again.
 */
package com.cg.brevir.grinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cg.brevir.TestSupport;
import com.cg.brevir.grinder.adaptor.FileAdaptor;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GrinderTest {

    /**
     * d2 is listed before d1 but carries Order 2 against d1's Order 1, so applying by Order runs
     * d1 first.
     */
    private static final String MANIFEST = "<Manifest><File Order=\"2\">d2.xml</File><File Order=\"1\">d1.xml</File></Manifest>";

    private final DataSource ds = TestSupport.pgDataSource();

    /** Answers the catalogue request with a fixed answer and each file from a map. */
    static class FakePoster implements IPoster {
        /**
         * Catalogue JSON built once and returned on every post.
         */
        final String catalogue;
        final Map<String, String> files;
        /**
         * Counts sendPost calls; the tests use it to see whether a later update asked the server
         * again.
         */
        int posts;

        FakePoster(int errorCode, Map<String, String> files) {
            JSONArray fileList = new JSONArray();
            // Each map key becomes one catalogue file entry whose order is its position in the
            // list so far (0, 1, ...); Map.of iteration order is unspecified, so which file gets
            // which order is arbitrary.
            files.keySet().forEach(name -> fileList.put(new JSONObject().put("fileName", name).put("href", "http://grinder/" + name)
                    .put("order", fileList.length()).put("size", 0)));
            // errorCode lets a test make the catalogue report a failure; localVersion is what a
            // successful import is expected to store.
            JSONObject catalogue = new JSONObject().put("code", "SPC_PIL").put("errorCode", errorCode).put("errorMessage", "failed")
                    .put("localVersion", "20220401").put("fileList", fileList);
            this.catalogue = new JSONObject().put("catalogueList", new JSONArray().put(catalogue)).toString();
            this.files = files;
        }

        @Override
        public String sendPost(byte[] requestData) {
            posts++;
            return catalogue;
        }

        @Override
        public byte[] downloadFile(FileAdaptor file) {
            // Looks up the file by name only; a name missing from the map gives null and getBytes
            // then throws a NullPointerException.
            return files.get(file.getFileName()).getBytes(StandardCharsets.UTF_8);
        }
    }

    @Before
    public void clearTables() throws Exception {
        // Both tables are cleared so each test starts with no kl rows and nothing stored in the
        // manifest.
        TestSupport.execute(ds, "DELETE FROM brevir.kl");
        TestSupport.execute(ds, "DELETE FROM brevir.manifest");
    }

    private String klRows() throws Exception {
        try (Connection con = ds.getConnection();
                ResultSet rs = con.createStatement().executeQuery("SELECT string_agg(kod || ':' || pilid || ':' || spcid, ',' ORDER BY kod) FROM brevir.kl")) {
            rs.next();
            return rs.getString(1);
        }
    }

    private String localVersion() throws Exception {
        return new PgMetadataResolver(ds).extractProperties().getBrevirLocalVersion();
    }

    @Test
    public void appliesDiffsInManifestOrderThenWaitsUntilDue() throws Exception {
        FakePoster poster = new FakePoster(0, Map.of("manifest.xml", MANIFEST,
                "d1.xml", "<Diff><Row cg_action=\"NEW\" code=\"001\" pil=\"p/SPC_PIL.files.first.pdf\" spc=\"s1.pdf\"/>"
                        + "<Row cg_action=\"NEW\" code=\"002\" pil=\"x.pdf\" spc=\"y.pdf\"/><Row cg_action=\"\" code=\"003\"/></Diff>",
                "d2.xml", "<Diff><Row cg_action=\"MOD\" code=\"001\" pil=\"p/SPC_PIL.files.second.pdf\" spc=\"s2.pdf\"/>"
                        + "<Row cg_action=\"DEL\" code=\"002\"/></Diff>"));

        Duration wait = Grinder.updateKlTableIfPossible(ds, poster, new DumpLogger());

        // d1 adds 001 and 002 and its row with an empty cg_action adds nothing; d2 then modifies
        // 001 and deletes 002, leaving one row whose pil path p/SPC_PIL.files.second.pdf is stored
        // as second.pdf.
        assertEquals("001:second.pdf:s2.pdf", klRows());
        assertEquals("20220401", localVersion());
        // Only a wait above 23 hours passes, so a successful import must push the next attempt
        // well into the future.
        assertTrue(wait.compareTo(Duration.ofHours(23)) > 0);

        Grinder.updateKlTableIfPossible(ds, poster, new DumpLogger());
        assertEquals("the server is not asked while the next attempt is not due", 1, poster.posts);
    }

    @Test
    public void failingDiffRollsBackButKeepsTheAttempt() throws Exception {
        // d2 inserts key 001 again after d1 already inserted it, so applying d2 fails.
        FakePoster poster = new FakePoster(0, Map.of("manifest.xml", MANIFEST,
                "d1.xml", "<Diff><Row cg_action=\"NEW\" code=\"001\" pil=\"a.pdf\" spc=\"b.pdf\"/></Diff>",
                "d2.xml", "<Diff><Row cg_action=\"NEW\" code=\"001\" pil=\"a.pdf\" spc=\"b.pdf\"/></Diff>"));

        assertThrows(RuntimeException.class, () -> Grinder.updateKlTableIfPossible(ds, poster, new DumpLogger()));

        // Neither d1's row nor the new version survives: the whole import is rolled back when d2
        // fails.
        assertNull(klRows());
        assertEquals("", localVersion());
        // The failed attempt was still recorded, so this call does not post again and posts stays
        // 1.
        Grinder.updateKlTableIfPossible(ds, poster, new DumpLogger());
        assertEquals(1, poster.posts);
    }

    @Test
    public void catalogueWithErrorIsSkipped() throws Exception {
        // errorCode 5 marks the only catalogue as failed; just the manifest is served.
        FakePoster poster = new FakePoster(5, Map.of("manifest.xml", MANIFEST));

        Duration wait = Grinder.updateKlTableIfPossible(ds, poster, new DumpLogger());

        // No version is stored, yet the returned wait still exceeds 23 hours, so a failed
        // catalogue also defers the next attempt.
        assertEquals("", localVersion());
        assertTrue(wait.compareTo(Duration.ofHours(23)) > 0);
    }
}
