/*
 * Collects double samples, updating min, max, total and a running mean as each arrives, and keeps
 * every value in a doubling array for the deviation and threshold counts. The deviation is
 * computed lazily and cached until the next addSample.
 */
package com.welmevio.util;

public class DataSet {
	private double total=0;
	private double max=-Double.MAX_VALUE;
	private double mean=0;
	private Double deviation=null;
	private double min=Double.MAX_VALUE;
	private double[] values=new double[128];
	private int valuesIndex=0;
	private int counter=0;

	public void addSample(double d){
		if(d>max){
			max=d;
		}
		if(d<min){
			min=d;
		}
		total+=d;
		if(valuesIndex>=values.length){
			double[] tmp=new double[values.length*2];
			System.arraycopy(values,0,tmp,0,values.length);
			values=tmp;
		}
		values[valuesIndex++]=d;
		counter++;
		if(counter==1){
			mean=d;
		} else {
			// Running mean without dividing the total: mean 4 after 2 samples, adding 7 gives
			// 4*2/3 + 7/3 = 5.
			mean=(mean*(counter-1)/counter)+d/counter;
		}
		// cached deviation is stale once a new sample arrives
		deviation=null;
	}

	public double getMax(){
		return max;
	}

	public double getMin(){
		return min;
	}

	public double getDynamicRange(){
		return max-min;
	}

	public double getMean(){
		return MathUtil.roundTwoDecimals(mean);
	}

	public int getSampleSize(){
		return counter;
	}

	public synchronized double getDeviation(){
		if(deviation==null){
			double tmp=0;
			for(int i=0;i<valuesIndex;i++){
				tmp+=Math.pow((values[i]-mean),2);
			}
			// Divides by the sample count (population deviation) and uses the unrounded mean
			// field, not getMean().
			deviation=MathUtil.roundTwoDecimals(Math.sqrt(tmp/valuesIndex));
		}
		return deviation;
	}

	public int getCumulative(double value){
		int count=0;
		for(int i=0;i<valuesIndex;i++){
			// Comparisons are strict, so a sample equal to value is counted neither here nor by
			// getInverseCumulative.
			if(values[i]<value){
				count++;
			}
		}
		return count;
	}

	public int getInverseCumulative(double value){
		int count=0;
		for(int i=0;i<valuesIndex;i++){
			if(values[i]>value){
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("");
		sb.append("[samples: "+counter+" mean: "+getMean()+" dev: "+getDeviation()+" max: "+getMax()+" min: "+getMin()+" (range: "+getDynamicRange()+" - "+MathUtil.roundTwoDecimals(getMean()-getMin())+","+MathUtil.roundTwoDecimals(getMax()-getMean())+" - )");
		return sb.toString();
	}

	public double[] getSamples() {
		// Returns the internal array itself, whose length is at least 128; slots from
		// getSampleSize() onward hold 0.0.
		return values;
	}

}
