/*
 * Maintains label rule headers in bs_label_rule_hd. The class also serves one endpoint that lists
 * the label fields available to these rules. Before this model writes a row, beforeUpdateRow
 * handles deletes and saves differently. A delete is refused for preset rules and for rules that
 * are still named in certain organization parameters. An insert or update is refused if its prefix
 * is already used by another rule, and an update also gets a stored-row check. After an insert or
 * update has been written, afterUpdateRow rejects the rule if another rule has the same prefix,
 * serial code, serial size and rule data.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>标签规则表(bs_label_rule_hd)Dao</p>
 */
@DataModel("bs/bsLabelRuleHd")
public class BsLabelRuleHdModel extends MasterDataModel {
    /**
     * The read query adds the creator and updater names through left joins. The default value
     * provider fills label_type 1, sn_code 1 and sn_size 5 on new rows.
     */
    public BsLabelRuleHdModel() {
        this.setModelCode("bs_label_rule_hd");
        this.setBaseSelectSql("select bs_label_rule_hd.*,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_label_rule_hd\n"
                + "left join vi_created_name on bs_label_rule_hd.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_label_rule_hd.updated_by=vi_updated_name.user_code\n"
        );

        this.setCheckOrgAuthority("n");
        // The three numeric arguments are the limits this rule applies when it checks sn_size.
        this.addVerificationRule(new UpdateNumberVerificationRule(
                "sn_size",
                2048L,
                2L,
                10L
        ));
        this.setDefaultValueProvider(values -> {
            // 默认有效
            values.setString("is_valid", "y");

            values.setInt("label_type", 1);

            values.setInt("sn_code", 1);
            // 序号编码长度
            values.setInt("sn_size", 5);
        });
    }

    /**
     * 更新标签规则主档前检查
     *
     * @param event 更新事件
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // checkData loads the stored rule by its old code, and the delete is then refused if that
        // rule is marked preset. The delete is also refused if bs_org_prm holds the old code as
        // the value of any of the seven parameter codes listed below.
        if (event.getModel() == this && "delete".equals(event.getUpdateType())) {
            DataRow p = DataRowImpl.create();
            p.setString("label_rule_code", event.getCurrentRow().getString("old_label_rule_code"));
            DataRow tempDb = checkHelper.checkData("bs_label_rule_hd", p, 1L);
            //是否为预设项
            if ("y".equals(tempDb.getString("is_preset"))) {
                throw new SystemException(messageHelper.get("common.delete.preset.error"));
            }
            String sql = "select org_prm_value from bs_org_prm"
                    + "\nwhere org_prm_code in (:codes) and org_prm_value=:old_label_rule_code";
            // The list is bound to :codes and expands into the IN clause of the query above.
            List<String> codes = new ArrayList<>(16);
            codes.add("bsp013");
            codes.add("bsp016");
            codes.add("bsp018");
            codes.add("bsp025");
            codes.add("bsp027");
            codes.add("bsp029");
            codes.add("bsp065");
            DataRow params = new DataRowImpl();
            params.setObject("old_label_rule_code", event.getCurrentRow().getObject("old_label_rule_code"));
            params.setObject("codes", codes);
            if (masterDaoHelper.hasData(sql, params)) {
                throw new SystemException(checkHelper.getDeleteReferenceMsg(
                        event.getCurrentRow(),
                        "label_rule_code",
                        "bs_org_prm"));
            }
        } else if (event.getModel() == this && !"delete".equals(event.getUpdateType())
                && event.getCurrentRow().existsAndNotEmpty("prefix")) {
            // Any other existing row with the same prefix rejects the write. Rows without a prefix
            // skip this check.
            String sql = "select prefix from bs_label_rule_hd\n" +
                    "where prefix=:prefix";
            // On update, the row's own old code is excluded, so saving a rule without changing its
            // prefix does not collide with itself. On insert, every existing row with that prefix
            // counts.
            if ("update".equals(event.getUpdateType())) {
                sql += "\nand label_rule_code<>:old_label_rule_code";
            }
            if (masterDaoHelper.hasData(sql, event.getCurrentRow())) {
                throw new SystemException(checkHelper.getColumnExistsMsg(event.getCurrentRow(), new String[]{
                        "prefix"}));
            }

        }
        // This runs on every update of this model, after the prefix check, and uses its own flag
        // value for checkData on the stored row.
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            DataRow params = DataRowImpl.create();
            params.setString("label_rule_code", event.getCurrentRow().getString("old_label_rule_code"));
            checkHelper.checkData("bs_label_rule_hd", params, 131073L);
        }
    }

    /**
     * This runs after the row has been written, so the query compares the saved values against
     * every other rule. Null prefixes and null rule_data are both turned into '-', so two nulls
     * count as equal. For example, if rule A has no prefix, sn_code 1, sn_size 5 and no rule_data,
     * and a new rule B is saved with the same values, A is found and the write is rejected.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean insert = "insert".equals(event.getUpdateType()),
                update = "update".equals(event.getUpdateType());
        boolean flag = (event.getModel() == this) && (insert || update);
        if (flag) {
            String sql = "select a.label_rule_code,a.label_rule_name,a.rule_data" +
                    "\nfrom bs_label_rule_hd a \n" +
                    "where a.label_rule_code<>:label_rule_code\n" +
                    "  and exists(select 1 \n" +
                    "  from bs_label_rule_hd x \n" +
                    "  where x.label_rule_code=:label_rule_code\n" +
                    "    and (case when a.prefix is null then N'-' else a.prefix end = case when x.prefix is null then N'-' else x.prefix end)\n" +
                    "    and a.sn_code=x.sn_code\n" +
                    "    and a.sn_size=x.sn_size and case when a.rule_data is null then N'-' else a.rule_data end=\n" +
                    "case when x.rule_data is null then N'-' else x.rule_data end)";


            // The code as written, which on update is the new code, is bound as :label_rule_code.
            // An update that does not send the code binds the old one.
            if (update && row.notExists("label_rule_code")) {
                // This writes into the event's current row, so later handlers also see
                // label_rule_code filled in.
                row.setObject("label_rule_code", row.getObject("old_label_rule_code"));
            }
            DataRow dataRow = masterDaoHelper.selectOne(sql, row);
            if (dataRow != null) {
                // The message is formatted with the code being saved first and the code of the
                // conflicting rule second.
                throw new SystemException(messageHelper.getAsFormat("bs.msg.2621", row.getString("label_rule_code"), dataRow.getString("label_rule_code")));
            }

        }

    }

    /**
     * 查询标签字段对应字段撷取和输出属性
     *
     * @param params browse context,doesn't have value
     * @return dataTable
     */
    @ResponseBody
    @RequestMapping(value = "/getLabelFieldRel", method= RequestMethod.POST)
    public DataTable getLabelFieldRel(@RequestBody final Params params) {
        // The request body is not read, and the field type is always bs_label_rule_hd. Because of
        // the left join, a field with no message in the current locale is still returned, with a
        // null caption.
        String sql = "select\n"
                + "bs_lb_field_rel_dt.lb_field_rel_key,\n"
                + "bs_lb_field_rel_dt.field_name,\n"
                + "bs_lb_field_rel_dt.is_fix,\n"
                + "ims_message.msg_value as field_caption \n"
                + "from bs_lb_field_rel_dt\n"
                + "left join ims_message on bs_lb_field_rel_dt.field_msg_key = ims_message.msg_key \n"
                + "and ims_message.locale_code = :locale_code\n"
                + "where bs_lb_field_rel_dt.lb_field_type_code = :lb_field_type_code";
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("lb_field_type_code", "bs_label_rule_hd");
        dataRow.setString("locale_code", requestHelper.getLocaleCode());
        return masterDaoHelper.select(sql, dataRow);

    }

}
