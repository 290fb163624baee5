/*
 * Contract for naming the default language id, finding a language by id and iterating all ids.
 */
package net.dramerio.framework.kernel;

import java.util.Iterator;

public interface LanguageManagement {

    public String getDefaultLanguageId();

    public Language getLanguageForLanguageId(String id);

    public Iterator getAllLanguageIds();

}
