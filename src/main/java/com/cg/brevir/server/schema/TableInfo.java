package com.cg.brevir.server.schema;

import java.util.Set;

/**
 * Key and value columns of one table, held in upper case as the explorers read them; lookups
 * ignore case.
 */
public class TableInfo {

	private final Set<String> pkColumns;

	private final Set<String> valueColumns;

	public TableInfo(Set<String> pkColumns, Set<String> valueColumns) {
		this.pkColumns = pkColumns;
		this.valueColumns = valueColumns;
	}

	public boolean isPkColumn(String column) {
		return pkColumns.contains(column.toUpperCase());
	}

	public boolean existsColumn(String column) {
		return isPkColumn(column) || valueColumns.contains(column.toUpperCase());
	}

	public Set<String> getPkColumns() {
		return pkColumns;
	}

	@Override
	public String toString() {
		return "TableInfo[pk=" + pkColumns + ", values=" + valueColumns + "]";
	}
}
