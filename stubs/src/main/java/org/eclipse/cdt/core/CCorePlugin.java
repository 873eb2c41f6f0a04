// Stand-in for CDT's org.eclipse.cdt.core.CCorePlugin: prints the project nature it gives.
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CCorePlugin {
    private static final CCorePlugin plugin = new CCorePlugin();

    public static CCorePlugin getDefault() {
        return plugin;
    }

    /**
     * Unlike CDT, this stub creates no project and adds no C nature; it only prints, ignoring
     * description and monitor.
     */
    public IProject createCProject(IProjectDescription description, IProject projectHandle,
            IProgressMonitor monitor, String projectID) throws CoreException {
        System.out.println("CDT: " + projectHandle.getName() + " is a C project (" + projectID + ")");
        return projectHandle;
    }

    /**
     * Adds no C++ nature, unlike CDT; it only prints.
     */
    public void convertProjectFromCtoCC(IProject projectHandle, IProgressMonitor monitor) throws CoreException {
        System.out.println("CDT: " + projectHandle.getName() + " is a C++ project");
    }
}
