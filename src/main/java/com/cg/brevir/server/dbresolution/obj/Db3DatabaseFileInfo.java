/*
 * Immutable pair of a db3 source and its file's age, as produced by the newest-database selection.
 */
package com.cg.brevir.server.dbresolution.obj;

import com.cg.brevir.server.Db3SourceEnum;

public class Db3DatabaseFileInfo {

	private final Db3SourceEnum source;

	private final Db3DatabaseAge age;

	public Db3DatabaseFileInfo(Db3SourceEnum source, Db3DatabaseAge age) {
		this.source = source;
		this.age = age;
	}

	public Db3SourceEnum getSource() {
		return source;
	}

	public Db3DatabaseAge getAge() {
		return age;
	}
}
