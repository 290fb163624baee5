/*
 * Holds a numeric range and tests numbers against it by comparing doubleValue. isInRange includes
 * both ends, while isBelowRange and isAboveRange use strict comparisons. The bounds are set once
 * in the constructor and must be non-null before any test.
 */
package com.welmevio.util;

public class MinMaxNumber {
    private static final long serialVersionUID = 1L;

    private Number min;
    private Number max;

    public MinMaxNumber(Number min, Number max) {
        this.min = min;
        this.max = max;
    }

    public boolean isInRange(Number n) {
        return n.doubleValue() >= getMin().doubleValue() && n.doubleValue() <= getMax().doubleValue();
    }

    public boolean isBelowRange(Number n) {
        return n.doubleValue () < getMin().doubleValue();
    }

    public boolean isAboveRange(Number n) {
        return n.doubleValue () > getMax().doubleValue();
    }


    public Number getMin() {
        return min;
    }

    public Number getMax() {
        return max;
    }
    
    @Override
    public String toString() {
    	return "["+min+","+max+"]";
    }
}
