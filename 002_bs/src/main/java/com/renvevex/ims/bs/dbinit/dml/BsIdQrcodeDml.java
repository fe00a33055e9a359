/*
 * Seeds the bs_id_qrcode table with two preset QR-code parsing rules, one plain-text and one JSON,
 * each an INSERT row keyed by qrcode_code. The rule content is not read here: each row holds a
 * TextResourceDelayLoaderImpl that points at a classpath resource. The fields such rules can use
 * are registered separately, under the bs_id_qrcode type code, by BsLbFieldRelHdDml and
 * BsLbFieldRelDtDml.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 标准二维码解析规则
 *
 */
@DbMetaData(priority = 1)
public class BsIdQrcodeDml extends Dml {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public BsIdQrcodeDml(final DbMetaContext dbMetaContext) {
        super("bs_id_qrcode", dbMetaContext);

        // qrcode_code is declared the key column, so the two codes below must stay distinct.
        setKeyColumns(new String[]{"qrcode_code"});

        ScriptParams dataRow = null;

        // 序列LPN二维码规则-普通文本
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("qrcode_code", "LPN_QRCODE_TEXT");
        dataRow.setString("qrcode_name", "序列LPN二维码规则-普通文本");
        dataRow.setInt("qrcode_type", 1); // 普通文本
        dataRow.setInt("qrcode_class", 1);
        // setObject stores the loader object itself in qrcode_data, not the text of the file.
        dataRow.setObject("qrcode_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/lable/lpn_qrcode_test.json")); // 二维码内容延迟加载
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 序列LPN二维码规则-JSON
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("qrcode_code", "LPN_QRCODE_JSON");
        dataRow.setString("qrcode_name", "序列LPN二维码规则-JSON");
        dataRow.setInt("qrcode_type", 2); // JSON
        dataRow.setInt("qrcode_class", 1);
        dataRow.setObject("qrcode_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/lable/lpn_qrcode_json.json")); // 二维码内容延迟加载
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);
    }
}
