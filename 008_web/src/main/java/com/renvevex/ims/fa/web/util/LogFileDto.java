/*
 * Immutable, package-private holder that ties an output stream to the file prefix, date directory
 * and file name it belongs to.
 */
package com.renvevex.ims.fa.web.util;

import java.io.OutputStream;

class LogFileDto {

    private final String filePrefix;
    private final String dateDir;
    private final String fileName;
    /**
     * The stream is stored exactly as passed in; this class never opens or closes it.
     */
    private final OutputStream stream;

    public LogFileDto(final String filePrefix, final String dateDir, final String fileName, final OutputStream stream) {
        super();
        this.filePrefix = filePrefix;
        this.dateDir = dateDir;
        this.fileName = fileName;
        this.stream = stream;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public String getDateDir() {
        return dateDir;
    }

    public String getFileName() {
        return fileName;
    }

    public OutputStream getStream() {
        return stream;
    }

}
