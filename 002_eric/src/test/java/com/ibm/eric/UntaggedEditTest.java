package com.ibm.eric;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Job 5 in 002_eric: the error sent for an operation in a file without RME tags blames the missing RME tags. */
public class UntaggedEditTest {
    @Test
    public void operationInAnUntaggedFileOpensItAtTheTopAndReportsIt() throws Exception {
        Eric.start();
        Path project = Eric.workspace.resolve("out/Untagged");
        Files.createDirectories(project.resolve("src"));
        Files.writeString(project.resolve("src/Plain.cpp"), "void Plain::start()\n{\n}\n");
        try (Eric.Peer rosert = Eric.connect()) {
            rosert.send(Eric.model("Untagged", project, "", "C++", "make"));
            rosert.send(Eric.edit("Logical View::Plain", "C++", "operation", "start()", 0));
            Eric.awaitConsole("Editor: /Untagged/src/Plain.cpp line 1\n");
            assertEquals("message severity 5 error text 54  Unable to find generated code due to lack of RME tags", rosert.receive(5000));
        }
    }
}
