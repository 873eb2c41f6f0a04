// Stand-in for Eclipse's marker: a type, its resource and its attributes.
package org.eclipse.core.internal.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;

public class Marker implements IMarker {
    private final String type;
    private final IResource resource;
    private final Map<String, Integer> attributes = new HashMap<>();

    Marker(String type, IResource resource) {
        this.type = type;
        this.resource = resource;
    }

    public int getAttribute(String attributeName, int defaultValue) {
        return attributes.getOrDefault(attributeName, defaultValue);
    }

    public void setAttribute(String attributeName, int value) {
        attributes.put(attributeName, value);
    }

    public IResource getResource() {
        return resource;
    }

    /**
     * Only an exact type match counts here, unlike Eclipse, where declared subtypes match too.
     */
    public boolean isSubtypeOf(String superType) {
        return type.equals(superType);
    }
}
