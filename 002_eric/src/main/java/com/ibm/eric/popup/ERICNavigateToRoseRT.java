package com.ibm.eric.popup;

import com.ibm.eric.ERICService;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Popup action on problem markers that asks the ERIC service to navigate to
 * the marker's resource and line. The action proxy will be created by the
 * workbench and shown in the UI. When the user tries to use the action, this
 * delegate will be created and execution will be delegated to it.
 */

public class ERICNavigateToRoseRT implements IObjectActionDelegate
{
	/**
	 * Set by selectionChanged; null when the first selected element is not a marker.
	 */
	private IMarker marker;

	public ERICNavigateToRoseRT()
	{
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	@Override
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart)
	{
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(final IAction action)
	{
		if (marker == null)
			return;

		// A marker without a line attribute yields -1 and nothing is sent.
		final int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		if (lineNumber < 0)
			return;

		final IResource resource = marker.getResource();
		// The workspace-relative full path is sent, with separators in the platform's native form.
		final String path = resource.getFullPath().toOSString();
		ERICService.getDefault().sendNavigate(path, lineNumber);
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged(final IAction action, final ISelection selection)
	{
		// Cleared first so that run never acts on a marker from an earlier selection when the new
		// first element is not a marker.
		marker = null;
		if (!(selection instanceof IStructuredSelection))
			return;

		final Object object = ((IStructuredSelection)selection).getFirstElement();
		if (!(object instanceof IMarker))
			return;

		boolean enable = false;
		marker = (IMarker)object;
		try
		{
			// Enabled only for these two problem marker types, and then only when a line is known
			// and the service reports a connection.
			if (marker.isSubtypeOf("org.eclipse.cdt.core.problem") || marker.isSubtypeOf("problem.variable"))
				enable = true;

			if (marker.getAttribute(IMarker.LINE_NUMBER, -1) < 0)
				enable = false;
			else if (!ERICService.getDefault().isConnected())
				enable = false;
		}
		catch (final CoreException e)
		{
			// marker type could not be read; leave the action disabled
		}

		action.setEnabled(enable);
	}
}
