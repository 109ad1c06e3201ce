package com.wellato.enums;

/**
 * Levels of the logging abstraction, from the finest to the most severe; each maps by name to the
 * backend's level.
 */
public enum LogLevel {
    /**
     * Names must stay log4j level names, since Log4jLogger maps each one by name().
     */
    DEBUG, INFO, WARN, ERROR, FATAL
}
