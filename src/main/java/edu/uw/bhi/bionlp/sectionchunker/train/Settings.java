/*
 * Keeps the training run's settings in static fields shared by the whole process. `initialize`
 * lets args4j fill the annotated static fields of the nested `Options` class from the command
 * line. If a configuration file was named, `initialize` then replaces the approach type and the
 * four feature-name lists with values read from that XML file; otherwise the field initializers
 * stay as defaults. Any argument or configuration error prints usage to standard error and ends
 * the process. The getters either return these fields or delegate to `Options`, so before
 * `initialize` runs they only report defaults.
 */
package edu.uw.bhi.bionlp.sectionchunker.train;

import edu.uw.bhi.bionlp.sectionchunker.ApproachTypeEnum;
import edu.uw.bhi.bionlp.sectionchunker.InputFormatEnum;
import edu.uw.bhi.bionlp.sectionchunker.cli.DirectoryPathOptionHandler;
import edu.uw.bhi.bionlp.sectionchunker.cli.FilePathOptionHandler;
import edu.uw.bhi.bionlp.sectionchunker.cli.InputFormatEnumOptionHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

	private static final Logger LOGGER = Logger.getLogger(Settings.class.getName());
	/**
	 * Default approach, replaced only when a configuration file supplies an `ApproachType` value.
	 */
	private static ApproachTypeEnum approachType = ApproachTypeEnum.TWO_STEP;

	/**
	 * `Arrays.asList` gives a fixed-size list; the setters swap in a new list reference instead of
	 * editing this one.
	 */
	private static List<String> bioTextFeaturesList = Arrays.asList(new String[] { "isAllCaps", "isTitleCaps",
			"containsNumber", "beginsWithNumber", "numTokens", "numPreNewlines", "numPostNewlines", "firstToken",
			"secondToken", "unigram" });
	private static List<String> bioTagFeaturesList = Arrays
			.asList(new String[] { "prevTag", "prevTwoTags", "numPrevTagRepeats" });

	private static List<String> sectionTextFeaturesList = Arrays
			.asList(new String[] { "isHeaderAllCaps", "isHeaderTitleCaps", "headerContainsNumber",
					"headerBeginsWithNumber", "numHeaderTokens", "numHeaderPreNewlines", "numHeaderPostNewlines",
					"firstHeaderToken", "secondHeaderToken", "headerUnigram" });
	/**
	 * Section models use no tag features unless the configuration file lists some.
	 */
	private static List<String> sectionTagFeaturesList = new ArrayList<>();

	public static List<String> getBioTextFeaturesList() {
		return bioTextFeaturesList;
	}

	public static void setBioTextFeaturesList(List<String> aBioTextFeaturesList) {
		bioTextFeaturesList = aBioTextFeaturesList;
	}

	public static List<String> getBioTagFeaturesList() {
		return bioTagFeaturesList;
	}

	public static void setBioTagFeaturesList(List<String> aBioTagFeaturesList) {
		bioTagFeaturesList = aBioTagFeaturesList;
	}

	public static List<String> getSectionTextFeaturesList() {
		return sectionTextFeaturesList;
	}

	public static void setSectionTextFeaturesList(List<String> aSectionTextFeaturesList) {
		sectionTextFeaturesList = aSectionTextFeaturesList;
	}

	public static List<String> getSectionTagFeaturesList() {
		return sectionTagFeaturesList;
	}

	public static void setSectionTagFeaturesList(List<String> aSectionTagFeaturesList) {
		sectionTagFeaturesList = aSectionTagFeaturesList;
	}

	private static XMLConfiguration appConfiguration = null;
	/**
	 * The parser writes parsed values into the static fields of `Options` through this instance,
	 * and the static getters read them back.
	 */
	private static Options options = new Options();

	private Settings() {
	}

	public static void initialize(String[] args) {
		CmdLineParser parser = new CmdLineParser(options);
		try {
			// parse the arguments.
			parser.parseArgument(args);
			// Everything in this block runs only after argument parsing succeeded, so a missing
			// required option exits before any configuration file is read.
			if (getConfigFile() != null) {
				try {
					appConfiguration = new XMLConfiguration(getConfigFile().toFile());
					// A missing ApproachType key then raises an exception instead of returning
					// null, and it is reported below as a usage error.
					getAppConfiguration().setThrowExceptionOnMissing(true);
					// The value must match an enum constant name exactly. Any other value throws
					// IllegalArgumentException, also reported as a usage error.
					approachType = ApproachTypeEnum.valueOf(getAppConfiguration().getString("ApproachType"));
					// Each list is rebuilt from every value of the repeated `feature` element
					// under its parent element in the XML file.
					setBioTextFeaturesList(Arrays
							.asList(getAppConfiguration().getStringArray("bio-text-features.feature")));
					setBioTagFeaturesList(
							Arrays.asList(getAppConfiguration().getStringArray("bio-tag-features.feature")));
					setSectionTextFeaturesList(
							Arrays.asList(getAppConfiguration().getStringArray("section-text-features.feature")));
					setSectionTagFeaturesList(
							Arrays.asList(getAppConfiguration().getStringArray("section-tag-features.feature")));
				} catch (ConfigurationException | NoSuchElementException | IllegalArgumentException ex) {
					// Wrapping the failure as a `CmdLineException` sends configuration errors
					// through the same usage-and-exit handling as bad arguments.
					throw new CmdLineException(parser, ex.getMessage(), ex);
				}
			} else {
				// Without a configuration file the run continues with the built-in defaults; usage
				// is only printed to standard output as a hint.
				Logger.getLogger(Settings.class.getName()).log(Level.INFO, "No configuration file ...using default values");
                                parser.printUsage(System.out);
			}

		} catch (CmdLineException e) {
			// if there's a problem in the command line,
			// you'll get this exception. this will report
			// an error message.
			System.err.println(e.getMessage());
			// The usage text goes to standard error, followed by a one-line synopsis, a blank line
			// and the full option list.
			System.err.print("Usage: Train");
			// print the list of available options
			parser.printSingleLineUsage(System.err);
			System.err.println();
			System.err.println();
			// print option sample. This is useful some time
			parser.printUsage(System.err);
			// Exiting here means callers never go on with half-parsed settings.
			System.exit(-1);
		}
	}

	public static ApproachTypeEnum getApproachType() {
		return approachType;
	}

	public static XMLConfiguration getAppConfiguration() {
		return appConfiguration;
	}

	public static String getOutputPrefix() {
		return Options.getOutputPrefix();
	}

	public static InputFormatEnum getInputFormat() {
		return Options.getInputFormat();
	}

	public static Path getInputDirectoryPath() {
		return Options.getInputDirectoryPath();
	}

	public static Path getOutputDirectoryPath() {
		return Options.getOutputDirectoryPath();
	}

	public static Path getConfigFile() {
		return Options.getConfigFile();
	}

	/**
	 * Precedence is the `--log-file` option, then `Log.txt` in the working directory, created if
	 * absent. A failure to create it is logged, and the same path is still returned, so `App`
	 * still tries to open it.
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
				return logFile;
			} catch (IOException ex) {
				Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
				return logFile;
			}
		}

	}

	public static Boolean getLoggingFlag() {
		return Options.getLoggingFlag();
	}

	/**
	 * Static fields annotated for args4j; `--input-format`, `--input-directory` and
	 * `--output-directory` are required, so parsing fails when any of them is absent.
	 */
	private static class Options {

		@Option(name = "--output-prefix", required = false, metaVar = "<OUTPUT-PREFIX>", usage = "File prefix for output files (sections, models, features): default is 'out'")
		private static String outputPrefix = "out";

		@Option(name = "--input-format", required = true, metaVar = "<INPUT-FORMAT>", handler = InputFormatEnumOptionHandler.class, usage = "Input file format: GATE or BRAT")
		private static InputFormatEnum inputFormat = InputFormatEnum.BRAT;

		@Option(name = "--input-directory", required = true, metaVar = "<INPUT-DIRECTORY>", handler = DirectoryPathOptionHandler.class, usage = "Directory Path containing annotated training files")
		private static Path inputDirectoryPath = Paths.get(".");

		@Option(name = "--output-directory", required = true, metaVar = "<OUTPUT-DIRECTORY>", handler = DirectoryPathOptionHandler.class, usage = "Directory Path for output model and vector files")
		private static Path outputDirectoryPath = Paths.get(".");

		@Option(name = "--config-file", required = false, metaVar = "<CONFIG-FILE>", handler = FilePathOptionHandler.class, usage = "XML application configuration file")
		private static Path configFile = null;

		@Option(name = "--log-file", required = false, metaVar = "<LOG-FILE>", handler = FilePathOptionHandler.class, usage = "XML Log File")
		private static Path logFile = null;

		/**
		 * Defaults to false, which makes `App` switch logging off unless this option is given.
		 */
		@Option(name = "--logging", required = false, metaVar = "<LOGGING-FLAG>", handler = BooleanOptionHandler.class, usage = "Logging on/off")
		private static Boolean loggingFlag = false;

		public static String getOutputPrefix() {
			return outputPrefix;
		}

		public static InputFormatEnum getInputFormat() {
			return inputFormat;
		}

		public static Path getInputDirectoryPath() {
			return inputDirectoryPath;
		}

		public static Path getOutputDirectoryPath() {
			return outputDirectoryPath;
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
