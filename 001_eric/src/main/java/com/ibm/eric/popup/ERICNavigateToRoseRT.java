/*
 * Handles a popup action on a problem marker by asking the ERIC service to navigate to that
 * marker's file and line. selectionChanged keeps the first selected marker and enables the action
 * only for problem-type markers with a line number while the service is connected; run then sends
 * that marker's OS path and line.
 */
package com.ibm.eric.popup;

import com.ibm.eric.ERICService;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for sending a "navigate" command to Rose RT
 * to navigate and display the location of a problem
 */
public class ERICNavigateToRoseRT implements IObjectActionDelegate {

  /**
   * Set by selectionChanged and read by run; null when the selection holds no marker.
   */
  private IMarker marker;

  /*
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    if (marker == null)
      return;
    // A marker without a line attribute yields -1 and is skipped.
    int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
    if (lineNumber < 0)
      return;
    String path = marker.getResource().getFullPath().toOSString();
    ERICService.getDefault().sendNavigate(path, lineNumber);
  }

  /*
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // Cleared first so a non-marker selection leaves run nothing to send.
    marker = null;
    if (!(selection instanceof IStructuredSelection))
      return;
    Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
    if (!(selectedElement instanceof IMarker))
      return;
    boolean enabled = false;
    marker = (IMarker) selectedElement;
    try {
      if (marker.isSubtypeOf("org.eclipse.cdt.core.problem")
          || marker.isSubtypeOf("problem.variable"))
        enabled = true;
      // The line check overrides the type check, so a CDT problem without a line stays disabled.
      if (marker.getAttribute(IMarker.LINE_NUMBER, -1) < 0)
        enabled = false;
      else if (!(ERICService.getDefault().isConnected()))
        enabled = false;
    } catch (CoreException e) {
    }
    // If a marker query throws CoreException, enabled is still false here.
    action.setEnabled(enabled);
  }

  /*
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
  }

}
