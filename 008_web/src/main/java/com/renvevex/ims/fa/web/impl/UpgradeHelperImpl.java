/*
 * Upgrade helper that passes package lookups to UpPackService and downloads a package attachment
 * into the local upgrade cache directory. downLoadFile creates the cache directory if it is
 * missing, hiding it on Windows. It keeps the target path inside that directory and writes the
 * file chunk by chunk from getPackData, deleting a partial file if anything fails.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.impl.AbstractUpgradeHelper;
import com.renvevex.ims.fa.core.util.UpgradeHelper;
import com.renvevex.ims.fa.web.util.UpPackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The type Upgrade helper.
 *
 */
public class UpgradeHelperImpl extends AbstractUpgradeHelper {

    @Autowired
    private UpPackService upPackService;

    @Override
    public DataRow getUpPackInfo(final DataRow params) {
        return this.upPackService.getUpPackInfo(params);
    }

    @Override
    public void downLoadFile(final DataRow params, final String fileName) {
        // 存放位置
        String cacheDir = UpgradeHelper.UP_CACHE_DIR;
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            // The hidden attribute is set only when the directory is created here; a directory
            // that already exists keeps its attributes.
            cacheDirFile.mkdirs();
            // 如果windows，隐藏存放文件
            if (SystemUtils.IS_OS_WINDOWS) {
                Path path = Paths.get(cacheDir);
                try {
                    Files.setAttribute(path, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
                } catch (IOException ex) {
                    throw new SystemException(ex.getMessage(), ex);
                }
            }
        }
        // Forward slashes in the attachment name become platform separators, so nested names
        // create subdirectories.
        String destFileName = cacheDir + File.separator + StringUtils.replace(fileName, "/", File.separator);
        Path basePath = Paths.get(cacheDir).toAbsolutePath().normalize();
        Path destPath = Paths.get(destFileName).toAbsolutePath().normalize();
        // The normalized target must lie strictly inside the cache directory: a name like ../x
        // resolves outside it and is rejected. An empty or "." name resolves to the directory
        // itself and is rejected too.
        if (!destPath.startsWith(basePath) || destPath.equals(basePath)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }

        File fullFile = new File(destFileName);
        File parentFile = fullFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        try (FileOutputStream outStream = new FileOutputStream(destFileName)) {
            DataRow inParams = Params.create();
            inParams.clear();
            inParams.setString("up_pack_code", params.getString("up_pack_code"));
            inParams.setString("att_name", fileName);
            // At most 40 requests are made. Each response gives att_data and, when more data
            // follows, next_seq, which is sent back as seq; the first request carries no seq.
            // After 40 chunks the loop stops whatever next_seq holds.
            int count = 0;
            while (++count <= 40) { // 循环下载
                DataRow row2 = this.upPackService.getPackData(inParams);
                outStream.write(row2.getBytes("att_data"));
                if (row2.notExists("next_seq")) {
                    break;
                }
                inParams.setString("seq", row2.getString("next_seq"));
            }
        } catch (Exception ex) {
            // Try-with-resources has already closed the stream when this runs, so the partial file
            // can be deleted before the error is rethrown as SystemException.
            if (fullFile.exists()) {
                fullFile.delete();
            }
            throw new SystemException(ex.getMessage(), ex);
        }
    }

}
