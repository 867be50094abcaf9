/*
 * Checks that type lookups come back sorted by start and then end, even for annotations added
 * after an explicit build. Also checks that span queries keep overlap and exact-match rules apart.
 */
package edu.uw.bhi.bionlp.sectionchunker;

import static org.junit.Assert.assertEquals;

import edu.uw.bhi.bionlp.sectionchunker.intervaltree.IntervalQueryTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnnotatedDocumentTest {

    /**
     * Encodes each span as start*100+end, so [2, 7) reads 207 and [0, 5) reads 5; codes stay
     * distinct only while ends stay below 100.
     */
    private static List<Integer> ids(List<Annotation> annotations) {
        List<Integer> ids = new ArrayList<>();
        for (Annotation annotation : annotations) {
            ids.add(annotation.getStart() * 100 + annotation.getEnd());
        }
        return ids;
    }

    @Test
    public void queriesByTypeAndSpan() {
        AnnotatedDocument document = new AnnotatedDocument("note", "0123456789", new ArrayList<>());
        document.addAnnotation(new Annotation("Section", 5, 9));
        document.addAnnotation(new Annotation("Section", 0, 5));
        // A null type never matches, since filterByType calls equals on the queried type.
        document.addAnnotation(new Annotation(null, 0, 9));
        document.getAnnotationIntervalTree().build();
        // Adding after build clears the built flag, so the next query re-sorts and 207 lands
        // between 5 and 509.
        document.addAnnotations(Arrays.asList(new Annotation("Section", 2, 7), new Annotation("Line", 0, 5)));

        assertEquals(Arrays.asList(5, 207, 509), ids(document.getAnnotationsByType("Section")));
        // [0, 5) ends where [5, 7) starts, so it does not overlap it
        assertEquals(Arrays.asList(207, 509), ids(document.getAnnotationsByType(5, 7, "Section", null)));
        assertEquals(Arrays.asList(5), ids(document.getAnnotationsByType(0, 5, "Section", IntervalQueryTypeEnum.INTERVAL)));
        assertEquals(Arrays.asList(), ids(document.getAnnotationsByType(0, 4, "Section", IntervalQueryTypeEnum.INTERVAL)));
    }
}
