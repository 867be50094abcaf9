/*
 * Tests the Annotator helpers that cut a note into lines, tag each line with BIO section labels
 * and join the tagged lines into Section spans. A shared sample note has text before any header,
 * one line with two headers, and a subsection header. This sample shows how header types are
 * combined into one label and how section ends depend on subsection headers.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import static org.junit.Assert.assertEquals;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnnotatorTest {

    /**
     * Formats each annotation as "start-end", followed by the given feature's value when a feature
     * is named, so a whole list can be compared as one string.
     */
    private static String spans(List<Annotation> annotations, String feature) {
        List<String> spans = new ArrayList<>();
        for (Annotation annotation : annotations) {
            spans.add(annotation.getStart() + "-" + annotation.getEnd()
                    + (feature == null ? "" : " " + annotation.getValueOfFeature(feature)));
        }
        return String.join(", ", spans);
    }

    @Test
    public void linesKeepTheirBreakAndSkipBlankLines() {
        // In "ab\r\n\ncd", "ab\r\n" is 0-4, the blank "\n" is 4-5, and "cd" is 5-7 with no break.
        // Passing true drops the blank line, and a line's end includes its break.
        assertEquals("0-4, 5-7", spans(Annotator.annotateLines("ab\r\n\ncd", true), null));
        assertEquals("0-4, 4-5, 5-7", spans(Annotator.annotateLines("ab\r\n\ncd", false), null));
        // A lone "\r" does not end a line here, so "a\rb\n" is a single line, 0-4.
        assertEquals("0-4", spans(Annotator.annotateLines("a\rb\n", true), null));
    }

    /**
     * "Intro" before any header, a line with two headers, whose History header takes in the line
     * break, a body line, a subsection header and its body line.
     */
    private static AnnotatedDocument document() {
        // Line offsets: "Intro\n" 0-6, "SERVICE AND HISTORY:\n" 6-27, "abc\n" 27-31, "Wound:\n"
        // 31-38 and "def\n" 38-42.
        String text = "Intro\nSERVICE AND HISTORY:\nabc\nWound:\ndef\n";
        AnnotatedDocument document = new AnnotatedDocument("note", text, new ArrayList<>());
        document.addAnnotation(header(text, "SERVICE", "Service"));
        Annotation history = header(text, "HISTORY:\n", "History");
        document.addAnnotation(history);
        document.addAnnotation(header(text, "Wound:", "Subsection"));
        return document;
    }

    private static Annotation header(String text, String headerText, String type) {
        Annotation header = new Annotation("Section Header", text.indexOf(headerText),
                text.indexOf(headerText) + headerText.length());
        header.setFeature("type", type);
        return header;
    }

    @Test
    public void bioLabelsCombineHeadersAndContinueOverSubsections() {
        AnnotatedDocument labeled = document();
        Annotator.addBioAnnotations(labeled, true, false);
        assertEquals("0-6 O, 6-27 B--History & Service, 27-31 I--History & Service, 31-38 I--History & Service,"
                + " 38-42 I--History & Service", spans(labeled.getAnnotationsByType("SectionBIO"), "category"));
        assertEquals("6-42 History & Service", spans(Annotator.bioToSection(labeled).getAnnotationsByType("Section"),
                "category"));

        AnnotatedDocument unlabeled = document();
        Annotator.addBioAnnotations(unlabeled, false, false);
        assertEquals("0-6 O, 6-27 B--, 27-31 I--, 31-38 I--, 38-42 I--",
                spans(unlabeled.getAnnotationsByType("SectionBIO"), "category"));
    }

    @Test
    public void sectionsEndBeforeSubsectionHeaders() {
        AnnotatedDocument document = document();
        // Unlike the BIO route, addSectionAnnotations ends the section at 31, where the Wound:
        // subsection header begins.
        Annotator.addSectionAnnotations(document);
        assertEquals("6-31 History & Service", spans(document.getAnnotationsByType("Section"), "category"));
    }

    @Test
    public void bioToSectionJoinsMatchingInsideLines() {
        List<Annotation> bio = new ArrayList<>();
        // Each label covers two characters, so index i spans 2i to 2i+2. B--X and I--X join into
        // 2-6. I--Y has a different label and opens its own span, 6-8. I--X right after O is
        // dropped. "B--" with "I--" gives an unlabeled 12-16.
        List<String> labels = Arrays.asList("O", "B--X", "I--X", "I--Y", "O", "I--X", "B--", "I--");
        for (int i = 0; i < labels.size(); i++) {
            Annotation line = new Annotation("SectionBIO", 2 * i, 2 * i + 2);
            line.setFeature("category", labels.get(i));
            bio.add(line);
        }
        AnnotatedDocument sections = Annotator.bioToSection(new AnnotatedDocument("note", "", bio));
        assertEquals("2-6 X, 6-8 Y, 12-16 ", spans(sections.getAnnotationsByType("Section"), "category"));
    }
}
