/*
 * Entry point of the decoding run. Settings.initialize must come first, because every later step
 * reads the options and configuration it stores. Logging is then redirected to a single file, and
 * two feature managers are built from the bio and section feature template lists. These are
 * handed, together with the paths, input format, approach type, model prefix and beam parameters,
 * to PipelineRunner.runDecodingPipeline.
 */
package edu.uw.bhi.bionlp.sectionchunker.decode;

import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.log.SingleLineSimpleFormatter;
import edu.uw.bhi.bionlp.sectionchunker.util.PipelineRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class App {
    private final static Logger LOGGER = Logger.getLogger(App.class.getName());
    private static FileHandler textLogFileHandler;
    
    
    public static void main( String[] args )
    {     
        
        Settings.initialize(args);
        
        Logger rootLogger = Logger.getLogger("");
        
        try{
            // Settings.getLogFile falls back to Log.txt in the working directory when no
            // --log-file was given.
            textLogFileHandler = new FileHandler(Settings.getLogFile().toAbsolutePath().toString());       
            textLogFileHandler.setFormatter(new SingleLineSimpleFormatter());
            // Removing every existing root handler, such as a default console handler, leaves the
            // file as the only destination for records from all loggers.
            for(Handler handler : rootLogger.getHandlers()) {
                rootLogger.removeHandler(handler);
            }
            rootLogger.addHandler(textLogFileHandler);
            if(!Settings.getLoggingFlag()){//if the logging flag is false, turn the logger off
                // LOGGER inherits this level, so the two INFO records below are dropped as well.
                rootLogger.setLevel(Level.OFF);
                System.out.println("Logging is turned off");
            }
            LOGGER.log(Level.INFO,(new Date().toString()));
            LOGGER.log(Level.INFO,"Section Chunker: Decoding Application initialized...");
            
        }
        catch(IOException | SecurityException ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        ModelFeatureManager bioModelFeatureManager = new ModelFeatureManager(Arrays.asList(Settings.getBioTextFeatures()), Arrays.asList(Settings.getBioTagFeatures()));
        ModelFeatureManager sectionModelFeatureManager = new ModelFeatureManager(Arrays.asList(Settings.getSectTextFeatures()), Arrays.asList(Settings.getSectTagFeatures()));
        
        PipelineRunner.runDecodingPipeline(Settings.getOutputDirectoryPath(), 
                Settings.getInputDirectoryPath(), 
                bioModelFeatureManager, 
                sectionModelFeatureManager, 
                Settings.getInputFormat(), 
                Settings.getApproachType(), 
                Settings.getModelPathAndPrefix(), 
                Settings.getBeamSize(), 
                Settings.getK(), 
                Settings.getN());
        
    
    }
    
}
