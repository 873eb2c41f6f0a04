// Stand-in for Eclipse's org.eclipse.ui.IObjectActionDelegate.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;

public interface IObjectActionDelegate extends IActionDelegate {
    void setActivePart(IAction action, IWorkbenchPart targetPart);
}
