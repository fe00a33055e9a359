/*
 * Registers two preset label-printing templates, a CloudLabel XML layout and an ActiveReports
 * rdlx-json layout, by passing a code, a display name, two integers and a classpath resource path
 * to the parent's add helper.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsLabelTempDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 标签模板
 *
 */
@DbMetaData
public class BsLabelTempDml extends BaseBsLabelTempDml {

    public BsLabelTempDml() {

        // 序列LPN CloudLabel标签模板
        add("LPN_TEMPLATE_CL", "序列LPN打印模板-CloudLabel", 1, 1,
                "com/renvevex/ims/bs/dbinit/resource/other/seq_lpn_label_temp_cl_01.xml");

        // 序列LPN ActiveReports标签模板
        add("LPN_TEMPLATE_AR", "序列LPN打印模板-ActiveReports", 1, 0,
                "com/renvevex/ims/bs/dbinit/resource/other/seq_lpn_label_temp_ar_01.rdlx-json");
    }
}
