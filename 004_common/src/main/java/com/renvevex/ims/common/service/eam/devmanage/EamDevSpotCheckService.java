/*
 * Drives the equipment spot-check workflow and the spare-part lines attached to a spot-check
 * order. startSpotCheck only validates. confirmStartSpotCheck moves the order and the device into
 * their running states. beforeCompleteSpotCheck repeats the completion checks without writing
 * anything. completeSpotCheck closes the order, sets the device's new status, and may create a
 * repair order, a repair request, a QC instruction and an exception-handle record. Every write
 * goes through the inherited masterDaoHelper and is followed by an ims log through insertLog. The
 * spare-part methods check quantities against the device model's configured spares and create
 * requisitions whose audit_type and audit_src_type later block edits.
 */
package com.renvevex.ims.common.service.eam.devmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from injected services, so one instance can serve concurrent calls. checkHelper,
 * masterDaoHelper, messageHelper, requestHelper and grantHelper are used here but not declared, so
 * they come from BaseService.
 */
public class EamDevSpotCheckService extends BaseService  {

    /**
     * Used only by invokeStopIotByExceHandle, which logs and swallows a failed stop command.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private QcEamHdService qcsEamHdService;


    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    @Autowired
    protected IotExceHandleManageService iotExceHandleManageService;

    //开始点检
    public void startSpotCheck(DataRow params) {
        // The order, device and org codes are all mandatory here. The org and order codes then
        // locate the header row.
        String devCode = checkHelper.checkParamsAndGetValue(
                params, "dev_code", 3L, String.class);
        String orgCode = checkHelper.checkParamsAndGetValue(
                params, "org_code", 3L, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(
                params, "uk_code", 3L, String.class);
        DataRow ukRow = checkDataUkHdRow(orgCode, ukCode);
        // Same uk_stat guard with values 3 and 4 as in confirmStartSpotCheck and
        // completeSpotCheckValidate. Completion writes uk_stat 3, so a finished order fails here.
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", 3,4);

        //查询设备主数据
        DataRow devRow = checkDataDevRow(orgCode, devCode);
        //增加档案审查（启动点检）
        DataRow dmdParams = DataRowImpl.create();
        // Validates the device's model record, identified by its dmd_code, with check_type 9
        // before the state rule below. A missing or invalid model stops the start.
        dmdParams.setString("model_code","bs_dev_md");
        dmdParams.setString("org_code",orgCode);
        dmdParams.setString("dmd_code",devRow.getString("dmd_code"));
        dmdParams.setLong("check_type", 9);
        this.checkHelper.checkData(dmdParams);

        int devStat = devRow.getInt("dev_stat");
        int ukStat = ukRow.getInt("uk_stat");
        // flag1 rejects a device already at 3 (in spot check) whose order has not reached 2. flag2
        // rejects a device outside 1 and 2 whose order is still at 0 or 1. Examples: dev 3 with uk
        // 2 passes, so a running check can resume. dev 1 with uk 0 passes. dev 3 with uk 1 fails
        // through flag1. dev 4 with uk 0 fails through flag2.
        boolean flag1 = devStat == 3 && ukStat != 2;
        boolean flag2 =
                !Arrays.stream(new Integer[]{1, 2}).anyMatch(i -> i.intValue() == devStat)
                        &&
                        Arrays.stream(new Integer[]{0, 1}).anyMatch(i -> i.intValue() == ukStat);
        BusinessAssertion.isFalse(flag1 || flag2, this.checkHelper.getColumnStatNotOptMsg(devRow, "dev_code", "dev_stat"));

        //检查是否配置了点检明细
        DataRow ukDtParams = DataRowImpl.create();
        ukDtParams.setObject("org_code", orgCode);
        ukDtParams.setObject("uk_code", ukCode);
        // An order with no eam_uk_dt item lines cannot be started. Completion also needs these
        // lines.
        String sql = "select 1 from eam_uk_dt where org_code = :org_code and uk_code = :uk_code";
        Boolean hasData = this.masterDaoHelper.hasData(sql, ukDtParams);
        BusinessAssertion.isTrue(hasData, this.messageHelper.getAsFormat("eam.msg.0256"));
    }

    //确认开始点检
    @MasterTransactional
    public void confirmStartSpotCheck(DataRow dataRow) {
        // Re-reads and re-validates everything, because the caller may confirm some time after
        // startSpotCheck. The device-state rule of startSpotCheck is not repeated here.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(dataRow, "uk_code", 3L, String.class);
        String devCode = checkHelper.checkParamsAndGetValue(dataRow, "dev_code", 3L, String.class);

        DataRow ukRow = checkDataUkHdRow(orgCode, ukCode);
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", 3,4);

        int ukStat = ukRow.getInt("uk_stat");
        // The order is rewritten only while it is still at 0 or 1, or when it has no start time
        // yet. Confirming a running order that has rk_pbdate changes nothing, so its start time
        // and user are kept.
        if (
                ukStat == 0 || ukStat == 1
                        || ukRow.notExistsOrIsEmpty("rk_pbdate")   //开始时间为空
        ) {
            updateUk4confirmStartSpotCheck(ukRow);
        }
        DataRow devRow = checkDataDevRow(orgCode, devCode);
        // Only a device at 2 is moved to 3. Other device states are left as they are.
        if (2 == devRow.getInt("dev_stat")) {
            updateDev4confirmStartSpotCheck(devRow);
        }
    }


    /**
     * Shared by beforeCompleteSpotCheck and completeSpotCheck, so a pre-check and the real
     * completion reject the same input. The order of checks is: result code, header state, item
     * lines, item states against the result, open requisitions, then time check. The first failure
     * throws.
     */
    private void completeSpotCheckValidate(DataRow params, DataRow ukHdRow) {
        int ukRs = checkHelper.checkParamsAndGetValue(params, "uk_rs", 3L, Integer.class);
        checkHelper.checkStatNot(ukHdRow, "uk_code", "uk_stat", 3,4);
        // uk_rs 0 is refused. The message shows the display name of the submitted value.
        BusinessAssertion.isFalse(ukRs == 0, messageHelper.getAsFormat("eam.msg.0118",
                columnMapHelper.getColumnValueName("uk_rs", ukRs)));
        String dtSql = "select w.global_id,w.org_code,w.uk_code,w.seq,w.uk_cyc_type,w.pj_code," +
                "w.pj_name,w.uk_mtd,w.uk_std,w.rvalue,w.pj_type,w.uk_dev_stat,w.uk_ng_ctt,w.uk_ng_mtd,w.uk_dpart," +
                "w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date from eam_uk_dt w ";
        dtSql += " where w.org_code=:org_code and w.uk_code=:uk_code ";
        //校验明细是否存在  不存在，不让完成（点检）
        DataTable dtDataTable = masterDaoHelper.select(dtSql, params);
        // params doubles as the bind source, so it must carry org_code and uk_code under those
        // names.
        BusinessAssertion.isFalse(dtDataTable.isEmpty(), messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("eam.msg.0001")));

        String spSql = "select w.global_id,w.org_code,w.uk_code,w.seq,w.smd_code,w.store_code,w.qty," +
                "w.audit_code,w.remark,w.created_by," +
                "w.created_date,w.updated_by,w.updated_date from eam_uk_sp w ";
        spSql += " where w.org_code=:org_code and w.uk_code=:uk_code ";
        // Loaded now but used only after the item checks pass.
        DataTable spDataTable = masterDaoHelper.select(spSql, params);

        //点检项目中只要存在一行 uk_dev_stat=0，不让完成(点检)
        Optional<DataRowImpl> dtOpt = dtDataTable.stream().filter(e -> e.getInt("uk_dev_stat") == 0).findAny();
        if (dtOpt.isPresent()) {
            DataRowImpl unkonwDt = dtOpt.get();
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(unkonwDt, "pj_code", "uk_dev_stat"));
        }

        // Because the item list is known to be non-empty, the equality below is never satisfied
        // vacuously. Example: three items with states 2, 3, 2 give count 3 = size 3, so uk_rs must
        // be 1. States 2, 1, 3 give count 2, so uk_rs 1 is refused and 2 passes.
        long dtGoodCount = dtDataTable.stream().filter(e -> e.getInt("uk_dev_stat") == 2 || e.getInt("uk_dev_stat") == 3).count();
        // 全部都是 2 或 3
        if (dtGoodCount == dtDataTable.size()) {
            //那么点检结果必须是 正常
            if (ukRs != 1) {
                String msg = this.messageHelper.getAsFormat("eam.msg.0327", this.columnMapHelper.getColumnValueName("uk_dev_stat", 2) + "/" + this.columnMapHelper.getColumnValueName("uk_dev_stat", 3), this.columnMapHelper.getColumnValueName("uk_rs", 1));
                throw new BusinessException(msg);
            }
        }
        // 否则,存在其他状态的项目
        else {
            //那么点检结果不能是 "正常"
            if (ukRs == 1) {
                String ukRsName = this.columnMapHelper.getColumnValueName("uk_rs", 2);
                String msg = this.messageHelper.getAsFormat("eam.msg.0328", ukRsName);
                throw new BusinessException(msg);
            }
        }

        // 已有领用单的备件，领用单未完成的，不许完成点检
        if (!spDataTable.isEmpty()) {
            //过滤出其中的有 领用单号的
            List<DataRowImpl> inspectSpList = spDataTable.stream().filter(e -> StringUtils.isNotBlank(e.getString("audit_code"))).collect(Collectors.toList());
            if (inspectSpList != null && inspectSpList.size() > 0) {
                // A requisition blocks completion when its header audit_stat is not 3 and at least
                // one of its detail lines has eam_rcv_stat other than 2. Each line is checked
                // separately. The first blocking one throws with that line's smd_code.
                String auSmdSql = " select 1 from eam_au_smd_hd a " +
                        "where a.audit_stat <> 3 " +
                        " and exists (select 1 from eam_au_smd_dt b " +
                        "       where a.org_code=b.org_code and a.audit_code=b.audit_code and b.eam_rcv_stat <> 2 ) " +
                        "and a.org_code=:org_code and a.audit_code=:audit_code " ;
                for (DataRowImpl spRow : inspectSpList){
                    DataRow auSmdParam = DataRowImpl.create();
                    auSmdParam.setObject("org_code",spRow.getObject("org_code"));
                    auSmdParam.setObject("audit_code",spRow.getObject("audit_code"));
                    boolean hasAuSmdData = masterDaoHelper.hasData(auSmdSql, auSmdParam);
                    BusinessAssertion.isFalse(hasAuSmdData,messageHelper.getAsFormat("eam.msg.0152",spRow.getString("smd_code")));
                }
            }
        }

        //(开始时间不能大于结束时间)
        DataRow  p=  DataRowImpl.create();
        // The time check expects a-prefixed parameter names, so the codes are copied under new
        // keys.
        p.setString("aorg_code",params.getString("org_code"));
        p.setString("auk_code",params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(p);

    }

    //点检前验证
    public DataRow beforeCompleteSpotCheck(DataRow params) {
        // Runs the completion checks only and returns an empty row. uk_rs is required inside the
        // validation, while the org and order codes are not checked before the lookup.
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        DataRow ukHdRow = checkDataUkHdRow(orgCode, ukCode);
        completeSpotCheckValidate(params, ukHdRow);
        return result;
    }

    /**
     * 完成点检
     */
    @MasterTransactional
    public DataRow completeSpotCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "uk_code", "uk_rs"}, 5L);
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        params.getInt("uk_rs");
        // A single server timestamp serves as rk_pedate, last_uk_date and the document-log event
        // date, so they match exactly.
        Date now = masterDaoHelper.getServerDateTime();
        //检查点检
        DataRow ukHdRow = this.checkDataUkHdRow(orgCode, ukCode);
        this.completeSpotCheckValidate(params, ukHdRow);
        //更新点检单（完成点检）
        this.updateUkhdRow(now, params, ukHdRow);

        // The device is the order's ref_code, not a code passed by the caller.
        DataRow devRow = this.checkDataDevRow(orgCode, ukHdRow.getString("ref_code"));

        // Only the exact string "y" selects the repair path. Any other value, including absent,
        // takes the QC path below.
        boolean isGenerateMn = "y".equals(params.getString("is_generate_mn"));
        DataRow moEamParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moEamParam, devRow, new String[]{"org_code", "dev_code"});
        // getDsEam returns null when the device has no linked work order in its date window. The
        // null is handed on and decides device status and exception creation.
        DataRow dsEam = this.getDsEam(moEamParam);
        params.setObject("mo_eam_row", dsEam);
        this.updateDevRow(isGenerateMn, now, params, devRow);
        DataRow result = DataRowImpl.create();
        result.setString("ref_code", ukHdRow.getString("ref_code"));
        if ("y".equals(params.getString("is_generate_mn"))) {
            // repair_type is read only on the repair path. 1 creates a repair order and 2 a repair
            // request. Any other value creates nothing extra, and the result keeps just ref_code.
            int repairType = params.getInt("repair_type");
            if (repairType == 1) {
                //生成维修单
                DataRow mnRow = this.generateMn(ukHdRow);
                result.setString("successgeneratemn", "y");
                result.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
            } else if (repairType == 2) {
                //生成维修申请 rp_code
                DataRow rpRow = this.generateEamRp(ukHdRow);
                result.setString("successgenerateeamrp", "y");
                result.setString("rp_code", rpRow.getString("rp_code"));
            }
        }
        else {
            // generateQcsUk reads uk_rs from the header row, which still holds the value from
            // before the update, so the new result is copied onto it first. The returned row is
            // then replaced, so ref_code is not in it on this path.
            ukHdRow.setObject("uk_rs", params.getInt("uk_rs"));
            result = this.generateQcsUk(ukHdRow, devRow);
        }

        // insertBsExceHandle copies dev_code from params into the handle row.
        params.setString("dev_code", devRow.getString("dev_code"));

        // 新增异常应对单
        DataRow exceHandleRet = this.insertBsExceHandle(params);
        // The handle row is returned only when one was actually inserted.
        if (exceHandleRet.existsAndNotEmpty("bs_exce_handle_row")) {
            result.setObject("bs_exce_handle_row", exceHandleRet.getObject("bs_exce_handle_row"));
        }
        return result;

    }


    /**
     * 点检 ：停机触发
     * */
    public void invokeStopIotByExceHandle(DataRow excRow){
        try {
            DataRow stopParam = DataRowImpl.create();
            stopParam.setObject("org_code", excRow.getString("org_code"));
            stopParam.setObject("exce_hand_inc", excRow.getObject("exce_hand_inc"));
            stopParam.setObject("exce_code", excRow.getObject("exce_code"));
            stopParam.setObject("mo_code", excRow.getString("doc_code"));
            stopParam.setObject("dev_code", excRow.getString("dev_code"));
            iotExceHandleManageService.sendStopCommandByExce(stopParam);

        }catch (Exception e){
            this.logger.error(e.getMessage(),e);
        }

    }

    /**
     * 生成异常应对单
     * */
    public DataRow insertBsExceHandle(DataRow params){
        // Acts only for an abnormal result (uk_rs 2) on a device with a linked work order.
        // Otherwise it returns an empty row. Example: repair path with exce_020 configured and
        // valid inserts an exce_020 record. Non-repair path with only exce_020 valid inserts
        // nothing, because it needs exce_019.
        int ukRs = params.getInt("uk_rs");
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        DataRow moEamRow = params.getObject("mo_eam_row",DataRow.class);
        DataRow result = DataRowImpl.create();
        /**
         * 1: 正常 (无需生成异常应对单)
         * 2: 异常
         * */
        if (ukRs == 2 && moEamRow != null) {
            String sql = "select exce_code \n" +
                    "from bs_exce \n" +
                    "where org_code=:org_code \n" +
                    "and exce_code in ('exce_020','exce_019') and is_valid='y'";
            // params supplies org_code for the bind. Each code is looked for separately, and a
            // missing one just leaves its Optional empty.
            DataTable exceTable = masterDaoHelper.select(sql,params);
            Optional<DataRowImpl> exce020Opt = exceTable.stream().filter(e->"exce_020".equals(e.getString("exce_code"))).findFirst();
            Optional<DataRowImpl> exce019Opt = exceTable.stream().filter(e->"exce_019".equals(e.getString("exce_code"))).findFirst();

            String aexceCode = null;
            boolean isGenerateMn = "y".equals(params.getString("is_generate_mn"));
            if (isGenerateMn && exce020Opt.isPresent()){
                aexceCode = "exce_020";

            }else if (!isGenerateMn && exce019Opt.isPresent()){
                aexceCode = "exce_019";
            }

            if (StringUtils.isNotBlank(aexceCode)){

                DataRow  insertRow = DataRowImpl.create();
                // The new key comes from the exce_hand_inc sequence before the insert.
                insertRow.setLong("exce_hand_inc",masterDaoHelper.getSequenceValue("exce_hand_inc"));
                insertRow.setString("org_code",orgCode);
                // Work-order number, line and work-place codes come from the mes_mo_eam row found
                // by getDsEam.
                insertRow.setString("doc_code",moEamRow.getString("mo_code"));
                insertRow.setString("exce_code",aexceCode);
                insertRow.setString("wp_code",moEamRow.getString("wp_code"));
                insertRow.setString("pl_code",moEamRow.getString("pl_code"));
                insertRow.setString("dev_code",params.getString("dev_code"));
                insertRow.setString("exce_info",messageHelper.getAsFormat("eam.msg.0461",ukCode,
                        columnMapHelper.getColumnValueName("uk_rs",ukRs)));
                // The source and handle status both start at 0.
                insertRow.setObject("exce_src", 0);
                insertRow.setInt("exce_hand_stat", 0);
                masterDaoHelper.insertTable("bs_exce_handle",insertRow);
                result.setObject("bs_exce_handle_row",insertRow);
            }
            return result;
        }
        return result;
    }


    /**
     *查询DS
     */
    public DataRow getDsEam(DataRow params) {
        // Finds the device's linked work order: eam_src 1, is_rel_mo y, created between 360 days
        // before and 1 day after the server time. Example: a server date of day D gives the window
        // D-360 to D+1. selectOne yields one row or null.
        String sql = " select mo_code,pl_code,wp_code\n" +
                "from mes_mo_eam\n" +
                "where org_code=:org_code\n" +
                "  and eam_code=:dev_code\n" +
                "  and eam_src=1\n" +
                "  and is_rel_mo= 'y'\n" +
                "  and created_date between :date1 and :date2";

        DataRow moEamParam = DataRowImpl.create();
        // Only org_code and dev_code are copied, so the caller's other keys cannot reach the
        // query.
        BsUtils.setColumnCodeAndValueFromRow(moEamParam, params, new String[]{"org_code", "dev_code"});

        moEamParam.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -360));
        moEamParam.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        DataRow dsEam = masterDaoHelper.selectOne(sql, moEamParam);
        return dsEam;
    }

    /**
     * 生成维修申请
     */
    public DataRow generateEamRp(DataRow ukHdRow) {
        //获取维修申请单号
        DataRow params = new DataRowImpl();
        // The request number comes from numbering rule EAM_RP_CODE for the order's org.
        params.setString("dn_rule_code", "EAM_RP_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        String code = bsService.createCode(params);
        //新增维修申请
        DataRow rpRow = DataRowImpl.create();
        rpRow.setObject("org_code", ukHdRow.getString("org_code"));
        rpRow.setObject("rp_code", code);
        rpRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        rpRow.setObject("ref_code", ukHdRow.getString("ref_code"));
        rpRow.setObject("rp_pbdate", masterDaoHelper.getServerDateTime());
        // The planned window runs from now to the end of the same day.
        rpRow.setObject("rp_pedate", CoreUtils.endOfDate(masterDaoHelper.getServerDateTime()));
        rpRow.setObject("src_ref_stat", 8);
        rpRow.setObject("plan_type", 2);
        rpRow.setObject("eam_model_src", 1);
        rpRow.setObject("rp_rs", 0);
        rpRow.setObject("pir", 0);
        rpRow.setObject("rp_stat", 1);
        rpRow.setObject("influence_grade", 1);
        rpRow.setObject("stop_ts", 0);
        rpRow.setObject("stop_pts", 0);
        rpRow.setObject("wh_cost", BigDecimal.ZERO);
        rpRow.setObject("end_score", 0);
        // The inserted row is returned so the caller can read rp_code from it.
        masterDaoHelper.insertTable("eam_rp", rpRow);
        return rpRow;
    }

    /**
     * 生成维修单
     */
    public DataRow generateMn(DataRow ukHdRow) {
        //获取维修单号
        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_MN_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        String code = bsService.createCode(params);
        DataRow mnHdRow = DataRowImpl.create();
        //新增维修单
        mnHdRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnHdRow.setObject("eam_mn_code", code);
        mnHdRow.setObject("eam_mn_type", 1);
        mnHdRow.setObject("eam_model_src", 1);
        mnHdRow.setObject("eam_mn_src_type", 2);
        mnHdRow.setObject("eam_mn_stat", 0);
        mnHdRow.setObject("is_cmprp", "n");
        mnHdRow.setObject("is_cmpadj", "n");
        masterDaoHelper.insertTable("eam_mn_hd", mnHdRow);
        // eam_mn_md_dt
        DataRow mnMdDtRow = DataRowImpl.create();
        mnMdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnMdDtRow.setObject("eam_mn_code", code);
        mnMdDtRow.setObject("seq", 1);
        mnMdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        mnMdDtRow.setObject("audit_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_cmp_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_uncmp_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("eam_mn_md_dt", mnMdDtRow);
        // eam_mn_id_dt
        DataRow mnIdDtRow = DataRowImpl.create();
        mnIdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnIdDtRow.setObject("eam_mn_code", code);
        mnIdDtRow.setObject("seq", 1);
        mnIdDtRow.setObject("sub_seq", 1);
        mnIdDtRow.setObject("ref_code", ukHdRow.getString("ref_code"));
        mnIdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        mnIdDtRow.setObject("qty", 1);
        mnIdDtRow.setObject("devid_rs", 0);
        mnIdDtRow.setObject("is_scan", "n");
        masterDaoHelper.insertTable("eam_mn_id_dt", mnIdDtRow);
        return mnHdRow;
    }

    private void updateDev4confirmStartSpotCheck(DataRow devRow) {
        // Plain keys carry the new values and old_ keys carry the row's current values, including
        // its key columns. This layout is used for every updateTable call here.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("dev_stat", 3);//dev_stat=3  点检中
        updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
        updateParams.setObject("old_org_code", devRow.getObject("org_code"));
        updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
        masterDaoHelper.updateTable("bs_dev", updateParams);
        // The update params themselves become the log data, with dev_code as the document code.
        this.insertLog(devRow, updateParams, null, new String[]{"dev_code"});
    }


    private void updateUk4confirmStartSpotCheck(DataRow ukRow) {
        DataRow updateParams = new DataRowImpl();
        // The start time and the confirming user are set together with the running state, and the
        // previous values go under old_ keys.
        updateParams.setObject("uk_stat", 2);    //uk_stat    2：进行中
        updateParams.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());//rk_pbdate      当前系统时间
        updateParams.setObject("uk_user", requestHelper.getUser().getUserCode());//uk_user     当前登录用户
        updateParams.setObject("old_uk_stat", ukRow.getObject("uk_stat"));
        updateParams.setObject("old_rk_pbdate", ukRow.getObject("rk_pbdate"));
        updateParams.setObject("old_uk_user", ukRow.getObject("uk_user"));
        updateParams.setObject("old_org_code", ukRow.getObject("org_code"));
        updateParams.setObject("old_uk_code", ukRow.getObject("uk_code"));
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        this.insertLog(ukRow, updateParams, null, new String[]{"uk_code"});
    }


    /**
     * Every call in this class passes a null remark. doc_code is built from the listed columns of
     * dataRow, which is the existing row for updates or the inserted row for inserts.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);

    }


    /**
     * 发送质检指令的
     */
    public DataRow generateQcsUk(DataRow ukHdRow, DataRow devRow) {
        //获取设备档案，生成质检指令（针对无异常点检）
        DataRow result = DataRowImpl.create();
        String orgCode = ukHdRow.getString("org_code");
        DataRow dmdParams = DataRowImpl.create();
        dmdParams.setString("model_code", "bs_dev_md");
        dmdParams.setString("org_code", orgCode);
        dmdParams.setString("dmd_code", devRow.getString("dmd_code"));
        dmdParams.setLong("check_type", 1L);
        // check_type 1 here, unlike 9 in startSpotCheck. The returned model row supplies dmd_type,
        // dmd_code and dmd_name.
        DataRow dmdRow = this.checkHelper.checkData(dmdParams);
        boolean enableQcs = this.grantHelper.enableQc();
        //uk_cyc_type 为 2~7
        boolean containsUkCycType = new ArrayList<Integer>() {{
            add(2);
            add(3);
            add(4);
            add(5);
            add(6);
            add(7);
        }}.contains(ukHdRow.getInt("uk_cyc_type"));
        // dmd_type 在组织参数 bsp038 中
        boolean containsMmdType = this.bsOrgPrmService.contain(orgCode, "bsp038", new Object[]{dmdRow.getInt("dmd_type")});
        // Relies on completeSpotCheck having copied the new uk_rs onto the header row.
        boolean ukRsIsNormal = ukHdRow.getInt("uk_rs") == 1;
        if (enableQcs && containsUkCycType && containsMmdType && ukRsIsNormal) {
            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", ukHdRow.getString("org_code"));
            inParams.setString("auk_code", ukHdRow.getString("uk_code"));
            inParams.setInt("aeam_model_type", 1);
            inParams.setString("aeam_model_code", dmdRow.getString("dmd_code"));
            inParams.setString("aeam_model_name", dmdRow.getString("dmd_name"));
            DataRowImpl item = new DataRowImpl();
            item.setString("eam_model_code", ukHdRow.getString("eam_model_code"));
            item.setString("ref_code", ukHdRow.getString("ref_code"));
            item.setString("store_code", devRow.getString("store_code"));
            item.setNumeric("qty", BigDecimal.ONE);
            // The QC service receives a one-row table: the device's model, ref_code and store with
            // quantity 1.
            DataTable dataTable = new DataTable();
            dataTable.add(item);
            inParams.setObject("eam_code_data_set", dataTable);
            // The service result replaces the empty row, and successQc marks it for the caller.
            result = this.qcsEamHdService.qmsEamQcForUk(inParams);
            result.setString("successQc", "y");
            // 修改设备状态 dev_stat=7
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("dev_stat", 7);
            // devRow already holds the status written by updateDevRow, so this logs that status as
            // the old value.
            updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
            updateParams.setObject("old_org_code", devRow.getObject("org_code"));
            updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
            masterDaoHelper.updateTable("bs_dev", updateParams);
            this.insertLog(devRow, updateParams, null, new String[]{"dev_code"});
        }
        return result;
    }

    private void updateDevRow(boolean isGenerateMn, Date now, DataRow params, DataRow devRow) {
        // mo_eam_row comes from completeSpotCheck through params and may be null.
        DataRow moEamRow = params.getObject("mo_eam_row",DataRow.class);
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        // 根据点检结果、是否生成维修单、是否关联工单确定设备新状态
        int newDevStat = getDevStat4updateDevRow(isGenerateMn, ukRs, moEamRow);
        updateParams.setObject("dev_stat", newDevStat);
        // Scrap time and its old value are written only when the new status is 6.
        if (6 == newDevStat) {
            updateParams.setObject("scrap_time", now);
            updateParams.setObject("old_scrap_time", devRow.getObject("scrap_time"));
        }
        updateParams.setObject("last_uk_date", now);
        // Completion resets the usage counter to 0 and stamps the spot-check date.
        updateParams.setObject("uk_used_times", 0);
        // is_sick changes only when the caller sends a non-empty value. Otherwise the device keeps
        // its flag.
        if (params.existsAndNotEmpty("is_sick")) {
            updateParams.setObject("is_sick", params.getObject("is_sick"));//是否停机对生产有影响
            updateParams.setObject("old_is_sick", devRow.getObject("is_sick"));
        }

        // A normal result on a work-order-linked device takes over that work order's line code.
        if (ukRs == 1 && moEamRow != null) {
            updateParams.setObject("pl_code", moEamRow.getObject("pl_code"));
            updateParams.setObject("old_pl_code", devRow.getObject("pl_code"));
        }
        updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
        updateParams.setObject("old_last_uk_date", devRow.getObject("last_uk_date"));
        updateParams.setObject("old_uk_used_times", devRow.getObject("uk_used_times"));
        updateParams.setObject("old_org_code", devRow.getObject("org_code"));
        updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
        masterDaoHelper.updateTable("bs_dev", updateParams);
        this.insertLog(devRow, updateParams, null, new String[]{"dev_code"});
        // Syncs the in-memory row so that generateQcsUk logs the status just written as the old
        // one.
        devRow.setObject("dev_stat", newDevStat);
        devRow.setObject("last_uk_date", now);
        devRow.setObject("uk_used_times", 0);
    }

    public int getDevStat4updateDevRow(boolean isGenerateMn, int ukRs, DataRow moEamRow) {
        // uk_rs 1 gives 2 without a linked work order and 1 with one. uk_rs 2 gives 4 (under
        // repair) when a repair is generated and 8 otherwise. Any other value falls back to 2.
        if (ukRs == 1) {
            //正常
            //是否关联了工单
            if (moEamRow == null) {
                return 2;
            } else {
                return 1;
            }
        } else if (ukRs == 2) {
            //异常
            if (isGenerateMn) {
                //生成维修单 那么就是维修中
                return 4;
            } else {
                return 8;
            }

        }
        return 2;
    }

    private void updateUkhdRow(Date now, DataRow params, DataRow ukHdRow) {
        // stop_ts, stop_pts and is_sick are copied from params as given. Their current values are
        // saved under old_ keys by BsUtils together with uk_rs, uk_stat and the keys.
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("uk_rs", ukRs);
        updateParams.setObject("rk_pedate", now);//当前系统时间
        updateParams.setObject("uk_stat", 3);
        updateParams.setObject("stop_ts", params.getObject("stop_ts"));
        updateParams.setObject("stop_pts", params.getObject("stop_pts"));
        updateParams.setObject("is_sick", params.getObject("is_sick"));//是否停机对生产有影响
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow, new String[]{"uk_rs", "uk_stat", "org_code", "uk_code", "stop_ts", "stop_pts", "is_sick"});
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        this.insertLog(ukHdRow, updateParams, null, new String[]{"uk_code"});
        //生成单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
        // uk_cyc_type 1 logs event EVT_EAM000018. Any other cycle type logs EVT_EAM000019.
        if(ukHdRow.getInt("uk_cyc_type") == 1){
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000018");
        }else{
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000019");
        }
        bsLogDto.getBody().setDate("evt_date", now);
        bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
        bsLogDto.getBody().setInt("doc_src_type", 4);
        DataRow otherRow = bsLogDto.add("eam_uk_hd");
        otherRow.setObject("uk_rs", ukRs);
        otherRow.setObject("rk_pedate", now);
        otherRow.setObject("uk_stat", 3);
        // Old uk_rs and uk_stat are read from updateParams, where BsUtils put them. rk_pedate is
        // not in that column list, so its old value is read from the header row.
        otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
        otherRow.setObject("old_rk_pedate", ukHdRow.getObject("rk_pedate"));
        otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
        this.bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Looks up the order header with check_type 1 and returns the row. All header reads in this
     * class go through here.
     */
    public DataRow checkDataUkHdRow(String orgCode, String ukCode) {
        DataRow ukParams = DataRowImpl.create();
        ukParams.setString("model_code", "eam_uk_hd");
        ukParams.setString("org_code", orgCode);
        ukParams.setString("uk_code", ukCode);
        ukParams.setLong("check_type", 1L);
        DataRow ukRow = this.checkHelper.checkData(ukParams);
        return ukRow;
    }

    /**
     * Looks up the device with check_type 9. Both start methods and completion use it, so their
     * lookup rules stay the same.
     */
    public DataRow checkDataDevRow(String orgCode, String devCode) {
        DataRow devParams = DataRowImpl.create();
        devParams.setString("model_code", "bs_dev");
        devParams.setString("org_code", orgCode);
        devParams.setString("dev_code", devCode);
        devParams.setLong("check_type", 9L);
        DataRow devRow = this.checkHelper.checkData(devParams);
        return devRow;
    }

    /***
     * 点检导入---
     */
    public DataRow validEamUkSpImport(DataRow importParams, DataTable dataTable){
        // Rows are grouped by smd_code and their quantities summed. Each total must not exceed the
        // model's configured spare quantity. Spares with no configured row pass without a check.
        // Example: rows for one spare with 2 and 3 against a configured 4 give a total of 5, which
        // fails. Rows already saved on the order are not added here.
        DataRow result = DataRowImpl.create();
        checkHelper.checkDataRow(importParams,new String[]{"org_code","uk_code","eam_model_code"},5L);
        Map<String,List<DataRowImpl>> smdGroup = dataTable.stream().collect(Collectors.groupingBy(e->e.getString("smd_code")));
        for (Map.Entry<String,List<DataRowImpl>> entry:smdGroup.entrySet()){
            String smdCode = entry.getKey();
            List<DataRowImpl> val = entry.getValue();
            BigDecimal totalQty = val.stream().map(e->e.getNumeric("qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
            // 验证对应关系
            String mdSpareSql = "select qty from bs_dev_md_spare where org_code=:org_code and dmd_code=:eam_model_code and smd_code=:smd_code " ;
            DataRow mdSpareParam = DataRowImpl.create();
            // The group's first row supplies org_code and smd_code for the bind. The model code is
            // taken from importParams.
            mdSpareParam.addAll(val.get(0));
            mdSpareParam.setString("eam_model_code",importParams.getString("eam_model_code"));
            DataRow mdSpareDb = masterDaoHelper.selectOne(mdSpareSql,mdSpareParam);
            if (mdSpareDb != null){
                BigDecimal mdSpareQty = mdSpareDb.getNumeric("qty");
                boolean flag = totalQty.compareTo(mdSpareQty) <= 0;
                BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0411",
                        mdSpareParam.getString("smd_code"),totalQty,importParams.getString("eam_model_code"),mdSpareQty));
            }
        }
        return result;
    }

    /*
     *新增校验
     */
    public DataRow validEamUkSpInsert(DataRow params){
        DataRow result = DataRowImpl.create();
        // After the required-field, spare-config, store and quantity checks, a repeated spare and
        // store pair on the same order is refused. The new quantity plus every saved quantity of
        // that spare, across all stores, must not exceed the configured quantity. Example:
        // configured 10 with saved 4 and 3 lets a new 3 pass (total 10) and refuses a new 5 (total
        // 12).
        checkHelper.checkDataRow(params,new String[]{"org_code","uk_code","smd_code","store_code","dmd_code","qty"},5L);
        //BsDevMdSpare
        this.checkHelper.checkData("bs_dev_md_spare",params,512L);
        //BsStore
        this.checkHelper.checkData("bs_store",params,328713L);
        //qty
        this.checkHelper.checkNumberDataRow(params,"qty",98304L,BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);

        //(1)  物资编码+仓库编码 存在，不Add
        String existsSql = "select 1 from eam_uk_sp w where w.org_code=:org_code and w.uk_code=:uk_code and w.smd_code=:smd_code and w.store_code=:store_code";
        boolean hasData =  masterDaoHelper.hasData(existsSql,params);
        if (hasData) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"smd_code", "store_code"}));
        }
        //(2)  校验数量
        String mdSpareSql = "select qty from bs_dev_md_spare where org_code=:org_code and dmd_code=:dmd_code and smd_code=:smd_code " ;
        DataRow mdSpareDb = masterDaoHelper.selectOne(mdSpareSql,params);
        if (mdSpareDb != null){

            // 之前已存在 model和spare编码对应  验证对应关系
            String smdSql = "select w.smd_code,w.qty from eam_uk_sp w where w.org_code=:org_code and w.uk_code=:uk_code and w.smd_code=:smd_code ";
            DataTable smdDataTable = masterDaoHelper.select(smdSql, params);
            BigDecimal existsQty = smdDataTable.stream().map(e->e.getNumeric("qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
            //准备入库的数量
            BigDecimal curQty = params.getNumeric("qty");
            BigDecimal mdSpareQty = mdSpareDb.getNumeric("qty");
            BigDecimal totalQty = curQty.add(existsQty);
            boolean flag = totalQty.compareTo(mdSpareQty) <= 0;
            BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0411",
                    params.getString("smd_code"),totalQty,params.getString("dmd_code"),mdSpareQty));
        }

        return result;

    }
    /***
     * 删除与更新校验---  eam_au_smd_hd- 关联
     */
    public DataRow validEamUkSpDeleteOrUpdate(DataRow params){
        DataRow result = DataRowImpl.create();
        // Works on the old_ key values, so both delete and update are checked against the row as
        // stored.
        checkHelper.checkDataRow(params,new String[]{"old_org_code", "old_uk_code", "old_smd_code", "old_store_code"},5L);
        // 存在关联该点检单备件的 eam_au_smd 单据时，不允许删除或更新
        String sql = "select a.audit_code from eam_au_smd_hd a " +
                "inner join eam_au_smd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code " +
                "where a.org_code=:old_org_code and a.audit_type=2 and a.audit_src_type =2 and a.ref_code=:old_uk_code and b.smd_code=:old_smd_code and b.store_code=:old_store_code ";
        DataRow smdHdRow = masterDaoHelper.selectOne(sql,params);
        if (smdHdRow != null){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0160",params.getString("old_smd_code"),smdHdRow.getString("audit_code")));
        }
        return result;
    }

    //领用申请
    //eam_au_smd_hd---eam_au_smd_dt---eam_uk_sp
    @MasterTransactional
    public DataRow applyForUseSpSingle(DataRow inParams, DataRowImpl ukSpRow) {
        // Creates one requisition per call: a header, a single detail line at the caller's seq,
        // and a write-back of audit_code onto the eam_uk_sp row. inParams must carry now, seq,
        // org_code and uk_code, and ukSpRow must carry seq, smd_code, store_code and qty. The
        // returned row is empty.
        DataRow result = new DataRowImpl();
        //领用申请日期
        Date now = inParams.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();

        long seq = inParams.getLong("seq");

        String orgCode = checkHelper.checkParamsAndGetValue(inParams, "org_code", 3L, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(inParams, "uk_code", 3L, String.class);

        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_AUDIT_CODE");
        params.setString("org_code", inParams.getString("org_code"));
        // The requisition number comes from rule EAM_AUDIT_CODE, and header and detail both use
        // it.
        String auditCode = bsService.createCode(params);

        DataRow inAuSmdHdRow = DataRowImpl.create();
        inAuSmdHdRow.setObject("org_code", orgCode);
        inAuSmdHdRow.setObject("audit_code", auditCode);
        inAuSmdHdRow.setObject("audit_type", 2);
        inAuSmdHdRow.setObject("audit_stat", 1);
        //领用人
        inAuSmdHdRow.setObject("post_by", userCode);
        inAuSmdHdRow.setObject("post_date", now);
        inAuSmdHdRow.setObject("ref_code", ukCode);
        inAuSmdHdRow.setObject("audit_src_type", 2);
        this.masterDaoHelper.insertTable("eam_au_smd_hd", inAuSmdHdRow);
        // For inserts the inserted row is also the log data.
        this.insertLog(inAuSmdHdRow, inAuSmdHdRow, null, new String[]{"audit_code"});

        DataRow inAuSmdDtRow = DataRowImpl.create();
        inAuSmdDtRow.setObject("org_code", orgCode);
        inAuSmdDtRow.setObject("audit_code", auditCode);
        inAuSmdDtRow.setObject("seq", seq);
        inAuSmdDtRow.setObject("smd_code", ukSpRow.getObject("smd_code"));
        inAuSmdDtRow.setObject("store_code", ukSpRow.getObject("store_code"));
        inAuSmdDtRow.setObject("qty", ukSpRow.getObject("qty"));
        // Completed, good, bad and au_fm quantities start at zero. The full quantity is in qty.
        inAuSmdDtRow.setObject("cmp_qty", BigDecimal.ZERO);
        inAuSmdDtRow.setObject("good_qty", BigDecimal.ZERO);
        inAuSmdDtRow.setObject("bad_qty", BigDecimal.ZERO);
        inAuSmdDtRow.setObject("au_fm_qty", BigDecimal.ZERO);
        //启动SMQC for EAM   否n
        inAuSmdDtRow.setObject("enable_eam_qc", "n");

        inAuSmdDtRow.setObject("smqc_qty", BigDecimal.ZERO);
        //SMQC检验状态 --  1未检验
        inAuSmdDtRow.setObject("smqc_stat", 1);
        //eam接收状态 --  0否
        inAuSmdDtRow.setObject("eam_rcv_stat", 0);
        //eam回退状态--0否
        inAuSmdDtRow.setObject("eam_rtn_stat", 0);


        DataRow bsSpareMdParam = DataRowImpl.create();
        bsSpareMdParam.setString("org_code",orgCode);
        bsSpareMdParam.setString("smd_code",ukSpRow.getString("smd_code"));
        // The spare model must pass check_type 9. Its is_spare_rcvtn value sets both the receive
        // and the return flags on the detail.
        DataRow bsSpareMdDb = checkHelper.checkData("bs_spare_md",bsSpareMdParam, 9L);

        //是否启用eam接收/回退 取备件档案设置
        inAuSmdDtRow.setObject("enable_eam_rcv", bsSpareMdDb.getObject("is_spare_rcvtn"));
        inAuSmdDtRow.setObject("enable_eam_rtn", bsSpareMdDb.getObject("is_spare_rcvtn"));
        this.masterDaoHelper.insertTable("eam_au_smd_dt", inAuSmdDtRow);
        seq = seq + 1;
        this.insertLog(inAuSmdDtRow, inAuSmdDtRow, null, new String[]{"smd_code"});
        //回写点检备件的领用单号 eam_uk_sp
        DataRow updateUkSpRow = DataRowImpl.create();
        updateUkSpRow.setObject("old_org_code", orgCode);
        updateUkSpRow.setObject("old_uk_code", ukCode);
        updateUkSpRow.setObject("old_seq", ukSpRow.getObject("seq"));
        // old_audit_code is given as null, the value an eam_uk_sp line has before its requisition
        // exists.
        updateUkSpRow.setObject("old_audit_code", null);
        updateUkSpRow.setObject("audit_code", auditCode);
        this.masterDaoHelper.updateTable("eam_uk_sp", updateUkSpRow);

        return result;
    }


    /**
     * 根据点检单查询点检备件
     */
    public DataTable queryEamUkSpByHd(DataRow dataRow){
        // Lists the order's spare lines with names and store. eam_rcv_stat is joined only from
        // requisition details whose header refers to this order with audit_src_type 2, and is null
        // when none match. A spare line repeats once per matching requisition detail.
        checkHelper.checkParams(dataRow,new String[]{"org_code","uk_code"},3L);

        String sql = "select a.global_id,a.org_code,a.uk_code,a.seq,a.smd_code,a.store_code,a.qty,a.audit_code,a.remark " +
                ",c.eam_rcv_stat ,bs_spare_md.smd_name,bs_spare_md.smd_type,bs_store.store_name " +
                "from eam_uk_sp a  " +
                "  left join eam_au_smd_dt c on c.org_code=a.org_code and c.smd_code=a.smd_code and c.store_code=a.store_code  \n " +
                " and exists (select 1 from eam_au_smd_hd b where b.org_code=a.org_code and b.ref_code=a.uk_code and c.audit_code=b.audit_code and b.audit_src_type =2  ) \n" +
                " left join bs_spare_md on bs_spare_md.org_code=a.org_code and bs_spare_md.smd_code=a.smd_code " +
                " left join bs_store on bs_store.org_code=a.org_code and bs_store.store_code=a.store_code " +
                "where a.org_code=:org_code and a.uk_code=:uk_code ";

        DataTable result = masterDaoHelper.select(sql,dataRow);

        return result;

    }


    /**
     * 获取备件领用数量
     */
    public DataRow getEamUkSpSumQty(DataRow dataRow){
        // Returns the three codes plus sum_qty over all stores for that spare on the order. When
        // no row exists, sum_qty is 0. Example: lines of 2 and 5 give 7.
        checkHelper.checkParams(dataRow,new String[]{"org_code","uk_code","smd_code"},3L);
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result,dataRow,new String[]{"org_code","uk_code","smd_code"});
        String sql = "select a.org_code,a.uk_code,a.smd_code," +
                "sum(a.qty) sum_qty from eam_uk_sp a  " +
                "where a.org_code=:org_code and a.uk_code=:uk_code and a.smd_code=:smd_code " +
                "group by a.org_code,a.uk_code,a.smd_code ";
        DataRow row = masterDaoHelper.selectOne(sql,dataRow);
        if (row == null || row.notExistsOrIsEmpty("sum_qty")){
            result.setObject("sum_qty",BigDecimal.ZERO);
        }else{
            result.setObject("sum_qty",row.getObject("sum_qty"));
        }
        return result;
    }
}
