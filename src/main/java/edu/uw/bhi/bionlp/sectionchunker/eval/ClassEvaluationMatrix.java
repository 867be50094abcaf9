/*
 * Holds the true positive, false positive and false negative counts for one section label, and
 * derives precision, recall and F-measure from them. Each false positive or false negative also
 * stores the section's text under the other side's label. False positives are grouped by the gold
 * label the section really had. False negatives are grouped by the label the system gave it.
 * EvaluationMatrix creates and feeds these objects.
 */
package edu.uw.bhi.bionlp.sectionchunker.eval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Provides a Class Evaluation Matrix for an instance of the EvaluationMatrix.
 * Tracks true positive, false positive, and false negatives at the label level.
 * Also provides the precision, recall, and fmeasure values for the evaluation.
 *
 */
public class ClassEvaluationMatrix {

    private String classLabel;

    private int truePositive = 0;
    private int falsePositive = 0;
    private int falseNegative = 0;

    /**
     * Each list keeps texts in call order and keeps duplicates, so the list sizes always add up to
     * falsePositive.
     */
    private Map<String, List<String>> falsePositiveHashMap = new HashMap<>();
    /**
     * Keyed by the system label the missed section received; the list sizes add up to
     * falseNegative.
     */
    private Map<String, List<String>> falseNegativeHashMap = new HashMap<>();

    public ClassEvaluationMatrix(String classLabel) {
        this.classLabel = classLabel;
    }

    public String getClassLabel() {
        return classLabel;
    }

    public void addTruePositive() {
        truePositive++;
    }

    public void addFalsePositive(String sectionText, String goldLabel) {
        if (falsePositiveHashMap.containsKey(goldLabel)) {
            falsePositiveHashMap.get(goldLabel).add(sectionText);
        } else {
            List<String> sectionTextList = new ArrayList<>();
            sectionTextList.add(sectionText);
            falsePositiveHashMap.put(goldLabel, sectionTextList);
        }
        falsePositive++;
    }

    public void addFalseNegative(String sectionText, String systemLabel) {
        if (falseNegativeHashMap.containsKey(systemLabel)) {
            falseNegativeHashMap.get(systemLabel).add(sectionText);
        } else {
            List<String> sectionTextList = new ArrayList<>();
            sectionTextList.add(sectionText);
            falseNegativeHashMap.put(systemLabel, sectionTextList);
        }
        falseNegative++;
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
     * For example, tp=3 and fp=1 give 0.75. With no predictions for the label, the result is 1.0
     * instead of a division by zero.
     */
    public double getPrecision() {
        double precision;
        if ((truePositive + falsePositive) > 0) {
            precision = (double) truePositive / (truePositive + falsePositive);
        } else {
            precision = 1.0;
        }
        return precision;
    }

    /**
     * For example, tp=3 and fn=2 give 0.6; a label that never appears in gold and has no true
     * positives scores 1.0.
     */
    public double getRecall() {
        double recall;
        if ((truePositive + falseNegative) > 0) {
            recall = (double) truePositive / (truePositive + falseNegative);
        } else {
            recall = 1.0;
        }
        return recall;
    }

    /**
     * Uses 2tp/(2tp+fp+fn), which equals the harmonic mean of precision and recall: tp=3, fp=1,
     * fn=2 give 6/9 ≈ 0.667. The result is 1.0 only when all three counts are zero.
     */
    public double getFMeasure() {
        double fMeasure;
        if ((truePositive + falsePositive + falseNegative) > 0) {
            fMeasure = 2.0 * truePositive / ((2 * truePositive) + falsePositive + falseNegative);
        } else {
            fMeasure = 1.0;
        }
        return fMeasure;
    }

    /**
     * Returns the live map, so changes made by the caller change this matrix.
     */
    public Map<String, List<String>> getFalsePositiveHashMap() {
        return falsePositiveHashMap;
    }

    public Map<String, List<String>> getFalseNegativeHashMap() {
        return falseNegativeHashMap;
    }

}
