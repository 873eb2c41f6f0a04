/*
 * Checks that an edit command opens an editor at the right line of generated code; the plug-in
 * logs this as an Editor console line with project path and line number. Tagged generated files
 * are written once per JVM under out/Edit, and the model command is sent again before each test.
 * The last test calls ERICFileParser directly on a file with nested classifiers and tools and
 * checks its line, classifier and lookup results. Two helpers count the open descriptors of a file
 * and fetch the message for an operation in a file without tags.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RoseRT's edit command opens the generated code at the element's user block. */
public class EditTest {
    static final String PINGER_CPP = String.join("\n",
            "// {{{RME classifier 'Logical View::Pinger'",
            "#include \"Pinger.h\"",
            "// {{{RME tool 'OT::Cpp' property 'ImplementationPreface'",
            "// {{{USR",
            "// }}}USR",
            "// }}}RME",
            "// {{{RME transition ':TOP:Initial:Initial'",
            "INLINE_METHODS void Pinger_Actor::transition1_Initial( const void * rtdata, RTProtocol * rtport )",
            "{",
            "\t// {{{USR",
            "\tping.send();",
            "\t// }}}USR",
            "}",
            "// }}}RME",
            "// {{{RME operation 'start()'",
            "void Pinger_Actor::start( void )",
            "{",
            "\t// {{{USR",
            "\tcount = 0;",
            "\t// }}}USR",
            "}",
            "// }}}RME",
            "// }}}RME", "");
    static final String PINGER_H = String.join("\n",
            "// {{{RME classifier 'Logical View::Pinger'",
            "// {{{RME tool 'OT::Cpp' property 'HeaderPreface'",
            "// {{{USR",
            "// }}}USR",
            "// }}}RME",
            "class Pinger_Actor;",
            "// }}}RME", "");

    static Path project;
    private Eric.Peer rosert;

    @Before
    public void connect() throws Exception {
        Eric.start();
        rosert = Eric.connect();
        // The files are written only once per JVM; later tests reuse them and only send the model
        // command again.
        if (project == null) {
            project = Eric.workspace.resolve("out/Edit");
            Files.createDirectories(project.resolve("src/gen"));
            Files.createDirectories(project.resolve("src/RTSystem"));
            Files.writeString(project.resolve("src/gen/Pinger.cpp"), PINGER_CPP);
            Files.writeString(project.resolve("src/gen/Pinger.h"), PINGER_H);
            Files.writeString(project.resolve("src/RTSystem/EditComp.h"), "class EditComp;\n");
        }
        // gen is the code generation folder, which puts the edited files under src/gen.
        rosert.send(Eric.model("Edit", project, "gen", "C++", "make"));
        Eric.awaitConsole("CDT: Edit build arguments");
        // Cleared so each wait below sees only the editor lines of this test.
        Eric.clearConsole();
    }

    @After
    public void close() throws Exception {
        rosert.close();
    }

    private void editorGoesTo(String kind, String element, int offset, String where) throws Exception {
        rosert.send(Eric.edit("Logical View::Pinger", "C++", kind, element, offset));
        Eric.awaitConsole("Editor: /Edit/src/gen/" + where + "\n");
    }

    @Test
    public void editOpensTheElementsUserBlockPlusTheOffset() throws Exception {
        editorGoesTo("transition", ":TOP:Initial:Initial", 1, "Pinger.cpp line 11");
        editorGoesTo("operation", "start()", 0, "Pinger.cpp line 18");
        editorGoesTo("capsule", "ImplementationPreface", 0, "Pinger.cpp line 4");
        editorGoesTo("class", "HeaderPreface", 0, "Pinger.h line 3");
    }

    @Test
    public void editOfAComponentOpensItsHeader() throws Exception {
        rosert.send(Eric.edit("Component View::EditComp", "C++", "component", "", 0));
        Eric.awaitConsole("Editor: /Edit/src/RTSystem/EditComp.h line 1\n");
    }

    @Test
    public void editFindsCodeAfterATopLevelTagOfAnotherKindAndInABrokenFileOnceItIsMended() throws Exception {
        String other = String.join("\n",
                "// {{{RME classifier 'Logical View::Base' inherits 'Logical View::Root'",
                "// }}}RME",
                "// {{{RME classifier 'Logical View::Other'",
                "// {{{RME operation 'run()'",
                "// {{{USR",
                "// }}}USR",
                "// }}}RME",
                "// }}}RME", "");
        Files.writeString(project.resolve("src/gen/Other.cpp"), other);
        rosert.send(Eric.edit("Logical View::Other", "C++", "operation", "run()", 0));
        Eric.awaitConsole("Editor: /Edit/src/gen/Other.cpp line 5\n");

        // Drops the closing quote after Root, so the first tag no longer reads as a whole tag.
        String broken = other.replace("Other", "Broken").replace("Root'", "Root");
        Files.writeString(project.resolve("src/gen/Broken.cpp"), broken);
        rosert.send(Eric.edit("Logical View::Broken", "C++", "operation", "run()", 0));
        // With the broken tag the peer gets the not-found message instead of an editor opening.
        assertTrue(rosert.receive(5000).contains("Unable to find generated code"));
        Eric.write(Eric.file("Edit", "src/gen/Broken.cpp"), broken.replace("Root", "Root'"));
        rosert.send(Eric.edit("Logical View::Broken", "C++", "operation", "run()", 0));
        Eric.awaitConsole("Editor: /Edit/src/gen/Broken.cpp line 5\n");
    }

    /** How many of this process's open file descriptors name the file. */
    static long openFiles(Path file) throws IOException {
        // Linux only: each entry of /proc/self/fd is a link to what that descriptor has open;
        // entries whose link cannot be read count as not matching.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /** Edits an operation of a file without RME tags (each part's test checks the message). */
    static String messageForAnUntaggedOperation() throws Exception {
        // Plain.cpp holds code without any RME tag.
        Path untagged = Eric.workspace.resolve("out/Untagged");
        Files.createDirectories(untagged.resolve("src"));
        Files.writeString(untagged.resolve("src/Plain.cpp"), "void Plain::start()\n{\n}\n");
        try (Eric.Peer rosert = Eric.connect()) {
            rosert.send(Eric.model("Untagged", untagged, "", "C++", "make"));
            rosert.send(Eric.edit("Logical View::Plain", "C++", "operation", "start()", 0));
            Eric.awaitConsole("Editor: /Untagged/src/Plain.cpp line 1\n");
            return rosert.receive(5000);
        }
    }

    @Test
    public void parserNamesNestedClassifiersElementsAndTools() throws Exception {
        String rules = String.join("\n",
                "// {{{RME classifier 'Logical View::Outer'",
                "// {{{RME classifier 'Inner'",
                "// {{{RME classifier 'Deep'",
                "// {{{RME operation 'deep()'",
                "void deep()",
                "{",
                "\t// {{{USR",
                "\t// }}}USR",
                "}",
                "// }}}RME",
                "// }}}RME",
                "// {{{RME tool 'OT::Cpp' property 'HeaderPreface'",
                "// {{{USR",
                "// }}}USR",
                "// }}}RME",
                "// }}}RME",
                "// {{{RME classifier 'Logical View::Outer::Owned' tool 'OT::Cpp' property 'OwnedPreface'",
                "// {{{USR",
                "// }}}USR",
                "// }}}RME",
                "// }}}RME", "");
        Files.writeString(project.resolve("src/gen/Rules.h"), rules);
        // parse returns true on success, and the static queries below then answer for this file.
        assertTrue(ERICFileParser.parse(Eric.file("Edit", "src/gen/Rules.h")));
        // Resolved to the real path because the descriptor links name real paths; zero means
        // parsing left the file closed.
        assertEquals("Rules.h is closed", 0, openFiles(project.resolve("src/gen/Rules.h").toRealPath()));
        int deep = rules.indexOf("void deep()");
        // An offset three characters into void deep() maps to 4, that line's index counting from
        // zero.
        assertEquals(4, ERICFileParser.getLineNumber(deep + 3));
        // The same line is 5 here, so getLinePos counts lines from one while getLineNumber counts
        // from zero.
        assertEquals(deep, ERICFileParser.getLinePos(5));
        // Nested classifier names are joined as shown, with .. after the outermost and :: before
        // each deeper one.
        assertEquals("Logical View::Outer..Inner::Deep", ERICFileParser.getClassifier(4));
        assertEquals("operation", ERICFileParser.getKind(4));
        assertEquals("deep()", ERICFileParser.getElement(4));
        // 6 is the zero-based line of deep()'s user block.
        assertEquals(6, ERICFileParser.findElement("Logical View::Outer..Inner::Deep", "operation", "deep()"));
        assertEquals("Logical View::Outer..Inner", ERICFileParser.getClassifier(12));
        // HeaderPreface sits inside Inner, so a lookup under Inner finds its block at 12 and one
        // under Outer, two lines down, gives -1.
        assertEquals(12, ERICFileParser.findTool("Logical View::Outer..Inner", "HeaderPreface"));
        assertEquals(17, ERICFileParser.findTool("Logical View::Outer..Owned", "OwnedPreface"));
        assertEquals(-1, ERICFileParser.findTool("Logical View::Outer", "HeaderPreface"));
    }
}
