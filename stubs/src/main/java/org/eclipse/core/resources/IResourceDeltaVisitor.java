// Stand-in for Eclipse's org.eclipse.core.resources.IResourceDeltaVisitor.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IResourceDeltaVisitor {
    boolean visit(IResourceDelta delta) throws CoreException;
}
