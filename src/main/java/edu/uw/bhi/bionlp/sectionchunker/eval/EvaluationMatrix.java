/*
 * Gathers results for one corpus: micro-level totals, plus one ClassEvaluationMatrix per label,
 * each created the first time its label is seen. Each addX call updates the per-label matrix and
 * bumps the matching total once. A label containing " & " is a combined section, and it is counted
 * again under a shared "Combined Section" class. Micro metrics come from the totals, while macro
 * metrics average the per-label metrics, with "Combined Section" counted as one of the labels.
 */
package edu.uw.bhi.bionlp.sectionchunker.eval;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Provides an Evaluation Matrix tracking true positive, false positive, and
 * false negatives at the micro and macro levels. When combined sections are
 * found a combined section class matrix is created which accumulates the values
 * of all combined sections in one class label.
 *
 */
public class EvaluationMatrix {

    private String corpusName;

    /**
     * Keyed by label, including the extra "Combined Section" entry once any combined label has
     * been recorded.
     */
    private Map<String, ClassEvaluationMatrix> classEvaluationMatrixHashMap = new HashMap<>();

    /**
     * Each event is counted once here, even when it also updates the "Combined Section" class, so
     * these totals can be lower than the sum of the per-class counts.
     */
    private int truePositive = 0;
    private int falsePositive = 0;
    private int falseNegative = 0;

    public EvaluationMatrix(String corpusName) {
        this.corpusName = corpusName;
    }

    public String getCorpusName() {
        return corpusName;
    }

    /**
     * For example, a true positive for "Plan & Assessment" adds 1 to that class, 1 to "Combined
     * Section", and only 1 to truePositive.
     */
    public void addTruePositive(String classLabel) {
        addTruePositiveClassLabel(classLabel);
        // if this is a combined section also add a "Combined Section" class
        // concept
        if (classLabel.contains(" & ")) {
            addTruePositiveClassLabel("Combined Section");
        }
        truePositive++;
    }

    /**
     * Updates only the per-class count; calling it directly leaves the micro totals unchanged.
     */
    public void addTruePositiveClassLabel(String classLabel) {
        if (classEvaluationMatrixHashMap.containsKey(classLabel)) {
            classEvaluationMatrixHashMap.get(classLabel).addTruePositive();
        } else {
            ClassEvaluationMatrix classMatrix = new ClassEvaluationMatrix(classLabel);
            classMatrix.addTruePositive();
            classEvaluationMatrixHashMap.put(classLabel, classMatrix);
        }
    }

    /**
     * The false positive is charged to the system label's class, and the gold label is recorded so
     * the text can be grouped by what it should have been.
     */
    public void addFalsePositive(String sectionText, String systemLabel, String goldLabel) {
        addFalsePositiveClass(sectionText, systemLabel, goldLabel);
        // if this is a combined section also add a "Combined Section" class
        // concept
        if (systemLabel.contains(" & ")) {
            // The combined-section test looks at the system label, because that is the class being
            // charged.
            addFalsePositiveClass(sectionText, "Combined Section", goldLabel);
        }
        falsePositive++;
    }

    public void addFalsePositiveClass(String sectionText, String systemLabel, String goldLabel) {
        if (classEvaluationMatrixHashMap.containsKey(systemLabel)) {
            classEvaluationMatrixHashMap.get(systemLabel).addFalsePositive(sectionText, goldLabel);
        } else {
            ClassEvaluationMatrix classMatrix = new ClassEvaluationMatrix(systemLabel);
            classMatrix.addFalsePositive(sectionText, goldLabel);
            classEvaluationMatrixHashMap.put(systemLabel, classMatrix);
        }
    }

    /**
     * The false negative is charged to the gold label's class, and the text is stored under the
     * system label it received instead.
     */
    public void addFalseNegative(String sectionText, String systemLabel, String goldLabel) {
        addFalseNegativeClass(sectionText, systemLabel, goldLabel);
        // if this is a combined section also add a "Combined Section" class
        // concept
        if (goldLabel.contains(" & ")) {
            // The test here is on the gold label, and "Combined Section" takes the gold label's
            // place as the class charged.
            addFalseNegativeClass(sectionText, systemLabel, "Combined Section");
        }
        falseNegative++;
    }

    public void addFalseNegativeClass(String sectionText, String systemLabel, String goldLabel) {
        if (classEvaluationMatrixHashMap.containsKey(goldLabel)) {
            classEvaluationMatrixHashMap.get(goldLabel).addFalseNegative(sectionText, systemLabel);
        } else {
            ClassEvaluationMatrix classMatrix = new ClassEvaluationMatrix(goldLabel);
            classMatrix.addFalseNegative(sectionText, systemLabel);
            classEvaluationMatrixHashMap.put(goldLabel, classMatrix);
        }
    }

    public int getTruePositive() {
        return truePositive;
    }

    public int getFalsePositive() {
        return falsePositive;
    }

    public int getFalseNegative() {
        return falseNegative;
    }

    /**
     * For example, 8 true positives and 2 false positives give 0.8; with no predictions at all it
     * returns 1.0.
     */
    public double getMicroPrecision() {
        double precision;
        if ((truePositive + falsePositive) > 0) {
            precision = (double) truePositive / (truePositive + falsePositive);
        } else {
            precision = 1.0;
        }
        return precision;
    }

    /**
     * For example, 8 true positives and 4 false negatives give about 0.667.
     */
    public double getMicroRecall() {
        double recall;
        if ((truePositive + falseNegative) > 0) {
            recall = (double) truePositive / (truePositive + falseNegative);
        } else {
            recall = 1.0;
        }
        return recall;
    }

    /**
     * The result is 2tp/(2tp+fp+fn) over the corpus totals, so 8, 2 and 4 give 16/22 ≈ 0.727.
     */
    public double getMicroFMeasure() {
        double fMeasure;
        if ((truePositive + falsePositive + falseNegative) > 0) {
            fMeasure = 2.0 * truePositive / ((2 * truePositive) + falsePositive + falseNegative);
        } else {
            fMeasure = 1.0;
        }
        return fMeasure;
    }

    /**
     * Unweighted mean over the classes, so a rare label weighs as much as a common one: class
     * precisions of 1.0 and 0.5 give 0.75. With no classes, 0.0/0 gives NaN.
     */
    public double getMacroPrecision() {
        double total = 0.0;
        Collection<ClassEvaluationMatrix> classEvaluationMatrixSet = classEvaluationMatrixHashMap.values();
        for (ClassEvaluationMatrix classEvaluationMatrix : classEvaluationMatrixSet) {
            total += classEvaluationMatrix.getPrecision();
        }
        return total / classEvaluationMatrixSet.size();
    }

    /**
     * Same averaging as the macro precision, over each class's getRecall, and it is NaN when the
     * map is empty.
     */
    public double getMacroRecall() {
        double total = 0.0;
        Collection<ClassEvaluationMatrix> classEvaluationMatrixSet = classEvaluationMatrixHashMap.values();
        for (ClassEvaluationMatrix classEvaluationMatrix : classEvaluationMatrixSet) {
            total += classEvaluationMatrix.getRecall();
        }
        return total / classEvaluationMatrixSet.size();
    }

    /**
     * This averages the per-class F-measures, which generally differs from the F-measure of the
     * macro precision and recall.
     */
    public double getMacroFMeasure() {
        double total = 0.0;
        Collection<ClassEvaluationMatrix> classEvaluationMatrixSet = classEvaluationMatrixHashMap.values();
        for (ClassEvaluationMatrix classEvaluationMatrix : classEvaluationMatrixSet) {
            total += classEvaluationMatrix.getFMeasure();
        }
        return total / classEvaluationMatrixSet.size();
    }

    /**
     * Returns a live view of the map's values, in no fixed order.
     */
    public Collection<ClassEvaluationMatrix> getClassEvaluationMatrixSet() {
        return classEvaluationMatrixHashMap.values();
    }

}
