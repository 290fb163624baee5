/*
 * Exercises ParameterUtil against the global ParameterManager: executeAndStoreParameter applies a
 * parameter through its handler and writes it to the parameters.xml store under user.home, and
 * executeStoredParameters replays that store. Stored values are kept JSON-encoded under a path
 * with a leading slash, so "hello" reads back as a quoted string. Setting a key twice leaves one
 * stored key holding the last value, and a path with no handler for its domain or name is refused
 * and not stored. All tests share the one store file.
 */
package com.welmevio.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.spec.ParameterManagement;
import com.welmevio.framework.spec.ParameterManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParameterUtilTest
{
	// The shipped store is ${user.home}/.dramerio/parameters.xml; the build points user.home into target/.
	static final Path home = Path.of(System.getProperty("user.home"));

	@BeforeAll
	static void replayStored()
	{
		// Replays whatever is already in the store before any test runs; it must succeed, since
		// the tests then write to and reload that same file.
		assertTrue(ParameterUtil.executeStoredParameters(true));
	}

	@Test
	void parameterIsAppliedStoredAsJsonAndReplayed() throws Exception
	{
		assertTrue(ParameterUtil.executeAndStoreParameter("demo/greeting", "hello"));
		String file = Files.readString(home.resolve(".dramerio/parameters.xml"));
		assertTrue(file.contains("greeting") && file.contains("hello"), file);

		ParameterManagement mgt = ParameterManager.getGlobal().getManagement();
		// Reloading before get checks the value that reached the store, and the replay afterwards
		// must still succeed with the new entry in it.
		assertTrue(mgt.load(false));
		assertEquals("\"hello\"", mgt.get("/demo/greeting"));
		assertTrue(ParameterUtil.executeStoredParameters(true));
	}

	@Test
	void parameterSetAgainReplacesTheStoredOne() throws Exception
	{
		assertTrue(ParameterUtil.executeAndStoreParameter("demo/level", "1"));
		assertTrue(ParameterUtil.executeAndStoreParameter("demo/level", "2"));
		ParameterManagement mgt = ParameterManager.getGlobal().getManagement();
		List<String> keys = new ArrayList<String>();
		mgt.getKeys().forEachRemaining(keys::add);
		// Counts matches rather than checking presence, so a second store of the same key that
		// appended instead of replacing would fail here.
		assertEquals(1, keys.stream().filter("/demo/level"::equals).count(), keys.toString());
		assertTrue(mgt.load(false));
		assertEquals("\"2\"", mgt.get("/demo/level"));
	}

	@Test
	void parameterWithoutHandlerIsRefusedAndNotStored()
	{
		assertFalse(ParameterUtil.executeAndStoreParameter("nodomain/x", "1"));
		assertFalse(ParameterUtil.executeAndStoreParameter("demo/unknown", "1"));
		// Only the first refused path is checked for absence from the store.
		assertNull(ParameterManager.getGlobal().getManagement().get("/nodomain/x"));
	}
}
