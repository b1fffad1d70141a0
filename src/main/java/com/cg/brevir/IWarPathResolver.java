package com.cg.brevir;

/**
 * Maps a path inside the deployed war, e.g. "/WEB-INF/db3/brevir_online.db3", to a file path.
 */
public interface IWarPathResolver {

	String getRealPath(String path);
}
