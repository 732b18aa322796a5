/*
 * Checks that ANTLR's Tool, run on a one-rule grammar in a temporary folder, loads the project's
 * own JavaTarget, and that the generated parser's rule method declares throws
 * RecognitionException.
 */
package org.antlr.codegen;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.antlr.Tool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaTargetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void toolUsesTheProjectsJavaTargetWhoseRulesThrowRecognitionException() throws Exception {
        // The project's classes come before ANTLR's jar, so its JavaTarget is the one loaded.
        assertTrue(JavaTarget.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("target/classes/"));
        // A grammar with one parser rule, start, and one lexer rule, ID.
        File grammar = tmp.newFile("T.g");
        Files.write(grammar.toPath(), "grammar T;\nstart : ID+ ;\nID : 'a'..'z'+ ;\n".getBytes("UTF-8"));
        Tool tool = new Tool(new String[] { "-o", tmp.getRoot().getPath(), grammar.getPath() });
        tool.process();
        assertEquals(0, tool.getNumErrors());
        String parser = new String(Files.readAllBytes(new File(tmp.getRoot(), "TParser.java").toPath()), "UTF-8");
        // The whole parser source is the failure message, so a mismatch shows what was generated.
        assertTrue(parser, parser.contains("public final void start() throws RecognitionException {"));
    }
}
