// Stand-in for Eclipse's org.eclipse.ui.IWorkbenchPart.
package org.eclipse.ui;

public interface IWorkbenchPart {
}
