package com.belvenix.base;

import java.util.Map;

/**
 * Implemented by classes that run script code taken from a source file, so that errors can
 * name the source and the line the script starts at.
 */
public interface IScriptSource {

    /** Name of the script source, for messages. */
    String getScriptSourceName(Map scriptSourceContext) throws Exception;

    /** File the script comes from, or null. */
    String getScriptSourceFilename(Map scriptSourceContext) throws Exception;

    /** Number of complete lines in the source file before the script, or -1 if unknown. */
    int getScriptSourceOffset(Map scriptSourceContext) throws Exception;
}
