// Stand-in for Eclipse's org.eclipse.core.resources.IResourceDelta.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IResourceDelta {
    int ADDED = 0x1;
    int CHANGED = 0x4;
    int CONTENT = 0x100;

    void accept(IResourceDeltaVisitor visitor) throws CoreException;

    int getKind();

    int getFlags();

    IResource getResource();

    IPath getProjectRelativePath();
}
