// Stand-in for Eclipse 2.1's org.eclipse.ui.IWorkbenchPage.
package org.eclipse.ui;

import org.eclipse.core.resources.IFile;

public interface IWorkbenchPage {
    IEditorPart openEditor(IFile input);
}
