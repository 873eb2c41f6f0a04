// Stand-in for CDT's org.eclipse.cdt.make.core.MakeCorePlugin: the build settings of a project,
// each printed as CDT's project properties would show it.
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class MakeCorePlugin {
    public static IMakeBuilderInfo createBuildInfo(IProject project, String builderID) throws CoreException {
        String prefix = "CDT: " + project.getName() + " ";
        return new IMakeBuilderInfo() {
            public void setUseDefaultBuildCmd(boolean on) {
                System.out.println(prefix + "default build command " + on);
            }

            public void setBuildCommand(IPath command) {
                System.out.println(prefix + "build command " + command);
            }

            public void setBuildArguments(String args) {
                System.out.println(prefix + "build arguments " + args);
            }
        };
    }
}
