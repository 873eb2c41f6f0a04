// Stand-in for Eclipse's workspace and its root: keeps the projects by name, each at the folder
// its description names, and tells the resource change listeners of every file written.
// Its own folder (system property eric.workspace, else ~/workspace) holds the preference files.
package org.eclipse.core.internal.resources;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;

public class Workspace implements IWorkspace, IWorkspaceRoot {
    final Map<String, IProjectDescription> projects = new ConcurrentHashMap<>();
    private final List<IResourceChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static File folder() {
        return new File(System.getProperty("eric.workspace", System.getProperty("user.home") + "/workspace"));
    }

    public IWorkspaceRoot getRoot() {
        return this;
    }

    public void addResourceChangeListener(IResourceChangeListener listener) {
        listeners.add(listener);
    }

    public IProjectDescription newProjectDescription(String projectName) {
        return new ProjectDescription();
    }

    public IProject getProject(String name) {
        return new Project(this, name);
    }

    /** Tells every listener of a change, as Eclipse does after each workspace operation. */
    public void changed(IResourceDelta delta) {
        IResourceChangeEvent event = new IResourceChangeEvent() {
            public int getType() {
                return POST_CHANGE;
            }

            public IResourceDelta getDelta() {
                return delta;
            }
        };
        for (IResourceChangeListener listener : listeners) {
            listener.resourceChanged(event);
        }
    }
}
