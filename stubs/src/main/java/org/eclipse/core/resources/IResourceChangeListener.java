// Stand-in for Eclipse's org.eclipse.core.resources.IResourceChangeListener.
package org.eclipse.core.resources;

public interface IResourceChangeListener {
    void resourceChanged(IResourceChangeEvent event);
}
