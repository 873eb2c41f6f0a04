/*
 * Checks that selecting a C function in the outline or projects view, or running the navigate
 * action on a problem marker, sends one navigate command to the connected peer. Setup writes two
 * sources into out/Nav, connects a peer, sends it the Nav model message and waits for the console
 * to report the Nav build arguments. The expected command's last token depends on the SelBrowser
 * feature, and teardown switches all three selection features back on before closing the peer.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.cdt.internal.core.model.Function;
import org.eclipse.cdt.internal.ui.cview.CView;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.eric.popup.ERICNavigateToRoseRT;

/** A selected C function or problem marker makes RoseRT navigate to its element. */
public class NavigateTest {
    /**
     * Expected command up to its last token, which each test appends: "1" while SelBrowser is on,
     * "0" once it is off.
     */
    static final String NAVIGATE = "navigate classifier 20 Logical View::Pinger kind 10 transition"
            + " element 20 :TOP:Initial:Initial inBrowser ";
    /**
     * Offset of the first "ping.send" in the shared Pinger source, used as the selection offset
     * inside Nav.cpp.
     */
    static final int IN_TRANSITION = EditTest.PINGER_CPP.indexOf("ping.send");
    private Eric.Peer rosert;

    @Before
    public void connect() throws Exception {
        Eric.start();
        Path folder = Eric.workspace.resolve("out/Nav");
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Nav.cpp"), EditTest.PINGER_CPP);
        Files.writeString(folder.resolve("src/Plain.cpp"), "void Plain::start()\n{\n}\n");
        rosert = Eric.connect();
        rosert.send(Eric.model("Nav", folder, "", "C++", "make"));
        // Blocks until the console shows the Nav build arguments, so no test selects anything
        // before the model message has been handled.
        Eric.awaitConsole("CDT: Nav build arguments");
    }

    @After
    public void close() throws Exception {
        // One test turns all three features off; restoring them keeps the other tests'
        // expectations of "1" and of any navigation at all.
        for (String feature : new String[] {"SelOutline", "SelProjects", "SelBrowser"}) {
            Eric.store().setValue("PrefPage.Features." + feature, true);
        }
        rosert.close();
    }

    /**
     * Wraps a workspace path and offset in a CDT Function and makes it the selection of the given
     * view through the Workbench select method, which needs the cast.
     */
    static void select(IWorkbenchPart view, String file, int offset) {
        Function function = new Function(new org.eclipse.core.runtime.Path(file), offset);
        ((Workbench) PlatformUI.getWorkbench()).select(view, new StructuredSelection(function));
    }

    @Test
    public void functionSelectedInTheOutlineNavigates() {
        select(new ContentOutline(), "/Nav/src/Nav.cpp", IN_TRANSITION);
        assertEquals(NAVIGATE + "1", rosert.receive(5000));
    }

    @Test
    public void projectsViewAndBrowserSettingAndFeaturesOff() {
        Eric.store().setValue("PrefPage.Features.SelBrowser", false);
        // With SelBrowser off the projects view still navigates, but the command ends in "0".
        select(new CView(), "/Nav/src/Nav.cpp", IN_TRANSITION);
        assertEquals(NAVIGATE + "0", rosert.receive(5000));

        Eric.store().setValue("PrefPage.Features.SelProjects", false);
        select(new CView(), "/Nav/src/Nav.cpp", IN_TRANSITION);
        Eric.store().setValue("PrefPage.Features.SelOutline", false);
        select(new ContentOutline(), "/Nav/src/Nav.cpp", IN_TRANSITION);
        // After SelProjects and then SelOutline are off, neither selection sends anything, so
        // receive times out with null.
        assertNull(rosert.receive(300));
    }

    @Test
    public void fileWithoutRmeTagsShowsAWarning() {
        // The buffer collects the text of the message the plug-in shows, compared below.
        StringBuffer said = Eric.answer("OK");
        // Offset 5 lies inside the Plain::start signature of a file with no model tags.
        select(new ContentOutline(), "/Nav/src/Plain.cpp", 5);
        assertEquals("Rose RealTime Integration: Unable to navigate to RoseRT\n"
                + "since the code was generated without model tags.", said.toString());
        assertNull(rosert.receive(100));
    }

    @Test
    public void navigateActionOnAProblemMarkerWhileConnected() throws Exception {
        IMarker marker = Eric.file("Nav", "src/Nav.cpp").createMarker("org.eclipse.cdt.core.problem");
        Action action = new Action("Navigate to RoseRT") { };
        ERICNavigateToRoseRT delegate = new ERICNavigateToRoseRT();
        delegate.selectionChanged(action, new StructuredSelection(marker));
        // A marker with no LINE_NUMBER attribute leaves the action disabled.
        assertFalse("no line", action.isEnabled());

        marker.setAttribute(IMarker.LINE_NUMBER, 10);
        delegate.selectionChanged(action, new StructuredSelection(marker));
        assertTrue(action.isEnabled());
        delegate.run(action);
        assertEquals(NAVIGATE + "1", rosert.receive(5000));

        // Closing the peer must disable the action; reconnecting afterwards leaves an open peer
        // for the teardown to close.
        rosert.close();
        delegate.selectionChanged(action, new StructuredSelection(marker));
        assertFalse("not connected", action.isEnabled());
        rosert = Eric.connect();
    }
}
