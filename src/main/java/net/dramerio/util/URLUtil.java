package net.dramerio.util;

import com.welmevio.util.ByteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dramerio.util.log.Log;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParseException;

public class URLUtil 
{    
    private URLUtil()
    {
    }
    
    /**
     * Writes the map as XMap to the given URL.
     */
    
    public static void xmapToURL(String type,Map map,URL fileURL)throws IOException,XMapDumpException 
    
    {
        // The document is written as UTF-8 to the connection's output stream, so the URL's
        // protocol must support output.
        URLConnection conn = fileURL.openConnection();
        conn.setDoOutput(true);
        XMapManager.getDefaultParser().mapToStream(type, map,conn.getOutputStream(), "UTF-8", true);                
    }
    
    public static Map<String,Object> urlToXMap(URL url)throws XMapParseException,IOException
    {
        return XMapManager.getDefaultParser().loadFromInputStream(url.openStream(), true);
    }

    
    /**
     * Retrieve the url content as a String
     * NOTE : Performance warning , this method loads the entire (text) content of a url
     * in a String, which is very convinient but when used can load large information 
     * to memory.
     * @param fileURL the URL to read
     * @return a String with the entire URL content in textual format
     * @throws IOException
     */
    
    public static String readURL(URL fileURL) throws IOException
    {
        // InputStreamReader without a charset decodes with the platform default charset.
        return readAll(new InputStreamReader(fileURL.openStream()));
    }
    
    /**
     * Retrieve the url content as a String
     * NOTE : Performance warning , this method loads the entire (text) content of a url
     * in a String, which is very convinient but when used can load large information 
     * to memory.
     * @param conn URL connection
     * @return a String with the entire URL content in textual format
     * @throws IOException
     */
    
    public static String readURL(URLConnection conn) throws IOException
    {
        // InputStreamReader without a charset decodes with the platform default charset.
        return readAll(new InputStreamReader(conn.getInputStream()));
    }
    
    
    /**
     * Returns array of bytes from the passed URL parameter.
     * @see ByteUtil.inputStreamToByteArray
     * @param url the URL to read
     * @return the content of the URL
     * @throws IOException
     */
    
    public static byte[] toByteArray(URL url) throws IOException
    {
        return ByteUtil.inputStreamToByteArray(url.openStream());
    }    

    /**
     * Retrieves the whole content of a Reader and returns it as a String
     * @param reader
     * @return The whole content in String
     * @throws IOException
     */
    
    private static String readAll(Reader reader) throws IOException
    {
        // The reader passed in is closed, even on failure, so callers cannot reuse it.
        StringBuffer buffer = new StringBuffer();
        BufferedReader in = null;

        try
        {
            in = new BufferedReader (reader);
            int ch = 0;

            while((ch=in.read()) > -1)
            {
                buffer.append((char)ch);
            }            
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }

            if (reader != null)
            {
                reader.close();
            }
        }

        return buffer.toString();
    }
    
    /**
     * Gets all URLs that are contained in the specified folder,
     * URLs can only be to resources that are in the classpath.
     * 
     * @param path The /-separated path name to the resource.
     *
     * @return An <code>Iterator</code> containing all the URLs.
     *
     * @throws IOException If an I/O error occurs.
     */		
    public static Iterator<URL> getURLs(String path)
        throws IOException
    {
        List<URL> urls=new ArrayList<URL>();
        addURLs(path,urls);
        return urls.iterator();
    }
    
    /**
     * Enumerates all entries (both directories and files) and adds them to the given list of URLs.
     * Imagine a folder /C containing f1, f2 and f3, which are files. And imagine there's also a /C/D
     * which contains f4 and f5. Then, getURLs("C") should add into the list C/f1, C/f2, C/f3, C/D/f4
     * and C/D/f5, which are the names of the resources of all files.
     * 
     * @note This method is recursive 
     */
    private static void addURLs(String path,List<URL> urls)
        throws IOException
    {
        // Every classpath root holding path contributes. Directories are descended into and files
        // are added.
        Enumeration<URL> e=URLUtil.class.getClassLoader().getResources(path);

        while (e.hasMoreElements()) {
            URL url=e.nextElement();

            try {
                // A jar: URI is opaque, so File(URI) throws IllegalArgumentException and the catch
                // below adds that URL as is.
                File f=new File(url.toURI());
                if (f!=null && f.isDirectory()) {
                    String files[]=f.list();
                    for (String file : files) {
                        // The '/' is appended once, before the first child, so "C" yields "C/f1",
                        // "C/D" and so on.
                        if (path.endsWith("/")==false) {
                            path+="/";
                        }
                        addURLs(path+file,urls);
                    }
                }
                else if (!urls.contains(url)) {
                    urls.add(url);
                }
            }
            catch (IllegalArgumentException iae) {
                if (Log.isDebugEnabled()) {
                    Log.error("",iae);
                }

                // Non-file URLs, such as entries inside a jar, are added whole and never expanded.
                if (!urls.contains(url)) {
                    urls.add(url);
                }
            }
            catch (URISyntaxException use) {
                throw new IOException(use);
            }
        }
    }
    
    /**
     * Lists the resource at the given path and its direct children.
     * @param path
     * @return an iterator over the found paths, empty if the resource doesn't exist
     * @throws IOException
     */
    public static Iterator<Path> loadResources(String path) throws IOException {
        return loadResources(URLUtil.class.getClassLoader(), path);
    }

    /**
     * Lists the resource at the given path and its direct children.
     * @param cl class loader used to find the resource
     * @param path
     * @return an iterator over the found paths, empty if the resource doesn't exist
     * @throws IOException
     */
    public static Iterator<Path> loadResources(ClassLoader cl, String path) throws IOException {
        try {
            // A null loader falls back to the loader of this class.
            ClassLoader loader = cl != null ? cl : URLUtil.class.getClassLoader();
            URL url = loader.getResource(path);
            if (url == null)
            	return Collections.emptyIterator();
            URI uri = url.toURI();
            Path myPath;
            // jar: URIs need a zip FileSystem. An existing one is reused; otherwise one is created
            // and stays open, so later calls find it through getFileSystem.
            if (uri.getScheme().equals("jar")) {
                FileSystem fileSystem = null;
                try {
                	fileSystem = FileSystems.getFileSystem(uri);
                } catch(FileSystemNotFoundException e) {
                	fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                if(fileSystem == null) {
                	return Collections.emptyIterator();
                }
                // Inside the jar file system, path is resolved from the root of the jar.
                myPath = fileSystem.getPath(path);
            } else {
                myPath = Paths.get(uri);
            }
           // Depth 1 yields the resource itself first, then its direct children when it is a
           // directory.
           try (Stream<Path> walk = Files.walk(myPath, 1)) {
               return walk.collect(Collectors.toList()).iterator();
           }
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        // Null is returned only for a URISyntaxException. A missing resource gives an empty
        // iterator instead.
        return null;
    }

    
    /**
     * Loads the content of the resource at the given path as a String.
     * @param path
     * @return the content, or null if the resource isn't found
     * @throws IOException
     */
    public static String loadContent(String path) throws IOException {
        return loadContent(URLUtil.class.getClassLoader(), path);
    }
    
    /**
     * Loads the content of the resource at the given path as a String.
     * @param cl class loader used to find the resource
     * @param path
     * @return the content, or null if the resource isn't found
     * @throws IOException
     */
    public static String loadContent(ClassLoader cl, String path) throws IOException {
    	Iterator<Path> iterator = loadResources(cl, path);
    	if( iterator == null || !iterator.hasNext() ) {
    		System.out.println("Unable to find the resource: " + path + ".");
    		return null;
    	}
    	// The first walk entry is the resource itself. Any further entries are its children.
    	Path p = iterator.next();
    	if (iterator.hasNext()) {
    		System.out.println("[WARN] More than one resource: " + path + ". Using the first entry found");
    	}
    	// Copying to a local temp file lets FileUtil.fileToString read content that may live
    	// inside a jar file system.
    	File tmp = FileUtil.createTempFilePreserveName("urlutil_loadContent.tmp");
    	try (FileOutputStream out = new FileOutputStream(tmp)) {
    		Files.copy(p, out);
    	}
    	return FileUtil.fileToString(tmp);
    }
}
