package edu.uw.bhi.bionlp.sectionchunker;

/**
 * The class of a feature vector, such as "B--" or "Past_:S:_Medical_:S:_History".
 */
public class ClassLabel {

    private final String label;

    public ClassLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
