package edu.uw.bhi.bionlp.sectionchunker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A typed span [start, end) of a document's text with string features, such as a "Section"
 * annotation with the feature "category".
 */
public class Annotation {

    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Unique within the process, so every annotation written out has an Id.
     */
    private final Integer id = idCounter.incrementAndGet();
    private String type;
    private Integer start;
    private Integer end;
    private final Map<String, String> featureMap = new LinkedHashMap<>();

    public Annotation() {
    }

    public Annotation(String type, Integer start, Integer end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public void setFeature(String name, String value) {
        featureMap.put(name, value);
    }

    /**
     * Null when the annotation has no such feature.
     */
    public String getValueOfFeature(String name) {
        return featureMap.get(name);
    }

    public boolean hasFeature(String name) {
        return featureMap.containsKey(name);
    }

    /**
     * The features in the order they were first set.
     */
    public Set<Map.Entry<String, String>> getFeatureSet() {
        return featureMap.entrySet();
    }

    /**
     * The type and span with the features, e.g. "Section 0-42 {category=History}".
     */
    public String getValue() {
        return String.format("%s %d-%d %s", type, start, end, featureMap);
    }
}
