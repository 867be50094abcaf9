package edu.uw.bhi.bionlp.sectionchunker;

import edu.uw.bhi.bionlp.sectionchunker.intervaltree.IntervalQueryTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.intervaltree.IntervalTree;

import java.util.ArrayList;
import java.util.List;

/**
 * A named document text with its annotations, kept in an interval tree over their spans.
 */
public class AnnotatedDocument {

    private String name;
    private String text = "";
    private final IntervalTree<Annotation> annotationIntervalTree = new IntervalTree<>();

    public AnnotatedDocument() {
    }

    public AnnotatedDocument(String name) {
        this.name = name;
    }

    public AnnotatedDocument(String name, String text, List<Annotation> annotationList) {
        this.name = name;
        this.text = text;
        addAnnotations(annotationList);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public IntervalTree<Annotation> getAnnotationIntervalTree() {
        return annotationIntervalTree;
    }

    public void addAnnotation(Annotation annotation) {
        annotationIntervalTree.addInterval(annotation.getStart(), annotation.getEnd(), annotation);
    }

    public void addAnnotations(List<Annotation> annotationList) {
        for (Annotation annotation : annotationList) {
            addAnnotation(annotation);
        }
    }

    /**
     * The annotations of this type in order of their start.
     */
    public List<Annotation> getAnnotationsByType(String type) {
        return filterByType(annotationIntervalTree.getAll(), type);
    }

    /**
     * The annotations of this type that overlap [start, end), or with INTERVAL those with exactly
     * that start and end.
     */
    public List<Annotation> getAnnotationsByType(int start, int end, String type, IntervalQueryTypeEnum queryType) {
        return filterByType(annotationIntervalTree.query(start, end, queryType), type);
    }

    private static List<Annotation> filterByType(List<Annotation> annotationList, String type) {
        List<Annotation> typeAnnotationList = new ArrayList<>();
        for (Annotation annotation : annotationList) {
            if (type.equals(annotation.getType())) {
                typeAnnotationList.add(annotation);
            }
        }
        return typeAnnotationList;
    }
}
