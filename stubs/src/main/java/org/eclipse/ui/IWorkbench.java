// Stand-in for Eclipse's org.eclipse.ui.IWorkbench.
package org.eclipse.ui;

public interface IWorkbench {
    IWorkbenchWindow[] getWorkbenchWindows();

    IWorkbenchWindow getActiveWorkbenchWindow();

    /**
     * Unlike Eclipse's, this declares no WorkbenchException.
     */
    IWorkbenchPage showPerspective(String perspectiveId, IWorkbenchWindow window);
}
