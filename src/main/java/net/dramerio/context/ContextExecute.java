/*
 * Runs a subclass's run method inside a freshly pushed context item that carries the given kernel
 * and, when present, the session. The item is popped in finally, so after a nested start the
 * caller's outer item is current again. Constructors taking a session id resolve it through the
 * kernel's session management when the object is built, and those without a kernel use the default
 * kernel.
 */
package net.dramerio.context;

import net.dramerio.framework.kernel.Kernel;
import net.dramerio.framework.kernel.KernelManagement;
import net.dramerio.framework.kernel.Session;

public abstract class ContextExecute
{
  private Kernel k;
  private Session s;

  public ContextExecute (String sessionid)
  {
    this (KernelManagement.getDefaultKernel ()
        .getSessionManagement ().getSessionForSessionId (sessionid));
  }

  public ContextExecute (Session s)
  {
    this (KernelManagement.getDefaultKernel (), s);
  }

  public ContextExecute (Kernel k, String sessionid)
  {
    this (k, k.getSessionManagement ().getSessionForSessionId (sessionid));
  }

  public ContextExecute (Kernel k, Session s)
  {
    this.k = k;
    this.s = s;
  }

  public Object start ()
  {
    return start (null);
  }

  public Object start (Object param)
  {
    try
    {
      // The push has to come first, because both setters below write into the top item through
      // getCurrentItem.
      Context.pushContextItem (new ContextItem ());
      ContextUtil.setCurrentContextKernel (k);
      // With a null session the item keeps a null session, and getCurrentUser and
      // getCurrentLanguage then take their no-session paths.
      if (s != null)
      {
        ContextUtil.setCurrentContextSession (s);
      }
      return run (param);
    }
    catch (RuntimeException rex)
    {
      // Runtime exceptions are printed and rethrown unchanged, and the finally block still pops
      // the item.
      rex.printStackTrace ();
      throw rex;
    }
    finally
    {
      Context.popContextItem ();
    }
  }

  protected abstract Object run (Object param);

}
