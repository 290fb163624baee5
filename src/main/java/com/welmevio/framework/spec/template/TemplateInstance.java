/*
 * Describes a template that is first loaded from bytes and then exported with its arguments filled
 * in. Arguments come either as one ready byte array each, or through a callback that writes the
 * argument for a given index to an OutputStream or a ByteBuffer.
 */
package com.welmevio.framework.spec.template;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface TemplateInstance<T> {
	
	/**
	 * Load the template into memory.
	 */
	public void load(byte[] content);

    /**
     * Expand the arguments into the template and export to the given OutputStream.
	 */
    public int export(byte[][] arguments, OutputStream out) throws IOException;
    
    public int export(ArgumentExporter<T> argumentExporter, T arg1, OutputStream out) throws IOException;
    
    
    public int export(ArgumentExporter2<T> argumentExporter, T arg1, ByteBuffer out) throws IOException;
    
    /**
     * The exporter receives the argument index together with arg1, so one object can supply every
     * argument.
     */
    @FunctionalInterface
    public static interface ArgumentExporter<T> {
    	int exportArgument(int index, T arg1, OutputStream out) throws IOException;
    }
    
    @FunctionalInterface
    public static interface ArgumentExporter2<T> {
    	int exportArgument(int index, T arg1, ByteBuffer out) throws IOException;
    }
}
