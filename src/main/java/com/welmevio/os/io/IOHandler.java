package com.welmevio.os.io;

/**
 * An input/output handler of the OS, as listed by OSManagement.getHandlers(Class).
 */
public interface IOHandler {

}
