/*
 * Converts document text and section header annotations into line-level BIO labels and section
 * spans. `annotateLines` splits text into line spans that include their line break; the other
 * three methods all work on lines or on BIO labels derived from them. `addBioAnnotations` labels
 * each non-blank line `B--`, `I--` or `O` from the header annotations on it, while
 * `addSectionAnnotations` builds section spans straight from the headers. `bioToSection` rebuilds
 * section spans from existing `SectionBIO` labels. The two header-driven methods merge both
 * attending header types into `Attending` and join several types on one line, sorted, with `" &
 * "`. `sectionDistMap` and `totalSections` are static counters that grow with every call to
 * `addBioAnnotations` and are never reset in this class.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.stanford.nlp.util.StringUtils;
import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Annotator {

	private static final Logger LOGGER = Logger.getLogger(Annotator.class.getName());
        /**
         * Counts of section-beginning labels per category, accumulated over all documents
         * processed in this process.
         */
        static private Map<String, Integer> sectionDistMap = new HashMap<>();
        static private int totalSections = 0;
	/**
	 * Maps readable section names to their underscore forms; the double-brace initializer creates
	 * an anonymous `HashMap` subclass.
	 */
	private static final Map<String, String> sectionTypeDictionaryHashMap = new HashMap<String, String>() {
		{
			put("Admit Date", "Admit_Date");
			put("Discharge Date", "Discharge_Date");
			put("Service", "Service");
			put("Admit Physician", "Admit_Physician");
			put("Discharge Physician", "Discharge_Physician");
			put("Attending", "Attending");
			put("Admission Diagnoses", "Admission_Diagnoses");
			put("Discharge Diagnoses", "Discharge_Diagnoses");
			put("Other Diagnoses", "Other_Diagnoses");
			put("Allergies", "Allergies");
			put("Consultation", "Consultation");
			put("Studies", "Studies");
			put("Procedures", "Procedures");
			put("Reason for Admission", "Reason_for_Admission");
			put("History", "History");
			put("Physical", "Physical");
			put("Past Medical History", "Past_Medical_History");
			put("Past Surgical History", "Past_Surgical_History");
			put("Family History", "Family_History");
			put("Gynecologic History", "Gynecologic_History");
			put("Social History", "Social_History");
			put("Medications", "Medications");
			put("Hospital Course", "Hospital_Course");
			put("Physical Examination on Discharge", "Physical_Examination_on_Discharge");
			put("Condition", "Condition");
			put("Disposition", "Disposition");
			put("Diagnostic Studies Recommended", "Diagnostic_Studies_Recommended");
			put("Discharge Instructions", "Discharge_Instructions");
			put("Discharge Medications", "Discharge_Medications");
			put("Followup", "Followup");
			put("Comments", "Comments");
			put("Attending Statement", "Attending_Statement");
			put("Subsection", "Subsection");
		}
	};
	// Mapping Annotation Types between Annotated and Unannotated Data
	private static final Map<String, String> annotationTypeHashMap = new HashMap<String, String>() {
		{
			put("Section Header", "SectionHeader");
		}
	};
	// Mapping Feature Types between Annotated and Unannotated Data
	private static final Map<String, String> featureTypeHashMap = new HashMap<String, String>() {
		{
			put("type", "Type");
		}
	};

	/**
	 * Each line runs from the end of the previous break to the end of its own break. For
	 * `"a\n\nb"` with blanks ignored this gives `[0,2)` and `[3,4)`; with blanks kept it also
	 * gives `[2,3)`.
	 */
	public static List<Annotation> annotateLines(String annotatedDocumentText, boolean ignoreBlankLinesFlag) {
		List<Annotation> lineAnnotationList = new ArrayList<>();
		// An optional `\r` lets CRLF text split the same way as LF text; a lone `\r` does not end
		// a line.
		Pattern pattern = Pattern.compile("\\r?\\n");
		Matcher matcher = pattern.matcher(annotatedDocumentText);
		// Match all lines and add to lineAnnotationList
		int lineStart = 0;
		int lineEnd = 0;
		while (matcher.find()) {
			// CASE 1: If line length is 0 and ignoreBlankLinesFlag is true, ignore
			if (lineEnd - matcher.start() == 0 && ignoreBlankLinesFlag) {
				lineEnd = matcher.end();
				continue;
			}
			// CASE 2: otherwise, add the line annotation to lineAnnotationList
			lineStart = lineEnd;
			lineEnd = matcher.end();
			lineAnnotationList.add(new Annotation("Line", lineStart, lineEnd));
		}
		// Add last line, if there are any remaining characters after last line match
		if (lineEnd != annotatedDocumentText.length()) {
			lineStart = lineEnd;
			lineEnd = annotatedDocumentText.length();
			lineAnnotationList.add(new Annotation("Line", lineStart, lineEnd));
		}
		return lineAnnotationList;
	}

	/**
	 * Walks the `SectionBIO` annotations in the order returned and builds a new document with the
	 * same name and text, holding only `Section` annotations.
	 */
	public static AnnotatedDocument bioToSection(AnnotatedDocument bioAnnotatedDocument) {
		List<Annotation> sectionAnnotationList = new ArrayList<Annotation>();
		List<Annotation> bioAnnotationList = bioAnnotatedDocument.getAnnotationsByType("SectionBIO");
		String sectionLabel = "";
		Annotation currentSectionAnnotation = null;
		for (Annotation bioAnnotation : bioAnnotationList) {
			sectionLabel = bioAnnotation.getValueOfFeature("category");
			// `B--` closes any open section and opens one over this line. `I--` extends the open
			// section if its category matches and starts a new one if not; an `I--` with nothing
			// open is dropped. Any other label closes the open section. Example: `B--History`,
			// `I--History`, `O`, `I--History` gives one History section over the first two lines.
			if (sectionLabel.startsWith("B--")) {
				sectionLabel = sectionLabel.replaceFirst("B--", "");
				if (currentSectionAnnotation != null) {
					sectionAnnotationList.add(currentSectionAnnotation);
				}
				currentSectionAnnotation = new Annotation("Section", bioAnnotation.getStart(), bioAnnotation.getEnd());
				currentSectionAnnotation.setFeature("category", sectionLabel);
			} else if (sectionLabel.startsWith("I--")) {
				sectionLabel = sectionLabel.replaceFirst("I--", "");
				if (currentSectionAnnotation != null) {
					// With unlabeled tags the stripped category is `""`, so plain `B--` and `I--`
					// still chain into one section.
					if (currentSectionAnnotation.getValueOfFeature("category").equals(sectionLabel)) {
						currentSectionAnnotation.setEnd(bioAnnotation.getEnd());
					} else {
						// If this I tag's section label is different than the current annotation,
						// add the current annotation to the list and create a new one
						sectionAnnotationList.add(currentSectionAnnotation);
						currentSectionAnnotation = new Annotation("Section", bioAnnotation.getStart(),
								bioAnnotation.getEnd());
						currentSectionAnnotation.setFeature("category", sectionLabel);
					}
				}
			} else {
				if (currentSectionAnnotation != null) {
					sectionAnnotationList.add(currentSectionAnnotation);
				}
				currentSectionAnnotation = null;
			}
		}
		if (currentSectionAnnotation != null) {
			sectionAnnotationList.add(currentSectionAnnotation);
		}
		AnnotatedDocument sectionAnnotatedDocument = new AnnotatedDocument(bioAnnotatedDocument.getName(),
				bioAnnotatedDocument.getText(), sectionAnnotationList);
		return sectionAnnotatedDocument;
	}

	/**
	 * Lines are split with blank lines skipped, so blank lines get no `SectionBIO` annotation and
	 * `bioToSection` spans run across them.
	 */
	public static void addBioAnnotations(AnnotatedDocument annotatedDocument, boolean includeLabelsFlag, boolean includeSubsectionsFlag) {
		List<Annotation> bioAnnotationList = new ArrayList<>();
		List<Annotation> lineAnnotationList = annotateLines(annotatedDocument.getText(), true);
		String baseLabel = "";
		String bioLabel = "";
		boolean insideSectionFlag = false;
		for (Annotation lineAnnotation : lineAnnotationList) {
			int lineStart = lineAnnotation.getStart();
			int lineEnd = lineAnnotation.getEnd();
			// The headers for a line are whatever `getAnnotationsByType` returns for that line's
			// start and end.
			List<Annotation> sectionHeadAnnotationList = annotatedDocument.getAnnotationsByType(lineStart, lineEnd,
					"Section Header", null);
			if (sectionHeadAnnotationList.size() > 0) {
				List<String> sectionCategoryList = new ArrayList<>();
				for (Annotation sectionHeadAnnotation : sectionHeadAnnotationList) {
					// Headers without a `type` feature add nothing, so a header line with none
					// gives an empty label, counted as `No Category`.
					if (sectionHeadAnnotation.hasFeature("type")) {
						String sectionHeadType = sectionHeadAnnotation.getValueOfFeature("type");
						// Merge attending categories
						if (sectionHeadType.equals("Attending Surgeon") || sectionHeadType.equals("Attending Physician")) {
							sectionHeadType = "Attending";
						}
						sectionCategoryList.add(sectionHeadType);
					}
				}
				// Sorting makes the joined label independent of annotation order: `Medications`
				// and `Allergies` both give `Allergies & Medications`.
				Collections.sort(sectionCategoryList);
				String headLabel = StringUtils.join(sectionCategoryList, " & ");

				// If ignoring subsections, only label if not a subsection head
				if (!includeSubsectionsFlag && headLabel.contains("Subsection")) {
					if (insideSectionFlag) {
						if (includeLabelsFlag) {
							bioLabel = "I--" + baseLabel; // continue current section
						} else {
							bioLabel = "I--"; // continue current section
						}
					} else {
						bioLabel = "O"; // out of section
						baseLabel = "";
					}
				} else { // We have a new section header, label as beginning
					baseLabel = headLabel;
					if (includeLabelsFlag) {
						bioLabel = "B--" + baseLabel; // new section
					} else {
						bioLabel = "B--"; // new section
					}
                                        // keep track of the number of labels
                                        String sectLabel = baseLabel;
                                        // Statistics bucket joined labels as `Combined Category`
                                        // and empty ones as `No Category`, counting once per
                                        // beginning line.
                                        if (sectLabel.contains(" & ")) {
                                            sectLabel = "Combined Category";
                                        } else if (sectLabel.length() == 0) {
                                            sectLabel = "No Category";
                                        }
                                        if (sectionDistMap.containsKey(sectLabel)) {
                                            Integer count = sectionDistMap.get(sectLabel);
                                            count++;
                                            sectionDistMap.put(sectLabel, count);
                                        } else {
                                            sectionDistMap.put(sectLabel, 1);
                                        }
                                        totalSections++;
				}
				insideSectionFlag = true;
			} else if (insideSectionFlag) {
				if (includeLabelsFlag) {
					bioLabel = "I--" + baseLabel; // continue current section
				} else {
					bioLabel = "I--"; // continue current section
				}
			} else {
				bioLabel = "O"; // out of section
				baseLabel = "";
			}
			Annotation bioAnnotation = new Annotation("SectionBIO", lineStart, lineEnd);
			bioAnnotation.setFeature("category", bioLabel);
			bioAnnotationList.add(bioAnnotation);
		}
		// The BIO annotations are added in line order, one per non-blank line.
		annotatedDocument.addAnnotations(bioAnnotationList);
	}
	
	public static void addSectionAnnotations(AnnotatedDocument annotatedDocument) {
		List<Annotation> sectionAnnotationList = new ArrayList<>();
		List<Annotation> lineAnnotationList = annotateLines(annotatedDocument.getText(), true);
		String sectionLabel = "";
		Annotation sectionAnnotation = null;
		LOGGER.log(Level.INFO, String.format("Adding sections based on line by line analysis of file text and section headers"));
		for (Annotation lineAnnotation : lineAnnotationList) {
			List<Annotation> sectionHeadAnnotationList = annotatedDocument.getAnnotationsByType(lineAnnotation.getStart(), lineAnnotation.getEnd(),
					"Section Header", null);
			// A header line ends the running section. A non-subsection header then starts a new
			// section at its own line, which grows to the end of each later line until the next
			// header. A subsection header leaves no section open, so lines up to the next header
			// belong to none.
			if (sectionHeadAnnotationList.size() > 0) {
				// We have a new section header, finish this section and start a new one
				if (sectionAnnotation != null) {
					sectionAnnotationList.add(sectionAnnotation);
				}
				List<String> sectionCategoryList = new ArrayList<>();
				for (Annotation sectionHeadAnnotation : sectionHeadAnnotationList) {
					if (sectionHeadAnnotation.hasFeature("type")) {
						String sectionHeadType = sectionHeadAnnotation.getValueOfFeature("type");
						// Merge attending categories
						if (sectionHeadType.equals("Attending Surgeon") || sectionHeadType.equals("Attending Physician")) {
							sectionHeadType = "Attending";
						}
						sectionCategoryList.add(sectionHeadType);
					}
				}				
				Collections.sort(sectionCategoryList);
				sectionLabel = StringUtils.join(sectionCategoryList, " & ");
				// Ignore subsection headers by not creating the annotation
				if (!sectionLabel.contains("Subsection")) {
					sectionAnnotation = new Annotation("Section", lineAnnotation.getStart(), lineAnnotation.getEnd());
					sectionAnnotation.setFeature("category", sectionLabel);
				} else {
					sectionAnnotation = null;
				}
			}
			if (sectionAnnotation != null) {
				// On the header line itself this sets the end it already has; on later lines it
				// stretches the section over them.
				sectionAnnotation.setEnd(lineAnnotation.getEnd());
			}
		}
		// The last open section ends at the last non-blank line of the document.
		if (sectionAnnotation != null) {
			sectionAnnotationList.add(sectionAnnotation);
		}
		annotatedDocument.addAnnotations(sectionAnnotationList);
	}

	/**
	 * Each of these getters returns the shared map instance itself, not a copy.
	 */
	public static Map<String, String> getSectionTypeDictionaryHashMap() {
		return sectionTypeDictionaryHashMap;
	}

	public static Map<String, String> getAnnotationTypeHashMap() {
		return annotationTypeHashMap;
	}

	public static Map<String, String> getFeatureTypeHashMap() {
		return featureTypeHashMap;
	}
}
