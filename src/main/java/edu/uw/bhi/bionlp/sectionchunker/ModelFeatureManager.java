/*
 * Turns a span of the document text, plus the labels already chosen for the spans before it, into
 * a list of "name=value" strings. The same manager is reused for every span, so setDocumentText
 * must come first: every text template reads documentText. A header template is looked up by its
 * index in HEADER_TEMPLATES, run as the line template at that index, and sees only the span up to
 * and including its first newline. Tag templates read only the previous labels. Features appear in
 * template-list order, with text features before tag features.
 */
package edu.uw.bhi.bionlp.sectionchunker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds feature vectors from the text and tag feature templates of one model. Text templates
 * look at a span of the document text, tag templates at the labels before it. Training and
 * decoding call getFeatureVector alike, so both see the same features.
 */
public class ModelFeatureManager {

    /**
     * Label reported for positions before the first span, so with one previous label "B--"
     * prevTwoTags gives "<START>|B--".
     */
    private static final String START_TAG = "<START>";

    /**
     * Line templates over the whole span, and the section templates at the same positions over the
     * span's first line, its header.
     */
    private static final List<String> LINE_TEMPLATES = Arrays.asList("isAllCaps", "isTitleCaps",
            "containsNumber", "beginsWithNumber", "numTokens", "numPreNewlines", "numPostNewlines", "firstToken",
            "secondToken", "unigram");
    /**
     * Must stay index-aligned with LINE_TEMPLATES, since addTextFeatures maps by index;
     * "numHeaderTokens" at index 4 runs as "numTokens".
     */
    private static final List<String> HEADER_TEMPLATES = Arrays.asList("isHeaderAllCaps", "isHeaderTitleCaps",
            "headerContainsNumber", "headerBeginsWithNumber", "numHeaderTokens", "numHeaderPreNewlines",
            "numHeaderPostNewlines", "firstHeaderToken", "secondHeaderToken", "headerUnigram");

    private final List<String> textFeatTemplates;
    private final List<String> tagFeatTemplates;
    /**
     * Until setDocumentText is called, any span with start above zero makes substring throw.
     */
    private String documentText = "";

    public ModelFeatureManager(List<String> textFeatTemplates, List<String> tagFeatTemplates) {
        this.textFeatTemplates = textFeatTemplates;
        this.tagFeatTemplates = tagFeatTemplates;
    }

    public List<String> getTextFeatTemplates() {
        return textFeatTemplates;
    }

    public List<String> getTagFeatTemplates() {
        return tagFeatTemplates;
    }

    /**
     * Sets the text that the offsets of later getFeatureVector calls point into.
     */
    public void setDocumentText(String documentText) {
        this.documentText = documentText;
    }

    /**
     * Features of the span [start, end) given the labels of the spans before it. A template not in
     * this manager's lists adds nothing.
     */
    public FeatureVector getFeatureVector(String docName, int id, int start, int end, int position, int total,
            List<ClassLabel> previousLabels) {
        List<String> featureNameList = new ArrayList<>();
        // Text features are added before tag features, each group in the order of its template
        // list.
        for (String template : textFeatTemplates) {
            addTextFeatures(featureNameList, template, start, end);
        }
        for (String template : tagFeatTemplates) {
            addTagFeatures(featureNameList, template, previousLabels);
        }
        // Whitespace inside docName becomes "_", so "my note.ann" with id 3 gives the single token
        // "my_note.ann_3".
        return new FeatureVector((docName + "_" + id).replaceAll("\\s", "_"), featureNameList);
    }

    private void addTextFeatures(List<String> featureNameList, String template, int start, int end) {
        String lineTemplate = template;
        int spanEnd = end;
        int headerIndex = HEADER_TEMPLATES.indexOf(template);
        // For a header template, the span is cut just after the first newline at or after start,
        // but only if that newline lies before end. For a span starting at 7 whose first newline
        // is at 26, spanEnd becomes 27. With no such newline, the whole span is used.
        if (headerIndex >= 0) {
            lineTemplate = LINE_TEMPLATES.get(headerIndex);
            int lineBreak = documentText.indexOf('\n', start);
            if (lineBreak >= 0 && lineBreak < end) {
                spanEnd = lineBreak + 1;
            }
        }
        String spanText = documentText.substring(start, spanEnd);
        String trimmedText = spanText.trim();
        // Tokens come from the trimmed text, so a blank span yields zero tokens rather than the
        // single empty token that split would return.
        String[] tokens = trimmedText.isEmpty() ? new String[0] : trimmedText.split("\\s+");
        switch (lineTemplate) {
            case "isAllCaps":
                // True only with at least one uppercase and no lowercase letter; digits and
                // punctuation are ignored. "(?s)" lets "." cross the span's trailing newline.
                featureNameList.add(template + "=" + (spanText.matches("(?s).*\\p{Lu}.*")
                        && !spanText.matches("(?s).*\\p{Ll}.*")));
                break;
            case "isTitleCaps":
                // Starts false for an empty span, then requires every token's first character to
                // be uppercase: "Past Medical History" is true, but "2" makes "HISTORY OF 2
                // FALLS:" false.
                boolean titleCapsFlag = tokens.length > 0;
                for (String token : tokens) {
                    titleCapsFlag &= Character.isUpperCase(token.charAt(0));
                }
                featureNameList.add(template + "=" + titleCapsFlag);
                break;
            case "containsNumber":
                featureNameList.add(template + "=" + spanText.matches("(?s).*\\d.*"));
                break;
            case "beginsWithNumber":
                featureNameList.add(template + "=" + (tokens.length > 0 && Character.isDigit(tokens[0].charAt(0))));
                break;
            case "numTokens":
                featureNameList.add(template + "=" + tokens.length);
                break;
            case "numPreNewlines":
                // Counts backward from the character before start and forward from spanEnd. A span
                // whose own trailing newline is included therefore does not count that newline
                // among its post newlines.
                featureNameList.add(template + "=" + countNewlines(start - 1, -1));
                break;
            case "numPostNewlines":
                featureNameList.add(template + "=" + countNewlines(spanEnd, 1));
                break;
            case "firstToken":
                // firstToken and secondToken add nothing when there are too few tokens, so vector
                // length varies.
                if (tokens.length > 0) {
                    featureNameList.add(template + "=" + tokens[0]);
                }
                break;
            case "secondToken":
                if (tokens.length > 1) {
                    featureNameList.add(template + "=" + tokens[1]);
                }
                break;
            case "unigram":
                // A repeated token adds the same feature twice, and Model.getProbabilities counts
                // it twice.
                for (String token : tokens) {
                    featureNameList.add(template + "=" + token);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the line breaks in the run of "\n" and "\r" that starts at index and goes in the
     * direction step.
     */
    private int countNewlines(int index, int step) {
        int count = 0;
        // Stops at either end of the text, so start 0 (index -1) or an index equal to the length
        // gives 0. "\r" is skipped without counting, so "\r\n\r\n" counts 2.
        for (int i = index; i >= 0 && i < documentText.length(); i += step) {
            char c = documentText.charAt(i);
            if (c == '\n') {
                count++;
            } else if (c != '\r') {
                break;
            }
        }
        return count;
    }

    private static void addTagFeatures(List<String> featureNameList, String template, List<ClassLabel> previousLabels) {
        // Callers pass only size-1 and size-2 to getTag, so a list shorter than two labels yields
        // START_TAG in the missing slots.
        int size = previousLabels.size();
        switch (template) {
            case "prevTag":
                featureNameList.add(template + "=" + getTag(previousLabels, size - 1));
                break;
            case "prevTwoTags":
                featureNameList.add(template + "=" + getTag(previousLabels, size - 2) + "|"
                        + getTag(previousLabels, size - 1));
                break;
            case "numPrevTagRepeats":
                int repeats = 0;
                // Counts how many labels at the end equal the last one: O, B--, I--, I-- gives 2.
                // The size check runs first, so an empty list gives 0 without reading index -1.
                while (repeats < size && previousLabels.get(size - 1 - repeats).getLabel()
                        .equals(previousLabels.get(size - 1).getLabel())) {
                    repeats++;
                }
                featureNameList.add(template + "=" + repeats);
                break;
            default:
                break;
        }
    }

    private static String getTag(List<ClassLabel> previousLabels, int index) {
        return index < 0 ? START_TAG : previousLabels.get(index).getLabel();
    }
}
