package net.dramerio.util.xmap;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Defines a class able to be verified for certain (app dependent) params and throwing exceptions
 * if something does not match.
 */

public interface XMLVerifiable {

    public void verify(Map m) throws InvalidFormatException;

}
