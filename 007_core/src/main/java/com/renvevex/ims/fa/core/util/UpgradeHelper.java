package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.io.File;
import java.util.Collection;

/**
 * 升级帮助类
 * <p>
 * 升级帮助类
 * </p>
 *
 */

public interface UpgradeHelper {
    /** 升级的缓存目录. */
    String UP_CACHE_DIR = Constants.APP_USER_DIR + File.separator + ".upgrade";

    /** 最多的升级包个数. */
    int MAX_SEG_COUNT = 40;

    /**
     * 获取升级包信息
     *
     * @param command 存储过程调用时所用的参数信息
     * @return 升级包信息
     */
    DataRow getUpPackInfo(final DataRow command);

    /**
     * 获取要更新的文件列表
     *
     * @param command  存储过程调用时所用的参数信息
     * @param localPkg 本地升级包信息
     * @return 需要更新的文件列表
     */
    Collection<String> getUpdateFiles(final DataRow command, final UpgradePackageDesc localPkg);

    /**
     * 下载文件 
     *
     * @param command  存储过程调用时所用的参数信息
     * @param fileName 文件名
     */
    void downLoadFile(final DataRow command, final String fileName);

    /**
     * 保存升级包信息
     *
     * @param command    存储过程调用时所用的参数信息
     * @param localPkg   本地升级包信息
     */
    void saveInfo(final DataRow command, final UpgradePackageDesc localPkg);
}
