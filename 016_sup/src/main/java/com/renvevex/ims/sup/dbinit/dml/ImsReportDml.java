/*
 * Registers one default report layout for each of three supplier pages: shipping notes (sup1105),
 * purchase orders (sup1104) and appointments (sup1108). Each registration points to an rdlx-json
 * file in the module's resource package.
 */
package com.renvevex.ims.sup.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsReportDml;

/**
 * ims_report初始化数据
 *
 */
@DbMetaData
public class ImsReportDml extends BaseImsReportDml {

    /**
     * 构造函数
     */
    public ImsReportDml() {
        // The second argument matches a menu code from the menu seed, and the first argument
        // appends .001 to that code.
        this.add("sup1105.001", "sup1105", "Default", "d", "com/renvevex/ims/sup/dbinit/resource/report/sup1105.001-01.rdlx-json");
        this.add("sup1104.001", "sup1104", "Default", "d", "com/renvevex/ims/sup/dbinit/resource/report/sup1104.001-01.rdlx-json");
        this.add("sup1108.001", "sup1108", "Default", "d", "com/renvevex/ims/sup/dbinit/resource/report/sup1108.001-01.rdlx-json");
    }
}
