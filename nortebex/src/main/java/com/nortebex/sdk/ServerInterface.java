/*
 * Holds what the server tells a UDx about its call and passes log messages on. The setters fill
 * the fields, the getters hand them back unchanged, and log formats its text before handing it to
 * the subclass's vlog. Each getter returns null until its setter has run, so setDependencies and
 * setupInformation must come before any use.
 */
package com.nortebex.sdk;

import java.util.Map;

/**
 * <p>
 * What a UDx learns from the server, and its way to the log.
 * </p>
 */
public abstract class ServerInterface {

    private Map<String, String> dependencies;
    private String sqlName;
    private ParamReader paramReader;
    private ParamReader sessionParamReader;
    private String locale;
    private String nodeName;
    private FileManager fileManager;

    /**
     * @param dependencies each dependency's path, by name
     */
    public void setDependencies(Map<String, String> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Sets all six fields in one call, storing each argument as given, with no null check.
     */
    public void setupInformation(String sqlName, ParamReader paramReader,
            ParamReader sessionParamReader, String locale, String nodeName,
            FileManager fileManager) {
        this.sqlName = sqlName;
        this.paramReader = paramReader;
        this.sessionParamReader = sessionParamReader;
        this.locale = locale;
        this.nodeName = nodeName;
        this.fileManager = fileManager;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public String getSqlName() {
        return sqlName;
    }

    /**
     * @return the UDx's own parameters
     */
    public ParamReader getParamReader() {
        return paramReader;
    }

    public ParamReader getSessionParamReader() {
        return sessionParamReader;
    }

    public String getLocale() {
        return locale;
    }

    public String getNodeName() {
        return nodeName;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    /**
     * Writes a message to the log, formatted as String.format does.
     */
    public void log(String format, Object... args) {
        // The text is formatted here, so vlog receives finished text; a format that does not match
        // its arguments throws from String.format before vlog runs.
        vlog(String.format(format, args));
    }

    protected abstract void vlog(String msg);
}
