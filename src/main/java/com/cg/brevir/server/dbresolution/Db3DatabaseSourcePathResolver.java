package com.cg.brevir.server.dbresolution;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;

/**
 * Names of the db3 files: type and source in lower case, e.g. "brevir_online.db3".
 */
public class Db3DatabaseSourcePathResolver {

	static final String DB3_FOLDER = "/WEB-INF/db3/";

	private static final String SOURCE_PREFIX = "SOURCE_";

	public static String buildDatabaseFileName(Db3SourceEnum source, Db3TypeEnum type) {
		String sourceName = source.name().substring(SOURCE_PREFIX.length());
		String result = String.format("%s_%s.db3", type.name(), sourceName).toLowerCase();
		return result;
	}

	public static String generateFileName(IWarPathResolver warPathResolver, Db3SourceEnum source, Db3TypeEnum type) {
		String result = warPathResolver.getRealPath(DB3_FOLDER + buildDatabaseFileName(source, type));
		return result;
	}

	/**
	 * The type whose name starts the file name, ignoring case: "brevir.db3" is BREVIR.
	 */
	public static Db3TypeEnum db3TypeFromFileName(String fileName) {
		for (Db3TypeEnum type : Db3TypeEnum.values()) {
			if (fileName.toUpperCase().startsWith(type.name())) {
				return type;
			}
		}
		throw new IllegalArgumentException(String.format("Neznámý typ databáze %s", fileName));
	}
}
