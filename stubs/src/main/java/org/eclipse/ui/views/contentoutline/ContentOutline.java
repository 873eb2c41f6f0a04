// Stand-in for Eclipse's Outline view, org.eclipse.ui.views.contentoutline.ContentOutline.
package org.eclipse.ui.views.contentoutline;

import org.eclipse.ui.IWorkbenchPart;

public class ContentOutline implements IWorkbenchPart {
}
