// Stand-in for CDT's org.eclipse.cdt.make.core.MakeProjectNature: prints the nature it adds.
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MakeProjectNature {
    public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
        System.out.println("CDT: " + project.getName() + " is a make project");
    }
}
