/*
 * Checks what a model command makes: the project folder, a Makefile.eric whose text depends on the
 * make command, and CDT project settings that the plug-in logs to the console. It also covers path
 * mappings, a folder that cannot be created, and a changed folder the user must confirm in a
 * dialog. Further cases are a project already at its default location and a refresh command that
 * repeats the last model. Most tests take the appearance of Makefile.eric as the sign that a
 * command was handled.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RoseRT's model and refresh commands make the CDT project and its Makefile.eric. */
public class ModelTest {
    private Eric.Peer rosert;

    @Before
    public void connect() throws Exception {
        Eric.start();
        rosert = Eric.connect();
    }

    @After
    public void close() throws Exception {
        // Mappings live in the shared store, so they are cleared for later tests.
        Eric.store().setValue("PrefPage.Mappings.MapRoseRT", "");
        Eric.store().setValue("PrefPage.Mappings.MapEclipse", "");
        rosert.close();
    }

    private String makefile(Path folder) throws Exception {
        Path makefile = folder.resolve("Makefile.eric");
        // Waits for the file to appear, then pumps briefly before reading it.
        assertTrue("Makefile.eric in " + folder, Eric.waitFor(5000, () -> Files.exists(makefile)));
        Eric.pump(50);
        return Files.readString(makefile);
    }

    @Test
    public void modelCreatesTheCppMakeProjectAndItsMakefile() throws Exception {
        Path folder = Eric.workspace.resolve("out/Model");
        rosert.send(Eric.model("Model", folder, "", "C++", "make -j2"));
        // For "make -j2" the make variant is written with LF line ends, and -j2 carries over to
        // the RTcompile call.
        assertEquals("# make version of Makefile.eric\n\nall :\n\tcd build; make -j2 RTcompile; cd ..\n\n"
                + "clean :\n\tcd build; rm -rf *.o *.O *.exe *.EXE; cd ..\n", makefile(folder));
        // The build command is the make command's first word, and its arguments point it at
        // Makefile.eric.
        Eric.awaitConsole("CDT: Model build arguments -f Makefile.eric");
        assertTrue(Eric.console().contains("CDT: Model is a C++ project\nCDT: Model is a make project\n"));
        assertTrue(Eric.console().contains("CDT: Model build command make\n"));
    }

    @Test
    public void nmakeMakefileAndCProject() throws Exception {
        Path folder = Eric.workspace.resolve("out/NMake");
        rosert.send(Eric.model("NMake", folder, "", "C", "nmake /nologo"));
        // For "nmake /nologo" the nmake variant uses CRLF line ends and del commands, and /nologo
        // appears both here and in the build arguments.
        assertEquals("# nmake version of Makefile.eric\r\n\r\nall :\r\n\tcd build\r\n\tnmake /nologo RTcompile\r\n"
                + "\tcd ..\r\n\r\nclean :\r\n\tdel /F /Q build\\*.obj\r\n\tdel /F /Q build\\*.exe\r\n", makefile(folder));
        Eric.awaitConsole("CDT: NMake build arguments /nologo /f Makefile.eric");
        assertTrue(Eric.console().contains("CDT: NMake is a C project"));
        assertFalse(Eric.console().contains("NMake is a C++ project"));
    }

    @Test
    public void mappingsReplaceTheRoseRTPrefix() throws Exception {
        Eric.store().setValue("PrefPage.Mappings.MapRoseRT", "C:/rosert");
        // With these mappings C:/rosert/Mapped becomes the mapped/Mapped folder in the temporary
        // workspace, where the makefile is expected.
        Eric.store().setValue("PrefPage.Mappings.MapEclipse", Eric.workspace.resolve("mapped").toString());
        rosert.send(Eric.model("Mapped", Path.of("C:/rosert/Mapped"), "", "C++", "make"));
        makefile(Eric.workspace.resolve("mapped/Mapped"));
    }

    @Test
    public void folderThatCannotBeMadeIsReported() throws Exception {
        Path file = Files.writeString(Eric.workspace.resolve("plain-file"), "");
        StringBuffer said = Eric.answer("OK");
        // The folder would go under a plain file, so it cannot be made, and a dialog reports it.
        rosert.send(Eric.model("NoFolder", file.resolve("NoFolder"), "", "C++", "make"));
        assertTrue(Eric.waitFor(5000, () -> said.length() > 0));
        assertEquals("Rose RealTime Integration: Could not create folder\n" + file.resolve("NoFolder"), said.toString());
    }

    @Test
    public void changedFolderIsUsedOnlyWhenTheUserSaysSo() throws Exception {
        Path first = Eric.workspace.resolve("first/Moved");
        Path second = Eric.workspace.resolve("second/Moved");
        rosert.send(Eric.model("Moved", first, "", "C++", "make"));
        makefile(first);
        // Deleted so that a new makefile shows where the next model command wrote.
        Files.delete(first.resolve("Makefile.eric"));

        // No keeps the old folder: the makefile comes back in first, and second is never made.
        StringBuffer said = Eric.answer("No");
        rosert.send(Eric.model("Moved", second, "", "C++", "make"));
        makefile(first);
        assertTrue(said.toString(), said.toString().contains("has changed from\n" + first + "\nto\n" + second));
        assertFalse(Files.exists(second));

        // Yes moves the project, and the makefile now appears in second.
        Eric.answer("Yes");
        rosert.send(Eric.model("Moved", second, "", "C++", "make"));
        makefile(second);
    }

    @Test
    public void modelRefreshesAProjectAtTheDefaultLocation() throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // A project at its default location, made before a model command for that same folder.
        workspace.getRoot().getProject("Default").create(workspace.newProjectDescription("Default"), null);
        rosert.send(Eric.model("Default", Eric.workspace.resolve("Default"), "", "C++", "make"));
        makefile(Eric.workspace.resolve("Default"));
    }

    @Test
    public void refreshRedoesTheProjectWithTheLastModel() throws Exception {
        Path folder = Eric.workspace.resolve("out/Refreshed");
        rosert.send(Eric.model("Refreshed", folder, "", "C++", "make"));
        makefile(folder);
        Files.delete(folder.resolve("Makefile.eric"));
        // Refresh carries no fields and repeats the last model, so the deleted makefile is written
        // again.
        rosert.send(new ERICEncoder(ERICCmd.CMD_REFRESH));
        makefile(folder);
    }
}
