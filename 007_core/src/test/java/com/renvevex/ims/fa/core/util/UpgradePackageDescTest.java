/*
 * Checks that writing upgrade package info to XML and loading it back keeps a folder entry's file
 * type. One FileDto named lib with type FOlDER is saved under the standard info file name in a
 * temporary directory, then loaded and looked up by name.
 */
package com.renvevex.ims.fa.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.cluster.util.FileType;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrade package info XML: what saveXml writes, loadXml reads back.
 */
class UpgradePackageDescTest {

    @Test
    void loadXmlKeepsTheFileTypeThatSaveXmlWrote(@TempDir File dir) {
        FileDto folder = new FileDto();
        folder.setName("lib");
        folder.setType(FileType.FOlDER);
        UpgradePackageDesc desc = new UpgradePackageDesc();
        desc.add(folder);
        // The file goes into a JUnit temporary directory, so each run starts from an empty folder.
        String fileName = new File(dir, UpgradePackageDesc.XML_UPGRADE_PACKAGE_INFO_NAME).getPath();
        desc.saveXml(fileName);

        // getBy finds the entry by its name, lib.
        assertEquals(FileType.FOlDER, UpgradePackageDesc.loadXml(fileName).getBy("lib").getType());
    }
}
