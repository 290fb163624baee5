package com.welmevio.util.math;

import com.welmevio.util.CyclicArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

/**
 * An implementation of a median filter.
 * Uses a {@link CyclicArray} for the buffer. 
 */
public class MedianFilter extends InitializableBase implements DiscreetTimeDigitalFilter, XMLMarshallable {

	/**
	 * Only the int constructor enforces an odd size of at least 3; onInit and fromXMap take the
	 * configured value as given.
	 */
	private int size; //must be N odd, ie. 3, 5, 7
	private CyclicArray<Double> buffer;
	
	public MedianFilter() {
	}
	
	public MedianFilter(int windowSize) {
		if ((windowSize % 2) == 0 || windowSize < 3)
			throw new IllegalArgumentException("INVALID_WINDOW_SIZE " + windowSize);
		this.size = windowSize;
		buffer = new CyclicArray<Double>(size);
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		size = ch.getInt("size",3);
		buffer = new CyclicArray<Double>(size); 
	}
	
	public int getFilterSize() {
		return size;
	}	

	/**
	 * Returns NaN until the buffer holds size samples, then the median of the buffered window.
	 */
	public double realTimeFilter(double measure) {
		
		buffer.add(measure);
		
		if( buffer.getSize() < getFilterSize() ) {
			return Double.NaN;
		} 
		
		return median( buffer.get(0, getFilterSize()) );
	}
	
	/**
	 * The output has the same length as the input; windows that run past either edge are padded by
	 * repeating the first or last sample.
	 */
	public double[] filter(double[] in) {
		if (in == null)
			return null;
		int length = in.length;
		// With length 0 or 1, the input array itself is returned, not a copy.
		if (length == 0)
			return in;
		if (length == 1)
			return in; // impossible to estimate
		double[] out = new double[length];
		// With size 5, out[0] is the median of {in0,in0,in0,in1,in2}.
		for (int i=0; i<size/2 && i<length; i++) {
			// begin part
			double[] dd = new double[size];
			for (int j=-size/2; j<0; j++)
				dd[j+size/2] = in[0];
			for (int j=0; j<size/2+1; j++)
				dd[j+size/2] = in[Math.min(j+i, length-1)];
			out[i] = median(dd);
		}
		// A full window centred on i is copied straight from the input.
		for (int i=size/2; i<length-size/2; i++) {
			// real part
			double[] dd = new double[size];
			System.arraycopy(in, i-size/2, dd, 0, size);
			out[i] = median(dd);
		}
		// With size 5 and length 10, out[9] is the median of {in7,in8,in9,in9,in9}.
		for (int i=Math.max(length-size/2, size/2); i<length; i++) {
			// end part
			double[] dd = new double[size];
			for (int j=i-size/2; j<length; j++)
				dd[j-(i-size/2)] = in[j];
			for (int j=length; j<=i+size/2; j++)
				dd[j-(i-size/2)] = in[length-1];
			out[i] = median(dd);
		}
		return out;
	}

	/**
	 * Filters a list and returns a result list with the same size of the input.
	 * @param in The input, a List of Double.
	 * @return The filtered input, a List of Double.
	 */
	public List<Double> filter(List<Double> in) {
		if (in == null)
			return null;
		List<Double> out = new ArrayList<Double>();
		double[] dd = new double[in.size()];
		int i = 0;
		for (Double d : in) {
			// Each element is unboxed, so every element must be non-null.
			dd[i++] = d.doubleValue();
		}
		double[] oo = filter(dd);
		for (i=0; i<oo.length; i++)
			out.add(oo[i]);
		return out;
	}

	/**
	 * Returns the median of the values.
	 * Sorts the input array in place with a simple exchange sort. 
	 * @param values The input array.
	 * @return The median of the input array.
	 */
	public double median(double[] values) {
		int asize = values.length;
		for (int i=0; i<asize; i++)
			for (int j=i+1; j<asize; j++)
				if (values[i] > values[j]) {
					double temp = values[i];
					values[i] = values[j];
					values[j] = temp;
				}
		// For an even count, the two middle values are averaged, e.g. {1,3,5,7} gives 4.
		if( asize % 2 == 1 ) {
			return values[asize/2];
		} else {
			return (values[asize/2] + values[asize/2 - 1]) / 2.0;
		}
	}

	/**
	 * Every element must be a Double, or the cast throws.
	 */
	public double median(Object[] values) {
		double[] tempArray = new double[values.length];
		for (int i=0; i<values.length; i++)
			tempArray[i] = (Double) values[i];
		return median(tempArray);
	}
	
	public static void main(String[] args) {
		try {
			MedianFilter mf = new MedianFilter(5);
			double[] in = {1, 2, 56, 4, 5, 6, 7, 8, 9, 10};
			System.out.print("Input: ");
			for (int i=0; i<in.length; i++)
				System.out.print(in[i] + ",");
			System.out.println();
			double[] out = mf.filter(in);
			System.out.print("Output: ");
			for (int i=0; i<in.length; i++)
				System.out.print(out[i] + ",");
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Only the class alias and size are written; the buffered samples are not.
	 */
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this) );
		XMLMarshallableUtil.setInt(m, "size", size );
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		size = XMLMarshallableUtil.getInt(m, "size");
	}

	public void addHiddenAttribute(String att) {
	}
	
	public void addHiddenAttributes(Collection<String> atts) {
	}
	
}
