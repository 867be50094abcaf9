/*
 * Command-line entry point that trains the section chunker's models from annotated files. `main`
 * first has `Settings` parse the arguments, then sends all logging to one file handler. It builds
 * two feature managers, one for line-level BIO labels and one for sections, from the configured
 * feature lists. `PipelineRunner` then gets the empty per-instance vector lists and the input
 * settings for preprocessing, and those lists, with an output path prefix, go to the training
 * pipeline. `Settings.initialize` must run first because every later `Settings` getter reads the
 * state it sets.
 */
package edu.uw.bhi.bionlp.sectionchunker.train;

import edu.uw.bhi.bionlp.sectionchunker.FeatureVector;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;
import edu.uw.bhi.bionlp.sectionchunker.log.SingleLineSimpleFormatter;
import edu.uw.bhi.bionlp.sectionchunker.util.PipelineRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class App {
	private final static Logger LOGGER = Logger.getLogger(App.class.getName());
	private static FileHandler textLogFileHandler;

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Initialize settings
		edu.uw.bhi.bionlp.sectionchunker.train.Settings.initialize(args);
		// The empty name gives the root logger, so handlers attached here receive records that
		// `LOGGER` and other loggers pass up to their parents.
		Logger rootLogger = Logger.getLogger("");
		try {
			// the following statement is used to log any messages
			textLogFileHandler = new FileHandler(edu.uw.bhi.bionlp.sectionchunker.train.Settings.getLogFile()
					.toAbsolutePath().toString());
			// The path comes from `Settings.getLogFile`, which falls back to `Log.txt` in the
			// working directory when no `--log-file` option is given.
			textLogFileHandler.setFormatter(new SingleLineSimpleFormatter());
			// remove existing handlers
			for (Handler handler : rootLogger.getHandlers()) {
				// Dropping the existing handlers, such as the default console handler, leaves the
				// log file as the only destination for records.
				rootLogger.removeHandler(handler);
			}
			// Add main logging file handler
			rootLogger.addHandler(textLogFileHandler);

			if (!edu.uw.bhi.bionlp.sectionchunker.train.Settings.getLoggingFlag()) {
				// The logging flag defaults to false, so unless it is set the root level is `OFF`
				// and nothing is written, although the log file was already opened above.
				rootLogger.setLevel(Level.OFF);
				System.out.println("Logging is turned off");
			}
			LOGGER.log(Level.INFO, new Date().toString());
			LOGGER.log(Level.INFO, "Section Chunker: Training Application initialized...");
		} catch (IOException | SecurityException ex) {
			// If the file handler cannot be opened, the old handlers have not been removed yet, so
			// this record still reaches them and training carries on.
			LOGGER.log(Level.SEVERE, null, ex);
		}

		// Initialize model feature manager objects
		ModelFeatureManager bioModelFeatureManager = new ModelFeatureManager(
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getBioTextFeaturesList(),
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getBioTagFeaturesList());
		// The outer lists start empty and hold one inner list of feature vectors per instance;
		// this method itself never changes them and passes them from preprocessing straight to
		// training.
		List<List<FeatureVector>> bioFeatureVectorListByInstanceList = new ArrayList<>();

		ModelFeatureManager sectionModelFeatureManager = new ModelFeatureManager(
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getSectionTextFeaturesList(),
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getSectionTagFeaturesList());
		List<List<FeatureVector>> sectionFeatureVectorListByInstanceList = new ArrayList<>();

		// Extract features
		LOGGER.log(Level.INFO, String.format("Extracting features... "));
		PipelineRunner.runPreprocessingPipeline(bioModelFeatureManager, bioFeatureVectorListByInstanceList,
				sectionModelFeatureManager, sectionFeatureVectorListByInstanceList,
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getInputFormat(),
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getApproachType(),
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getInputDirectoryPath());
		
		// `Path.toString` has no trailing separator, so `"/"` is inserted: output directory
		// `/data/models` and prefix `out` give `/data/models/out`.
		String outputFilePathPrefix = edu.uw.bhi.bionlp.sectionchunker.train.Settings.getOutputDirectoryPath() + "/"
				+ edu.uw.bhi.bionlp.sectionchunker.train.Settings.getOutputPrefix();
		LOGGER.log(Level.INFO, String.format("Output path and model prefix: %s", outputFilePathPrefix));

		LOGGER.log(Level.INFO,
				String.format("Running Mallet on extracted feature vectors, outputting MaxEnt model... "));
		PipelineRunner.runTrainingPipeline(outputFilePathPrefix,
				edu.uw.bhi.bionlp.sectionchunker.train.Settings.getApproachType(),
				bioFeatureVectorListByInstanceList, sectionFeatureVectorListByInstanceList);

	    // release resources associated with logging
        for (Handler handler : rootLogger.getHandlers()) {
            // Closing the handlers flushes them and releases the log file once training returns.
            handler.close();
        }

	}

}
