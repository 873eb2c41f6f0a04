// Stand-in for Eclipse's org.eclipse.core.resources.IWorkspace.
package org.eclipse.core.resources;

public interface IWorkspace {
    IWorkspaceRoot getRoot();

    void addResourceChangeListener(IResourceChangeListener listener);

    IProjectDescription newProjectDescription(String projectName);
}
