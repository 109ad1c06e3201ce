/*
 * Tests that a logger obtained from LoggerManager writes through log4j. A recording appender is
 * attached to the log4j logger of the same name, and the test checks which events reach it and at
 * which levels.
 */
package com.wellato.creational.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.wellato.enums.LogLevel;

public class LoggerManagerTest {

    /**
     * Keeps every event it receives in memory; it needs no layout, because the test checks only
     * level, message and throwable.
     */
    private static class Recorder extends AppenderSkeleton {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

        @Override
        protected void append(LoggingEvent event) {
            events.add(event);
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    @Test
    public void logsThroughLog4jAtTheLevelAskedAndDropsLowerLevels() {
        Recorder recorder = new Recorder();
        Logger.getLogger("loggerManagerTest").addAppender(recorder);

        ILogger logger = LoggerManager.getLoggerFactory().getLogger("loggerManagerTest");
        logger.setLogLevel(LogLevel.WARN);
        logger.logMessage(LogLevel.INFO, "dropped");
        logger.logMessage(LogLevel.ERROR, "kept");
        Exception failure = new IllegalStateException("boom");
        logger.logException(LogLevel.FATAL, "failed", failure);

        // With the level set to WARN, the INFO message is dropped, so only the ERROR message and
        // the FATAL exception arrive, in call order.
        assertEquals(2, recorder.events.size());
        assertEquals(Level.ERROR, recorder.events.get(0).getLevel());
        assertEquals("kept", recorder.events.get(0).getMessage());
        assertEquals(Level.FATAL, recorder.events.get(1).getLevel());
        assertSame(failure, recorder.events.get(1).getThrowableInformation().getThrowable());
    }
}
