/*
 * Turns a document's annotations into labeled feature vectors, one per annotation in the order
 * they are returned. Both methods first give the document text to the ModelFeatureManager. They
 * then ask it for a vector for each annotation span, passing its position, the total count and the
 * labels of all earlier annotations, and attach the annotation's own encoded category as the
 * label. extractBIOFeatures works on SectionBIO annotations; extractSectionFeatures works on
 * Section annotations and maps an empty category to "NONE".
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ClassLabel;
import edu.uw.bhi.bionlp.sectionchunker.FeatureVector;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class to extract features from annotations
 *
 */
public class FeatureExtractor {

    private static final Logger LOGGER = Logger.getLogger(FeatureExtractor.class.getName());

    /**
     * Extract the features from the SectionBIO annotations of the input
     * {@link AnnotatedDocument}.
     *
     * @param annotatedDocument {@link AnnotatedDocument}
     * @param featManager {@link ModelFeatureManager} object
     * @return List of {@link FeatureVector}
     */
    public static List<FeatureVector> extractBIOFeatures(AnnotatedDocument annotatedDocument, ModelFeatureManager featManager) {

        // The text is set before any getFeatureVector call, so spans are read against this
        // document rather than one set earlier.
        featManager.setDocumentText(annotatedDocument.getText());
        // This list grows inside the loop; when annotation i is processed it holds the labels of
        // annotations 0 to i-1.
        ArrayList<ClassLabel> previousLabelList = new ArrayList<>();

        List<Annotation> bioAnnotationList = annotatedDocument.getAnnotationsByType("SectionBIO");
        List<FeatureVector> featureVectorList = new ArrayList<>();
        int total = bioAnnotationList.size();
        int count = 0;
        for (Annotation bioAnnotation : bioAnnotationList) {
            String labelStr = bioAnnotation.getValueOfFeature("category");
            // " & " must be encoded before single spaces, or its spaces would become "_:S:_". For
            // example, "History & Physical" gives "History_:&:_Physical" and "Chief Complaint"
            // gives "Chief_:S:_Complaint".
            labelStr = labelStr.replace(" & ", "_:&:_");
            labelStr = labelStr.replace(" ", "_:S:_");
            ClassLabel classLabel = new ClassLabel(labelStr);
            int start = bioAnnotation.getStart();
            int end = bioAnnotation.getEnd();
            // The running index is passed in two argument positions, together with the total
            // annotation count.
            FeatureVector featureVector = featManager.getFeatureVector(annotatedDocument.getName(), count, start, end, count, total, previousLabelList);
            featureVector.setLabel(classLabel);
            featureVectorList.add(featureVector);
            // The label is added only after this vector is built, so a vector never sees its own
            // label among the previous ones.
            previousLabelList.add(classLabel);
            count++;
        }
        return featureVectorList;
    }

    /**
     * Extract the features from the Section annotations of the input
     * {@link AnnotatedDocument}.
     *
     * @param annotatedDocument {@link AnnotatedDocument}
     * @param featManager {@link ModelFeatureManager} object
     * @return List of {@link FeatureVector}
     */
    public static List<FeatureVector> extractSectionFeatures (AnnotatedDocument annotatedDocument, ModelFeatureManager featManager) {
        
        String docName = annotatedDocument.getName();
        String docText = annotatedDocument.getText();
        
        featManager.setDocumentText(docText);
        ArrayList<ClassLabel> previousLabelList = new ArrayList<>();
        
        List<Annotation> annotationList = annotatedDocument.getAnnotationsByType("Section");
        List<FeatureVector> featureVectorList = new ArrayList<>();
        int total = annotationList.size();
        int count = 0;
        for (Annotation ann : annotationList) {
            String labelStr = ann.getValueOfFeature("category");
            labelStr = labelStr.replace(" & ", "_:&:_");
            // Same encoding and order as in extractBIOFeatures, so labels from both methods share
            // one format.
            labelStr = labelStr.replace(" ", "_:S:_");
            
            // An empty category becomes "NONE" here, while the BIO method keeps an empty label as
            // it is.
            if (labelStr.length() == 0) {
                labelStr = "NONE";
            }
            
            ClassLabel classLabel = new ClassLabel(labelStr);
            int start = ann.getStart();
            int end = ann.getEnd();
            FeatureVector featureVector = featManager.getFeatureVector(docName, count, start, end, count, total, previousLabelList);
            featureVector.setLabel(classLabel);
            featureVectorList.add(featureVector);
            previousLabelList.add(classLabel);
            count++;
        }
        return featureVectorList;
    }
}
