// Stand-in for Eclipse's project handle: the project exists while the workspace keeps it by name,
// its files are the files on disk under the folder of its description (none: the default location,
// its name in the workspace's own folder).
package org.eclipse.core.internal.resources;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class Project implements IProject {
    final Workspace workspace;
    private final String name;

    Project(Workspace workspace, String name) {
        this.workspace = workspace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return 0x4; // IResource.PROJECT
    }

    public IPath getFullPath() {
        return new Path("/" + name);
    }

    public boolean exists() {
        return workspace.projects.containsKey(name);
    }

    public boolean isOpen() {
        // Any existing project counts as open here, while Eclipse also has projects that exist but
        // are closed.
        return exists();
    }

    public void open(IProgressMonitor monitor) throws CoreException {
        if (!exists()) {
            throw new ResourceException(368, getFullPath(), "Resource does not exist", null);
        }
    }

    public IProjectDescription getDescription() throws CoreException {
        open(null);
        return workspace.projects.get(name);
    }

    public void create(IProjectDescription description, IProgressMonitor monitor) throws CoreException {
        File folder = location(description).toFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new ResourceException(272, location(description), "Could not create folder", null);
        }
        workspace.projects.put(name, description);
    }

    public void delete(int updateFlags, IProgressMonitor monitor) {
        workspace.projects.remove(name); // the files stay (NEVER_DELETE_PROJECT_CONTENT)
    }

    public void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException {
        open(monitor); // files are always read from disk
    }

    public IFile getFile(String path) {
        return new WorkspaceFile(this, new Path(path));
    }

    public IPath getLocation() {
        return location(workspace.projects.get(name));
    }

    private IPath location(IProjectDescription description) {
        IPath location = description.getLocation();
        return location != null ? location : new Path(Workspace.folder().getPath()).append(name);
    }
}
