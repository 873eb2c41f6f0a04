/*
 * Forwards workbench events to the service. The resource listener handles each POST_CHANGE event
 * by walking its delta between a codesync begin and end, and sends the project-relative path of
 * each file whose content changed when the Codesync preference is on. The selection listener
 * handles a selected Function in the Outline view or the C/C++ projects view by sending a navigate
 * message with its file path and start position. Each view is gated by its own preference.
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

public class ERICEventListener {

  static class ResourceChangeListener implements IResourceChangeListener {

    ERICService service;

    ResourceChangeListener (ERICService aService) {
      service = aService;
    }

/* =======================================================================
    IResourceChangeEvent interface
 * ======================================================================= */

    public void resourceChanged (IResourceChangeEvent event) {

/* -----------------------------------------------------------------------
    Only POST_CHANGE events are handled
 * ----------------------------------------------------------------------- */

      if (event.getType () == IResourceChangeEvent.POST_CHANGE) {
        // Begin and end are sent for every POST_CHANGE event, even when no file qualifies or the
        // preference is off; a CoreException from the walk is ignored, so end still follows begin.
        service.sendCodesyncBegin ();
        try {
          event.getDelta ().accept (new DeltaHandler ());
        } catch (CoreException e) { }
        service.sendCodesyncEnd ();
      }
    }

/* =======================================================================
    Internal class for handling a tree delta
 * ======================================================================= */

    class DeltaHandler implements IResourceDeltaVisitor {

      public boolean visit (IResourceDelta delta) {

        // Only content changes to existing files count; added or removed files and changes that
        // only touch markers or flags are skipped.
        if (delta.getKind () == IResourceDelta.CHANGED && 
            delta.getResource ().getType () == IResource.FILE && 
            (delta.getFlags () & IResourceDelta.CONTENT) != 0) {

          // The preference is read for each file, so turning it off takes effect from the next
          // delta.
          if (service.getStoreBoolean ("PrefPage.Features.Codesync"))
            service.sendCodesync (delta.getProjectRelativePath ().toOSString ());
        }
        // Returning true makes the visitor go down into child resources, so files in nested
        // folders are reached.
        return true;

      }
    }
  }

  static class SelectionListener implements ISelectionListener {

    ERICService service;

    SelectionListener (ERICService aService) {
      service = aService;
    }

    public void selectionChanged (IWorkbenchPart part, ISelection selection) {

// Only exact class matches are handled, subclasses are ignored
      if (part.getClass () == ContentOutline.class) {

        if (!service.getStoreBoolean ("PrefPage.Features.SelOutline"))
          return;

        // Only an exact StructuredSelection is handled, and only its first element, so the rest of
        // a multiple selection is ignored.
        if (selection.getClass () == StructuredSelection.class) {
          Object obj = ((StructuredSelection) selection).getFirstElement ();
          if (obj == null)                                    
            return;

          // Only exact Function elements send a navigate; other outline elements are ignored.
          if (obj.getClass () == Function.class) {
            Function f = (Function) obj;
            service.sendNavigate (f.getPath ().toOSString (), f.getStartPos (), true);
          }
        }

      } else if (part.getClass () == CView.class) {

        // The C/C++ projects view has its own preference but the same handling as the outline.
        if (!service.getStoreBoolean ("PrefPage.Features.SelProjects"))
          return;

        if (selection.getClass () == StructuredSelection.class) {
          Object obj = ((StructuredSelection) selection).getFirstElement ();
          if (obj == null)                                    
            return;

          if (obj.getClass () == Function.class) {
            Function f = (Function) obj;
            service.sendNavigate (f.getPath ().toOSString (), f.getStartPos (), true);
          }
        }
      }
    }
  }
}
