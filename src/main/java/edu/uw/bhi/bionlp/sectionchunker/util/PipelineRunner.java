/*
 * Drives the section chunker's four stages: turning annotated GATE or BRAT files into BIO feature
 * vectors (and, for the two-step approach, section feature vectors); writing those vectors out and
 * building classifiers through a chain of external Mallet processes; decoding a directory of
 * inputs into XML files; and scoring a system directory against a gold directory. The methods
 * share no state apart from the logger. Data passes between stages only through caller-owned lists
 * and files on disk. Preprocessing fills the feature-vector lists that training later reads, so it
 * must run first on the same lists. Every stage logs I/O failures instead of throwing them, so a
 * caller cannot tell from the return whether a stage finished.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.ApproachTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.FeatureVector;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.eval.EvaluationMatrix;
import edu.uw.bhi.bionlp.sectionchunker.train.Settings;
import edu.uw.bhi.bionlp.sectionchunker.util.external.Mallet;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All entry points are static, and their progress messages go to the single class-level logger.
 */
public class PipelineRunner {

    private static final Logger LOGGER = Logger.getLogger(PipelineRunner.class.getName());

    /**
     * Appends one inner list per input document to the caller's lists, so the lists must be
     * mutable and non-null. The section list is touched only for TWO_STEP. For other approaches it
     * stays as passed in. A single regular file, or a format other than GATE or BRAT, adds
     * nothing.
     */
    public static void runPreprocessingPipeline(ModelFeatureManager bioModelFeatureManager,
            List<List<FeatureVector>> bioFeatureVectorListByInstanceList, ModelFeatureManager sectionModelFeatureManager,
            List<List<FeatureVector>> sectionFeatureVectorListByInstanceList, InputFormatEnum inputFormatEnum,
            ApproachTypeEnum approachTypeEnum, Path inputDirectoryPath) {

        LOGGER.log(Level.INFO, String.format("BIO Text Feature definitions: %s",
                bioModelFeatureManager.getTextFeatTemplates()));
        LOGGER.log(Level.INFO, String.format("BIO Tag Feature definitions: %s",
                bioModelFeatureManager.getTagFeatTemplates()));

        LOGGER.log(Level.INFO, String.format("Section Text Feature definitions: %s",
                sectionModelFeatureManager.getTextFeatTemplates()));
        LOGGER.log(Level.INFO, String.format("Section Tag Feature definitions: %s",
                sectionModelFeatureManager.getTagFeatTemplates()));

        // Both format branches follow the same order: read, add BIO annotations, extract BIO
        // features, then, for TWO_STEP only, add section annotations and extract section features
        // from the same document object.
        if (inputFormatEnum.equals(InputFormatEnum.GATE)) {
            LOGGER.log(Level.INFO, "Processing GATE input format");
            if (Files.isDirectory(inputDirectoryPath)) {
                // read each file in the directory and process the annotations immediately
                try (DirectoryStream<Path> inputDirectoryStream
                        = Files.newDirectoryStream(inputDirectoryPath, "*.{xml}")) {
                    // The glob keeps only names ending in .xml. Directory-stream iteration order
                    // is unspecified, so the order of documents in the lists follows whatever the
                    // file system returns.
                    for (Path gateAnnotationFilePath : inputDirectoryStream) {

                        LOGGER.log(Level.INFO, String.format("Reading file: %s", gateAnnotationFilePath));

                        AnnotatedDocument annotatedDocument = Reader.readGateFile(gateAnnotationFilePath);

                        LOGGER.log(Level.INFO, String.format("adding BIO annotations and BIO features"));
                        // Annotation is done before extraction because the extractor is handed
                        // this same document object right after this call.
                        Annotator.addBioAnnotations(annotatedDocument, false, false);

                        // grab the instance of feature vectors from the document
                        bioFeatureVectorListByInstanceList.add(FeatureExtractor.extractBIOFeatures(annotatedDocument,
                                bioModelFeatureManager));

                        // Check to see if we're dealing with one model or two model approach
                        if (approachTypeEnum
                                .equals(ApproachTypeEnum.TWO_STEP)) {
                            LOGGER.log(Level.INFO, "Approach Type is TWO_STEP");

                            LOGGER.log(Level.INFO, String.format("adding Section annotations and Section features"));
                            // add the section annotations
                            Annotator.addSectionAnnotations(annotatedDocument);

                            // grab the instance of feature vectors from the document
                            sectionFeatureVectorListByInstanceList.add(FeatureExtractor.extractSectionFeatures(annotatedDocument,
                                    sectionModelFeatureManager));
                        }
                    }
                } catch (IOException ex) {
                    // An error opening or iterating the directory ends the loop. Vectors already
                    // appended for earlier files stay in the lists.
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            } else if (Files.isRegularFile(inputDirectoryPath)) {
                // not implemented, reading a single input file
            }
        } else if (inputFormatEnum.equals(InputFormatEnum.BRAT)) {
            LOGGER.log(Level.INFO, "Processing BRAT input format");
            if (Files.isDirectory(inputDirectoryPath)) {
                // read each file in the directory and process the annotations immediately
                try (DirectoryStream<Path> inputDirectoryStream
                        = Files.newDirectoryStream(inputDirectoryPath, "*.{ann}")) {
                    // Only the .ann files are enumerated. Each one is expected to have a matching
                    // .txt source file beside it.
                    for (Path bratAnnotationFilePath : inputDirectoryStream) {

                        LOGGER.log(Level.INFO, String.format("Reading file: %s", bratAnnotationFilePath));

                        // The anchored regex swaps only the trailing extension. For example,
                        // /data/notes/r12.ann becomes /data/notes/r12.txt, and a name like
                        // r12.annex.ann still keeps its inner part.
                        Path bratSourceFilePath = Paths.get(bratAnnotationFilePath.toAbsolutePath().toString().
                                replaceAll("\\.ann$", ".txt"));

                        AnnotatedDocument annotatedDocument = Reader.readBratFile(bratSourceFilePath,
                                bratAnnotationFilePath);

                        LOGGER.log(Level.INFO, String.format("adding BIO annotations and BIO features"));
                        Annotator.addBioAnnotations(annotatedDocument, false, false);

                        // grab the instance of feature vectors from the document
                        bioFeatureVectorListByInstanceList.add(FeatureExtractor.extractBIOFeatures(annotatedDocument,
                                bioModelFeatureManager));

                        // Check to see if we're dealing with one model or two model approach
                        if (approachTypeEnum.equals(ApproachTypeEnum.TWO_STEP)) {
                            LOGGER.log(Level.INFO, "Approach Type is TWO_STEP");

                            LOGGER.log(Level.INFO, String.format("adding Section annotations and Section features"));
                            // add the section annotations
                            Annotator.addSectionAnnotations(annotatedDocument);

                            // grab the instance of feature vectors from the document
                            sectionFeatureVectorListByInstanceList.add(FeatureExtractor.extractSectionFeatures(annotatedDocument,
                                    sectionModelFeatureManager));
                        }
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            } else if (Files.isRegularFile(Settings.getInputDirectoryPath())) {
                // not implemented, reading a single input file
            }
        }
    }

    /**
     * Every file name is built from the prefix plus a fixed suffix. For example, prefix out/m
     * yields out/m-bio-features.txt, out/m-bio-vectors.bin, out/m-bio-vectors-pruned.bin,
     * out/m-bio-model.bin and out/m-bio-model.txt, with matching -sect- files for TWO_STEP.
     */
    public static void runTrainingPipeline(String outputFilePathPrefix, ApproachTypeEnum approachTypeEnum,
            List<List<FeatureVector>> bioFeatureVectorListForInstanceList,
            List<List<FeatureVector>> sectFeatureVectorListForInstanceList) {

        try {
            // create the BIO feature and feature vector files using mallet
            LOGGER.log(Level.INFO, String.format("creating BIO features in file %s-bio-features.txt", outputFilePathPrefix));
            // All feature text files are written before any Mallet process starts, because the
            // vector-creation steps below read them from disk.
            Mallet.writeMaxEntTrainingFileForInstances(bioFeatureVectorListForInstanceList, outputFilePathPrefix
                    + "-bio-features.txt");

            if (approachTypeEnum.equals(ApproachTypeEnum.TWO_STEP)) {
                LOGGER.log(Level.INFO, String.format("creating Section features in file %s-sect-features.txt", outputFilePathPrefix));
                Mallet.writeMaxEntTrainingFileForInstances(sectFeatureVectorListForInstanceList, outputFilePathPrefix
                        + "-sect-features.txt");
            }

            LOGGER.log(Level.INFO, String.format("creating BIO feature vectors in file %s-bio-vectors.bin", outputFilePathPrefix));
            // The returned process is checked for its exit code only after its output has been
            // passed to the logger.
            Process p = Mallet.createMalletVectors(outputFilePathPrefix + "-bio-features.txt", outputFilePathPrefix
                    + "-bio-vectors.bin");
            Mallet.printProcessOutputToLog(p, LOGGER);

            // A step runs only when the previous process exited with 0. When a step is skipped, p
            // still holds the earlier process, so every later check sees the same non-zero value
            // and the rest of the chain is skipped too.
            if (p.waitFor() == 0) {
                LOGGER.log(Level.INFO, String.format("pruning BIO feature vectors in file %s-bio-vectors-pruned.bin",
                        outputFilePathPrefix));
                // Reads the unpruned vectors and writes the -pruned file, which is the one the
                // training step consumes.
                p = Mallet.pruneMalletVectors(outputFilePathPrefix + "-bio-vectors.bin", 1000, outputFilePathPrefix
                        + "-bio-vectors-pruned.bin");
                Mallet.printProcessOutputToLog(p, LOGGER);
            }

            if (p.waitFor() == 0) {
                LOGGER.log(Level.INFO, String.format("creating BIO Maximum Entropy Classifier model in file %s-bio-model.bin",
                        outputFilePathPrefix));
                // Training reads the pruned vectors, not the raw ones. If pruning was skipped,
                // this step is skipped as well.
                p = Mallet.trainMalletClassifier(outputFilePathPrefix + "-bio-vectors-pruned.bin", outputFilePathPrefix
                        + "-bio-model.bin");
                Mallet.printProcessOutputToLog(p, LOGGER);
            }

            if (p.waitFor() == 0) {
                LOGGER.log(Level.INFO, String.format("creating text version of BIO Maximum Entropy Classifier model in file"
                        + " %s-bio-model.text", outputFilePathPrefix));
                // The text dump goes to -bio-model.txt. Its process is not assigned to p, so its
                // exit code is never checked.
                Mallet.printProcessOutput(Mallet.printMalletClassifier(outputFilePathPrefix + "-bio-model.bin"),
                        outputFilePathPrefix + "-bio-model.txt");
            }

            // The section chain starts a fresh process and reassigns p. Because of that, a failure
            // anywhere in the BIO chain does not stop the section steps.
            if (approachTypeEnum.equals(ApproachTypeEnum.TWO_STEP)) {
                // create the Section feature vector files using mallet
                LOGGER.log(Level.INFO, String.format("creating Section feature vectors in file %s-sect-vectors.bin",
                        outputFilePathPrefix));
                // Reads the -sect-features.txt file written near the start of this method.
                p = Mallet.createMalletVectors(outputFilePathPrefix + "-sect-features.txt", outputFilePathPrefix
                        + "-sect-vectors.bin");
                Mallet.printProcessOutputToLog(p, LOGGER);

                // The same skip-on-failure chaining as the BIO steps applies here, driven by the
                // section processes' exit codes.
                if (p.waitFor() == 0) {
                    LOGGER.log(Level.INFO, String.format("pruning Section feature vectors in file %s-sect-vectors-pruned.bin",
                            outputFilePathPrefix));
                    p = Mallet.pruneMalletVectors(outputFilePathPrefix + "-sect-vectors.bin", 1000, outputFilePathPrefix
                            + "-sect-vectors-pruned.bin");
                    Mallet.printProcessOutputToLog(p, LOGGER);
                }

                if (p.waitFor() == 0) {
                    LOGGER.log(Level.INFO, String.format("creating Section Maximum Entropy Classifier model in file %s-sect-model.bin",
                            outputFilePathPrefix));
                    p = Mallet.trainMalletClassifier(outputFilePathPrefix + "-sect-vectors-pruned.bin", outputFilePathPrefix
                            + "-sect-model.bin");
                    Mallet.printProcessOutputToLog(p, LOGGER);
                }

                if (p.waitFor() == 0) {
                    LOGGER.log(Level.INFO, String.format("creating text version of Section Maximum Entropy Classifier model in file"
                            + " %s-sect-model.text", outputFilePathPrefix));
                    Mallet.printProcessOutput(Mallet.printMalletClassifier(outputFilePathPrefix + "-sect-model.bin"), outputFilePathPrefix
                            + "-sect-model.txt");
                }
            }
        } catch (IOException | InterruptedException ex) {
            // Any I/O failure or interruption ends all remaining steps. Files produced by earlier
            // steps are left on disk.
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The beam size, k and n values are passed through unchanged to the decoder for every file.
     * This method only handles file enumeration and naming.
     */
    public static void runDecodingPipeline(Path outputDirectoryPath, Path inputDirectoryPath,
            ModelFeatureManager bioModelFeatureManager, ModelFeatureManager sectionModelFeatureManager,
            InputFormatEnum inputFormatEnum, ApproachTypeEnum approachTypeEnum, String modelPathAndPrefix, Integer beamSize,
            Integer k, Integer n) {

        LOGGER.log(Level.INFO, String.format("Running Decoding Pipeline ...\noutputDirectoryPath: %s \ninputDirectoryPath:"
                + " %s \ninputFormatEnum: %s \napproachTypeEnum: %s \nmodelPathAndPrefix: %s \n",
                outputDirectoryPath, inputDirectoryPath, inputFormatEnum, approachTypeEnum, modelPathAndPrefix));

        // creating the output directory if it doesn't exist
        if (!(outputDirectoryPath.toFile().exists() && outputDirectoryPath.toFile().isDirectory())) {
            // mkdir creates just the last path level, so the parent of the output directory has to
            // exist already.
            outputDirectoryPath.toFile().mkdir();
        }

        // pick the file pattern for the input format
        String inputFileSuffixPattern = "";
        // The input files are picked by extension alone. GATE reads .xml, BRAT reads .ann (with
        // its text located by the decoder) and TEXT reads .txt.
        if (inputFormatEnum.equals(InputFormatEnum.GATE)) {
            inputFileSuffixPattern = "*.{xml}";
        } else if (inputFormatEnum.equals(InputFormatEnum.BRAT)) {
            inputFileSuffixPattern = "*.{ann}";
        } else if (inputFormatEnum.equals(InputFormatEnum.TEXT)) {
            inputFileSuffixPattern = "*.{txt}";
        }

        try (DirectoryStream<Path> inputDirectoryStream
                = Files.newDirectoryStream(inputDirectoryPath, inputFileSuffixPattern)) {
            // The decoder receives the raw input path plus both feature managers. The approach
            // type decides whether section prediction also happens.
            for (Path inputFilePath : inputDirectoryStream) {
                // Read each file off the system and perform the decoding to
                // identify the predicted BIO and Section features
                AnnotatedDocument annotatedDocument
                        = Decoder.decode(inputFilePath, bioModelFeatureManager, sectionModelFeatureManager,
                                inputFormatEnum, approachTypeEnum, modelPathAndPrefix, beamSize, k, n);

                // The output keeps the input's base name inside the output directory. For example,
                // /in/r12.ann with output directory /out gives /out/r12.ann here, which becomes
                // /out/r12.xml below.
                String outputFileName = new File(outputDirectoryPath.toFile().toString(),
                        inputFilePath.getFileName().toString()).getAbsolutePath();

                // output files always get the .xml extension
                if (inputFormatEnum.equals(InputFormatEnum.BRAT)) {
                    // GATE inputs already end in .xml, so only BRAT and TEXT names need their
                    // extension swapped.
                    outputFileName = outputFileName.replaceAll("\\.ann$", ".xml");
                } else if (inputFormatEnum.equals(InputFormatEnum.TEXT)) {
                    outputFileName = outputFileName.replaceAll("\\.txt$", ".xml");
                }

                LOGGER.log(Level.INFO, String.format("writing file: %s", outputFileName));

                Writer.writeAnnotatedDocumentXMLFile(annotatedDocument, outputFileName);
            }
        } catch (IOException e) {
            // A failure ends processing of the remaining files. Outputs already written stay in
            // the output directory.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Results are printed to standard output rather than the logger. The unlabeled pass always
     * runs, and the labeled pass runs only for TWO_STEP.
     */
    public static void runEvaluationPipeline(Path systemDirectoryPath, Path goldDirectoryPath,
            InputFormatEnum inputFormatEnum, ApproachTypeEnum approachTypeEnum) {

        // The matrix is named by the system directory's absolute path and collects counts from the
        // unlabeled comparison (final flag false).
        EvaluationMatrix evaluationMatrix = new EvaluationMatrix(systemDirectoryPath.toAbsolutePath().toString());
        Evaluator.evaluate(evaluationMatrix, systemDirectoryPath, goldDirectoryPath, inputFormatEnum, false);

        System.out.println("UW-BioNLP Clinical Record Section Chunker");
        System.out.println("Evaluation Results");
        System.out.println(String.format("%s", new Date().toString()));
        // spit out the information with formatting in stdout
        System.out.println("********************************************");
        System.out.println("UNLABELED");
        System.out.println("********************************************");
        System.out.println();

        System.out.println(Evaluator.getEvalResultString(evaluationMatrix, false));

        if (approachTypeEnum.equals(ApproachTypeEnum.TWO_STEP)) {
            // A fresh matrix is built so the labeled counts do not mix with the unlabeled counts
            // gathered above.
            evaluationMatrix = new EvaluationMatrix(systemDirectoryPath.toAbsolutePath().toString());
            Evaluator.evaluate(evaluationMatrix, systemDirectoryPath, goldDirectoryPath, inputFormatEnum, true);

            System.out.println("********************************************");
            System.out.println("LABELED");
            System.out.println("********************************************");
            System.out.println();
            System.out.println(Evaluator.getEvalResultString(evaluationMatrix, true));
        }
    }
}
