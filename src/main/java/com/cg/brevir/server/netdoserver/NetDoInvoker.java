/*
 * Routes each parsed NetDo function by the type prefix of its db file name and wraps the chosen
 * server's GetResponse in a NetDoResponse.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.get.letak.GetNetDoLetakServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.obj.NetDoFunction;
import com.cg.brevir.server.netdoserver.obj.NetDoResponse;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

/**
 * Sends a request on a LETAK db file to the letak server and any other to the metadata server.
 */
public class NetDoInvoker {

	private final IGetNetDoServer metadataServer;

	private final GetNetDoLetakServer letakServer;

	public NetDoInvoker(IGetNetDoServer metadataServer, GetNetDoLetakServer letakServer) {
		this.metadataServer = metadataServer;
		this.letakServer = letakServer;
	}

	public NetDoResponse invoke(NetDoFunction function) throws SQLException, IOException, InvalidCipherTextException, CompressorException, ParserConfigurationException, SAXException {
		GetRequest get = function.getGet();
		// The type is read from the db name's prefix, ignoring case: "letak_online.db3" gives
		// LETAK and "brevir.db3" gives BREVIR. An unknown prefix throws IllegalArgumentException
		// before any server is called.
		boolean isLetak = Db3DatabaseSourcePathResolver.db3TypeFromFileName(get.getDb()) == Db3TypeEnum.LETAK;
		IGetNetDoServer server = isLetak ? letakServer : metadataServer;
		return new NetDoResponse(server.invoke(get));
	}
}
