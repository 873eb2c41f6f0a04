// Stand-in for Eclipse's org.eclipse.ui.plugin.AbstractUIPlugin: the plug-in's preferences are a
// JFace PreferenceStore kept in a file of the stand-in workspace, loaded if there.
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public abstract class AbstractUIPlugin {
    private PreferenceStore store;

    public AbstractUIPlugin(IPluginDescriptor descriptor) {
    }

    public IPreferenceStore getPreferenceStore() {
        if (store == null) {
            File file = new File(Workspace.folder(), getClass().getPackageName() + ".prefs");
            store = new PreferenceStore(file.getPath());
            try {
                store.load();
            } catch (IOException e) {
                // nothing stored yet
            }
        }
        return store;
    }
}
