/*
 * Validates and then records putting a stencil online for a work order on a production line.
 * scanSteelMeshCodeLogic checks the work order, the line, the stencil, line capacity and whether
 * the stencil is mapped to the product. It returns a row that the client sends back to
 * smtGwOnlineByhId, which writes the changes. Warnings and the replace-current-stencil case are
 * raised as ClientConfirmException, so the client must resubmit the scan with the named confirm
 * key set to "y". Both steps branch on enableEam(): they either delegate to the EAM mould-tool
 * service or read and update bs_mtool and write logs directly.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 钢网上线
 *
 */
public class SmtSteelMeshOnlineService extends BaseService {

    /**
     * Each key is used twice: as the key of a ClientConfirmException, and as the request parameter
     * the client sends back with "y" or "n" to answer that prompt.
     */
    private final String CONFIRM_WARNING_MSG = "confirm_warning_msg";
    private final String CONFIRM_CANCLE_VALIDATE = "confirm_cancle_validate";

    @Autowired
    private BsService bsService;

    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;

    @Autowired
    private SmtSteelMeshOfflineService smtSteelMeshOfflineService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 钢网上线扫码
     */
    public DataRow scanSteelMeshCodeLogic(DataRow params) {

        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "mtool_code"}, 1L);

        // Takes a separate row holding the incoming entries before any processing; it is passed
        // with params to the custom interface check at the end of the method.
        DataRow custInParams = DataRowImpl.create();
        custInParams.addAll(params);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String mtoolCode = params.getString("mtool_code");

        // Stays null when the key is absent; both values are only forwarded to the EAM check.
        String checkLocStat = params.exists("check_loc_stat") ? params.getString("check_loc_stat") : null;
        String checkIsMtoolRcvtn = params.exists("check_is_mtool_rcvtn") ? params.getString("check_is_mtool_rcvtn") : null;

        boolean autoConfirm = false;
        // Only the exact value "y" enables auto-confirm. It skips both warning prompts, and skips
        // the replace prompt unless confirm_cancle_validate is explicitly "n".
        if (params.existsAndNotEmpty("auto_confirm") && StringUtils.equals(params.getString("auto_confirm"), "y")) {
            autoConfirm = true;
        }

        //校验工单、产线、钢网状态
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("pl_code", plCode);
        // Accepts only work orders whose mo_stat is 1, 2 or 3; the status list in
        // checkIfSmtDevTfHasData names these pending, in production and completed. The returned
        // row later supplies phase_code and prod_code.
        p.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2, 3));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 3151909L);
        //如果工单是待生产状态的话，判断是否有对应会话表数据
        checkIfSmtDevTfHasData(orgCode, plCode, bsMoRow);

        //校验产线状态是否启用
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        checkHelper.checkData("bs_pl", p, 5L);

        //判断钢网信息
        DataRow bsMtoolAndMdRow = null;
        String invokeEamCheckMtoolFormOnlineWarnMsg = null;
        String invokeBsCheckMtoolTimesAndDaysWarnMsg = null;

        // Both branches produce one row that combines the stencil's bs_mtool and bs_mtool_md
        // columns. Each branch keeps its own warning text for the prompts further down, rather
        // than raising it here.
        if (enableEam()) {

            DataRow resultRow = invokeEamCheckMtoolForOnline(orgCode, mtoolCode, checkLocStat, checkIsMtoolRcvtn);
            if (resultRow.existsAndNotEmpty("warnMsg")) {
                invokeEamCheckMtoolFormOnlineWarnMsg = resultRow.getString("warnMsg");
            }

            DataRow dsMtool = resultRow.getObject("dsMtool", DataRow.class);
            DataRow dsMmd = resultRow.getObject("dsMmd", DataRow.class);

            // Merges the EAM result's tool row and model row into one row so later code reads
            // mtool and mmd columns from a single place, as in the non-EAM branch.
            bsMtoolAndMdRow = DataRowImpl.create();
            bsMtoolAndMdRow.addAll(dsMtool);
            bsMtoolAndMdRow.addAll(dsMmd);

        } else {

            bsMtoolAndMdRow = getBsMtoolAndMd(orgCode, mtoolCode);

            // getBsMtoolAndMd returns null when the stencil code has no joined
            // bs_mtool/bs_mtool_md row in this org.
            if (null == bsMtoolAndMdRow) {
                String stencilCodeName = messageHelper.get("column.stencil_code");
                throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", stencilCodeName, mtoolCode, orgCode));
            }

            // Checks mmd_type against 2 and mtool_stat against 0 through the helper. The value 2
            // matches the mmd_type filter used by every mes_mo_eam query in this class.
            checkHelper.checkStat(bsMtoolAndMdRow, "mmd_code", "mmd_type", 2);
            checkHelper.checkStat(bsMtoolAndMdRow, "mtool_code", "mtool_stat", 0);

            DataRow resultRow = invokeBsCheckMtoolTimesAndDays(orgCode, bsMtoolAndMdRow);
            if (resultRow.existsAndNotEmpty("warnMsg")) {
                invokeBsCheckMtoolTimesAndDaysWarnMsg = resultRow.getString("warnMsg");
            }
        }

        //检验当前登录账号是否有访问产线的权限
        invokeBsCheckUserPlPower(orgCode, plCode);

        // Throws when the work order has no bs_mo_smt row; bom_side and joined_type come from that
        // row.
        DataRow moSmtRow = getMoSmt(orgCode, moCode);

        //校验钢网类型 icp (CQ)
        int bomSide = moSmtRow.getInt("bom_side");
        int joinedType = moSmtRow.getInt("joined_type");
        int twoFlg = getTwoFlg(orgCode, moCode);
        // CQ为产线可上线的钢网数量
        int cq = getCq(orgCode, plCode, bomSide, joinedType, twoFlg);
        //钢网上线会话表的信息
        DataRow dsEamRow = getDsEam(orgCode, moCode, mtoolCode);

        // A cq of 0 means the line has no device of the counted type, so no stencil can go online
        // there.
        if (cq == 0) {
            String msg = messageHelper.getAsFormat("smt.msg.0001", plCode);
            throw new BusinessException(msg);
        }

        //判断钢网是否已被其他工单正使用
        int gwTag = dsEamRow.getInt("gw_tag");
        // gw_tag is 1 when this stencil already has an active mes_mo_eam row for any work order in
        // the org, including this one. The error names the line it is on.
        if (gwTag == 1) {
            String gwOnlinePlCode = "";
            if (dsEamRow.existsAndNotNull("pl_code")) {
                gwOnlinePlCode = dsEamRow.getString("pl_code");
            }
            String msg = messageHelper.getAsFormat("smt.msg.0201", mtoolCode, gwOnlinePlCode);
            throw new BusinessException(msg);
        }

        //工单已上线的钢网数量达到上限则报错
        int cn = dsEamRow.getInt("cn");
        // Examples: cq 2 and cn 2 fails; cq 1 and cn 2 fails; cq 2 and cn 1 passes. cq 1 and cn 1
        // is let through here so the replace prompt further down can handle it.
        if (cn >= cq && cn != 1) {
            String msg = messageHelper.getAsFormat("smt.msg.0202", moCode, cq);
            throw new BusinessException(msg);
        }

        //MESP0026为1时按BOM面别校验钢网
        String phaseCode = bsMoRow.getString("phase_code");
        // flg 1 adds a bom_side filter to every stencil-matching query below.
        int flg = 0;

        int mesp0026Val = getPhasePrmMesp0026(orgCode, phaseCode);
        if (mesp0026Val == 1) {
            flg = 1;
        }

        //物料型态为钢网获取方式：1 用生产资料，2 用线体，3 用生产资料 优先
        int mesp0027Val = getPhasePrmMesp0027(orgCode, phaseCode);
        // Values other than 1 and 3 take the line/PCB path in the else branch.
        if (mesp0027Val == 3) {
            //MESP0027 = 3 用生产资料 优先
            String prodCode = bsMoRow.getString("prod_code");
            getAndValidateStencilWithProdFirst(orgCode, moCode, prodCode, mtoolCode, bomSide, flg);
        } else {

            DataTable tmpTable = null;

            if (mesp0027Val == 1) { //用生产资料
                //获取当前正使用钢网的物料编码
                String prodCode = bsMoRow.getString("prod_code");
                tmpTable = getStencilWithProd(orgCode, mtoolCode, prodCode, bomSide, flg);

            } else { //用线体
                //获取当前正使用钢网的物料编码
                tmpTable = getStencilWithPcb(orgCode, moCode, mtoolCode, bomSide, flg);
            }

            // Empty means the scanned stencil is not among the stencils allowed for the product or
            // for the work order's materials, depending on the branch taken.
            if (tmpTable.isEmpty()) {
                String msg = messageHelper.getAsFormat("smt.msg.0203", mtoolCode, moCode);
                throw new BusinessException(msg);
            }
        }

        // The prompts come after all hard checks, so the user is only asked about a scan that
        // would otherwise pass. Only one of the two warnings can be set, because they come from
        // different branches. Both share CONFIRM_WARNING_MSG, so one "y" answers either.
        if (!autoConfirm && StringUtils.isNotEmpty(invokeBsCheckMtoolTimesAndDaysWarnMsg) &&
                (params.notExistsOrIsEmpty(CONFIRM_WARNING_MSG) || "n".equals(params.getString(CONFIRM_WARNING_MSG)))
        ) {
            String msg = messageHelper.getAsFormat("smt.msg.0204", invokeBsCheckMtoolTimesAndDaysWarnMsg);
            throw new ClientConfirmException(CONFIRM_WARNING_MSG, msg);
        }

        if (!autoConfirm && StringUtils.isNotEmpty(invokeEamCheckMtoolFormOnlineWarnMsg) &&
                (params.notExistsOrIsEmpty(CONFIRM_WARNING_MSG) || "n".equals(params.getString(CONFIRM_WARNING_MSG)))
        ) {
            String msg = messageHelper.getAsFormat("smt.msg.0204", invokeEamCheckMtoolFormOnlineWarnMsg);
            throw new ClientConfirmException(CONFIRM_WARNING_MSG, msg);
        }

        //工单已上线一把钢网且只允许一把时，需用户确认是否将已上线钢网下线后重新上线
        if (cn == cq && cn == 1) {
            boolean needUserConfirm = (!autoConfirm && params.notExistsOrIsEmpty(CONFIRM_CANCLE_VALIDATE)) || "n".equals(params.getString(CONFIRM_CANCLE_VALIDATE));
            if (needUserConfirm) {
                String onlineGw = dsEamRow.getString("online_gw");
                String msg = messageHelper.getAsFormat("smt.msg.0205", onlineGw);
                throw new ClientConfirmException(CONFIRM_CANCLE_VALIDATE, msg);

            }
        }

        DataRow prodRow = getProdInfo(orgCode, bsMoRow.getString("prod_code"));

        DataRow returnDataRow = DataRowImpl.create();

        // Echoes the user's "y" in the result so smtGwOnlineByhId takes the current stencil
        // offline before recording the new one.
        if (params.existsAndNotEmpty(CONFIRM_CANCLE_VALIDATE) && "y".equals(params.getString(CONFIRM_CANCLE_VALIDATE))) {
            returnDataRow.setObject(CONFIRM_CANCLE_VALIDATE, params.getObject(CONFIRM_CANCLE_VALIDATE));
        }

        returnDataRow.setString("aorg_code", orgCode);
        returnDataRow.setString("apl_code", plCode);
        returnDataRow.setObject("bs_mo", bsMoRow);
        returnDataRow.setObject("bs_mtool", bsMtoolAndMdRow);
        //ems与ims略有不同，保持一致
        returnDataRow.setObject("bs_mtool_md", bsMtoolAndMdRow);
        returnDataRow.setObject("bs_prod", prodRow);
        // online_gw, cq and cn come from the dsEam aggregate. The save step reuses online_gw so it
        // does not have to query the online stencil again.
        returnDataRow.setObject("online_gw", dsEamRow.getString("online_gw"));
        returnDataRow.setInt("cq", cq);
        returnDataRow.setInt("cn", cn);

        // Runs last, so a custom check sees only scans that passed every built-in check.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtStencilOnLineCheckForApi(custInParams, params));

        return returnDataRow;
    }

    /**
     * 保存钢网上线  smtGwOnlineByhId
     */
    @MasterTransactional
    public void smtGwOnlineByhId(DataRow params) {

        //检查参数
        checkHelper.checkDataRow(params, "aorg_code", 3L);
        // Requires the keys produced by scanSteelMeshCodeLogic. bs_mo, bs_mtool and bs_mtool_md
        // must be DataRow values, because they are read with getObject(…, DataRow.class).
        checkHelper.checkDataRow(params, "apl_code", 3L);
        checkHelper.checkDataRow(params, "bs_mo", 3L);
        checkHelper.checkDataRow(params, "bs_mtool", 3L);
        checkHelper.checkDataRow(params, "bs_mtool_md", 3L);

        DataRow custInParams = DataRowImpl.create();
        custInParams.addAll(params);

        String orgCode = params.getString("aorg_code");
        String plCode = params.getString("apl_code");

        DataRow bsMoRow = params.getObject("bs_mo", DataRow.class);
        DataRow bsMtoolRow = params.getObject("bs_mtool", DataRow.class);
        DataRow bsMtoolMdRow = params.getObject("bs_mtool_md", DataRow.class);


        //获取制程参数 MESP0010
        String phaseCode = bsMoRow.getString("phase_code");
        // The MESP0010 value is written as wp_code on bs_mtool and mes_mo_eam, and passed as
        // awp_code to the EAM service.
        String mesp0010Val = getPhasePrmMesp0010(orgCode, phaseCode);

        String onlineGw = null;

        //获取工单当前已上线的钢网
        if (params.notExistsOrIsNull("online_gw")) {
            // When the client did not echo online_gw, it is recomputed with the same aggregate as
            // the scan. It holds the largest eam_code among the work order's active stencil rows.
            DataRow tmp = getDsEam(orgCode, bsMoRow.getString("mo_code"), bsMtoolRow.getString("mtool_code"));
            if (tmp.existsAndNotNull("online_gw")) {
                onlineGw = tmp.getString("online_gw");
            }
        } else {
            onlineGw = params.getString("online_gw");
        }

        // The offline runs before the new mes_mo_eam insert, so the old active row is handled
        // first and the work order's stencil count does not exceed the single allowed slot.
        if (params.existsAndNotNull(CONFIRM_CANCLE_VALIDATE) && "y".equals(params.getString(CONFIRM_CANCLE_VALIDATE))) {
            //如果用户确定则将对应的钢网下线
            offlineIfDsEamOnline(orgCode, bsMoRow.getString("mo_code"), onlineGw);
        }


        // Updates the stencil first, then inserts the usage row from the same scan-time bs_mtool
        // values.
        updateBsMtoolAndBsEamLog(mesp0010Val, plCode, bsMoRow, bsMtoolMdRow, bsMtoolRow);

        insertMesMoEam(mesp0010Val, bsMoRow, bsMtoolRow);

        // Lets a custom interface check the save after all built-in writes have been issued.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtStencilOnlineSaveForApi(custInParams, params));
    }

    /**
     * 当前工单状态是待生产的时候 检测 smt_dev_tf 会话表，无数据则报错
     */
    private void checkIfSmtDevTfHasData(String orgCode, String plCode, DataRow bsMoRow) {

        //工单状态 1待生产，2生产中，3完工，4挂起，5关闭

        String moCode = bsMoRow.getString("mo_code");
        // Only status 1 is checked. The work order must already be the target (mo_code_t) of a
        // smt_dev_tf row on this line with dev_tf_stat 2; otherwise the error shows the status
        // name resolved through columnMapHelper.
        int moStat = bsMoRow.getInt("mo_stat");

        if (moStat == 1) {

            String sql = "select 1 from smt_dev_tf \n" +
                    " where org_code=:org_code \n" +
                    " and pl_code=:pl_code \n" +
                    " and mo_code_t=:mo_code \n" +
                    " and dev_tf_stat=2 \n";

            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("pl_code", plCode);
            p.setObject("mo_code", moCode);

            Boolean hasData = masterDaoHelper.hasData(sql, p);

            if (!hasData) {
                String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
                String errMsg = messageHelper.getAsFormat("smt.msg.0502", moCode, moStatValueName);
                throw new BusinessException(errMsg);
            }
        }
    }

    /**
     * 将工单已上线的钢网下线
     */
    private void offlineIfDsEamOnline(String orgCode, String moCode, String onlineGw) {


        // Looks up the active mes_mo_eam row that links this work order to the currently online
        // stencil. It is handed to the offline service together with the stencil code under the
        // key names that service reads.
        DataRow dsEamRow = getMesMoEamDataRow(orgCode, moCode, onlineGw);

        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("agw_code", onlineGw);
        p.setObject("dseam", dsEamRow);

        smtSteelMeshOfflineService.saveInternal(p);
    }

    /**
     * With EAM enabled, the EAM service performs the stencil update. Otherwise this class updates
     * bs_mtool itself and writes both an IMS change log and a BS EAM event log from the same
     * update row.
     */
    private void updateBsMtoolAndBsEamLog(String mesp0010Val, String plCode, DataRow bsMoRow, DataRow bsMtoolMdRow, DataRow bsMtoolRow) {
        if (enableEam()) {
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", bsMtoolRow.getString("org_code"));
            p.setString("amtool_code", bsMtoolRow.getString("mtool_code"));
            p.setString("apl_code", plCode);
            p.setString("awp_code", mesp0010Val);
            p.setObject("dsMtool", bsMtoolRow);

            eamMtoolCommonService.eamSaveMtoolForOnline(p);

        } else {

            DataRow updateBsMtoolRow = updateBsMtool(mesp0010Val, plCode, bsMtoolRow, bsMoRow);

            String mtoolCode = bsMtoolRow.getString("mtool_code");
            insertImsLog(mtoolCode, updateBsMtoolRow);

            insertBsEamLog(bsMtoolRow, bsMtoolMdRow, updateBsMtoolRow);
        }
    }

    /**
     * Sets the stencil as in use (loc_stat 2), clears its storage location and assigns it the work
     * order's process and line. Each old_ key carries the org and mtool code and the prior value
     * as read during the scan.
     */
    private DataRow updateBsMtool(String mesp0010Val, String plCode, DataRow bsMtoolRow, DataRow bsMoRow) {

        DataRow updateP = DataRowImpl.create();
        updateP.setInt("loc_stat", 2);//正使用
        updateP.setNull("storeloc_code");//不在储位上
        //设置钢网所属制程、线别为当前工单制程、线别
        updateP.setString("wp_code", mesp0010Val);
        updateP.setString("pl_code", plCode);

        updateP.setObject("old_org_code", bsMtoolRow.getObject("org_code"));
        updateP.setObject("old_mtool_code", bsMtoolRow.getObject("mtool_code"));
        updateP.setObject("old_loc_stat", bsMtoolRow.getObject("loc_stat"));
        updateP.setObject("old_storeloc_code", bsMtoolRow.getObject("storeloc_code"));
        updateP.setObject("old_wp_code", bsMtoolRow.getObject("wp_code"));
        updateP.setObject("old_pl_code", bsMtoolRow.getObject("pl_code"));

        masterDaoHelper.updateTable("bs_mtool", updateP);

        return updateP;
    }

    /**
     * Records the bs_mtool change row, including its old_ values, with log type "m" and the
     * stencil code as the document code.
     */
    private void insertImsLog(String mtoolCode, DataRow bsMtoolUpdateRow) {
        //changeRow记录下 更新log
        DataRow updateP = DataRowImpl.create();
        updateP.setString("log_type", "m");
        updateP.setObject("log_data", bsMtoolUpdateRow);
        updateP.setString("doc_code", mtoolCode);
        masterDaoHelper.insertImsLog(updateP);
    }

    /**
     * Builds an EAM event log with event EVT_EAM000003 and eam_model_src 2, attaching the bs_mtool
     * update row as the bs_mtool section.
     */
    private void insertBsEamLog(DataRow bsMtoolRow, DataRow bsMtoolMdRow, DataRow bsMtoolUpdateRow) {
        //日志处理
        String mtoolCode = bsMtoolRow.getString("mtool_code");
        String mmdCode = bsMtoolMdRow.getString("mmd_code");

        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", bsMtoolRow.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000003");
        logDto.getBody().setString("eam_code", mtoolCode);
        logDto.getBody().setString("eam_model_code", mmdCode);
        logDto.getBody().setInt("eam_model_src", 2);
        logDto.add("bs_mtool").addAll(bsMtoolUpdateRow);
        bsService.insertBsEamLog(logDto);
    }

    /**
     * Inserts the active usage row (is_rel_mo "y", eam_src 2). Because getDsEam and
     * getMesMoEamDataRow count such rows, a later scan of this stencil hits gw_tag 1. A later scan
     * for this work order also sees cn increased by one. The used-times counters are copied from
     * the bs_mtool row read at scan time.
     */
    private void insertMesMoEam(String mesp0010Val, DataRow bsMoRow, DataRow bsMtoolRow) {

        DataRow p = DataRowImpl.create();
        p.setLong("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
        p.setString("org_code", bsMoRow.getString("org_code"));
        p.setString("mo_code", bsMoRow.getString("mo_code"));
        p.setString("pl_code", bsMoRow.getString("pl_code"));
        p.setString("eam_code", bsMtoolRow.getString("mtool_code"));
        p.setInt("eam_src", 2); //设备层级  1:机台、2:钢网
        p.setString("is_rel_mo", "y"); //磨具是否正在使用
        p.setString("rel_by", requestHelper.getUser().getUserCode());
        p.setDate("rel_date", masterDaoHelper.getServerDateTime());
        p.setString("wp_code", mesp0010Val);     //制程为工单当前制程
        p.setString("is_tail_cmp", "n"); //是否为补料完成机台
        p.setObject("tot_used_times", bsMtoolRow.getObject("tot_used_times")); //已用次数
        p.setObject("uk_used_times", bsMtoolRow.getObject("uk_used_times"));

        masterDaoHelper.insertTable("mes_mo_eam", p);
    }

    /**
     * Read separately in both the scan and the save step to choose between the EAM service and
     * direct table access.
     */
    private boolean enableEam() {
        //是否启用EAM系统
        boolean r = grantHelper.enableEam();
        return r;
    }

    /**
     * Returns the bs_mtrl_stencil rows linking the product material to the scanned stencil.
     * bom_side is always set in the parameters but only appears in the SQL when flg is 1.
     */
    private DataTable getStencilWithProd(String orgCode, String mtoolCode, String prodCode, int bomSide, int flg) {
        StringBuilder sb = new StringBuilder();

        sb.append("select stencil_code \n");
        sb.append("from bs_mtrl_stencil \n");
        sb.append("where org_code=:org_code and mtrl_code =:prod_code \n");
        sb.append("and stencil_code =:mtool_code ");
        if (flg == 1) {
            sb.append(" and bom_side=:bom_side");
        }
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("prod_code", prodCode);
        p.setString("mtool_code", mtoolCode);
        p.setInt("bom_side", bomSide);

        return masterDaoHelper.select(sb.toString(), p);
    }

    /**
     * Returns the scanned stencil's bs_mtrl_stencil rows for any material in the work order's
     * bs_mo_mtrlloc whose bs_mtrl has mtrl_spcl 4.
     */
    private DataTable getStencilWithPcb(String orgCode, String moCode, String mtoolCode, int bomSide, int flg) {
        StringBuilder sb = new StringBuilder();

        sb.append("select stencil_code \n");
        sb.append(" from bs_mtrl_stencil a \n");
        sb.append(" where exists( \n");
        sb.append(" select 1 from bs_mo_mtrlloc x ,bs_mtrl y \n");
        sb.append(" where x.org_code =y.org_code  and x.mtrl_code =y.mtrl_code \n");
        sb.append(" and x.org_code =:org_code and x.mo_code=:mo_code and a.org_code=x.org_code and a.mtrl_code =x.mtrl_code \n");
        sb.append(" and y.mtrl_spcl =4 \n");
        sb.append(" ) \n");
        sb.append(" and a.stencil_code =:mtool_code \n");
        if (flg == 1) {
            sb.append(" and a.bom_side =:bom_side \n");
        }
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("mtool_code", mtoolCode);
        p.setInt("bom_side", bomSide);

        return masterDaoHelper.select(sb.toString(), p);

    }

    /**
     * Both queries always run, but the work-order material list (tb2) is consulted only when the
     * product has no stencil rows. Example: if the product maps stencils A and B, scanning C fails
     * even when tb2 contains C.
     */
    private void getAndValidateStencilWithProdFirst(String orgCode, String moCode, String prodCode,
                                                    final String mtoolCode, int bomSide, int flg) {

        StringBuilder sb1 = new StringBuilder();

        sb1.append("select stencil_code \n");
        sb1.append(" from bs_mtrl_stencil \n");
        sb1.append(" where org_code=:org_code and mtrl_code =:prod_code \n");
        if (flg == 1) {
            sb1.append(" and bom_side =:bom_side \n");
        }
        DataRow p1 = DataRowImpl.create();
        p1.setString("org_code", orgCode);
        p1.setString("prod_code", prodCode);
        p1.setInt("bom_side", bomSide);

        DataTable tb1Table = masterDaoHelper.select(sb1.toString(), p1);


        StringBuilder sb2 = new StringBuilder();

        sb2.append("select stencil_code \n");
        sb2.append(" from bs_mtrl_stencil a \n");
        sb2.append(" where exists(\n");
        sb2.append("select 1 from bs_mo_mtrlloc x ,bs_mtrl y \n");
        sb2.append(" where x.org_code =y.org_code  and x.mtrl_code =y.mtrl_code \n");
        sb2.append(" and x.org_code =:org_code and x.mo_code=:mo_code and a.org_code=x.org_code and a.mtrl_code =x.mtrl_code \n");
        sb2.append(" and y.mtrl_spcl =4\n");
        sb2.append(" ) \n");
        if (flg == 1) {
            sb2.append(" and a.bom_side =:bom_side \n");
        }
        DataRow p2 = DataRowImpl.create();
        p2.setString("org_code", orgCode);
        p2.setString("mo_code", moCode);
        p2.setInt("bom_side", bomSide);

        DataTable tb2Table = masterDaoHelper.select(sb2.toString(), p2);

        if (tb1Table.isNotEmpty()) {
            boolean anyMath = tb1Table.stream().anyMatch(x -> StringUtils.equals(mtoolCode, x.getString("stencil_code")));
            if (!anyMath) {
                String msg = messageHelper.getAsFormat("smt.msg.0203", mtoolCode, moCode);
                throw new BusinessException(msg);
            }
        } else {
            boolean anyMath = tb2Table.stream().anyMatch(x -> StringUtils.equals(mtoolCode, x.getString("stencil_code")));
            if (!anyMath) {
                String msg = messageHelper.getAsFormat("smt.msg.0203", mtoolCode, moCode);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Counts the BOM sides used: 1 if any row has top_dosage above 0, plus 1 if any row has
     * bot_dosage above 0. Example: top-only gives 1, top and bottom gives 2. Only the value 2
     * changes cq.
     */
    private int getTwoFlg(String orgCode, String moCode) {

        int flg = 0;

        String sql = "select max(case when top_dosage>0 then 1 else 0 end) + max(case when bot_dosage>0 then 1 else 0 end) flg \n" +
                " from bs_mo_mtrlloc \n" +
                " where org_code=:org_code and mo_code=:mo_code \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow r = masterDaoHelper.selectOne(sql, p);

        flg = r.getInt("flg");

        return flg;
    }

    /**
     * dsEam
     */
    private DataRow getDsEam(String orgCode, String moCode, String mtoolCode) {

        // A single aggregate over every active stencil row in the org. gw_tag and pl_code describe
        // this stencil on any work order; cn counts this work order's active stencils; online_gw
        // is the largest of their codes.
        String sql = "select max(case when a.eam_code=:mtool_code then 1 else 0 end) gw_tag, \n" +
                " max(case when a.eam_code=:mtool_code then a.pl_code else null end) pl_code, \n" +
                " sum(case when a.mo_code=:mo_code then 1 else 0 end) cn , \n" +
                " max(case when a.mo_code=:mo_code then a.eam_code  else null end) online_gw \n" +
                " from mes_mo_eam a \n" +
                " inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n" +
                " inner join bs_mtool_md c on c.org_code =a.org_code and c.mmd_code =b.mmd_code \n" +
                " where a.org_code =:org_code and a.is_rel_mo ='y' and a.eam_src =2 and c.mmd_type =2 \n";


        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtool_code", mtoolCode);
        p.setString("mo_code", moCode);

        DataRow r = masterDaoHelper.selectOne(sql, p);

        // Fallback values when the helper returns no row: no usage, zero count and empty codes.
        if (null == r) {
            r = DataRowImpl.create();
            r.setInt("gw_tag", 0);
            r.setString("pl_code", "");
            r.setString("online_gw", "");
            r.setInt("cn", 0);
        }

        return r;
    }

    /**
     * MESP0026 为1时按BOM面别校验钢网
     */
    private int getPhasePrmMesp0026(String orgCode, String phaseCode) {

        // Only the value 1 turns on bom_side filtering in the scan.
        return bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0026", true);

    }

    /**
     * 物料型态为钢网的获取方法
     * 1 用生产资料，2 用线体，3 用生产资料 优先
     */
    private int getPhasePrmMesp0027(String orgCode, String phaseCode) {
        return bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0027", true);
    }

    /**
     * Read as a string because it is stored directly as the wp_code column value.
     */
    private String getPhasePrmMesp0010(String orgCode, String phaseCode) {
        return bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", true);
    }

    /**
     * Counts the line's devices whose model has dmd_type 3. A count of 1 is raised to 2 only when
     * bom_side is 0, joined_type is not 1 and both BOM sides are used.
     */
    private int getCq(String orgCode, String plCode, int bomSide, int joinedType, int twoFlg) {

        String sql = "select count(1) as cq \n" +
                "from bs_pl_dev a \n" +
                "inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n" +
                "inner join bs_dev_md c on a.org_code =c.org_code and c.dmd_code =b.dmd_code \n" +
                "where a.org_code =:org_code and a.pl_code =:pl_code and c.dmd_type =3";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", plCode);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);

        int cq = tmpRow.getInt("cq");

        boolean tmpBool = cq == 1 && bomSide == 0 && joinedType != 1 && twoFlg == 2;
        if (tmpBool) {
            cq = 2;
        }
        return cq;
    }

    /**
     * Asks the EAM service to validate the stencil as mould type 2. The caller reads warnMsg,
     * dsMtool and dsMmd from the result.
     */
    private DataRow invokeEamCheckMtoolForOnline(String orgCode, String mtoolCode, String checkLocStat, String checkIsMtoolRcvtn) {

        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtool_code", mtoolCode);
        p.setInt("ammd_type", 2);
        p.setObject("check_loc_stat", checkLocStat);
        p.setObject("check_is_mtool_rcvtn", checkIsMtoolRcvtn);

        DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOnline(p);

        return resultRow;

    }

    /**
     * The same combined row is passed as both dsMtool and dsMmd, because the non-EAM query already
     * joins tool and model columns.
     */
    private DataRow invokeBsCheckMtoolTimesAndDays(String orgCode, DataRow bsMtoolAndMdRow) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setObject("dsMtool", bsMtoolAndMdRow);
        p.setObject("dsMmd", bsMtoolAndMdRow);
        p.setInt("ammd_type", 2);

        DataRow resultDataRow = bsService.bsCheckMtoolTimesAndDays(p);

        return resultDataRow;
    }

    /**
     * Checks the logged-in user's access to the line; the user code comes from the current
     * request.
     */
    private void invokeBsCheckUserPlPower(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", plCode);
        p.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserPlPower(p);
    }

    /**
     * Returns null when there is no match; the caller turns that into an undefined-stencil error.
     */
    private DataRow getBsMtoolAndMd(String orgCode, String mtoolCode) {

        String sql = "select * from bs_mtool a \n" +
                "inner join bs_mtool_md b \n" +
                "on a.org_code =b.org_code and a.mmd_code =b.mmd_code \n" +
                "where a.org_code=:org_code and a.mtool_code=:mtool_code";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtool_code", mtoolCode);
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * The error message combines the bs_mo_smt model name with the mo_code column name.
     */
    private DataRow getMoSmt(String orgCode, String moCode) {

        String sql = "select org_code ,mo_code ,bom_side ,joined_board ,joined_type ,joined_mult ,\n" +
                " t_qty_type ,twoway_whole_type ,lbstat_type ,remark \n" +
                " from bs_mo_smt where org_code=:org_code and mo_code=:mo_code";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        DataRow dataRow = masterDaoHelper.selectOne(sql, p);

        if (null == dataRow) {
            String moSmtName = messageHelper.get("model_name_key.bs_mo_smt");
            String moCodeName = messageHelper.getColumn("mo_code");
            String errMsg = messageHelper.getAsFormat("common.undefined.with.org", moSmtName + moCodeName, moCode, orgCode);
            throw new BusinessException(errMsg);
        }

        return dataRow;
    }

    private DataRow getProdInfo(String orgCode, String prodCode) {

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", prodCode);

        // Returns the product's bs_mtrl row for the scan result under bs_prod.
        return checkHelper.checkData("bs_mtrl", p, 0L);
    }

    /**
     * 获取钢网上线会话表数据
     */
    private DataRow getMesMoEamDataRow(String orgCode, String moCode, String mtoolCode) {

        // Selects the full active mes_mo_eam row for this work order and stencil; the offline
        // service receives it as dseam.
        String sql = "select a.* \n" +
                "from mes_mo_eam a \n" +
                "inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n" +
                "inner join bs_mtool_md c on a.org_code =c.org_code and b.mmd_code =c.mmd_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.eam_code=:gw_code \n" +
                "and a.is_rel_mo ='y' \n" +
                "and a.eam_src =2 and c.mmd_type =2";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("gw_code", mtoolCode);
        return masterDaoHelper.selectOne(sql, p);
    }


}
