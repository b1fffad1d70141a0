package com.cg.brevir.server.dbresolution.obj;

/**
 * The kinds of db3 file; a file's name starts with its type.
 */
public enum Db3TypeEnum {
	BREVIR,
	LETAK
}
