/*
 * Evaluates a tree of conditions against an object. And and Or nodes recurse over their child
 * lists, and KeyCondition leaves compare values read from the object under the condition's key.
 * Any other node type is logged and counts as false.
 */
package com.welmevio.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.dramerio.framework.condition.And;
import net.dramerio.framework.condition.Condition;
import net.dramerio.framework.condition.Equals;
import net.dramerio.framework.condition.KeyCondition;
import net.dramerio.framework.condition.Or;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ConditionUtil {

    protected static final ClassLog log = ClassLogFactory.getLog("[CONDITION]");

    public static boolean evaluateCondition(Condition c, Object o) {
        if (c instanceof KeyCondition) {
            return evaluateKeyCondition((KeyCondition) c, o);
        } else if (c instanceof And) {
            // Stops at the first false child, and an empty list yields true.
            List<Condition> l = ((And) c).getList();
            for (Condition cond : l) {
                if (!evaluateCondition(cond, o)) {
                    return false;
                }
            }
            return true;
        } else if (c instanceof Or) {
            // Stops at the first true child, and an empty list yields false.
            List<Condition> l = ((Or) c).getList();
            for (Condition cond : l) {
                if (evaluateCondition(cond, o)) {
                    return true;
                }
            }
            return false;
        } else {
            log.warn("evaluateCondition() unsupported condition type: " + c);
        }
        return false;
    }

    private static boolean evaluateKeyCondition(KeyCondition c, Object o) {
        try {
            String attName = c.getKey();
            String value = c.getValue();

            Set<Object> objs = new HashSet<Object>();
            // The values found under attName are gathered into objs; because a set keeps only
            // distinct values, a repeated value is checked once.
            ObjectHelper.invokeCallMultiple(o, attName, objs);

            if (objs == null || objs.size() == 0) {
                if (log.isDebugEnabled()) {
                    log.warn("evaluateKeyCondition() unable to find the value for attribute: " + c.getKey());
                }
                return false;
            } else if (c instanceof Equals) {
                /* All of them must accept for the condition to be met. */
                for (Object obj : objs) {
                    if (!value.equals(obj.toString())) {
                        return false;
                    }
                }
                return true;
            } else {
                // Any KeyCondition other than Equals treats value as a regular expression. find()
                // accepts a match anywhere in the text, so the pattern "ab" accepts "xaby".
                Pattern p = Pattern.compile(value);

                /* All of them must accept for the condition to be met. */
                for (Object obj : objs) {
                    if (!p.matcher(obj.toString()).find()) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            // Any failure while reading values or compiling the pattern, such as an invalid regex,
            // prints the stack trace and makes the condition false.
            e.printStackTrace();
        }
        return false;
    }


}
