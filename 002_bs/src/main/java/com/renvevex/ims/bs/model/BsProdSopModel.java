/*
 * Maintains bs_prod_sop header rows together with their bs_prod_sop_wp detail rows and an
 * attachment sub-model. A header insert gets its sop_code from bsService using the BS_SOP_CODE
 * rule. Detail rows, whether entered directly or imported, are checked through checkHelper against
 * the product, BOM version, BOM side, tp and wp before they are saved. Imported rows also get
 * their display columns filled from the rows those checks return. The detail query limits rows to
 * the caller's org list, which beforeSelect supplies, and every failed check throws a
 * BusinessException built from a message key.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsSwhCommonService;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The model is registered under "bs/bsProdSop" with supportAtt set to true, and the constructor
 * also adds an ImsAttsDataModel sub-model.
 */
@DataModel(value="bs/bsProdSop", supportAtt = true)
public class BsProdSopModel extends MasterDataModel {
    /**
     * Used only in beforeUpdateRow, to generate sop_code for new header rows.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    BsSwhCommonService bsSwhCommonService;
    /**
     * Sets up the header query and defaults first, then configures the detail sub-model completely
     * before adding it and the attachment sub-model.
     */
    public BsProdSopModel() {
        this.setModelCode("bs_prod_sop");
        // Left joins to the created and updated name views give each header row display names
        // without dropping rows whose user code has no match.
        this.setBaseSelectSql(
                "select bs_prod_sop.*,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from bs_prod_sop\n" +
                    "left join vi_created_name on bs_prod_sop.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on bs_prod_sop.updated_by=vi_updated_name.user_code\n");
        // Org authority checking is set to "n" for the header. Org scoping appears only in the
        // detail query's org_power_list clause.
        this.setCheckOrgAuthority("n");
        // New header rows start with is_next set to "y".
        this.setDefaultValueProvider(e -> {
            e.setString("is_next","y");
        });
        // sop_code is declared an auto-code column. beforeUpdateRow also assigns it on insert from
        // the BS_SOP_CODE rule.
        this.setAutoCodeColumns("sop_code");

        // Detail rows of a SOP, linked to the header by sop_code.
        SubDataModel bsProdSopWpModel = new SubDataModel("bs_prod_sop_wp");
        // The product view supplies phase_code and is_bomver_ctrl, and bs_phase supplies
        // phase_type. The update checks read these three through DataRowUtils. The ${...} part
        // refers to :org_power_list, which beforeSelect puts into the fixed parameters.
        bsProdSopWpModel.setBaseSelectSql(
            "select a.*,b.prod_model, b.prod_name, b.prod_desc, b.mtrl_ptype, b.phase_code, b.is_bomver_ctrl,\n"+
                    "d.phase_type, ims_org.org_name,c.wp_name,e.tp_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from bs_prod_sop_wp a\n" +
                    "left join vi_bs_prod b on a.prod_code =b.prod_code and a.org_code =b.org_code\n" +
                    "left join bs_wp c on a.wp_code =c.wp_code and a.org_code =c.org_code\n" +
                    "left join bs_phase d on b.phase_code=d.phase_code and b.org_code =d.org_code \n" +
                    "left join bs_tp e on e.org_code = a.org_code and e.tp_code =a.tp_code \n" +
                    "left join ims_org on a.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                    "where a.sop_code=:sop_code ${and a.org_code in (:org_power_list)}");
        // org_code and prod_code are each registered for a relation check against ims_org and
        // vi_bs_prod, with check type 9.
        bsProdSopWpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        bsProdSopWpModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code","vi_bs_prod", CoreUtils.bitOr(9L)));
        // The joined columns is_bomver_ctrl, phase_code and phase_type are listed next to the
        // table's own columns. The update branch of beforeUpdateRow reads is_bomver_ctrl and
        // phase_type with an old-value fallback.
        bsProdSopWpModel.setUpdateWhereColumns("org_code", "prod_code","bom_ver", "bom_side", "tp_code", "is_bomver_ctrl", "phase_code", "phase_type", "wp_code");
        // A bom_side of 0 is the only side the checks accept when the product's phase_type is not
        // 2, so a default row always passes the side test.
        bsProdSopWpModel.setDefaultValueProvider(e -> {
            e.setString("is_next","y");
            e.setInt("bom_side",0);
        });
        // seq is auto-incremented from base 1. On insert, beforeUpdateRow overwrites it with the
        // largest seq of the same sop_code plus one when such a row exists.
        bsProdSopWpModel.setAutoIncColumnCode("seq");
        bsProdSopWpModel.setAutoIncBaseNum(1);
        this.add(bsProdSopWpModel);
        this.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Fills :org_power_list in the detail query with the org list allowed for "select".
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        if (event.getModel() == this.getModel("bs_prod_sop_wp")) {
            DataRow currentRow = event.getCurrentRow();
            // One params row is reused for every lookup and cleared before each later check.
            DataRow params = DataRowImpl.create();
            params.setLong("check_type", 9L);
            params.setString("model_code", "vi_bs_prod");
            params.setString("org_code", currentRow.getString("org_code"));
            params.setString("prod_code", currentRow.getString("prod_code"));
            // The product row looked up here drives the later BOM version, side and tp checks and
            // fills the display columns below.
            DataRow prodRow = checkHelper.checkData(params);
            currentRow.setString("prod_name",prodRow.getString("prod_name"));
            currentRow.setString("prod_desc",prodRow.getString("prod_desc"));
            currentRow.setString("phase_code",prodRow.getString("phase_code"));
            currentRow.setInt("mtrl_ptype",prodRow.getInt("mtrl_ptype"));
            currentRow.setString("prod_model",prodRow.getString("prod_model"));

            // Looks up the org with check type 9 using the keys already in the imported row, and
            // takes org_name from the result.
            DataRow imsOrg = checkHelper.checkData("ims_org", currentRow, 9L);
            currentRow.setString("org_name", imsOrg.getString("org_name"));

            //检查BOM版本合法性
            if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                // For a BOM-version-controlled product ("y"), bom_ver is required (bs.msg.0140)
                // and must then exist in vi_bs_mtrl_bomver for that org and product.
                if (currentRow.notExistsOrIsEmpty("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                }
                // Clearing drops model_code and check_type from the product lookup before the keys
                // for the BOM version check are set.
                params.clear();
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_mtrl_bomver");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                params.setString("bom_ver", currentRow.getString("bom_ver"));
                checkHelper.checkData(params);
            } else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
                // For "n", any bom_ver given is rejected with bs.msg.0145. Any other
                // is_bomver_ctrl value skips both branches.
                if (currentRow.existsAndNotNull("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                }
            }
            //校验BOM面别的合法性
            boolean judge = currentRow.existsAndNotNull("bom_side")
                    && (2 != prodRow.getInt("phase_type"))
                    && (0 != currentRow.getInt("bom_side"));
            // judge is true only when bom_side is present and non-zero and the product's
            // phase_type is not 2. For example, phase_type 1 with bom_side 1 throws, phase_type 2
            // with bom_side 1 passes, and a missing bom_side passes.
            if (judge) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2237"));
            }
            //检查太普合法性
            if (currentRow.existsAndNotNull("tp_code")) {
                // The tp must belong to the same org and product, match the product's phase_code
                // and have is_valid "y", using check type 4105.
                params.clear();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                params.setString("tp_code", currentRow.getString("tp_code"));
                params.setString("phase_code", prodRow.getString("phase_code"));
                params.setString("is_valid", "y");
                params.setString("model_code", "bs_tp");
                params.setLong("check_type", 4105L);
                checkHelper.checkData(params);
            }
            //检查工序合法性
            if (currentRow.existsAndNotNull("wp_code")) {
                // The wp is checked with type 9 on org_code and wp_code alone, unless a tp_code is
                // present.
                params.clear();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("wp_code", currentRow.getString("wp_code"));
                params.setString("model_code", "bs_wp");
                params.setLong("check_type", 9L);
                if (currentRow.existsAndNotNull("tp_code")){
                    params.setString("tp_code", currentRow.getString("tp_code"));
                    // When tp_code is present, it is added to the params and the check type
                    // switches to 67108873.
                    params.setLong("check_type", 67108873L);
                }
                DataRow wpCode =  checkHelper.checkData(params);
                // wp_name comes from the row the wp check returns.
                currentRow.setString("wp_name", wpCode.getString("wp_name"));
            }
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "BS_SOP_CODE");
                // The generated code replaces any sop_code the client sent on a header insert.
                event.getCurrentRow().setString("sop_code", bsService.createCode(params));
            }
        }
        if (event.getModel() == this.getModel("bs_prod_sop_wp")) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                // The duplicate check runs before the other detail checks, so a duplicate key is
                // reported ahead of any other validation error.
                this.checkDataUniquenes(event);
            }
            if ("insert".equals(event.getUpdateType())) {
                // Sorting seq in descending order puts the largest value in the first row. For
                // example, existing seqs 1, 2 and 5 give the new row 6.
                String getSeq = "select seq from bs_prod_sop_wp \n" +
                        "where sop_code=:sop_code\n" +
                        "order by seq desc";
                DataRow dataRow = masterDaoHelper.selectOne(getSeq,currentRow);
                // With no earlier detail row for this sop_code, seq keeps the value the row
                // already holds.
                if (dataRow!=null){
                    currentRow.setInt("seq",dataRow.getInt("seq")+1);
                }
                // params is new at this point, so no clear is needed before the product lookup.
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow prodRow = checkHelper.checkData(params);

                //检查BOM版本合法性
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.notExistsOrIsEmpty("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.existsAndNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }

                // Unlike the import path, this does not test whether bom_side is present. It
                // relies on the default provider having set bom_side to 0.
                if (2 != prodRow.getInt("phase_type")){
                    if(0 != currentRow.getInt("bom_side")){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2237"));
                    }
                }

                //检查太普合法性
                if (currentRow.existsAndNotNull("tp_code")) {
                    params.clear();
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("tp_code", currentRow.getString("tp_code"));
                    params.setString("phase_code", prodRow.getString("phase_code"));
                    params.setString("is_valid", "y");
                    params.setString("model_code", "bs_tp");
                    params.setLong("check_type", 4105L);
                    checkHelper.checkData(params);
                }

                //检查工序合法性
                if (currentRow.existsAndNotNull("wp_code")) {
                    params.clear();
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("wp_code", currentRow.getString("wp_code"));
                    params.setString("model_code", "bs_wp");
                    params.setLong("check_type", 9L);
                    if (currentRow.existsAndNotNull("tp_code")){
                        params.setString("tp_code", currentRow.getString("tp_code"));
                        params.setLong("check_type", 67108873L);
                    }
                    checkHelper.checkData(params);
                }
            }else if ("update".equals(event.getUpdateType())) {
                //检查BOM版本合法性
                if (currentRow.exists("bom_ver")){
                    if ("y".equals(DataRowUtils.getStringOrOld(currentRow, "is_bomver_ctrl"))) {
                        if (currentRow.isNull("bom_ver")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                        }
                        // params has not been used in this branch yet, so it is filled without
                        // clearing.
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "vi_bs_mtrl_bomver");
                        params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                        params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                        params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                        checkHelper.checkData(params);
                    } else if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_bomver_ctrl"))) {
                        if (currentRow.existsAndNotNull("bom_ver")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                        }
                    }
                }
                //校验BOM面别的合法性
                if (currentRow.exists("bom_side")){
                    if ((2 != DataRowUtils.getIntOrOld(currentRow, "phase_type"))
                            && (0 != DataRowUtils.getIntOrOld(currentRow, "bom_side"))){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2237"));
                    }
                }

                //检查太普合法性
                if (currentRow.existsAndNotNull("tp_code")) {
                    params.clear();
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
                    params.setString("phase_code", DataRowUtils.getStringOrOld(currentRow,"phase_code"));
                    params.setString("is_valid", "y");
                    params.setString("model_code", "bs_tp");
                    params.setLong("check_type", 4105L);
                    checkHelper.checkData(params);
                }

                //检查工序合法性
                if (currentRow.existsAndNotNull("wp_code")) {
                    params.clear();
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("wp_code", DataRowUtils.getStringOrOld(currentRow,"wp_code"));
                    params.setString("model_code", "bs_wp");
                    params.setLong("check_type", 9L);
                    // Here tp_code is read with the old-value fallback, so an unchanged tp still
                    // switches the wp check to the combined check type.
                    String tpCode = DataRowUtils.getStringOrOld(currentRow, "tp_code");
                    if (tpCode != null && !tpCode.isEmpty()){
                        params.setString("tp_code", tpCode);
                        params.setLong("check_type", 67108873L);
                    }
                    checkHelper.checkData(params);
                }
            }
        }
    }


    /**
     * Builds a lookup on sop_code, org_code and prod_code, plus four optional columns. Each
     * optional column is matched by equality when it has a value and by IS NULL when it is absent
     * or empty. list collects the matched columns for the error message.
     */
    private void checkDataUniquenes(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow temp = new DataRowImpl();
        // Values fall back to the old row, so an update that changes one column is still compared
        // on the full key.
        temp.setObject("sop_code", DataRowUtils.getObjectOrOld(currentRow, "sop_code"));
        temp.setObject("prod_code", DataRowUtils.getObjectOrOld(currentRow, "prod_code"));
        temp.setObject("bom_ver", DataRowUtils.getObjectOrOld(currentRow,"bom_ver"));
        temp.setObject("tp_code", DataRowUtils.getObjectOrOld(currentRow,"tp_code"));
        temp.setObject("bom_side", DataRowUtils.getObjectOrOld(currentRow, "bom_side"));
        temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow,"org_code"));
        String[] strings = {"org_code", "sop_code", "prod_code"};
        List<String> list = new ArrayList<>(strings.length);
        Collections.addAll(list,strings);
        String sql = "select * from bs_prod_sop_wp \n" +
                "where sop_code = :sop_code \n" +
                "and org_code=:org_code \n" +
                "and prod_code=:prod_code\n";
        // For example, wp_code "W1", an empty bom_ver, bom_side 1 and a null tp_code add
        // "wp_code=:wp_code", "bom_ver is null", "bom_side=:bom_side" and "tp_code is null". list
        // then ends as org_code, sop_code, prod_code, wp_code, bom_side.
        if (temp.notExistsOrIsEmpty("wp_code")){
            sql += " and wp_code is null\n";
        }else {
            sql +=" and wp_code=:wp_code\n";
            list.add("wp_code");
        }
        if (temp.notExistsOrIsEmpty("bom_ver")){
            sql += " and bom_ver is null\n";
        }else {
            sql +=" and bom_ver=:bom_ver\n";
            list.add("bom_ver");
        }
        if (temp.notExistsOrIsEmpty("bom_side")){
            sql += " and bom_side is null\n";
        }else {
            sql +=" and bom_side=:bom_side\n";
            list.add("bom_side");
        }
        if (temp.notExistsOrIsEmpty("tp_code")){
            sql += " and tp_code is null\n";
        }else {
            sql +=" and tp_code=:tp_code\n";
            list.add("tp_code");
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        // No matching row means the key is unique.
        if (null == dataRow) return;
        if ("update".equals(event.getUpdateType())) {
            // On update, a match with the same global_id is the row being edited, so it is not a
            // duplicate.
            if (dataRow.getString("global_id").equals(DataRowUtils.getStringOrOld(currentRow, "global_id"))) {
                return;
            }
        }
        if (null != dataRow){
            String[] array = list.toArray(new String[list.size()]);
            // The message names the key columns and their values from temp.
            throw new BusinessException(checkHelper.getColumnExistsMsg(temp, array));
        }
    }
}
