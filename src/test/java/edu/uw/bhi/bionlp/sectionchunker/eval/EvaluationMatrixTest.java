/*
 * Tests the counting and scoring in EvaluationMatrix and ClassEvaluationMatrix. The first test
 * adds counts to a corpus-level matrix. It then checks the per-class matrices that get created,
 * including the extra "Combined Section" class for labels joined with " & ", and the micro and
 * macro scores. The second test checks a single class matrix, both empty and after a known set of
 * counts.
 */
package edu.uw.bhi.bionlp.sectionchunker.eval;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EvaluationMatrixTest {

    @Test
    public void combinedLabelsCountUnderCombinedSectionToo() {
        EvaluationMatrix matrix = new EvaluationMatrix("corpus");
        matrix.addTruePositive("History & Physical");
        matrix.addTruePositive("History");
        // The false positive is charged to the second label, History & Physical, and through it to
        // Combined Section. The false negative below is charged to its third label, History, and
        // Allergies gets no class matrix of its own.
        matrix.addFalsePositive("text", "History & Physical", "History");
        matrix.addFalseNegative("text", "Allergies", "History");
        Map<String, String> counts = new HashMap<>();
        for (ClassEvaluationMatrix classMatrix : matrix.getClassEvaluationMatrixSet()) {
            counts.put(classMatrix.getClassLabel(), classMatrix.getTruePositive() + " " + classMatrix.getFalsePositive()
                    + " " + classMatrix.getFalseNegative());
        }
        assertEquals("1 1 0", counts.get("History & Physical"));
        assertEquals("1 1 0", counts.get("Combined Section"));
        assertEquals("1 0 1", counts.get("History"));
        assertEquals(3, counts.size());
        // The corpus totals count each call once, so the Combined Section copy does not double the
        // totals: TP 2, FP 1, FN 1.
        assertEquals(2, matrix.getTruePositive());
        assertEquals(1, matrix.getFalsePositive());
        assertEquals(1, matrix.getFalseNegative());
        // Micro precision is 2/(2+1) and recall is 2/(2+1). F is 2·(2/3)·(2/3)/(4/3) = 2/3,
        // written here as 4/6.
        assertEquals(2.0 / 3, matrix.getMicroPrecision(), 1e-9);
        assertEquals(2.0 / 3, matrix.getMicroRecall(), 1e-9);
        assertEquals(4.0 / 6, matrix.getMicroFMeasure(), 1e-9);
        // mean of the class precisions 0.5, 0.5 and 1.0
        assertEquals(2.0 / 3, matrix.getMacroPrecision(), 1e-9);
    }

    @Test
    public void classScoresAndEmptyCounts() {
        ClassEvaluationMatrix matrix = new ClassEvaluationMatrix("History");
        // With no counts at all, precision, recall and F all come out as 1.0 rather than 0/0.
        assertEquals(1.0, matrix.getPrecision(), 0);
        assertEquals(1.0, matrix.getRecall(), 0);
        assertEquals(1.0, matrix.getFMeasure(), 0);
        for (int i = 0; i < 3; i++) {
            matrix.addTruePositive();
        }
        matrix.addFalsePositive("a", "Plan");
        matrix.addFalseNegative("b", "Plan");
        matrix.addFalseNegative("c", "Plan");
        // Precision is 3/(3+1) = 0.75 and recall is 3/(3+2) = 0.6. F is 2·0.75·0.6/1.35 = 6/9.
        assertEquals(0.75, matrix.getPrecision(), 1e-9);
        assertEquals(0.6, matrix.getRecall(), 1e-9);
        assertEquals(6.0 / 9, matrix.getFMeasure(), 1e-9);
        // False negatives are kept per label, each with its text, so the two "Plan" misses share
        // one list.
        assertEquals(2, matrix.getFalseNegativeHashMap().get("Plan").size());
    }
}
