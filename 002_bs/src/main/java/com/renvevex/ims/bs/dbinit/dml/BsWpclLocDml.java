/*
 * Registers nine location rows through the inherited add of BaseBsWpclLocDml, one for each
 * behavior from mes_behavior_0001 to mes_behavior_0009 in BsWpclBehaviorStructDml. Each location
 * code is paired with the behavior of the same number, which is passed twice.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsWpclLocDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsWpclLocDml extends BaseBsWpclLocDml {
    public BsWpclLocDml() {
        // Only locations 0003, 0004 and 0008 pass y as the fifth argument. Every row passes the
        // same trailing 1, 1, 0.
        this.add("mes_loc_0001", "通用扫描工序位置", "mes_behavior_0001", "mes_behavior_0001", "n", 1,1, 0);
        this.add("mes_loc_0002", "通用QC工序位置", "mes_behavior_0002", "mes_behavior_0002", "n", 1, 1, 0);
        this.add("mes_loc_0003", "附属标签工序位置", "mes_behavior_0003", "mes_behavior_0003", "y", 1, 1, 0);
        this.add("mes_loc_0004", "转换标签工序位置", "mes_behavior_0004", "mes_behavior_0004", "y", 1, 1, 0);
        this.add("mes_loc_0005", "简易不良品维修工序位置", "mes_behavior_0005", "mes_behavior_0005", "n", 1, 1, 0);
        this.add("mes_loc_0006", "进出采集工序位置-进站位置", "mes_behavior_0006", "mes_behavior_0006", "n", 1, 1, 0);
        this.add("mes_loc_0007", "进出采集工序位置-出站位置", "mes_behavior_0007", "mes_behavior_0007", "n", 1, 1, 0);
        this.add("mes_loc_0008", "通用包装工序位置", "mes_behavior_0008", "mes_behavior_0008", "y", 1,1, 0);
        this.add("mes_loc_0009", "通用工序回撤位置", "mes_behavior_0009", "mes_behavior_0009", "n", 1, 1, 0);
    }
}
