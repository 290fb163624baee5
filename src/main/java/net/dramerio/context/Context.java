/*
 * Keeps a per-thread stack of context items. pushContextItem creates the thread's Context on first
 * use and adds the item on top, getCurrentItem reads the top item, and popContextItem removes it
 * and detaches the Context once the stack is empty. Pushes and pops must pair up on the same
 * thread, so hasContext is true only while at least one item is pushed there.
 */
package net.dramerio.context;

import java.util.LinkedList;

class Context
{
  // not instantiatable
  private Context () {}

  /**
   * Each thread sees its own Context, so items pushed on one thread are invisible to every other
   * thread.
   */
  private static final ThreadLocal context = new ThreadLocal ();

  /**
   * The head of the list is the current item, and a nested push hides the outer item until it is
   * popped.
   */
  private LinkedList stack;

  {
    stack = new LinkedList ();
  }

  static void pushContextItem (ContextItem item)
  {
    Context ctx = (Context) context.get ();
    if (ctx == null)
    {
      ctx = new Context ();
      context.set (ctx);
    }
    ctx.stack.addFirst (item);
  }

  static ContextItem popContextItem ()
  {
    Context ctx = (Context) context.get ();
    if (ctx == null)
    {
      throw new RuntimeException ("Context POPPING UNDEFINED CONTEXT1");
    }
    if (ctx.isEmpty ())
    {
      throw new RuntimeException ("Context POPPING UNDEFINED CONTEXT");
    }
    ContextItem retval = (ContextItem) ctx.stack.removeFirst ();
    if (ctx.stack.isEmpty ())
    {
      // Clearing the thread-local after the last pop is what makes hasContext return false again
      // between outermost runs.
      context.remove ();
    }
    return retval;
  }

  static ContextItem getCurrentItem ()
  {
    Context ctx = (Context) context.get ();
    if (ctx == null)
    {
      // Throws instead of returning null, so every ContextUtil getter fails at once when called
      // with no item pushed.
      throw new RuntimeException ("Context POPPING UNDEFINED CONTEXT2");
    }
    if (ctx.isEmpty ())
    {
      throw new RuntimeException ("Context POPPING UNDEFINED CONTEXT3");
    }
    return(ContextItem) ctx.stack.getFirst ();
  }

  boolean isEmpty ()
  {
    return stack.isEmpty ();
  }

  public static boolean hasContext ()
  {
    return context.get () != null;
  }
}
