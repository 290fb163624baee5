package net.dramerio.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ThrowableUtils {
    
    public static String ERROR_ID="ERROR_ID";

    
    
    /**
     * Returns the stack trace of the Throwable, each frame followed by returnString <br>
     * 
     * @param e	the Throwable object
     * @param returnString text appended after each frame
     * @return	the stack trace of the Throwable
     */
    public static String getStackTrace(Throwable e,String returnString) {
        String res = "";
        
        if (e!=null) {        
            // Writes one frame per line with returnString after every frame, the last one
            // included. A null throwable gives "".
            List l = Arrays.asList(e.getStackTrace());
            Iterator it = l.iterator();
            
            while (it.hasNext()) {
                res+=it.next()+returnString;
            }
        }
        
        return res;
    }
    
    public static String getMessage(Throwable e,String returnString) {
        
        if (e!=null) {
            String msg=e.getMessage();
            
            if (msg!=null) {
                // Line breaks in the message are replaced by returnString. A null throwable or a
                // null message gives "".
                return StringUtil.replaceString(msg, "\n", returnString);
            }
        }
        
        return "";
    }
    

    
}
