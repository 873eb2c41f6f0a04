// Stand-in for the Eclipse host program: does for the ERIC plug-in what Eclipse does, and no more.
// It starts the plug-in, runs the SWT event loop and takes one command a line on standard input:
//   prefs                 open the Preferences dialog with ERIC's page
//   save PATH             save a workspace file (/Project/path) as an editor does
//   outline PATH OFFSET   select the C function at that character offset in the Outline view
//   cview PATH OFFSET     select it in the C/C++ Projects view
//   marker PATH LINE      select a CDT problem marker at that line and run "Navigate to RoseRT"
//   quit
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.cdt.internal.core.model.Function;
import org.eclipse.cdt.internal.ui.cview.CView;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.contentoutline.ContentOutline;

import com.ibm.eric.ERICPlugin;
import com.ibm.eric.ERICPreferencePage;
import com.ibm.eric.popup.ERICNavigateToRoseRT;

public class EclipseHost {
    public static void main(String[] args) {
        Display display = new Display();
        new ERICPlugin(null).earlyStartup();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
                    String[] words = line.trim().split("\\s+");
                    display.syncExec(() -> command(words));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            display.asyncExec(display::dispose);
        });
        input.setDaemon(true);
        input.start();
        while (!display.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    static void command(String[] words) {
        try {
            switch (words[0]) {
                case "prefs" -> preferences();
                case "save" -> {
                    IFile file = file(words[1]);
                    try (InputStream in = file.getContents()) {
                        file.setContents(new ByteArrayInputStream(in.readAllBytes()), true, true, null);
                    }
                }
                case "outline" -> select(new ContentOutline(), words);
                case "cview" -> select(new CView(), words);
                case "marker" -> marker(words[1], Integer.parseInt(words[2]));
                case "" -> { }
                default -> System.out.println("commands: prefs, save PATH, outline PATH OFFSET, cview PATH OFFSET,"
                        + " marker PATH LINE, quit");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void preferences() {
        ERICPreferencePage page = new ERICPreferencePage();
        page.setTitle("ERIC");
        page.init(PlatformUI.getWorkbench());
        PreferenceManager manager = new PreferenceManager();
        manager.addToRoot(new PreferenceNode("com.ibm.eric.ERICPreferencePage", page));
        new PreferenceDialog(null, manager).open();
    }

    static IFile file(String path) {
        Path p = new Path(path);
        return ResourcesPlugin.getWorkspace().getRoot().getProject(p.segment(0))
                .getFile(p.removeFirstSegments(1).toString());
    }

    static void select(IWorkbenchPart view, String[] words) {
        Function function = new Function(new Path(words[1]), Integer.parseInt(words[2]));
        ((Workbench) PlatformUI.getWorkbench()).select(view, new StructuredSelection(function));
    }

    static void marker(String path, int line) throws Exception {
        IMarker marker = file(path).createMarker("org.eclipse.cdt.core.problem");
        marker.setAttribute(IMarker.LINE_NUMBER, line);
        Action action = new Action("Navigate to RoseRT") { };
        ERICNavigateToRoseRT delegate = new ERICNavigateToRoseRT();
        delegate.selectionChanged(action, new StructuredSelection(marker));
        System.out.println("Navigate to RoseRT is " + (action.isEnabled() ? "enabled" : "disabled"));
        if (action.isEnabled()) {
            delegate.run(action);
        }
    }
}
