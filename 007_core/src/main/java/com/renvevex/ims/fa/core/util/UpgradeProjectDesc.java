/*
 * Plain mutable descriptor of an incremental upgrade project, split into three parallel groups
 * (server, client and pda). Each group holds a base directory, a collection of file paths and a
 * log text. The static constants give the format marker, the version string, the descriptor file
 * extension and the path separator, so readers and writers of the descriptor share the same
 * values. Fields start as empty strings and empty lists, so a fresh instance returns no nulls
 * until a setter stores one.
 */
package com.renvevex.ims.fa.core.util;

import java.util.ArrayList;
import java.util.Collection;

public class UpgradeProjectDesc {
    public static final String MAGIC_NUMBER = "_v6_upgrade_project_"; // 增量升级包格式标识
    public static final String VERSION_1_0 = "1.0";
    public static final String UPGRADE_PROJECT_FILE_EXT = "json";
    public static final String FILE_SEPARATOR = "/";

    /**
     * Not preset to MAGIC_NUMBER; an instance carries the marker only after setMagicNumber is
     * called.
     */
    private String magicNumber = "";
    private String version = VERSION_1_0;

    private String serverBaseDir = "";
    /**
     * Each file collection starts empty with room for 16 entries, so callers can add to the
     * returned collection without first setting one.
     */
    private Collection<String> serverFiles = new ArrayList<>(16);
    private String serverLog = "";

    private String clientBaseDir = "";
    private Collection<String> clientFiles = new ArrayList<>(16);
    private String clientLog = "";

    private String pdaBaseDir = "";
    private Collection<String> pdaFiles = new ArrayList<>(16);
    private String pdaLog = "";


    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getMagicNumber() {
        return magicNumber;
    }

    public void setMagicNumber(final String magicNumber) {
        this.magicNumber = magicNumber;
    }

    public String getServerBaseDir() {
        return serverBaseDir;
    }

    public void setServerBaseDir(final String serverBaseDir) {
        this.serverBaseDir = serverBaseDir;
    }

    public String getClientBaseDir() {
        return clientBaseDir;
    }

    public void setClientBaseDir(final String clientBaseDir) {
        this.clientBaseDir = clientBaseDir;
    }

    public String getPdaBaseDir() {
        return pdaBaseDir;
    }

    public void setPdaBaseDir(final String pdaBaseDir) {
        this.pdaBaseDir = pdaBaseDir;
    }

    public Collection<String> getServerFiles() {
        return serverFiles;
    }

    /**
     * Stores the caller's collection reference itself, so later changes made by the caller show
     * through getServerFiles; the client and pda setters work the same way.
     */
    public void setServerFiles(final Collection<String> serverFiles) {
        this.serverFiles = serverFiles;
    }

    public String getServerLog() {
        return serverLog;
    }

    public void setServerLog(final String serverLog) {
        this.serverLog = serverLog;
    }

    public Collection<String> getClientFiles() {
        return clientFiles;
    }

    public void setClientFiles(final Collection<String> clientFiles) {
        this.clientFiles = clientFiles;
    }

    public String getClientLog() {
        return clientLog;
    }

    public void setClientLog(final String clientLog) {
        this.clientLog = clientLog;
    }

    public Collection<String> getPdaFiles() {
        return pdaFiles;
    }

    public void setPdaFiles(final Collection<String> pdaFiles) {
        this.pdaFiles = pdaFiles;
    }

    public String getPdaLog() {
        return pdaLog;
    }

    public void setPdaLog(final String pdaLog) {
        this.pdaLog = pdaLog;
    }
}
