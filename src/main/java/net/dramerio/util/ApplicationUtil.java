/*
 * Finds the application's version descriptor on the class path and parses it into an Application
 * once, when the class is first initialised. findApplication then returns that cached result,
 * which is null if no descriptor parsed.
 */
package net.dramerio.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import net.dramerio.util.log.ClassLog;

public class ApplicationUtil {

    private static final ClassLog log = ClassLog.getClassLog("[APPLICATION]");

    private static Application app = findApplicationReal();

    public static Application findApplication() {
        return app;
    }

    private static Application findApplicationReal() {
        Application app = null;
        try {
            boolean found = false;
            String foundPath = null;

            // The system class loader is searched first. This class's own loader is asked only
            // when the system loader finds no META-INF/version at all.
            Enumeration<URL> resources = ClassLoader.getSystemResources("META-INF/version");
            if (!resources.hasMoreElements()) {
                resources = ApplicationUtil.class.getClassLoader().getResources("META-INF/version");
            }

            while (resources.hasMoreElements()) {
                URL resource = (URL) resources.nextElement();
                // The first resource that parses to a non-null Application wins, and later ones
                // are only logged. A resource that fails to parse does not stop the search.
                if (found) {
                    log.info("More than one version file found! original path: " + foundPath + ". New path"
                            + resource.getPath());
                    continue;
                }

                // read the file
                String version = URLUtil.readURL(resource);
                app = Application.fromString(version);
                if (app != null) {
                    found = true;
                    foundPath = resource.getPath();
                }
            }

        } catch (IOException e) {
            // An IOException ends the search, and whatever was found before it, possibly null, is
            // returned.
            e.printStackTrace();
        }
        return app;
    }

}
