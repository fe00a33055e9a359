/*
 * Shared names and paths: the working directory read once at class load, its .upgrade cache
 * subdirectory, the "/" descriptor separator and the jar extension.
 */
package com.renvevex.ims.upgrade.util;

import java.io.File;

public class Constants {
  public static final String  EMPTY_STR       = "";
  public static final String  APP_USER_DIR    = System.getProperty("user.dir");
  public static final String  UP_CACHE_DIR    = APP_USER_DIR + File.separator + ".upgrade";

  public static final String  FILETYPE_FILE   = "FILE";
  public static final String  FILE_SEPARATOR  = "/";
  public static final String  JAR_EXT         = "jar";
}
