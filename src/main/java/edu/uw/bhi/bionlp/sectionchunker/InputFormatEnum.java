package edu.uw.bhi.bionlp.sectionchunker;

/**
 * Input file formats: GATE (.xml), BRAT (.txt and .ann) and plain TEXT (.txt).
 */
public enum InputFormatEnum {
    GATE, BRAT, TEXT
}
