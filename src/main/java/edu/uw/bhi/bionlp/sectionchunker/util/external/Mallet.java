/*
 * Drives the MALLET command-line tools, each launched as a separate JVM on the current classpath,
 * and writes and reads the plain-text files passed between them. The file names link the steps:
 * writeMaxEntTrainingFile writes the training text, createMalletVectors turns it into vectors,
 * pruneMalletVectors can shrink them, trainMalletClassifier builds a MaxEnt model, and
 * printMalletClassifier dumps that model as text for readMaxEntModel to parse into a Model. Each
 * launcher returns the started Process without waiting for it, so the caller must drain its output
 * and wait for it to finish.
 */
package edu.uw.bhi.bionlp.sectionchunker.util.external;

import edu.uw.bhi.bionlp.sectionchunker.FeatureVector;
import edu.uw.bhi.bionlp.sectionchunker.maxent.Model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mallet {

    private static final Logger LOGGER = Logger.getLogger(Mallet.class.getName());
    
    /**
     * The token regex splits on whitespace, so each feature name written by
     * writeMaxEntTrainingFile stays one token, and preserve-case keeps names that differ only in
     * case as separate features.
     */
    public static Process createMalletVectors(String featureFileName, String malletVectorFileName)
            throws IOException {

        List<String> command = new ArrayList<>();

        command.add("java");
        command.add("-Xmx1G");
        command.add("-ea");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-classpath");
        // The child JVM gets the parent's classpath, so the MALLET classes must be on the
        // classpath of the running program.
        command.add(System.getProperty("java.class.path"));
        command.add("cc.mallet.classify.tui.Csv2Vectors");
        command.add("--token-regex");
        command.add("[^\\p{Space}]+");
        command.add("--preserve-case");
        command.add("TRUE");
        command.add("--input");
        command.add(featureFileName);
        command.add("--output");
        command.add(malletVectorFileName);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Stderr is merged into stdout so that a single reader, such as printProcessOutputToLog,
        // drains both streams.
        pb.redirectErrorStream(true);        
        LOGGER.log(Level.INFO, 
                String.format("Creating feature vector with Mallet using Csv2Vectors for file: %s", 
                        featureFileName));
        return pb.start();
    }
    
    /**
     * MALLET keeps the featureCutoff features with the highest information gain; with a cutoff of
     * 500, only 500 features remain in the output file.
     */
    public static Process pruneMalletVectors(String malletVectorFileName, int featureCutoff, String prunedMalletVectorFileName)
            throws IOException {

        List<String> command = new ArrayList<>();

        command.add("java");
        command.add("-Xmx1G");
        command.add("-ea");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add("cc.mallet.classify.tui.Vectors2Vectors");
        command.add("--prune-infogain");
        command.add(Integer.toString(featureCutoff));
        command.add("--input");
        command.add(malletVectorFileName);
        command.add("--output");
        command.add(prunedMalletVectorFileName);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * Trains a MaxEnt classifier on the vector file and writes the serialized classifier to
     * malletModelFileName, the input for printMalletClassifier.
     */
    public static Process trainMalletClassifier(String malletVectorFileName, String malletModelFileName)
            throws IOException {
        List<String> command = new ArrayList<>();

        command.add("java");
        command.add("-Xmx1G");
        command.add("-ea");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add("cc.mallet.classify.tui.Vectors2Classify");
        command.add("--trainer");
        command.add("MaxEnt");
        command.add("--input");
        command.add(malletVectorFileName);
        command.add("--output-classifier");
        command.add(malletModelFileName);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    public static Process printMalletClassifier(String malletModelFileName)
            throws IOException {
        List<String> command = new ArrayList<>();

        command.add("java");
        command.add("-Xmx1G");
        command.add("-ea");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add("cc.mallet.classify.tui.Classifier2Info");
        command.add("--classifier");
        command.add(malletModelFileName);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Stderr is kept out of the model text that printProcessOutput writes.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        return pb.start();
    }
    
    /**
     * Blocks until the process closes its output stream, logging one line at a time; it does not
     * check the exit code.
     */
    public static void printProcessOutputToLog(Process p, Logger logger) throws IOException {        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.log(Level.INFO, line);
            }
        }
    }

    /**
     * Creates or truncates outFileName and ends each copied line with the platform line separator;
     * the writer is closed in the finally block even if reading fails.
     */
    public static void printProcessOutput(Process p, String outFileName) throws IOException {
        BufferedWriter bw = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            bw = new BufferedWriter(new FileWriter(new File(outFileName)));
            String line = null;
            while ((line = br.readLine()) != null) {
                bw.write(String.format("%s%n", line));
            }
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Writes one line per vector as id, label and space-separated feature names, the name, label
     * and data layout that Csv2Vectors reads. For example, label "past history" with features a
     * and b gives "7 past*||*history a b".
     */
    public static void writeMaxEntTrainingFile(List<FeatureVector> featureVectors, String fileName) throws IOException {
        try (PrintWriter pw = new PrintWriter(fileName)) {
            for (FeatureVector featureVector : featureVectors) {
                // spaces in labels are encoded so the label stays a single token
                String labelStr = featureVector.getLabel().getLabel().replaceAll(" ", "*||*");
                StringBuilder featureStringBuilder = new StringBuilder();
                for (String featureName : featureVector.getFeatureNameList()) {
                    featureStringBuilder.append(featureName).append(" ");
                }
                // trim drops the trailing space left by the loop; with no features the line still
                // ends in a space after the label.
                pw.println(String.format("%s %s %s", featureVector.getId(), labelStr, featureStringBuilder.toString().trim()));
            }
        }
    }

    /**
     * Flattens the per-instance lists in order, so output lines follow instance order, then vector
     * order within each instance.
     */
    public static void writeMaxEntTrainingFileForInstances(List<List<FeatureVector>> featVectorsForInstances, String fileName) throws IOException {
        List<FeatureVector> featureVectors = new ArrayList<>();
        for (List<FeatureVector> featVectorForInstance : featVectorsForInstances) {
            featureVectors.addAll(featVectorForInstance);
        }
        writeMaxEntTrainingFile(featureVectors, fileName);
    }

    /**
     * Parses Classifier2Info text, where a "FEATURES FOR CLASS x" line sets the current class and
     * every other line is read as a feature followed by a weight for that class.
     */
    public static Model readMaxEntModel(String modelFileName) throws IOException {
        Model model = new Model();

        Pattern clsP = Pattern.compile("FEATURES FOR CLASS (.+)");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(modelFileName));
            String line = null;
            // Weight lines that come before the first class header are stored under the empty
            // class name.
            String cls = "";
            while ((line = br.readLine()) != null) {
                Matcher clsM = clsP.matcher(line);
                if (clsM.matches()) {
                    // Reverses the label encoding from writeMaxEntTrainingFile, so
                    // "past*||*history" becomes "past history" again.
                    cls = clsM.group(1).replaceAll("\\*\\|\\|\\*", " ");
                } else {
                    line = line.trim();
                    // Splitting on a single space assumes exactly one space between feature and
                    // weight once the line is trimmed; the first two tokens are used.
                    String[] tokens = line.split(" ");
                    String feat = tokens[0];
                    String weight = tokens[1];
                    // The "<default>" entry is the class's bias weight, so "<default> 0.52" calls
                    // setClassWeight(cls, 0.52).
                    if (feat.equals("<default>")) {
                        model.setClassWeight(cls, Double.parseDouble(weight));
                    } else {
                        model.setWeight(cls, feat, Double.parseDouble(weight));
                    }
                }
            }
        } finally {
            if (br != null) {
                // An error while closing the reader is ignored, so a model that has already been
                // parsed is still returned.
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return model;
    }
}
