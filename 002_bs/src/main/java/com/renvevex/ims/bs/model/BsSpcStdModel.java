/*
 * Maintains specification standard rows in bs_spc_std. The constructor sets up three things: the
 * joined query that adds material, sample project, tool, organization, unit and user names; the
 * defaults for new rows; and relation rules on five code columns. beforeUpdateRow then enforces
 * the rules for the spec types before a row is saved. On insert it checks the required limits and
 * derives centre lines, while on update it only nulls the columns that do not fit the row's spec
 * type and control-chart flag. Type 2 keeps upper limits, type 3 keeps lower limits, and any other
 * type value is handled as a two-sided spec.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsSpcStd")
public class BsSpcStdModel extends MasterDataModel {

    public BsSpcStdModel() {
        setModelCode("bs_spc_std");
        setBaseSelectSql(
                "select bs_spc_std.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.prod_model,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "vi_bs_spl_tool.spl_tool_name,\n" +
                "ims_org.org_name,\n" +
                "vi_bs_munit.munit_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                        "from bs_spc_std\n" +
                        "left join bs_mtrl on bs_spc_std.org_code = bs_mtrl.org_code and bs_spc_std.mtrl_code = bs_mtrl.mtrl_code\n" +
                        "left join bs_spl_prj on bs_spc_std.org_code = bs_spl_prj.org_code and bs_spc_std.spl_prj_code = bs_spl_prj.spl_prj_code\n" +
                        "left join vi_bs_spl_tool on bs_spc_std.org_code = vi_bs_spl_tool.org_code and bs_spc_std.spl_tool_code = vi_bs_spl_tool.spl_tool_code\n" +
                        "left join ims_org on bs_spc_std.org_code = ims_org.org_code\n" +
                        "left join vi_bs_munit on bs_spc_std.org_code = vi_bs_munit.org_code and bs_spc_std.munit = vi_bs_munit.munit\n" +
                        "left join vi_created_name on bs_spc_std.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_spc_std.updated_by=vi_updated_name.user_code\n");
        // New rows start with the control-chart flag off, marked valid, and every limit and
        // centre-line column null, so only limits that are entered or derived in beforeUpdateRow
        // end up stored.
        setDefaultValueProvider(values -> {
            values.setString("is_std_ctl", "n");
            values.setString("is_valid", "y");
            values.setNull("std_usl");
            values.setNull("std_sl");
            values.setNull("std_lsl");
            values.setNull("std_x_ucl");
            values.setNull("std_x_cl");
            values.setNull("std_x_lcl");
            values.setNull("std_r_ucl");
            values.setNull("std_r_cl");
            values.setNull("std_r_lcl");
        });

        // Relation rules tie each code column to the listed table or view; spl_prj_code is the
        // only one registered with a different flag value from the others.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(521L)));
        addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("munit", "vi_bs_munit", CoreUtils.bitOr(9L)));
        setUpdateWhereColumns("spec_type", "is_std_ctl");
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        // 获取规格类型 isStdCtl是否控制图
        int specType = dataRow.existsAndNotEmpty("spec_type") ? dataRow.getInt("spec_type") : dataRow.getInt("old_spec_type");
        String isStdCtl = dataRow.existsAndNotEmpty("is_std_ctl") ? dataRow.getString("is_std_ctl") : dataRow.getString("old_is_std_ctl");
        // 执行新增操作时,需要对数据进行规则检查
        if (isInsert) {
            //单边规格上限:supper upper limit
            if (2 == specType) {
                // Upper-only spec: std_usl is required. With the chart on, both std_x_ucl and
                // std_r_ucl are also required; with any other flag they are cleared. Both failures
                // raise bs.msg.2694 formatted with the display name of spec type 2.
                if (dataRow.notExistsOrIsEmpty("std_usl")) {
                    String typeValMsg = columnMapHelper.getColumnValueName("spec_type", 2);
                    //规格上限不能为空
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2694", typeValMsg));
                } else {
                    if ("y".equals(isStdCtl)) {
                        boolean stdxUclBool = dataRow.notExistsOrIsEmpty("std_x_ucl");
                        boolean stdrUclBool = dataRow.notExistsOrIsEmpty("std_r_ucl");
                        if (stdxUclBool || stdrUclBool) {
                            String typeValMsg = columnMapHelper.getColumnValueName("spec_type", 2);
                            //控制图启用时,上限控制线不能为空
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2694", typeValMsg));
                        }
                    } else {
                        dataRow.setNull("std_x_ucl");
                        dataRow.setNull("std_r_ucl");
                    }
                }
                // Whatever was sent, every lower, centre and standard-line column is nulled, so an
                // upper-only row keeps at most std_usl, std_x_ucl and std_r_ucl.
                dataRow.setNull("std_r_lcl");
                dataRow.setNull("std_x_lcl");
                dataRow.setNull("std_x_cl");
                dataRow.setNull("std_r_cl");
                dataRow.setNull("std_lsl");
                dataRow.setNull("std_sl");
            }
            //单边规格下限:supper lower limit
            else if (3 == specType) {
                // Lower-only spec mirrors the upper case: std_lsl is required, and with the chart
                // on std_x_lcl and std_r_lcl are required too; both failures raise bs.msg.2699
                // with the display name of spec type 3.
                if (dataRow.notExistsOrIsEmpty("std_lsl")) {
                    String typeValMsg = columnMapHelper.getColumnValueName("spec_type", 3);
                    //规格下限不能为空
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2699", typeValMsg));
                } else {
                    if ("y".equals(isStdCtl)) {
                        boolean stdxUclBool = dataRow.notExistsOrIsEmpty("std_x_lcl");
                        boolean stdrUclBool = dataRow.notExistsOrIsEmpty("std_r_lcl");
                        if (stdxUclBool || stdrUclBool) {
                            String typeValMsg = columnMapHelper.getColumnValueName("spec_type", 3);
                            //控制图启用时,下限控制线不能为空
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2699", typeValMsg));
                        }
                    } else {
                        dataRow.setNull("std_x_lcl");
                        dataRow.setNull("std_r_lcl");
                    }
                }
                // A lower-only row keeps at most std_lsl, std_x_lcl and std_r_lcl; all upper,
                // centre and standard-line columns are nulled.
                dataRow.setNull("std_r_ucl");
                dataRow.setNull("std_x_ucl");
                dataRow.setNull("std_x_cl");
                dataRow.setNull("std_r_cl");
                dataRow.setNull("std_usl");
                dataRow.setNull("std_sl");
            } else {// 双向规格控制
                //上下限:Upper/Lower limit
                BigDecimal stdUsl = checkHelper.checkDataRowAndGetValue(dataRow, "std_usl", 3L, BigDecimal.class);
                BigDecimal stdLsl = checkHelper.checkDataRowAndGetValue(dataRow, "std_lsl", 3L, BigDecimal.class);
                //检查是否规格下限不小于规格上限，是否符合范围
                if (NumberUtils.greaterEqual(stdLsl, stdUsl)) {
                    String mess = checkHelper.getColumnNameAndValue(dataRow, "std_lsl");
                    // The error message reports the allowed range as DbConstants.QTY_MIN_VALUE up
                    // to the entered std_usl.
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, DbConstants.QTY_MIN_VALUE, dataRow.getNumeric("std_usl")));
                }
                //中线:Standard line
                dataRow.setObject("std_sl", NumberUtils.divide(NumberUtils.add(stdUsl, stdLsl), 2));

                // With the chart on, the X and R control lines follow the same pattern: both
                // bounds are required, the lower must be strictly below the upper, and the centre
                // line is the midpoint. For example, x_ucl 9 and x_lcl 7 give std_x_cl 8. The X
                // pair is checked before the R pair, so an X error is reported first.
                if ("y".equals(isStdCtl)) {
                    //统计值控制上限:Control upper limit
                    BigDecimal stdxUcl = checkHelper.checkDataRowAndGetValue(dataRow, "std_x_ucl", 3L, BigDecimal.class);
                    //统计值控制下限:Control lower limit
                    BigDecimal stdxLcl = checkHelper.checkDataRowAndGetValue(dataRow, "std_x_lcl", 3L, BigDecimal.class);
                    if (NumberUtils.greaterEqual(stdxLcl, stdxUcl)) {
                        String mess = checkHelper.getColumnNameAndValue(dataRow, "std_x_lcl");
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, DbConstants.QTY_MIN_VALUE, dataRow.getNumeric("std_x_ucl")));
                    }
                    //极差值控制上限:Range value Control upper limit
                    BigDecimal stdrUcl = checkHelper.checkDataRowAndGetValue(dataRow, "std_r_ucl", 3L, BigDecimal.class);
                    //极差值控制下限:Range value Control lower limit
                    BigDecimal stdrLcl = checkHelper.checkDataRowAndGetValue(dataRow, "std_r_lcl", 3L, BigDecimal.class);
                    if (NumberUtils.greaterEqual(stdrLcl, stdrUcl)) {
                        String mess = checkHelper.getColumnNameAndValue(dataRow, "std_r_lcl");
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, DbConstants.QTY_MIN_VALUE, dataRow.getNumeric("std_r_ucl")));
                    }
                    dataRow.setObject("std_x_cl", NumberUtils.divide(NumberUtils.add(stdxUcl, stdxLcl), 2));
                    dataRow.setObject("std_r_cl", NumberUtils.divide(NumberUtils.add(stdrUcl, stdrLcl), 2));
                } else {
                    // Any flag other than y, including an empty one, clears all four control lines
                    // and both centre lines.
                    dataRow.setNull("std_x_ucl");
                    dataRow.setNull("std_x_lcl");
                    dataRow.setNull("std_r_ucl");
                    dataRow.setNull("std_r_lcl");
                    dataRow.setNull("std_x_cl");
                    dataRow.setNull("std_r_cl");
                }
            }
        } else if(isUpdate){
            // 更新时按规格类型清空不适用的字段
            if (2 == specType) {//单边规格上限:supper upper limit
                // Updates run no limit checks and only null columns that do not fit the type. The
                // upper control lines are cleared only when the flag is exactly n, so another flag
                // value leaves them as sent.
                if ("n".equals(isStdCtl)) {
                    dataRow.setNull("std_x_ucl");
                    dataRow.setNull("std_r_ucl");
                }
                // Lower, centre and standard-line columns are always cleared for an upper-only row
                // on update, matching the insert result.
                dataRow.setNull("std_r_lcl");
                dataRow.setNull("std_x_lcl");
                dataRow.setNull("std_x_cl");
                dataRow.setNull("std_r_cl");
                dataRow.setNull("std_lsl");
                dataRow.setNull("std_sl");
            } else if (3 == specType) {//单边规格下限:supper lower limit
                // Lower control lines are cleared only when the flag is exactly n; upper, centre
                // and standard-line columns are always cleared for a lower-only row.
                if ("n".equals(isStdCtl)) {
                    dataRow.setNull("std_x_lcl");
                    dataRow.setNull("std_r_lcl");
                }
                dataRow.setNull("std_x_ucl");
                dataRow.setNull("std_r_ucl");
                dataRow.setNull("std_x_cl");
                dataRow.setNull("std_r_cl");
                dataRow.setNull("std_usl");
                dataRow.setNull("std_sl");
            } else {// 双向规格控制
                // For a two-sided update with the flag n, all six control and centre columns are
                // cleared. The limits and std_sl are left as sent, since no midpoint is recomputed
                // on update.
                if ("n".equals(isStdCtl)) {
                    dataRow.setNull("std_x_ucl");
                    dataRow.setNull("std_x_lcl");
                    dataRow.setNull("std_r_ucl");
                    dataRow.setNull("std_r_lcl");
                    dataRow.setNull("std_x_cl");
                    dataRow.setNull("std_r_cl");
                }
            }
        }
    }
}
