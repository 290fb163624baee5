package com.welmevio.framework.spec;

/**
 * An ObjectResolver that can also register objects by id.
 */
public interface ObjectPublisher extends ObjectResolver {
    /**
     * Adds the given object to this instance. 
     * 
     * @param id            The object identification.
     * @param path          The object location. May be <code>null</code>.
     * @return              Return the added object.
     */
    public Object publish(Object id, String path);
}
