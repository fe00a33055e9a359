/*
 * Loads, checks and confirms a device change-over on an SMT production line, then runs the
 * follow-up steps tied to it. getPlMoBaseData finds the first pending smt_dev_tf row on a line and
 * gathers the data of its target order. validate takes the keys that row carries, rechecks them
 * against the database and applies a chain of blocking and warning rules. save marks the transfer
 * row done and writes document and ims logs in one master transaction. invokeBatchTranMtrlQd,
 * sendResetOrder and invokePreSl handle material re-binding, the device clear command and
 * pre-scanned feeding for the same order and device.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtScraperOnlineService;
import com.renvevex.ims.common.service.smt.iotclearmanage.SmtIotClearDevService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtFirstByLpnService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds only injected collaborators and no mutable state of its own, so each call builds its own
 * parameter rows and shares nothing between requests.
 */
public class SmtInvestByDevService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;

    @Autowired
    private BsService bsService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtScraperOnlineService smtScraperOnlineService;

    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;

    @Autowired
    private CommonIotCommandService commonIotCommandService;

    @Autowired
    private SmtIotClearDevService smtIotClearDevService;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Records and resolves exception-handle rows: sendResetOrder adds one when the clear command
     * fails and handles the open ones when it succeeds.
     */
    @Autowired
    private IotExceHandleManageService bsIboxManageService;

    /**
     * Builds the confirmation data for a line. The device comes from the first pending transfer
     * (dev_tf_stat 1, lowest dev_seq), and the order fields come from that transfer's mo_code_t.
     * sched_mo_code is taken separately, as the earliest scheduled order on the line. Throws a
     * BusinessException when no pending transfer exists, when the transfer has no target order, or
     * when the line has no schedulable order.
     */
    public DataRow getPlMoBaseData(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code" }, 5L);

        DataRow r = DataRowImpl.create();

        final String orgCode = params.getString("org_code");
        final String plCode = params.getString("pl_code");

        DataRow p = DataRowImpl.create();

        p.setString("org_code", orgCode);
        DataRow imsOrgRow = checkHelper.checkData("ims_org", p, 9L);

        // Passing true makes getBsPlRow use the check type it keeps for the caller's own line
        // access, where validate and save pass false.
        DataRow bsPlRow = getBsPlRow(orgCode, plCode, true);
        checkHelper.checkDataRow(bsPlRow, "pl_code", 8L);

        // The returned row is the bs_dev row with the smt_dev_tf columns added, so dev_tf_id and
        // mo_code_t can be read from it directly.
        DataRow investDevInfoRow = getInvestDevInfo(orgCode, plCode);
        String devCode = investDevInfoRow.getString("dev_code");

        // Every later order lookup uses this target order, so the method stops here if the
        // transfer has none.
        String devMoCodeT = investDevInfoRow.getString("mo_code_t");
        if (StringUtils.isEmpty(devMoCodeT)) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1355", new Object[] { devCode });
            throw new BusinessException(errMsg);
        }

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", devMoCodeT);

        // Only this schedule row of the target order feeds the pbdate and pedate in the result;
        // validate later compares that pbdate with the current schedule.
        DataRow bsDevMoTargetSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);

        // Picks orders on the line that count toward positions, are not cancelled, have mo_stat 1
        // or 5 and sit in a phase of phase_type 2. It sorts them by planned start, so row 0 is the
        // earliest. Its mo_code may differ from the device's target order and is only reported as
        // sched_mo_code.
        String sql = " select a.* ,c.pbdate ,c.pedate \n from bs_mo a \n inner join bs_phase b on a.org_code =b.org_code and a.phase_code =b.phase_code \n inner join bs_mo_sched c on a.org_code =c.org_code and a.mo_code =c.mo_code \n where a.org_code =:org_code and c.pl_code=:pl_code \n and a.include_pos =1 \n and a.is_cancel ='n' \n and a.mo_stat in (1,5) \n and b.phase_type =2 \n order by c.pbdate ";

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        if (tmpTable.isEmpty()) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1342", new Object[] { plCode });
            throw new BusinessException(errMsg);
        }
        DataRow investPlMoRow = tmpTable.get(0);

        String schedMoCode = investPlMoRow.getString("mo_code");

        DataRow bsMoRow = getBsMoRow(orgCode, devMoCodeT);
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, devMoCodeT);

        String prodCode = bsMoRow.getString("prod_code");
        DataRow bsProdRow = getBsMtrlRow(orgCode, prodCode);

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("dev_code", devCode);
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);

        // The customer is optional: with no cust_code on the order, cust_name stays null and no
        // bs_cust lookup runs.
        String custName = null;
        DataRow custRow = null;

        if (bsMoRow.existsAndNotEmpty("cust_code")) {
            String custCode = bsMoRow.getString("cust_code");
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("cust_code", custCode);
            custRow = checkHelper.checkData("bs_cust", p, 5L);
            custName = custRow.getString("cust_name");
        }

        // Each addAll copies only the listed columns. The result therefore carries exactly the
        // keys validate and save require, plus display names for the client.
        r.addAll(imsOrgRow, new String[] { "org_code", "org_name" });
        r.addAll(bsPlRow, new String[] { "pl_code", "pl_name" });

        r.addAll(investDevInfoRow, new String[] { "dev_tf_id" });
        r.addAll(bsDevRow, new String[] { "dev_code", "dev_name" });

        // Both values are fixed here and do not depend on any check above.
        r.setNull("confirm_msg");
        r.setObject("confirmed", "y");
        r.addAll(bsMoRow,
                new String[] { "mo_code", "erp_mo", "prod_code", "cust_code", "p_qty", "mo_stat", "mo_type",
                        "phase_code", "is_cancel", "include_pos" });

        r.addAll(bsMoSmtRow, new String[] { "bom_side" });

        r.setString("prod_name", bsProdRow.getString("mtrl_name"));
        r.setString("prod_desc", bsProdRow.getString("mtrl_desc"));
        r.setDate("pbdate", bsDevMoTargetSchedRow.getDate("pbdate"));
        r.setDate("pedate", bsDevMoTargetSchedRow.getDate("pedate"));

        r.setString("cust_name", custName);
        r.setString("sched_mo_code", schedMoCode);

        return r;
    }

    /**
     * Rechecks a change-over before it is saved and gathers warnings. Stale input always throws: a
     * different line, start date, phase, cancel flag or include_pos than stored now. The other
     * rules follow one pattern. The first blocking problem throws, but once a warning has been
     * gathered, later blocking problems are added to the list and set continue_to_next to "n". The
     * result holds msg_list, continue_to_next and, when materials are short, mp_lack_table.
     */
    public DataRow validate(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_tf_id", "dev_code",
                "phase_code", "is_cancel", "include_pos", "pbdate" }, 5L);

        // Runs the pre-check hook inside checkCustomInterfaceCall before any of the order data
        // below is read.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.smtServiceIntercept.smtDevPutBeforeCheckForApi(params);
        });

        final String orgCode = params.getString("org_code");

        String originPlCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        String originPhaseCode = params.getString("phase_code");
        String originIsCancel = params.getString("is_cancel");
        String originIncludePos = params.getString("include_pos");
        Date originPbdate = params.getDate("pbdate");

        // The line and planned start are read from the order's current schedule rather than
        // trusted from the caller, so the checks below compare the two.
        DataRow bsMoSchedRow = getBsMoSchedRow(orgCode, moCode);
        String plCode = bsMoSchedRow.getString("pl_code");
        Date pbdate = bsMoSchedRow.getDate("pbdate");

        // is_pschk on the line decides near the end whether unconfirmed positions are checked.
        DataRow bsPlRow = getBsPlRow(orgCode, plCode, false);
        String isPschk = bsPlRow.getString("is_pschk");

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow bsLastMoProgRow = getLastMoProg(orgCode, moCode);

        // With no bs_mo_prog row the order counts as moprewk_stat 0, which passes the check below.
        int moprewkStat = 0;
        if (null != bsLastMoProgRow) {
            moprewkStat = bsLastMoProgRow.getInt("moprewk_stat");
        }
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, moCode);

        String phaseCode = bsMoRow.getString("phase_code");
        String wplanCode = bsMoRow.getString("wplan_code");
        String isCancel = bsMoRow.getString("is_cancel");
        String includePos = bsMoRow.getString("include_pos");
        String isProchk = bsMoRow.getString("is_prochk");
        int bomSide = bsMoSmtRow.getInt("bom_side");
        int moMpStat = bsMoRow.getInt("mo_mp_stat");

        String msg = "";
        String pbdateName = "";

        if (!StringUtils.equals(originPlCode, plCode)) {
            String plCodeName = this.messageHelper.getColumn("pl_code");
            msg = this.messageHelper.getAsFormat("smt.msg.0782", new Object[] { moCode, plCodeName });
            throw new BusinessException(msg);
        }

        // Compares milliseconds, so a start date that moved by even one second fails as changed.
        if (originPbdate.getTime() != pbdate.getTime()) {
            pbdateName = this.messageHelper.getColumn("pbdate");
            msg = this.messageHelper.getAsFormat("smt.msg.0782", new Object[] { moCode, pbdateName });
            throw new BusinessException(msg);
        }

        if (!StringUtils.equals(originPhaseCode, phaseCode)) {
            String phaseCodeName = this.messageHelper.getColumn("phase_code");
            msg = this.messageHelper.getAsFormat("smt.msg.0782", new Object[] { moCode, phaseCodeName });
            throw new BusinessException(msg);
        }

        if (!StringUtils.equals(originIsCancel, isCancel)) {
            // The looked-up column name is not put into the message; bs.msg.0544 takes only the
            // order code, and include_pos below follows the same shape.
            this.messageHelper.getColumn("is_cancel");
            msg = this.messageHelper.getAsFormat("bs.msg.0544", new Object[] { moCode });
            throw new BusinessException(msg);
        }

        if (!StringUtils.equals(originIncludePos, includePos)) {
            this.messageHelper.getColumn("include_pos");
            msg = this.messageHelper.getAsFormat("bs.msg.0812", new Object[] { moCode });
            throw new BusinessException(msg);
        }

        // is_prochk "n" on the order always blocks, whatever warnings exist.
        if (StringUtils.equals(isProchk, "n")) {
            msg = this.messageHelper.getAsFormat("smt.msg.0161", new Object[] { moCode });
            throw new BusinessException(msg);
        }

        // Values 1 and 2 of the latest progress row block, and their display name from
        // columnMapHelper goes into the message.
        if ((moprewkStat == 1) || (moprewkStat == 2)) {
            String moprewkStatValueName = this.columnMapHelper.getColumnValueName("moprewk_stat", moprewkStat);
            String errMsg = this.messageHelper.getAsFormat("bs.msg.3106",
                    new Object[] { moCode, moprewkStatValueName });
            throw new BusinessException(errMsg);
        }

        // Collects msg_list and mp_lack_table; its contents are copied into the returned row at
        // the end.
        DataRow lackMpMtrlMsgTableRow = DataRowImpl.create();

        List<String> warningMsgList = new ArrayList();

        // Stays "y" unless a rule turns a blocking problem into a warning or a material shortage
        // is set to stop the flow.
        String continueToNext = "y";

        // Any transfer for this device and line already at dev_tf_stat 2 blocks outright. The
        // first such row names its target order in the message.
        DataTable devConditionalMoTable = getDevConditionalMoTable(orgCode, plCode, devCode);
        if (devConditionalMoTable.isNotEmpty()) {
            DataRow tmpRow = devConditionalMoTable.get(0);

            msg = this.messageHelper.getAsFormat("smt.msg.1346", new Object[] { devCode, tmpRow.getString("mo_code_t") });
            throw new BusinessException(msg);
        }

        // bsp152 1 skips the production-calendar check. 2 only warns. 3 blocks, or, when a warning
        // already exists, adds the message and sets continue_to_next to "n".
        int bsp152Val = getBsp152(orgCode);
        if (bsp152Val != 1) {
            DataTable inUnProdTimeTable = isInUnProdTime(orgCode, plCode);

            // Only the first calendar row's src_obj decides the branch. src_obj 0 uses message
            // bs.msg.2504, and any other value goes on to the time_type test.
            DataRow tmpFirstRow = inUnProdTimeTable.get(0);
            int srcobj = tmpFirstRow.getInt("src_obj");

            if (srcobj == 0) {
                String errorMsg = this.messageHelper.getAsFormat("bs.msg.2504", new Object[0]);
                if (bsp152Val == 2) {
                    warningMsgList.add(errorMsg);
                }
                if (bsp152Val == 3) {
                    if (warningMsgList.isEmpty()) {
                        throw new BusinessException(errorMsg);
                    }
                    warningMsgList.add(errorMsg);
                    continueToNext = "n";
                }
            } else {
                // Sorts the calendar rows by b_ofdate so the earliest period is tested.
                List<DataRowImpl> list = inUnProdTimeTable.stream()
                        .sorted(Comparator.comparing(dataRow -> dataRow.getDate("b_ofdate")))
                        .collect(Collectors.toList());
                DataRowImpl dataRow = list.get(0);

                // The condition holds whenever time_type is not 1. For example, time_type 2 or 3
                // triggers the warning or block, and 1 passes.
                if (((1 != dataRow.getInt("time_type")) || (3 == dataRow.getInt("time_type")))) {
                    if (bsp152Val == 2) {
                        msg = this.messageHelper.get("bs.msg.2505");
                        warningMsgList.add(msg);
                    }
                    if (bsp152Val == 3) {
                        msg = this.messageHelper.get("bs.msg.2506");
                        if (warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        }
                        warningMsgList.add(msg);
                        continueToNext = "n";
                    }
                }
            }

        }

        // The first-side rule runs only for orders with a bom_side and a work plan whose
        // first_bom_side is set. Both zero values skip it.
        if (bomSide != 0) {
            int firstBomSide = 0;
            if (StringUtils.isNotEmpty(wplanCode)) {
                // Check type 0 can return no row, which leaves firstBomSide at 0 and skips the
                // rule.
                DataRow bsWplanRow = getBsWplanRow(orgCode, wplanCode, 0L);
                if (null != bsWplanRow) {
                    firstBomSide = bsWplanRow.getInt("first_bom_side");
                }
            }

            if (firstBomSide != 0) {
                DataTable allMoWithSameWplanCodeTable = getAllMoWithSameWplanCode(orgCode, wplanCode, phaseCode);

                // The side rule applies only while every order of the same plan and phase still
                // has mo_stat 1. For example, with first_bom_side 1 and this order on side 2,
                // smt.msg.0796 names both sides.
                List<DataRowImpl> unQueueMoRowList = allMoWithSameWplanCodeTable.stream()
                        .filter(x -> x.getInt("mo_stat") != 1).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(unQueueMoRowList)) {
                    if ((firstBomSide == 1) && (bomSide != 1)) {
                        String bomSideValueName = this.columnMapHelper.getColumnValueName("bom_side", bomSide);
                        String bomSideTopValueName = this.columnMapHelper.getColumnValueName("bom_side", 1);

                        msg = this.messageHelper.getAsFormat("smt.msg.0796",
                                new Object[] { moCode, bomSideValueName, bomSideTopValueName });
                        if (warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        }
                        warningMsgList.add(msg);
                        continueToNext = "n";
                    }

                    if ((firstBomSide == 2) && (bomSide != 2)) {
                        String bomSideValueName = this.columnMapHelper.getColumnValueName("bom_side", bomSide);
                        String bomSideBotValueName = this.columnMapHelper.getColumnValueName("bom_side", 2);

                        msg = this.messageHelper.getAsFormat("smt.msg.0796",
                                new Object[] { moCode, bomSideValueName, bomSideBotValueName });
                        if (warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        }
                        warningMsgList.add(msg);
                        continueToNext = "n";
                    }

                }

            }

        }

        // smt_mtrlloc_src stays 0 when the line has no bs_pl_smt row or the column is empty.
        int smtMtrllocSrc = 0;

        DataRow bsPlSmtRow = getBsPlSmt(orgCode, plCode);

        if ((null != bsPlSmtRow) && (bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src"))) {
            smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
        }

        // mesp0023 is read per phase and falls back to 0 when not configured.
        int mesp0023Val = getMesp0023(orgCode, phaseCode);

        // The block is skipped only when mesp0023 is 0 and smt_mtrlloc_src is not 1. With mesp0023
        // 0 and src 1 it still runs, but neither branch inside fires.
        boolean tmpFlg = (mesp0023Val == 0) && (smtMtrllocSrc != 1);
        if (!tmpFlg) {
            // Looks for transfers into this order with tf_stat 2, newest first. The shortage check
            // below runs when there is none, or when the newest source order has no smt_mo_rel
            // row.
            DataTable dsSrcMoTable = getMoCodetInBsMoTf(orgCode, moCode, 2);
            boolean smtMoRelHasData = false;
            if (dsSrcMoTable.isNotEmpty()) {
                DataRow tmpRow = dsSrcMoTable.get(0);
                String tmpOrgCode = tmpRow.getString("org_code");
                String tmpMoCode = tmpRow.getString("mo_code");
                smtMoRelHasData = smtMoRelHasAppointData(tmpOrgCode, tmpMoCode);
            }

            tmpFlg = (dsSrcMoTable.isEmpty())
                    || ((dsSrcMoTable.isNotEmpty()) && (!smtMoRelHasData));
            if (tmpFlg) {
                // Counts bs_mn_lpn rows targeted at this order with lpn_mp_stat 6. mesp0023 2
                // blocks or flags, 1 only warns, and the count goes into the message.
                DataTable mnCodetInBsMnLpnTable = getMnCodetInBsMnLpn(orgCode, moCode);
                if (mnCodetInBsMnLpnTable.isNotEmpty()) {
                    if (mesp0023Val == 2) {
                        msg = this.messageHelper.getAsFormat("smt.msg.0797",
                                new Object[] { mnCodetInBsMnLpnTable.size(), moCode });
                        if (warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        }
                        warningMsgList.add(msg);
                        continueToNext = "n";
                    } else if (mesp0023Val == 1) {
                        msg = this.messageHelper.getAsFormat("smt.msg.0798",
                                new Object[] { mnCodetInBsMnLpnTable.size(), moCode });
                        warningMsgList.add(msg);
                        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
                    }
                }

            }

        }

        // For lines with smt_mtrlloc_src 1, any issued label still waiting for an offline quantity
        // check always throws, even after warnings.
        if (1 == smtMtrllocSrc) {
            DataTable unCheckQtyDataTable = getUnCheckQtyData(orgCode, moCode);

            if (unCheckQtyDataTable.isNotEmpty()) {
                String errMsg = this.messageHelper.getAsFormat("smt.msg.1501",
                        new Object[] { moCode, Integer.valueOf(unCheckQtyDataTable.size()) });
                throw new BusinessException(errMsg);
            }

        }

        // mesp0022 0 skips the WMS shortage lookup. Any other value asks WMS for missing material
        // rows.
        int mesp0022Val = getMesp0022(orgCode, phaseCode);
        if (mesp0022Val != 0) {
            DataTable tmpTable = invokeWmsGetMpMnMtrlDtTableForThird(orgCode, plCode, moCode, devCode);

            // Shortages matter only while mo_mp_stat is not 2. mesp0022 2 sets continue_to_next to
            // "n", and any other non-zero value just warns. Either way the rows go to
            // mp_lack_table.
            if ((moMpStat != 2) && (!tmpTable.isEmpty())) {
                if (mesp0022Val == 2) {
                    msg = this.messageHelper.getAsFormat("mes.msg.0264", new Object[] { moCode });

                    warningMsgList.add(msg);

                    lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);

                    continueToNext = "n";

                } else {
                    msg = this.messageHelper.getAsFormat("mes.msg.0263", new Object[] { moCode });

                    warningMsgList.add(msg);

                    lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);

                }
                lackMpMtrlMsgTableRow.setObject("mp_lack_table", tmpTable);
            }

        }

        // Here tfStat is null, so any transfer row targeting this order, in any state, skips the
        // confirmed-position check.
        DataTable tmpTable = getMoCodetInBsMoTf(orgCode, moCode, null);
        if (tmpTable.isEmpty()) {
            if (StringUtils.equals(isPschk, "y")) {
                // Returns the device's slots that still need a passing position confirmation. Any
                // such slot blocks, or flags with continue_to_next "n" when warnings exist.
                DataTable moConfirmposTable = isMoDevConfirmpos(orgCode, moCode, devCode);
                if (moConfirmposTable.isNotEmpty()) {

                    msg = this.messageHelper.getAsFormat("smt.msg.1350", new Object[] { moCode, devCode });
                    if (warningMsgList.isEmpty()) {
                        throw new BusinessException(msg);
                    }
                    warningMsgList.add(msg);

                    continueToNext = "n";
                }
            }
        }

        // Gives each shortage row a fresh global_id from uuidHelper, so the rows can be told apart
        // in the returned table.
        if (lackMpMtrlMsgTableRow.existsAndNotEmpty("mp_lack_table")) {
            DataTable mpLackTable = lackMpMtrlMsgTableRow.getObject("mp_lack_table", DataTable.class);

            mpLackTable.forEach(x -> x.setObject("global_id", this.uuidHelper.next()));
        }

        DataRow r = DataRowImpl.create();

        // msg_list is always set, as an empty list when no rule produced a message.
        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
        r.addAll(lackMpMtrlMsgTableRow);
        r.setString("continue_to_next", continueToNext);

        return r;
    }

    /**
     * Confirms the change-over. It moves the transfer row from dev_tf_stat 1 to 2, then writes a
     * document log and an ims log carrying the same update row, all in one master transaction.
     */
    @MasterTransactional
    public void save(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_tf_id", "dev_code" },
                5L);

        // The save hook runs before any lookup; a second hook runs after the logs are written.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.smtServiceIntercept.smtDevPutCheckForApi(params);
        });

        String orgCode = params.getString("org_code");

        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devTfId = params.getString("dev_tf_id");
        String devCode = params.getString("dev_code");

        // The transfer row is read by its id alone, and its current tb_user and tb_date feed the
        // old_ values of the update.
        DataRow smtDevTfRow = getSmtDevTfRow(devTfId);
        // These lookups run only for the checks checkHelper applies; their rows are not used.
        getBsPlRow(orgCode, plCode, false);

        getBsMoRow(orgCode, moCode);
        getBsMoSmtRow(orgCode, moCode);

        // The update row is reused as the log payload, so both logs show the new status, user,
        // date and the old values it replaced.
        DataRow updateSmtDevTfParam = updateSmtDevTf(smtDevTfRow);

        insertBsDocLog(orgCode, moCode, devCode, updateSmtDevTfParam);

        // log_type "m" with the order code as doc_code ties the ims log entry to the order.
        DataRow imsLogRow = DataRowImpl.create();
        imsLogRow.setObject("log_type", "m");
        imsLogRow.setObject("log_data", updateSmtDevTfParam);
        imsLogRow.setObject("doc_code", moCode);

        this.masterDaoHelper.insertImsLog(imsLogRow);

        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.smtServiceIntercept.smtDevPutSaveForApi(params);
        });
    }

    /**
     * Re-binds material left on the device for the order in two passes and sums their counts. Pass
     * one sends mg_type 1 labels to the label-based service. Pass two sends mg_type 2 and 3 labels
     * to the material-based service. total_error_count is the number of failure messages gathered,
     * not the summed failure counts.
     */
    private DataRow invokeTranMtrlQdBatch(DataRow params) {
        DataRow resultRow = DataRowImpl.create();
        long total = 0L;
        long success = 0L;
        long failure = 0L;
        String msg = this.messageHelper.get("smt.msg.1200");
        List<String> failureMsgList = new ArrayList();

        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
        String phaseCode = bsPhaseRow.getString("phase_code");

        // The option flag is inserted before either pass and removed in finally, so it is cleared
        // even when a pass throws.
        DataRow p = DataRowImpl.create();
        try {
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            this.mesTranMtrlQdCommonService.insertBsMtrlOptFg(p);

            List<Integer> lpnMgTypeList = Arrays.asList(new Integer[] { Integer.valueOf(1) });

            DataTable stayChangeLpnTable = getBsMnLpnWithStayChangeByLpn(orgCode, moCode, devCode, lpnMgTypeList);
            if (stayChangeLpnTable.isNotEmpty()) {
                // Each row is tagged as an external call with the phase type, and both passes set
                // is_check_opt_fg "n".
                stayChangeLpnTable.forEach(x -> {
                    x.setObject("phase_type", bsPhaseRow.getObject("phase_type"));
                    x.setObject("is_external_invoke", "y");

                    x.setObject("is_check_opt_fg", "n");
                });

                DataRow batchQdResultRow = this.mesTranMtrlQdCommonService.tranMtrlQdBatch(stayChangeLpnTable);
                // A count missing from a service result counts as 0. For example, results of total
                // 3 and total 2 add up to total_count 5.
                long totalByLpn = batchQdResultRow.existsAndNotEmpty("total") ? batchQdResultRow.getLong("total") : 0L;
                long successByLpn = batchQdResultRow.existsAndNotEmpty("success")
                        ? batchQdResultRow.getLong("success")
                        : 0L;
                long failureByLpn = batchQdResultRow.existsAndNotEmpty("failure")
                        ? batchQdResultRow.getLong("failure")
                        : 0L;
                List<String> failureMsgByLpnList = batchQdResultRow.existsAndNotEmpty("failure_msg_list")
                        ? batchQdResultRow.getObject("failure_msg_list", List.class)
                        : new ArrayList();

                total += totalByLpn;
                success += successByLpn;
                failure += failureByLpn;
                failureMsgList.addAll(failureMsgByLpnList);
            }

            List<Integer> mtrlMgTypeList = Arrays.asList(new Integer[] { Integer.valueOf(2), Integer.valueOf(3) });

            DataTable stayChangeMtrlTable = getBsMnLpnWithStayChangeByLpn(orgCode, moCode, devCode, mtrlMgTypeList);
            if (stayChangeMtrlTable.isNotEmpty()) {
                // The material pass takes mo_code_t from the first row only and sends the whole
                // table with it.
                DataRow tmpRow = stayChangeMtrlTable.get(0);
                String moCodeT = tmpRow.getString("mo_code_t");
                DataRow batchMtrlParam = DataRowImpl.create();
                batchMtrlParam.setObject("org_code", orgCode);
                batchMtrlParam.setObject("mo_code", moCode);
                batchMtrlParam.setObject("mo_code_t", moCodeT);
                batchMtrlParam.setObject("phase_code", phaseCode);
                batchMtrlParam.setObject("bs_mn_lpn_table", stayChangeMtrlTable);

                batchMtrlParam.setObject("is_check_opt_fg", "n");

                DataRow batchQdResultRow = this.mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(batchMtrlParam);
                long totalByMtrl = batchQdResultRow.existsAndNotEmpty("total")
                        ? batchQdResultRow.getLong("total")
                        : 0L;
                long successByMtrl = batchQdResultRow.existsAndNotEmpty("success")
                        ? batchQdResultRow.getLong("success")
                        : 0L;
                long failureByMtrl = batchQdResultRow.existsAndNotEmpty("failure")
                        ? batchQdResultRow.getLong("failure")
                        : 0L;
                List<String> failureMsgByMtrlList = batchQdResultRow.existsAndNotEmpty("failure_msg_list")
                        ? batchQdResultRow.getObject("failure_msg_list", List.class)
                        : new ArrayList();

                total += totalByMtrl;
                success += successByMtrl;
                failure += failureByMtrl;
                failureMsgList.addAll(failureMsgByMtrlList);
            }

        }

        finally {
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            this.mesTranMtrlQdCommonService.removeBsMtrlOptFg(p);
        }

        resultRow.setString("result_message", msg);
        resultRow.setLong("total_count", total);
        resultRow.setLong("total_success_count", success);
        resultRow.setLong("total_error_count", failureMsgList.size());
        resultRow.setObject("failure_msg_list", failureMsgList);

        return resultRow;
    }

    /**
     * Runs the material re-binding only when this device has a transfer row targeting the order.
     * Otherwise it returns an empty row. The result holds the formatted success and failure counts
     * and the failure messages.
     */
    public DataRow invokeBatchTranMtrlQd(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" }, 5L);

        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");

        DataRow r = DataRowImpl.create();

        DataRow dsSrcMoRow = getMoLastTfRow(orgCode, moCode, devCode);
        if (null == dsSrcMoRow) {
            return r;
        }

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);

        DataRow bsPhaseRow = getBsPhaseRow(orgCode, bsMoRow.getString("phase_code"));

        // Stores the phase row in the caller's params, since invokeTranMtrlQdBatch reads
        // phase_type and phase_code from there.
        params.setObject("bs_phase_row", bsPhaseRow);

        DataRow batchQdResultRow = invokeTranMtrlQdBatch(params);

        StringBuilder msg = new StringBuilder();

        long qdSuccess = batchQdResultRow.getLong("total_success_count");
        long qdFailure = batchQdResultRow.getLong("total_error_count");

        ArrayList<String> qdFailureList = batchQdResultRow.getObject("failure_msg_list", ArrayList.class);

        msg.append(this.messageHelper.getAsFormat("smt.msg.0813",
                new Object[] { Long.valueOf(qdSuccess), Long.valueOf(qdFailure) }));

        // Copies the failure messages into a new list, so the returned row does not hold the list
        // from the batch result.
        ArrayList<String> failureList = new ArrayList();
        failureList.addAll(qdFailureList);

        r.setObject("result_msg", msg.toString());
        r.setObject("failure_list", failureList);

        return r;
    }

    /**
     * Sends the clear command only when the device has is_bjoint "y", the line's material location
     * is not virtual, and smt_syspl does not block clearing. A send failure does not throw: its
     * message goes into the returned "error" list and an exception-handle row is added.
     */
    public DataRow sendResetOrder(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code" }, 5L);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        String phaseCode = bsMoRow.getString("phase_code");

        DataRow bsDevRow = getBsDevRow(orgCode, devCode);
        String isBjoint = bsDevRow.getString("is_bjoint");

        boolean isVirualMtrlloc = isPlVirualMtrlloc(orgCode, plCode);
        boolean smtSysplSendClear = isSmtSysplSendClear(orgCode, plCode);

        boolean canSend = ("y".equals(isBjoint)) && (!isVirualMtrlloc) && (smtSysplSendClear);

        List<String> resultMsgs = new ArrayList();
        if (canSend) {
            // mesp0010 is read before the send because the failure path stores it as the handle's
            // wp_code.
            String mesp0010Val = getMesp0010(orgCode, phaseCode);

            DataRow tmpParam = DataRowImpl.create();
            tmpParam.setObject("org_code", orgCode);
            tmpParam.setObject("mo_code", moCode);
            tmpParam.setObject("dev_code", devCode);
            tmpParam.setObject("iot_dev_code", bsDevRow.getObject("iot_dev_code"));
            tmpParam.setObject("operator", this.requestHelper.getUser().getUserCode());
            tmpParam.setObject("operator_time", this.masterDaoHelper.getServerDateTime());

            DataRow clearParams = this.smtIotClearDevService.getClearCommand(tmpParam);
            try {
                // handExc runs only after the command returned without error, and resolves the
                // open handles for this order and device.
                this.commonIotCommandService.smtClearCommand(clearParams);

                handExc(orgCode, moCode, devCode);
            } catch (Exception e) {
                resultMsgs.add(e.getMessage());

                addClearExceHandle(orgCode, plCode, moCode, devCode, mesp0010Val);
            }
        }

        DataRow r = DataRowImpl.create();
        r.setObject("error", resultMsgs);

        return r;
    }

    /**
     * Performs the feeding stored as pre-scans for one order and device, and reports it in
     * err_msg_list and ok_msg_list. It does nothing unless the order has mo_stat 2, or has mo_stat
     * 1 and a completed transfer into it. Pre-scans are grouped by presl_code and each group is
     * validated row by row. Each device-and-slot subgroup is then saved as one batch.
     */
    public DataRow invokePreSl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" }, 5L);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");

        DataRow p = DataRowImpl.create();
        List<String> errMsgList = new ArrayList();
        List<String> okMsgList = new ArrayList();
        DataRow r = DataRowImpl.create();
        r.setObject("err_msg_list", errMsgList);
        r.setObject("ok_msg_list", okMsgList);

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        int moStat = bsMoRow.getInt("mo_stat");

        boolean hasSmtDevTfData = isHasSmtDevTf(orgCode, plCode, moCode);
        boolean tmpCanSl = (moStat == 2) || ((moStat == 1) && (hasSmtDevTfData));
        if (!tmpCanSl) {
            return r;
        }

        // Reads only pre-scan headers with presl_stat 1, ordered by code and detail seq. The left
        // join leaves is_prod_scan null when there is no scan row.
        String sql = "select a.presl_code ,a.mo_code ,a.dev_code,a.sub_code,a.presl_stat ,a.remark ,a.pos_type ,b.pos_code ,b.lpn_id ,b.main_code ,b.feeder_code ,c.is_prod_scan  \n from smt_mo_prescan_hd a \n inner join smt_mo_prescan_dt b on a.org_code =b.org_code and a.presl_code =b.presl_code \n left join mes_mo_sub_scan c on a.org_code =c.org_code and a.mo_code =c.mo_code and a.wp_code =c.wp_code and a.dev_code =c.dev_code and a.sub_code =c.sub_code \n where a.org_code =:org_code and a.mo_code =:mo_code and a.dev_code=:dev_code \n and a.presl_stat =1 \n order by a.presl_code ,b.seq ";

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        DataTable dsPreTable = this.masterDaoHelper.select(sql, p);
        if (dsPreTable.isEmpty()) {
            return r;
        }

        // The map is unordered, so pre-scan groups are not guaranteed to run in presl_code order.
        Map<String, List<DataRow>> preslCodeGroupMap = (Map) dsPreTable.stream()
                .collect(Collectors.groupingBy(x -> x.getString("presl_code")));

        for (Map.Entry<String, List<DataRow>> preslCodeEntry : preslCodeGroupMap.entrySet()) {
            List<DataRow> subPreRowList = (List) preslCodeEntry.getValue();
            DataRow tmpSubPreRow = subPreRowList.get(0);
            // Only the first row's is_prod_scan is read, and "y" skips the whole group.
            String aIsProdScan = tmpSubPreRow.getString("is_prod_scan");

            if (StringUtils.equals(aIsProdScan, "y")) {
                continue;
            }

            Set<String> tmpErrDevSubCodeSet = new HashSet();
            for (DataRow subPreRow : subPreRowList) {
                String subPreRowLpnId = subPreRow.getString("lpn_id");
                String subPreRowDevCode = subPreRow.getString("dev_code");
                String subPreRowSubCode = subPreRow.getString("sub_code");
                String subPreRowPosCode = subPreRow.getString("pos_code");

                int subPreRowPosType = subPreRow.getInt("pos_type");
                String subPreRowPosTypeValueName = this.columnMapHelper.getColumnValueName("pos_type",
                        subPreRowPosType);

                DataRow invokeFirstFeedingValidateParam = DataRowImpl.create();
                invokeFirstFeedingValidateParam.setObject("org_code", orgCode);
                invokeFirstFeedingValidateParam.setObject("lpn_id", subPreRowLpnId);
                invokeFirstFeedingValidateParam.setObject("pl_code", plCode);
                invokeFirstFeedingValidateParam.setObject("mo_code", moCode);
                invokeFirstFeedingValidateParam.setObject("dev_code", subPreRowDevCode);
                invokeFirstFeedingValidateParam.setObject("sub_code", subPreRowSubCode);
                invokeFirstFeedingValidateParam.setObject("pos_code", subPreRowPosCode);
                try {
                    DataRow validateResultRow = this.smtMaterialCommonService
                            .smtFirstFeedingValidateLpn(invokeFirstFeedingValidateParam);

                    DataRow bsMnLpnRow = validateResultRow.getObject("bs_mn_lpn_row", DataRow.class);

                    // Copies mn_inc and mtrl_code from the label row into the pre-scan row, since
                    // the save step below reads both.
                    subPreRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));

                    subPreRow.addAll(bsMnLpnRow, new String[] { "mn_inc", "mtrl_code" });
                } catch (Exception e) {
                    String errMsg = this.messageHelper.getAsFormat("smt.msg.0809", new Object[] { subPreRowDevCode,
                            subPreRowSubCode, subPreRowPosTypeValueName, e.getMessage() });
                    errMsgList.add(errMsg);

                    // Marks the key built by joining dev_code and sub_code so the save loop skips
                    // that slot. The header is set to failure, and break stops validating the rest
                    // of this group.
                    tmpErrDevSubCodeSet.add(subPreRowDevCode + subPreRowSubCode);

                    updateSmtMoPresanHdToFailure(orgCode, errMsg, subPreRow);

                    break;
                }

            }

            // Groups by the same joined dev_code and sub_code key used in tmpErrDevSubCodeSet.
            Map<String, List<DataRow>> devSubCodeSubPreRowListMap = (Map) subPreRowList.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("sub_code")));

            for (Map.Entry<String, List<DataRow>> entry : devSubCodeSubPreRowListMap.entrySet()) {
                String currentDevSubCode = entry.getKey();
                List<DataRow> currentDevSubCodeRowList = (List) entry.getValue();

                if (tmpErrDevSubCodeSet.contains(currentDevSubCode)) {
                    continue;
                }

                DataRow tmpRow = currentDevSubCodeRowList.get(0);
                String subCode = tmpRow.getString("sub_code");
                int posType = tmpRow.getInt("pos_type");
                String posTypeValueName = this.columnMapHelper.getColumnValueName("pos_type", posType);

                DataRow invokeFirstFeedingSaveParam = DataRowImpl.create();
                invokeFirstFeedingSaveParam.setObject("org_code", orgCode);

                invokeFirstFeedingSaveParam.setObject("opt_src_type", Integer.valueOf(46));
                invokeFirstFeedingSaveParam.setObject("evt_code", "EVT_MES00013");

                invokeFirstFeedingSaveParam.setObject("pl_code", plCode);
                invokeFirstFeedingSaveParam.setObject("mo_code", moCode);
                // Uses the method's devCode, which equals every row's dev_code because the query
                // filters on it.
                invokeFirstFeedingSaveParam.setObject("dev_code", devCode);
                invokeFirstFeedingSaveParam.setObject("sub_code", subCode);

                List<DataRow> slRowList = new ArrayList();
                for (DataRow row1 : currentDevSubCodeRowList) {
                    DataRow slRow = DataRowImpl.create();

                    slRow.addAll(row1,
                            new String[] { "mn_inc", "lpn_id", "main_code", "mtrl_code", "pos_code", "feeder_code" });

                    slRowList.add(slRow);
                }
                invokeFirstFeedingSaveParam.setObject("sl_row_list", slRowList);

                // invoke_smt_remove_pre_sl "n" is passed to the batch save along with the slot
                // rows.
                invokeFirstFeedingSaveParam.setObject("invoke_smt_remove_pre_sl", "n");
                // A failed save only adds an error message, and the loop goes on with the next
                // slot.
                try {
                    this.smtMaterialCommonService.smtFirstFeedingSaveBatch(invokeFirstFeedingSaveParam);

                    okMsgList.add(this.messageHelper.getAsFormat("smt.msg.0810",
                            new Object[] { devCode, subCode, posTypeValueName }));
                } catch (Exception e) {
                    String errMsg = this.messageHelper.getAsFormat("smt.msg.0809",
                            new Object[] { devCode, subCode, posTypeValueName, e.getMessage() });
                    errMsgList.add(errMsg);
                }

                // After each save attempt, successful or not, every header in the slot moves from
                // presl_stat 1 to 2. Headers no longer at 1, such as those set to failure, are
                // matched against old_presl_stat 1.
                Set<String> preslCodeSet = (Set) currentDevSubCodeRowList.stream()
                        .map(x -> x.getString("presl_code")).collect(Collectors.toSet());

                for (String preslCode : preslCodeSet) {
                    DataRow updateP = DataRowImpl.create();
                    updateP.setObject("presl_stat", Integer.valueOf(2));
                    updateP.setObject("old_org_code", orgCode);
                    updateP.setObject("old_presl_code", preslCode);
                    updateP.setObject("old_presl_stat", Integer.valueOf(1));
                    this.masterDaoHelper.updateTable("smt_mo_prescan_hd", updateP);
                }
            }
        }

        return r;
    }

    /**
     * True when a transfer with dev_tf_stat 2 on this line targets the order through mo_code_t.
     */
    private boolean isHasSmtDevTf(String orgCode, String plCode, String moCode) {
        String sql = "select 1 from smt_dev_tf \n where org_code =:org_code and pl_code =:pl_code \n and mo_code_t =:mo_code and dev_tf_stat =2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.hasData(sql, p);
    }

    /**
     * Takes the pending transfer (dev_tf_stat 1) with the lowest dev_seq on the line and throws
     * smt.msg.0874 when there is none. The bs_dev row of its device is returned with the transfer
     * columns added.
     */
    private DataRow getInvestDevInfo(String orgCode, String plCode) {
        String sql = "select a.dev_tf_id ,a.dev_code ,a.mo_code_t ,b.dev_seq  \n from smt_dev_tf a \n left join bs_pl_dev b on a.org_code =b.org_code and a.pl_code =b.pl_code \n and a.dev_code =b.dev_code \n where a.org_code =:org_code and a.pl_code =:pl_code \n and a.dev_tf_stat =1 \n order by b.dev_seq";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        DataTable tmpTable = this.masterDaoHelper.select(sql, p);

        if (tmpTable.isEmpty()) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.0874", new Object[] { plCode });
            throw new BusinessException(errMsg);
        }
        DataRow smtDevTfRow = tmpTable.get(0);
        String devCode = smtDevTfRow.getString("dev_code");

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("dev_code", devCode);
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 13L);

        bsDevRow.addAll(smtDevTfRow);

        return bsDevRow;
    }

    /**
     * Sets dev_tf_stat 2 with the current user and server time. The old_ entries carry the id,
     * status 1 and the previous tb_user and tb_date the row is matched against. The returned row
     * is what the logs record.
     */
    private DataRow updateSmtDevTf(DataRow smtDevTfRow) {
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("dev_tf_stat", Integer.valueOf(2));
        updateP.setObject("tb_user", this.requestHelper.getUser().getUserCode());
        updateP.setObject("tb_date", this.masterDaoHelper.getServerDateTime());

        updateP.setObject("old_dev_tf_id", smtDevTfRow.getObject("dev_tf_id"));
        updateP.setObject("old_dev_tf_stat", Integer.valueOf(1));
        updateP.setObject("old_tb_user", smtDevTfRow.getObject("tb_user"));
        updateP.setObject("old_tb_date", smtDevTfRow.getObject("tb_date"));

        this.masterDaoHelper.updateTable("smt_dev_tf", updateP);

        return updateP;
    }

    /**
     * Writes a document log against the order under event EVT_MES00040 with doc_src_type 3,
     * attaching the smt_dev_tf update row as detail.
     */
    public void insertBsDocLog(String orgCode, String moCode, String devCode, DataRow updateSmtDevTfParam) {
        BsLogDto logDto = new BsLogDto();

        DataRow body = logDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00040");
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", Integer.valueOf(3));
        body.setObject("remark", this.messageHelper.getAsFormat("smt.msg.0877", new Object[] { devCode }));

        DataRow smtDevTfRow = logDto.add("smt_dev_tf");
        smtDevTfRow.addAll(updateSmtDevTfParam);

        this.bsService.insertBsDocLog(logDto);
    }

    public DataRow getSmtInvestData(DataRow params) {
        DataRow result = new DataRowImpl();
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", "001");
        in.setString("mo_code", "W00123042700002-tst0001");
        in.setLong("check_type", 1L);

        DataRow dataRow = this.checkHelper.checkData(in);
        result.setObject("mo", dataRow);
        return result;
    }

    /**
     * Returns the newest transfer row for this device targeting the order, or null when none
     * exists.
     */
    private DataRow getMoLastTfRow(String orgCode, String moCode, String devCode) {
        String sql = "select org_code,mo_code \n from smt_dev_tf \n where org_code=:org_code and dev_code=:dev_code \n and mo_code_t =:mo_code order by created_date desc ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        DataRow dsSrcMoRow = this.masterDaoHelper.selectOne(sql, p);

        return dsSrcMoRow;
    }

    private List<DataRow> getBsDevBatch(String orgCode, List<String> devCodeList) {
        List<DataRow> resultList = new ArrayList();

        String sql = "select org_code,dev_code, pl_code ,dev_stat from bs_dev \n where org_code =:org_code \n and dev_code in (:dev_code_list)";

        int segIndex = 0;
        List<String> tmpList = new ArrayList();
        for (int i = 0; i < devCodeList.size(); i++) {
            tmpList.add(devCodeList.get(i));
            segIndex++;
            if ((segIndex >= 500) || (i >= devCodeList.size() - 1)) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("dev_code_list", tmpList);
                DataTable tmpTable = this.masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }

        return resultList;
    }

    /**
     * Sets the pre-scan header to presl_stat 3 and stores the error as remark, matching on the
     * header's current status and remark.
     */
    private void updateSmtMoPresanHdToFailure(String orgCode, String errMsg, DataRow dsPreRow) {
        DataRow updateP = DataRowImpl.create();

        updateP.setObject("presl_stat", Integer.valueOf(3));
        updateP.setObject("remark", errMsg);

        updateP.setObject("old_org_code", orgCode);
        updateP.setObject("old_presl_code", dsPreRow.getObject("presl_code"));
        updateP.setObject("old_presl_stat", dsPreRow.getObject("presl_stat"));
        updateP.setObject("old_remark", dsPreRow.getObject("remark"));

        this.masterDaoHelper.updateTable("smt_mo_prescan_hd", updateP);
    }

    /**
     * Returns the distinct slots of the order on this device that still need a passing position
     * confirmation. Only non-virtual device models that need binding count, with pos_type 1 or 3
     * and no production scan. An empty table means nothing is left to confirm.
     */
    private DataTable isMoDevConfirmpos(String orgCode, String moCode, String devCode) {
        String sql = "select x.* from ( \n select  distinct a.org_code,a.mo_code ,a.dev_code ,a.sub_code  from bs_mo_mtrlloc a \n inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n inner join bs_dev_md_smt d on c.org_code =d.org_code and c.dmd_code =d.dmd_code \n inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code and a.sub_code=e.sub_code and a.dev_code=e.dev_code \n where a.org_code =:org_code and a.mo_code =:mo_code and a.dev_code=:dev_code \n and c.is_vm_dev ='n' and d.is_need_bind ='y' \n and a.pos_type in (1,3) \n and e.is_prod_scan='n' \n ) x \n where  not exists (select 1 from mes_mo_confirmpos y \n                  where x.org_code=y.org_code and x.mo_code=y.mo_code and x.sub_code=y.sub_code \n                   and x.dev_code=y.dev_code and y.is_scan_pass ='y') \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Delegates to the WMS service with the line, order and device, and returns its table of
     * missing material rows.
     */
    private DataTable invokeWmsGetMpMnMtrlDtTableForThird(String orgCode, String plCode, String moCode,
            String devCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        return this.wmsMoMpForSmtFirstByLpnService.getMpMnMtrlDtTableForThird(p);
    }

    /**
     * Labels targeted at the order through mn_code_t with lpn_mp_stat 6.
     */
    private DataTable getMnCodetInBsMnLpn(String orgCode, String moCode) {
        String sql = "select lpn_id ,lpn ,mtrl_code \n from bs_mn_lpn \n where org_code =:org_code \n and mn_code_t =:mo_code \n and lpn_mp_stat =6";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Labels issued for the order (lpn_out_stat 1) that need a quantity check (is_check_qty "y")
     * not yet done online (is_online_check "n").
     */
    private DataTable getUnCheckQtyData(String orgCode, String moCode) {
        String sql = "select mn_inc ,lpn_id ,lpn ,lpn_mp_stat \n from bs_mn_lpn \n where org_code =:org_code \n and mn_code =:mo_code \n and lpn_out_stat=:lpn_out_stat \n and is_check_qty =:is_check_qty \n and is_online_check =:is_online_check \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("lpn_out_stat", Integer.valueOf(1));
        p.setObject("is_check_qty", "y");
        p.setObject("is_online_check", "n");

        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * True when smt_mo_rel has a row for the given order.
     */
    private boolean smtMoRelHasAppointData(String orgCode, String moCode) {
        String sql = "select org_code,mo_code \n from smt_mo_rel \n where org_code=:org_code \n and mo_code=:mo_code ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.hasData(sql, p);
    }

    /**
     * A null tfStat drops the status filter, so validate can ask for transfers in any state. Rows
     * come newest first.
     */
    private DataTable getMoCodetInBsMoTf(String orgCode, String moCode, Integer tfStat) {
        DataRow p = DataRowImpl.create();

        StringBuilder sql = new StringBuilder(
                "select org_code,mo_code  \n" + "from bs_mo_tf \n" + "where org_code=:org_code \n" + "and mo_code_t =:mo_code \n");

        if (null != tfStat) {
            sql.append(" and tf_stat =:tf_stat \n");
            p.setObject("tf_stat", tfStat);
        }

        sql.append(" order by created_date desc ");

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * Lists every order, with its status and side, that shares the work plan and phase.
     */
    private DataTable getAllMoWithSameWplanCode(String orgCode, String wplanCode, String phaseCode) {
        String sql = "select a.mo_code ,a.mo_stat ,b.bom_side  from bs_mo a \n inner join bs_mo_smt b on a.org_code =b.org_code and a.mo_code =b.mo_code \n where a.org_code =:org_code \n and a.wplan_code =:wplan_code \n and a.phase_code =:phase_code ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wplan_code", wplanCode);
        p.setObject("phase_code", phaseCode);

        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Asks the calendar service for line entries (obj_type 2) covering now to three minutes ahead.
     */
    private DataTable isInUnProdTime(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("obj_type", Integer.valueOf(2));
        p.setObject("obj_code", plCode);
        p.setObject("b_ofdate", this.masterDaoHelper.getServerDateTime());
        p.setObject("e_ofdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));

        return this.bsService.bsGetObjCalDataSet(p);
    }

    /**
     * Transfers on this line and device already at dev_tf_stat 2; any row makes validate throw.
     */
    private DataTable getDevConditionalMoTable(String orgCode, String plCode, String devCode) {
        String sql = "select dev_code,mo_code_t \n" + "from smt_dev_tf where org_code=:org_code \n"
                + "and pl_code=:pl_code and dev_code=:dev_code \n" + "and dev_tf_stat=2";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        p.setObject("dev_code", devCode);

        return this.masterDaoHelper.select(sql, p);
    }

    private DataRow getSmtDevTfRow(String devTfId) {
        DataRow p = DataRowImpl.create();
        p.setObject("dev_tf_id", devTfId);

        return this.checkHelper.checkData("smt_dev_tf", p, 5L);
    }

    /**
     * The flag only picks which check type checkHelper applies to the bs_pl lookup.
     */
    private DataRow getBsPlRow(String orgCode, String plCode, boolean checkUserPlPower) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        if (checkUserPlPower) {
            return this.checkHelper.checkData("bs_pl", p, 4101L);
        }
        return this.checkHelper.checkData("bs_pl", p, 5L);
    }

    private DataRow getBsMoSchedRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.checkHelper.checkData("bs_mo_sched", p, 5L);
    }

    private DataRow getBsMoRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.checkHelper.checkData("bs_mo", p, 5L);
    }

    private DataRow getBsDevRow(String orgCode, String devCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("dev_code", devCode);

        return this.checkHelper.checkData("bs_dev", p, 5L);
    }

    private DataRow getBsMoSmtRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.checkHelper.checkData("bs_mo_smt", p, 5L);
    }

    private DataRow getBsPhaseRow(String orgCode, String phaseCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("phase_code", phaseCode);

        return this.checkHelper.checkData("bs_phase", p, 5L);
    }

    /**
     * The subquery picks the highest seq, so the newest progress row comes back, or null when the
     * order has none.
     */
    private DataRow getLastMoProg(String orgCode, String moCode) {
        String sql = "select \n org_code ,mo_code ,seq ,pl_code ,t_qty ,top_t_qty ,bot_t_qty ,one_t_qty ,two_t_qty ,\n scrap_qty ,tb_date ,tb_user ,ld_edate ,ld_dpart ,tse_date ,tse_user ,tf_date ,tf_user ,tf_code ,\n fw_bdate ,fw_edate ,lw_bdate ,lw_edate ,std_cy ,od_t_qty ,od_top_t_qty ,od_bot_t_qty ,od_one_t_qty ,od_two_t_qty ,\n pspl_fst_rs ,moprewk_stat \n from bs_mo_prog \n where org_code =:org_code \n and mo_code =:mo_code \n and seq=( \n select max(seq) from bs_mo_prog where org_code =:org_code and mo_code =:mo_code \n )";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.selectOne(sql, p);
    }

    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", mtrlCode);

        return this.checkHelper.checkData("bs_mtrl", p, 5L);
    }

    /**
     * The caller picks the check type, and validate passes 0L and handles a null result.
     */
    private DataRow getBsWplanRow(String orgCode, String wplanCode, long paramCheckType) {
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("wplan_code", wplanCode);

        return this.checkHelper.checkData("bs_wplan", p, paramCheckType);
    }

    /**
     * Read from org parameters; validate treats 1 as off and 2 and 3 as warn and block.
     */
    private int getBsp152(String orgCode) {
        return this.bsOrgPrmService.getInt(orgCode, "bsp152", true);
    }

    /**
     * Per-phase value, 0 when not set; validate uses 0, 1 and 2.
     */
    private int getMesp0023(String orgCode, String phaseCode) {
        int mesp0023 = this.bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0023", 0);
        return mesp0023;
    }

    private int getMesp0022(String orgCode, String phaseCode) {
        int mesp0022 = this.bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0022", 0);
        return mesp0022;
    }

    /**
     * Labels targeted at the order with lpn_mp_stat 6 and is_check_qty "n", within the given
     * mg_type list. A label counts if it sits on this device or its material has mtrl_spcl 4.
     * mn_out_date must fall from 180 days before to 1 day after server time.
     */
    private DataTable getBsMnLpnWithStayChangeByLpn(String orgCode, String moCode, String devCode,
            List<Integer> mgTypeList) {
        String sql = "select a.mn_inc, a.org_code, a.mn_code mo_code, \n a.lpn_id ,a.lpn,a.main_code ,a.remain_qty qty,\n a.pl_code_t ,a.mn_code_t mo_code_t,a.wp_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,a.is_wrqueue ,\n a.feeder_code ,a.wu_code_t ,a.is_rcv ,a.rcv_by ,a.rcv_date ,a.is_out_qc \n from bs_mn_lpn a \n inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code =b.mtrl_code where a.org_code=:org_code \n and a.mn_code_t=:mn_code_t \n and a.lpn_mp_stat=:lpn_mp_stat \n and a.is_check_qty=:is_check_qty \n and (a.dev_code_t=:dev_code_t or b.mtrl_spcl=:mtrl_spcl) \n and b.mg_type in (:mg_type_list) \n and a.mn_out_date between :date1 and :date2 ";

        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mn_code_t", moCode);
        p.setObject("lpn_mp_stat", Integer.valueOf(6));
        p.setObject("is_check_qty", "n");
        p.setObject("dev_code_t", devCode);
        p.setObject("mtrl_spcl", Integer.valueOf(4));
        p.setObject("mg_type_list", mgTypeList);
        p.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

        return this.masterDaoHelper.select(sql, p);
    }

    private DataTable getMesMoEamAsDsMtool(String orgCode, DataRow dsSrcMoRow) {
        String sql = "select a.eam_code,c.mmd_type ,max(a.moeam_inc) max_moeam_inc \n from mes_mo_eam a \n inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n inner join bs_mtool_md c on a.org_code =c.org_code and b.mmd_code =c.mmd_code and c.mmd_type in (2,3) \n where a.org_code =:org_code and a.tf_code =:tf_code \n and a.eam_src =2 and a.is_rel_mo ='n' and b.mtool_stat =0 \n and :mtool_tf_type in (2,3) \n group by a.eam_code,c.mmd_type \n order by c.mmd_type \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("tf_code", dsSrcMoRow.getObject("tf_code"));
        p.setObject("mtool_tf_type", dsSrcMoRow.getObject("mtool_tf_type"));

        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Finds open handles (exce_hand_stat 0) with code exce_005 or exce_060 for this order and
     * device, and passes each to the manage service.
     */
    private void handExc(String orgCode, String moCode, String devCode) {
        String sql = "select exce_hand_inc ,org_code ,doc_code mo_code \n from bs_exce_handle \n where org_code =:org_code and doc_code =:mo_code and dev_code=:dev_code\n and exce_code in(:exce_code_list) \n and exce_hand_stat =0 \n";

        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        List<String> exceCodeList = new ArrayList();
        exceCodeList.add("exce_005");
        exceCodeList.add("exce_060");
        p.setObject("exce_code_list", exceCodeList);

        DataTable tmpTable = this.masterDaoHelper.select(sql, p);

        if (tmpTable.isNotEmpty()) {
            tmpTable.forEach(x -> {
                this.bsIboxManageService.handExc(x);
            });
        }
    }

    /**
     * True when the order has a bs_mo_tpwp row with smt_subqty_type 1 or 2.
     */
    private boolean existsSmtSubqtyTypeInBsMoTpwp(String orgCode, String moCode) {
        String sql = "select 1 from \nbs_mo_tpwp \nwhere org_code =:org_code and mo_code =:mo_code \nand smt_subqty_type in (1,2)\n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return this.masterDaoHelper.hasData(sql, p);
    }

    /**
     * Adds an open exce_005 handle for the order, line and device with a new id from the
     * exce_hand_inc sequence. It is skipped when the order has such a bs_mo_tpwp row.
     */
    private void addClearExceHandle(String orgCode, String plCode, String moCode, String devCode, String mesp0010Val) {
        DataRow p = DataRowImpl.create();
        boolean isExistsBsMoTpwpData = existsSmtSubqtyTypeInBsMoTpwp(orgCode, moCode);

        if (!isExistsBsMoTpwpData) {
            p.setObject("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
            p.setObject("org_code", orgCode);
            p.setObject("doc_code", moCode);
            p.setObject("exce_code", "exce_005");
            p.setObject("wp_code", mesp0010Val);
            p.setObject("pl_code", plCode);
            p.setObject("dev_code", devCode);
            p.setObject("exce_hand_stat", Integer.valueOf(0));
            p.setObject("exce_src", Integer.valueOf(0));
            this.bsIboxManageService.addExc(p);
        }
    }

    private void updateMesMoEam(DataRow mesMoEamRow) {
        DataRow p = DataRowImpl.create();

        p.setObject("is_set_zero", "y");
        p.setObject("set_zero_rqdate", this.masterDaoHelper.getServerDateTime());
        p.setObject("iot_flag_stat", Integer.valueOf(1));

        p.setObject("old_moeam_inc", mesMoEamRow.getObject("moeam_inc"));
        p.setObject("old_is_set_zero", mesMoEamRow.getObject("is_set_zero"));
        p.setObject("old_set_zero_rqdate", mesMoEamRow.getObject("set_zero_rqdate"));
        p.setObject("old_iot_flag_stat", mesMoEamRow.getObject("iot_flag_stat"));

        this.masterDaoHelper.updateTable("mes_mo_eam", p);
    }

    /**
     * Per-phase string; sendResetOrder stores it as the handle's wp_code.
     */
    private String getMesp0010(String orgCode, String phaseCode) {
        String mesp0010 = this.bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
        return mesp0010;
    }

    /**
     * Check type 0 lets this return null, and validate checks for that.
     */
    private DataRow getBsPlSmt(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        DataRow resultRow = this.checkHelper.checkData("bs_pl_smt", p, 0L);
        return resultRow;
    }

    /**
     * True only when the line's bs_pl_smt row has smt_mtrlloc_src 1; a missing row or empty column
     * gives false.
     */
    private boolean isPlVirualMtrlloc(String orgCode, String plCode) {
        boolean isVirualMtrlloc = false;

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        DataRow plSmtRow = this.checkHelper.checkData("bs_pl_smt", p, 0L);
        if ((null != plSmtRow) && (plSmtRow.existsAndNotEmpty("smt_mtrlloc_src"))) {
            int smtMtrllocSrc = plSmtRow.getInt("smt_mtrlloc_src");
            if (smtMtrllocSrc == 1) {
                isVirualMtrlloc = true;
            }
        }
        return isVirualMtrlloc;
    }

    /**
     * Clearing is allowed when smt_syspl has no row for the line. Any row with is_send_clear empty
     * or "n" blocks it. For example, rows "y" and "n" give false, and a single "y" gives true.
     */
    private boolean isSmtSysplSendClear(String orgCode, String plCode) {
        boolean needToSend = true;

        String sql = "select pl_code ,is_send_clear from smt_syspl \n where org_code=:org_code and pl_code=:pl_code \n";

        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        DataTable table = this.masterDaoHelper.select(sql, p);

        Predicate<DataRow> sendClearPredicate = x -> (x.notExistsOrIsEmpty("is_send_clear"))
                || ((x.existsAndNotEmpty("is_send_clear")) && ("n".equals(x.getString("is_send_clear"))));

        if (table.isNotEmpty()) {
            boolean match = table.stream().anyMatch(sendClearPredicate);
            if (match) {
                needToSend = false;
            }
        }

        return needToSend;
    }
}
