// Stand-in for Eclipse's org.eclipse.ui.IWorkbenchWindow.
package org.eclipse.ui;

public interface IWorkbenchWindow {
    ISelectionService getSelectionService();

    IWorkbenchPage getActivePage();
}
