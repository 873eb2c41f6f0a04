package com.ibm.eric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * In 001_eric, an operation in a file without RME tags opens it at the top, and the error
 * names the operation.
 */
public class UntaggedEditTest {
    @Test
    public void operationInAnUntaggedFile() throws Exception {
        Eric.start();
        // 54 is the length of the message text that follows it: "Unable" through the final full
        // stop.
        assertEquals("message severity 5 error text 54 Unable to find generated code for Operation \"start()\".",
                EditTest.messageForAnUntaggedOperation());
    }
}
