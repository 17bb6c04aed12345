/*
 * Plug-in activator that registers each constructed instance as a static singleton and exposes a
 * bundle ID derived from this class.
 */
package com.talmetra.cestreet;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator.java
 * =================
 * The plug-in activator.
 *
 */
public class Activator extends Plugin
{ 
  public static final String ID = IDUtilities.id(Activator.class);
  

  public Log log = Log.get(this);
  
  public Activator() 
  {
    super();
    // Registering in the constructor lets getDefault return the framework-created instance without
    // a separate init call.
    Activator.setPlugin(this);
  }
  
  
  //============
  // Singleton
  //=============
  private static Activator plugin;

  private static void setPlugin(Activator instance) 
  {
    Activator.plugin = instance;
  }
  
  public static Activator getDefault() 
  {
    if (Activator.plugin == null) 
    {
      System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
      // The fallback builds a fresh instance, which the constructor also registers, so later calls
      // reuse it instead of printing the warning again.
      setPlugin(new Activator());
    }
    return plugin;
  }

  
  //============
  // Life-cycle
  //=============
  @Override
  public void start(BundleContext context) throws Exception 
  {
    super.start(context);
  }


  
}
