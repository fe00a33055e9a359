package com.renvevex.ims.common.service.mes.wpclmanage;
import com.renvevex.ims.common.service.mes.wpmanage.MesRevokeWpScanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@ApiComponent
public class MesWpclApiService extends BaseService {

    @Autowired
    private MesRevokeWpScanService mesRevokeWpScanService;

    public DataRow submitRevokeLb(DataRow inParams) {
        // A null columnCode means the scanned value itself is not required.
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // 获取上下文
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // The context must already carry the current labels. The error names the lb_code column.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("revoke_wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("mes_cle_wp_code")}));
        }
        mesWpContext.setObject("wp_type", 9);
        mesWpContext.remove("wp_code");
        // Before submitting, the context is forced to wp_type 9 and has any wp_code removed,
        // whatever the behavior rows supplied. This altered context is also what gets saved back
        // onto the row below.
        checkHelper.doMasterTransactionWrapper(() -> mesRevokeWpScanService.submitLbForWpcl(mesWpContext));
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // The context is saved on the row for the current behavior_seq. On later calls,
            // getMesWpContextForBehaviorParam returns the first row holding a meswp_context, so
            // that saved copy wins over values rebuilt from outputs.
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            // If no row matches behavior_seq, a new row is appended. It holds the scanned avalue
            // as input, empty output and show_info, and the context.
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    public DataRow getLocBehaviorForProd(DataRow inParams) {
        checkParams(inParams, "prod_code");
        DataRow result = DataRowImpl.create();
        String orgCode = inParams.getString("org_code");
        String prodCode = inParams.getString(getScanValueKey());
        String locCode = inParams.getString("loc_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        checkHelper.checkData("vi_bs_prod", p, 9L);
        String sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                "where locdec_obj_type=1 and org_code=:org_code and locdec_obj_code=:prod_code and loc_code=:loc_code";
        // loc_code is added only after checkData, so the existence check keys on org_code and
        // prod_code alone.
        p.setObject("loc_code", locCode);
        DataRow dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        // Fails when no behavior is defined for this product at this location.
        BusinessAssertion.isFalse(dsDefBehavior == null, messageHelper.getAsFormat("bs.msg.2683", new Object[]{prodCode, locCode}));
        result.setObject("behavior_code", dsDefBehavior.getString("behavior_code"));
        return result;
    }

    public DataRow getLocBehaviorForMo(DataRow inParams) {
        checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        String orgCode = inParams.getString("org_code");
        String moCode = inParams.getString(getScanValueKey());
        String locCode = inParams.getString("loc_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow dsMo = checkHelper.checkData("bs_mo", p, 1L);
        String sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                "where locdec_obj_type=2 and org_code=:org_code and locdec_obj_code=:mo_code and loc_code=:loc_code";
        // loc_code is added after checkData, so the order check keys on org_code and mo_code only.
        p.setObject("loc_code", inParams.getString("loc_code"));
        DataRow dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        // An order-level definition (type 2) takes precedence. Otherwise the definition for the
        // order's product (type 1) at the same location is used.
        if (dsDefBehavior == null) {
            sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                    "where locdec_obj_type=1 and org_code=:org_code and locdec_obj_code=:prod_code and loc_code=:loc_code";
            p.setObject("prod_code", dsMo.getString("prod_code"));
            dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        }
        BusinessAssertion.isFalse(dsDefBehavior == null, messageHelper.getAsFormat("bs.msg.2684", new Object[]{moCode, locCode}));
        result.setObject("behavior_code", dsDefBehavior.getString("behavior_code"));
        return result;
    }

    // Uses the first saved meswp_context; until one is found, collects context values from each row's output
    private DataRow getMesWpContextForBehaviorParam(DataRow inParams) {
        DataRow mesWpContext = DataRowImpl.create();
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            if (dataRow.existsAndNotEmpty("meswp_context")) {
                // A saved context replaces everything gathered from earlier rows, and the loop
                // stops there. Later rows are never read.
                mesWpContext = dataRow.getObject("meswp_context", DataRow.class);
                break;
            }
            // org_code is copied in only while rows are being scanned. A context taken from a
            // saved row keeps whatever org_code it already had.
            mesWpContext.setObject("org_code", inParams.getString("org_code"));
            DataRow output = dataRow.getObject("output", DataRow.class);
            if (output.existsAndNotEmpty("wp_code")) {
                mesWpContext.setObject("wp_code", output.getString("wp_code"));
            }
            if (output.existsAndNotEmpty("wu_code")) {
                mesWpContext.setObject("wu_code", output.getString("wu_code"));
            }
            if (output.existsAndNotEmpty("mo_code")) {
                mesWpContext.setObject("mo_code", output.getString("mo_code"));
            }
            if (output.existsAndNotEmpty("wp_rs")) {
                mesWpContext.setObject("wp_rs", output.getObject("wp_rs"));
            }
            if (output.existsAndNotEmpty("final_rs")) {
                mesWpContext.setObject("final_rs", output.getObject("final_rs"));
            }
            if (output.existsAndNotEmpty("cur_lbs")) {
                mesWpContext.setObject("cur_lbs", output.getObject("cur_lbs"));
            }
            if (output.existsAndNotEmpty("lbwp_qcs")) {
                mesWpContext.setObject("lbwp_qcs", output.getObject("lbwp_qcs"));
            }
            if (output.existsAndNotEmpty("is_lbwp_by_grp")) {
                mesWpContext.setObject("is_lbwp_by_grp", output.getObject("is_lbwp_by_grp"));
            }
            if (output.existsAndNotEmpty("is_lb_mp")) {
                mesWpContext.setObject("is_lb_mp", output.getObject("is_lb_mp"));
            }
            if (output.existsAndNotEmpty("enable_wrule")) {
                mesWpContext.setObject("enable_wrule", output.getObject("enable_wrule"));
            }
            if (output.existsAndNotEmpty("wp_type")) {
                mesWpContext.setObject("wp_type", output.getObject("wp_type"));
            }
        }
        // With no rows the loop never runs, so org_code is set here. That way the context always
        // carries at least the org.
        if (behaviorParam.isEmpty()) {
            mesWpContext.setObject("org_code", inParams.getString("org_code"));
        }
        return mesWpContext;
    }

    private void checkParams(DataRow inParams, String columnCode) {
        checkHelper.checkParams(inParams, new String[]{"org_code", "loc_code"}, 3L);
        checkHelper.checkParams(inParams, new String[]{"behavior_code", "behavior_seq", getBehaviorParamsKey()}, 1L);
        if (inParams.notExistsOrIsEmpty(getScanValueKey()) && StringUtils.isNotEmpty(columnCode)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn(columnCode)}));
        }
    }

    private void checkMoStat(DataRow inParams) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", inParams.getObject("org_code"));
        p.setObject("mo_code", inParams.getObject("mo_code"));
        DataRow dsMo = checkHelper.checkData("bs_mo", p, 6145L);
        // Only orders with cal_res_type 1 and mo_stat 1 are restricted. Any other combination
        // passes without further checks.
        if (1 == dsMo.getInt("cal_res_type") && 1 == dsMo.getInt("mo_stat")) {
            // A phase_type other than 2 is rejected outright. Phase 2 is allowed only through an
            // active transfer (tf_stat 1) that names this order as mo_code_t.
            if (2 != dsMo.getInt("phase_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
            } else {
                String sql = "select org_code,mo_code from bs_mo_tf where org_code =:org_code and tf_stat =1 and mo_code_t =:mo_code";
                // The loaded order row is passed as the bind parameters, supplying :org_code and
                // :mo_code.
                DataRow dsMoTf = masterDaoHelper.selectOne(sql, dsMo);
                if (dsMoTf == null) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
                } else {
                    DataRow dsMof = checkHelper.checkData("bs_mo", dsMoTf, 1L);
                    // The transfer's source order must have mo_stat 2. The error message still
                    // reports the target order.
                    if (2 != dsMof.getInt("mo_stat")) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
                    }
                }
            }
        }
    }

    private void checkMoWpWu(String orgCode, DataRow result) {
        DataTable behaviorParam = result.getObject(getBehaviorParamsKey(), DataTable.class);
        String wpCode = "", wuCode = "", moCode = "";
        for (DataRow dataRow : behaviorParam.getRows()) {
            // The check runs before reading the row. Later rows can therefore overwrite earlier
            // values until all three codes are set, and then scanning stops.
            if (StringUtils.isNotEmpty(wpCode) && StringUtils.isNotEmpty(wuCode) && StringUtils.isNotEmpty(moCode)) {
                break;
            }
            DataRow output = dataRow.getObject("output", DataRow.class);
            if (output.existsAndNotEmpty("wp_code")) {
                wpCode = output.getString("wp_code");
            }
            if (output.existsAndNotEmpty("wu_code")) {
                wuCode = output.getString("wu_code");
            }
            if (output.existsAndNotEmpty("mo_code")) {
                moCode = output.getString("mo_code");
            }
        }
        // If the process, work unit or order is missing, the check is skipped rather than failed.
        if (StringUtils.isEmpty(wpCode) || StringUtils.isEmpty(wuCode) || StringUtils.isEmpty(moCode)) {
            return;
        }
        String sql = "select a.wu_code from bs_mo_sched_wp a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and a.is_cancel ='n' and a.wu_code is not null and a.wu_code <>'-'\n" +
                "and exists (select 1 from bs_mo_tpwp x where x.org_code=a.org_code and x.mo_code=a.mo_code \n" +
                " and x.mo_tpwp_id=a.mo_tpwp_id and x.wp_code=:wp_code)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_code", wpCode);
        DataTable dsMoWpWu = masterDaoHelper.select(sql, p);
        // An order with no scheduled work unit for this process puts no limit on the scanned work
        // unit.
        if (dsMoWpWu.isEmpty()) {
            return;
        }
        String finalWuCode = wuCode;
        // The query already excludes null and '-' work units, so each returned wu_code can be
        // compared directly.
        boolean anyMatch = dsMoWpWu.stream().anyMatch(row -> row.getString("wu_code").equals(finalWuCode));
        if (!anyMatch) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0044", new Object[]{moCode, wpCode, wuCode}));
        }

    }

    private DataRow getWpWu(String orgCode, String wpCode, DataRow inParams) {
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        String sql = "select wu_code from bs_wp_wu where org_code =:org_code and wp_code =:wp_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        DataTable dsWpWu = masterDaoHelper.select(sql, p);
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // When no work unit is configured for the process, the current row gets jump_rule y.
            // Otherwise any earlier flag is removed. Nothing changes if no row matches
            // behavior_seq.
            if (dsWpWu.isEmpty()) {
                dataRow.setObject("jump_rule", "y");
            } else {
                dataRow.remove("jump_rule");
            }
        }
        return result;
    }

}
