/*
 * Builds insert rows for bs_file, keyed by file_code. For every file it also builds an attachment
 * row whose data is a BinaryResourceDelayLoaderImpl over the given class path resource. A freshly
 * generated global_id on the file row becomes the attachment's att_ref_id, and the attachment is
 * queued on attDml. getArrayDml returns attDml and its data Dml once any attachment was queued,
 * otherwise an empty array.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.BinaryResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsAttsDml;

/**
 * 文件信息管理表Dml封装类
 */
@DbMetaData
public class BaseBsFileDml extends Dml implements AdditionalDml {

    /**
     * 附件数据类
     */
    private final BaseImsAttsDml attDml = new BaseImsAttsDml();

    public BaseBsFileDml() {
        super("bs_file");
        setKeyColumns("file_code");
    }

    /**
     * 添加文件信息
     *
     * @param fileCode          文件代码
     * @param fileName          文件名称
     * @param dirCode           目录代码
     * @param fileClassPathName 资源文件
     */
    public ScriptParams add(final String fileCode, final String fileName, final String dirCode, final String fileClassPathName) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("global_id", UUID_HELPER.next());
        dataRow.setString("file_code", fileCode);
        dataRow.setString("file_name", fileName);
        dataRow.setString("dir_code", dirCode);

        // 附件信息
        ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
        // Example: file code "F01" gives att_code "BS_FILE-F01". The attachment name repeats the
        // file name.
        attRow.setString("att_code", "BS_FILE-" + dataRow.getString("file_code"));
        attRow.setString("att_ref_id", dataRow.getString("global_id"));
        attRow.setString("att_name", dataRow.getString("file_name"));
        // No available() check is made here, so every call queues one attachment row.
        attRow.setObject("att_data", new BinaryResourceDelayLoaderImpl(fileClassPathName));
        attDml.add(attRow);

        // 执行添加/更新操作!
        return super.add(dataRow);
    }

    public Dml[] getArrayDml() {
        if (!attDml.getParams().isEmpty()) {
            return new Dml[]{attDml, attDml.getAttDataDml()};
        } else {
            return new Dml[0];
        }
    }
}
