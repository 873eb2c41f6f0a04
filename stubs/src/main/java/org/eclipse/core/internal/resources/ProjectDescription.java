// Stand-in for Eclipse's org.eclipse.core.internal.resources.ProjectDescription.
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IPath;

public class ProjectDescription implements IProjectDescription {
    private IPath location;

    public IPath getLocation() {
        return location;
    }

    public void setLocation(IPath location) {
        this.location = location;
    }
}
