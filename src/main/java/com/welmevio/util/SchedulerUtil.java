/*
 * Holds one shared agrona TimerWheel for scheduling timed callbacks. main schedules a one-second
 * task that prints a line, then waits ten seconds before printing END.
 */
package com.welmevio.util;

import java.util.concurrent.TimeUnit;

import org.agrona.TimerWheel;

public final class SchedulerUtil {

	//it is a non blocking implementation for the scheduling technique
	public static final TimerWheel tw = new TimerWheel(8, TimeUnit.SECONDS, 128);
	
	public static void main(String args[]) {
		try {
			tw.newTimeout(1, TimeUnit.SECONDS, () -> {
				System.out.println("sdfsdfsdfsdfsdf");
			});
			
			Thread.sleep(10000);
			
			System.out.println("END");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
