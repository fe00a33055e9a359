/*
 * Lists and reads log files under the application's logs directory. getLogList turns an optional
 * relative directory into entries with name, kind, size and last-modified time. getLogData returns
 * one chunk of a log file, starting at a byte offset. Both turn backslashes into the platform
 * separator and check the result with isInsideLogRoot before they touch the file system.
 */
package com.renvevex.ims.fa.core.cluster.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public final class NodeUtils {
	public final static String LOG_ROOT_DIR = Constants.APP_USER_DIR + File.separator + "logs";
	/**
	 * 3 × 1024 × 1024 bytes, the largest chunk getLogData returns in one call.
	 */
	public final static int LOG_BUFFER_SIZE = 3145728;
	
	public final static Collection<FileDto> getLogList(final String dir) {
		final Collection<FileDto> result = new ArrayList<>();
		String logDir = LOG_ROOT_DIR;
		
		if(StringUtils.isNotEmpty(dir)) {			
			logDir = logDir + File.separator + StringUtils.replace(dir, "\\", File.separator);
		}
		
		// A path that resolves outside the root, such as dir "..\..", gives an empty list.
		if(!isInsideLogRoot(logDir)) {
			return result;
		}
		
		File fileDir = new File(logDir);
		File[] files = fileDir.listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.isFile() || file.isDirectory()) {
					FileDto fileDto = new FileDto();
					fileDto.setName(file.getName());
					if(file.isFile()) {
						fileDto.setType(FileType.FILE);
					} else {
						fileDto.setType(FileType.FOlDER);
					}
					fileDto.setSize(file.length());
					fileDto.setLastUpdate(new Date(file.lastModified()));
					result.add(fileDto);
				}
			}
		}
		
		return result;
	}

	public final static byte[] getLogData(final DataRow params) throws FileNotFoundException, IOException {
		int offset = params.getInt("offset");
		byte[] result = null;
		String fName = LOG_ROOT_DIR + File.separator + StringUtils.replace(params.getString("file_name"), "\\", File.separator);
		
		if(!isInsideLogRoot(fName)) {
			throw new FileNotFoundException(fName);
		}
		
		try(BufferedInputStream fStream = new BufferedInputStream(new FileInputStream(fName))) {
			long fSize = fStream.available();
			
			// Example: 5 MiB available and offset 1 MiB leave 4 MiB, which is capped to 3 MiB. An
			// offset at or past the end leaves result null.
			if(offset < fSize) {
				fStream.skip(offset);
				fSize -= offset;
				if(fSize > LOG_BUFFER_SIZE) fSize = LOG_BUFFER_SIZE;
				result = new byte[(int)fSize];
				fStream.read(result);
			}
		}
		
		return result;
	}

	private static boolean isInsideLogRoot(final String path) {
		// Normalizing removes ".." segments first, and Path.startsWith compares whole name
		// components, so "logs2" does not count as inside "logs".
		Path root = Paths.get(LOG_ROOT_DIR).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(root);
	}
}
