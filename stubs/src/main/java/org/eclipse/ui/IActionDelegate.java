// Stand-in for Eclipse's org.eclipse.ui.IActionDelegate.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public interface IActionDelegate {
    void run(IAction action);

    void selectionChanged(IAction action, ISelection selection);
}
