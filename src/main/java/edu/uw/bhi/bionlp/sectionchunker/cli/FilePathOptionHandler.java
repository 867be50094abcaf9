/*
 * Turns one command-line argument into a Path for args4j options that name a regular file. An
 * existing path must be a regular file. A missing path is an error unless the option's metaVar is
 * "<LOG-FILE>"; in that case the file is created and its path returned, so a log file can be named
 * before it exists.
 */
package edu.uw.bhi.bionlp.sectionchunker.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class FilePathOptionHandler extends OneArgumentOptionHandler<Path> {

    public FilePathOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Path> setter) {
        super(parser, option, setter);
    }

    @Override
    protected Path parse(String argument) throws CmdLineException {
        
            Path filePath = Paths.get(argument);
            if(Files.exists(filePath)){
                if(Files.isRegularFile(filePath)){
                    return filePath;
                }
                else{
                    throw new CmdLineException("File is not a File: " + argument);
                }
            }
            else{
                // The match is on the exact metaVar string declared in the option annotation, so
                // changing that value in Settings stops the file from being created.
                if(option.metaVar().equals("<LOG-FILE>")){
                    // A creation failure is logged, not thrown, and the path is returned either
                    // way.
                    try{
                        Files.createFile(filePath);
                    }
                    catch(IOException ex){
                        Logger.getLogger(FilePathOptionHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return filePath;
                }
                else{
                     throw new CmdLineException("File does not exist " + argument);
                }
            }
            

    }

    @Override
    public String getDefaultMetaVariable() {
        return "<FILE>";
    }
    

}
