/*
 * Serves records of the bs_spc_ccnt table joined to their bs_spc_scnt row and lookup names, with
 * three child tables: sub rows and sub detail rows (both looked up by scnt_code) and rule rows
 * (looked up by ccnt_code). When the select model is "complete", afterSelect pivots the detail
 * rows so each sub seq becomes one row with one column per ng_item_code. Deleting a bs_spc_ccnt
 * row first strips its cc_type from the parent scnt's comma-separated crt_cc_type. Three POST
 * endpoints list the rules that can be chosen, list the rule codes already linked to a ccnt, and
 * pass a rule table to BsSpcCommonService after checking that the ccnt exists and its state.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsSpcCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsSpcCcnt")
public class BsSpcCcntModel extends MasterDataModel {

    /**
     * Used only by save, to apply the submitted rule table.
     */
    @Autowired
    private BsSpcCommonService bsSpcCommonService;

    public BsSpcCcntModel() {
        setModelCode("bs_spc_ccnt");
        // Every join is a left join keyed on org_code as well as the code, so a ccnt row with no
        // matching scnt or lookup row still returns, with nulls in those columns; bs_dev is joined
        // twice (dev1 for mf_dev_code, dev2 for ck_dev_code), and the names are aliased so the two
        // dev_name columns stay apart.
        setBaseSelectSql("select bs_spc_ccnt.*,\n" +
                         "bs_mtrl.mtrl_code,\n" +
                         "bs_mtrl.mtrl_name,\n" +
                         "bs_mtrl.mtrl_desc,\n" +
                         "bs_mtrl.prod_model,\n" +
                         "bs_spc_scnt.ng_item_codes,\n" +
                         "bs_spc_scnt.spc_sub_count,\n" +
                         "bs_spc_scnt.dept_code,\n" +
                         "ims_dept.dept_name,\n" +
                         "bs_spc_scnt.pt_code,\n" +
                         "bs_pt.pt_name,\n" +
                         "bs_spc_scnt.pl_code,\n" +
                         "bs_pl.pl_name,\n" +
                         "bs_spc_scnt.mf_dev_code,\n" +
                         "dev1.dev_name as bs_mf_dev_name,\n" +
                         "bs_spc_scnt.ck_dev_code,\n" +
                         "dev2.dev_name as bs_ck_dev_name,\n" +
                         "bs_spc_scnt.wp_code,\n" +
                         "bs_wp.wp_name,\n" +
                         "ims_org.org_name,\n" +
                         "vi_created_name.created_name,\n" +
                         "vi_updated_name.updated_name\n" +
                         "from bs_spc_ccnt\n" +
                         "left join bs_spc_scnt on bs_spc_scnt.org_code = bs_spc_ccnt.org_code and bs_spc_scnt.scnt_code = bs_spc_ccnt.scnt_code\n" +
                         "left join bs_mtrl on bs_spc_scnt.org_code = bs_mtrl.org_code and bs_spc_scnt.mtrl_code = bs_mtrl.mtrl_code\n" +
                         "left join ims_dept on ims_dept.org_code = bs_spc_scnt.org_code and ims_dept.dept_code = bs_spc_scnt.dept_code\n" +
                         "left join bs_pt on bs_pt.org_code = bs_spc_scnt.org_code and bs_pt.pt_code = bs_spc_scnt.pt_code\n" +
                         "left join bs_pl on bs_pl.org_code = bs_spc_scnt.org_code and bs_pl.pl_code = bs_spc_scnt.pl_code\n" +
                         "left join bs_dev dev1 on dev1.org_code = bs_spc_scnt.org_code and dev1.dev_code = bs_spc_scnt.mf_dev_code\n" +
                         "left join bs_dev dev2 on dev2.org_code = bs_spc_scnt.org_code and dev2.dev_code = bs_spc_scnt.ck_dev_code\n" +
                         "left join bs_wp on bs_wp.org_code = bs_spc_scnt.org_code and bs_wp.wp_code = bs_spc_scnt.wp_code\n" +
                         "left join ims_org on bs_spc_ccnt.org_code = ims_org.org_code\n" +
                         "left join vi_created_name on bs_spc_ccnt.created_by=vi_created_name.user_code\n" +
                         "left join vi_updated_name on bs_spc_ccnt.updated_by=vi_updated_name.user_code\n");
        // The provider is empty, so no default values are filled in.
        setDefaultValueProvider(values -> {

        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

        // Sub rows are filtered by scnt_code, not ccnt_code, so every ccnt that points at the same
        // scnt gets the same sub rows.
        SubDataModel bsSpcScntSubModel = new SubDataModel("bs_spc_scnt_sub");
        bsSpcScntSubModel.setBaseSelectSql("select bs_spc_scnt_sub.*,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                                           "from bs_spc_scnt_sub \n" +
                                           "left join vi_created_name on bs_spc_scnt_sub.created_by=vi_created_name.user_code \n" +
                                           "left join vi_updated_name on bs_spc_scnt_sub.updated_by=vi_updated_name.user_code \n" +
                                           "where bs_spc_scnt_sub.org_code =:org_code and bs_spc_scnt_sub.scnt_code =:scnt_code");
        add(bsSpcScntSubModel);

        SubDataModel bsSpcScntSubDtModel = new SubDataModel("bs_spc_scnt_sub_dt");
        // Raw detail rows, one per seq and ng_item_code as afterSelect reads them; under the
        // "complete" select model afterSelect replaces this table with a pivoted one.
        bsSpcScntSubDtModel.setBaseSelectSql("select * from bs_spc_scnt_sub_dt where org_code =:org_code and scnt_code =:scnt_code");
        add(bsSpcScntSubDtModel);

        SubDataModel bsSpcCcntRuleModel = new SubDataModel("bs_spc_ccnt_rule");
        // Rule descriptions come from ims_message in the locale bound to :current_locale_code; a
        // missing message leaves rtemp_desc_value null rather than dropping the rule row.
        bsSpcCcntRuleModel.setBaseSelectSql("select bs_spc_ccnt_rule.*,bs_spc_rule.spc_rule_name,ims_message.msg_value as rtemp_desc_value,\n" +
                                            "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                                            "from bs_spc_ccnt_rule \n" +
                                            "left join bs_spc_rule on bs_spc_ccnt_rule.org_code =bs_spc_rule.org_code and bs_spc_ccnt_rule.spc_rule_code =bs_spc_rule.spc_rule_code\n" +
                                            "left join bs_spc_rtemp on bs_spc_ccnt_rule.rtemp_code = bs_spc_rtemp.rtemp_code\n" +
                                            "left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key\n" +
                                            "and ims_message.locale_code =:current_locale_code\n" +
                                            "left join vi_created_name on bs_spc_ccnt_rule.created_by=vi_created_name.user_code \n" +
                                            "left join vi_updated_name on bs_spc_ccnt_rule.updated_by=vi_updated_name.user_code \n" +
                                            "where bs_spc_ccnt_rule.org_code =:org_code and bs_spc_ccnt_rule.ccnt_code =:ccnt_code");
        add(bsSpcCcntRuleModel);
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams,
                               final DataTable dataTable) {
        // Only the "complete" select model is reshaped, and only the first row of the result, so
        // this path expects at least one row.
        if ("complete".equals(selectParams.getSelectModel())) {
            DataRow dataRow = dataTable.get(0);
            // 获得各 不良项次
            DataTable bsSpcScntSubDt = new DataTable();
            DataTable subTable = dataRow.getObject("bs_spc_scnt_sub", DataTable.class);
            // Each sub row becomes one flat row. Example: sub seq 3 with detail rows (3, A, 2) and
            // (3, B, 5) becomes {seq: 3, sub_ck_qty, remark, audit fields, A: 2, B: 5}.
            for (DataRow subRow : subTable.getRows()) {
                long seq = subRow.getLong("seq");
                DataRow dtRow = CaseSensitiveDataRowImpl.create();
                dtRow.setObject("seq", seq);
                dtRow.setObject("sub_ck_qty", subRow.getObject("sub_ck_qty"));
                dtRow.setObject("remark", subRow.getObject("remark"));
                dtRow.setObject("created_by", subRow.getObject("created_by"));
                dtRow.setObject("created_name", subRow.getObject("created_name"));
                dtRow.setObject("created_date", subRow.getObject("created_date"));
                dtRow.setObject("updated_by", subRow.getObject("updated_by"));
                dtRow.setObject("updated_name", subRow.getObject("updated_name"));
                dtRow.setObject("updated_date", subRow.getObject("updated_date"));
                // This still reads the original detail table, because the pivoted table replaces
                // it only after the loop ends.
                DataTable subDtTable = dataRow.getObject("bs_spc_scnt_sub_dt", DataTable.class);
                // Detail rows whose seq matches no sub row are never picked up, so they are absent
                // from the pivoted result.
                List<DataRowImpl> subDtList = subDtTable.stream().filter(row -> row.getLong("seq") == seq).collect(Collectors.toList());
                for (DataRowImpl subDtRow : subDtList) {
                    String key = subDtRow.getString("ng_item_code");
                    // The ng_item_code value becomes the column name; a later detail row with the
                    // same code replaces the earlier qty, and a code equal to a copied column such
                    // as remark would replace that column.
                    dtRow.setObject(key, subDtRow.getObject("ng_qty"));
                }
                bsSpcScntSubDt.add((DataRowImpl) dtRow);
            }
            // The pivoted table is stored under the same key the raw detail table used.
            dataRow.remove("bs_spc_scnt_sub_dt");
            dataRow.setObject("bs_spc_scnt_sub_dt", bsSpcScntSubDt);
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (isDelete) {
            // Sub models are matched by identity against the registered instances; deletes aimed
            // at the scnt-owned sub and detail tables are only flagged as applied here.
            if (event.getModel() == getModel("bs_spc_scnt_sub") || event.getModel() == getModel("bs_spc_scnt_sub_dt")) {
                event.setApplied(true);
            } else if ("bs_spc_ccnt".equals(event.getModel().getModelCode())) {
                // 删除时从对应的 bs_spc_scnt 的 crt_cc_type 中移除本条的 cc_type
                DataRow delP = DataRowImpl.create();
                // A delete row carries its key under old_ names, so those values locate the stored
                // ccnt.
                delP.setObject("org_code", row.getObject("old_org_code"));
                delP.setObject("ccnt_code", row.getObject("old_ccnt_code"));
                DataRow dataRow = checkHelper.checkData("bs_spc_ccnt", delP, 1);
                // Only ccnt_stat values 0 and 1 are passed as allowed states for deletion.
                checkHelper.checkStat(dataRow, "ccnt_code", "ccnt_stat", new int[]{0, 1});
                // The loaded ccnt row serves as the key for its scnt, through its org_code and
                // scnt_code.
                DataRow scntRow = checkHelper.checkData("bs_spc_scnt", dataRow, 1);
                int ccntType = dataRow.getInt("cc_type");
                String crtCcntType = scntRow.getString("crt_cc_type");
                List<String> strList = new ArrayList<>();
                // Every entry equal to this cc_type is dropped and the rest keep their order.
                // Example: crt_cc_type "1,3,5" with cc_type 3 gives "1,5"; if 3 is absent the
                // string comes back unchanged.
                String[] split = crtCcntType.split(",");
                for (String type : split) {
                    if (!type.equals(String.valueOf(ccntType))) {
                        strList.add(type);
                    }
                }
                DataRow updateSpcScnt = DataRowImpl.create();
                updateSpcScnt.setObject("crt_cc_type", String.join(",", strList));
                // The scnt row is named by old_ keys, the same convention the delete row uses, and
                // the prior crt_cc_type is passed alongside the new value.
                updateSpcScnt.setObject("old_crt_cc_type", scntRow.getObject("crt_cc_type"));
                updateSpcScnt.setObject("old_org_code", scntRow.getObject("org_code"));
                updateSpcScnt.setObject("old_scnt_code", scntRow.getObject("scnt_code"));
                masterDaoHelper.updateTable("bs_spc_scnt", updateSpcScnt);
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/getBsSpcRuleList", method = RequestMethod.POST)
    public DataTable getBsSpcRuleList(@RequestBody Params params) {
        // Only org_code is required; locale_code is filled in on the server below.
        checkHelper.checkParams(params, new String[]{"org_code"}, 5);
        // Only valid rules (is_valid 'y') with spc_data_type 2 are listed; a rule without a
        // matching message still appears, with a null rtemp_desc_value.
        String sql = "select bs_spc_rule.*,ims_message.msg_value as rtemp_desc_value \n" +
                     "from bs_spc_rule \n" +
                     "left join bs_spc_rtemp on bs_spc_rule.rtemp_code = bs_spc_rtemp.rtemp_code\n" +
                     "left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key and ims_message.locale_code = :locale_code\n" +
                     "where bs_spc_rule.org_code=:org_code and bs_spc_rule.spc_data_type=2 and bs_spc_rule.is_valid='y'";
        // Any locale_code sent by the client is overwritten with the request's locale before the
        // query runs.
        params.setString("locale_code", requestHelper.getLocaleCode());
        return masterDaoHelper.select(sql, params);
    }

    @ResponseBody
    @RequestMapping(value = "/getDefaultCcntRule", method = RequestMethod.POST)
    public List<String> getDefaultCcntRule(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ccnt_code"}, 5);
        // Distinct collapses repeated links to one rule, so each code appears once; a ccnt with no
        // rules gives an empty list.
        String sql = "select distinct bs_spc_ccnt_rule.spc_rule_code from bs_spc_ccnt_rule \n" +
                     "where bs_spc_ccnt_rule.org_code=:org_code and bs_spc_ccnt_rule.ccnt_code=:ccnt_code";
        DataTable select = masterDaoHelper.select(sql, params);
        return select.stream().map(row -> row.getString("spc_rule_code")).collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public void save(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ccnt_code", "scnt_code", "cc_type", "ds_spc_rule_table"},
                5);
        // The ccnt must already exist and be in state 0 or 1; save creates no ccnt row itself.
        DataRow dataRow = checkHelper.checkData("bs_spc_ccnt", params, 1);
        checkHelper.checkStat(dataRow, "ccnt_code", "ccnt_stat", new int[]{0, 1});
        DataTable ruleTable = params.getObject("ds_spc_rule_table", DataTable.class);
        // An empty rule table makes save do nothing after the checks; rules are written only
        // through the common service.
        if (ruleTable.isNotEmpty()) {
            bsSpcCommonService.ccntRuleHandle(params);
        }
    }
}
