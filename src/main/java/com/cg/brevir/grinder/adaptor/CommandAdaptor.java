/*
 * Wraps one XML row element that describes a change to brevir.kl and turns it into a SQL
 * statement. The cg_action attribute chooses delete, update or insert, and the pil and spc values
 * are cut down to bare names before they are bound. performDbCommand builds, runs and closes the
 * statement on a connection the caller supplies and leaves that connection open.
 */
package com.cg.brevir.grinder.adaptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class CommandAdaptor {
	
	public static final String INSERT_COMMAND = "INSERT INTO brevir.kl (kod,pilid,spcid) VALUES (?,?,?);";

	public static final String UPDATE_COMMAND = "UPDATE brevir.kl SET pilid=?,spcid=? WHERE kod=?;";
	
	public static final String DEL_COMMAND = "DELETE FROM brevir.kl WHERE kod=?;";

	public static final String NEW_ACTION = "NEW";
		
	public static final String MOD_ACTION = "MOD";

	public static final String DEL_ACTION = "DEL";

	public static final String GRINDER_FILE_PREFIX = "SPC_PIL.files.";

	private static final Logger log = LoggerFactory.getLogger(CommandAdaptor.class);

	/**
	 * Attributes are read again on every getter call, and DOM getAttribute gives an empty string
	 * for an attribute that is absent.
	 */
	Element obj;

	public CommandAdaptor(Element obj) {
		this.obj = obj;
	}
	
	//************** STATIC
	
	/**
	 * Strips any path before the last slash and the grinder file prefix.
	 */
	private static String normalizeLetakName(String letakId) {
		String result;
		// Example: "a/b/SPC_PIL.files.x.xml" becomes "SPC_PIL.files.x.xml" after the last slash
		// and then "x.xml" once the prefix is stripped. A name without a slash or prefix is
		// returned unchanged.
		int lastSlashPos = letakId.lastIndexOf('/');
		if (lastSlashPos != -1) 
			result = letakId.substring( lastSlashPos + 1 );
		else
			result = letakId;
		if (result.startsWith(GRINDER_FILE_PREFIX))
			result = result.substring( GRINDER_FILE_PREFIX.length() );
		return result;
	}

	//************** PUBLIC
	
	public String getCgAction() {
		return obj.getAttribute("cg_action");
	}

	public String getCode() {
		return obj.getAttribute("code");
	}

	public String getPil() {
		return obj.getAttribute("pil");
	}

	public String getDatRozPil() {
		return obj.getAttribute("dat_roz_pil");
	}

	public String getSpc() {
		return obj.getAttribute("spc");
	}

	public String getDatRozSpc() {
		return obj.getAttribute("dat_roz_spc");
	}

	public String getCommand() {
		String pil = normalizeLetakName(getPil());
		String spc = normalizeLetakName(getSpc());
		// Builds a pipe-separated summary such as "K1|x.xml|y.xml", which performDbCommand writes
		// to its failure log.
		return String.format("%s|%s|%s", getCode(), pil, spc);
	}

	/**
	 * @return statement for the row's action, or null if the action is not supported
	 */
	public PreparedStatement buildPreparedStatement(Connection con) throws SQLException {
		PreparedStatement result;
		// Actions are compared case-sensitively, so "del" falls through to the unsupported branch.
		if (DEL_ACTION.equals(getCgAction())) {
			result = con.prepareStatement(DEL_COMMAND);
			result.setString(1, getCode());
		} else if (MOD_ACTION.equals(getCgAction())) {
			String pil = normalizeLetakName(getPil());
			String spc = normalizeLetakName(getSpc());
			result = con.prepareStatement(UPDATE_COMMAND);
			// Parameters follow the order of UPDATE_COMMAND: the new pil, then the new spc, then
			// the key code in the WHERE clause.
			result.setString(1, pil);
			result.setString(2, spc);
			result.setString(3, getCode());
		} else if (NEW_ACTION.equals(getCgAction())) {
			String pil = normalizeLetakName(getPil());
			String spc = normalizeLetakName(getSpc());
			result = con.prepareStatement(INSERT_COMMAND);
			result.setString(1, getCode());
			result.setString(2, pil);
			result.setString(3, spc);
		} else {
			log.error(String.format("Unsupportted cgAction %s", getCgAction()));
			// Returning null instead of throwing lets performDbCommand skip this row and carry on.
			result = null;
		}
		return result;
	}

	/**
	 * The statement is closed in finally even when the update fails. SQLException is logged with
	 * the row's command and rethrown unchecked, which stops the caller's processing. A row with an
	 * unsupported action, already logged, is skipped.
	 */
	public void performDbCommand(Connection con) {
		try {
			PreparedStatement preparedStatement = buildPreparedStatement(con);
			if (preparedStatement == null) {
				return;
			}
			try {
				// The update count is not checked, so a MOD or DEL that matches no row ends
				// without any error.
				preparedStatement.executeUpdate();
			} finally {
				preparedStatement.close();
			}
		} catch (SQLException ex) {
			// This catch also covers an SQLException thrown by prepareStatement while building, or
			// by close.
			log.error(String.format("failed sql command %s", getCommand()));
			throw new RuntimeException(ex);
		}
	}
}
