/*
 * Tests that a SimpleResolver built by the ClassFactoryManager from a nested map, holding only a
 * slave resolver whose handler is a DummyParameterHandler, lists the slave's keys through getKeys.
 */
package com.welmevio.framework.impl.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmevio.framework.spec.ParameterResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;

class SimpleResolverTest
{
	@Test
	void resolverWithOnlySlaveListsSlaveKeys()
	{
		Map<String, Object> handler = new HashMap<String, Object>();
		handler.put("class", "com.welmevio.framework.impl.params.DummyParameterHandler");
		handler.put("params", "a,b");
		Map<String, Object> slave = new HashMap<String, Object>();
		slave.put("class", SimpleResolver.class.getName());
		// The handler map sits under the slave and the slave under conf, so the factory must build
		// each inner object from its own class entry.
		slave.put("handler", handler);
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", SimpleResolver.class.getName());
		conf.put("slave", slave);

		ParameterResolver r = (ParameterResolver) ClassFactoryManager.getGlobal().getInstance(conf);
		List<String> keys = new ArrayList<String>();
		r.getKeys().forEachRemaining(p -> keys.add(p.getKey()));
		// The params value "a,b" yields the keys a then b, in that order.
		assertEquals(List.of("a", "b"), keys);
	}
}
