/*
 * Registers twenty-two report entries through the add method inherited from BaseImsReportDml, all
 * in the constructor. Every call follows one pattern: the report code is passed twice, then
 * "Default" and "d", then a resource path built from that same code. The codes fall into four
 * blocks, eam1200, eam1250, eam1350 and eam1450, with gaps in the numbering inside each block.
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsReportDml;

@DbMetaData
public class ImsReportDml extends BaseImsReportDml
{

    public ImsReportDml()
    {
        super();
        
        // The file path is the code plus "-01.rdlx-json" under
        // com/renvevex/ims/eam/dbinit/resource/report. For example, eam1200.001 maps to
        // .../report/eam1200.001-01.rdlx-json. When adding or renaming an entry, keep both code
        // arguments and the file name in step.
        this.add("eam1200.001", "eam1200.001", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1200.001-01.rdlx-json");
        
        this.add("eam1200.002", "eam1200.002", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1200.002-01.rdlx-json");
        
        this.add("eam1200.005", "eam1200.005", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1200.005-01.rdlx-json");
        
        this.add("eam1200.007", "eam1200.007", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1200.007-01.rdlx-json");
        
        this.add("eam1200.008", "eam1200.008", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1200.008-01.rdlx-json");
        
        // The eam1250 block adds .001, .002 and .004, then .011 to .013, so the suffixes within a
        // block need not be contiguous.
        this.add("eam1250.001", "eam1250.001", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.001-01.rdlx-json");
        
        this.add("eam1250.002", "eam1250.002", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.002-01.rdlx-json");
        
        this.add("eam1250.004", "eam1250.004", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.004-01.rdlx-json");
        
        this.add("eam1250.011", "eam1250.011", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.011-01.rdlx-json");
        
        this.add("eam1250.012", "eam1250.012", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.012-01.rdlx-json");
        
        this.add("eam1250.013", "eam1250.013", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1250.013-01.rdlx-json");
        
        // The eam1350 block uses the same third and fourth arguments, "Default" and "d", as every
        // other entry in this constructor.
        this.add("eam1350.001", "eam1350.001", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1350.001-01.rdlx-json");
        
        this.add("eam1350.002", "eam1350.002", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1350.002-01.rdlx-json");
        
        this.add("eam1350.005", "eam1350.005", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1350.005-01.rdlx-json");
        
        this.add("eam1350.013", "eam1350.013", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1350.013-01.rdlx-json");
        
        this.add("eam1350.015", "eam1350.015", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1350.015-01.rdlx-json");
        
        // In the eam1450 block, .015 is added before .012. These calls are therefore not in
        // numeric order, and the order here is the order in which the entries reach add.
        this.add("eam1450.001", "eam1450.001", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.001-01.rdlx-json");
        
        this.add("eam1450.003", "eam1450.003", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.003-01.rdlx-json");
        
        this.add("eam1450.006", "eam1450.006", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.006-01.rdlx-json");
        
        this.add("eam1450.008", "eam1450.008", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.008-01.rdlx-json");
        
        this.add("eam1450.015", "eam1450.015", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.015-01.rdlx-json");
        
        // This is the final entry. Its path follows the same code-plus-"-01" rule as all the
        // others.
        this.add("eam1450.012", "eam1450.012", "Default", "d",
                 "com/renvevex/ims/eam/dbinit/resource/report/eam1450.012-01.rdlx-json");
    }

}
