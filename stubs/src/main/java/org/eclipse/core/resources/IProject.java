// Stand-in for Eclipse's org.eclipse.core.resources.IProject.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject extends IResource {
    String getName();

    boolean isOpen();

    void open(IProgressMonitor monitor) throws CoreException;

    IProjectDescription getDescription() throws CoreException;

    void create(IProjectDescription description, IProgressMonitor monitor) throws CoreException;

    void delete(int updateFlags, IProgressMonitor monitor) throws CoreException;

    void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;

    IFile getFile(String name);

    IPath getLocation();
}
