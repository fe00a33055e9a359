/*
 * Runs the upgrade program in a separate JVM inside a temporary app folder, then checks the files
 * it left and the manifest it wrote. The folder holds old jars and an old manifest, and its
 * .upgrade cache holds the new files and a new manifest; the child JVM uses the test's own java
 * binary and classpath, runs with the app folder as its working directory, and writes its output
 * to out.log.
 */
package com.renvevex.ims.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvevex.ims.upgrade.util.UpgradePackageDesc;

/**
 * Runs the upgrade program in a child JVM whose working dir is a temp app folder holding a package in .upgrade.
 */
public class ApplicationTest {

  /**
   * JUnit supplies a fresh empty folder for each test.
   */
  @TempDir
  Path appDir;

  @Test
  public void appliesPackageIntoAppFolder() throws Exception {
    Path cache = appDir.resolve(".upgrade");
    Files.createDirectories(cache.resolve("lib"));
    Files.createDirectories(appDir.resolve("lib"));
    // Only the jar and start.sh exist in the cache; the ../escape.txt entry of the new manifest
    // has no file behind it.
    Files.write(cache.resolve("lib/ims-core-2.0.jar"), "new".getBytes(StandardCharsets.UTF_8));
    Files.write(cache.resolve("start.sh"), "echo".getBytes(StandardCharsets.UTF_8));
    // Two older ims-core jars that must be removed, next to other and ims-core-ext jars that must
    // stay, so removal has to go by artifact name and not by a shared prefix.
    Files.write(appDir.resolve("lib/ims-core-1.0.jar"), "old".getBytes(StandardCharsets.UTF_8));
    Files.write(appDir.resolve("lib/ims-core-0.9-SNAPSHOT.jar"), "old".getBytes(StandardCharsets.UTF_8));
    Files.write(appDir.resolve("lib/other-1.0.jar"), "keep".getBytes(StandardCharsets.UTF_8));
    Files.write(appDir.resolve("lib/ims-core-ext-1.0.jar"), "keep".getBytes(StandardCharsets.UTF_8));
    Files.write(appDir.resolve(UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME), (
        "<package magicNumber=\"_v6_upgrade_package_\" version=\"1.0\" projectType=\"ims\"><files>"
      + "<file name=\"old.txt\" size=\"1\" type=\"FILE\" lastUpdate=\"2020-01-01 00:00:00\"/>"
      + "</files></package>").getBytes(StandardCharsets.UTF_8));
    Files.write(cache.resolve(UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME), (
        "<package magicNumber=\"_v6_upgrade_package_\" version=\"2.0\" projectType=\"ims\"><files>"
      + "<file name=\"lib/ims-core-2.0.jar\" size=\"3\" type=\"FILE\" lastUpdate=\"2024-05-01 10:00:00\"/>"
      + "<file name=\"start.sh\" size=\"4\" type=\"FILE\" lastUpdate=\"2024-05-01 10:00:00\"/>"
      + "<file name=\"../escape.txt\" size=\"1\" type=\"FILE\" lastUpdate=\"2024-05-01 10:00:00\"/>"
      + "</files></package>").getBytes(StandardCharsets.UTF_8));

    // Running in a child process lets the program use its working directory as the app folder
    // without changing the test JVM's own.
    Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), Application.class.getName())
        .directory(appDir.toFile()).redirectErrorStream(true).redirectOutput(appDir.resolve("out.log").toFile()).start();
    // waitFor returns false if the process is still running after 60 seconds, which fails the
    // test.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    // The log text is the failure message, so a non-zero exit shows what the program printed.
    assertEquals(0, process.exitValue(), new String(Files.readAllBytes(appDir.resolve("out.log")), StandardCharsets.UTF_8));

    assertEquals("new", new String(Files.readAllBytes(appDir.resolve("lib/ims-core-2.0.jar")), StandardCharsets.UTF_8));
    assertFalse(Files.exists(appDir.resolve("lib/ims-core-1.0.jar")));
    assertFalse(Files.exists(appDir.resolve("lib/ims-core-0.9-SNAPSHOT.jar")));
    assertTrue(Files.exists(appDir.resolve("lib/other-1.0.jar")));
    assertTrue(Files.exists(appDir.resolve("lib/ims-core-ext-1.0.jar")));
    assertTrue(Files.exists(appDir.resolve("start.sh")));
    // After applying, the cache must no longer hold the manifest or the copied jar.
    assertFalse(Files.exists(cache.resolve(UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME)));
    assertFalse(Files.exists(cache.resolve("lib/ims-core-2.0.jar")));

    UpgradePackageDesc merged = UpgradePackageDesc.loadXml(appDir.resolve(UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME).toString());
    assertEquals("2.0", merged.getVersion());
    assertNotNull(merged.getBy("old.txt"));
    assertNotNull(merged.getBy("lib/ims-core-2.0.jar"));
    assertNotNull(merged.getBy("start.sh"));
    assertEquals(3, merged.getFiles().size());
  }
}
