/*
 * Static numeric helpers for rounding, parsing, percentages, integer arithmetic (gcd, lcm, powers
 * of two, hash-table sizing), clamping and range tests, and a searching routine over sorted long
 * arrays. All methods are stateless and take their inputs as arguments. The shared fields are the
 * three DecimalFormat instances, which round uses, and whose TWO_DECIMAL monitor parseDouble also
 * locks. Rounding is done in two ways: through a DecimalFormat and a re-parse, or by scaling,
 * adding 0.5 and flooring.
 */
package com.welmevio.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MathUtil {
	public static final DecimalFormat TWO_DECIMAL;
	public static final DecimalFormat TWO_DECIMAL_WITH_COMMA;
	public static final DecimalFormat ZERO_DECIMAL = new DecimalFormat("#0");
	static {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		df.getDecimalFormatSymbols();
		// Locale.ROOT fixes '.' as the decimal separator, so text this format produces can be read
		// back by Double.valueOf in round.
		TWO_DECIMAL = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		TWO_DECIMAL_WITH_COMMA = new DecimalFormat("#,##");
	}
	
	/**
	 * Formats d with df and parses the text back, so df must emit a '.' decimal separator and no
	 * grouping, as TWO_DECIMAL does. For example, 3.14159 with TWO_DECIMAL gives "3.14" and then
	 * 3.14. NaN and infinities are returned unchanged.
	 */
	public static double round(double d, DecimalFormat df) {
		if(Double.isNaN(d)||Double.isInfinite(d))
			return d;
		return Double.valueOf(df.format(d));
	}
	
	public static double roundTwoDecimals(double d) {
		if(Double.isNaN(d))
			return d;
		// Adding 0.5 and then taking the floor rounds halves upward. So 2.345 becomes 235 and then
		// 2.35, and -2.345 becomes -235 and then -2.35. Only NaN is passed through unchanged.
		return (long) Math.floor((d) * 100 + 0.5) / 100.0;
	}

	/**
	 * Works the same way as roundTwoDecimals with a factor of 1000; for example, 1.23456 gives
	 * floor(1235.06) = 1235 and then 1.235. Infinite input is not passed through: the long cast
	 * saturates, so +Infinity gives Long.MAX_VALUE / 1000.0.
	 */
	public static double roundThreeDecimals(double d) {
		if(Double.isNaN(d))
			return d;
		return (long) Math.floor((d) * 1000 + 0.5) / 1000.0;
	}

	public static double roundFourDecimals(double d) {
		if(Double.isNaN(d))
			return d;
		return (long) Math.floor((d) * 10000 + 0.5) / 10000.0;
	}

	public static double roundFiveDecimals(double d) {
		if(Double.isNaN(d))
			return d;
		return (long) Math.floor((d) * 100000 + 0.5) / 100000.0;
	}
	
	/**
	 * Tries a standard parse first, then swaps the separator and tries once more: "3,5" fails,
	 * becomes "3.5" and gives 3.5. Null input or a second failure gives NaN. The failure output
	 * shows the first exception's message together with the swapped text.
	 */
	public static double parseDouble(String s) {
		if(s==null)
			return Double.NaN;
		synchronized (TWO_DECIMAL) {
			try {
				return Double.valueOf(s);
			}catch(NumberFormatException e) {
				try {
					
					if(s.indexOf('.')!=-1)
						s = s.replace('.', ',');
					else if(s.indexOf(",")!=-1)
						s = s.replace(',', '.');
					return Double.valueOf(s);
				}catch(Exception ex) {
					System.out.println("Error in parseDouble["+e.getMessage()+"]: "+s);
					e.printStackTrace();
				}
			}
			return Double.NaN;
		}
	}
	
    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted by n until it is
     * non-negative. For example, modulus(-7, 3) gives -7 % 3 = -1, then recurses with 2 and
     * returns 2.
     */
    public static long modulus(long i, long n) {
        long tmp = i % n;        
        if (tmp < 0) {
            return modulus(tmp + n, n);
        } else {
            return tmp;         
        }
    }
    
    public static String getPercentage(Number number, int decimals) {
    	if(Double.isNaN(number.doubleValue()))
    		return "NaN";
    	// new BigDecimal(double) takes the exact binary value, so halves are resolved on that
    	// value. For example, 0.1234 with 1 decimal gives 12.34… and then "12.3".
    	BigDecimal bd = new BigDecimal(number.doubleValue()).multiply(new BigDecimal(100)).setScale(decimals, RoundingMode.HALF_UP);
    	return bd.toString();
    }
    
    public static double getPercentageDifference(Number newValue, Number oldValue) {
    	if(Double.isNaN(newValue.doubleValue())||Double.isNaN(oldValue.doubleValue()))
    		return Double.NaN;
    	if(oldValue.doubleValue()==0)
    		return Double.NaN;
    	// Gives the new value as a percentage of the old one, not the change between them. For
    	// example, new 150 and old 120 give 125.0, and an old value of 0 gives NaN.
    	return roundTwoDecimals((newValue.doubleValue() / oldValue.doubleValue()) * 100.0D);
    }
    
    public static String getWithDecimals(Double number, int decimals) {
    	if(Double.isNaN(number.doubleValue()))
    		return "NaN";
    	if(Double.isInfinite(number.doubleValue()))
    		return "Infinity";
    	BigDecimal bd = new BigDecimal(number).setScale(decimals, RoundingMode.HALF_UP);
    	return bd.toString();
    }
    
    /**
     * Euclid's algorithm. gcd(12, 18) steps through (18, 12), then (12, 6), then (6, 0) and
     * returns 6. When b is zero or negative, a is returned unchanged.
     */
    public static long gcd(long a, long b)
    {
        while (b > 0)
        {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    public static long gcd(long[] input)
    {
        // Requires a non-empty array, because the first element seeds the fold.
        long result = input[0];
        for(int i = 1; i < input.length; i++) result = gcd(result, input[i]);
        return result;
    }

    public static long lcm(long a, long b)
    {
        // Divides before multiplying to keep the intermediate value smaller. For example, lcm(4,
        // 6) = 4 * (6 / 2) = 12.
        return a * (b / gcd(a, b));
    }

    public static long lcm(long[] l)
    {
    	if(l==null||l.length==0)
    		return 0;
        long result = l[0];
        for(int i = 1; i < l.length; i++) result = lcm(result, l[i]);
        return result;
    }
    
    public static long min(long [] l) {
    	// Requires a non-empty array, because the first element seeds the running minimum.
    	long result = l[0];
        for(int i = 1; i < l.length; i++) result = result < l[i] ? result : l[i];
        return result;   	
    }
    
    public static boolean isPowerOfTwo(long n) {
    	// n & (n-1) clears the lowest set bit, so the result is 0 only when at most one bit is set
    	// (8 & 7 = 0). The n > 0 test rules out 0 and Long.MIN_VALUE.
    	return ((n & (n-1)) == 0) && n > 0;
    }
    
    public static int log2(int n){
        if(n <= 0) throw new IllegalArgumentException();
        // Floor of the base-2 logarithm. For example, 10 has 28 leading zeros, so the result is 31
        // - 28 = 3.
        return 31 - Integer.numberOfLeadingZeros(n);
    }
    
    public static int limit(int value, int min, int max) {
    	// Clamps value into [min, max]. The min test comes first, so if min > max, a value below
    	// min gets min.
    	return value < min ? min : value > max ? max : value;
    }

    public static long limit(long value, long min, long max) {
    	return value < min ? min : value > max ? max : value;
    }

    public static double limit(double value, double min, double max) {
    	return value < min ? min : value > max ? max : value;
    }
    
    public static double sum(List<Double> l) {
    	if(l==null) return 0;
    	double sum = 0;
    	for(Double n : l)
    		sum+=n;
    	return sum;
    }
    
    /**
     * Result is strictly greater than n and at least 10: 99 gives 100, and 100 gives 1000.
     */
    public static long getHigherNearest10Power(long n) {
    	if(n<=0) return 10;
    	int counter = 1;
    	while(true) {
    		if(Math.pow(10, counter)>n)
    			return (long)Math.pow(10, counter);
    		counter++;
    	}    	
    }
    
    /**
     * Result is strictly greater than n and at least 2: 5 gives 8, and 8 gives 16.
     */
    public static long getHigherNearest2Power(long n) {
    	if(n<=0) return 2;
    	int counter = 1;
    	while(true) {
    		if(Math.pow(2, counter)>n)
    			return (long)Math.pow(2, counter);
    		counter++;
    	}    	
    }
    
    public static int findNextPositivePowerOfTwo(final int value) {
        // Rounds up to a power of two, keeping exact powers: 5 gives 4, which has 29 leading
        // zeros, so 1 << 3 = 8; 8 gives 7, and again 8; 1 gives 0, which has 32 leading zeros, so
        // the result is 1.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
    
    public static long getHigherNearest10Multiple(long n) {
    	if(n<=0) return 10;
    	int counter = 1;
    	while(true) {
    		// Uses >= so exact multiples are kept: 30 gives 30, and 31 gives 40.
    		if(10*counter>=n)
    			return 10*counter;
    		counter++;
    	}    	
    }
    
    public static long getHigherNearest16Multiple(long n) {
    	if(n<=0) return 16;
    	int counter = 1;
    	while(true) {
    		// Uses >= so exact multiples are kept: 17 gives 32, and 16 gives 16.
    		if(16*counter>=n)
    			return 16*counter;
    		counter++;
    	}    	
    }
    
	/**
	 * Formats a double value with two decimal places (format %.2f). NaN and infinite values are returned as
	 * Double.toString gives them.
	 * 
	 * @param val Double
	 * @return The rounded and formatted double value.
	 */
	public static String roundTwoDecimalsToString(double val) {
		if (Double.isNaN(val)) {
			return Double.toString(Double.NaN);
		} else if (Double.NEGATIVE_INFINITY == val) {
			return Double.toString(Double.NEGATIVE_INFINITY);
		} else if (Double.POSITIVE_INFINITY == val) {
			return Double.toString(Double.POSITIVE_INFINITY);
		} else {
			// String.format uses the default locale, so the decimal separator may be a comma.
			return String.format("%.2f", val);
		}
	}
	
	/**
	 * Returns, in ascending order, every sum of a subset of 2^b over the bit positions b. For [0,
	 * 2], the tail gives [0, 4], adding 2^0 gives [1, 5], and the merged result is [0, 1, 4, 5].
	 * The base cases return fixed-size or immutable lists.
	 */
	public static List<Integer> expandBits(List<Integer> bits) {
		if(bits.size()==0)
			return Collections.emptyList();
		if(bits.size()==1)
			return Arrays.asList(0, (int)Math.pow(2, bits.get(0)));
		List<Integer> l = new ArrayList<Integer>();
		List<Integer> l0 = expandBits(bits.subList(1, bits.size()));
		l.addAll(l0);
		List<Integer> l1 = expandBits(bits.subList(1, bits.size()));
		l1 = l1.stream().map(a->(int)(a+Math.pow(2, bits.get(0)))).collect(Collectors.toList());
		l.addAll(l1);
		Collections.sort(l);
		return l;
	}
	
	public static long nextPowerOfTwo(long x) {
	    if (x == 0) {
	        return 1;
	    } else {
	        // The decrement makes exact powers map to themselves. The shifts copy the highest set
	        // bit into every lower bit; for example, 5 becomes 4, then 7, then 8.
	        x--;
	        x |= x >> 1;
	        x |= x >> 2;
	        x |= x >> 4;
	        x |= x >> 8;
	        x |= x >> 16;
	        return (x | x >> 32) + 1;
	    }
	}
	
	public static int arraySize(final int expected, final float f) {
		// Table capacity for the expected element count at load factor f, at least 2. For example,
		// 100 elements at 0.75 need ceil(133.3) = 134 slots, which rounds up to 256. Capacities
		// above 2^30 are refused.
		final long s = Math.max(2, nextPowerOfTwo( (long) Math.ceil( expected / f ) ));
		if (s > (1 << 30)) throw new IllegalArgumentException( "Too large (" + expected + " expected elements with load factor " + f + ")" );
		return (int) s;
		
	}
	
	private final static int INT_PHI = 0x9E3779B9;

	public static int phiMix(final int x) {
		final int h = x * INT_PHI;
		// XORing the high half into the low half lets the upper bits of the product affect the low
		// bits, which index small tables.
		return h ^ (h >> 16);
	}
	
	/**
	 * Full-range exact search. It returns the index, or -(insertion point + 1) when the key is
	 * absent.
	 */
	public static int recursiveBinarySearch(long[] sortedArray, long key) {
		return recursiveBinarySearch(sortedArray, 0, sortedArray.length, key, true);
	}
	
	public static int recursiveBinarySearch(long[] sortedArray, int start, int end, long key, boolean exactMatch) {
		// When exactMatch is false, an empty range gives -1 and a key below the first element
		// gives 0. A key that falls strictly between two neighbouring entries returns early from
		// the checks below. For example, with {10, 20, 30} and key 25, mid is 1, 25 > 20 and 25 <
		// 30, so the result is 1.
		if(!exactMatch && start >= end) return -1;
		if(!exactMatch && key < sortedArray[start]) return 0;
		if(start < end)
	    {
	        // Written as start + (end - start) / 2 so that start + end cannot overflow int.
	        int mid = start + (end - start)/2;
	        if(key < sortedArray[mid])
	        {
	        	if(!exactMatch && mid>=start+1 && key > sortedArray[mid-1]) return mid;
	            return recursiveBinarySearch(sortedArray, start, mid, key, exactMatch);
	        }
	        else if(key > sortedArray[mid])
	        {
	        	if(!exactMatch && mid<sortedArray.length-1 && key < sortedArray[mid+1]) return mid;
	            return recursiveBinarySearch(sortedArray, mid+1, end, key, exactMatch);
	        }
	        else
	        {
	            return mid;
	        }
	    }
	    else
	    {
	        return -(start + 1);
	    }
	}
	
	public static final boolean isInRange(double min, double max, double measure) {
		if(Double.isNaN(min)||Double.isNaN(max)||Double.isNaN(measure))
			throw new IllegalArgumentException("INVALID Min "+min+" max "+max+" Measure "+measure);
		// Both bounds are exclusive, and NaN in any argument is rejected.
		return measure>min&&measure<max;
	}

	// Manual test of minValue and the binary search algorithm
	public static void main(String[] args) {
		try {
			BigDecimal bd1 = new BigDecimal("31.5");
			BigDecimal bd2 = new BigDecimal("30");
			
			System.out.println(minValue(bd1, bd2));
			System.out.println(minValue(bd2, bd1));

			long[] array = new long [] {1451995914398L,1451995914400L,1451995914405L,1451995914436L,1451995914438L,1451995914442L,1451995914444L,0,0,0,0,0,0,0,0,0};
			
			System.out.println(recursiveBinarySearch(array, 0, array.length, 2, false));
			System.out.println(recursiveBinarySearch(array, 0, array.length, 3, false));
			System.out.println(recursiveBinarySearch(array, 0, array.length, 1, false));
			System.out.println(recursiveBinarySearch(array, 0, array.length, -1, false));
			System.out.println(recursiveBinarySearch(array, 0, 6, 451995914440L, false));
			System.out.println(recursiveBinarySearch(array, 0, 6, 1451995914440L, false));
			System.out.println(recursiveBinarySearch(array, 0, 6, 2451995914440L, false));
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static BigDecimal minValue(BigDecimal bd1, BigDecimal bd2) {
		if(bd1==null) return bd2;
		if(bd2==null)
			return bd1;
		// Compares by sign of the difference, so scale is ignored: 30 and 30.0 count as equal, and
		// ties return bd2. If one argument is null the other is returned, and if both are null the
		// result is null.
		return bd1.subtract(bd2).signum()<0?bd1:bd2;
	}
}
