/*
 * Handles one NetDo SOAP request by parsing the input stream into a function, running it and
 * writing the response as XML in the given encoding. The constructor assembles a composite
 * metadata server from two metadata servers, one over the db3 data source and one over the
 * PostgreSQL data source. Each of these uses a cached schema explorer from the shared factory, and
 * the composite also holds the shared PostgreSQL metadata resolver. For every call, process pairs
 * that metadata server with a letak server built from the extractor and source, and the invoker
 * dispatches the parsed function to them.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.IWebRequestProcessor;
import com.cg.brevir.server.netdoserver.get.letak.CompositLetakExtractor;
import com.cg.brevir.server.netdoserver.get.letak.GetNetDoLetakServer;
import com.cg.brevir.server.netdoserver.get.metadata.CompositGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.metadata.GetNetDoMetadataServer;
import com.cg.brevir.server.netdoserver.get.metadata.IPgMetadataResolver;
import com.cg.brevir.server.netdoserver.get.metadata.ISchemaExplorer;
import com.cg.brevir.server.netdoserver.obj.NetDoFunction;
import com.cg.brevir.server.netdoserver.obj.NetDoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.ParseException;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

public class NetDoFunctionProcessor implements IWebRequestProcessor {

	private final CompositGetNetDoServer  metadataServer;
	private final CompositLetakExtractor loader;
	private final Db3SourceEnum source;

	public NetDoFunctionProcessor(
			DataSource ds, CompositLetakExtractor loader, Db3SourceEnum source, DataSource dsPg, CacheFactory schemaExplorerFactory) {
		ISchemaExplorer db3SchemaExplorer = schemaExplorerFactory.createDb3SchemaExplorer(ds);
		ISchemaExplorer pgSchemaExplorer = schemaExplorerFactory.createPgSchemaExplorer(dsPg);
		
		IPgMetadataResolver pgMetadataResolver = schemaExplorerFactory.createPgMetadataResolver(dsPg);
		// The PostgreSQL-backed metadata server receives the same db3 source value as the
		// db3-backed one.
		metadataServer=new CompositGetNetDoServer(
					new GetNetDoMetadataServer(ds,source,db3SchemaExplorer),
					new GetNetDoMetadataServer(dsPg,source,pgSchemaExplorer), 
					pgMetadataResolver
				);
		this.loader=loader;
		this.source=source;
	}

	@Override
	public void process(InputStream is, OutputStream buffer, String encoding) throws XMLStreamException, InvalidCipherTextException, SQLException, CompressorException, IOException, ParseException, SAXException, ParserConfigurationException {
		NetDoFunction input=NetDoParser.parse(is);
		// A new invoker and letak server are built on every call; only the metadata server
		// persists between calls.
		NetDoInvoker invoker=new NetDoInvoker(metadataServer, new GetNetDoLetakServer(loader, source));
		NetDoResponse res = invoker.invoke(input);
		res.writeToXml(buffer,encoding);
	}

	/**
	 * Empty, so closing the processor releases nothing.
	 */
	@Override
	public void close() {}
	
}
