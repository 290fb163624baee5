package com.welmevio.os.io;

/**
 * GPIO sub-system of a board, built by OSManager from the "gpio" configuration.
 */
public interface GPIOManagement {

}
