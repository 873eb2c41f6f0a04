// Stand-in for Eclipse's file handle: a file on disk under its project's folder. Writing it tells
// the workspace's resource change listeners (a delta for that file: ADDED, or CHANGED with CONTENT).
package org.eclipse.core.internal.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkspaceFile implements IFile {
    private final Project project;
    private final IPath path;

    WorkspaceFile(Project project, IPath path) {
        this.project = project;
        this.path = path;
    }

    public int getType() {
        return FILE;
    }

    public IPath getFullPath() {
        return project.getFullPath().append(path);
    }

    /**
     * This checks the disk itself, so no refresh is needed, unlike Eclipse, which goes by its
     * resource tree.
     */
    public boolean exists() {
        return project.exists() && disk().isFile();
    }

    /**
     * This overwrites an existing file and makes missing folders, where Eclipse's create fails on
     * both.
     */
    public void create(InputStream source, boolean force, IProgressMonitor monitor) throws CoreException {
        write(source, IResourceDelta.ADDED, 0);
    }

    /**
     * This creates a missing file, where Eclipse's setContents fails.
     */
    public void setContents(InputStream source, boolean force, boolean keepHistory, IProgressMonitor monitor)
            throws CoreException {
        write(source, IResourceDelta.CHANGED, IResourceDelta.CONTENT);
    }

    public InputStream getContents() throws CoreException {
        try {
            return new FileInputStream(disk());
        } catch (IOException e) {
            throw new ResourceException(271, getFullPath(), e.toString(), e);
        }
    }

    public IMarker createMarker(String type) {
        return new Marker(type, this);
    }

    public String toString() {
        return "L" + getFullPath();
    }

    private File disk() {
        return project.getLocation().append(path).toFile();
    }

    private void write(InputStream source, int kind, int flags) throws CoreException {
        try {
            disk().getParentFile().mkdirs();
            Files.copy(source, disk().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ResourceException(272, getFullPath(), e.toString(), e);
        }
        // Listeners get this one file delta alone, with no root, project or folder deltas above it
        // as in Eclipse.
        project.workspace.changed(new IResourceDelta() {
            public void accept(IResourceDeltaVisitor visitor) throws CoreException {
                visitor.visit(this);
            }

            public int getKind() {
                return kind;
            }

            public int getFlags() {
                return flags;
            }

            public IResource getResource() {
                return WorkspaceFile.this;
            }

            public IPath getProjectRelativePath() {
                return path;
            }
        });
    }
}
