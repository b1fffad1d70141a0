/*
 * Servlet that wires one PostgreSQL data source into the grinder updater and the SOAP processor
 * factory at init. A POST is answered by a processor chosen from its SOAPAction header, which is
 * always closed afterwards. A GET on /grinder/state or /grinder/force is passed to the updater,
 * and any other GET path gets 404. The updater is shut down in destroy.
 */
package com.cg.brevir.server;

import com.cg.brevir.grinder.GrinderUpdater;
import com.cg.brevir.server.netdoserver.get.letak.HttpLetakDownloader;
import com.cg.brevir.server.netdoserver.get.letak.PgLetakCacheExtractor;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The war's start: runs the grinder updater, answers SOAP POSTs through ProcessorFactory and serves
 * the grinder pages /grinder/state and /grinder/force. Settings are Java system properties.
 */
public class BrevirServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(BrevirServlet.class);

	private static final String ENCODING = "utf-8";

	private GrinderUpdater grinderUpdater;

	private ProcessorFactory processorFactory;

	/**
	 * The PostgreSQL data source named by the settings brevir.pgUrl, brevir.pgUser and
	 * brevir.pgPassword.
	 */
	public static DataSource createPgDataSource() {
		PGSimpleDataSource result = new PGSimpleDataSource();
		// Each default applies only when its system property is not set.
		result.setUrl(System.getProperty("brevir.pgUrl", "jdbc:postgresql://localhost:5432/brevir?currentSchema=brevir"));
		result.setUser(System.getProperty("brevir.pgUser", "brevir"));
		result.setPassword(System.getProperty("brevir.pgPassword", "brevir"));
		return result;
	}

	@Override
	public void init() throws ServletException {
		// The same data source is shared by the updater, the leaflet cache and the processor
		// factory.
		DataSource pgds = createPgDataSource();
		grinderUpdater = new GrinderUpdater(pgds);
		// The servlet context's getRealPath serves as the war path resolver through a method
		// reference. The two downloaders differ only by their separately configurable base URLs.
		processorFactory = new ProcessorFactory(getServletContext()::getRealPath,
				new HttpLetakDownloader(System.getProperty("brevir.lsmUrl", "http://localhost:8089/lsm/")),
				new PgLetakCacheExtractor(pgds),
				new HttpLetakDownloader(System.getProperty("brevir.letakUrl", "http://localhost:8089/letaky/")),
				pgds);
		log.info("-init");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String soapAction = req.getHeader("SOAPAction");
		log.debug(String.format("+doPost|%s", soapAction));
		IWebRequestProcessor processor;
		try {
			// A SOAPAction the factory rejects becomes a ServletException before any response is
			// written.
			processor = processorFactory.createFromSoapAction(soapAction);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
		// The content type is set before the body is written, because headers can no longer change
		// once output is committed.
		resp.setContentType("text/xml; charset=" + ENCODING);
		try {
			processor.process(req.getInputStream(), resp.getOutputStream(), ENCODING);
		} catch (Exception ex) {
			throw new ServletException(ex);
		} finally {
			// The processor is closed whether process succeeded or threw.
			processor.close();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// getPathInfo is null when nothing follows the servlet path; that matches neither page and
		// gets 404.
		String path = req.getPathInfo();
		resp.setContentType("text/html; charset=" + ENCODING);
		if ("/grinder/state".equals(path)) {
			try {
				grinderUpdater.dumpState(resp.getWriter());
			} catch (SQLException ex) {
				throw new ServletException(ex);
			}
		} else if ("/grinder/force".equals(path)) {
			grinderUpdater.forceImport(resp.getWriter());
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	public void destroy() {
		grinderUpdater.destroy();
	}
}
