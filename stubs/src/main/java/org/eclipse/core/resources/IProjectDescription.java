// Stand-in for Eclipse's org.eclipse.core.resources.IProjectDescription.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IProjectDescription {
    IPath getLocation();

    void setLocation(IPath location);
}
