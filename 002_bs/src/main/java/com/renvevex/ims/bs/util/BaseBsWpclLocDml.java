/*
 * Builds seed rows for bs_wpcl_loc, keyed by org_code and loc_code, and stores the location name
 * as a message row through messageDml. add(ScriptParams) derives the name key, drops the raw name
 * and fills defaults before the base Dml adds the row. The typed overload builds a global row with
 * org_code "." and passes it through the same method. getArrayDml hands over the message Dml so
 * its rows are produced with this table.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域位置基础DML
 *
 */
public class BaseBsWpclLocDml extends Dml implements AdditionalDml {


    public static final String LOC_NAME_KEY_PREFIX = "loc_name_key.";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域位置基础DML
     */
    public BaseBsWpclLocDml() {
        super("bs_wpcl_loc");
        setKeyColumns("org_code", "loc_code");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        if (dataRow.existsAndNotEmpty("loc_name")) {
            // The key uses loc_code alone; for example, L1 gives loc_name_key.L1, so locations
            // that share a code across orgs share one message key.
            dataRow.setString("loc_name_key", LOC_NAME_KEY_PREFIX + dataRow.getString("loc_code"));
            ScriptParams row = messageDml.add(dataRow.getString("loc_name_key"), dataRow.getString("loc_name"));
            row.setString("msg_type", "c");
        }

        dataRow.remove("loc_name");

        // When absent or null, hardware_type and print_direction default to 1 and
        // behavior_chg_stat to 0; is_preset and is_valid default to y when absent or empty.
        // need_print gets no default.
        if (dataRow.notExistsOrIsNull("hardware_type")) {
            dataRow.setInt("hardware_type", 1);
        }
        if (dataRow.notExistsOrIsNull("print_direction")) {
            dataRow.setInt("print_direction", 1);
        }
        if (dataRow.notExistsOrIsNull("behavior_chg_stat")) {
            dataRow.setInt("behavior_chg_stat", 0);
        }
        if (dataRow.notExistsOrIsEmpty("is_preset")) {
            dataRow.setString("is_preset", "y");
        }
        if (dataRow.notExistsOrIsEmpty("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        return super.add(dataRow);
    }

    /**
     * 添加
     */
    public ScriptParams add(final String locCode, final String locName, final String behaviorCode,
                            final String defBehaviorCode, final String needPrint, final int hardwareType,
                            final int printDirection, final int behaviorChgStat) {
        // The int parameters are always set here, so the defaults in add never replace them for
        // rows built by this overload.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("org_code", ".");
        dataRow.setString("loc_code", locCode);
        dataRow.setString("loc_name", locName);
        dataRow.setString("behavior_code", behaviorCode);
        dataRow.setString("def_behavior_code", defBehaviorCode);
        dataRow.setString("need_print", needPrint);
        dataRow.setInt("hardware_type", hardwareType);
        dataRow.setInt("print_direction", printDirection);
        dataRow.setInt("behavior_chg_stat", behaviorChgStat);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        return  add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
