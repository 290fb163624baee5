/*
 * Static helpers for classifying SQL. verifySelectQuery accepts text that starts with SELECT and
 * contains none of UPDATE, DELETE, DROP or CREATE as a whole word. isUnrecoverableError decides
 * which exceptions count as fatal.
 */
package com.welmevio.util.sql;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

public class SQLUtil {

	private static final String SELECT= "SELECT";
	private static final String UPDATE= "UPDATE";
	private static final String DELETE= "DELETE";
	private static final String DROP= "DROP";
	private static final String CREATE= "CREATE";
	public static final String ERR_08S01= "08S01";
	public static final String ERR_08003= "08003";

	/*
	 * Verifies if a given query is of SELECT kind
	 */
	public static boolean verifySelectQuery(String alarmQuery) {
		// The check is case-insensitive after trimming. For example, "select a from t" passes,
		// "SELECT 1; DROP TABLE t" fails, and a column named UPDATED passes because the token must
		// be a whole word.
		return alarmQuery.trim().toUpperCase().startsWith(SELECT)
				&& verifyQueryDoesNotContain(alarmQuery, new String[] { UPDATE, DELETE, DROP, CREATE });
	}

	/*
	 * Returns true if the given query does not contain any of the provided
	 * strings as a whole word.
	 */
	private static boolean verifyQueryDoesNotContain(String alarmQuery, String[] tokens) {
		alarmQuery = alarmQuery.toUpperCase();
		for (String t : tokens)
			if (alarmQuery.matches("(?s).*\\b" + t + "\\b.*"))
				return false;
		return true;
	}

	/**
	 * Returns false for non-SQLExceptions, for the two listed SQL states in any letter case, and
	 * for a BatchUpdateException whose message names a lock wait timeout or a failure to retrieve
	 * the transaction; any other SQLException counts as unrecoverable.
	 */
	public static boolean isUnrecoverableError(Exception e) {
		if (!(e instanceof SQLException))
			return false;
		SQLException sql = (SQLException) e;
		String msg = e.getMessage();
		if (ERR_08S01.equalsIgnoreCase(sql.getSQLState()) || ERR_08003.equalsIgnoreCase(sql.getSQLState()))
			return false;
		if (e instanceof BatchUpdateException && (msg.contains("Lock wait timeout exceeded") || msg.contains("Could not retrieve transaction")))
			return false;

		return true;
	}

}
