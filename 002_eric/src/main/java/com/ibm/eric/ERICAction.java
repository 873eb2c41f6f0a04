/*
 * Drives an Eclipse CDT workspace from commands relayed by the service. handleCmdModel stores the
 * component name, output folder, code-generation folder, language and make command in fields, then
 * creates or refreshes a make project at that folder and writes a Makefile.eric that runs the make
 * command inside a build subfolder. The edit handlers turn a classifier name into a generated
 * source or header path in that project, ask ERICFileParser for the line of the requested element,
 * and open the file in an editor at a text marker. They return an empty string on success or a
 * message from getErrMsg. componentName, codeGenDirName and compMakeCmd are read by the refresh
 * and edit paths, so a model command has to have set them first; fileExists is written by each
 * edit handler just before getErrMsg reads it.
 */
package com.ibm.eric;

import java.io.ByteArrayInputStream;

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
import org.eclipse.core.resources.IWorkspace;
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
import org.eclipse.ui.ide.IDE;

public class ERICAction {

  /**
   * Supplies logging, preference lookups and file extensions for every command.
   */
  private ERICService service;
  private IWorkspaceRoot root;
  private String componentName;
  private String outputDirName;
  private String codeGenDirName;
  private String language;
  private String compMakeCmd;
  /**
   * Whether the file targeted by the most recent edit command existed; getErrMsg reads it to
   * choose the missing-RME-tags message.
   */
  private boolean fileExists;

/* =======================================================================
    Constructor
 * ======================================================================= */

  ERICAction (ERICService aService) {
    service = aService;
    root = ResourcesPlugin.getWorkspace().getRoot ();
    fileExists = false;
  }

/* =======================================================================
    Member functions
 * ======================================================================= */

/* -----------------------------------------------------------------------
    Open the C/C++ Perspective
 * ----------------------------------------------------------------------- */

  private void openCPerspective () {

    try {
      IWorkbench bench = PlatformUI.getWorkbench ();
      String perspectiveId = "org.eclipse.cdt.ui.CPerspective";
      // Switches the first workbench window to the C/C++ perspective; any failure, such as having
      // no window, is logged rather than thrown, so project creation still goes on.
      IWorkbenchWindow workbenchWindow = bench.getWorkbenchWindows ()[0];
      bench.showPerspective (perspectiveId, workbenchWindow);
    } catch (Exception e) {
      service.logExc ("ERICAction.openCPerspective exception:(" + e.toString () + ")");
    }
  }

/* -----------------------------------------------------------------------
    Adjust project settings
 * ----------------------------------------------------------------------- */

  void adjustProjectSettings (IProject project) {

    try {

      // Gets make-builder info for the project so that the build command and arguments below can
      // be stored in it.
      IMakeBuilderInfo info = MakeCorePlugin.createBuildInfo (project, "org.eclipse.cdt.make.core.makeBuilder"); 
      String makeFileName = "Makefile.eric";

      // Turns off the default build command, otherwise the command set below would not be used.
      info.setUseDefaultBuildCmd (false);

      String localMakeCmd = compMakeCmd;
      String localMakeArg = "";

      // Splits the make command at its first space: "nmake /nologo" gives localMakeCmd "nmake" and
      // localMakeArg "/nologo " (with a trailing space so it can sit before a target); with no
      // space the whole string is the command and the argument stays empty.
      int spacePos = compMakeCmd.indexOf (" ");
      if (spacePos > -1) {
        localMakeCmd = compMakeCmd.substring (0, spacePos);
        localMakeArg = compMakeCmd.substring (spacePos +1) + " ";
      }

      info.setBuildCommand (new Path (localMakeCmd));

      String contents = "";

      // An nmake command gets Windows syntax: CRLF line ends, the "/f" option and del for
      // cleaning. For example "nmake /nologo" gives build arguments "/nologo /f Makefile.eric" and
      // the recipe "nmake /nologo RTcompile".
      if (localMakeCmd.startsWith ("nmake")) {
        info.setBuildArguments (localMakeArg + "/f " + makeFileName);
        contents +=  ("# nmake version of " + makeFileName + "\r\n\r\n");
        contents +=  ("all :\r\n");
        contents +=  ("\tcd build\r\n");
        contents +=  ("\t" + localMakeCmd + " " + localMakeArg + "RTcompile" + "\r\n");
        contents +=  ("\tcd ..\r\n\r\n");
        contents +=  ("clean :\r\n");
        contents +=  ("\tdel /F /Q build\\*.obj\r\n");
        contents +=  ("\tdel /F /Q build\\*.exe\r\n");
      } else {
        // Here the extra words from the make command go only into the generated recipe, not the
        // builder arguments. cd, make and cd are chained with semicolons on one recipe line
        // because make runs each recipe line in its own shell.
        info.setBuildArguments ("-f " + makeFileName);
        contents +=  ("# " + localMakeCmd + " version of " + makeFileName + "\n\n");
        contents +=  ("all :\n");
        contents +=  ("\tcd build; ");
        contents +=  (localMakeCmd + " " + localMakeArg + "RTcompile;");
        contents +=  (" cd ..\n\n");
        contents +=  ("clean :\n");
        contents +=  ("\tcd build; rm -rf *.o *.O *.exe *.EXE; cd ..\n");
      }

      IFile file = project.getFile (makeFileName);
      if (file == null)
        return;

      // Encodes the text with the platform default charset.
      byte[] bytes = contents.getBytes();
      ByteArrayInputStream stream = new ByteArrayInputStream (bytes);

      // With force set, the write goes ahead even if the workspace is out of sync with the disk,
      // and no local history is kept.
      boolean force = true;
      boolean keepHistory = false;

      // Any existing Makefile.eric is overwritten, so edits made to it by hand are lost each time
      // settings are adjusted.
      if (file.exists ()) {
        file.setContents (stream, force, keepHistory, null);
      } else {
        file.create (stream, force, null);
      }

    } catch (CoreException e) {
      // Only CoreException is caught; it is logged and the method returns normally.
      service.logExc ("adjustProjectSettings exception:(" + e.toString () + ")");
    }
  }

/* -----------------------------------------------------------------------
    Create new project
 * ----------------------------------------------------------------------- */

  private void createProject () throws CoreException {

    ERICFileParser.parse (null);

    // Switches the perspective before the project is looked at.
    openCPerspective ();

    // Gets a handle named after the component, whether or not such a project exists yet.
    IProject project = root.getProject (componentName);
    boolean removeExisting = false;

/* -----------------------------------------------------------------------
    Check if the old project location is the same as the new one
 * ----------------------------------------------------------------------- */

    if (project.exists ()) {

      // A closed project is opened before its location is compared with the requested output
      // folder.
      if (!project.isOpen ())
        project.open (null);

      String projLocation = project.getLocation ().toOSString ();
      // Both paths are changed to forward slashes so "C:\a\b" and "C:/a/b" compare equal; the
      // comparison is still case-sensitive, and a trailing separator on one side makes them
      // differ.
      String projLocationFwd = projLocation.replace ('\\', '/');
      String outputDirFwd = outputDirName.replace ('\\', '/');

      if (!projLocationFwd.equals (outputDirFwd)) {
        // The user chooses: Yes sets removeExisting, so the project is deleted and recreated at
        // the new folder; No keeps it at the old folder and only refreshes it.
        removeExisting = MessageDialog.openQuestion (
                            null,
                            "Rose RealTime Integration",
                            "The location for project " + componentName + "\n" +
                            "has changed from\n" +
                            projLocation + "\n" +
                            "to\n" +
                            outputDirName + ".\n" +
                            "Do you want to use the new location instead?");
      }
    }

/* -----------------------------------------------------------------------
    If the project exists
      then just refresh the project and leave
 * ----------------------------------------------------------------------- */

    if (project.exists ()) {

      // The project is kept: it is opened, refreshed and given a fresh Makefile.eric, and creation
      // is skipped.
      if (!removeExisting) {

        if (!project.isOpen ()) {
          project.open (null);
        }
        
        try {
          // If the first refresh throws, it waits one second and tries once more; a second failure
          // goes up as a CoreException to handleCmdRefresh.
          project.refreshLocal (IResource.DEPTH_INFINITE, null);
        }
        catch (Exception e) {
          try {
            // An interrupt during the pause is ignored and the retry still runs.
            Thread.sleep (1000);
          } catch (InterruptedException e2) { }
          project.refreshLocal (IResource.DEPTH_INFINITE, null);
        }

        if (!project.isOpen ()) {
          project.open (null);
        }

        // The makefile is rewritten from the current compMakeCmd even though the project itself is
        // kept.
        adjustProjectSettings (project);

        return;
      }

      // Removes the project from the workspace but leaves its files on disk at the old location.
      project.delete (IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);

      service.logInfo ("handleCmdModel  project deleted");

    }

/* -----------------------------------------------------------------------
    Create the project description and project
 * ----------------------------------------------------------------------- */

    IWorkspace workspace = ResourcesPlugin.getWorkspace ();
    // The description points the project at outputDirName, so its contents live there and not in
    // the default workspace folder.
    IProjectDescription description = workspace.newProjectDescription (project.getName ());
    description.setLocation (new Path (outputDirName));
    try {
      // A ResourceException, such as when the folder cannot be made, is shown in an error dialog
      // and creation stops; other CoreExceptions go up to the caller.
      project.create (description, null);
    } catch (ResourceException e) {
      MessageDialog.openError (null, "Rose RealTime Integration", "Could not create folder\n" + outputDirName);
      return;
    }

    // The new project is opened before it is turned into a CDT project.
    project.open (null);


/* -----------------------------------------------------------------------
    Create a C make project, converted to C++ if needed
 * ----------------------------------------------------------------------- */

    CCorePlugin plugin = CCorePlugin.getDefault ();
    try {

      // Makes the plain project a C project with the make owner id, using the same description.
      IProject cProject = plugin.createCProject (description, 
                                               project,  
                                               new NullProgressMonitor(), 
                                               "org.eclipse.cdt.make.core.make"); 

      // Only the exact string "C++" converts the project to C++; any other language leaves it as
      // C.
      if (language.equals ("C++"))
        plugin.convertProjectFromCtoCC (cProject, null);
      // The make nature is added and then the builder settings and makefile are written, in that
      // order.
      MakeProjectNature.addNature (cProject, null);

      adjustProjectSettings (cProject);

    } catch (CoreException e) {
      service.logExc ("createProject exception:(" + e.toString () + ")");
    }

  }

/* -----------------------------------------------------------------------
    Handle command from Rose RealTime
 * ----------------------------------------------------------------------- */

  void handleCmdModel (String aComponentName, String aOutputDirName, String aCodeGenDirName,
                                                                String aLanguage, String aCompMakeCmd) {
    // Maps a path from the modelling tool onto the Eclipse side. If the output folder starts with
    // the MapRoseRT preference (both compared with backslashes, case-sensitive), that prefix is
    // replaced by MapEclipse. For example, MapRoseRT "X:/models", MapEclipse "/u/models" and
    // "X:\models\comp" give "/u/models\comp".
    String rMap = service.getStoreString ("PrefPage.Mappings.MapRoseRT");
    String rMapAdjusted = rMap.replace ('/', '\\');
    String aOutputDirNameAdjusted = aOutputDirName.replace ('/', '\\');

    if (aOutputDirNameAdjusted.startsWith (rMapAdjusted))
      aOutputDirName = service.getStoreString ("PrefPage.Mappings.MapEclipse") + aOutputDirName.substring (rMap.length ());

    // The values are stored before the refresh because createProject and adjustProjectSettings
    // read them from these fields.
    componentName = aComponentName;
    outputDirName = aOutputDirName;
    codeGenDirName = aCodeGenDirName;
    language = aLanguage;
    compMakeCmd = aCompMakeCmd;

    handleCmdRefresh ();

  }

/* -----------------------------------------------------------------------
    Handle refresh command from Rose RealTime
 * ----------------------------------------------------------------------- */

  void handleCmdRefresh () {

    // Reuses the values stored by the last model command; a CoreException is logged, not passed
    // on.
    try {
      createProject ();
    } catch (CoreException e) {
      service.logExc ("handleCmdRefresh exception:(" + e.toString () + ")");
    }

  }

/* -----------------------------------------------------------------------
    Find text matching the class/element combination
 * ----------------------------------------------------------------------- */

  private IMarker findTag (IFile file, String classifier, String kind, String element, int offset) {

    // The file has to be parsed first, since the later ERICFileParser lookups work on the parsed
    // file.
    if (!ERICFileParser.parse (file)) {
      service.logErr ("*** ERICAction.findTag2 could not parse! ***");
      return null;
    }

    int lineNumber = ERICFileParser.findElement (classifier, kind, element);

    // Falls back to a tool lookup when the element lookup finds nothing.
    if (lineNumber < 0)
      lineNumber = ERICFileParser.findTool (classifier, element);
    // With no match and a non-empty element, it goes on only if offset is at least 1. With an
    // empty element it goes on with a negative line, so lineNumber -1 and offset 0 ask for line
    // position 0.
    if (lineNumber < 0 && !element.equals ("")) {
      if (offset < 1)
        return null;
    }
    int posCode = ERICFileParser.getLinePos (lineNumber + offset + 1);
    if (posCode < 0)
      return null;

    try {
      // Makes a zero-length text marker, so the caret lands at that position without selecting
      // text.
      IMarker marker = file.createMarker (IMarker.TEXT);
      marker.setAttribute (IMarker.CHAR_START, posCode);
      marker.setAttribute (IMarker.CHAR_END, posCode);
      return marker;
    } catch (Exception e) {
      service.logExc ("findTag exception:(" + e.toString () + ")");
      return null;
    }

  }

/* -----------------------------------------------------------------------
    Given a marker, goto its place in the editor or
    If marker is null, open the editor and leave the cursor at the top
 * ----------------------------------------------------------------------- */

  void editToMarker (IFile file, IMarker marker) {

    try {

      IWorkbench bench = PlatformUI.getWorkbench ();
      // Needs an active workbench window; if there is none the exception is caught and logged
      // below.
      IWorkbenchPage page = bench.getActiveWorkbenchWindow ().getActivePage ();

      IEditorPart editor;
      // Opens the file, or brings its editor forward, and activates it.
      editor = IDE.openEditor (page, file, true);

      if (marker != null) {
        IDE.gotoMarker (editor, marker);
      } else {
        // With no marker, a temporary one at character 0 puts the caret at the top of the file.
        marker = file.createMarker (IMarker.TEXT);
        marker.setAttribute (IMarker.CHAR_START, 0);
        marker.setAttribute (IMarker.CHAR_END, 0);
        IDE.gotoMarker (editor, marker);
      }
    } catch (Exception e) {
      service.logExc ("editToMarker exception:(" + e.toString () + ")");
      e.printStackTrace ();
    }

  }

/* -----------------------------------------------------------------------
    Get the error message right
 * ----------------------------------------------------------------------- */

  String getErrMsg (String kind, String fullName) {

    // If the last target file existed but the parser found no RME tags, this message is returned
    // whatever the kind.
    if (fileExists && ERICFileParser.hasNoRmeTags ()) {
      return " Unable to find generated code due to lack of RME tags";
    }

    String pre = "Unable to find generated code for ";
    String mid = "";
    String end;

    // Keeps only the text after the last colon, so "Pkg::Cap" gives "Cap"; a name without colons
    // is used whole.
    int colonIndex = fullName.lastIndexOf (":");
    end = ((colonIndex < 0) ? fullName : fullName.substring (colonIndex +1));

    if (kind.equals ("transition"))
      mid = "Transition";
    else if (kind.equals ("choicePoint"))
      mid = "Choice Point";
    else if (kind.equals ("operation"))
      mid = "Operation";
    else if (kind.equals ("enter"))
      mid = "State (Entry)";
    else if (kind.equals ("exit"))
      mid = "State (Exit)";
    else if (kind.equals ("capsule"))
      mid = "Capsule";
    else if (kind.equals ("class"))
      mid = "Class";
    else { // default to the kind itself
      // Kinds not listed are printed as given: kind "state" with name "A::B" gives: Unable to find
      // generated code for state "B".
      mid = kind;
    }
    return (pre + mid + " " + "\"" + end + "\"" + "."); 

  }

/* -----------------------------------------------------------------------
    Handle command for editing either component or class
 * ----------------------------------------------------------------------- */

  String handleCmdEditCompClass (String classifier, String language, String kind, 
                                                           String element, long offset) {
    String dir = "";
    String ext = "";

    // A component maps to its header under src/RTSystem. A classifier, capsule or class maps to
    // the code-generation folder, using the implementation extension when the element starts with
    // "Implementation" and the header extension otherwise. Any other kind leaves dir and ext
    // empty.
    if (kind.equals ("component")) {

      dir = "src/RTSystem/";
      ext = service.getHeaderExtension (language);

    } else if (kind.equals ("classifier") || kind.equals ("capsule") || kind.equals ("class")) {

      // An empty code-generation folder gives "src/" rather than "src//"; "gen" gives "src/gen/".
      dir = "src/" + codeGenDirName + (codeGenDirName.equals ("") ? "" : "/");
      if (element.startsWith ("Implementation"))
        ext = service.getExtension (language);
      else
        ext = service.getHeaderExtension (language);

    }

    // The file base is the name before the last ".." and after the last "::":
    // "Top::Pkg::Cap..Inner" gives "Cap", so the file is "src/gen/Cap" plus the extension.
    String filePath = classifier;
    int dotDotIndex = classifier.lastIndexOf ("..");
    if (dotDotIndex > -1)
      filePath = classifier.substring (0, dotDotIndex);

    int colonIndex = filePath.lastIndexOf ("::");
    String fileBase = filePath.substring ((colonIndex < 0) ? 0 : colonIndex +2);

    String fileName = dir + fileBase + ext;

    IProject project = root.getProject (componentName);
    IFile file = project.getFile (fileName);

/* Determine the class name */

    colonIndex = classifier.lastIndexOf ("::");
    // The class name comes after whichever of "::" or ".." is later; both are two characters, so
    // +2 skips either. "Top::Pkg::Cap..Inner" has ".." at 13 after "::" at 8, giving "Inner".
    int index = (colonIndex > dotDotIndex) ? colonIndex : dotDotIndex;
    String classifierName = classifier.substring ((index < 0) ? 0 : index +2);

    // With no file, the result is an error message and no editor is opened.
    if (!file.exists ()) {
      fileExists = false;
      return getErrMsg (kind, classifierName);
    }

    fileExists = true;

    // The long offset is cast to int here.
    IMarker marker = findTag (file, classifier, kind, element, (int) offset);
    // The editor opens even when no marker is found, with the caret at the top, and success is
    // still reported.
    editToMarker (file, marker);

    return "";

  }
 
/* -----------------------------------------------------------------------
    Handle command for editing an operation
 * ----------------------------------------------------------------------- */

  String handleCmdEditOperation (String classifier, String language, String kind, 
                                                           String element, long offset) {

    // Operations are always looked up in the implementation file, never the header.
    String dir = "src/" + codeGenDirName + (codeGenDirName.equals ("") ? "" : "/");
    String ext = service.getExtension (language);

    String filePath = classifier;
    int dotDotIndex = classifier.lastIndexOf ("..");
    if (dotDotIndex > -1)
      filePath = classifier.substring (0, dotDotIndex);

    int colonIndex = filePath.lastIndexOf ("::");
    String fileBase = filePath.substring ((colonIndex < 0) ? 0 : colonIndex +2);

    String fileName = dir + fileBase + ext;

    IProject project = root.getProject (componentName);
    IFile file = project.getFile (fileName);

    if (!file.exists ()) {
      fileExists = false;
      // The message is named after the element, not the classifier.
      return getErrMsg (kind, element);
    }

    fileExists = true;

    IMarker marker = findTag (file, classifier, kind, element, (int) offset);

    editToMarker (file, marker);

    // Success is reported only when a marker was found; otherwise the editor is still open at the
    // top and an error message is returned.
    return (marker != null ? "" : getErrMsg (kind, element));

  }

/* -----------------------------------------------------------------------
    Handle command for editing
 * ----------------------------------------------------------------------- */

  String handleCmdEdit (String classifier, String language, String kind, 
                                                           String element, long offset) {

    // These four kinds and operations have their own handlers; any other kind, such as a
    // transition or a state entry, is looked up in the implementation file and named the same way.
    if (kind.equals ("component") || kind.equals ("classifier")  || kind.equals ("capsule") || kind.equals ("class"))
      return handleCmdEditCompClass (classifier, language, kind, element, offset);

    if (kind.equals ("operation"))
      return handleCmdEditOperation (classifier, language, kind, element, offset);

    String dir = "src/" + codeGenDirName  + (codeGenDirName.equals ("") ? "" : "/");
    String ext = service.getExtension (language);

    String filePath = classifier;
    int dotDotIndex = classifier.lastIndexOf ("..");
    if (dotDotIndex > -1)
      filePath = classifier.substring (0, dotDotIndex);

    int colonIndex = filePath.lastIndexOf ("::");
    String fileBase = filePath.substring ((colonIndex < 0) ? 0 : colonIndex +2);

    String fileName = dir + fileBase + ext;

    IProject project = root.getProject (componentName);
    IFile file = project.getFile (fileName);

    // A null handle is handled the same way as a missing file.
    if (file != null && file.exists ()) {
      fileExists = true;
      IMarker marker = findTag (file, classifier, kind, element, (int) offset);
      editToMarker (file, marker);
      return (marker != null ? "" : getErrMsg (kind, element));
    } else {
      fileExists = false;
      return getErrMsg (kind, element);
    }

  }

}
