// Stand-in for CDT's model element of a C function, as the Outline and C/C++ Projects views
// hand it in a selection.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.core.runtime.IPath;

public class Function {
    private final IPath path;
    private final int startPos;

    public Function(IPath path, int startPos) {
        this.path = path;
        this.startPos = startPos;
    }

    public IPath getPath() {
        return path;
    }

    public int getStartPos() {
        return startPos;
    }
}
