/*
 * Sets up and maintains an Eclipse C/C++ make project for a generated component, and opens
 * generated source files at the spot that matches a model element. handleCmdModel maps the
 * incoming output directory through two preference prefixes and stores the five settings in
 * fields. It then calls handleCmdRefresh, which runs createProject to reuse, relocate or create
 * the workspace project and to write Makefile.eric through adjustProjectSettings. The edit
 * handlers depend on componentName and codeGenDirName from an earlier handleCmdModel call. They
 * build a project-relative path from the element name, ask ERICFileParser for a character offset
 * through findTag, and open the editor there with editToMarker. Most failures are logged through
 * the service rather than thrown.
 */
package com.ibm.eric;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ERICAction
{
    /**
     * Receives log messages and supplies preference values and file extensions to every method
     * here.
     */
    private ERICService service;
    private IWorkspaceRoot root;

    /**
     * These five values come from the last handleCmdModel call; createProject and the edit
     * handlers read them, so that call has to happen first.
     */
    private String	  componentName;
    private String	  outputDirName;
    private String	  codeGenDirName;
    private String	  language;
    private String	  compMakeCmd;

    /**
     * Caches the workspace root so project lookups by name do not repeat the workspace query.
     */
    ERICAction(ERICService service)
    {
        this.service = service;
        this.root = ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Switches the first workbench window to the CDT C perspective. Any exception, including the
     * one raised when there is no window, is logged and not rethrown.
     */
    private void openCPerspective()
    {
        try {
            IWorkbench workbench = PlatformUI.getWorkbench();

            workbench.showPerspective(
                      "org.eclipse.cdt.ui.CPerspective",
                      workbench.getWorkbenchWindows()[0]);
        } catch (Exception e) {
            service.logExc("ERICAction.openCPerspective exception:(" + e.toString() + ")");
        }
    }

    /**
     * Points the project's make builder at Makefile.eric instead of the default build command, and
     * writes that makefile into the project root. Its "all" target runs the make program inside
     * build with the RTcompile target, and its "clean" target deletes objects and executables
     * there. The file is rewritten on every call, so it always reflects the current compMakeCmd.
     */
    void adjustProjectSettings(IProject project)
    {
        try {
            IMakeBuilderInfo info = MakeCorePlugin.createBuildInfo(project,
                                                                "org.eclipse.cdt.make.core.makeBuilder");
            String file = "Makefile.eric";
            info.setUseDefaultBuildCmd(false);

            String fullCmd = compMakeCmd;
            String args = "";
            // Splits the command at its first space: "nmake /nologo" gives fullCmd "nmake" and
            // args "/nologo " (the trailing space keeps later tokens apart). With no space, args
            // stays empty and the whole string is the program.
            int index = compMakeCmd.indexOf(" ");
            if (index > -1) {
                fullCmd = compMakeCmd.substring(0, index);
                args = compMakeCmd.substring(index + 1) + " ";
            }
            info.setBuildCommand(new Path(fullCmd));

            String fileContents;
            // The nmake variant uses CRLF line endings and separate cd lines, and also passes args
            // to the builder, e.g. "/nologo /f Makefile.eric". The other variant gives the builder
            // only "-f Makefile.eric" and uses args only inside the recipe.
            if (fullCmd.startsWith("nmake")) {
                info.setBuildArguments(args + "/f " + file);
                fileContents =
                        "# nmake version of " + file + "\r\n" +
                        "\r\n" +
                        "all :\r\n" +
                        "\tcd build\r\n" +
                        "\t" + fullCmd + " " + args + "RTcompile\r\n" +
                        "\tcd ..\r\n" +
                        "\r\n" +
                        "clean :\r\n" +
                        "\tdel /F /Q build\\*.obj\r\n" +
                        "\tdel /F /Q build\\*.exe\r\n"
                        ;
            } else {
                info.setBuildArguments("-f " + file);
                // Each recipe is one line of commands joined with semicolons, because make runs
                // every recipe line in a separate shell, so a cd on its own line would not carry
                // over.
                fileContents =
                        "# " + fullCmd + " version of " + file + "\n" +
                        "\n" +
                        "all :\n" +
                        "\tcd build; " + fullCmd + " " + args + "RTcompile; cd ..\n" +
                        "\n" +
                        "clean :\n" +
                        "\tcd build; rm -rf *.o *.O *.exe *.EXE; cd ..\n"
                        ;
            }

            IFile iFile = project.getFile(file);
            if (iFile == null) {
                return;
            }
            // getBytes() without a charset encodes with the platform default charset.
            byte[] bytes = fileContents.getBytes();
            InputStream stream = new ByteArrayInputStream(bytes);
            // Existing contents are replaced with force on and no local history; a missing file is
            // created instead.
            if (iFile.exists()) {
                iFile.setContents(stream, true, false, null);
            } else {
                iFile.create(stream, true, null);
            }
        } catch (CoreException e1) {
            service.logExc("adjustProjectSettings exception:(" + e1.toString() + ")");
        }
    }

    /**
     * Has three outcomes. An existing project at the same location is refreshed and gets its
     * makefile rewritten. An existing project at a new location is, if the user agrees, removed
     * from the workspace and recreated at outputDirName. A missing project is created as a C or
     * C++ make project.
     */
    private void createProject()
                    throws CoreException
    {
        ERICFileParser.parse(null);
        openCPerspective();

        IProject project = root.getProject(componentName);

        boolean doDelete = false;

        if (project.exists()) {
            if (! project.isOpen()) {
                project.open(null);
            }
            // is new location different?
            String oldOutputDir = project.getLocation().toOSString();
            // Both paths are compared with forward slashes, so "C:\work\out" and "C:/work/out"
            // count as equal and do not trigger the prompt; case differences still count.
            String oldOutputDirFwd = oldOutputDir.replace('\\', '/');
            String outputDirFwd    = outputDirName.replace('\\', '/');

            if (! oldOutputDirFwd.equals(outputDirFwd)) {
                // openQuestion returns true only for "yes". A "no" keeps the project at its old
                // location.
                doDelete = MessageDialog.openQuestion(null,
                                                      "Rose RealTime Integration",
                                                      "The location for project " + componentName + "\n" +
                                                      "has changed from\n" +
                                                      oldOutputDir + "\n" +
                                                      "to\n" +
                                                      outputDirName + ".\n" +
                                                      "Do you want to use the new location instead?");
            }
        }

        if (project.exists()) {
            if (doDelete) {
                // NEVER_DELETE_PROJECT_CONTENT removes only the workspace entry and leaves the
                // files on disk. Execution then falls through to create the project again at the
                // new location.
                project.delete(IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);
                service.logInfo("handleCmdModel  project deleted");
            } else {
                if (! project.isOpen()) {
                    project.open(null);
                }
                // If the first refresh throws, it is retried once after a one-second pause. A
                // second failure propagates as a CoreException to handleCmdRefresh.
                try {
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (Exception e) {
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException ex) {
                    }
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                }
                if (! project.isOpen()) {
                    project.open(null);
                }
                // An existing project keeps its natures; only the builder settings and the
                // makefile are refreshed before returning.
                adjustProjectSettings(project);
                return;
            }
        }

        // Create project
        IProjectDescription desc = ResourcesPlugin.getWorkspace().
                newProjectDescription(project.getName());

        // Setting a location puts the project's contents in outputDirName rather than under the
        // workspace directory.
        desc.setLocation(new Path(outputDirName));
        try {
            project.create(desc, null);
        } catch (ResourceException e1) {
            MessageDialog.openError(null,
                                    "Rose RealTime Integration",
                                    "Could not create folder\n" +
                                    outputDirName);
            return;
        }
        project.open(null);

        CCorePlugin cplugin = CCorePlugin.getDefault();
        try {
            // Turns the new project into a CDT project registered under the make owner id. It is
            // converted to C++ only when language is exactly "C++"; after that the make nature is
            // added and the builder and makefile are configured.
            IProject cProject = cplugin.createCProject(desc,
                                                       project,
                                                       new NullProgressMonitor(),
                                                       "org.eclipse.cdt.make.core.make");
            if (language.equals("C++")) {
                cplugin.convertProjectFromCtoCC(cProject, null);
            }

            MakeProjectNature.addNature(cProject, null);
            adjustProjectSettings(cProject);
        } catch (CoreException e) {
            service.logExc("createProject exception:(" + e.toString() + ")");
        }
    }

    /**
     * Records a new component's settings and rebuilds its project. If the output directory starts
     * with the MapRoseRT preference, that prefix is replaced by MapEclipse. For example, with
     * MapRoseRT "D:/models" (9 characters) and MapEclipse "E:/ws", the directory "D:\models\comp1"
     * becomes "E:/ws" + "\comp1".
     */
    void handleCmdModel(String	  componentName,
                        String	  outputDirName,
                        String	  codeGenDirName,
                        String	  language,
                        String	  compMakeCmd)
    {
        // map vendor spec with Eclipse spec
        String mapRoseRT         = service.getStoreString("PrefPage.Mappings.MapRoseRT");
        // The prefix test compares backslash forms of both values, so either separator matches,
        // but it is case sensitive. The substring is still cut from the unmodified directory,
        // using the original prefix length.
        String mapRoseRTAdjusted = mapRoseRT.replace('/', '\\');
        String outputDirAdjusted = outputDirName.replace('/', '\\');
        if (outputDirAdjusted.startsWith(mapRoseRTAdjusted)) {
            String mapEclipse = service.getStoreString("PrefPage.Mappings.MapEclipse");
            outputDirName = mapEclipse +
                            outputDirName.substring(mapRoseRT.length());
        }

        this.componentName  = componentName;
        this.outputDirName  = outputDirName;
        this.codeGenDirName = codeGenDirName;
        this.language	= language;
        this.compMakeCmd	= compMakeCmd;

        // Rebuilds the project right away, so the new settings take effect before any edit
        // command.
        handleCmdRefresh();
    }

    /**
     * Re-runs project setup with the stored settings. A CoreException, for example from a failed
     * second refresh, is logged.
     */
    void handleCmdRefresh()
    {
        try {
            createProject();
        } catch (CoreException e) {
            service.logExc("handleCmdRefresh exception:(" + e.toString() + ")");
        }
    }

    /* ========================================================= */

    private IMarker findTag(IFile   iFile,
                            String  debugName,
                            String  debugKindStr,
                            String  tagName,
                            int     spaces)
    {
        // Parses the file, looks up the element by name, kind and tag, and falls back to a tool
        // lookup when the element is not found. Any failure returns null, which editToMarker
        // treats as "open at the top".
        if (! ERICFileParser.parse(iFile)) {
            service.logErr("*** ERICAction.findTag2 could not parse! ***");
            return null;
        }

        int pos = ERICFileParser.findElement(debugName, debugKindStr, tagName);
        if (pos < 0) {
            pos = ERICFileParser.findTool(debugName, tagName);
        }
        if (pos < 0) {
            return null;
        }

        // The found position, advanced by spaces plus one, is turned into a character offset by
        // getLinePos. A negative result means there is no usable location.
        int charPos = ERICFileParser.getLinePos(pos + spaces + 1);
        if (charPos < 0) {
            return null;
        }

        try {
            IMarker iMarker = iFile.createMarker("org.eclipse.core.resources.textmarker");
            // Start and end are the same offset, so the editor places the caret there without
            // selecting anything.
            iMarker.setAttribute("charStart", charPos);
            iMarker.setAttribute("charEnd"  , charPos);
            return iMarker;
        } catch (Exception e) {
            service.logExc("findTag exception:(" + e.toString() + ")");
            return null;
        }
    }

    /**
     * Opens the file in the active page's editor and moves to the marker. With a null marker it
     * creates one at offset 0, so the file opens at the top. Exceptions, such as having no active
     * window, are logged and printed.
     */
    void editToMarker(IFile    iFile,
                      IMarker  iMarker)
    {
        try {
            IEditorPart iEditorPart;
            IWorkbench  iWorkbench  = PlatformUI.getWorkbench();
            IWorkbenchWindow iWorkbenchWindow = iWorkbench.getActiveWorkbenchWindow();
            IWorkbenchPage iWorkbenchPage = iWorkbenchWindow.getActivePage();
            iEditorPart = iWorkbenchPage.openEditor(iFile);
            if (iMarker != null) {
                iEditorPart.gotoMarker(iMarker);
            } else {
                iMarker = iFile.createMarker("org.eclipse.core.resources.textmarker");
                iMarker.setAttribute("charStart", 0);
                iMarker.setAttribute("charEnd"  , 0);
                iEditorPart.gotoMarker(iMarker);
            }
        } catch (Exception e) {
            service.logExc("editToMarker exception:(" + e.toString() + ")");
            e.printStackTrace();
        }
    }

    /**
     * Builds a user-facing message from a kind and a qualified name, keeping only the text after
     * the last colon. For example, "transition" with "Pkg::Cap::t1" gives: Unable to find
     * generated code for Transition "t1". Unknown kinds are used verbatim.
     */
    String getErrMsg(String	objKindStr,
                     String	fullName)
    {
        String msg = "Unable to find generated code for ";

        String kindStr = "";
        int pos = fullName.lastIndexOf(":");
        String obj = (pos < 0 ? fullName : fullName.substring(pos + 1));
        if (objKindStr.equals("transition")) {
            kindStr = "Transition";
        } else
        if (objKindStr.equals("choicePoint")) {
            kindStr = "Choice Point";
        } else
        if (objKindStr.equals("operation")) {
            kindStr = "Operation";
        } else
        if (objKindStr.equals("enter")) {
            kindStr = "State (Entry)";
        } else
        if (objKindStr.equals("exit")) {
            kindStr = "State (Exit)";
        } else
        if (objKindStr.equals("capsule")) {
            kindStr = "Capsule";
        } else
        if (objKindStr.equals("class")) {
            kindStr = "Class";
        } else {
            kindStr = objKindStr;
        }

        return msg + kindStr + " \"" + obj + "\"" + ".";
    }

    String handleCmdEditCompClass(String   debugName,
                                  String   debugKindRT,
                                  String   debugKindStr,
                                  String   debugTagName,
                                  long     debugSpaces)
    {
        String fPath = "";
        String fExt  = "";
        // A component maps to src/RTSystem/ with a header extension. A classifier, capsule or
        // class maps to the code generation directory, with the implementation extension when the
        // tag starts with "Implementation" and the header extension otherwise. Any other kind
        // leaves both the path and the extension empty.
        if (debugKindStr.equals("component")) {
            fPath = "src/RTSystem/";
            fExt  = service.getHeaderExtension(debugKindRT);
        } else if (debugKindStr.equals("classifier") ||
                   debugKindStr.equals("capsule") ||
                   debugKindStr.equals("class")) {
            fPath = "src/" + codeGenDirName + (codeGenDirName.equals("") ? "" : "/");
            if (debugTagName.startsWith("Implementation")) {
                fExt = service.getExtension(debugKindRT);
            } else {
                fExt = service.getHeaderExtension(debugKindRT);
            }
        }
        String fName;
        // The file name is the part before the last "..", then after the last colon. For example,
        // "a::b::Cap..x" gives "Cap", so with codeGenDirName "gen" the file is src/gen/Cap plus
        // the extension.
        int pos = debugName.lastIndexOf("..");
        if (pos > -1) {
            fName = debugName.substring(0, pos);
        } else {
            fName = debugName;
        }
        fName = fName.substring(fName.lastIndexOf(":") + 1);

        String fullName = fPath + fName + fExt;

        String projectName = componentName;

        IProject iProject = root.getProject(projectName);
        IFile    iFile    = iProject.getFile(fullName);

        // The name shown in the error is the text after whichever comes later, the last "::" or
        // the last "..". For example, "a::b::Cap..x" gives "x" and "a::Cap" gives "Cap"; with
        // neither separator the whole name is used.
        pos = debugName.lastIndexOf("::");
        if (pos <= debugName.lastIndexOf("..")) {
            pos = debugName.lastIndexOf("..");
        }
        String base = debugName.substring(pos < 0 ? 0 : pos + 2);
        if (! iFile.exists()) {
            return getErrMsg(debugKindStr, base);
        }

        // Unlike the other handlers, this returns an empty result even when findTag finds nothing;
        // the editor then opens at the top.
        editToMarker(iFile, findTag(iFile, debugName, debugKindStr, debugTagName, (int)debugSpaces));

        return "";
    }

    // for type operation, debKindStr, debTagName, debSpaces the following is used:
    // debuName         containing the operation FQN, e.g.:
    //                  "com::ibm::eric::Example::cap1::p2::s1Active..op1A" (if it is a port operation)
    //                  "com::ibm::eric::Example::cap1::p2::s1Active..op2"  (if it is a capsule operation)
    //                  "com::ibm::eric::Example::cap1::p2::op3A"           (if it is a protocol operation)
    // debKindRT        the RT language, e.g.  "C++"
    String handleCmdEditOperation(String   debugName,
                                  String   debugKindRT,
                                  String   debugKindStr,
                                  String   debugTagName,
                                  long     debugSpaces)
    {
        // Always looks in the code generation directory with the implementation extension. For the
        // first example above, fName becomes "s1Active". Error messages use the tag name rather
        // than the element name.
        String fPath = "src/" + codeGenDirName + (codeGenDirName.equals("") ? "" : "/");
        String fExt  = service.getExtension(debugKindRT);
        String fName;
        int pos = debugName.lastIndexOf("..");
        if (pos > -1) {
            fName = debugName.substring(0, pos);
        } else {
            fName = debugName;
        }
        fName = fName.substring(fName.lastIndexOf(":") + 1);

        String fullName = fPath + fName + fExt;

        String projectName = componentName;

        IProject iProject = root.getProject(projectName);
        IFile    iFile    = iProject.getFile(fullName);

        if (! iFile.exists()) {
            return getErrMsg(debugKindStr, debugTagName);
        }

        IMarker  iMarker  = findTag(iFile, debugName, debugKindStr, debugTagName, (int)debugSpaces);

        editToMarker(iFile, iMarker);

        // An empty string signals success. When no marker was found the file is still opened, but
        // the caller gets an error message.
        return (iMarker != null ? "" : getErrMsg(debugKindStr, debugTagName));
    }

    /**
     * Components, classifiers, capsules, classes and operations are delegated. Any other kind is
     * resolved like an operation: implementation file, file name from the part of debugName before
     * "..", and an error message built from the tag name.
     */
    String handleCmdEdit(String   debugName,
                         String   debugKindRT,
                         String   debugKindStr,
                         String   debugTagName,
                         long     debugSpaces)
    {
        if (debugKindStr.equals("component")) {
            return handleCmdEditCompClass(debugName, debugKindRT, debugKindStr, debugTagName, debugSpaces);
        } else if (debugKindStr.equals("classifier") ||
                   debugKindStr.equals("capsule") ||
                   debugKindStr.equals("class")) {
            return handleCmdEditCompClass(debugName, debugKindRT, debugKindStr, debugTagName, debugSpaces);
        } else if (debugKindStr.equals("operation")) {
            return handleCmdEditOperation(debugName, debugKindRT, debugKindStr, debugTagName, debugSpaces);
        }

        String fPath = "src/" + codeGenDirName + (codeGenDirName.equals("") ? "" : "/");
        String fExt  = service.getExtension(debugKindRT);
        String fName;
        int pos = debugName.lastIndexOf("..");
        if (pos > -1) {
            fName = debugName.substring(0, pos);
        } else {
            fName = debugName;
        }
        fName = fName.substring(fName.lastIndexOf(":") + 1);

        String fullName = fPath + fName + fExt;

        String projectName = componentName;

        IProject iProject = root.getProject(projectName);
        IFile    iFile    = iProject.getFile(fullName);

        if (iFile == null || ! iFile.exists()) {
            return getErrMsg(debugKindStr, debugTagName);
        }

        IMarker  iMarker  = findTag(iFile, debugName, debugKindStr, debugTagName, (int)debugSpaces);

        editToMarker(iFile, iMarker);

        return (iMarker != null ? "" : getErrMsg(debugKindStr, debugTagName));
    }
}
