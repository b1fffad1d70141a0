package com.cg.brevir.server;

/**
 * The db3 file sets a war can hold; the chosen one answers the NetDo requests.
 */
public enum Db3SourceEnum {
	SOURCE_ONLINE,
	SOURCE_OFFLINE
}
