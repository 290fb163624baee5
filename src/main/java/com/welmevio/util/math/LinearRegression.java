package com.welmevio.util.math;

/**
 * Calculates the regression line.
 */ 
public interface LinearRegression {

   /**
    * Adds a point to the data collection.
    * @param x (independent value).
    * @param y (observed value).
    */
	public void addData(double x, double y);	
 
	/**
    * Adds the given points to the data collection.
	 * @param x (independent values).
	 * @param y (observed values).
	 */
	public void addData(double[] x, double[] y);
	
	/**
	 * @return The number of data points.
    */
	public int getSamples();
 
	/**
    * @return The interceptor of the collected data.
    */
	public double getInterceptor();
 
	/**
    * @return The slope of the collected data.
    */
	public double getSlope();

	/**
	 * @return true if all samples are positive.
	 */
	public boolean isAllPositive();

	/**
	 * @return true if all samples are negatives.
	 */
	public boolean isAllNegative();

	/**
    * Clear all data.
    */
	public void clear();

}
