/*
 * Replaces the whole log4j setup with a single console appender on standard output at DEBUG
 * threshold.
 */
package ke.co.skyworld.flexicore.connection_manager.utilities.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LoggerConfiguration 
{
    
    
    public static void initialize()
    {
        Logger rootLogger = Logger.getRootLogger();
        // Resetting drops any existing appenders, so repeated calls still leave exactly one
        // console appender.
        rootLogger.getLoggerRepository().resetConfiguration();

        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setName("XConsoleLogger");
        consoleAppender.setTarget("System.out");
        // Prints the level padded to five characters, the thread name, the logger's last name
        // segment, then the message.
        consoleAppender.setLayout(new PatternLayout("%5p [thread-%t] - %c{1}.%m%n"));
        consoleAppender.setThreshold(Level.toLevel("DEBUG"));
        // The appender only applies its target and layout once activateOptions runs.
        consoleAppender.activateOptions();
        rootLogger.addAppender(consoleAppender);
        
    }
}
