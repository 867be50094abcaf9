package edu.uw.bhi.bionlp.sectionchunker;

/**
 * ONE_STEP finds sections with the BIO model alone. TWO_STEP also labels each section with the
 * section model.
 */
public enum ApproachTypeEnum {
    ONE_STEP, TWO_STEP
}
