/*
 * Checks the exact feature strings ModelFeatureManager produces over one short text: line
 * templates on a header line, header templates on a longer span, tag templates on several label
 * histories, and the vector id. Each call builds a fresh manager and sets the text first, as
 * getFeatureVector needs.
 */
package edu.uw.bhi.bionlp.sectionchunker;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ModelFeatureManagerTest {

    /**
     * "HISTORY OF 2 FALLS:" runs from 7 to 25 with its newline at 26, and two newlines come before
     * and after it.
     */
    private static final String TEXT = "Intro\n\nHISTORY OF 2 FALLS:\n\n\nPast Medical History\n";
    /**
     * [7, 27) covers the line plus its newline, so numPostNewlines starts at 27 and counts only
     * the two blank lines.
     */
    private static final int LINE_START = 7;
    private static final int LINE_END = 27;

    private static List<String> features(List<String> textTemplates, List<String> tagTemplates, int start, int end,
            List<ClassLabel> previousLabels) {
        ModelFeatureManager manager = new ModelFeatureManager(textTemplates, tagTemplates);
        manager.setDocumentText(TEXT);
        return manager.getFeatureVector("note", 0, start, end, 0, 1, previousLabels).getFeatureNameList();
    }

    /**
     * Expected in template order, with "FALLS:" kept whole because tokens split only on
     * whitespace.
     */
    private static final List<String> LINE_FEATURES = Arrays.asList("isAllCaps=true", "isTitleCaps=false",
            "containsNumber=true", "beginsWithNumber=false", "numTokens=4", "numPreNewlines=2", "numPostNewlines=2",
            "firstToken=HISTORY", "secondToken=OF", "unigram=HISTORY", "unigram=OF", "unigram=2", "unigram=FALLS:");

    @Test
    public void textTemplatesDescribeTheLine() {
        List<String> lineTemplates = Arrays.asList("isAllCaps", "isTitleCaps", "containsNumber", "beginsWithNumber",
                "numTokens", "numPreNewlines", "numPostNewlines", "firstToken", "secondToken", "unigram", "unknown");
        assertEquals(LINE_FEATURES, features(lineTemplates, Collections.emptyList(), LINE_START, LINE_END,
                Collections.emptyList()));
        // The last line gives numPostNewlines=0 because its span ends at the text length.
        assertEquals(Arrays.asList("isAllCaps=false", "isTitleCaps=true", "numPostNewlines=0"),
                features(Arrays.asList("isAllCaps", "isTitleCaps", "numPostNewlines"), Collections.emptyList(),
                        TEXT.indexOf("Past"), TEXT.length(), Collections.emptyList()));
    }

    @Test
    public void sectionTemplatesDescribeTheHeaderLine() {
        List<String> headerTemplates = Arrays.asList("isHeaderAllCaps", "isHeaderTitleCaps", "headerContainsNumber",
                "headerBeginsWithNumber", "numHeaderTokens", "numHeaderPreNewlines", "numHeaderPostNewlines",
                "firstHeaderToken", "secondHeaderToken", "headerUnigram");
        List<String> expected = Arrays.asList("isHeaderAllCaps=true", "isHeaderTitleCaps=false",
                "headerContainsNumber=true", "headerBeginsWithNumber=false", "numHeaderTokens=4",
                "numHeaderPreNewlines=2", "numHeaderPostNewlines=2", "firstHeaderToken=HISTORY",
                "secondHeaderToken=OF", "headerUnigram=HISTORY", "headerUnigram=OF", "headerUnigram=2",
                "headerUnigram=FALLS:");
        // The span runs to the end of the text, but header templates stop at the first newline, so
        // the values match the line features for [7, 27).
        assertEquals(expected, features(headerTemplates, Collections.emptyList(), LINE_START, TEXT.length(),
                Collections.emptyList()));
    }

    @Test
    public void tagTemplatesDescribeThePreviousLabels() {
        List<String> tagTemplates = Arrays.asList("prevTag", "prevTwoTags", "numPrevTagRepeats");
        List<ClassLabel> labels = Arrays.asList(new ClassLabel("O"), new ClassLabel("B--"), new ClassLabel("I--"),
                new ClassLabel("I--"));
        assertEquals(Arrays.asList("prevTag=I--", "prevTwoTags=I--|I--", "numPrevTagRepeats=2"),
                features(Collections.emptyList(), tagTemplates, LINE_START, LINE_END, labels));
        // With no previous labels, both tag slots read "<START>" and the repeat count is 0.
        assertEquals(Arrays.asList("prevTag=<START>", "prevTwoTags=<START>|<START>", "numPrevTagRepeats=0"),
                features(Collections.emptyList(), tagTemplates, LINE_START, LINE_END, Collections.emptyList()));
    }

    @Test
    public void vectorIdIsOneToken() {
        ModelFeatureManager manager = new ModelFeatureManager(Collections.emptyList(), Collections.emptyList());
        manager.setDocumentText(TEXT);
        assertEquals("my_note.ann_3", manager.getFeatureVector("my note.ann", 3, 0, 6, 3, 4,
                Collections.emptyList()).getId());
    }
}
