package edu.uw.bhi.bionlp.sectionchunker.intervaltree;

/**
 * INTERVAL asks for intervals with exactly the queried start and end. A null query type asks for
 * every interval that overlaps the queried span.
 */
public enum IntervalQueryTypeEnum {
    INTERVAL
}
