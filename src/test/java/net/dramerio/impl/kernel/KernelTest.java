/*
 * Checks the default kernel built from the shipped aliases: login by username and password, that
 * exported user data holds no plain password, session storage, language texts, and the current
 * user inside a session context. ContextExecute runs its run method in a context built from the
 * given session or String, and start returns run's result.
 */
package net.dramerio.impl.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welmevio.impl.kernel.AliasesUserManagement;

import java.util.HashMap;

import net.dramerio.context.ContextExecute;
import net.dramerio.context.ContextUtil;
import net.dramerio.framework.kernel.Kernel;
import net.dramerio.framework.kernel.KernelManagement;
import net.dramerio.framework.kernel.Session;
import net.dramerio.framework.util.LDUtil;

import org.junit.jupiter.api.Test;

/**
 * KERNEL as the shipped aliases build it.
 */
class KernelTest
{
	/**
	 * Default kernel from KernelManagement, shared by all tests.
	 */
	private final Kernel kernel = KernelManagement.getDefaultKernel();

	@Test
	void userLogsInOnlyWithTheRightPassword()
	{
		// The right pair returns the user; a wrong password or an unknown name returns null.
		assertEquals("sysadmin", kernel.getUserManagement().getUserForUsernamePassword("sysadmin", "Sysadmin2026").getUsername());
		assertNull(kernel.getUserManagement().getUserForUsernamePassword("sysadmin", "wrong"));
		assertNull(kernel.getUserManagement().getUserForUsernamePassword("nobody", "Sysadmin2026"));
	}

	@Test
	void passwordsAreKeptOnlyAsHashes() throws Exception
	{
		// A separate instance, set up with empty properties and then loaded from the kernel's
		// exported user data, so the password change below is made on this instance.
		AliasesUserManagement um = new AliasesUserManagement();
		um.setProperties(new HashMap<>());
		um.onInit();
		um.fromXMap(((AliasesUserManagement) kernel.getUserManagement()).toXMap());
		// changePassword takes the old and new passwords as char arrays; afterwards login works
		// with the new one.
		um.changePassword("sysadmin", "Sysadmin2026".toCharArray(), "Changed2026".toCharArray());
		assertEquals("sysadmin", um.getUserForUsernamePassword("sysadmin", "Changed2026").getUsername());
		// Both exports joined; neither may contain the old or new password as plain text.
		String exported = um.toXMap().toString() + ((AliasesUserManagement) kernel.getUserManagement()).toXMap();
		assertFalse(exported.contains("Changed2026") || exported.contains("Sysadmin2026"), exported);
	}

	@Test
	void sessionIsStoredUnlessTemporary()
	{
		// With false the session is stored, and lookup by its id returns the same object.
		Session s = kernel.getSessionManagement().createSessionForUserId("sysadmin", "en", false);
		assertSame(s, kernel.getSessionManagement().getSessionForSessionId(s.getSessionId()));
		// A temporary session gets an id, but lookup by that id returns null.
		Session t = kernel.getSessionManagement().createSessionForUserId("sysadmin", "en", true);
		assertNotNull(t.getSessionId());
		assertNull(kernel.getSessionManagement().getSessionForSessionId(t.getSessionId()));
	}

	@Test
	void languageTextsComeFromTheLanguageFile()
	{
		// Runs in a context made from a null String; the texts come from the language file.
		new ContextExecute((String) null)
		{
			protected Object run(Object param)
			{
				assertEquals("No message", LDUtil.getLD("NULL_MESSAGE"));
				// The argument X fills the text's placeholder.
				assertEquals("Invalid request type: X", LDUtil.getLD("INVALID_REQUEST_TYPE", new Object[] { "X" }));
				// An unknown key comes back wrapped in brackets.
				assertEquals("[NO_SUCH_TEXT]", LDUtil.getLD("NO_SUCH_TEXT"));
				return null;
			}
		}.start();
	}

	@Test
	void sessionUserIsTheCurrentUser()
	{
		// Temporary session with a null language, used only as the context below.
		Session s = kernel.getSessionManagement().createSessionForUserId("sysadmin", null, true);
		Object user = new ContextExecute(s)
		{
			protected Object run(Object param)
			{
				return ContextUtil.getCurrentUser();
			}
		}.start();
		// Inside the session context the current user is the same object the user management
		// returns for sysadmin.
		assertSame(kernel.getUserManagement().getUserForUsername("sysadmin"), user);
	}
}
