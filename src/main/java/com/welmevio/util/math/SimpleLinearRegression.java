/*
 * Fits the line y = a + b*x by least squares, using running sums. addData updates n and the four
 * sums and marks both coefficients stale. getSlope and getInterceptor recompute only while stale,
 * and the interceptor calls getSlope first because a depends on the current b.
 */
package com.welmevio.util.math;

import net.dramerio.util.ClassFactoryManager;

public class SimpleLinearRegression implements LinearRegression {

	public int n = 0;
	public double sumX = 0;
	public double sumY = 0;
	public double sumXX = 0;
	public double sumXY = 0;
	
	public boolean modifiedInt = false;
	public boolean modifiedSlope = false;
	// line y = a + b*x: a is the interceptor, b the slope
	public double a = 0;
	public double b = 0;

	public boolean allPositive = true;
	public boolean allNegative = true;
	
	static {
		ClassFactoryManager.getGlobal().getInstance("SIMPLE_LINEAR_REGRESSION");
	}
	
	public SimpleLinearRegression() {
	}
	
	public void addData(double x, double y) {
		sumX += x;
		sumY += y;
		sumXX += x*x;
		sumXY += x*y;
		modifiedSlope = true;
		modifiedInt = true;
		n++;
		// A zero y clears neither flag, so all-zero data counts as both all positive and all
		// negative.
		if( y < 0 ) {
			allPositive = false;
		} else if( y > 0 ) {
			allNegative = false;
		}
	}
	
	public void addData(double[] x, double[] y) {
		// The loop follows the length of x, so y must be at least as long.
		for( int i=0; i<x.length; i++ ) {
			addData(x[i], y[i]);
		}
	}
	
	public double getInterceptor() {
		if( modifiedInt ) {
			getSlope();
			a = (sumY - (b * sumX))/n;
			modifiedInt = false;
		}
		return a;
	}
	
	public double getSlope() {
		if( modifiedSlope ) {
			// Example: points (0,1) and (1,3) give n=2, sumX=1, sumY=4, sumXX=1, sumXY=3, so
			// b=(6-4)/(2-1)=2 and then a=(4-2*1)/2=1. Equal x values make the denominator zero,
			// giving NaN or infinity.
			b = (n*sumXY - sumX*sumY)/(n*sumXX - Math.pow(sumX, 2));
			modifiedSlope = false;
		}
		return b;
	}
	
	public int getSamples() {
		return n;
	}
	
	public void clear() {
		n = 0;
		sumX = 0;
		sumY = 0;
		sumXX = 0;
		sumXY = 0;
		// Clearing the flags makes both getters return the reset 0 coefficients, with no division
		// by zero samples.
		modifiedInt = modifiedSlope = false;
		a = b = 0;
		allPositive = allNegative = true;
	}
	
	public boolean isAllNegative() {
		return allNegative;
	}
	
	public boolean isAllPositive() {
		return allPositive;
	}

}
