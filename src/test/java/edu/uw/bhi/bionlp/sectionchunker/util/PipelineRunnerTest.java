/*
 * Runs the preprocessing, training, decoding and evaluation pipelines end to end on the sample
 * BRAT and GATE notes, using temporary folders for all output. Training tests check which model
 * files are written and that the text model reads back through Mallet. Decoding tests skip
 * training and use two small hand-written text models whose weights fix the outcome. The
 * evaluation test writes system sections with known errors and checks the printed span and label
 * scores.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ApproachTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.FeatureVector;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.decode.Settings;
import edu.uw.bhi.bionlp.sectionchunker.maxent.Model;
import edu.uw.bhi.bionlp.sectionchunker.util.external.Mallet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three jobs, each run through PipelineRunner as its App runs it, on the sample notes.
 */
public class PipelineRunnerTest {

    /**
     * Both paths are relative, so the tests have to run from the project root. The GATE folder
     * holds the same sample notes in GATE XML.
     */
    private static final Path BRAT = Paths.get("src/test/resources/brat");
    private static final Path GATE = Paths.get("src/test/resources/gate");

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Builds feature managers from the training Settings lists and lets preprocessing fill one
     * vector list per document for each model. It then trains both models under a prefix in the
     * temporary folder and returns that prefix, so tests can find the written files.
     */
    private String train(Path inputDirectory, InputFormatEnum inputFormat, ApproachTypeEnum approachType) throws Exception {
        ModelFeatureManager bioManager = new ModelFeatureManager(
                edu.uw.bhi.bionlp.sectionchunker.train.Settings.getBioTextFeaturesList(),
                edu.uw.bhi.bionlp.sectionchunker.train.Settings.getBioTagFeaturesList());
        ModelFeatureManager sectionManager = new ModelFeatureManager(
                edu.uw.bhi.bionlp.sectionchunker.train.Settings.getSectionTextFeaturesList(),
                edu.uw.bhi.bionlp.sectionchunker.train.Settings.getSectionTagFeaturesList());
        List<List<FeatureVector>> bioVectors = new ArrayList<>();
        List<List<FeatureVector>> sectionVectors = new ArrayList<>();
        PipelineRunner.runPreprocessingPipeline(bioManager, bioVectors, sectionManager, sectionVectors, inputFormat,
                approachType, inputDirectory);
        String prefix = temporaryFolder.getRoot() + "/out";
        PipelineRunner.runTrainingPipeline(prefix, approachType, bioVectors, sectionVectors);
        return prefix;
    }

    @Test
    public void trainingWritesModelsThatReadBack() throws Exception {
        String prefix = train(BRAT, InputFormatEnum.BRAT, ApproachTypeEnum.TWO_STEP);
        // In the two-step approach, the bio and section models each write five files, named
        // prefix-model-suffix.
        for (String model : Arrays.asList("bio", "sect")) {
            for (String suffix : Arrays.asList("features.txt", "vectors.bin", "vectors-pruned.bin", "model.bin", "model.txt")) {
                assertTrue(model + "-" + suffix, new File(prefix + "-" + model + "-" + suffix).isFile());
            }
        }
        for (String line : Files.readAllLines(Paths.get(prefix + "-bio-model.txt"))) {
            // Each line of the text model is either a class heading or a space-led feature name
            // and weight pair, which is the layout readMaxEntModel parses.
            assertTrue(line, line.matches("FEATURES FOR CLASS \\S+| \\S+ \\S+"));
        }
        Model bioModel = Mallet.readMaxEntModel(prefix + "-bio-model.txt");
        // The class order is kept from the file, so the keys come out in the order the classes
        // were trained and written.
        assertEquals(Arrays.asList("O", "B--", "I--"), new ArrayList<>(bioModel.getProbabilities(
                Collections.emptyList()).keySet()));
        Model sectModel = Mallet.readMaxEntModel(prefix + "-sect-model.txt");
        // Section class names hide spaces and ampersands in markers such as _:&:_; the hand model
        // below writes "Reason for Admission" as Reason_:S:_for_:S:_Admission.
        assertTrue(sectModel.getProbabilities(Collections.emptyList()).containsKey("History_:&:_Physical"));
    }

    @Test
    public void oneStepTrainingOnGateWritesOnlyTheBioModel() throws Exception {
        String prefix = train(GATE, InputFormatEnum.GATE, ApproachTypeEnum.ONE_STEP);
        // The one-step approach trains only the BIO tagger, so no section model files appear.
        assertTrue(new File(prefix + "-bio-model.txt").length() > 0);
        assertFalse(new File(prefix + "-sect-features.txt").exists());
    }

    /**
     * The models tag an all-caps line B-- and a line after a section line I--, and label a section
     * by its first header token.
     */
    private String writeModels() throws Exception {
        // In the bio model, O has a default weight of 1, and B-- gets 5 more on an all-caps line,
        // so all-caps lines become B--. Any line after a B-- or I-- line scores 3 for I-- against
        // 1 for O. In the section model, NONE has a default of 1 and a matching first header token
        // adds 5 to one label.
        String prefix = temporaryFolder.getRoot() + "/hand";
        Files.write(Paths.get(prefix + "-bio-model.txt"), Arrays.asList("FEATURES FOR CLASS O", " <default> 1",
                "FEATURES FOR CLASS B--", " <default> 0", " isAllCaps=true 5",
                "FEATURES FOR CLASS I--", " <default> 0", " prevTag=B-- 3", " prevTag=I-- 3"));
        Files.write(Paths.get(prefix + "-sect-model.txt"), Arrays.asList("FEATURES FOR CLASS NONE", " <default> 1",
                "FEATURES FOR CLASS Reason_:S:_for_:S:_Admission", " <default> 0", " firstHeaderToken=REASON 5",
                "FEATURES FOR CLASS History", " <default> 0", " firstHeaderToken=HISTORY: 5"));
        return prefix;
    }

    private List<Annotation> decodeNoteOne(InputFormatEnum inputFormat, ApproachTypeEnum approachType) throws Exception {
        Path outputDirectory = temporaryFolder.newFolder().toPath();
        // The notes are always read from the BRAT folder, and inputFormat only controls how they
        // are parsed. Beam size, K and N come from the decoding Settings defaults.
        PipelineRunner.runDecodingPipeline(outputDirectory, BRAT,
                new ModelFeatureManager(Arrays.asList(Settings.getBioTextFeatures()), Arrays.asList(Settings.getBioTagFeatures())),
                new ModelFeatureManager(Arrays.asList(Settings.getSectTextFeatures()), Arrays.asList(Settings.getSectTagFeatures())),
                inputFormat, approachType, writeModels(), Settings.getBeamSize(), Settings.getK(), Settings.getN());
        // Six is the count of files decoding leaves in the output folder for the sample notes.
        assertEquals(6, outputDirectory.toFile().list().length);
        AnnotatedDocument document = Reader.readAnnotatedDocumentXMLFile(outputDirectory.resolve("note1.xml"));
        String text = new String(Files.readAllBytes(BRAT.resolve("note1.txt")));
        assertEquals(text, document.getText());
        List<Annotation> sections = document.getAnnotationsByType("Section");
        List<Integer> starts = new ArrayList<>();
        for (Annotation section : sections) {
            starts.add(section.getStart());
        }
        // ALLERGIES: has lower case text on its line, so it continues MEDICATIONS.
        assertEquals(Arrays.asList(text.indexOf("REASON"), text.indexOf("HISTORY:"), text.indexOf("MEDICATIONS:"),
                text.indexOf("HOSPITAL COURSE:"), text.indexOf("FOLLOWUP:")), starts);
        // The first section stops one character short of HISTORY:, so it ends at the break before
        // the next header line and does not include it.
        assertEquals(text.indexOf("HISTORY:") - 1, sections.get(0).getEnd().intValue());
        return sections;
    }

    @Test
    public void twoStepDecodingWritesLabeledSections() throws Exception {
        List<Annotation> sections = decodeNoteOne(InputFormatEnum.BRAT, ApproachTypeEnum.TWO_STEP);
        assertEquals("Reason for Admission", sections.get(0).getValueOfFeature("category"));
        assertEquals("History", sections.get(1).getValueOfFeature("category"));
        // MEDICATIONS: matches no firstHeaderToken weight, so NONE wins with its default of 1 and
        // the category comes out empty.
        assertEquals("", sections.get(2).getValueOfFeature("category"));
    }

    @Test
    public void oneStepDecodingOfTextWritesUnlabeledSections() throws Exception {
        // In the one-step approach no section model is applied, so every section has an empty
        // category even though its span is found.
        for (Annotation section : decodeNoteOne(InputFormatEnum.TEXT, ApproachTypeEnum.ONE_STEP)) {
            assertEquals("", section.getValueOfFeature("category"));
        }
    }

    @Test
    public void evaluationCountsSpansAndLabels() throws Exception {
        String text = new String(Files.readAllBytes(BRAT.resolve("note1.txt")));
        int reason = text.indexOf("REASON");
        int history = text.indexOf("HISTORY:");
        int medications = text.indexOf("MEDICATIONS:");
        int allergies = text.indexOf("ALLERGIES:");
        int course = text.indexOf("HOSPITAL COURSE:");
        int followup = text.indexOf("FOLLOWUP:");
        // Six system sections against the gold note: four are fully right, one has the right span
        // but the wrong label, and one has the wrong end.
        List<Annotation> sections = new ArrayList<>();
        sections.add(section(reason, history - 1, "Reason for Admission"));
        sections.add(section(history, medications - 1, "History"));
        // right span, wrong label
        sections.add(section(medications, allergies - 1, "Allergies"));
        sections.add(section(allergies, course - 1, "Allergies"));
        // wrong end: the header line alone
        sections.add(section(course, text.indexOf('\n', course) + 1, "Hospital Course"));
        sections.add(section(followup, text.length(), "Followup"));
        Path systemDirectory = temporaryFolder.newFolder().toPath();
        Writer.writeAnnotatedDocumentXMLFile(new AnnotatedDocument("note1.xml", text, sections),
                systemDirectory.resolve("note1.xml").toString());

        // Evaluation prints to System.out, so output is caught in a buffer. The finally block
        // restores the real stream even if the pipeline throws, so later tests still print
        // normally.
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            PipelineRunner.runEvaluationPipeline(systemDirectory, BRAT, InputFormatEnum.BRAT, ApproachTypeEnum.TWO_STEP);
        } finally {
            System.setOut(stdout);
        }
        // Splitting on "LABELED" gives the text before the first score block plus three blocks:
        // span scores, labeled scores and per-label scores.
        String[] blocks = output.toString().split("LABELED");
        assertEquals(4, blocks.length);
        // Spans: 5 of the 6 system spans match, and HOSPITAL COURSE is both a false positive and a
        // false negative, so P = R = 5/6 = 0.833.
        assertTrue(blocks[1], blocks[1].contains("TP   5  FP   1  FN   1  P 0.833  R 0.833"));
        // Labeled: MEDICATIONS also fails because of its label, leaving 4 right, so P = R = 4/6 =
        // 0.667.
        assertTrue(blocks[2], blocks[2].contains("TP   4  FP   2  FN   2  P 0.667  R 0.667"));
        // The wrong label counts as a false negative for Medications and is not charged as a false
        // positive under Medications.
        assertTrue(blocks[3], blocks[3].contains("SECTION HEADING LABEL: Medications\n\n    TP   0  FP   0  FN   1"));
    }

    private static Annotation section(int start, int end, String category) {
        Annotation annotation = new Annotation("Section", start, end);
        annotation.setFeature("category", category);
        return annotation;
    }
}
