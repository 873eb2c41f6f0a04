package com.ibm.eric;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class ERICPlugin extends AbstractUIPlugin implements IStartup {
    //The shared instance.
    private static ERICPlugin plugin = null;
    //Internal state
    private ERICService service = null;
    private ERICStatus status = null;

    // Required as part of IStartup
    public void earlyStartup() {
        // Instantiate the preference page before reading its settings
        new ERICPreferencePage();
        // Applies the stored preferences once at startup.
        settingsAction(getPreferenceStore());
    }
    
	/**
	 * The constructor.
	 */
	public ERICPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		// The shared instance is set first. The service and status are created once per plugin
		// instance.
		plugin = this;
        service = new ERICService(this);
        status = new ERICStatus();
	}

	/**
     * Sets the changed settings as specified in the Preference Page of Eric.
     * 
     * @param settings the preference store holding the settings
	 */
    public void settingsAction(IPreferenceStore settings) {
        boolean enabled = settings.getBoolean("PrefPage.Enabled");
        // Listening only when the mode holds exactly this value. Any other value means not
        // listening.
        boolean listen = "PrefPage.Communication.Listen".equals(
            settings.getString("PrefPage.Communication.Mode"));
        // Throws NumberFormatException if the stored port is empty or not a number.
        int port = Integer.parseInt(settings.getString("PrefPage.Communication.Port"));
        String host = settings.getString("PrefPage.Communication.Host");

        service.settingsAction(enabled, listen, port, host);
    }

	/**
	 * Returns the shared instance.
	 */
	public static ERICPlugin getDefault() {
		return plugin;
	}
}
