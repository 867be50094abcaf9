/*
 * Turns one command-line argument into a Path for args4j options that must name an existing
 * directory. It throws a CmdLineException for a missing path or one that is not a directory, so
 * the parser reports it as a usage error.
 */
package edu.uw.bhi.bionlp.sectionchunker.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class DirectoryPathOptionHandler extends OneArgumentOptionHandler<Path>{

    public DirectoryPathOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Path> setter) {
        super(parser, option, setter);
    }

    @Override
    protected Path parse(String argument) throws CmdLineException {
        
            Path directoryPath = Paths.get(argument);
            // Existence is checked before type so that a missing path and a plain file get
            // different messages. Both checks follow symbolic links, so a link to a directory is
            // accepted.
            if(Files.exists(directoryPath)){
                if(Files.isDirectory(directoryPath)){
                    return directoryPath;
                }
                else{
                    throw new CmdLineException("Path is not a directory: " + argument);
                }
            }
            else{
                throw new CmdLineException("Directory does not exist " + argument);
            }
            
    }

    @Override
    public String getDefaultMetaVariable() {
        return "<DIRECTORY>";
    }
    

}
