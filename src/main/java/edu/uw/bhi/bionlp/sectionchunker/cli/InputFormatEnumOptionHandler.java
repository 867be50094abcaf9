/*
 * Maps the text of an input-format option onto an InputFormatEnum constant for args4j.
 * Unrecognized text fails with a CmdLineException, so it surfaces as a usage error.
 */
package edu.uw.bhi.bionlp.sectionchunker.cli;

import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class InputFormatEnumOptionHandler extends OneArgumentOptionHandler<InputFormatEnum> {

    public InputFormatEnumOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super InputFormatEnum> setter) {
        super(parser, option, setter);
    }

    @Override
    protected InputFormatEnum parse(String argument) throws CmdLineException {

        // Matches only all-upper or all-lower spellings. Any other value, such as "Gate" or a
        // typo, is a parse error.
        switch (argument) {
            case "GATE":
            case "gate":
                return InputFormatEnum.GATE;
            case "BRAT":
            case "brat":
                return InputFormatEnum.BRAT;
            case "TEXT":
            case "text":
                return InputFormatEnum.TEXT;
        }

        // Reached only when no case returned. Settings.initialize catches this exception, prints
        // its message and the usage text, and exits.
        throw new CmdLineException("Unknown input format: " + argument);

    }

    @Override
    public String getDefaultMetaVariable() {
        // Used in usage text only for options that declare no metaVar of their own.
        return "<INPUT-FORMAT>";
    }

}
