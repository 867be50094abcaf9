package edu.uw.bhi.bionlp.sectionchunker;

import java.util.List;

/**
 * The features of one line or section, each one token "name=value", with its class label.
 */
public class FeatureVector {

    private final String id;
    private final List<String> featureNameList;
    private ClassLabel label;

    /**
     * @param id one token, the instance name in Mallet's training file
     * @param featureNameList feature names without whitespace
     */
    public FeatureVector(String id, List<String> featureNameList) {
        this.id = id;
        this.featureNameList = featureNameList;
    }

    public String getId() {
        return id;
    }

    public ClassLabel getLabel() {
        return label;
    }

    public void setLabel(ClassLabel label) {
        this.label = label;
    }

    public List<String> getFeatureNameList() {
        return featureNameList;
    }
}
