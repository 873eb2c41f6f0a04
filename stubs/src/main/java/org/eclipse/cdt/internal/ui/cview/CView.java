// Stand-in for CDT's C/C++ Projects view, org.eclipse.cdt.internal.ui.cview.CView.
package org.eclipse.cdt.internal.ui.cview;

import org.eclipse.ui.IWorkbenchPart;

public class CView implements IWorkbenchPart {
}
