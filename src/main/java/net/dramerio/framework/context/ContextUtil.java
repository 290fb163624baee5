/*
 * Static access to the current thread's top context item. Each method reads through
 * Context.getCurrentItem, so each one throws when called outside ContextExecute.start. The user
 * comes from the session's user id passed to the kernel's user management. The language falls back
 * from session to user to the system default. The package-private setters fill the item that
 * ContextExecute has just pushed.
 */
package net.dramerio.framework.context;

import net.dramerio.framework.kernel.Kernel;
import net.dramerio.framework.kernel.KernelManagement;
import net.dramerio.framework.kernel.Language;
import net.dramerio.framework.kernel.LanguageManagement;
import net.dramerio.framework.kernel.Session;
import net.dramerio.framework.kernel.User;
import net.dramerio.framework.kernel.UserManagement;

public class ContextUtil
{

  // not instantiatable
  private ContextUtil () {}

  public static Session getCurrentSession ()
  {
    return Context.getCurrentItem ().getSession ();
  }

  public static Kernel getCurrentKernel ()
  {
    return Context.getCurrentItem ().getKernel ();
  }

  public static UserManagement getCurrentUserManagement ()
  {
    return getCurrentKernel ().getUserManagement ();
  }

  public static User getCurrentUser ()
  {
    // Without a session the result is null, and any exception from the user lookup reaches the
    // caller.
    Session s = getCurrentSession ();
    if (s != null)
    {
      String id = s.getUserId ();
      UserManagement um = getCurrentUserManagement ();
      return um.getUserForUserId (id);
    }
    return null;
  }

  /**
   * Picks the language id from the session, then from the current user, then from the default of
   * language management. For example, no session at all goes straight to the default, and a
   * session without a language uses its user's language.
   */
  public static Language getCurrentLanguage ()
  {
    Session s = getCurrentSession ();
    // Language lookup uses the default kernel rather than the kernel stored on the context item.
    Kernel k = KernelManagement.getDefaultKernel ();
    LanguageManagement lm = k.getLanguageManagement ();
    String langid = null;
    if (s != null)
    {
      langid = s.getLanguageId ();
      if (langid == null)
      {
        User us = getCurrentUser ();
        if (us != null)
        {
          langid = us.getLanguageId ();
        }
      }
    }
    if (langid == null)
    {
      langid = lm.getDefaultLanguageId ();
    }
    return lm.getLanguageForLanguageId (langid);
  }

  static void setCurrentContextSession (Session s)
  {
    Context.getCurrentItem ().setSession (s);
  }

  static void setCurrentContextKernel (Kernel k)
  {
    // A null kernel is refused, which aborts start before run while its finally block still pops
    // the item.
    if (k == null)
    {
      throw new RuntimeException ("CANNOTSETNULLKERNEL");
    }
    Context.getCurrentItem ().setKernel (k);
  }

  public static Object getAttribute (String attname)
  {
    // Attributes live on the top item only, so a nested start begins with none and its values are
    // gone once it returns.
    return Context.getCurrentItem ().getAttribute (attname);
  }

  public static void setAttribute (String attname, Object value)
  {
    Context.getCurrentItem ().setAttribute (attname, value);
  }

  public static void resetAttribute (String attname)
  {
    Context.getCurrentItem ().resetAttribute (attname);
  }

  public static boolean hasContext ()
  {
    return Context.hasContext ();
  }

}
