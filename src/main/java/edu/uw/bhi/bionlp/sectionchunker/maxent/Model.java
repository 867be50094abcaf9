package edu.uw.bhi.bionlp.sectionchunker.maxent;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A maximum entropy model as Mallet's Classifier2Info prints it: a bias per class and a weight per
 * class and feature.
 */
public class Model {

    private final Map<String, Double> classWeightMap = new LinkedHashMap<>();
    private final Map<String, Map<String, Double>> featureWeightMap = new HashMap<>();

    public void setClassWeight(String cls, double weight) {
        classWeightMap.put(cls, weight);
    }

    public void setWeight(String cls, String feature, double weight) {
        classWeightMap.putIfAbsent(cls, 0.0);
        featureWeightMap.computeIfAbsent(cls, c -> new HashMap<>()).put(feature, weight);
    }

    /**
     * The probability of each class: the softmax over the classes of the bias plus the weights of
     * the features present. A feature listed twice counts twice, and one the model lacks adds
     * nothing.
     */
    public Map<String, Double> getProbabilities(List<String> featureNameList) {
        Map<String, Double> scoreMap = new LinkedHashMap<>();
        double maxScore = Double.NEGATIVE_INFINITY;
        for (Map.Entry<String, Double> classWeightEntry : classWeightMap.entrySet()) {
            Map<String, Double> weightMap = featureWeightMap.getOrDefault(classWeightEntry.getKey(), Collections.emptyMap());
            double score = classWeightEntry.getValue();
            for (String featureName : featureNameList) {
                score += weightMap.getOrDefault(featureName, 0.0);
            }
            scoreMap.put(classWeightEntry.getKey(), score);
            maxScore = Math.max(maxScore, score);
        }
        double total = 0.0;
        for (Map.Entry<String, Double> scoreEntry : scoreMap.entrySet()) {
            scoreEntry.setValue(Math.exp(scoreEntry.getValue() - maxScore));
            total += scoreEntry.getValue();
        }
        for (Map.Entry<String, Double> scoreEntry : scoreMap.entrySet()) {
            scoreEntry.setValue(scoreEntry.getValue() / total);
        }
        return scoreMap;
    }
}
