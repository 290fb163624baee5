package com.welmevio.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.dramerio.util.ApplicationName;
import net.dramerio.util.ApplicationNameStatic;

/**
 * This class contains static methods that allow a general look up for
 * a resource name. 
 *
 */
public class LoaderUtil {

    
    /**
     * Same lookup, without trying the ApplicationName deploy directory first.
     */
    public static URL loadURL(String name, Object loader) {
	return loadURL(name, loader, false);
    }
    
    /**
     * This method loads a file looking in different places: the application deploy
     * directories, the class loaders, the directory given by the KEONNDEPLOY property
     * and finally the plain file path.
     * @param name name of the file to be loaded
     * @param loader object that is loading the resource file
     * @param deployFirst whether to look first in the application deploy directory
     * @return returns the URL to the given resource, or null if it cannot be found
     */
    public static URL loadURL(String name, Object loader, boolean deployFirst) {

	URL fileURL = null;
    // Each later step runs only while nothing has been found, so when a name exists in several
    // places the earliest step wins.
    if (deployFirst) {
	    String cdeploy = ApplicationName.getAppDeployDir();
	    if (cdeploy != null) {
		File deploy = new File(cdeploy);
		if (deploy.exists() && deploy.isDirectory()) {
		    try {
			File tmp = new File(deploy, name);
			// Only an existing, readable file counts. Otherwise the search moves on to the next
			// place.
			if (tmp.exists() && tmp.canRead()) {
			    fileURL = tmp.toURI().toURL();
			}
		    } catch (MalformedURLException e) {
			e.printStackTrace();
		    }
		}
	    }
    }
    if (fileURL == null) {
	    String cdeploy = ApplicationNameStatic.getAppDeployDir();
	    if (cdeploy != null) {
		File deploy = new File(cdeploy);
		if (deploy.exists() && deploy.isDirectory()) {
		    try {
			File tmp = new File(deploy, name);
			if (tmp.exists() && tmp.canRead()) {
			    fileURL = tmp.toURI().toURL();
			}
		    } catch (MalformedURLException e) {
			e.printStackTrace();
		    }
		}
	    }
    }
	if (fileURL == null) {
	    // Class-loader lookups treat name as a resource path from the class path root, not from
	    // the working directory.
	    fileURL = Thread.currentThread().getContextClassLoader().getResource(name);
	}
	if (fileURL == null) {
	    fileURL = ClassLoader.getSystemResource(name);
	}
	if (fileURL == null) {
	    // Only the class loader of loader is used, and loader must be non-null if every earlier
	    // step finds nothing.
	    fileURL = loader.getClass().getClassLoader().getResource(name);
	}
	if (fileURL == null) {
	    String cdeploy = System.getProperty("KEONNDEPLOY");
	    if (cdeploy != null) {
		File deploy = new File(cdeploy);
		if (deploy.exists() && deploy.isDirectory()) {
		    try {
			File tmp = new File(deploy, name);
			if (tmp.exists() && tmp.canRead()) {
			    fileURL = tmp.toURI().toURL();
			}
		    } catch (MalformedURLException e) {
			e.printStackTrace();
		    }
		}
	    }
	}
	if (fileURL == null) {
		// Last resort: name as a plain path, relative to the working directory unless it is
		// absolute.
		File f = new File(name);
		if (f.exists() && f.canRead()) {
		try {
			fileURL = f.toURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		}
	}
	return fileURL;
    }
}
