// Stand-in for Eclipse 2.1's org.eclipse.ui.IEditorPart.
package org.eclipse.ui;

import org.eclipse.core.resources.IMarker;

public interface IEditorPart extends IWorkbenchPart {
    void gotoMarker(IMarker marker);
}
