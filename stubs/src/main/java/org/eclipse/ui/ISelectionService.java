// Stand-in for Eclipse's org.eclipse.ui.ISelectionService.
package org.eclipse.ui;

public interface ISelectionService {
    void addSelectionListener(ISelectionListener listener);
}
