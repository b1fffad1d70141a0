/*
 * Maps an incoming SOAP action header to the processor that will handle it. The constructor builds
 * one letak extractor, the db3 source selectors and one schema-explorer cache factory, and every
 * NetDo processor created later shares them. For a NetDo action, the factory picks the db3 source
 * from configuration, or failing that from the current db3 database files. It then builds the
 * brevir db3 path for that source and opens a data source on it. Finally it combines that data
 * source with the shared extractor, the PostgreSQL data source and the cache factory.
 */
package com.cg.brevir.server;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.server.config.CachedConfigDb3SourceSelector;
import com.cg.brevir.server.dbresolution.CurrentDatabaseSelector;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.Db3Manipulator;
import com.cg.brevir.server.dbresolution.obj.Db3DatabaseFileInfo;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.CacheFactory;
import com.cg.brevir.server.netdoserver.NetDoFunctionProcessor;
import com.cg.brevir.server.netdoserver.get.letak.CompositLetakExtractor;
import com.cg.brevir.server.netdoserver.get.letak.ILsmBlobDownloader;
import com.cg.brevir.server.netdoserver.get.letak.LocalCompositeLetakCacheExtractor;
import com.cg.brevir.server.netdoserver.ping.PingNetDoFunctionProcessor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ProcessorFactory {

	/**
	 * The constants include the surrounding double quotes because they are compared with equals
	 * against the raw header value, so an unquoted action matches neither and is rejected.
	 */
	final static String SOAP_PING="\"http://cz.cgm.com/IMSQLWcfInterface/Ping\"";
	final static String SOAP_NETDO="\"http://cz.cgm.com/IMSQLWcfInterface/NetDo\"";
	
	private final Logger log=LoggerFactory.getLogger(ProcessorFactory.class);

	private final IWarPathResolver warPathResolver;
	
	private final CompositLetakExtractor loader;

	private final CurrentDatabaseSelector currentDatabaseSelector;

	private final CachedConfigDb3SourceSelector configDb3SourceSelector;
	
	private final DataSource pgds;

	/**
	 * A single instance is handed to every NetDo processor, so table-info caches and the
	 * PostgreSQL metadata resolver outlive individual requests.
	 */
	private final CacheFactory	schemaExplorerFactory=new CacheFactory();
	


	public ProcessorFactory(IWarPathResolver warPathResolver,
			ILsmBlobDownloader downloader, LocalCompositeLetakCacheExtractor.ILocalDbLetakCacheExtractor brevirBlobLocalCache, CompositLetakExtractor.ILetakDownloader missingLetakDownloader, DataSource pgds) {
		
		this.loader = new CompositLetakExtractor(downloader, brevirBlobLocalCache,warPathResolver,missingLetakDownloader);
		this.warPathResolver=warPathResolver;
		
		this.currentDatabaseSelector=new CurrentDatabaseSelector(warPathResolver);
		this.configDb3SourceSelector=new CachedConfigDb3SourceSelector(warPathResolver);
		this.pgds=pgds;
	}


	/**
	 * Any action other than the two constants, including null, ends in IllegalStateException and
	 * no processor is returned.
	 */
	public IWebRequestProcessor createFromSoapAction(String soapaction) throws SQLException, SAXException, ParserConfigurationException, XPathExpressionException, IOException{
		log.debug(String.format("+createFromSoapAction|%s", soapaction));
		IWebRequestProcessor result;
		if (SOAP_PING.equals(soapaction)){
			result=new PingNetDoFunctionProcessor();
		}else if (SOAP_NETDO.equals(soapaction)){
			// The source is determined, and a new db3 data source opened, on each NetDo request
			// rather than once in the constructor.
			Db3SourceEnum source=determineDb3Source();			
			String db3BrevirPath=Db3DatabaseSourcePathResolver.generateFileName(warPathResolver,source, Db3TypeEnum.BREVIR);
			DataSource ds=Db3Manipulator.getDb3DataSource(db3BrevirPath);

			result=new NetDoFunctionProcessor(ds, loader, source,pgds, schemaExplorerFactory);

			
		}else{
			throw new IllegalStateException(String.format("Unsopported soapaction %s",soapaction));
		}
		
		log.debug(String.format("-createFromSoapAction|%s", soapaction));
		
		return result;

	}


	private Db3SourceEnum determineDb3Source() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		Optional<Db3SourceEnum> selectionFromConfig=configDb3SourceSelector.determineDb3SourceFromConfig();
		// Configuration wins; the db3 database files are consulted only when the config selector
		// returns an empty Optional.
		Db3SourceEnum result = selectionFromConfig.isPresent()? selectionFromConfig.get():determineDb3SourceFromDb3Dbs();
		log.debug(String.format("-determineDb3Source|%s", result)); 
		return result;
	}


	private Db3SourceEnum determineDb3SourceFromDb3Dbs() {
		Db3DatabaseFileInfo db3DatabaseFileInfo = currentDatabaseSelector.selectCurrentDatabase();
		// A null selection means no usable brevir database, so the request fails here instead of
		// passing on a null source.
		if (db3DatabaseFileInfo==null) throw new IllegalStateException("Nne\u00ed dostupn\u00e1 datab\u00e1ze brevir");
		
		Db3SourceEnum result=db3DatabaseFileInfo.getSource();
		log.debug(String.format("-determineDb3SourceFromDb3Dbs|%s", result)); 
		
		return result;
	}



}
