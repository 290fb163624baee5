/*
 * Declares a settable and readable reference to a parent Configuration.
 */
package net.dramerio.util;

public interface ConfigurationChild
{
   void setConfigurationParent(Configuration parent);

   Configuration getConfigurationParent();
}
