// Stand-in for Eclipse's org.eclipse.core.resources.IMarker.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IMarker {
    String TEXT = "org.eclipse.core.resources.textmarker";
    String LINE_NUMBER = "lineNumber";
    String CHAR_START = "charStart";
    String CHAR_END = "charEnd";

    int getAttribute(String attributeName, int defaultValue);

    void setAttribute(String attributeName, int value) throws CoreException;

    IResource getResource();

    boolean isSubtypeOf(String superType) throws CoreException;
}
