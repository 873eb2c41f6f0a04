// Stand-in for Eclipse 3.x's org.eclipse.ui.ide.IDE.
package org.eclipse.ui.ide;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public final class IDE {
    /**
     * The activate flag is ignored here, unlike Eclipse, which activates the editor when it is
     * true.
     */
    public static IEditorPart openEditor(IWorkbenchPage page, IFile input, boolean activate) {
        return page.openEditor(input);
    }

    public static void gotoMarker(IEditorPart editor, IMarker marker) {
        editor.gotoMarker(marker);
    }
}
