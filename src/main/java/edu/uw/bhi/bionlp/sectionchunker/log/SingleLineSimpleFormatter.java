package edu.uw.bhi.bionlp.sectionchunker.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record on one line: time, level, logger and message, followed by the stack
 * trace of a thrown exception.
 */
public class SingleLineSimpleFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String recordStr = String.format("%1$tF %1$tT %2$s %3$s %4$s%n", record.getMillis(), record.getLevel(),
                record.getLoggerName(), formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter stackTraceWriter = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(stackTraceWriter));
            recordStr += stackTraceWriter;
        }
        return recordStr;
    }
}
