/*
 * Maintains bs_olbrule, where each rule combines check settings (prefix, suffix, regex, length)
 * with cut settings (order, begin position, range, standard value). The constructor sets the
 * defaults, the number limits and the ims_org and bs_lbtype checks. beforeUpdateRow merges each
 * inserted or updated row with its old values before running its checks. It demands at least one
 * check and requires the cut standard value to be as long as cut_rag when cutting is on. It also
 * rejects a rule whose settings match another rule of the same organization.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 投入品条码规则：数据模型
 * </p>
 *
 */
@DataModel("bs/bsOlbrule")
public class BsOlbruleModel extends MasterDataModel {

    public BsOlbruleModel() {
        setModelCode("bs_olbrule");
        setBaseSelectSql("select bs_olbrule.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_olbrule\n" +
                "left join ims_org on bs_olbrule.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_olbrule.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_olbrule.updated_by=vi_updated_name.user_code\n");
        setUpdateWhereColumns(new String[]{"chk_pref_char", "chk_suff_char", "regex", "chk_char_len", "cut_ord", "cut_bpos", "cut_rag", "cut_std_value", "chk_pref_char"});
        // New rules start valid, with cut_ord 0, which beforeUpdateRow treats as no cutting, and
        // with no length, begin position or range.
        setDefaultValueProvider((DataRow values) -> {
            values.setString("is_valid", "y");
            values.setInt("cut_ord", 0);
            values.setNull("chk_char_len");
            values.setNull("cut_bpos");
            values.setNull("cut_rag");
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // chk_char_len is checked against the limit 4096, and cut_bpos and cut_rag against 512.
        addVerificationRule(new UpdateNumberVerificationRule("chk_char_len", 4096L));
        addVerificationRule(new UpdateNumberVerificationRule("cut_bpos", 512L));
        addVerificationRule(new UpdateNumberVerificationRule("cut_rag", 512L));

        // A rule still referenced by bs_lbtype can't be deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lbtype"));
    }

    /**
     * 数据插入前需要进行组合主键唯一性检查
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        StringBuilder wehereSql = new StringBuilder();
        DataRow dataRow = event.getCurrentRow();
        if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
            DataRow lsDataRow = DataRowImpl.create();
            // lsDataRow takes each column's new value or, if it wasn't sent, the old one, so the
            // duplicate check sees the complete resulting rule even on a partial update.
            BsUtils.setColumnCodeAndValueFromRowOrOld(lsDataRow, dataRow, "chk_pref_char", "chk_suff_char", "regex", "org_code", "chk_char_len", "cut_ord", "cut_bpos", "cut_rag", "cut_std_value", "olbrule_code");
            // Empty fields become is null tests instead of equality tests, since = null matches
            // nothing in SQL. Example: a rule with only chk_pref_char AB produces chk_pref_char
            // =:chk_pref_char and chk_suff_char is null and so on. cut_ord is never part of this
            // comparison.
            if (lsDataRow.notExistsOrIsEmpty("chk_pref_char")) {
                wehereSql.append(" and chk_pref_char is null");
            } else {
                wehereSql.append(" and chk_pref_char =:chk_pref_char");
            }
            if (lsDataRow.notExistsOrIsEmpty("chk_suff_char")) {
                wehereSql.append(" and chk_suff_char is null");
            } else {
                wehereSql.append(" and chk_suff_char =:chk_suff_char");
            }
            if (lsDataRow.notExistsOrIsEmpty("regex")) {
                wehereSql.append(" and regex is null");
            } else {
                wehereSql.append(" and regex =:regex");
            }
            if (lsDataRow.notExistsOrIsEmpty("cut_std_value")) {
                wehereSql.append(" and cut_std_value is null");
            } else {
                wehereSql.append(" and cut_std_value =:cut_std_value");
            }
            if (lsDataRow.notExistsOrIsEmpty("chk_char_len")) {
                wehereSql.append(" and chk_char_len is null");
            } else {
                wehereSql.append(" and chk_char_len =:chk_char_len");
            }
            if (lsDataRow.notExistsOrIsEmpty("cut_bpos")) {
                wehereSql.append(" and cut_bpos is null");
            } else {
                wehereSql.append(" and cut_bpos =:cut_bpos");
            }
            if (lsDataRow.notExistsOrIsEmpty("cut_rag")) {
                wehereSql.append(" and cut_rag is null");
            } else {
                wehereSql.append(" and cut_rag =:cut_rag");
            }

            // The three flags mean no cutting, no length check, and no prefix, suffix or regex. If
            // all three hold, the rule checks nothing and the save is refused.
            final boolean isNone = 0 == DataRowUtils.getIntOrOld(dataRow, "cut_ord");
            final boolean isZero = 0 == DataRowUtils.getIntOrOld(dataRow, "chk_char_len");
            final boolean isOk = StringUtils.isEmpty(DataRowUtils.getStringOrOld(dataRow, "chk_pref_char")
                    + DataRowUtils.getStringOrOld(dataRow, "chk_suff_char")
                    + DataRowUtils.getStringOrOld(dataRow, "regex"));
            if (isNone && isZero && isOk) {
                throw new BusinessException(messageHelper.getAsFormat("common.at.least.value.is.empty",
                        messageHelper.get("column.olbrule_check_rule")));
            }
            // When cutting is on, the standard value must be exactly cut_rag characters long, and
            // a missing value counts as empty. Example: with cut_rag 3, ABC is accepted and AB is
            // rejected.
            if (!isNone) {
                String cutStdValue = DataRowUtils.getStringOrOld(dataRow, "cut_std_value") == null ? "" : DataRowUtils.getStringOrOld(dataRow, "cut_std_value");
                if (cutStdValue.length() != DataRowUtils.getIntOrOld(dataRow, "cut_rag")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0272"));
                }
            }
            // olbrule_code != excludes the row itself, so saving an unchanged rule doesn't find
            // itself as a duplicate.
            String selectSql = "select olbrule_code from bs_olbrule where org_code=:org_code and olbrule_code !=:olbrule_code  " + wehereSql;
            lsDataRow.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            lsDataRow.setString("olbrule_code", DataRowUtils.getStringOrOld(dataRow, "olbrule_code"));
            DataRow row2 = masterDaoHelper.selectOne(selectSql, lsDataRow);
            // Any other rule of the same organization with identical settings blocks the save, and
            // the message gives that rule's code.
            if (row2 != null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0260", row2.getString("olbrule_code")));
            }
        }
    }
}
