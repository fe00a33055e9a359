package com.renvevex.ims.fa.core.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 文本内容读取
 * <p>
 * 文本内容读取
 * </p>
 *
 */

public class TextFileUtils {

	/**
	 * 获取文本内容
	 *
	 * @param fileName 文件名
	 * @return 文件内容
	 * @throws IOException inputStream读写异常
	 */
	public static String getText(final String fileName) throws IOException {
		return getText(fileName, StandardCharsets.UTF_8);
	}

	/**
	 * 获取文本内容
	 *
	 * @param fileName 文件名
	 * @param charset  字符集
	 * @return 文件内容
	 * @throws IOException inputStream读写异常
	 */
	public static String getText(final String fileName, final Charset charset) throws IOException {
		String result = "";

		// The file stream is closed even when reading fails.
		try (FileInputStream inputStream = new FileInputStream(fileName)) {
			result = getText(inputStream, charset);
		}

		return result;
	}

	/**
	 * 获取文本内容
	 *
	 * @param inputStream 输入流
	 * @return 文件内容
	 * @throws IOException inputStream读写异常
	 */
	public static String getText(final InputStream inputStream) throws IOException {
		return getText(inputStream, StandardCharsets.UTF_8);
	}

	/**
	 * 获取文本内容
	 *
	 * @param inputStream 输入流
	 * @param charset     字符集
	 * @return 文件内容
	 * @throws IOException inputStream读写异常
	 */
	public static String getText(final InputStream inputStream, final Charset charset) throws IOException {
		String result = "";
		byte[] buffer = new byte[65536]; // 64K

		try (ByteArrayOutputStream oStream = new ByteArrayOutputStream()) {
			int readCount = 0;

			// This reads until read returns -1; a zero-length read simply loops. The caller's
			// stream is not closed here.
			while ((readCount = inputStream.read(buffer)) >= 0) {
				oStream.write(buffer, 0, readCount);
			}

			// The whole content is held in memory before decoding. Byte sequences that are invalid
			// for the charset become replacement characters instead of raising an error.
			result = new String(oStream.toByteArray(), charset);
		}

		return result;
	}

	/**
	 * 写文件内容
	 *
	 * @param fileName 文件名
	 * @param text     文本内容
	 * @throws IOException inputStream读写异常
	 */
	public static void writeText(final String fileName, final String text) throws IOException {
		writeText(fileName, text, StandardCharsets.UTF_8);
	}

	/**
	 * 写文件内容
	 *
	 * @param fileName 文件名
	 * @param text     文本内容
	 * @param charset  字符集
	 * @throws IOException inputStream读写异常
	 */
	public static void writeText(final String fileName, final String text, final Charset charset) throws IOException {
		// FileOutputStream truncates an existing file, so null or empty text leaves an empty file.
		try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
			writeText(outputStream, text, charset);
		}
	}

	/**
	 * 写文件内容
	 *
	 * @param outputStream 一个流对象
	 * @param text         文本内容
	 * @throws IOException inputStream读写异常
	 */
	public static void writeText(final OutputStream outputStream, final String text) throws IOException {
		writeText(outputStream, text, StandardCharsets.UTF_8);
	}

	/**
	 * 写文件内容
	 *
	 * @param outputStream 一个流对象
	 * @param text         文本内容
	 * @param charset      字符集
	 * @throws IOException inputStream读写异常
	 */
	public static void writeText(final OutputStream outputStream, final String text, final Charset charset)
	        throws IOException {
		// Null or empty text writes nothing.
		if (StringUtils.isNotEmpty(text)) {
			outputStream.write(text.getBytes(charset));
		}
	}

	/**
	 * 将raw内容读取并转换成集合
	 *
	 * @param bytes   byte[]内容
	 * @param charset 字符集
	 * @return 转换后的字符串集合
	 * @throws IOException IO异常
	 */
	public static List<String> readLines(final byte[] bytes, final Charset charset) throws IOException {
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
			return readLines(inputStream, charset);
		}
	}

	/**
	 * 将流内容读取并转换成集合
	 *
	 * @param inputStream 输入流
	 * @param charset     字符集
	 * @return 转换后的字符串集合
	 * @throws IOException IO异常
	 */
	public static List<String> readLines(final InputStream inputStream, final Charset charset)
	        throws IOException {
		// Closing the reader also closes the caller's stream.
		try (InputStreamReader reader = new InputStreamReader(inputStream, charset)) {
			return readLines(reader);
		}
	}

	/**
	 * 按行读取Reader内容并转换成集合
	 *
	 * @param input Reader
	 * @return List<String>
	 * @throws IOException IOException
	 */
	public static List<String> readLines(final Reader input) throws IOException {
		// readLine drops the line terminators \n, \r and \r\n. A final terminator adds no empty
		// last line. This reader is not closed here.
		BufferedReader reader = input instanceof BufferedReader ? (BufferedReader) input : new BufferedReader(input);
		List<String> lines = new ArrayList<>();
		String strLine;

		for (strLine = reader.readLine(); strLine != null; strLine = reader.readLine()) {
			lines.add(strLine);
		}

		return lines;
	}
}
