// Stand-in for Eclipse's workbench: one window with one page, whose selection service hands a
// selection to its listeners; the editor and the perspective switch print what Eclipse would show.
package org.eclipse.ui.internal;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class Workbench implements IWorkbench, IWorkbenchWindow, ISelectionService, IWorkbenchPage {
    public static final Workbench INSTANCE = new Workbench();

    private final List<ISelectionListener> listeners = new CopyOnWriteArrayList<>();

    public IWorkbenchWindow[] getWorkbenchWindows() {
        return new IWorkbenchWindow[] {this};
    }

    public IWorkbenchWindow getActiveWorkbenchWindow() {
        return this;
    }

    /**
     * This prints the id and returns this same page, without switching anything as Eclipse does.
     */
    public IWorkbenchPage showPerspective(String perspectiveId, IWorkbenchWindow window) {
        System.out.println("Perspective: " + perspectiveId);
        return this;
    }

    public ISelectionService getSelectionService() {
        return this;
    }

    public IWorkbenchPage getActivePage() {
        return this;
    }

    public void addSelectionListener(ISelectionListener listener) {
        listeners.add(listener);
    }

    /** What a view does when the user selects something in it. */
    public void select(IWorkbenchPart part, ISelection selection) {
        for (ISelectionListener listener : listeners) {
            listener.selectionChanged(part, selection);
        }
    }

    public IEditorPart openEditor(IFile input) {
        return marker -> {
            int line = 1;
            try (InputStream in = input.getContents()) {
                Document doc = new Document(new String(in.readAllBytes()));
                line += doc.getLineOfOffset(marker.getAttribute(IMarker.CHAR_START, 0));
            } catch (Exception e) {
                System.out.println("Editor: " + e);
            }
            System.out.println("Editor: " + input.getFullPath() + " line " + line);
        };
    }
}
