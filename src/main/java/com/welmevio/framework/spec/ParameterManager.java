package com.welmevio.framework.spec;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Manages application parameter management and instances that allow for resolution of parameters in the application.
 */
public class ParameterManager extends InitializableBase {
  /**
   * Created from the class factory when this class is loaded; getGlobal returns it.
   */
  private static ParameterManager _global = (ParameterManager) ClassFactoryManager.getGlobal().getInstance("PARAMETER_MANAGER");
  
  private ParameterManagement mgt; 
  private ParameterResolver resolver;
  private ParameterFactory factory;
  
  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = this.getConfigurationHelper();
    // All three stay null until onInit runs, so the getters may return null before then.
    this.mgt = (ParameterManagement)ch.getObject("management");
    this.resolver = (ParameterResolver)ch.getObject("resolver");
    this.factory = (ParameterFactory)ch.getObject("factory");
  }
  
  
  /**
   * Retrieves the parameter manager global instance.
   * @return The parameter manager global instance.
   */
  public static ParameterManager getGlobal() {
    return _global;
  }

  // may or may not return null.
  public ParameterManagement getManagement() {
    return this.mgt;
  }
  
  public ParameterResolver getResolver() {
    return this.resolver;
  }

  public ParameterFactory getFactory() {
    return this.factory;
  }

}
