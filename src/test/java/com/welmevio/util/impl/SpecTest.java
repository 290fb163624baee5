/*
 * Checks parameter specs two ways. A spec named SPEC_PORT is loaded through the global alias class
 * factory, its default and options are checked and it is round-tripped through an XMap.
 * Separately, a Param built as a dynamic proxy is validated against an integer range and checked
 * for writability. The alias file is added before getInstance looks up SPEC_PORT.
 */
package com.welmevio.util.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.util.Constants;
import com.welmevio.util.Spec;
import com.welmevio.util.SpecifiableUtil;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import net.dramerio.util.AliasClassFactory;
import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;

/** L21 parameter specs. */
class SpecTest {

	@Test
	void specFromAliasesRoundTripsAndChecksValues() {
		((AliasClassFactory) ClassFactoryManager.getGlobal()).addClassFactoryFile("spec-test-aliases.xml");
		Spec spec = (Spec) ClassFactoryManager.getGlobal().getInstance("SPEC_PORT");
		Spec.Param p = spec.getParams().get(0);
		assertEquals(8121, p.getDefault());
		assertEquals(List.of(80, 8121), p.getOptions());
		// 443 passes even though it is not among the options, while "http" fails, so the check is
		// not limited to the option list.
		assertTrue(SpecifiableUtil.verifyValue(p, "443", false));
		assertFalse(SpecifiableUtil.verifyValue(p, "http", false));
		Map xmap = SpecifiableUtil.toXMap(spec);
		// The XMap round trip must keep the name, the options and the default.
		Spec back = SpecifiableUtil.fromXMap(xmap);
		assertEquals("port", back.getName());
		assertEquals(List.of(80, 8121), back.getParams().get(0).getOptions());
		assertEquals(8121, back.getParams().get(0).getDefault());
	}

	@Test
	void paramRangeAndWriteRules() {
		// The proxy answers only the class, the read-only flag and toString; every other Param
		// method returns null.
		Param param = (Param) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Param.class},
				(proxy, m, args) -> switch (m.getName()) {
					case "getClazz" -> Integer.class;
					case "getReadOnlyParameter" -> Constants.TRUE_FALSE_MAYBE.FALSE;
					case "toString" -> "P";
					default -> null;
				});
		ParamRangeSupport<Integer> range = new ParamRangeSupport<>(param, 1, 10, false, null);
		assertDoesNotThrow(() -> ParamUtil.validateParam(param, 5, range));
		// Against the range 1 to 10, the value 11 fails with error code 1 and a null value with
		// code 4.
		assertEquals(1, assertThrows(ParamException.class, () -> ParamUtil.validateParam(param, 11, range)).getErrorCode());
		assertEquals(4, assertThrows(ParamException.class, () -> ParamUtil.validateParam(param, null, range)).getErrorCode());
		assertTrue(ParamUtil.isWriteable(param, Map.of()));
	}
}
