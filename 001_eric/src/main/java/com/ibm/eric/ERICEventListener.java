/*
 * Contains two workbench listeners that forward IDE events to the service. Selecting a function in
 * the Outline view or the C/C++ Projects view sends a navigate command with the file path and
 * start offset, when that view's preference is on. Each post-change resource event is wrapped in
 * codesync begin and end messages, with one codesync message per changed file whose content
 * changed.
 */
package com.ibm.eric;

import org.eclipse.cdt.internal.core.model.Function;
import org.eclipse.cdt.internal.ui.cview.CView;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.ContentOutline;

public class ERICEventListener
{
    static class SelectionListener
        implements ISelectionListener
    {
        ERICService service;

        SelectionListener(ERICService service)
        {
            this.service = service;
        }

        public void selectionChanged(IWorkbenchPart part,
                                     ISelection     selection)
        {
            // Exact class comparisons are used, so subclasses of these views or selection types do
            // not match.
            if (part.getClass() == ContentOutline.class
                    && selection.getClass() == StructuredSelection.class) {
                if (! service.getStoreBoolean("PrefPage.Features.SelOutline")) {
                    return;
                }
                StructuredSelection structuredSelection = (StructuredSelection) selection;
                // Only the first selected element is considered, and it must be exactly a CDT
                // Function.
                Object object = structuredSelection.getFirstElement();
                if (object == null) {
                    return;
                }
                if (object.getClass() == Function.class) {
                    Function function = (Function) object;
                    service.sendNavigate(function.getPath().toOSString(), function.getStartPos(), true);
                }
            } else if (part.getClass() == CView.class
                       && selection.getClass() == StructuredSelection.class) {
                if (! service.getStoreBoolean("PrefPage.Features.SelProjects")) {
                    return;
                }
                StructuredSelection structuredSelection = (StructuredSelection) selection;
                Object object = structuredSelection.getFirstElement();
                if (object == null) {
                    return;
                }
                if (object.getClass() == Function.class) {
                    Function function = (Function) object;
                    service.sendNavigate(function.getPath().toOSString(), function.getStartPos(), true);
                }
            }
        }
    }

    static class ResourceChangeListener
        implements IResourceChangeListener
    {
        ERICService service;

        ResourceChangeListener(ERICService service)
        {
            this.service = service;
        }

        public void resourceChanged(IResourceChangeEvent event)
        {
            // Other event types are ignored.
            if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
                // Begin and end are always sent as a pair, even when no file qualifies or the
                // visitor fails; a CoreException from the visit is swallowed.
                service.sendCodesyncBegin();
                try {
                    IResourceDelta delta = event.getDelta();
                    delta.accept(new DeltaHandler());
                } catch (CoreException ce) {
                }
                service.sendCodesyncEnd();
            }
        }

        class DeltaHandler
            implements IResourceDeltaVisitor
        {
            /**
             * Returning true makes the visitor descend into every child delta. Only changed files
             * with the CONTENT flag are reported, so added and removed files are skipped. The
             * preference is checked for each file, and the path is project-relative with OS
             * separators.
             */
            public boolean visit(IResourceDelta delta)
            {
                if (delta.getKind() == IResourceDelta.CHANGED) {
                    if (delta.getResource().getType() == IResource.FILE &&
                            (delta.getFlags() & IResourceDelta.CONTENT) != 0) {
                        if (service.getStoreBoolean("PrefPage.Features.Codesync")) {
                            service.sendCodesync(delta.getProjectRelativePath().toOSString());
                        }
                    }
                }
                return true;
            }
        }
    }
}
