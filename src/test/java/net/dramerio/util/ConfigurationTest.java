/*
 * Checks that configuration values are read through the class factory and ConfigurationHelper,
 * that the application name and version come from the version file, and that a user configuration
 * change is saved and read back. Some tests write to global state: the user configuration store
 * and the global class factory both keep what these tests put there.
 */
package net.dramerio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.conf.ConfigEntrySetter;
import net.dramerio.util.conf.UserConfigEntry;
import net.dramerio.util.conf.UserConfigManager;

import org.junit.jupiter.api.Test;

/**
 * Settings read through the class factory from the shipped aliases and a test aliases file.
 */
class ConfigurationTest
{
	@Test
	void aliasSettingsAreReadThroughConfigurationHelper()
	{
		// TEST_CHILD comes from the test aliases file, and the factory returns it as an Object, so
		// it is cast to Configuration before it is wrapped in a helper.
		Configuration child = (Configuration) ClassFactoryManager.getGlobal().getInstance("TEST_CHILD");
		ConfigurationHelper ch = new ConfigurationHelper(child);
		assertEquals("hello", ch.getString("greeting"));
		assertEquals(4, ch.getInt("count", 0));
		assertEquals(List.of("a", "b"), ch.getList("items", "item"));
		assertEquals("fallback", ch.getString("missing", "fallback"));
		// The global helper reads company.name from the shipped aliases, not from the test child.
		assertEquals("Vendorco", ConfigurationHelper.getGlobal().getString("company.name"));
	}

	@Test
	void applicationIsReadFromTheVersionFile() throws Exception
	{
		Application app = ApplicationUtil.findApplication();
		assertEquals("dramerio-framework", app.getName());
		assertEquals("1", app.getVersion().getMinorRevision());
		// A parse with an empty revision yields null, and so does one with an empty version in the
		// next line.
		assertNull(Application.fromString("name: x\nversion: 1.0\nrevision:\ndate: 20260101\n"));
		assertNull(Application.fromString("name: x\nversion:\nrevision: 2\n"));
	}

	@Test
	void userConfigurationChangeIsSavedAndReadBack()
	{
		// The nanoTime suffix makes the name differ on each run, so the read-back cannot pass on a
		// value saved by an earlier run.
		String name = "Acme " + System.nanoTime();
		UserConfigEntry e = UserConfigManager.getGlobal().getUserConfig("sysadmin");
		e.load();
		((ConfigEntrySetter) e.getConfigEntry().getChild("CONFIGURATION").getChild("company.name")).setValue(name);
		e.save();
		// Loading again after the save makes the assertion check the stored value rather than the
		// entry still held in memory.
		e.load();
		assertEquals(name, e.getConfigEntry().getChild("CONFIGURATION").getChild("company.name").getValue());
	}

	@Test
	void classFactoryMapAddsANewSection()
	{
		Map<String, Object> section = new HashMap<String, Object>();
		section.put("greeting", "added");
		// The argument maps a section name to that section's key and value map.
		ClassFactoryManager.getGlobal().addClassFactoryMap(Map.of("TEST_ADDED_SECTION", section));
		assertEquals("added", ClassFactoryManager.getGlobal().getInstanceMap("TEST_ADDED_SECTION").get("greeting"));
	}
}
