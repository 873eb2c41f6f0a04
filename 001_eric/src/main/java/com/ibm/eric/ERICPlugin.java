package com.ibm.eric;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class ERICPlugin extends AbstractUIPlugin implements IStartup {

  private static ERICPlugin plugin = null;
  
  private ERICService service = null;
  private ERICStatus status = null;

  public void earlyStartup() {

    // create the preference page
    new ERICPreferencePage();
    
    // pass the stored settings on to the service.
    IPreferenceStore store = this.getPreferenceStore();
    // Pushes the stored settings to the service at workbench startup. A non-numeric or empty port
    // makes parseInt throw NumberFormatException.
    settingsAction(store);
  }
  
	/**
	 * The constructor.
	 */
	public ERICPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		// getDefault returns null until this constructor has run.
		plugin = this;
	    service = new ERICService(this);
	    status = new ERICStatus();
	}

  /**
   * Reads the settings from the given store and passes them on to the service.
   */
  public void settingsAction(IPreferenceStore store) {
    // enabled
    boolean enabled = store.getBoolean("PrefPage.Enabled");  //$NON-NLS-1$

    // mode
    String mode = store.getString("PrefPage.Communication.Mode");  //$NON-NLS-1$
    // Listen mode is chosen only for this exact value. Any other mode string means false.
    boolean listen = "PrefPage.Communication.Listen".equals(mode); //$NON-NLS-1$
    // port
    int port = Integer.parseInt(store.getString("PrefPage.Communication.Port")); //$NON-NLS-1$
        
    // host
    String host = store.getString("PrefPage.Communication.Host"); //$NON-NLS-1$
        
    // pass the settings on to the service.
    this.service.settingsAction(enabled, listen, port, host);    
  } // settingsAction()

	/**
	 * Returns the shared instance.
	 */
	public static ERICPlugin getDefault() {
		return plugin;
	}
	  

}
