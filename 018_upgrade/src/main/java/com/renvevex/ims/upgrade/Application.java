/*
 * Applies an upgrade staged in the .upgrade directory under the working directory, then makes sure
 * that on Windows the SWT jar matching the JVM's bitness is present in lib. When the staged XML
 * descriptor exists, main reads it and the installed descriptor. It copies each listed file that
 * lies inside both directories and still exists in the cache, first removing other versions of a
 * jar, then deletes each copied cache file and finally the staged descriptor. It then saves the
 * merged list as the installed descriptor. The SWT step runs on every start, upgrade or not, and
 * any exception ends the process with exit code -1.
 */
package com.renvevex.ims.upgrade;

import com.renvevex.ims.upgrade.util.Constants;
import com.renvevex.ims.upgrade.util.FileDto;
import com.renvevex.ims.upgrade.util.UpgradePackageDesc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

// ims-upgrade v6
public class Application {

  public static final String SWT_PREFIX   = "swt-";
  public static final String SWT_JAR_X64  = "swt-x64-1.0.0.jar";
  public static final String SWT_JAR_X86  = "swt-x86-1.0.0.jar";

  public static void main(String[] args) {
    int exitCode = 0;
    String sXmlFileName = Constants.UP_CACHE_DIR + File.separator + UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME;
    String dXmlFileName = Constants.APP_USER_DIR + File.separator + UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME;

    File sourceFile = new File(sXmlFileName);

    try {      
      System.out.println(" :: ims-upgrade :: v6");
      System.out.println("	Check upgrade files...");

      if (sourceFile.exists() && sourceFile.isFile()) {
        // The three-second pause happens only when a staged descriptor is found, before any file
        // is read or touched.
        TimeUnit.SECONDS.sleep(3);

        UpgradePackageDesc sourceDesc = UpgradePackageDesc.loadXml(sXmlFileName);
        // Returns an empty descriptor when the installed one is missing or fails to load, so the
        // merge below always has a target.
        UpgradePackageDesc destDesc   = getDestDesc(dXmlFileName);

        for (FileDto fileDto : sourceDesc.getFiles()) {
          // Descriptor names always use "/" and are mapped to the platform separator, so
          // "lib/foo-1.2.jar" becomes "lib\foo-1.2.jar" on Windows.
          File sFile = new File( Constants.UP_CACHE_DIR + File.separator + fileDto.getName().replace(Constants.FILE_SEPARATOR, File.separator) );
          File dFile = new File( Constants.APP_USER_DIR + File.separator + fileDto.getName().replace(Constants.FILE_SEPARATOR, File.separator) );
          // Both paths are normalized first, so an entry such as "../x.jar", or one that resolves
          // to the directory itself, is skipped without any copy or deletion.
          if (!isInside(Constants.UP_CACHE_DIR, sFile) || !isInside(Constants.APP_USER_DIR, dFile)) {
            continue;
          }

          //#2:删除不同版本的同类包
          String sFileExt = getFileExt(sFile.getName());
          // For a jar like "foo-1.2.jar", every file in the target dir named "foo-" and a digit
          // (another version of foo, e.g. "foo-1.1-SNAPSHOT.jar") is removed first, but not
          // "foobar-1.0.jar" or "foo-ext-1.0.jar". Nothing is removed when the cached file is
          // missing.
          if (sFileExt != null && Constants.JAR_EXT.equals(sFileExt.toLowerCase())) {
            // getFilePrefix cuts at the last '-', so "foo-1.2.jar" gives "foo". A jar name without
            // '-' gives an empty prefix and removes nothing. The filter also matches "foo-1.2.jar"
            // itself, which is deleted here and written again by the copy below.
            String filePrefix = getFilePrefix(dFile.getName());
            File parentDir = dFile.getParentFile();
            if (parentDir != null && !Constants.EMPTY_STR.equals(filePrefix) && sFile.exists()) {
              File[] oldFiles = parentDir.listFiles((dir, name) -> name.startsWith(filePrefix + "-")
                  && name.length() > filePrefix.length() + 1 && Character.isDigit(name.charAt(filePrefix.length() + 1)));
              if (oldFiles != null) {
                for (File oldFile : oldFiles) {
                  oldFile.delete();
                }
              }
            }
          }

          //#3:copy upgrade file to user.dir
          if (sFile.exists()) {
            //create upgrade package depencence dir
            File parentDir = dFile.getParentFile();
            if (!parentDir.exists()) {
              parentDir.mkdirs();
            }
            // The copy overwrites an existing target, and its timestamp is then set to the
            // descriptor's lastUpdate rather than the copy time.
            Files.copy(sFile.toPath(), dFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dFile.setLastModified(fileDto.getLastUpdate().getTime());

            try {
              // The extension test is case-sensitive, so "run.sh" is made executable but "run.SH"
              // is not. Any failure while setting the flag is ignored and the upgrade continues.
              if ("sh".equals(getFileExt(dFile.getName()))) {
                dFile.setExecutable(true, false);  //executable for all users
              }
            } catch (Exception ex) {
            }

            // Merge: an entry already installed keeps its old size and only takes the new
            // lastUpdate. An unknown name is appended as the same FileDto object read from the
            // staged descriptor.
            FileDto destDto = destDesc.getBy(fileDto.getName());
            if (destDto != null) {
              destDto.setLastUpdate(fileDto.getLastUpdate());
            } else {
              destDesc.add(fileDto);
            }

            // After the cache copy is deleted, a rerun after a later failure skips this entry
            // through the exists check above.
            sFile.delete();

            System.out.println("	Updating: " + dFile.getAbsolutePath());
          }
        }

        // Deleted only after every entry is processed. If an exception stops the loop, the staged
        // descriptor stays and the next start resumes with the cache files that were not yet
        // moved.
        sourceFile.delete();

        // Version and project type come wholly from the package, while the file list is the merged
        // one.
        destDesc.setVersion(sourceDesc.getVersion());
        destDesc.setProjectType(sourceDesc.getProjectType());
        destDesc.saveXml(dXmlFileName);  //更新升版通知文件
      }
      
      // 判断 OS，Windows 需另加载 SWT 库
      String osName = System.getProperty("os.name");
      boolean isWindows = osName != null ? osName.startsWith("Windows") : false;
      
      if (isWindows) {
        String libDirName = Constants.APP_USER_DIR + File.separator
            + "lib";

        File libDir = new File(libDirName);
        if (libDir.exists()) {
          // 判断 JVM 应用版本: 32 | 64
          String jvmArch = System.getProperty("sun.arch.data.model") != null ? System.getProperty("sun.arch.data.model") : "64";
          
          if ("64".equals(jvmArch)) {
            File destFile = new File(libDirName + File.separator + SWT_JAR_X64);
            // 检测库是否存在
            if (!destFile.exists()) {
              // 删除可能存在的错误 swt jar 库
              deleteWithPrefix(libDir, SWT_PREFIX);

              // 资源库
              String resourcePath = "/com/renvevex/ims/upgrade/client/lib/"
                  + SWT_JAR_X64;

              // 将资源文件拷贝到指定目录
              copyResourceTo(resourcePath, destFile);

              System.out.println("	Publishing Library: "
                  + destFile.getAbsolutePath());
            }

          } else {
            File destFile = new File(libDirName + File.separator + SWT_JAR_X86);
            // 检测库是否存在
            if (!destFile.exists()) {
              // 删除可能存在的错误 swt jar 库
              deleteWithPrefix(libDir, SWT_PREFIX);

              // 资源库
              String resourcePath = "/com/renvevex/ims/upgrade/client/lib/"
                  + SWT_JAR_X86;

              // 将资源文件拷贝到指定目录
              copyResourceTo(resourcePath, destFile);

              System.out.println("	Publishing Library: "
                  + destFile.getAbsolutePath());
            }
          }
        }
      }
    } catch (Exception ex) {
      exitCode = -1;
      ex.printStackTrace();
    }

    System.exit(exitCode);
  }
  
  /**
   * Streams a classpath resource, resolved absolutely through FileDto's class, into destFile in 1
   * MiB chunks until read returns -1. An existing destFile is truncated first.
   */
  private static void copyResourceTo(String sourceName, File destFile) throws IOException {
    try (InputStream stream = FileDto.class.getResourceAsStream(sourceName); FileOutputStream oStream = new FileOutputStream(destFile)) {
      byte[] buffer = new byte[1024 * 1024];  //1m
      int readCount = 0;

      while ((readCount = stream.read(buffer)) >= 0) {
        oStream.write(buffer, 0, readCount);
      }
    }
  }

  /**
   * Path.startsWith compares whole name elements, so "/app/.upgrade2/x" is not inside
   * "/app/.upgrade", while "/app/.upgrade/a/../b" normalizes to "/app/.upgrade/b" and is inside.
   */
  private static boolean isInside(String baseDirName, File file) {
    Path base = new File(baseDirName).toPath().toAbsolutePath().normalize();
    Path target = file.toPath().toAbsolutePath().normalize();
    return target.startsWith(base) && !target.equals(base);
  }

  /**
   * Load errors are swallowed. In that case the saved descriptor will list only the files of the
   * current package.
   */
  private static UpgradePackageDesc getDestDesc(String fileName) {
    UpgradePackageDesc destDesc = null;
    try {
      File file = new File(fileName);
      if (file.exists() && file.isFile()) {
        destDesc = UpgradePackageDesc.loadXml(fileName);
      }
    } catch (Exception ex) {
    }

    return destDesc != null ? destDesc : new UpgradePackageDesc();
  }

  /**
   * Returns the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", ".bashrc" gives
   * "bashrc", and "foo." gives "" because split drops trailing empty segments.
   */
  private static String getFileExt(String fileName) {
    if (fileName != null && !Constants.EMPTY_STR.equals(fileName)) {
      String[] segArray = fileName.split("\\.");
      return segArray.length > 1 ? segArray[segArray.length - 1] : Constants.EMPTY_STR;
    } else {
      return Constants.EMPTY_STR;
    }
  }

  /**
   * Returns everything before the last '-': "foo-bar-1.0.jar" gives "foo-bar", while "foo.jar" and
   * empty or null input give "".
   */
  private static String getFilePrefix(String fileName) {
    if (fileName != null && !Constants.EMPTY_STR.equals(fileName)) {
      int posIndex = fileName.lastIndexOf("-");
      if (posIndex >= 0) {
        return fileName.substring(0, posIndex);
      } else {
        return Constants.EMPTY_STR;
      }
    } else {
      return Constants.EMPTY_STR;
    }
  }

  /**
   * The match is case-sensitive and limited to the top level of destDir. A file that fails to
   * delete is silently left in place.
   */
  private static void deleteWithPrefix(File destDir, String prefix) {
    File[] files = destDir.listFiles((dir, name) -> name.startsWith(prefix));

    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }
}
