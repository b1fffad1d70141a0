/*
 * Checks ProcessorFactory's dispatch by SOAP action and how a NetDo GET on brevir.db3 picks its
 * source: the newer of the online and offline db3 files in a temporary war, the source named in
 * WEB-INF/config.xml, or PostgreSQL once a local version is stored there. Each test starts with
 * empty PostgreSQL manifest and kl tables and two db3 files, an older online one and a newer
 * offline one, each with one kl row for 0012345 that differs in pilid. It also checks
 * CurrentDatabaseSelector and reading the db3 type from a file name.
 */
package com.cg.brevir.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.TestSupport;
import com.cg.brevir.server.dbresolution.CurrentDatabaseSelector;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;

import java.io.File;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sqlite.SQLiteDataSource;

public class ProcessorFactoryTest {

	@Rule
	public TemporaryFolder war = new TemporaryFolder();

	private final DataSource pgds = TestSupport.pgDataSource();

	private IWarPathResolver warPathResolver;

	/** A BREVIR db3 file with its manifest and one kl row. */
	static void createBrevirDb3(IWarPathResolver warPathResolver, Db3SourceEnum source, String createDate, String pilid) throws Exception {
		// The path comes from the same generateFileName the server uses, so the factory finds this
		// file.
		File file = new File(Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, source, Db3TypeEnum.BREVIR));
		// mkdirs is needed because the temporary war starts empty.
		file.getParentFile().mkdirs();
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + file);
		TestSupport.execute(ds, "CREATE TABLE manifest (property TEXT PRIMARY KEY, value TEXT)");
		TestSupport.execute(ds, "CREATE TABLE kl (kod TEXT PRIMARY KEY, pilid TEXT, spcid TEXT)");
		// Both files store online as 0; the config test reads 1 back from the online source, so
		// that value is not simply the stored one.
		TestSupport.execute(ds, "INSERT INTO manifest (property,value) VALUES (?,?),(?,?)", "createDate", createDate, "online", "0");
		TestSupport.execute(ds, "INSERT INTO kl (kod,pilid,spcid) VALUES (?,?,?)", "0012345", pilid, "spc.pdf");
	}

	private ProcessorFactory createFactory() {
		// The three leaflet lookups always return null, so only db3 and PostgreSQL answers matter
		// here.
		return new ProcessorFactory(warPathResolver, name -> null, name -> null, name -> null, pgds);
	}

	private String getKl(ProcessorFactory factory, String kod) throws Exception {
		// Asks pilid and spcid for one kod; the answer lists kod, pilid and spcid in that order.
		return TestSupport.netDoGet(factory, "brevir.db3", "kl", "kod", kod, "pilid", "spcid");
	}

	private void writeConfig(String source) throws Exception {
		// The config names the db3 source by its enum constant name.
		Files.writeString(new File(warPathResolver.getRealPath("/WEB-INF/config.xml")).toPath(), "<config><db3Source>" + source + "</db3Source></config>");
	}

	@Before
	public void setUp() throws Exception {
		// Maps each war path under the temporary folder, e.g. /WEB-INF/config.xml to that file in
		// the folder's root.
		warPathResolver = path -> new File(war.getRoot(), path).getPath();
		TestSupport.execute(pgds, "DELETE FROM brevir.manifest");
		TestSupport.execute(pgds, "DELETE FROM brevir.kl");
		createBrevirDb3(warPathResolver, Db3SourceEnum.SOURCE_ONLINE, "2022-05-01", "online.pdf");
		createBrevirDb3(warPathResolver, Db3SourceEnum.SOURCE_OFFLINE, "2022-06-01", "offline.pdf");
	}

	@Test
	public void pingAnswersPingResponse() throws Exception {
		String response = TestSupport.call(createFactory(), TestSupport.SOAP_PING, "<Ping xmlns=\"http://cz.cgm.com/\"/>");
		assertTrue(response, response.contains("<s:Body><PingResponse xmlns=\"http://cz.cgm.com/\"/></s:Body>"));
	}

	@Test
	public void netDoGetAnswersFromTheNewestDb3() throws Exception {
		ProcessorFactory factory = createFactory();

		// Without a config the newer offline file answers, hence offline.pdf.
		assertTrue(getKl(factory, "0012345").contains("<Get database=\"brevir_offline.db3\" found=\"true\"><Value type=\"String\">0012345</Value>"
				+ "<Value type=\"String\">offline.pdf</Value><Value type=\"String\">spc.pdf</Value></Get>"));
		// A missing row still echoes the key and gives an empty Value for each asked column.
		assertTrue(getKl(factory, "999").contains("found=\"false\"><Value type=\"String\">999</Value><Value/><Value/></Get>"));

		// A two-column key asked in the other order, and a NULL float.
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, Db3SourceEnum.SOURCE_OFFLINE, Db3TypeEnum.BREVIR));
		// The table is added after the factory was built, and the next GET still finds it.
		TestSupport.execute(ds, "CREATE TABLE pair (a TEXT, b TEXT, f FLOAT, PRIMARY KEY (a,b))");
		TestSupport.execute(ds, "INSERT INTO pair VALUES ('x','y',NULL),('y','x',2.5)");
		String pair = TestSupport.call(factory, TestSupport.SOAP_NETDO, "<NetDo xmlns=\"http://cz.cgm.com/\"><Get db=\"brevir.db3\" table=\"pair\">"
				+ "<Column name=\"b\" type=\"String\">y</Column><Column name=\"a\" type=\"String\">x</Column><Column name=\"f\"/></Get></NetDo>");
		// Key columns come back in the order asked (b, then a), and the NULL float becomes an
		// untyped empty Value.
		assertTrue(pair, pair.contains("found=\"true\"><Value type=\"String\">y</Value><Value type=\"String\">x</Value><Value/></Get>"));
	}

	@Test
	public void configNamesTheSourceAndOnlyOnlineReadsOnline() throws Exception {
		writeConfig("SOURCE_ONLINE");
		ProcessorFactory factory = createFactory();

		assertTrue(getKl(factory, "0012345").contains("<Get database=\"brevir_online.db3\" found=\"true\"><Value type=\"String\">0012345</Value><Value type=\"String\">online.pdf"));
		writeConfig("SOURCE_OFFLINE");
		// The same factory still reads online after the config changed, so it reads the config
		// only once.
		String online = TestSupport.netDoGet(factory, "brevir.db3", "manifest", "property", "online", "value");
		assertTrue("the config is read once", online.contains("<Value type=\"String\">online</Value><Value type=\"String\">1</Value>"));
		String offline = TestSupport.netDoGet(createFactory(), "brevir.db3", "manifest", "property", "online", "value");
		assertTrue(offline.contains("<Value type=\"String\">online</Value><Value type=\"String\">0</Value>"));
	}

	@Test
	public void klComesFromPostgresOnceItsVersionIsReached() throws Exception {
		// With a brevirlocalversion stored, the kl row comes from PostgreSQL even though both db3
		// files hold a row for the same kod.
		TestSupport.execute(pgds, "INSERT INTO brevir.manifest (property,value) VALUES (?,?)", "brevirlocalversion", "20220331");
		TestSupport.execute(pgds, "INSERT INTO brevir.kl (kod,pilid,spcid) VALUES (?,?,?)", "0012345", "pg.pdf", "pgspc.pdf");

		assertTrue(getKl(createFactory(), "0012345").contains("<Value type=\"String\">pg.pdf</Value>"));
	}

	@Test
	public void unknownSoapActionFails() {
		// An action other than Ping or NetDo is rejected with an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> createFactory().createFromSoapAction("\"http://cz.cgm.com/IMSQLWcfInterface/Other\""));
	}

	@Test
	public void selectionPassesOverUnreadableAndMissingFiles() throws Exception {
		CurrentDatabaseSelector selector = new CurrentDatabaseSelector(warPathResolver);
		assertEquals(Db3SourceEnum.SOURCE_OFFLINE, selector.selectCurrentDatabase().getSource());

		// Overwriting the newer file with text makes it unreadable, so the same selector falls
		// back to the online file and is shown to recheck the files on each call.
		Files.writeString(new File(Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, Db3SourceEnum.SOURCE_OFFLINE, Db3TypeEnum.BREVIR)).toPath(), "not a database");
		assertEquals(Db3SourceEnum.SOURCE_ONLINE, selector.selectCurrentDatabase().getSource());

		// With the war root moved to a folder holding no db3 files, no database is selected and
		// null comes back.
		assertNull(new CurrentDatabaseSelector(path -> new File(war.getRoot(), "none" + path).getPath()).selectCurrentDatabase());
	}

	@Test
	public void db3TypeComesFromTheFileName() {
		// Matching ignores case (Letak) and a _online suffix, and any other name is an
		// IllegalArgumentException.
		assertEquals(Db3TypeEnum.LETAK, Db3DatabaseSourcePathResolver.db3TypeFromFileName("Letak.db3"));
		assertEquals(Db3TypeEnum.BREVIR, Db3DatabaseSourcePathResolver.db3TypeFromFileName("brevir_online.db3"));
		assertThrows(IllegalArgumentException.class, () -> Db3DatabaseSourcePathResolver.db3TypeFromFileName("other.db3"));
	}
}
