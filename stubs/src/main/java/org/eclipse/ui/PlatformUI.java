// Stand-in for Eclipse's org.eclipse.ui.PlatformUI.
package org.eclipse.ui;

import org.eclipse.ui.internal.Workbench;

public final class PlatformUI {
    /**
     * Never throws here, unlike Eclipse when no workbench runs.
     */
    public static IWorkbench getWorkbench() {
        return Workbench.INSTANCE;
    }
}
