/*
 * Reads the creation date stored in a brevir db3 database and wraps it as an age value. The
 * source-based overload resolves the brevir file path for that source under the war path and
 * delegates to the path-based one. The path-based overload opens a data source on the file, asks a
 * metadata server over it for the create date and builds the age from that string.
 */
package com.cg.brevir.server.dbresolution;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.obj.Db3DatabaseAge;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.get.metadata.GetNetDoMetadataServer;
import com.cg.brevir.server.schema.Db3SchemaExplorer;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Db3DatabaseAgeResolver {

	private final Logger log=LoggerFactory.getLogger(Db3DatabaseAgeResolver.class);

	public Db3DatabaseAge resolveAge(IWarPathResolver warPathResolver, Db3SourceEnum source) throws SQLException {
		log.debug(String.format("+resolveAge|%s|%s",warPathResolver, source));
		String db3FilePath = Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, source, Db3TypeEnum.BREVIR);
		Db3DatabaseAge result = resolveAge(db3FilePath,source);
		log.debug(String.format("-resolveAge|%s",result));
		return result;
	}

	public Db3DatabaseAge resolveAge(String db3FilePath, Db3SourceEnum source) throws SQLException {
		log.debug(String.format("+resolveAge|%s",db3FilePath));
		DataSource ds=Db3Manipulator.getDb3DataSource(db3FilePath);
		// A plain, uncached schema explorer is used here, unlike the cached explorers that
		// CacheFactory hands to request processors.
		GetNetDoMetadataServer currentServer=new GetNetDoMetadataServer(ds,source,new Db3SchemaExplorer(ds));
		String currentServerCreateDate = currentServer.getCreateDate();
		Db3DatabaseAge result=new Db3DatabaseAge(currentServerCreateDate);
		log.debug(String.format("-resolveAge|%s",result));
		return result;
	}

}
