// Stand-in for Eclipse's org.eclipse.core.resources.ResourcesPlugin.
package org.eclipse.core.resources;

import org.eclipse.core.internal.resources.Workspace;

public final class ResourcesPlugin {
    private static final IWorkspace workspace = new Workspace();

    public static IWorkspace getWorkspace() {
        return workspace;
    }
}
