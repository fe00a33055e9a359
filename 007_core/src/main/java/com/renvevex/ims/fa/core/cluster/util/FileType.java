/*
 * Marks each listed log entry as either a file or a directory.
 */
package com.renvevex.ims.fa.core.cluster.util;

public enum FileType {
	FILE, FOlDER
}
