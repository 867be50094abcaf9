/*
 * Checks that decoding settings take their feature lists from the file passed with --config-file.
 * The test copies the shipped config.xml into a temporary folder, puts a prevTag feature into its
 * empty section tag list, and initializes the static Settings with that copy. It then checks that
 * the edited list is read back and an unedited list keeps its shipped length.
 */
package edu.uw.bhi.bionlp.sectionchunker.decode;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void decodingUsesTheConfiguredFeatureLists() throws Exception {
        // The path is relative, so the test has to run with the project root as the working
        // directory.
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.xml")));
        Path configFile = temporaryFolder.newFile("config.xml").toPath();
        // The replace only takes effect if the shipped config holds exactly the self-closing tag
        // <section-tag-features/>; otherwise the copy is unchanged and the first assertion fails.
        Files.write(configFile, config.replace("<section-tag-features/>",
                "<section-tag-features><feature>prevTag</feature></section-tag-features>").getBytes());
        String folder = temporaryFolder.getRoot().toString();
        // Settings holds static state, so values set here stay in place for any later test in the
        // same JVM.
        Settings.initialize(new String[]{"--input-format", "BRAT", "--input-directory", folder, "--output-directory",
                folder, "--model-path-and-prefix", folder + "/out", "--config-file", configFile.toString()});
        assertEquals(Arrays.asList("prevTag"), Arrays.asList(Settings.getSectTagFeatures()));
        // The bio text list is left as shipped, which shows that editing one list leaves the
        // others alone.
        assertEquals(10, Settings.getBioTextFeatures().length);
    }
}
