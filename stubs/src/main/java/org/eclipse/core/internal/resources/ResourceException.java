// Stand-in for Eclipse's org.eclipse.core.internal.resources.ResourceException.
package org.eclipse.core.internal.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResourceException extends CoreException {
    private static final long serialVersionUID = 1L;

    public ResourceException(int code, IPath path, String message, Throwable exception) {
        // The path is appended to the message here; Eclipse keeps it apart from the message.
        super(new Status(IStatus.ERROR, "org.eclipse.core.resources", code, message + ": " + path, exception));
    }
}
