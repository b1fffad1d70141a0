package com.cg.brevir.server.dbresolution.obj;

/**
 * A database's createDate; a later date sorts after an earlier one.
 */
public class Db3DatabaseAge implements Comparable<Db3DatabaseAge> {

	private final String createDate;

	public Db3DatabaseAge(String createDate) {
		this.createDate = createDate;
	}

	@Override
	public int compareTo(Db3DatabaseAge other) {
		return createDate.compareTo(other.createDate);
	}

	@Override
	public String toString() {
		return "Db3DatabaseAge[" + createDate + "]";
	}
}
