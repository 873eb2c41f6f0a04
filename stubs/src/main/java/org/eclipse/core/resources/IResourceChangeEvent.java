// Stand-in for Eclipse's org.eclipse.core.resources.IResourceChangeEvent.
package org.eclipse.core.resources;

public interface IResourceChangeEvent {
    int POST_CHANGE = 1;

    int getType();

    IResourceDelta getDelta();
}
