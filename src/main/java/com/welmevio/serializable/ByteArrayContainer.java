package com.welmevio.serializable;

import java.util.Map;

/**
 * A map of named values that marshals itself to a byte array.
 */
public interface ByteArrayContainer extends Map<String, Object>, ByteArrayMarshallable {
}
