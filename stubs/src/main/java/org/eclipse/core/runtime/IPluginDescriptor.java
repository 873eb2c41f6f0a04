// Stand-in for the Eclipse 2.x plug-in runtime's org.eclipse.core.runtime.IPluginDescriptor.
// Never loaded at run time: the stand-in host passes null (the real package is signed).
package org.eclipse.core.runtime;

public interface IPluginDescriptor {
}
