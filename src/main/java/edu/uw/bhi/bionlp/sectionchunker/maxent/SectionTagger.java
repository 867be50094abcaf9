package edu.uw.bhi.bionlp.sectionchunker.maxent;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ClassLabel;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;

import java.util.List;

/**
 * Labels each section of a document with the section model.
 */
public class SectionTagger {

    /**
     * Sets the "category" of each Section annotation to the label of the best path, turned back
     * from the form FeatureExtractor gives it: "_:&:_" to " & ", "_:S:_" to a space, "NONE" to
     * empty.
     */
    public static AnnotatedDocument runTaggerOnAnnotatedDocument(AnnotatedDocument document,
            ModelFeatureManager featureManager, Model model, BeamSearch beamSearch) {
        List<Annotation> sectionAnnotationList = document.getAnnotationsByType("Section");
        featureManager.setDocumentText(document.getText());
        List<ClassLabel> labelList = beamSearch.search(document.getName(), sectionAnnotationList, featureManager, model);
        for (int i = 0; i < sectionAnnotationList.size(); i++) {
            String labelStr = labelList.get(i).getLabel().replace("_:&:_", " & ").replace("_:S:_", " ");
            if (labelStr.equals("NONE")) {
                labelStr = "";
            }
            sectionAnnotationList.get(i).setFeature("category", labelStr);
        }
        return document;
    }
}
