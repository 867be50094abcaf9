/*
 * Scores system section output against gold-standard sections and renders the scores as text.
 * evaluate walks the .xml files in the system directory and pairs each with a gold file of the
 * same name, or with the .txt/.ann pair derived from that name for BRAT. It adds section
 * annotations to the gold document and records counts in the caller's EvaluationMatrix. Each
 * system section counts as a true or false positive, and each gold section without a matching
 * system section counts as a false negative. Matching uses INTERVAL queries on the section span
 * and, when evalLabels is set, equal category labels. getEvalResultString prints corpus micro
 * scores, then per-class blocks for labeled runs.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.eval.ClassEvaluationMatrix;
import edu.uw.bhi.bionlp.sectionchunker.eval.EvaluationMatrix;
import edu.uw.bhi.bionlp.sectionchunker.intervaltree.IntervalQueryTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.train.App;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to evaluate system output with corresponding gold-standard.
 *
 */
public class Evaluator {

    private static final Logger LOGGER = Logger.getLogger(Evaluator.class.getName());

    /**
     * Evaluate gold file with system file.
     *
     * @param evalMatrix
     * @param systemDirectoryPath
     * @param goldDirectoryPath
     * @param inputFormatEnum
     * @param evalLabels
     */
    public static void evaluate(EvaluationMatrix evalMatrix, Path systemDirectoryPath, Path goldDirectoryPath, InputFormatEnum inputFormatEnum, boolean evalLabels) {
        if (Files.isDirectory(systemDirectoryPath)) {
            // The glob matches only names ending in .xml, and system files are always parsed as
            // annotated-document XML whatever inputFormatEnum says.
            try (DirectoryStream<Path> inputDirectoryStream = Files.newDirectoryStream(systemDirectoryPath, "*.{xml}")) {
                for (Path instanceFilePath : inputDirectoryStream) {
                    Path systemFilePath = Paths.get(systemDirectoryPath + System.getProperty("file.separator") + instanceFilePath.getFileName());
                    LOGGER.log(Level.INFO, String.format("Test file Path %s", systemFilePath));
                    Path bratGoldSourceFilePath, bratGoldAnnotationFilePath;
                    // Gold and system documents are paired purely by identical file name in their
                    // two directories.
                    Path goldFilePath = Paths.get(goldDirectoryPath + System.getProperty("file.separator") + instanceFilePath.getFileName());
                    AnnotatedDocument systemAnnotatedDocument = Reader.readAnnotatedDocumentXMLFile(systemFilePath);
                    AnnotatedDocument goldAnnotatedDocument = null;
                    if (inputFormatEnum.equals(InputFormatEnum.GATE)) {
                        goldAnnotatedDocument = Reader.readGateFile(goldFilePath);
                        LOGGER.log(Level.INFO, String.format("Gold File Path %s", goldFilePath));
                    } else if (inputFormatEnum.equals(InputFormatEnum.BRAT)) {
                        // The BRAT source and annotation names are derived from the system file
                        // name, so gold/n1.xml gives gold/n1.txt and gold/n1.ann.
                        bratGoldSourceFilePath = Paths.get(goldFilePath.toAbsolutePath().toString().replaceAll("\\.xml$", ".txt"));
                        bratGoldAnnotationFilePath = Paths.get(goldFilePath.toAbsolutePath().toString().replaceAll("\\.xml$", ".ann"));
                        LOGGER.log(Level.INFO, String.format("BRAT Gold Source and Annotation Paths %s %s", bratGoldSourceFilePath, bratGoldAnnotationFilePath));
                        goldAnnotatedDocument = Reader.readBratFile(bratGoldSourceFilePath, bratGoldAnnotationFilePath);
                    }

                    // Add section annotations to the gold AnnotatedDocument
                    Annotator.addSectionAnnotations(goldAnnotatedDocument);

                    // Match system and gold sections at the same location
                    // Need to match for each label or the location
                    for (Annotation systemSectionAnnotation : systemAnnotatedDocument.getAnnotationsByType("Section")) {

                        int systemStart = systemSectionAnnotation.getStart();
                        int systemEnd = systemSectionAnnotation.getEnd();
                        String systemLabel = systemSectionAnnotation.getValueOfFeature("category");

                        // The error example passed to the matrix starts with the document name on
                        // its own line, followed by the covered system text.
                        String sectionText = systemAnnotatedDocument.getName() + System.lineSeparator();
                        sectionText += systemAnnotatedDocument.getText().substring(systemStart, systemEnd);

                        // An empty category becomes "No Category" on both the system and gold
                        // sides, so two unlabeled sections compare equal.
                        if (systemLabel.length() == 0) {
                            systemLabel = "No Category";
                        }

                        // Candidate gold sections are those returned by an INTERVAL query over
                        // this system section's span.
                        List<Annotation> goldSectionAnnotationList = goldAnnotatedDocument.getAnnotationsByType(systemStart, systemEnd, "Section", IntervalQueryTypeEnum.INTERVAL);

                        if (evalLabels) {
                            LOGGER.log(Level.INFO, String.format("Performing labeled evaluation..."));
                            boolean labelMatch = false;
                            // The label stays "No Section" when no gold candidate exists.
                            // Otherwise, after a loop with no match it holds the last candidate's
                            // label, and that label is recorded as the confused gold tag.
                            String goldLabel = "No Section";
                            for (Annotation goldSectionAnnotation : goldSectionAnnotationList) {
                                goldLabel = goldSectionAnnotation.getValueOfFeature("category");
                                if (goldLabel.length() == 0) {
                                    goldLabel = "No Category";
                                }
                                if (goldLabel.equals(systemLabel)) {
                                    labelMatch = true;
                                    // The first matching candidate is enough, so later candidates
                                    // are not examined.
                                    break;
                                }
                            }
                            if (labelMatch) {
                                evalMatrix.addTruePositive(systemLabel);
                            } else {
                                evalMatrix.addFalsePositive(sectionText, systemLabel, goldLabel);
                            }
                        } else {
                            // Evalute without considering the section label - just boundaries - need to modify to use counts
                            if (goldSectionAnnotationList.size() > 0) {
                                // In unlabeled mode every count goes under the label "", so all
                                // sections share one class. Any number of overlapping gold
                                // sections gives a single true positive.
                                evalMatrix.addTruePositive("");
                            } else {
                                evalMatrix.addFalsePositive(sectionText, "", "");
                            }
                        }
                    }

                    // Need to start loop from the Gold annotations corresponding to each other
                    for (Annotation goldSectionAnnotation : goldAnnotatedDocument.getAnnotationsByType("Section")) {

                        int goldStart = goldSectionAnnotation.getStart();
                        int goldEnd = goldSectionAnnotation.getEnd();
                        String goldLabel = goldSectionAnnotation.getValueOfFeature("category");

                        // Gold error examples begin with the annotation's value rather than the
                        // document name.
                        String sectionText = goldSectionAnnotation.getValue() + System.lineSeparator();
                        sectionText += goldAnnotatedDocument.getText().substring(goldStart, goldEnd);
                        if (goldLabel.length() == 0) {
                            goldLabel = "No Category";
                        }

                        // This reverse query finds system sections whose spans relate to this gold
                        // section by the same INTERVAL rule.
                        List<Annotation> systemSectionAnnotationList = systemAnnotatedDocument.getAnnotationsByType(goldStart, goldEnd, "Section", IntervalQueryTypeEnum.INTERVAL);

                        if (evalLabels) {
                            boolean labelMatch = false;
                            String systemLabel = "No Section";
                            // There is no break here, so systemLabel ends as the last candidate's
                            // label. It is only recorded when no candidate matched.
                            for (Annotation systemSectionAnnotation : systemSectionAnnotationList) {
                                systemLabel = systemSectionAnnotation.getValueOfFeature("category");
                                if (systemLabel.length() == 0) {
                                    systemLabel = "No Category";
                                }
                                if (systemLabel.equals(goldLabel)) {
                                    labelMatch = true;
                                }
                            }
                            // A matched gold section adds nothing, because true positives are
                            // counted only from the system side above. Two system sections that
                            // match one gold section therefore yield two true positives.
                            if (!labelMatch) {
                                evalMatrix.addFalseNegative(sectionText, systemLabel, goldLabel);
                            }
                        } else {
                            if (systemSectionAnnotationList.isEmpty()) {
                                evalMatrix.addFalseNegative(sectionText, "", "");
                            }
                        }

                    }
                    // End loop from Gold annotations
                }

            } catch (IOException ex) {
                // This is logged under App's logger, not this class's, and thrown on so that no
                // scores are reported from part of the files.
                Logger.getLogger(App.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                throw new UncheckedIOException(ex);
            }
        } else if (Files.isRegularFile(systemDirectoryPath)) {
        }
    }

    /**
     * Lists each confusion key with the size of its example list, largest first, one indented line
     * per key. For example, {"Plan":[a,b,c], "History":[d]} yields "Plan (3)" then "History (1)".
     * Collections.sort is stable, so ties keep the map's iteration order.
     */
    private static String getConfusionResultString(Map<String, List<String>> confusionMap, boolean evaluateLabel) {

        String confusionResultsStr = "";

        List<Map.Entry<String, List<String>>> confusionList = new ArrayList(confusionMap.entrySet());
        // Sort the confusionList in descending order
        Collections.sort(confusionList, new Comparator<Map.Entry<String, List<String>>>() {
            public int compare(Map.Entry<String, List<String>> o1,
                    Map.Entry<String, List<String>> o2) {
                // List sizes are non-negative, so this difference cannot overflow, and a larger
                // list sorts earlier.
                return (o2.getValue().size()) - (o1.getValue().size());
            }
        }
        );

        for (Map.Entry<String, List<String>> confusionEntry : confusionList) {
            confusionResultsStr += String.format("        %s (%d) %n", confusionEntry.getKey(), confusionEntry.getValue().size());

        }

        return confusionResultsStr;
    }

    /**
     * Formats one class as a label line followed by its TP/FP/FN counts and precision, recall and
     * F1 to three decimals.
     */
    private static String getClassEvalResultString(ClassEvaluationMatrix classMatrix) {

        String resultStr = String.format("SECTION HEADING LABEL: %s%n"
                + "%n    TP %3d  FP %3d  FN %3d  P %.3f  R %.3f  F1 %.3f %n",
                classMatrix.getClassLabel(),
                classMatrix.getTruePositive(), classMatrix.getFalsePositive(), classMatrix.getFalseNegative(),
                classMatrix.getPrecision(), classMatrix.getRecall(), classMatrix.getFMeasure());

        return resultStr;

    }

    /**
     * Returns an empty string when evaluateLabel is false, so unlabeled reports contain only the
     * corpus totals.
     */
    private static String getClassEvalResults(List<ClassEvaluationMatrix> classMatrices, boolean evaluateLabel) {
        String resultStr = "";
        if (evaluateLabel) {
            resultStr = String.format("%n%s%n", "********************************************");
            resultStr += String.format("INDIVIDUAL LABELED CLASS RESULTS: %n");
            resultStr += String.format("%s%n%n", "********************************************");
            for (ClassEvaluationMatrix classMatrix : classMatrices) {
                resultStr += String.format("%s%n", getClassEvalResultString(classMatrix));

                // Sort the FP and FN maps before adding to the string
                if (!classMatrix.getFalsePositiveHashMap().isEmpty()) {
                    // Each confusion list is printed only if its map is non-empty, which avoids
                    // empty headings.
                    resultStr += String.format("    %s%n", "Gold tags when FP");
                    resultStr += getConfusionResultString(classMatrix.getFalsePositiveHashMap(), evaluateLabel);
                }

                if (!classMatrix.getFalseNegativeHashMap().isEmpty()) {
                    resultStr += String.format("    %s%n", "System tags when FN");
                    resultStr += getConfusionResultString(classMatrix.getFalseNegativeHashMap(), evaluateLabel);
                }
                resultStr += String.format("%n%s%n%n", "--------------------------------------------");
            }
        }
        return resultStr;
    }

    /**
     * Builds the full report: corpus location, micro-averaged totals, then per-class details in
     * order of error count.
     */
    public static String getEvalResultString(EvaluationMatrix evalMatrix, boolean labeledFlag) {

        String resultStr = String.format("CORPUS LOCATION: %s%n"
                + "CLASSIFICATION RESULTS:%n"
                + "%n    TP %3d  FP %3d  FN %3d  P %.3f  R %.3f  F1 (micro) %.3f%n",
                evalMatrix.getCorpusName(),
                evalMatrix.getTruePositive(), evalMatrix.getFalsePositive(), evalMatrix.getFalseNegative(),
                evalMatrix.getMicroPrecision(), evalMatrix.getMicroRecall(), evalMatrix.getMicroFMeasure());

        // Copying the class set into a list lets it be sorted without touching the matrix's own
        // collection.
        List<ClassEvaluationMatrix> classMatrices = new ArrayList(evalMatrix.getClassEvaluationMatrixSet());
        // Sort the class matrices by descending error count (FP + FN)
        Collections.sort(classMatrices, new Comparator<ClassEvaluationMatrix>() {

            @Override
            public int compare(ClassEvaluationMatrix classEvaluationMatrixOne, ClassEvaluationMatrix classEvaluationMatrixTwo) {
                // Descending by FP plus FN, so a class with FP 3 and FN 2 (5 errors) is listed
                // before one with FP 1 and FN 1 (2 errors).
                return (classEvaluationMatrixTwo.getFalsePositive() + classEvaluationMatrixTwo.getFalseNegative())
                        - (classEvaluationMatrixOne.getFalsePositive() + classEvaluationMatrixOne.getFalseNegative());
            }

        });

        resultStr += getClassEvalResults(classMatrices, labeledFlag);

        return resultStr;
    }
}
