/*
 * Looks a leaflet up by the name in the first value, writes the bytes into the request's own
 * values array and reports found or not. The response names the LETAK file of the configured
 * source.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.IGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Answers a GET on a LETAK db: values[0] names the leaflet and, when found, its bytes go to
 * values[1].
 */
public class GetNetDoLetakServer implements IGetNetDoServer {

	private final CompositLetakExtractor loader;

	private final Db3SourceEnum source;

	public GetNetDoLetakServer(CompositLetakExtractor loader, Db3SourceEnum source) {
		this.loader = loader;
		this.source = source;
	}

	@Override
	public GetResponse invoke(GetRequest input) throws SQLException, IOException {
		Object[] values = input.getValues();
		// Needs at least two values, and values[0] must be a String name.
		byte[] content = loader.extract((String) values[0]);
		if (content != null) {
			// When nothing is found, values[1] keeps its parsed value, which is null for an
			// untyped column.
			values[1] = content;
		}
		// The name comes from the configured source, not the request's db, e.g. SOURCE_ONLINE
		// gives "letak_online.db3".
		String database = Db3DatabaseSourcePathResolver.buildDatabaseFileName(source, Db3TypeEnum.LETAK);
		return new GetResponse(content != null, values, database);
	}
}
