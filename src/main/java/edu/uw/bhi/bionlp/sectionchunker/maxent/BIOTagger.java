package edu.uw.bhi.bionlp.sectionchunker.maxent;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ClassLabel;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.util.Annotator;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags each non-blank line of a text B--, I-- or O with the BIO model.
 */
public class BIOTagger {

    /**
     * Returns a document over the text holding one SectionBIO annotation per non-blank line, its
     * "category" the label of the best path.
     */
    public static AnnotatedDocument runTaggerOnAnnotatedDocumentText(String text, String name,
            ModelFeatureManager featureManager, Model model, BeamSearch beamSearch) {
        // Lines are split as Annotator.addBioAnnotations splits them in training.
        List<Annotation> lineAnnotationList = Annotator.annotateLines(text, true);
        featureManager.setDocumentText(text);
        List<ClassLabel> labelList = beamSearch.search(name, lineAnnotationList, featureManager, model);
        List<Annotation> bioAnnotationList = new ArrayList<>();
        for (int i = 0; i < lineAnnotationList.size(); i++) {
            Annotation bioAnnotation = new Annotation("SectionBIO", lineAnnotationList.get(i).getStart(),
                    lineAnnotationList.get(i).getEnd());
            bioAnnotation.setFeature("category", labelList.get(i).getLabel());
            bioAnnotationList.add(bioAnnotation);
        }
        return new AnnotatedDocument(name, text, bioAnnotationList);
    }
}
