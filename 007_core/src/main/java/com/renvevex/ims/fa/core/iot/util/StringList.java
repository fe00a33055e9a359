/*
 * Holds an ordered list of text lines and treats lines of the form key=value as a simple property
 * store. Lookups parse each line on demand with StringPairs, so no separate index has to be kept
 * in step with the lines. Lines are read from and written to files or streams with a chosen
 * charset, UTF-8 by default, and every I/O failure is rethrown as DriverException.
 */
package com.renvevex.ims.fa.core.iot.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringList {
    private List<String> internalList = new ArrayList<>(100);

    public StringList() {
    }

    /**
     * The field initializer has already created an empty list, so clear() here has no effect;
     * lines are copied into this object's own list, so later adds to either object do not affect
     * the other.
     */
    public StringList(final StringList sourceList) {
        this.clear();
        for (String strLine : sourceList.internalList) {
            this.internalList.add(strLine);
        }
    }

    /**
     * Returns the backing list itself, so changes made through it change this object.
     */
    public Collection<String> lines() {
        return internalList;
    }

    public int size() {
        return internalList.size();
    }

    public void clear() {
        internalList.clear();
    }

    /**
     * Every line, including the last, is followed by "\n" (saveTo uses "\r\n" instead); an empty
     * list yields an empty string.
     */
    public String getText() {
        StringBuilder sBuilder = new StringBuilder();
        for (String strLine : internalList) {
            sBuilder.append(strLine);
            sBuilder.append("\n");
        }

        return sBuilder.toString();
    }

    public void add(final String strLine) {
        this.internalList.add(strLine);
    }

    public void add(final StringList sourceList) {
        for (String strLine : sourceList.internalList) {
            this.internalList.add(strLine);
        }
    }

    public String get(final int index) {
        return internalList.get(index);
    }

    public boolean isEmpty() {
        return internalList.size() == 0;
    }

    public void sort() {
        if (!isEmpty()) {
            Collections.sort(internalList);
        }
    }

    /**
     * Scans lines in order and returns the value of the first whose trimmed key matches; for
     * "port=502", getValue("port") gives "502". A missing key gives "", and so does a bare line
     * "port", because a line with no "=" parses to the whole line as key and an empty value.
     */
    public String getValue(final String key) {
        String value = "";
        for (int i = 0; i < size(); i++) {
            StringPairs sPairs = StringPairs.from(internalList.get(i));
            if (StringUtils.equals(sPairs.getKey(), key)) {
                value = sPairs.getValue();
                break;
            }
        }
        return value;
    }

    public String getName(final String value) {
        String name = "";
        for (int i = 0; i < size(); i++) {
            StringPairs sPairs = StringPairs.from(internalList.get(i));
            if (StringUtils.equals(sPairs.getValue(), value)) {
                name = sPairs.getKey();
                break;
            }
        }
        return name;
    }

    /**
     * Removes only the first line with this key and appends the new pair at the end, so an updated
     * entry moves to the last position and any later duplicates remain.
     */
    public void setNameValue(final String key, final String value) {
        for (int i = 0; i < size(); i++) {
            StringPairs sPairs = StringPairs.from(internalList.get(i));
            if (sPairs.getKey().equals(key)) {
                internalList.remove(i);
                break;
            }
        }

        StringBuilder str = new StringBuilder();
        str.append(key);
        str.append("=");
        str.append(value);
        this.add(str.toString());
    }

    public void loadFrom(final String fileName) throws DriverException {
        loadFrom(fileName, StandardCharsets.UTF_8);
    }

    public void loadFrom(final String fileName, final Charset charset) throws DriverException {
        try (FileInputStream inputStream = new FileInputStream(fileName)) {
            loadFrom(inputStream, charset);
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    public void loadFrom(final InputStream inputStream) throws DriverException {
        loadFrom(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Clears the current lines before reading, and readLine drops "\n", "\r\n" or "\r"
     * terminators. The stream is not closed here; closing it is left to the caller, as the file
     * overload does with try-with-resources.
     */
    public void loadFrom(final InputStream inputStream, final Charset charset) throws DriverException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            this.clear();
            String strLine = null;
            while ((strLine = reader.readLine()) != null) {
                this.internalList.add(strLine);
            }
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    public void saveTo(final OutputStream outputStream) throws DriverException {
        saveTo(outputStream, StandardCharsets.UTF_8);
    }

    /**
     * Writes "\r\n" after every line and flushes without closing the writer, so the caller's
     * stream stays open and usable.
     */
    public void saveTo(final OutputStream outputStream, final Charset charset) throws DriverException {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
            for (String strLine : internalList) {
                writer.write(strLine);
                writer.write("\r\n");
            }
            writer.flush();
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }


    public void saveTo(final String fileName) throws DriverException {
        saveTo(fileName, StandardCharsets.UTF_8);
    }

    public void saveTo(final String fileName, final Charset charset) throws DriverException {
        try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
            saveTo(outputStream, charset);
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    public String toString() {
        return getText();
    }


}
