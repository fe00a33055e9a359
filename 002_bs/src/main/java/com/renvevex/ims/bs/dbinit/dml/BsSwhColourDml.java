/*
 * Seeds bs_swh_colour with the colour codes for two device codes, HOFON_LIGHT_SHELVES and
 * NOC_RESPONSE, which also appear in bs_swh_dmd. The key spans swh_dmd_code and swh_colour_code,
 * so a colour code only has to be unique within one device code. Each call to the four-argument
 * add builds an insert row, sets fixed flags, and returns what the inherited add(ScriptParams)
 * returns.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class BsSwhColourDml extends Dml {
    public BsSwhColourDml() {
        super("bs_swh_colour");
        setKeyColumns("swh_dmd_code", "swh_colour_code");

        // 昊方亮灯货架
        add("HOFON_LIGHT_SHELVES", "0", "灭灯", 1);
        // These codes step by 32 from 0 up to 192, while the NOC_RESPONSE codes below run from 1
        // to 9.
        add("HOFON_LIGHT_SHELVES", "32", "上架-红色", 2);
        add("HOFON_LIGHT_SHELVES", "64", "通用-绿色", 0);
        add("HOFON_LIGHT_SHELVES", "96", "通用-蓝色", 0);
        add("HOFON_LIGHT_SHELVES", "128", "通用-黄色", 0);
        add("HOFON_LIGHT_SHELVES", "160", "通用-品红", 0);
        add("HOFON_LIGHT_SHELVES", "192", "通用-青色", 0);

        // NOC感应货架
        add("NOC_RESPONSE", "1", "上架-红色", 0);
        add("NOC_RESPONSE", "2", "通用-白色", 0);
        add("NOC_RESPONSE", "3", "通用-绿色", 2);
        add("NOC_RESPONSE", "4", "通用-蓝色", 0);
        add("NOC_RESPONSE", "5", "通用-黄色", 0);
        add("NOC_RESPONSE", "6", "通用-紫色", 0);
        add("NOC_RESPONSE", "7", "通用-橙色", 0);
        add("NOC_RESPONSE", "8", "通用-青色", 0);
        add("NOC_RESPONSE", "9", "通用-粉色", 0);
    }

    public ScriptParams add(String swhDmdCode, String swhColourCode, String swhColourName, int swhColourCls) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setString("swh_dmd_code", swhDmdCode);
        dataRow.setString("swh_colour_code", swhColourCode);
        dataRow.setString("swh_colour_name", swhColourName);
        dataRow.setInt("swh_colour_cls", swhColourCls);
        // Every row is flagged preset and valid with the literal "y".
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");

        return super.add(dataRow);
    }
}
