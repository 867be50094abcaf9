/*
 * Parses arguments with args4j into a small options bean that uses the project's path and
 * input-format handlers. It checks both accepted values and the start of each rejection message.
 */
package edu.uw.bhi.bionlp.sectionchunker.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;

import java.io.File;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class OptionHandlerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    public static class Options {
        @Option(name = "--input-directory", handler = DirectoryPathOptionHandler.class)
        Path inputDirectoryPath;

        @Option(name = "--config-file", handler = FilePathOptionHandler.class)
        Path configFile;

        @Option(name = "--log-file", metaVar = "<LOG-FILE>", handler = FilePathOptionHandler.class)
        Path logFile;

        @Option(name = "--input-format", handler = InputFormatEnumOptionHandler.class)
        InputFormatEnum inputFormat;
    }

    private static Options parse(String... args) throws CmdLineException {
        Options options = new Options();
        new CmdLineParser(options).parseArgument(args);
        return options;
    }

    /**
     * Passes only if parsing throws CmdLineException with the given message prefix. The
     * AssertionError from fail is not a CmdLineException, so it escapes the catch and a successful
     * parse fails the test.
     */
    private static void assertRejected(String option, String argument, String message) {
        try {
            parse(option, argument);
            fail(option + " " + argument);
        } catch (CmdLineException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void pathsMustExistWithTheRightKind() throws Exception {
        String file = temporaryFolder.newFile().toString();
        String folder = temporaryFolder.getRoot().toString();
        // A path under the temporary folder that is never created.
        String missing = folder + "/missing";
        assertRejected("--input-directory", missing, "Directory does not exist");
        assertRejected("--input-directory", file, "Path is not a directory");
        assertRejected("--config-file", missing, "File does not exist");
        // Passes a directory where the option expects a file.
        assertRejected("--config-file", folder, "File is not a File");
        assertEquals(folder, parse("--input-directory", folder).inputDirectoryPath.toString());
    }

    @Test
    public void missingLogFileIsCreated() throws Exception {
        // Log.txt does not exist before parsing; the test expects the file handler to create it.
        File logFile = new File(temporaryFolder.getRoot(), "Log.txt");
        parse("--log-file", logFile.toString());
        assertTrue(logFile.isFile());
    }

    @Test
    public void inputFormatOutsideTheListIsRejected() throws Exception {
        // Lower-case "text" and upper-case "GATE" both parse, yet mixed-case "Gate" is rejected,
        // so case is not ignored in general.
        assertEquals(InputFormatEnum.TEXT, parse("--input-format", "text").inputFormat);
        assertEquals(InputFormatEnum.GATE, parse("--input-format", "GATE").inputFormat);
        assertRejected("--input-format", "Gate", "Unknown input format");
    }
}
