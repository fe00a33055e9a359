/*
 * Manages result headers in sup_res_hd, each tied to an ASN by org_code and asn_code. It also
 * manages two sub-models: the ASN material detail lines and the unapply log entries of a header.
 * On select, beforeSelect records whether the caller is a supplier account in a fixed parameter.
 * The select SQL provider reads that parameter and narrows rows to the caller's own suppliers.
 * beforeUpdateRow generates codes on insert and blocks edits and deletes of audited headers.
 * confirmRow sets is_audit to y on the header and is_res to y on the ASN, and unSubmitRow reverses
 * both and also writes an unapply log entry. Both of them write a document log and an ims log.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.sup.service.SupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as the sup/supResHd data model with attachments enabled. It is also a confirm and
 * unsubmit target, so confirm and unSubmit below are its entry points for auditing and reversing a
 * result header.
 */
@DataModel(value = "sup/supResHd", supportAtt = true)
@SuppressWarnings("Duplicates")
public class SupResHdModel extends MasterDataModel implements UnSubmitOperation, ConfirmOperation {

    /**
     * Key in the fixed select parameters. beforeSelect writes it and the SQL provider reads it. An
     * empty value means a non-supplier account that sees every row. A non-empty value, the current
     * user code, switches on the supplier filter.
     */
    private final String USER_NAME_ = "__user_name__";

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Supplies the account-type checks used by select (getUser), header edits (checkSupUser) and
     * confirm/unsubmit (checkNotSupUser).
     */
    @Autowired
    private SupUtilService supUtilService;
    @Autowired
    private SupService supService;

    public SupResHdModel() {
        setModelCode("sup_res_hd");
        // sup_user is 'y' when the current user has a bs_sup_acc row for the header's supplier, so
        // :current_user_code must be bound for every select. sub_count counts the ASN material
        // lines with the same org_code and asn_code. The statement deliberately has no where
        // clause, because the provider below appends one with a plain " where".
        setBaseSelectSql("select sup_res_hd.*,\n" +
                "bs_sup.sup_name,\n" +
                "bs_dn_loc.dn_loc_name,\n" +
                "bs_dn_loc.dn_loc,\n" +
                "ims_org.org_name,\n" +
                "(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n" +
                "(select count(1) sub_count from sup_asn_mtrl_dt a where a.org_code = sup_res_hd.org_code and a.asn_code = sup_res_hd.asn_code) sub_count," +
                "vi_created_name.created_name,"+
                "ims_user.user_name audit_name,\n"+
                "vi_updated_name.updated_name\n" +
                "from sup_res_hd\n" +
                "left join bs_sup on sup_res_hd.sup_code = bs_sup.sup_code\n" +
                "left join bs_dn_loc on sup_res_hd.org_code = bs_dn_loc.org_code and sup_res_hd.dn_loc_code = bs_dn_loc.dn_loc_code\n" +
                "left join ims_org on sup_res_hd.org_code = ims_org.org_code\n" +
                "left join ims_user on sup_res_hd.audit_user =ims_user.user_code \n"+
                "left join vi_created_name on sup_res_hd.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on sup_res_hd.updated_by=vi_updated_name.user_code\n"+
                "left join bs_sup_acc on sup_res_hd.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code");
        setUpdateWhereColumns(new String[]{"is_audit"});
        // Rebuilds the select per request. If USER_NAME_ is absent it is treated as "" and the
        // base SQL is returned unchanged. If it holds, say, "U01", an exists clause is appended so
        // that only headers whose sup_code is linked to U01 in bs_sup_acc are returned.
        setBaseSelectSqlProvider(eventObject -> {
            String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : "";
            StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
            if (userName.length() > 0) {
                stringBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_res_hd.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            } else {
                return getBaseSelectSql();
            }
        });
        // res_code is declared an auto-code column. beforeUpdateRow also assigns it on insert from
        // the SUP_RES_CODE numbering rule.
        setAutoCodeColumns(new String[]{"res_code"});
        // New headers start unaudited. sup_user is filled from supService.checkUserSupPower so the
        // client knows up front whether the user is a supplier account.
        setDefaultValueProvider(values -> {
            values.setString("is_audit", "n");
            values.setString("sup_user", supService.checkUserSupPower().getString("sup_user"));
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        add(new ImsAttsDataModel());

        // Detail lines of the header's ASN, selected by the header's :org_code and :asn_code. Each
        // line gets three aggregates per material: packing_qtys sums m_qty over the registered
        // boxes of the ASN, sup_lpn_qtys sums lpn_qty over its LPNs, and total_packing_box counts
        // its boxes. For example, two boxes of material M holding 10 and 15 give packing_qtys 25
        // and total_packing_box 2.
        SubDataModel supAsnMtrlDt = new SubDataModel("sup_asn_mtrl_dt");
        supAsnMtrlDt.setBaseSelectSql("select sup_asn_mtrl_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "a.packing_qtys,\n" +
                "c.sup_lpn_qtys,\n" +
                "b.total_packing_box,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_asn_mtrl_dt \n" +
                "left join bs_mtrl on sup_asn_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_asn_mtrl_dt.org_code\n" +
                "left join ims_org on sup_asn_mtrl_dt.org_code = ims_org.org_code\n" +
                "left join (select t2.mtrl_code,t1.org_code,t1.asn_code,sum(t2.m_qty) packing_qtys from sup_asn_box t1\n" +
                "inner join sup_box_reg t2 on t1.box_code =t2.box_code \n" +
                "group by t1.org_code,t1.asn_code,t2.mtrl_code) a on sup_asn_mtrl_dt.mtrl_code = a.mtrl_code and sup_asn_mtrl_dt.org_code =a.org_code and sup_asn_mtrl_dt.asn_code = a.asn_code\n" +
                "left join (select t2.mtrl_code,t1.org_code,t1.asn_code,sum(t2.lpn_qty) sup_lpn_qtys from sup_asn_lpn t1\n" +
                "inner join sup_lpn_reg t2 on t1.lpn =t2.lpn \n" +
                "group by t1.org_code,t1.asn_code,t2.mtrl_code) c on sup_asn_mtrl_dt.mtrl_code = c.mtrl_code and sup_asn_mtrl_dt.org_code =c.org_code and sup_asn_mtrl_dt.asn_code = c.asn_code\n" +
                "left join (select t2.mtrl_code,t1.org_code,t1.asn_code,count(1) total_packing_box from sup_asn_box t1\n" +
                "inner join sup_box_reg t2 on t1.box_code =t2.box_code \n" +
                "group by t1.org_code,t1.asn_code,t2.mtrl_code) b on sup_asn_mtrl_dt.mtrl_code = b.mtrl_code and sup_asn_mtrl_dt.org_code =b.org_code and sup_asn_mtrl_dt.asn_code = b.asn_code\n" +
                "left join vi_created_name on sup_asn_mtrl_dt.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on sup_asn_mtrl_dt.updated_by=vi_updated_name.user_code\n"+
                "where sup_asn_mtrl_dt.org_code=:org_code and sup_asn_mtrl_dt.asn_code=:asn_code\n");
        supAsnMtrlDt.addVerificationRule(new UpdateNumberVerificationRule("m_qty", 512L));
        supAsnMtrlDt.setDefaultValueProvider(values -> {

        });
        supAsnMtrlDt.setAutoIncColumnCode("seq");
        supAsnMtrlDt.setAutoIncBaseNum(1);
        add(supAsnMtrlDt);

        // Lists the unapply entries that unSubmitRow writes. They are matched on the header's
        // global_id and shown newest first, because unapplylog_inc comes from an increasing
        // sequence.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"+
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Runs before each select to choose visibility. A null from supUtilService.getUser stores "",
     * which leaves the SQL unfiltered. Otherwise the caller's current_user_code is stored, which
     * makes the provider add the supplier filter.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // 判断当前用户是供应商账号或非供应商账号
        DataRow dataRow = supUtilService.getUser();
        if (dataRow == null) {
            // 非供应商账号，显示所有数据
            fixedParams.setString(USER_NAME_, "");
        } else {
            // 供应商账号，只显示有权限的供应商相关数据
            fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
        }
    }

    /**
     * Header inserts first draw res_code from the SUP_RES_CODE rule for the row's org_code, then
     * require sup_code and a supplier account. Header updates and deletes require a supplier
     * account and are rejected with sup.msg.0044 once is_audit is 'y', so an audited header can
     * only be changed after unSubmit resets it.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code","SUP_RES_CODE");
                event.getCurrentRow().setString("res_code", bsService.createCode(params));
                checkHelper.checkParams(currentRow, new String[]{"sup_code"}, 1L);
                supUtilService.checkSupUser();
            } else if ("update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType())) {
                supUtilService.checkSupUser();
                // 已审核的单据不允许修改或删除
                if ("y".equals(DataRowUtils.getStringOrOld(event.getCurrentRow(), "is_audit"))) {
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0044", DataRowUtils.getStringOrOld(event.getCurrentRow(), "res_code")));
                }
            }
        }
        // For ASN material detail lines, only deletes are handled here: they are flagged as
        // applied. Inserts and updates of those lines pass through untouched.
        if (event.getModel() == getModel("sup_asn_mtrl_dt")) {
            if ("delete".equals(event.getUpdateType())) {
                event.setApplied(true);
            }
        }

    }

    /**
     * 根据组织和ASN单号查询ASN物料明细数据
     *
     * @param params 查询条件参数（org_code、asn_code）
     * @return ASN物料明细数据
     */
    @ResponseBody
    @RequestMapping(value = "/getSupAsnMtrlDt", method = RequestMethod.POST)
    public DataRow getSupAsnMtrlDt(@RequestBody final Params params) {
        // Public POST endpoint. The body must carry org_code and asn_code. The reply is a row
        // whose "rows" entry holds the matching detail lines.
        return supAsnMtrlDt(params);
    }

    @MasterTransactional
    private DataRow supAsnMtrlDt(Params params) {
        DataRow result = DataRowImpl.create();
        String getSupAsnMtrlDt = "select sup_asn_mtrl_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "a.packing_qtys,\n" +
                "b.total_packing_box,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_asn_mtrl_dt \n" +
                "left join bs_mtrl on sup_asn_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_asn_mtrl_dt.org_code\n" +
                "left join ims_org on sup_asn_mtrl_dt.org_code = ims_org.org_code\n" +
                "left join (select t2.mtrl_code,t1.org_code,t1.asn_code,sum(t2.m_qty) packing_qtys from sup_asn_box t1\n" +
                "inner join sup_box_reg t2 on t1.box_code =t2.box_code \n" +
                "group by t1.org_code,t1.asn_code,t2.mtrl_code) a on sup_asn_mtrl_dt.mtrl_code = a.mtrl_code and sup_asn_mtrl_dt.org_code =a.org_code and sup_asn_mtrl_dt.asn_code = a.asn_code\n" +
                "left join (select t2.mtrl_code,t1.org_code,t1.asn_code,count(1) total_packing_box from sup_asn_box t1\n" +
                "inner join sup_box_reg t2 on t1.box_code =t2.box_code \n" +
                "group by t1.org_code,t1.asn_code,t2.mtrl_code) b on sup_asn_mtrl_dt.mtrl_code = b.mtrl_code and sup_asn_mtrl_dt.org_code =b.org_code and sup_asn_mtrl_dt.asn_code = b.asn_code\n" +
                "left join vi_created_name on sup_asn_mtrl_dt.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on sup_asn_mtrl_dt.updated_by=vi_updated_name.user_code\n"+
                "where sup_asn_mtrl_dt.org_code=:org_code and sup_asn_mtrl_dt.asn_code=:asn_code";
        DataTable select = masterDaoHelper.select(getSupAsnMtrlDt, params);
        result.setObject("rows", select.getRows());
        return result;
    }

    @Override
    public DataRow confirm(Params params) {
        // Delegates to the inherited confirm handling, which uses the confirmRow override below.
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        // Delegates to the inherited unsubmit handling, which uses the unSubmitRow override below.
        return internalUnSubmit(params);
    }

    /**
     * Reverses a confirm, and only non-supplier accounts may do it. The header is re-read through
     * checkData and must be audited, otherwise sup.msg.0049. The ASN must not yet be
     * receipt-confirmed, otherwise sup.msg.0047. Then the unapply log entry, the header reset, the
     * ASN reset and both logs are written in that order.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // 检查当前用户是否非供应商账号
        supUtilService.checkNotSupUser();

        // Builds the stored unsubmit text from the current user and the client-supplied reason. It
        // is saved below as unapply_info.
        String reason = checkHelper.getUnSubmitReasonMessage(requestHelper.getUser().getUserCode(), params.getString("reason"));

        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", dataRow.getString("org_code"));
        paramsRow.setString("res_code", dataRow.getString("res_code"));
        paramsRow.setString("model_code", "sup_res_hd");
        paramsRow.setLong("check_type", 1L);
        DataRow supResHd = checkHelper.checkData(paramsRow);
        if ("n".equals(supResHd.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0049", supResHd.getString("res_code")));
        }
        // The row is cleared before reuse so that res_code from the header lookup is not passed
        // into the ASN lookup.
        paramsRow.clear();
        paramsRow.setString("org_code", supResHd.getString("org_code"));
        paramsRow.setString("asn_code", supResHd.getString("asn_code"));
        paramsRow.setString("model_code", "sup_asn_hd");
        paramsRow.setLong("check_type", 1L);
        DataRow supSsnHd = checkHelper.checkData(paramsRow);
        if ("y".equals(supSsnHd.getString("is_rec_cfm"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047", supSsnHd.getString("asn_code")));
        }

        // Each changed column is paired with an old_ copy of the value just read, and the key
        // columns org_code and res_code are carried unchanged in both forms. This row is also
        // reused as the doc-log body and the ims log data.
        DataRowImpl isAudits = new DataRowImpl();
        isAudits.setString("is_audit", "n");
        isAudits.setString("old_is_audit", supResHd.getString("is_audit"));
        isAudits.setString("org_code", supResHd.getString("org_code"));
        isAudits.setString("old_org_code", supResHd.getString("org_code"));
        isAudits.setString("res_code", supResHd.getString("res_code"));
        isAudits.setString("old_res_code", supResHd.getString("res_code"));
        // Unsubmit clears the auditor and audit time that confirmRow set.
        isAudits.setString("audit_user", null);
        isAudits.setString("old_audit_user", supResHd.getString("audit_user"));
        isAudits.setDate("audit_date", null);
        isAudits.setDate("old_audit_date", supResHd.getDate("audit_date"));

        // Resets the ASN's is_res to 'n', mirroring the 'y' that confirmRow sets. old_is_res comes
        // from the ASN row read above.
        DataRowImpl isRes = new DataRowImpl();
        isRes.setString("is_res", "n");
        isRes.setString("old_is_res", supSsnHd.getString("is_res"));
        isRes.setString("org_code", supResHd.getString("org_code"));
        isRes.setString("old_org_code", supResHd.getString("org_code"));
        isRes.setString("asn_code", supResHd.getString("asn_code"));
        isRes.setString("old_asn_code", supResHd.getString("asn_code"));

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", supResHd.getString("org_code"));
        // EVT_SUP000009 marks the unsubmit, while confirmRow logs EVT_SUP000008 with the same
        // doc_src_type.
        bsLogDto.getBody().setString("evt_code", "EVT_SUP000009");
        bsLogDto.getBody().setString("doc_code", supResHd.getString("res_code"));
        bsLogDto.getBody().setInt("doc_src_type", 8);
        bsLogDto.add("sup_res_hd").addAll(isAudits);

        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", supResHd.getString("res_code"));
        logRow.setObject("log_data", isAudits);
        // The entry is linked to the header through the header row's global_id. This is the key
        // that the bs_unapply_log sub-model selects on.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);

        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
        masterDaoHelper.updateTable("sup_res_hd", isAudits);
        masterDaoHelper.updateTable("sup_asn_hd", isRes);
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * Confirms a header, and only non-supplier accounts may do it. It is rejected if the header is
     * already audited (sup.msg.0044) or its ASN is receipt-confirmed (sup.msg.0047). It is also
     * rejected if any other result header exists for the same ASN, whatever that header's audit
     * state. For example, with R1 and R2 both on ASN A1 in one org, confirming R1 fails with
     * sup.msg.0048 naming A1 and R2.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // 检查当前用户是否非供应商账号
        supUtilService.checkNotSupUser();

        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "sup_res_hd");
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("res_code", dataRow.getString("res_code"));
        checkParams.setLong("check_type", 1L);
        DataRow supResHd = checkHelper.checkData(checkParams);
        // Matches on org_code and asn_code, excluding this res_code. A second result header for the
        // same ASN is found only within the same org_code.
        String getSupResHd = "select res_code from sup_res_hd where org_code=:org_code and asn_code=:asn_code and res_code<>:res_code";
        DataRow paramsRow = DataRowImpl.create();
        if ("y".equals(supResHd.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0044", supResHd.getString("res_code")));
        }
        paramsRow.clear();
        paramsRow.setString("org_code", supResHd.getString("org_code"));
        paramsRow.setString("asn_code", supResHd.getString("asn_code"));
        paramsRow.setString("model_code", "sup_asn_hd");
        paramsRow.setLong("check_type", 1L);
        DataRow supSsnHd = checkHelper.checkData(paramsRow);
        if ("y".equals(supSsnHd.getString("is_rec_cfm"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047", supResHd.getString("asn_code")));
        }
        // The re-read header row serves as the parameters, supplying org_code, asn_code and
        // res_code to the duplicate query. selectOne returning null means no other header exists.
        DataRow supResHd1 = masterDaoHelper.selectOne(getSupResHd, supResHd);
        if (supResHd1 != null) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0048", supResHd.getString("asn_code"), supResHd1.getString("res_code")));
        }

        DataRowImpl isAudits = new DataRowImpl();
        isAudits.setString("is_audit", "y");
        isAudits.setString("old_is_audit", supResHd.getString("is_audit"));
        isAudits.setString("org_code", supResHd.getString("org_code"));
        isAudits.setString("old_org_code", supResHd.getString("org_code"));
        isAudits.setString("res_code", supResHd.getString("res_code"));
        isAudits.setString("old_res_code", supResHd.getString("res_code"));
        // The auditor is the requesting user, and the time comes from the database server rather
        // than the application host.
        isAudits.setString("audit_user", requestHelper.getUser().getUserCode());
        isAudits.setString("old_audit_user", supResHd.getString("audit_user"));
        isAudits.setDate("audit_date", masterDaoHelper.getServerDateTime());
        isAudits.setDate("old_audit_date", supResHd.getDate("audit_date"));

        DataRowImpl isRes = new DataRowImpl();
        // Marks the ASN as having a confirmed result. unSubmitRow sets this back to 'n'.
        isRes.setString("is_res", "y");
        isRes.setString("old_is_res", supSsnHd.getString("is_res"));
        isRes.setString("org_code", supResHd.getString("org_code"));
        isRes.setString("old_org_code", supResHd.getString("org_code"));
        isRes.setString("asn_code", supResHd.getString("asn_code"));
        isRes.setString("old_asn_code", supResHd.getString("asn_code"));

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", supResHd.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_SUP000008");
        bsLogDto.getBody().setString("doc_code", supResHd.getString("res_code"));
        bsLogDto.getBody().setInt("doc_src_type", 8);
        bsLogDto.add("sup_res_hd").addAll(isAudits);

        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", supResHd.getString("res_code"));
        logRow.setObject("log_data", isAudits);

        // Unlike unsubmit, confirm writes no unapply log. It updates the header, then the ASN,
        // then the document log and the ims log.
        masterDaoHelper.updateTable("sup_res_hd", isAudits);
        masterDaoHelper.updateTable("sup_asn_hd", isRes);
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);
    }


}
