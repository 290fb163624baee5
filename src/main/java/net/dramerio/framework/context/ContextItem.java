/*
 * Holds the kernel, the session and a lazily allocated attribute map for one level of the context
 * stack. The attribute methods synchronize on the item, and the map is only created by the first
 * setAttribute, so an item that was never given attributes answers null on get and ignores reset.
 */
package net.dramerio.framework.context;

import java.util.HashMap;
import java.util.Map;

import net.dramerio.framework.kernel.Kernel;
import net.dramerio.framework.kernel.Session;

class ContextItem implements Cloneable
{
  private Session session;
  private Kernel k;

  private Map attributes;

  Session getSession ()
  {
    return session;
  }

  void setSession (Session s)
  {
    session = s;
  }

  Kernel getKernel ()
  {
    return k;
  }

  void setKernel (Kernel k)
  {
    this.k = k;
  }

  void onPop ()
  {}

  @Override
  public Object clone ()
  {
    try
    {
      // The copy is shallow and shares the attributes map with the original, so attribute changes
      // on either item are visible through both.
      return super.clone ();
    }
    catch (CloneNotSupportedException e)
    {
      throw new Error ("This should never happen!");
    }
  }

  synchronized Object getAttribute (String attname)
  {
    if (attributes == null)
    {
      return null;
    }
    // A missing key and a key mapped to null both give null.
    return attributes.get (attname);
  }

  synchronized void setAttribute (String attname, Object value)
  {
    if (attributes == null)
    {
      attributes = new HashMap ();
    }
    attributes.put (attname, value);
  }

  synchronized void resetAttribute (String attname)
  {
    if (attributes == null)
    {
      return;
    }
    attributes.remove (attname);
  }

}
