// Stand-in for Eclipse's org.eclipse.ui.IStartup.
package org.eclipse.ui;

public interface IStartup {
    void earlyStartup();
}
