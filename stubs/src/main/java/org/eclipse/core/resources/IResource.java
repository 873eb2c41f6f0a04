// Stand-in for Eclipse's org.eclipse.core.resources.IResource.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IResource {
    int FILE = 0x1;
    int DEPTH_INFINITE = 2;
    int NEVER_DELETE_PROJECT_CONTENT = 0x8;
    int FORCE = 0x10;

    boolean exists();

    int getType();

    IPath getFullPath();
}
