package com.quatevio.android.utl;

/*
 * This is the parent class for all view-filtering rules.
 */

public abstract class ViewRule {
	protected String dbField;
	
	/**
	 * Subclasses return true when their condition goes in a HAVING clause instead of WHERE.
	 */
	public boolean isHavingClause() {
		return false;
	}
	public String getDbField() {
		return dbField;
	}
	public abstract String getReadableString();
	public abstract String getDatabaseString();
	public abstract String getSQLWhere();
	/** Values for the ? placeholders of getSQLWhere(), in order. */
	public String[] getSQLArgs() {
		return new String[0];
	}
}
