/*
 * Reads one input document in GATE, BRAT or plain-text form and keeps only its name and text. It
 * then tags that text with maxent models loaded from files named after a shared path prefix. In
 * the one-step approach a BIO tagger labels the text, and its BIO annotations are converted into
 * sections. In the two-step approach those sections are then labeled again by a section tagger
 * that uses a second model and the section feature manager. Each tagger gets its own BeamSearch,
 * built from the same beamSize, k and n.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.ApproachTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.maxent.BIOTagger;
import edu.uw.bhi.bionlp.sectionchunker.maxent.BeamSearch;
import edu.uw.bhi.bionlp.sectionchunker.maxent.Model;
import edu.uw.bhi.bionlp.sectionchunker.maxent.SectionTagger;
import edu.uw.bhi.bionlp.sectionchunker.util.external.Mallet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decoder class decodes input documents with the taggers for the different approach types.
 *
 */
public class Decoder {

    private static final Logger LOGGER = Logger.getLogger(Decoder.class.getName());

    /**
     * Decode the input document and return a document with generated
     * annotations.
     *
     * @param inputFilePath
     * @param bioModelFeatureManager
     * @param sectionModelFeatureManager
     * @param inputFormatEnum
     * @param approachTypeEnum
     * @param modelPathAndPrefix
     * @param beamSize
     * @param k
     * @param n
     * @return AnnotatedDocument with generated annotations
     */
    public static AnnotatedDocument decode(Path inputFilePath, ModelFeatureManager bioModelFeatureManager, ModelFeatureManager sectionModelFeatureManager,
            InputFormatEnum inputFormatEnum, ApproachTypeEnum approachTypeEnum, String modelPathAndPrefix, Integer beamSize, Integer k,
            Integer n) {

        // A model file that cannot be read is logged and thrown on as an UncheckedIOException.
        AnnotatedDocument annotatedDocument = new AnnotatedDocument();

        // Only the name and text survive from the document that was read, so annotations already
        // in the input file never reach the taggers.
        String annotatedDocumentName, annotatedDocumentText;
        Path bratSourceFilePath;

        LOGGER.log(Level.INFO, String.format("Decoding file:  %s", inputFilePath));
        if (inputFormatEnum.equals(InputFormatEnum.GATE)) {
            AnnotatedDocument tempAnnotatedDocument = Reader.readGateFile(inputFilePath);
            annotatedDocumentName = tempAnnotatedDocument.getName();
            annotatedDocumentText = tempAnnotatedDocument.getText();
        } else if (inputFormatEnum.equals(InputFormatEnum.BRAT)) {
            // For BRAT the input path is the .ann file, and the text is found next to it by
            // swapping a trailing ".ann" for ".txt". For example, /data/n1.ann gives /data/n1.txt;
            // a path without that ending is left unchanged.
            bratSourceFilePath = Paths.get(inputFilePath.toAbsolutePath().toString().replaceAll("\\.ann$", ".txt"));
            AnnotatedDocument tempAnnotatedDocument = Reader.readBratFile(bratSourceFilePath, inputFilePath);
            annotatedDocumentName = tempAnnotatedDocument.getName();
            annotatedDocumentText = tempAnnotatedDocument.getText();
        } else if (inputFormatEnum.equals(InputFormatEnum.TEXT)) {
            AnnotatedDocument tempAnnotatedDocument = Reader.readTextFile(inputFilePath);
            annotatedDocumentName = tempAnnotatedDocument.getName();
            annotatedDocumentText = tempAnnotatedDocument.getText();
        } else {
            // An unsupported format is rejected before any model file is opened.
            throw new IllegalArgumentException("Unknown input format: " + inputFormatEnum);
        }

        if (approachTypeEnum == ApproachTypeEnum.ONE_STEP) {
            try {
                // The model file name is the prefix plus a fixed suffix, so a prefix of
                // "models/run1" gives "models/run1-bio-model.txt".
                Model bioModel = Mallet.readMaxEntModel(modelPathAndPrefix + "-bio-model.txt");
                BeamSearch bioBeamSearch = new BeamSearch(beamSize, k, n);
                AnnotatedDocument bioAnnotatedDocument = BIOTagger.runTaggerOnAnnotatedDocumentText(annotatedDocumentText, annotatedDocumentName, bioModelFeatureManager, bioModel, bioBeamSearch);
                // In this branch sectionModelFeatureManager is not used; the result is the BIO
                // output converted to section annotations.
                annotatedDocument = Annotator.bioToSection(bioAnnotatedDocument);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new UncheckedIOException(ex);
            }
        } else if (approachTypeEnum == ApproachTypeEnum.TWO_STEP) {
            try {

                // Both models are read before any tagging, so a missing section model fails before
                // the BIO pass runs.
                Model bioModel = Mallet.readMaxEntModel(modelPathAndPrefix + "-bio-model.txt");
                Model sectModel = Mallet.readMaxEntModel(modelPathAndPrefix + "-sect-model.txt");

                // Each tagging pass gets its own BeamSearch instance, built from the same beam
                // size, k and n.
                BeamSearch bioBeamSearch = new BeamSearch(beamSize, k, n);
                BeamSearch sectBeamSearch = new BeamSearch(beamSize, k, n);

                AnnotatedDocument bioAnnDoc = BIOTagger.runTaggerOnAnnotatedDocumentText(annotatedDocumentText, annotatedDocumentName, bioModelFeatureManager, bioModel, bioBeamSearch);
                AnnotatedDocument sectAnnDoc = Annotator.bioToSection(bioAnnDoc);
                // The sections built from the BIO pass become the input whose labels the section
                // tagger assigns.
                annotatedDocument = SectionTagger.runTaggerOnAnnotatedDocument(sectAnnDoc, sectionModelFeatureManager, sectModel, sectBeamSearch);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new UncheckedIOException(ex);
            }
        } else {
            // The input file has already been read by the time this is thrown.
            throw new IllegalArgumentException("Cannot decode with approach type: " + approachTypeEnum);
        }

        // Every path that reaches this return has replaced the empty document created at the start
        // with tagger output.
        return annotatedDocument;
    }

}
