// Stand-in for CDT's org.eclipse.cdt.make.core.IMakeBuilderInfo.
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IMakeBuilderInfo {
    void setUseDefaultBuildCmd(boolean on) throws CoreException;

    void setBuildCommand(IPath command) throws CoreException;

    void setBuildArguments(String args) throws CoreException;
}
