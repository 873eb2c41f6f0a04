package com.ibm.eric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * In 002_eric, an operation in a file without RME tags opens it at the top, and the error
 * blames the missing RME tags.
 */
public class UntaggedEditTest {
    @Test
    public void operationInAnUntaggedFile() throws Exception {
        Eric.start();
        // 54 includes the text's leading blank, which is why two blanks follow the length.
        assertEquals("message severity 5 error text 54  Unable to find generated code due to lack of RME tags",
                EditTest.messageForAnUntaggedOperation());
    }
}
