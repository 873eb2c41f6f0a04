/*
 * Checks when the plug-in sends a codesync line to the connected peer after a change in the
 * workspace. Setup writes one source file and one text file, sends a model command for project
 * Sync and waits until it has been handled. Each test then writes files through the workspace API,
 * or hands the workspace a resource delta it builds itself, and reads the peer's socket. The
 * preference store is shared by all tests in the JVM, so the codesync switch is turned back on
 * afterwards.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving one source file sends codesync to RoseRT. */
public class CodesyncTest {
    private Eric.Peer rosert;

    @Before
    public void connect() throws Exception {
        Eric.start();
        rosert = Eric.connect();
        Path folder = Eric.workspace.resolve("out/Sync");
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Pinger.cpp"), "// generated\n");
        Files.writeString(folder.resolve("src/Notes.txt"), "notes\n");
        rosert.send(Eric.model("Sync", folder, "", "C++", "make"));
        // The build-arguments line shows the model command was handled, so no test writes before
        // the project exists.
        Eric.awaitConsole("CDT: Sync build arguments");
        // Waits over two seconds so that the first save does not count as coming just after the
        // model command; the last case of the second test shows such a save gets no codesync.
        Eric.pump(2100);
    }

    @After
    public void close() throws Exception {
        // Turned back on even when the second test fails between switching it off and on, since
        // later tests share the store.
        Eric.store().setValue("PrefPage.Features.Codesync", true);
        rosert.close();
    }

    @Test
    public void savingOneSourceFileSendsCodesync() throws Exception {
        Eric.write(Eric.file("Sync", "src/Pinger.cpp"), "// saved\n");
        // One content change to one source file yields exactly this line within five seconds.
        assertEquals("codesync test 4 null", rosert.receive(5000));
    }

    @Test
    public void noCodesyncForSeveralFilesOtherFilesWhenOffOrJustAfterACommand() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Sync");
        // A project delta with two changed files, which must not trigger codesync; the null child
        // list gives each file delta no children.
        IResourceDelta both = delta(project, delta(Eric.file("Sync", "src/A.cpp"), null),
                delta(Eric.file("Sync", "src/B.h"), null));
        ((Workspace) ResourcesPlugin.getWorkspace()).changed(both);
        // Absence is checked with short waits; a line that arrives late stays queued and fails a
        // later receive.
        assertNull(rosert.receive(300));

        Eric.write(Eric.file("Sync", "src/Notes.txt"), "more notes\n");
        assertNull(rosert.receive(300));

        Eric.store().setValue("PrefPage.Features.Codesync", false);
        Eric.write(Eric.file("Sync", "src/Pinger.cpp"), "// off\n");
        assertNull(rosert.receive(300));

        Eric.store().setValue("PrefPage.Features.Codesync", true);
        Eric.clearConsole();
        // Refresh command; the console line below shows it was handled, so the write after it
        // comes just after a command.
        rosert.send(new ERICEncoder(ERICCmd.CMD_REFRESH));
        Eric.awaitConsole("ERIC: RX: refresh");
        Eric.write(Eric.file("Sync", "src/Pinger.cpp"), "// just after\n");
        assertNull(rosert.receive(300));
    }

    /** A content change of the resource, with the changes of its children. */
    static IResourceDelta delta(IResource resource, IResourceDelta... children) {
        // Visits itself and, only when the visitor returns true, each child in order; a null child
        // array counts as none.
        return new IResourceDelta() {
            public void accept(IResourceDeltaVisitor visitor) throws CoreException {
                if (visitor.visit(this)) {
                    for (IResourceDelta child : children == null ? new IResourceDelta[0] : children) {
                        child.accept(visitor);
                    }
                }
            }

            public int getKind() {
                return CHANGED;
            }

            public int getFlags() {
                // Files report a content change and containers report no flags, as when a file's
                // contents are saved.
                return resource instanceof IFile ? CONTENT : 0;
            }

            public IResource getResource() {
                return resource;
            }

            public IPath getProjectRelativePath() {
                // Drops the project segment, e.g. /Sync/src/A.cpp becomes src/A.cpp.
                return resource.getFullPath().removeFirstSegments(1);
            }
        };
    }
}
