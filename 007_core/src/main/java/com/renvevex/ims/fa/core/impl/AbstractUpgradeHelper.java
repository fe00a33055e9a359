/*
 * Works out which files of an upgrade package must be updated by comparing the package descriptor
 * with one stored locally, and saves a descriptor as XML. getUpdateFiles reads
 * upgrade_package_info.xml from Constants.APP_USER_DIR, whereas saveInfo writes that file name
 * under UP_CACHE_DIR.
 */
package com.renvevex.ims.fa.core.impl;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.UpgradeHelper;
import com.renvevex.ims.fa.core.util.UpgradePackageDesc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUpgradeHelper implements UpgradeHelper {

    @Override
    public Collection<String> getUpdateFiles(final DataRow params, final UpgradePackageDesc sourceDesc) {
        String fileName = Constants.APP_USER_DIR + File.separator + "upgrade_package_info.xml";
        UpgradePackageDesc destDesc = null;
        // A missing file, or any failure while loading, leaves destDesc null; the empty descriptor
        // created below then makes every source file count as changed.
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                destDesc = UpgradePackageDesc.loadXml(fileName);
            }
        } catch (Exception ex) {

        }
        if (destDesc == null) {
            destDesc = new UpgradePackageDesc();
        }
        Collection<String> files = new ArrayList<>(16);
        for (FileDto dto : sourceDesc.getFiles()) {
            FileDto destDto = destDesc.getBy(dto.getName());
            // Entry names use '/', which is replaced with the platform separator to locate the
            // installed copy under the user directory.
            String destFileName = Constants.APP_USER_DIR + File.separator + StringUtils.replace(dto.getName(), "/", File.separator);
            File destFile = new File(destFileName);
            boolean isAdd = true;
            // A file is listed when the local descriptor lacks it, when its target is absent on
            // disk, or when the lastUpdate values differ; a known, present file with equal
            // timestamps is skipped.
            if (destDto == null) {
                isAdd = true;
            } else if (!destFile.exists()) {
                isAdd = true;
            } else if (destDto != null && DateTimeUtils.notEqual(dto.getLastUpdate(), destDto.getLastUpdate())) {
                isAdd = true;
            } else {
                isAdd = false;
            }
            if (isAdd) {
                files.add(dto.getName());
            }
        }
        return files;
    }

    @Override
    public void saveInfo(final DataRow params, final UpgradePackageDesc desc) {
        String fileName = UP_CACHE_DIR + File.separator + "upgrade_package_info.xml";
        try {
            desc.saveXml(fileName);
        } catch (Exception ex) {
            // Save failures surface as an unchecked SystemException carrying the original message
            // and cause.
            throw new SystemException(ex.getMessage(), ex);
        }
    }

}
