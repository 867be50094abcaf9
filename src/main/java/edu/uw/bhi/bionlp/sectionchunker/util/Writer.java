/*
 * Serializes an AnnotatedDocument to XML in the layout that Reader.readAnnotatedDocumentXMLFile
 * reads back. A root AnnotatedDocument element holds the full text in DocumentText and one
 * TextAnnotation per annotation inside TextAnnotationSet. Each TextAnnotation carries Type, Id,
 * Start and End attributes, a Text child with the covered substring, and a FeatureSet of named
 * features. The whole DOM is built in memory first, then written in one pass through an indenting
 * Transformer to a UTF-8 file.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class provides Static Utility Methods for writing annotation files.
 * Supported writing file format is AnnotatedDocument XML (.xml)
 * 
 */
public class Writer {

  private static final Logger LOGGER = Logger.getLogger(Writer.class.getName());

  /**
   * Write Annotated Document XML file.
   * 
   * @param annotatedDocument
   * @param fileName 
   */
  static public void writeAnnotatedDocumentXMLFile(AnnotatedDocument annotatedDocument, String fileName) {
    try {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        // Initialize document
        Document document = documentBuilder.newDocument();
        
        // Build main AnnotatedDocument element
        Element mainRootElement = document.createElement("AnnotatedDocument"); 
        document.appendChild(mainRootElement);
        
        // Build DocumentText element
        Element documentTextElement = document.createElement("DocumentText"); 
        // The full text is stored once here, and each annotation's Start and End index into it.
        documentTextElement.setTextContent(annotatedDocument.getText());
        document.getDocumentElement().appendChild(documentTextElement);
        
        // Build TextAnnotationSet element
        Element annotationSetElement = document.createElement("TextAnnotationSet"); 

        // Build TextAnnotation element
        for (Annotation annotation : annotatedDocument.getAnnotationIntervalTree().getAll()) {
            Element annotationElement = document.createElement("TextAnnotation"); 
                        
            annotationElement.setAttribute("Type", annotation.getType());
            // Id is written for reference only; the reader does not read it back.
            annotationElement.setAttribute("Id", annotation.getId().toString());
            annotationElement.setAttribute("Start", annotation.getStart().toString());
            annotationElement.setAttribute("End", annotation.getEnd().toString());
            
            // Build Text element
            Element textElement = document.createElement("Text");
            // Start and end are character indices with an exclusive end and must satisfy 0 <=
            // start <= end <= text length, or substring throws; for example text "HISTORY: none"
            // with start 0 and end 7 gives "HISTORY".
            textElement.setTextContent(annotatedDocument.getText().substring(annotation.getStart(), annotation.getEnd()));
            annotationElement.appendChild(textElement);

            // Build FeatureSet element
            Element featureSetElement = document.createElement("FeatureSet"); 
            
            // One Feature element is written per feature entry, with the name as an attribute and
            // the value as text, matching what the reader parses.
            for (Map.Entry<String, String> featureEntry : annotation.getFeatureSet()) {
                // Build Feature element
                Element featureElement = document.createElement("Feature"); 
                featureElement.setAttribute("Name", featureEntry.getKey());
                featureElement.setTextContent(featureEntry.getValue());
                
                featureSetElement.appendChild(featureElement);
            }
            
            annotationElement.appendChild(featureSetElement);
            annotationSetElement.appendChild(annotationElement);
        }
        document.getDocumentElement().appendChild(annotationSetElement);
        
        // Write to file using Transformer
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Sets a two-space indent width. The JDK's built-in transformer honours this attribute,
        // and it only takes effect with INDENT set to yes.
        transformerFactory.setAttribute("indent-number", 2);
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        Source xmlSource = new DOMSource(document);
        
        
        // Bytes are written as UTF-8, the encoding the transformer declares by default, and any
        // existing file at fileName is overwritten.
        try ( java.io.Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"))) {
          Result outputTarget = new StreamResult(writer);
          transformer.transform(xmlSource, outputTarget);
          writer.flush();
        } 
        
    } catch (ParserConfigurationException | TransformerException | IOException e) {
        // Failures are logged and thrown on; a partly written file may remain.
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
        throw new RuntimeException(e);
    }
  }
}
