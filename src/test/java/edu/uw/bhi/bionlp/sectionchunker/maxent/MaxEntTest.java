package edu.uw.bhi.bionlp.sectionchunker.maxent;

import static org.junit.Assert.assertEquals;

import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ClassLabel;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MaxEntTest {

    @Test
    public void probabilitiesAreTheSoftmaxOfBiasAndWeights() {
        Model model = new Model();
        model.setClassWeight("A", 1.0);
        model.setClassWeight("B", 0.0);
        model.setWeight("B", "f", 0.5);
        // f counts twice, g is unknown: A scores 1, B scores 1
        Map<String, Double> probabilities = model.getProbabilities(Arrays.asList("f", "g", "f"));
        assertEquals(0.5, probabilities.get("A"), 1e-9);
        assertEquals(0.5, probabilities.get("B"), 1e-9);
        probabilities = model.getProbabilities(Collections.emptyList());
        assertEquals(Math.exp(1) / (Math.exp(1) + 1), probabilities.get("A"), 1e-9);
    }

    /**
     * At the first span A is likelier (0.60) than B, but after B the second span is B with 0.99,
     * so B B (0.40) beats A A and A B (0.30 each).
     */
    private static String search(BeamSearch beamSearch) {
        Model model = new Model();
        model.setClassWeight("A", 0.0);
        model.setClassWeight("B", 0.0);
        model.setWeight("A", "prevTag=<START>", 0.4);
        model.setWeight("B", "prevTag=B", 5.0);
        ModelFeatureManager manager = new ModelFeatureManager(Collections.emptyList(), Arrays.asList("prevTag"));
        manager.setDocumentText("x\ny\n");
        List<Annotation> spans = Arrays.asList(new Annotation("Line", 0, 2), new Annotation("Line", 2, 4));
        List<String> labels = new ArrayList<>();
        for (ClassLabel label : beamSearch.search("note", spans, manager, model)) {
            labels.add(label.getLabel());
        }
        return String.join(" ", labels);
    }

    @Test
    public void beamFindsTheBestSequence() {
        assertEquals("B B", search(new BeamSearch(2, 15, 7)));
        // one path kept, one label tried per path, or a beam narrower than log 0.6 - log 0.4
        assertEquals("A A", search(new BeamSearch(2, 1, 7)));
        assertEquals("A A", search(new BeamSearch(2, 15, 1)));
        assertEquals("A A", search(new BeamSearch(0, 15, 7)));
    }
}
