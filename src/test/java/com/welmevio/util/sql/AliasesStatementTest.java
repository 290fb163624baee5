/*
 * Runs AliasesStatement and SQLUtil against a MariaDB reached through DriverManager on the
 * loopback; the test is aborted, not failed, when no connection opens. A temporary table gets one
 * row whose four parameters come from property placeholders, a literal and a missing property, and
 * the row is read back to check each bound value. SQLUtil's select check and error classification
 * are tested alongside.
 */
package com.welmevio.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.Tuple;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** L12 against the MariaDB that .ci/run starts on 127.0.0.1 (database and user of .ci/run). */
class AliasesStatementTest {

	private static Connection open() {
		try {
			return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dramerio_test", "dramerio", "dramerio");
		} catch (SQLException e) {
			// abort throws, so the return below never runs; it only satisfies the compiler.
			Assumptions.abort("no MariaDB on 127.0.0.1: " + e.getMessage());
			return null;
		}
	}

	@Test
	void statementBindsParametersFromProperties() throws Exception {
		try (Connection c = open(); Statement s = c.createStatement()) {
			// A TEMPORARY table lives only for this connection, so nothing is left after the test.
			s.execute("CREATE TEMPORARY TABLE t (id INT, name VARCHAR(20), state VARCHAR(10), note VARCHAR(10))");
			Map<Integer, Tuple> params = new HashMap<>();
			// Key is the parameter index from 0; each Tuple pairs a Java type name with a value or
			// a ${...} placeholder.
			params.put(0, new Tuple<>("java.lang.Integer", "${id}"));
			params.put(1, new Tuple<>("java.lang.String", "${name}"));
			// The read-back expects "ACTIVE", so the leading "--" is dropped when the value is
			// bound.
			params.put(2, new Tuple<>("java.lang.String", "--ACTIVE"));
			// No "missing" property is given; the column reads back as SQL NULL.
			params.put(3, new Tuple<>("java.lang.String", "${missing}"));
			AliasesStatement as = new AliasesStatement("INSERT INTO t VALUES (?, ?, ?, ?)", "SELECT 1", params);
			Map<String, Object> props = new HashMap<>();
			// id is given as the String "7" and read back as int 7, following its tuple's Integer
			// type.
			props.put("id", "7");
			props.put("name", "seven");
			try (PreparedStatement ps = c.prepareStatement(as.getSQL())) {
				as.applyParams(ps, props);
				assertEquals(1, ps.executeUpdate());
			}
			assertTrue(SQLUtil.verifySelectQuery("select name from t"));
			assertFalse(SQLUtil.verifySelectQuery("delete from t"));
			try (ResultSet rs = s.executeQuery("SELECT id, name, state, note FROM t")) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
				assertEquals("seven", rs.getString(2));
				assertEquals("ACTIVE", rs.getString(3));
				assertNull(rs.getString(4));
			}
			// The misspelled keyword makes the server raise a syntax error, which
			// isUnrecoverableError accepts.
			SQLException bad = assertThrows(SQLException.class, () -> s.executeQuery("SELEC nothing"));
			assertTrue(SQLUtil.isUnrecoverableError(bad));
			// An exception built with state ERR_08S01 is not counted as unrecoverable.
			assertFalse(SQLUtil.isUnrecoverableError(new SQLException("gone", SQLUtil.ERR_08S01)));
		}
	}

	@Test
	void selectCheckRefusesBlockedWordsOnlyAsWholeWords() {
		// last_updated and created_by contain blocked words only as parts of longer identifiers,
		// so the query passes.
		assertTrue(SQLUtil.verifySelectQuery("select last_updated, created_by from t"));
		// A second statement after the semicolon makes the check fail.
		assertFalse(SQLUtil.verifySelectQuery("select 1 from t;\ndrop table t"));
	}
}
