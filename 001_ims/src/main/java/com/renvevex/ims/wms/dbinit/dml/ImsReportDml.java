/*
 * Lists seven wms1450 reports for the base class's add, each using its code as its name, the fixed
 * values "Default" and "d", and a classpath path to its layout file.
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsReportDml;

@DbMetaData
public class ImsReportDml extends BaseImsReportDml {

    public ImsReportDml() {
        super();

        // Each resource path is the report code plus "-01.rdlx-json" under dbinit/resource/report,
        // e.g. wms1450.001 gives wms1450.001-01.rdlx-json.
        super.add("wms1450.001", "wms1450.001", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.001-01.rdlx-json");
        
        super.add("wms1450.004", "wms1450.004", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.004-01.rdlx-json");
        
        super.add("wms1450.007", "wms1450.007", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.007-01.rdlx-json");
        
        super.add("wms1450.012", "wms1450.012", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.012-01.rdlx-json");

        super.add("wms1450.015", "wms1450.015", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.015-01.rdlx-json");

        super.add("wms1450.018", "wms1450.018", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.018-01.rdlx-json");

        super.add("wms1450.021", "wms1450.021", "Default", "d", "com/renvevex/ims/wms/dbinit/resource/report/wms1450.021-01.rdlx-json");

    }
}
