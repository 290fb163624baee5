/*
 * Contract for one language: its id, its ISO code and a per-key text lookup through getLD.
 */
package net.dramerio.framework.kernel;

public interface Language {

    public String getLanguageId();

    public String getLanguageIso();

    public String getLD(String key);

}
