package edu.uw.bhi.bionlp.sectionchunker.eval;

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

/**
 *
 * This class handles all the configuration parameters specific to the
 * evaluation application. Parameters can be set using an XML
 * configuration file and/or command line options.
 * Most configuration parameters are not set at the XML level.
 * 
 */
public class Settings {

    private final static Logger LOGGER = Logger.getLogger(Settings.class.getName());
    
    /**
     * This default applies when no config file is given.
     */
    private static ApproachTypeEnum approachType = ApproachTypeEnum.TWO_STEP;
    private static XMLConfiguration appConfiguration = null;
    private static Options options = new Options();

    private Settings() {
        // empty private constructor
    }

    /**
     * Must run before any getter, because the option values are static fields that parsing fills
     * in. A command-line error prints usage and exits the process with a non-zero status.
     */
    public static void initialize(String[] args) {
        // parse the command line arguments
        CmdLineParser parser = new CmdLineParser(options);
        try {
            // parse the arguments.
            parser.parseArgument(args);
            
            // check if a configuration is used
            if (getConfigFile() != null) {
                try {
                    // With exceptions on missing keys enabled, an absent ApproachType throws
                    // NoSuchElementException. An unknown name makes valueOf throw
                    // IllegalArgumentException. These and a load failure are reported as usage
                    // errors.
                    appConfiguration = new XMLConfiguration(getConfigFile().toFile());
                    // Set to true to throw exception when trying to access configuration that doesn't exist
                    getAppConfiguration().setThrowExceptionOnMissing(true);
                    
                    // set approach type
                    approachType = ApproachTypeEnum.valueOf(getAppConfiguration().getString("ApproachType"));
                    
                } catch (ConfigurationException | NoSuchElementException | IllegalArgumentException ex) {
                    throw new CmdLineException(parser, ex.getMessage(), ex);
                }
            } else {
                Logger.getLogger(Settings.class.getName()).log(Level.INFO, "No configuration file...using default values");
            }
        } catch (CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println(e.getMessage());
            System.err.print("Usage: Train");
            // print the list of available options
            parser.printSingleLineUsage(System.err);
            System.err.println();
            // print option sample. This is useful some time
            parser.printUsage(System.err);

            // abort
            System.exit(-1);
        }
    }

    public static ApproachTypeEnum getApproachType() {
        return approachType;
    }

    public static XMLConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    
    public static Path getSystemDirectoryPath() {
        return Options.getSystemDirectoryPath();
    }
    
    public static Path getGoldDirectoryPath() {
        return Options.getGoldDirectoryPath();
    }
    
    public static InputFormatEnum getInputFormat() {
        return Options.getInputFormat();
    }
    
    public static Path getConfigFile() {
        return Options.getConfigFile();
    }
    
    /**
     * An explicit --log-file wins. Otherwise Log.txt in the working directory is used and created
     * if absent.
     */
    public static Path getLogFile() {
        Path logFile;
        if ((logFile = Options.getLogFile()) != null) {
            return logFile;
        }
        logFile = Paths.get("Log.txt");
        if (Files.exists(logFile)) {
            return logFile;
        } else {
            try {
                Files.createFile(logFile);
            } catch (IOException ex) {
                // A creation failure is only logged, and the path is still returned.
                Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return logFile;
    }
    
    public static Boolean getLoggingFlag() {
        return Options.getLoggingFlag();
    }
    
    // inner class definition used by Args4J	
    private static class Options {

        /**
         * Required options make parsing fail when they are omitted, so these defaults are only
         * visible before initialize runs.
         */
        @Option(name = "--system-directory", required = true, metaVar = "<SYSTEM-DIRECTORY>",
                handler = DirectoryPathOptionHandler.class, usage = "Directory Path containing system files")
        private static Path systemDirectoryPath = Paths.get(".");

        @Option(name = "--gold-directory", required = true, metaVar = "<GOLD-DIRECTORY>",
                handler = DirectoryPathOptionHandler.class, usage = "Directory Path containing gold files")
        private static Path goldDirectoryPath = Paths.get(".");

        @Option(name = "--input-format", required = true, metaVar = "<INPUT-FORMAT>", 
                handler = InputFormatEnumOptionHandler.class, usage="Input file format: GATE or BRAT")
        private static InputFormatEnum inputFormat = InputFormatEnum.GATE;
        
        /**
         * When null, no XML file is read and approachType stays at TWO_STEP.
         */
        @Option(name = "--config-file", required = false, metaVar = "<CONFIG-FILE>", 
                handler = FilePathOptionHandler.class, usage="XML application configuration file")
        private static Path configFile = null;
        
        @Option(name = "--log-file", required = false, metaVar = "<LOG-FILE>", 
                handler = FilePathOptionHandler.class, usage="XML Log File")
        private static Path logFile = null;
        
        /**
         * Defaults to false, so App turns all logging off unless --logging is given.
         */
        @Option(name = "--logging", required = false, metaVar = "<LOGGING-FLAG>", 
                handler = BooleanOptionHandler.class, usage="Logging on/off")
        private static Boolean loggingFlag = false;

        public static Path getSystemDirectoryPath() {
            return systemDirectoryPath;
        }

        public static Path getGoldDirectoryPath() {
            return goldDirectoryPath;
        }

        public static InputFormatEnum getInputFormat() {
            return inputFormat;
        }

        public static Path getConfigFile() {
            return configFile;
        }

        public static Path getLogFile() {
            return logFile;
        }

        public static Boolean getLoggingFlag() {
            return loggingFlag;
        }
        
        
    }

}
