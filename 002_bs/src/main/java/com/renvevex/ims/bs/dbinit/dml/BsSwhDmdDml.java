/*
 * Seeds bs_swh_dmd with five device entries keyed by swh_dmd_code. The add overload derives
 * auto_off_time and is_voice from the type argument before passing the row to the inherited
 * add(ScriptParams).
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.math.BigDecimal;

@DbMetaData
public class BsSwhDmdDml extends Dml {
    public BsSwhDmdDml() {
        super("bs_swh_dmd");
        setKeyColumns("swh_dmd_code");

        // The third argument is the brand and the fourth is the type; NOC_RESPONSE and SWISSMIC
        // share type 4.
        add("HOFON_LIGHT_SHELVES", "昊方亮灯货架", 2, 1);
        add("ZKU_SMART_TOWER", "智库智能料塔", 1, 0);
        add("NOC_RESPONSE", "NOC感应货架", 4, 4);
        add("SWISSMIC", "瑞微感应货架", 5, 4);
        add("ZKU_SMART_CENTER_STORE", "智库智慧中央仓", 1, 5);
    }

    public ScriptParams add(String swhDmdCode, String swhDmdName, int swhDmdBrand, int swhDmdType) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setString("swh_dmd_code", swhDmdCode);
        dataRow.setString("swh_dmd_name", swhDmdName);
        dataRow.setInt("swh_dmd_brand", swhDmdBrand);
        dataRow.setInt("swh_dmd_type", swhDmdType);
        // Only type 1 gets an auto_off_time of 1, and every other type gets 0. HOFON_LIGHT_SHELVES
        // (type 1) gets ONE, while ZKU_SMART_TOWER (type 0) gets ZERO.
        dataRow.setNumeric("auto_off_time", 1 == swhDmdType ? BigDecimal.ONE : BigDecimal.ZERO);
        dataRow.setString("is_voice", BsUtils.convertBooleanToYN(4 == swhDmdType));  // 仅类型为 4 的设备开启语音播报
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");

        return super.add(dataRow);
    }
}
