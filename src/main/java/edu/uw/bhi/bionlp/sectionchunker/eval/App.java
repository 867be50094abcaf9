/*
 * Entry point for the evaluation run. It reads settings from the command line, sends every
 * root-logger record to one log file in single-line form, and then runs the evaluation pipeline on
 * the system and gold directories. The settings must be initialized before anything else, because
 * the log file path and the logging flag both come from them. If logging setup fails, the failure
 * is only logged and the pipeline still runs.
 */
package edu.uw.bhi.bionlp.sectionchunker.eval;

import edu.uw.bhi.bionlp.sectionchunker.log.SingleLineSimpleFormatter;
import edu.uw.bhi.bionlp.sectionchunker.util.PipelineRunner;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Evaluate a section chunker application given a system and gold directory.
 *
 */
public class App {

    private final static Logger LOGGER = Logger.getLogger(App.class.getName());

    private static FileHandler textLogFileHandler;

    public static void main(String[] args)  {

        // Must come first, since every later Settings getter reads what this parses; on bad
        // arguments or a bad config file it prints usage and exits the process.
        Settings.initialize(args);

        // Build logger
        // get the global logger to configure it
        Logger rootLogger = Logger.getLogger("");

        try {
            // file handler
            textLogFileHandler = new FileHandler(Settings.getLogFile().toAbsolutePath().toString());

            // formatter
            textLogFileHandler.setFormatter(new SingleLineSimpleFormatter());
            // suppress the existing (console) handlers
            for (Handler handler : rootLogger.getHandlers()) {
                // Dropping the default root handlers means records reach only the log file and not
                // the console.
                rootLogger.removeHandler(handler);
            }

            // add handlers
            rootLogger.addHandler(textLogFileHandler);

            // Setting the root level to OFF also silences the two INFO lines below, although the
            // log file has still been opened or created.
            if (!Settings.getLoggingFlag()) {
                rootLogger.setLevel(Level.OFF);
                System.out.println("Logging is turned off");
            }

            LOGGER.log(Level.INFO, new Date().toString());

            LOGGER.log(Level.INFO, "Section Chunker: Evaluation Application initialized...");

        } catch (IOException | SecurityException ex) {
            // If the FileHandler constructor throws, the original root handlers are still
            // attached, so this error can still appear on the console.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }

        PipelineRunner.runEvaluationPipeline(Settings.getSystemDirectoryPath(), Settings.getGoldDirectoryPath(), Settings.getInputFormat(), Settings.getApproachType());
    }
}
