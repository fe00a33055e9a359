/*
 * Registers eight qc report layouts in the constructor, each as a pair of codes, the Default and d
 * settings, and a classpath path to an rdlx-json file.
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsReportDml;

@DbMetaData
public class ImsReportDml extends BaseImsReportDml {

    public ImsReportDml() {

        // Unlike the other entries, the two codes here differ: qc1100.002 is registered with
        // qc1100.001 and its layout file, so editing qc1100.001-01.rdlx-json changes this entry.
        this.add("qc1100.002", "qc1100.001", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1100.001-01.rdlx-json");
        this.add("qc1100.003", "qc1100.003", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1100.003-01.rdlx-json");
        this.add("qc1500.001", "qc1500.001", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1500.001-01.rdlx-json");
        this.add("qc1500.002", "qc1500.002", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1500.002-01.rdlx-json");
        this.add("qc1550.001", "qc1550.001", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1550.001-01.rdlx-json");
        this.add("qc1550.002", "qc1550.002", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1550.002-01.rdlx-json");
        this.add("qc1600.001", "qc1600.001", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1600.001-01.rdlx-json");
        this.add("qc1600.002", "qc1600.002", "Default", "d", "com/renvevex/ims/qc/dbinit/resource/report/qc1600.002-01.rdlx-json");
    }

}
