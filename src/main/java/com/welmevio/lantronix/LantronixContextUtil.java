/*
 * Static shortcuts forwarding attribute calls to the calling thread's newest context item; get,
 * set and reset throw RuntimeException when that thread has no pushed item, which hasContext lets
 * callers check first.
 */
package com.welmevio.lantronix;

public class LantronixContextUtil {
  private LantronixContextUtil() { // NOSONAR
  }
  
  public static Object getAttribute(String attname) {
    return LantronixContext.getCurrentItem().getAttribute(attname);
  }
  
  public static void setAttribute(String attname,Object value) {
    LantronixContext.getCurrentItem().setAttribute(attname,value);
  }
  
  public static void resetAttribute(String attname) {
    LantronixContext.getCurrentItem().resetAttribute(attname);
  }
  
  public static boolean hasContext() {
      return LantronixContext.hasContext();
  }
  
}
