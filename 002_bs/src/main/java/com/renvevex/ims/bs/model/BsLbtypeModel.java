/*
 * Defines the label type master data: its joined select, defaults, verification rules and row
 * checks. The constructor sets up the SQL joins, the default values and the reference and range
 * rules. On insert or update, beforeUpdateRow sends the row to checkRowData. That method enforces
 * which rule codes may be set for each lb_crt_type value, and it raises a BusinessException on the
 * first breach it finds.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsLbtype")
public class BsLbtypeModel extends MasterDataModel {

    public BsLbtypeModel() {
        setModelCode("bs_lbtype");

        // Left joins keep a label type in the result even when a referenced rule, special type,
        // template or org row is missing. Rules and special types are matched on org_code plus
        // their code, but templates are matched on label_temp_code alone. The external-rule check
        // and cut columns (prefix, suffix, length, cut fields, regex) come along so each row
        // carries its rule settings.
        setBaseSelectSql("select bs_lbtype.*,\n" +
                "bs_lbrule.lbrule_name,\n" +
                "bs_lbtype_spcl.lbtype_spcl_name,\n" +
                "bs_olbrule.olbrule_name,\n" +
                "bs_olbrule.chk_pref_char,\n" +
                "bs_olbrule.chk_suff_char,\n" +
                "bs_olbrule.chk_char_len,\n" +
                "bs_olbrule.cut_ord,\n" +
                "bs_olbrule.cut_bpos,\n" +
                "bs_olbrule.cut_rag,\n" +
                "bs_olbrule.cut_std_value,\n" +
                "bs_olbrule.regex,\n" +
                "ims_org.org_name,\n" +
                "bs_label_temp.label_temp_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_lbtype \n" +
                "left join ims_org on bs_lbtype.org_code = ims_org.org_code\n" +
                "left join bs_lbrule on bs_lbtype.org_code = bs_lbrule.org_code and bs_lbtype.lbrule_code = bs_lbrule.lbrule_code\n" +
                "left join bs_olbrule on bs_lbtype.org_code = bs_olbrule.org_code and bs_lbtype.olbrule_code = bs_olbrule.olbrule_code\n" +
                "left join bs_lbtype_spcl on bs_lbtype.org_code = bs_lbtype_spcl.org_code and bs_lbtype.lbtype_spcl_code = bs_lbtype_spcl.lbtype_spcl_code\n" +
                "left join bs_label_temp on bs_label_temp.label_temp_code = bs_lbtype.label_temp_code\n" +
                "left join vi_created_name on bs_lbtype.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lbtype.updated_by=vi_updated_name.user_code\n");

        setUpdateWhereColumns("lb_crt_type", "lpn_type");
        // New rows start valid with lb_crt_type 1 and lpn_type 1, so the defaults already meet the
        // lpn_type requirement in checkRowData.
        setDefaultValueProvider((DataRow newRow) -> {
            newRow.setString("is_valid", "y");
            newRow.setInt("lb_crt_type", 1);
            newRow.setInt("lpn_type", 1);
        });
        // Each relation rule pairs a code column with the table its referenced row lives in, the
        // same tables the select joins; the bitOr flag values are passed through as given.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lbrule_code", "bs_lbrule", CoreUtils.bitOr(9L)));

        // lb_stdqty is kept within the range from zero to DbConstants.QTY_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("lb_stdqty", 1 << 16, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        addVerificationRule(new UpdateRelationVerificationRule("lbtype_spcl_code", "bs_lbtype_spcl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lbrule_code", "bs_lbrule", CoreUtils.bitOr(521L)));
        addVerificationRule(new UpdateRelationVerificationRule("olbrule_code", "bs_olbrule", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("label_temp_code", "bs_label_temp", CoreUtils.bitOr(8201L)));


        // Delete rules are registered for the three tables bs_prod_lb, bs_cust_lb and
        // bs_lbpool_lbtype.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_prod_lb"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_cust_lb"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lbpool_lbtype"));


    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        // Checks run only for events raised on this model instance with an update type of "insert"
        // or "update"; every other type and any other model's event passes through unchecked.
        boolean isTrue = (event.getModel() == this &&
                ("insert".equals(event.getUpdateType())
                        || "update".equals(event.getUpdateType())));
        if (isTrue) {
            checkRowData(dataRow);
        }
    }

    /**
     * Rule-code errors are thrown inside the branches, so they come before the lpn_type error. For
     * example, lb_crt_type 3 with lpn_type 2 and a non-empty lbrule_code fails on lbrule_code
     * first. Every branch requires lpn_type to be 1.
     */
    private void checkRowData(DataRow dataRow) {
        int lbCrtType = DataRowUtils.getIntOrOld(dataRow, "lb_crt_type");
        boolean isLpnTypeErr = false;
        int lpnType = DataRowUtils.getIntOrOld(dataRow, "lpn_type");
        // Type 3 forbids lbrule_code but leaves olbrule_code allowed. Type 1 requires lbrule_code
        // and forbids olbrule_code. All other types forbid both codes.
        if (3 == lbCrtType) {
            // lpn_type必须为1
            if (1 != lpnType) {
                isLpnTypeErr = true;
            }
            // 不能指定料标生成规则
            if (dataRow.existsAndNotEmpty("lbrule_code")) {
                commonEmptyExc(dataRow, "common.condition.value.must.empty", "lbrule_code");
            }
        } else if (1 == lbCrtType) {
            // lpn_type必须为1
            if (1 != lpnType) {
                isLpnTypeErr = true;
            }
            // 必须指定料标生成规则(由其他类型改为1而未传入时亦同)
            if (dataRow.existsAndIsEmpty("lbrule_code") || (dataRow.notExists("lbrule_code")
                    && dataRow.exists("old_lb_crt_type") && 1 != dataRow.getInt("old_lb_crt_type"))) {
                commonEmptyExc(dataRow, "common.condition.value.not.empty", "lbrule_code");
            }
            // 不能指定外部料标规则
            if (dataRow.existsAndNotEmpty("olbrule_code")) {
                commonEmptyExc(dataRow, "common.condition.value.must.empty", "olbrule_code");
            }
        } else {
            // lpn_type必须为1
            if (1 != lpnType) {
                isLpnTypeErr = true;
            }
            // 不能指定料标生成规则
            if (dataRow.existsAndNotEmpty("lbrule_code")) {
                commonEmptyExc(dataRow, "common.condition.value.must.empty", "lbrule_code");
            }
            // 不能指定外部料标规则
            if (dataRow.existsAndNotEmpty("olbrule_code")) {
                commonEmptyExc(dataRow, "common.condition.value.must.empty", "olbrule_code");
            }
        }
        // 组合的lpn type不正确
        if (isLpnTypeErr) {
            // A fresh row holds only the two values the checks used, so the message shows exactly
            // the lb_crt_type and lpn_type pair that was rejected.
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("lb_crt_type", lbCrtType);
            errRow.setObject("lpn_type", lpnType);
            throw new BusinessException(
                    messageHelper.getAsFormat(
                            "common.column.condition.stat.not.opt",
                            checkHelper.getColumnNameAndValue(
                                    errRow, "lb_crt_type"),
                            checkHelper.getColumnNameAndValue(
                                    errRow, "lpn_type")
                    )
            );
        }
    }

    /**
     * Always throws. The message is built from the lb_crt_type column label, the display name of
     * the row's lb_crt_type value from columnMapHelper, and the label of the offending column
     * looked up under "column." plus its name.
     */
    private void commonEmptyExc(DataRow qcSplSchRow, String mesgKey, String column) {
        String errorMessage = messageHelper.getAsFormat(mesgKey,
                messageHelper.get("column.lb_crt_type"),
                columnMapHelper.getColumnValueName("lb_crt_type", qcSplSchRow.getInt("lb_crt_type")),
                messageHelper.get("column." + column)
        );
        throw new BusinessException(errorMessage);
    }

}
