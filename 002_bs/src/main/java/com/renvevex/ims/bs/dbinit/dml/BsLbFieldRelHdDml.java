/*
 * Registers the two field-type headers, bs_label_rule_hd and bs_id_qrcode, whose codes group the
 * detail rows in BsLbFieldRelDtDml.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsLbFieldRelHdDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 标签字段关联表头
 *
 */

@DbMetaData
public class BsLbFieldRelHdDml extends BaseBsLbFieldRelHdDml {

    public BsLbFieldRelHdDml() {
        add("bs_label_rule_hd", "标签规则", 1);
        add("bs_id_qrcode", "标签二维码解析规则", 2);
    }

}
