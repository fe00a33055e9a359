/*
 * Builds INSERT rows for bs_file_dir, keyed by dir_code, that record a directory's name and parent
 * directory code. Each row is marked preset before it is passed to the base add.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 文件目录信息表Dml封装类
 */
public class BaseBsFileDirDml extends Dml {

    public BaseBsFileDirDml() {
        super("bs_file_dir");
        setKeyColumns("dir_code");
    }

    /**
     * 添加文件目录
     *
     * @param dirCode       目录代码
     * @param dirName       目录名称
     * @param parentDirCode 上级目录代码
     * @return 数据
     */
    public ScriptParams add(final String dirCode, final String dirName, final String parentDirCode) {
        // Uses INSERT rather than INSERT_OR_UPDATE, and this class creates no message or
        // attachment rows.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("dir_code", dirCode);
        dataRow.setString("dir_name", dirName);
        dataRow.setString("parent_dir_code", parentDirCode);
        // 目录预定义
        dataRow.setString("is_preset", "y");

        // 执行添加/更新操作!
        return super.add(dataRow);
    }

}
