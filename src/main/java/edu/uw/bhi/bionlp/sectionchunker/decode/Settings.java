/*
 * Holds the decoding settings as static state that App reads through static getters. initialize
 * parses the command line into the nested Options class. If a configuration file was given, it
 * then overwrites the approach type, the four feature template lists and the three beam-search
 * numbers from that XML; without one, the field initializers below stay in effect. Any parse or
 * configuration error prints the message and usage to standard error and exits with status -1.
 * initialize has to run before any getter, or the getters return defaults and nulls.
 */
package edu.uw.bhi.bionlp.sectionchunker.decode;

import edu.uw.bhi.bionlp.sectionchunker.ApproachTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.cli.DirectoryPathOptionHandler;
import edu.uw.bhi.bionlp.sectionchunker.cli.FilePathOptionHandler;
import edu.uw.bhi.bionlp.sectionchunker.cli.InputFormatEnumOptionHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.BooleanOptionHandler;

public class Settings {
     
    private final static Logger LOGGER = Logger.getLogger(Settings.class.getName());
     
    /**
     * Default used when no configuration file is given; otherwise replaced by the ApproachType
     * key.
     */
    private static ApproachTypeEnum approachType = ApproachTypeEnum.TWO_STEP;
    
    /**
     * Default feature template names for the two ModelFeatureManager instances built in App. Each
     * list is replaced whole by the matching repeated element of the configuration file.
     */
    private static String[] bioTextFeatures = new String[]{"isAllCaps", "isTitleCaps", "containsNumber", "beginsWithNumber", "numTokens", "numPreNewlines", "numPostNewlines", "firstToken", "secondToken", "unigram"};
    private static String[] bioTagFeatures = new String[]{"prevTag", "prevTwoTags", "numPrevTagRepeats"};
    
    private static String[] sectTextFeatures = new String[]{"isHeaderAllCaps","isHeaderTitleCaps","headerContainsNumber","headerBeginsWithNumber","numHeaderTokens","numHeaderPreNewlines","numHeaderPostNewlines", "firstHeaderToken", "secondHeaderToken", "headerUnigram"};
    /**
     * The section model gets no tag features unless the configuration file supplies some.
     */
    private static String[] sectTagFeatures = new String[]{};
    
    /**
     * Defaults passed unchanged to runDecodingPipeline unless the BeamSearch element's beamSize, k
     * and n attributes override them.
     */
    private static int beamSize = 2, k = 15, n = 7;
    
    /**
     * Stays null when no --config-file is given, so getAppConfiguration returns null in that case.
     */
    private static XMLConfiguration appConfiguration = null;
   
    /**
     * args4j writes the parsed values into the static fields of Options through this instance,
     * which makes them visible to the static delegating getters below.
     */
    private static Options options = new Options();

    //private constructor to prevent instantiation
    private Settings(){
        //do nothing..static class 
    }
    
    public static void initialize(String[] args){
        
        final CmdLineParser parser = new CmdLineParser(options);

        try {
            // Unknown options, missing required options and rejections from the custom handlers
            // all throw CmdLineException here and land in the outer catch.
            parser.parseArgument(args);
          
            if (getConfigFile() != null) {
                try {

                    appConfiguration = new XMLConfiguration(getConfigFile().toFile());
                    // With this set, a missing key throws NoSuchElementException instead of
                    // returning a default. That exception is reported below as a usage error.
                    getAppConfiguration().setThrowExceptionOnMissing(true);


                    // valueOf needs the exact constant name; any other spelling throws
                    // IllegalArgumentException, which the inner catch handles.
                    approachType = ApproachTypeEnum.valueOf(getAppConfiguration().getString("ApproachType"));
 
                    
                    
                     //Biomedical Feature Templates
                    
                    bioTextFeatures = getAppConfiguration().getStringArray("bio-text-features.feature");
                    
                    // Each repeated feature element under the named parent becomes one array
                    // entry, in document order.
                    bioTagFeatures = getAppConfiguration().getStringArray("bio-tag-features.feature");
                    
                    //Section Header Feature Templates
                    
                    sectTextFeatures = getAppConfiguration().getStringArray("section-text-features.feature");
                    
                    sectTagFeatures = getAppConfiguration().getStringArray("section-tag-features.feature");
                    
                    
                    //Beam Search parameters
                    beamSize = getAppConfiguration().getInt("BeamSearch[@beamSize]");
                    // These are attributes of the single BeamSearch element; for example,
                    // <BeamSearch beamSize="2" k="15" n="7"/> reproduces the defaults.
                    k = getAppConfiguration().getInt("BeamSearch[@k]");
                    n = getAppConfiguration().getInt("BeamSearch[@n]");

                } catch (ConfigurationException | NoSuchElementException | IllegalArgumentException ex) {
                    // Fields assigned before a failing lookup keep their new values, but the outer
                    // catch ends the process, so nothing runs on the mixed settings.
                    throw new CmdLineException(parser, ex.getMessage(), ex);
                }
            }
             else {
                Logger.getLogger(Settings.class.getName()).log(Level.INFO, "No configuration file...using default values");
            }

        } 
        catch (CmdLineException e) {
            // Prints the error, a one-line usage, then the full option list, and exits with status
            // -1.
            System.err.println(e.getMessage());
            System.err.print("Usage: Train");
            parser.printSingleLineUsage(System.err);
            System.err.println();

            System.err.println();
            parser.printUsage(System.err);
            System.exit(-1);
        }
           
    }

    public static ApproachTypeEnum getApproachType() {
        return approachType;
    }


    
    public static String[] getBioTextFeatures() {
        return bioTextFeatures;
    }

    public static String[] getBioTagFeatures() {
        return bioTagFeatures;
    }

    public static String[] getSectTextFeatures() {
        return sectTextFeatures;
    }

    public static String[] getSectTagFeatures() {
        return sectTagFeatures;
    }

    public static int getBeamSize() {
        return beamSize;
    }

    public static int getK() {
        return k;
    }

    public static int getN() {
        return n;
    }

    public static XMLConfiguration getAppConfiguration() {
        return appConfiguration;
    }
    
        
    /**
     * These delegates expose the parsed command-line values; Options is private, so App reaches
     * them only through Settings.
     */
    public static String getModelPathAndPrefix(){
	return Options.getModelPathAndPrefix();
    }
    
    public static InputFormatEnum getInputFormat(){
       return Options.getInputFormat();
    }

    public static Path getInputDirectoryPath() {
       return Options.getInputDirectoryPath();
    }
    
    public static Path getOutputDirectoryPath(){
	return Options.getOutputDirectoryPath();
    }

    public static Path getConfigFile() {
        return Options.getConfigFile();
    }
    
    
    /**
     * Uses --log-file when it was given, in which case FilePathOptionHandler has already created
     * the file. Otherwise it falls back to Log.txt in the working directory and creates that file
     * if it is absent. If creation fails, the error is logged and the same path is returned.
     */
    public static Path getLogFile(){
        Path logFile;
        if((logFile = Options.getLogFile()) != null){
            return logFile;
        }
        else{
            logFile = Paths.get("Log.txt");
            if(Files.exists(logFile)){
                return logFile;
            }
            else{
                try{
                    Files.createFile(logFile);
                    return logFile;
                }
                catch(IOException ex){
                    Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
       
        return logFile;
    }
    
    public static Boolean getLoggingFlag(){
        return Options.getLoggingFlag();
    }
    
    private static class Options {
        
        @Option(name = "--model-path-and-prefix", required = true, metaVar = "<MODEL-PATH-AND-PREFIX>", usage = "Path and File prefix for output files (sections, models, features): default is 'out'")
        private static String modelPathAndPrefix = "out";
        
        @Option(name = "--input-format", required = true, metaVar = "<INPUT-FORMAT>", handler = InputFormatEnumOptionHandler.class, usage = "Input file format: GATE, BRAT, or TEXT")
        private static InputFormatEnum inputFormat = InputFormatEnum.GATE;
        
        @Option(name = "--input-directory", required = true, metaVar = "<INPUT-DIRECTORY>", handler = DirectoryPathOptionHandler.class, usage = "Directory Path containing annotated training files")
        private static Path inputDirectoryPath = Paths.get(".");
        
        @Option(name = "--output-directory", required = true, metaVar = "<OUTPUT-DIRECTORY>", handler = DirectoryPathOptionHandler.class, usage = "Directory Path for output model and vector files")
        private static Path outputDirectoryPath = Paths.get(".");
       
        @Option(name = "--config-file", required = false, metaVar = "<CONFIG-FILE>", handler = FilePathOptionHandler.class, usage = "XML application configuration file")
        private static Path configFile = null;
           
        /**
         * This metaVar must stay "<LOG-FILE>": FilePathOptionHandler creates a missing file only
         * for an option with exactly that metaVar, and it rejects a missing path for
         * --config-file.
         */
        @Option(name = "--log-file", required = false, metaVar = "<LOG-FILE>", handler = FilePathOptionHandler.class, usage = "XML Log File")
        private static Path logFile = null;
        
        /**
         * Off by default. When false, App sets the root logger to OFF, but the log file is still
         * created and opened.
         */
        @Option(name = "--logging", required = false, metaVar = "<LOGGING-FLAG>", handler = BooleanOptionHandler.class, usage = "Logging on/off")
        private static Boolean loggingFlag = false;
        
        public static String getModelPathAndPrefix(){
            return modelPathAndPrefix;
        }
    
        public static InputFormatEnum getInputFormat(){
            return inputFormat;
        }

        public static Path getInputDirectoryPath() {
            return inputDirectoryPath;
        }

        public static Path getOutputDirectoryPath(){
            return outputDirectoryPath;
        }

        public static Path getConfigFile() {
            return configFile;
        }


        public static Path getLogFile(){
            return logFile;
        }
        

        public static Boolean getLoggingFlag() {
            return loggingFlag;
        }
        
        
    }
}
