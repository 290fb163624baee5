/*
 * Adapts an already-open InputStream to the Activation DataSource interface as read-only content,
 * with "application/octet-stream" as the content type unless another is given.
 */
package com.welmevio.util.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Utility class to wrap an input stream as a {@link DataSource}
 * The <code>getOutputStream()</code> method always throws an IOException
 *
 */
public class InputStreamDataSource implements DataSource 
{
    private InputStream is;

    private String contentType;

    public InputStreamDataSource(InputStream is) 
    {
        this(is, "application/octet-stream");
    }

    
    public InputStreamDataSource(InputStream is, String contentType)
    {
        this.is = is;
        this.contentType = contentType;
    }


    public String getContentType() {
        return 	contentType;
    }

    public InputStream getInputStream() throws IOException 
    {
    	// Returns the same stream object on every call, so a second reader continues where the
    	// first stopped instead of starting over.
    	return is;
    }

    public String getName() {
        // The name is the runtime class name, not anything taken from the stream.
        return getClass().getName();
    }

    public OutputStream getOutputStream() throws IOException 
    {
        throw new IOException("Operation Not Supported");
    }
}
