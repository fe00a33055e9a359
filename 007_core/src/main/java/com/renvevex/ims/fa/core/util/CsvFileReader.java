package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements methods to parse CSV records from a file,
 * a reader or an input stream.
 *
 */
public class CsvFileReader extends AbstractCsvFile implements Closeable {

    /** The input stream */
    protected final BufferedReader in;

    /**
     * Holds the physical line being parsed. handleQuotedField replaces it when a quoted field runs
     * onto the next line, and later indices then refer to the new line.
     */
    protected String line = null;

    public CsvFileReader(final String inputFileName) throws FileNotFoundException {
        this(inputFileName, ',');
    }

    public CsvFileReader(final Reader reader) {
        this(reader, ',');
    }

    public CsvFileReader(final String inputFileName, final String charsetName) throws FileNotFoundException, UnsupportedEncodingException {
        this(inputFileName, charsetName, ',');
    }

    public CsvFileReader(final InputStream stream, final String charsetName) throws UnsupportedEncodingException {
        this(stream, charsetName, ',');
    }

    public CsvFileReader(final String inputFileName, final char sep) throws FileNotFoundException {
        this(inputFileName, sep, '"');
    }

    public CsvFileReader(final Reader reader, final char sep) {
        this(reader, sep, '"');
    }

    public CsvFileReader(final String inputFileName, final String charsetName, final char sep) throws FileNotFoundException, UnsupportedEncodingException {
        this(inputFileName, charsetName, sep, '"');
    }

    public CsvFileReader(final InputStream stream, final String charsetName, final char sep) throws UnsupportedEncodingException {
        this(stream, charsetName, sep, '"');
    }

    /**
     * Creates a CsvFileReader object to parse a local file.
     *
     * @param inputFileName the input file to parse.
     * @param sep the field delimiter.
     * @param qual the text qualifier.
     *
     * @throws FileNotFoundException if the input file could not be found.
     */
    public CsvFileReader(final String inputFileName, final char sep, final char qual) throws FileNotFoundException {
        // FileReader decodes with the platform default charset and skips no byte order mark. The
        // charsetName constructors cover other encodings.
        this(new FileReader(inputFileName), sep, qual);
    }

    public CsvFileReader(final Reader reader, final char sep, final char qual) {
        super(sep, qual);

        // An existing BufferedReader is used as is, so this reader and the caller share one
        // buffer.
        this.in = reader instanceof BufferedReader
                ? (BufferedReader)reader
                : new BufferedReader(reader);
    }

    public CsvFileReader(final String inputFileName, final String charsetName, final char sep, final char qual) throws FileNotFoundException, UnsupportedEncodingException {
        this(new FileInputStream(inputFileName), charsetName, sep, qual);
    }

    public CsvFileReader(final InputStream stream, final String charsetName, final char sep, final char qual) throws UnsupportedEncodingException {
        super(sep, qual);

        // skip a UTF-8 byte order mark, otherwise rewind to the start
        InputStream source = stream;
        try {
            // mark/reset needs a stream that supports marking.
            if (!source.markSupported()) {
                source = new BufferedInputStream(source);
            }
            source.mark(3);
            byte[] bomMark = new byte[3];
            int readCount = source.read(bomMark);
            // Two bytes cannot be a full BOM, so they are pushed back. On -1 or 0 nothing was
            // consumed.
            boolean reqReset = readCount > 1 && readCount < 3;
            if (readCount == 3) {
                // Three bytes are dropped only when they are exactly the UTF-8 BOM EF BB BF;
                // otherwise the stream is rewound.
                reqReset = bomMark[0] != (byte) 0xEF || bomMark[1] != (byte) 0xBB || bomMark[2] != (byte) 0xBF;
            }
            if (reqReset) {
                source.reset();
            }
        } catch (Exception ex) {
            // The stream is closed before the error is rethrown. If close also fails, its
            // exception is thrown in place of ex.
            try {
                source.close();
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
            throw new SystemException(ex.getMessage(), ex);
        }
        this.in = new BufferedReader(new InputStreamReader(source, charsetName));
    }

    /**
     * Parses and returns the CSV entries of a line.
     * <pre>
     * Reads one line from the input file and parses it.
     * </pre>
     */
    public List<String> readFields() throws IOException {
        // Returns null once the reader is at end of input.
        return readFields(in.readLine());
    }

    public List<String> readFields(final String firstLine) throws IOException {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();

        line = firstLine;
        if (line == null) {
            return null;
        }
        // After each field, i sits on the separator, and the i++ below steps past it. "a,b" gives
        // "a" (i 1 to 2), then "b" (i 3 to 4, stop). An empty line yields one empty field.
        int i = 0;

        do {
            sb.setLength(0);

            if (fieldIsQuoted(i)) {
                i++;
                // Skips the opening qualifier. The line "x""y",z gives x"y and then z.
                i = handleQuotedField(sb, i);
            } else {
                i = handlePlainField(sb, i);
            }
            addField(fields, sb.toString());

            i++;
        } while (i < line.length() || (i == line.length() && line.charAt(i - 1) == fieldSeparator));

        return fields;
    }

    protected boolean fieldIsQuoted(final int i) {
        if (i >= line.length()) return false;
        return line.charAt(i) == textQualifier;
    }
    /**
     * Subclasses can override this. Every parsed field passes through here in line order.
     */
    protected void addField(final List<String> fields, final String field) {
        fields.add(field);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * <pre>
     * Reads a quoted field starting after its opening text qualifier.
     * A doubled text qualifier stands for one literal qualifier. If the
     * closing qualifier is not found on the current line, the following
     * lines are read and appended, separated by a newline.
     * Returns the index of the delimiter after the field.
     * </pre>
     */
    protected int handleQuotedField(final StringBuilder sb, final int i) throws IOException {
        int len = line.length();
        int j = i; // if line doesn't contain a delimiter then we go to the end.
        for (; j < len; j++) {
            // Only a doubled qualifier, or one before the separator or at line end, is special.
            // Any other qualifier is kept as text.
            if (line.charAt(j) == textQualifier) {
                // A qualifier as the last character closes the field; it is not appended, and j =
                // len - 1 is returned.
                if (j+1 == len) break;
                if (line.charAt(j+1) == textQualifier) {
                    j++;  // skip next text qualifier;
                } else if (line.charAt(j+1) == fieldSeparator) {
                    j++;
                    break;
                }
            }
            sb.append(line.charAt(j));
        }
        // No closing qualifier on this line, so the field continues on the next one.
        if (j >= len) {
            // need to add a newline to field since we started a new line
            line = in.readLine();
            if (line == null) {
                // At end of input the field keeps what was gathered. A one-character line makes
                // the caller's i++ reach its length, so parsing stops.
                line = String.valueOf(textQualifier);
                return 0;
            }
            sb.append('\n');
            return handleQuotedField(sb, 0);
        }
        return j;
    }

    /**
     * Returns an index of a delimiter grabbing everything until the next delimiter
     */
    protected int handlePlainField(final StringBuilder sb, final int i) {
        // Qualifiers inside an unquoted field are kept literally. Returning line.length() marks
        // the last field.
        int j = line.indexOf(fieldSeparator, i);
        if (j == -1) {
            sb.append(line.substring(i));
            return line.length();
        }
        sb.append(line, i, j);
        return j;
    }
}
