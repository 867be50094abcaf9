/*
 * Builds an AnnotatedDocument from one of four inputs: a GATE XML file, a BRAT source text paired
 * with its .ann standoff file, a plain text file, or the XML layout that Writer produces. Each
 * reader names the document after the bare file name and sets its text. The annotated readers also
 * create one Annotation per span and attach it to the document. The GATE and BRAT readers add
 * spans to the document's interval tree and call build() only after every span is in, while the
 * annotated-XML reader uses addAnnotation instead. Two of the three static maps convert BRAT
 * underscore labels into spaced names inside the BRAT reader, and all three are exposed through
 * getters. I/O and XML parse failures are logged, and a partly filled document is returned rather
 * than an exception.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.train.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static utility class for reading Annotation files.
 * Supported annotation file formats are GATE (.xml) and
 * BRAT (.txt, .ann). 
 */
public class Reader {

  private static final Logger LOGGER = Logger.getLogger(Reader.class.getName());

  /**
   * Maps BRAT attribute values, which are underscored section names, to the spaced names stored as
   * the "type" feature; for example "Past_Medical_History" becomes "Past Medical History". A value
   * not listed looks up as null, and that null becomes the feature value. The map is built as an
   * anonymous HashMap subclass filled by an instance initializer.
   */
  private static final Map<String, String> sectionTypeInputConversionHashMap = new HashMap<String, String>() {
    {
      put("Admit_Date", "Admit Date");
      put("Discharge_Date", "Discharge Date");
      put("Service", "Service");
      put("Admit_Physician", "Admit Physician");
      put("Discharge_Physician", "Discharge Physician");
      put("Attending", "Attending");
      put("Admission_Diagnoses", "Admission Diagnoses");
      put("Discharge_Diagnoses", "Discharge Diagnoses");
      put("Other_Diagnoses", "Other Diagnoses");
      put("Allergies", "Allergies");
      put("Consultation", "Consultation");
      put("Studies", "Studies");
      put("Procedures", "Procedures");
      put("Reason_for_Admission", "Reason for Admission");
      put("History", "History");
      put("Physical", "Physical");
      put("Past_Medical_History", "Past Medical History");
      put("Past_Surgical_History", "Past Surgical History");
      put("Family_History", "Family History");
      put("Gynecologic_History", "Gynecologic History");
      put("Social_History", "Social History");
      put("Medications", "Medications");
      put("Hospital_Course", "Hospital Course");
      put("Physical_Examination_on_Discharge", "Physical Examination on Discharge");
      put("Condition", "Condition");
      put("Disposition", "Disposition");
      put("Diagnostic_Studies_Recommended", "Diagnostic Studies Recommended");
      put("Discharge_Instructions", "Discharge Instructions");
      put("Discharge_Medications", "Discharge Medications");
      put("Followup", "Followup");
      put("Comments", "Comments");
      put("Attending_Statement", "Attending Statement");
      put("Subsection", "Subsection");
    }
  };

  /**
   * Maps BRAT text-bound labels to annotation types; only "SectionHeader" is listed, so a T line
   * with any other label gets a null type.
   */
  private static final Map<String, String> annotationTypeInputConversionHashMap = new HashMap<String, String>() {
    {
      put("SectionHeader", "Section Header");
    }
  };
  
  /**
   * No reader here looks this map up; it is reachable only through its getter.
   */
  private static final Map<String, String> featureTypeInputConversionHashMap = new HashMap<String, String>() {
    {
      put("Type", "type");
    }
  };
  
  /**
   * Method takes in Gate file Path and return AnnotatedDocument
   * 
   * @param gateFilePath Path to gate file
   * @return AnnotatedDocument (built from gate XML annotation file)
   */
	static public AnnotatedDocument readGateFile(Path gateFilePath) {
		AnnotatedDocument annotatedDocument = new AnnotatedDocument(gateFilePath.getFileName().toString());
		
		try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Xerces feature that lets the XML declaration name its encoding by a Java charset name.
      documentBuilderFactory.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
      // Do not resolve external entities or DTDs
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(gateFilePath.toFile());
			// Merges adjacent text nodes so each run of character data is a single node.
			document.normalize();
			
			// The text is the text content of the first TextWithNodes element, so markup nested
			// inside it is dropped and only character data is kept; the annotation offsets below
			// index into this string.
			annotatedDocument.setText(document.getElementsByTagName("TextWithNodes").item(0).getTextContent());
			
			NodeList annotationNodeList = document.getElementsByTagName("Annotation");
			// Each GATE Annotation element becomes one Annotation. Its Type, StartNode and EndNode
			// attributes must be present, and the node values are parsed as integers and used
			// directly as start and end offsets.
			for (int i=0; i<annotationNodeList.getLength(); i++) {
				Element annotationElement = (Element) annotationNodeList.item(i);

          Annotation annotation = new Annotation(annotationElement.getAttributes().getNamedItem("Type").getNodeValue(),
                  Integer.valueOf(annotationElement.getAttributes().getNamedItem("StartNode").getNodeValue()),
                  Integer.valueOf(annotationElement.getAttributes().getNamedItem("EndNode").getNodeValue()));
				
				// getElementsByTagName searches all descendants, not only direct children, and
				// each Feature contributes the text of its first Name and first Value child.
				NodeList featureNodeList = annotationElement.getElementsByTagName("Feature");
				for (int j=0; j<featureNodeList.getLength(); j++) {
					Element featureElement = (Element) featureNodeList.item(j);

          annotation.setFeature(featureElement.getElementsByTagName("Name").item(0).getTextContent(),
                  featureElement.getElementsByTagName("Value").item(0).getTextContent());
				}

				annotatedDocument.getAnnotationIntervalTree().addInterval(annotation.getStart(), annotation.getEnd(), annotation);
			}
      // The tree is built once, after every span has been added in the loop.
      annotatedDocument.getAnnotationIntervalTree().build();
		} catch (SAXException | ParserConfigurationException | IOException e) {
			// Only parse, parser-configuration and I/O errors are caught; they are logged with no
			// message, and the document is returned with whatever was set before the failure.
			Logger.getLogger(Reader.class.getName()).log(Level.SEVERE, null, e);
		}
		return annotatedDocument;
	}

  /**
   * Reads a BRAT pair: the source file supplies the document text, and the .ann file supplies T
   * lines (spans) and A lines (attributes carrying the section name). The document is named after
   * the annotation file.
   */
  static public AnnotatedDocument readBratFile(Path bratSourceInputFilePath, Path bratAnnotationInputFilePath) {
    AnnotatedDocument annotatedDocument = new AnnotatedDocument(bratAnnotationInputFilePath.getFileName().toString());
    
    // Read the BRAT Source file
    StringBuilder textStringBuilder = new StringBuilder();
    try {
      // The text is kept as it is, line terminators included, because T line offsets count them.
      textStringBuilder.append(new String(Files.readAllBytes(bratSourceInputFilePath), Charset.forName("UTF-8")));
    } catch (IOException ex) {
      Logger.getLogger(Reader.class.getName()).log(Level.SEVERE, null, ex);
    }
    // If reading failed, the text is empty.
    annotatedDocument.setText(textStringBuilder.toString());
    
    // Read the BRAT Annotation file
    Map<String, Annotation> annotationHashMap = new HashMap<>();
    Map<String, String> typeFeatureHashMap = new HashMap<>();
    LOGGER.log(Level.INFO, String.format("Reading BRAT annotation files"));
    try (BufferedReader reader = Files.newBufferedReader(bratAnnotationInputFilePath, Charset.forName("UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Splitting on any whitespace run flattens BRAT's tab-separated fields and space-separated
        // label and offsets into one array; for example "T1\tSectionHeader 0 15\tHISTORY" gives
        // [T1, SectionHeader, 0, 15, HISTORY].
        String[] tokenArray = line.split("\\s+");
          // Dispatch is on the first character of the id. A blank line, or one that starts with
          // whitespace, yields an empty first token and is skipped.
          if (tokenArray[0].isEmpty()) {
            continue;
          }
          switch (tokenArray[0].charAt(0)) {
            case ('A'):
                // "A1\tType T1 Past_Medical_History" splits into [A1, Type, T1,
                // Past_Medical_History], so target T1 maps to "Past Medical History". The
                // attribute name token is not checked, and a later A line for the same target
                // replaces an earlier one.
                typeFeatureHashMap.put(tokenArray[2], sectionTypeInputConversionHashMap.get(tokenArray[3]));
                break;
            case ('T'): 
              Annotation annotation = new Annotation();
              annotation.setType(annotationTypeInputConversionHashMap.get(tokenArray[1]));
              // Tokens 2 and 3 are the start and end character positions in the source text read
              // above.
              annotation.setStart(Integer.valueOf(tokenArray[2]));
              annotation.setEnd(Integer.valueOf(tokenArray[3]));

              // The span is kept by its id so that A lines can be matched to it once the whole
              // file has been read.
              annotationHashMap.put(tokenArray[0], annotation);
              annotatedDocument.getAnnotationIntervalTree().addInterval(annotation.getStart(), annotation.getEnd(), annotation);
              break;
            // Notes and relations are logged and dropped; lines whose id starts with any other
            // character fall to default and are ignored without a log entry.
            case ('#'): 
              LOGGER.log(Level.INFO, String.format("No BRAT Note type in BRAT Section Schema %s", line));
              break;
            case ('R'):
              LOGGER.log(Level.INFO, String.format("No BRAT Relation type in BRAT Section Schema %s", line));
              break;
            default:
              break;
          }
      }
    } catch (IOException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
    }
    
    // Attributes are applied only after every line has been read, so an A line may come before the
    // T line it refers to; each target id must name a T line read above.
    for (Map.Entry<String, String> typeFeatureEntry : typeFeatureHashMap.entrySet()) {
        Annotation annotation = annotationHashMap.get(typeFeatureEntry.getKey());
        annotation.setFeature("type", typeFeatureEntry.getValue());
    }
    // The tree is built once, after all spans from the file have been added.
    annotatedDocument.getAnnotationIntervalTree().build();
        
    return annotatedDocument;
  }
  
  /**
   * Method takes in Path to text file return AnnotatedDocument
   * 
   * @param inputFilePath
   * @return AnnotatedDocument (only containing text, no annotated chunk boundaries)
   */
  static public AnnotatedDocument readTextFile(Path inputFilePath) {
    AnnotatedDocument annotatedDocument = new AnnotatedDocument(inputFilePath.getFileName().toString());
    
    // Read the Text file
    StringBuilder textStringBuilder = new StringBuilder();
    try {
      // Lines are rejoined with "\n", so CRLF endings become LF and a trailing newline is added
      // even when the file lacks one; for example "a\r\nb" becomes "a\nb\n". Offsets on this text
      // can therefore differ from positions in the raw file.
      for (String line : Files.readAllLines(inputFilePath, Charset.forName("UTF-8"))) {
        textStringBuilder.append(line).append("\n");
      }
    } catch (IOException ex) {
      // readAllLines returns nothing on a read or decoding failure, so the text stays empty.
      Logger.getLogger(Reader.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
    }
    annotatedDocument.setText(textStringBuilder.toString());
    
    return annotatedDocument;
  }
  
  /**
   * Method takes in Path to Annotated XML file. Method returns AnnotatedDocument
   * object representing Annotated XML file. 
   * 
   * @param annotatedDocumentFilePath
   * @return AnnotatedDocument
   */
  static public AnnotatedDocument readAnnotatedDocumentXMLFile(Path annotatedDocumentFilePath) {
    AnnotatedDocument annotatedDocument = new AnnotatedDocument(annotatedDocumentFilePath.getFileName().toString());
    
    try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
        // Do not resolve external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // A relative path is resolved against the working directory before parsing.
        Document document = docBuilder.parse(annotatedDocumentFilePath.toAbsolutePath().toFile());
        document.normalize();
        
        // The text is the text content of the first DocumentText element, the element Writer fills
        // with the full document text.
        annotatedDocument.setText(document.getElementsByTagName("DocumentText").item(0).getTextContent());
        
        // Each TextAnnotation needs Type, Start and End attributes. The Id attribute and Text
        // child that Writer also emits are not read back.
        NodeList annotationNodeList = document.getElementsByTagName("TextAnnotation");
        for (int i=0; i<annotationNodeList.getLength(); i++) {
            Element annotationElement = (Element) annotationNodeList.item(i);
            
            Annotation annotation = new Annotation(annotationElement.getAttributes().getNamedItem("Type").getNodeValue(),
                    Integer.valueOf(annotationElement.getAttributes().getNamedItem("Start").getNodeValue()),
                    Integer.valueOf(annotationElement.getAttributes().getNamedItem("End").getNodeValue()));
            
            NodeList featNodeList = annotationElement.getElementsByTagName("Feature");
            
            for (int j=0; j<featNodeList.getLength(); j++) {
                Element featureElement = (Element) featNodeList.item(j);
                // The feature name comes from the Name attribute and the value from the element's
                // whole text content.
                annotation.setFeature(featureElement.getAttributes().getNamedItem("Name").getNodeValue(), featureElement.getTextContent());

            }
            
            // Annotations go through addAnnotation rather than straight into the interval tree,
            // and no build() call follows here.
            annotatedDocument.addAnnotation(annotation);
        }
   
    } catch (SAXException | ParserConfigurationException | IOException e) {
        Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, e);
    }
    
    return annotatedDocument;
  }
  
  /**
   * Getter for sectionTypeInputConversionHashMap
   * @return Conversion HashMap
   */
  public static Map<String, String> getSectionTypeInputConversionHashMap() {
    // Returns the shared static map itself, so a caller's changes are seen by the BRAT reader.
    return sectionTypeInputConversionHashMap;
  }

  /**
   * Getter for annotationTypeInputConversionHashMap
   * @return Conversion HashMap
   */
  public static Map<String, String> getAnnotationTypeInputConversionHashMap() {
    return annotationTypeInputConversionHashMap;
  }

  /**
   * Getter for featureTypeInputConversionHashMap
   * @return Conversion HashMap
   */
  public static Map<String, String> getFeatureTypeInputConversionHashMap() {
    return featureTypeInputConversionHashMap;
  }
}
