/*
 * Starts SMT material loading for a production work order on a line and handles the follow-up work
 * after loading starts. getPlMoBaseData chooses the order a line should load. validate re-reads
 * that order's schedule, settings and material state and returns warnings with a continue_to_next
 * flag. save, run in a master transaction, sets the order to mo_stat 2, records progress, links
 * the equipment, cancels pending device changes and writes change logs. invokeBatchTranMtrlQd,
 * sendResetOrder and invokePreSl carry over materials and tooling from a finished line change,
 * send clear commands to bonded equipment and replay pre-scanned loading. All methods pass DataRow
 * maps to the inherited masterDaoHelper and checkHelper, and no state is kept between calls.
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
import com.renvevex.ims.common.service.qc.qcolmanage.QcOlCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtScraperOnlineService;
import com.renvevex.ims.common.service.smt.iotclearmanage.SmtIotClearDevService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtFirstByLpnService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class SmtInvestService extends BaseService {

    // Autowired
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Phase-level parameters read here: mesp0022 (shortage check mode), mesp0023 (unbound raw
     * material mode) and mesp0010 (work position stored on clear alarms).
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Turns coded column values such as moprewk_stat, bom_side and pos_type into display names for
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * WMS service that validate calls to get the shortage detail table for the order on its line.
     */
    @Autowired
    private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;
    /**
     * Provides standard cycle time lookup, the production calendar query and the document change
     * log insert.
     */
    @Autowired
    private BsService bsService;
    /**
     * Brings mmd_type 2 tools online for the order during invokeBatchTranMtrlQd, first running the
     * check call and then the online call.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    /**
     * Brings the remaining transferred tools (mmd_type 3) online as scrapers, again running the
     * check call before the save call.
     */
    @Autowired
    private SmtScraperOnlineService smtScraperOnlineService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    /**
     * Batch material transfer for barcodes of material group type 1. It also sets and removes the
     * per-order operation flag around both batch transfers.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    /**
     * Batch material transfer for material group types 2 and 3, fed with one parameter row that
     * holds the whole barcode table.
     */
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;
    /**
     * Sends the clear command that smtIotClearDevService builds for each device in sendResetOrder.
     */
    @Autowired
    private CommonIotCommandService commonIotCommandService;
    /**
     * Builds the clear command payload from org, order, device, IoT device code, operator and
     * time.
     */
    @Autowired
    private SmtIotClearDevService smtIotClearDevService;
    /**
     * Receives the line change notice in invokeMoChangeOlPl, but only when QC is enabled.
     */
    @Autowired
    private QcOlCommonService qcOlCommonService;
    /**
     * Exception-handling service: handExc closes pending clear exceptions through it, and
     * addClearExceHandle raises a new exce_005 record through it.
     */
    @Autowired
    private IotExceHandleManageService bsIboxManageService;
    /**
     * Does the actual loading for each pre-scan group in invokePreSl, choosing first-piece,
     * hand-placed or tray loading from pos_type.
     */
    @Autowired
    private SmtInvestSlService smtInvestSlService;
    /**
     * Custom hooks: one runs before validate's own checks, one before save and one after save's
     * last write, all inside checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    //EndOf Autowired

    
    public DataRow getSmtInvestData(DataRow params) {

        // Only checks that the three keys are present. The returned row just wraps the caller's
        // params under "mo" and does no lookup.
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code" }, 5L);

        //mo
        DataRow result=new DataRowImpl();
        result.setObject("mo", params);

        return result;

    }

    public DataRow getPlMoBaseData(DataRow params) {

        // Both org_code and pl_code must be present. The order itself is chosen below from the
        // line's schedule, not taken from the caller.
        checkHelper.checkParams(params, new String[]{ "org_code", "pl_code" },5L);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        // The org row supplies org_code and org_name for the response.
        DataRow imsOrgRow = checkHelper.checkData("ims_org", p, 9L);

        // Passing true makes getBsPlRow use check type 4101L instead of 5L. The code's comment
        // says this checks the user's link to the line.
        DataRow bsPlRow = getBsPlRow(orgCode, plCode, true);
        checkHelper.checkDataRow(bsPlRow, "pl_code", 8L);

        //获取线别下的工单
        DataTable plMoTable = this.getPlConditionalMoTable(orgCode, plCode);

        //1、判断是否有已经进行上料作业的工单
        //2、判断是否有可上料的工单
        DataRow investPlMoRow = null;
        // An order already at mo_stat 2 or 3 on the line wins over any candidate, and findFirst
        // takes the first one in query order without sorting. Such an order must have include_pos
        // 1, or the call fails with smt.msg.1376.
        Optional<DataRowImpl> tmpFindFirst = plMoTable.stream()
                .filter(x -> x.getInt("mo_stat") == 2
                        || x.getInt("mo_stat") == 3)
                .findFirst();
        if (tmpFindFirst.isPresent()) {//已上料的工单
            investPlMoRow = tmpFindFirst.get();
            String moCode = investPlMoRow.getString("mo_code");
            int includePos = investPlMoRow.getInt("include_pos");
            if (includePos == 0) {//位合集为否 抛错
                String errMsg = messageHelper.getAsFormat("smt.msg.1376", new Object[] { moCode });
                throw new BusinessException(errMsg);
            }
        } else {//查找可进行上料的工单
            // With no order in progress, the candidates are orders at mo_stat 1 or 5 whose
            // is_cancel is not "y". An empty list fails with mes.msg.0254, which names the line.
            List<DataRow> tmpRowList = plMoTable.stream().filter(x -> (x.getInt("mo_stat") == 1
                            || x.getInt("mo_stat") == 5))

                    .filter(x -> !StringUtils.equals(x.getString("is_cancel"), "y"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(tmpRowList)) {
                String msg = messageHelper.getAsFormat("mes.msg.0254", new Object[] { plCode });
                throw new BusinessException(msg);
            }
            //只保留位号合集为是的工单
            tmpRowList = tmpRowList.stream()
                    .filter(x -> x.getInt("include_pos") == 1).collect(Collectors.toList());
            // Candidates that remain after the include_pos 1 filter go on to sorting. If none
            // remain, smt.msg.1377 is raised, so the two errors tell a line with no candidates
            // apart from one whose candidates all lack include_pos.
            if (CollectionUtils.isEmpty(tmpRowList)) {
                String msg = messageHelper.getAsFormat("smt.msg.1377", new Object[] { plCode });
                throw new BusinessException(msg);
            }
            // Ascending planned start date, so the earliest start wins. For example, orders
            // starting on the 3rd and the 1st give the one starting on the 1st.
            Collections.sort(tmpRowList, Comparator.comparing(x -> x.getDate("pbdate"), Comparator.naturalOrder()));
            investPlMoRow = tmpRowList.get(0);
        }
        String moCode = investPlMoRow.getString("mo_code");
        Date pbdate = investPlMoRow.getDate("pbdate");
        Date pedate = investPlMoRow.getDate("pedate");
        String custName = investPlMoRow.getString("cust_name");

        // The line query returns only a few columns, so the full bs_mo and bs_mo_smt rows and the
        // product's material row are read again for the response.
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, moCode);

        String prodCode = bsMoRow.getString("prod_code");
        DataRow bsProdRow = this.getBsMtrlRow(orgCode, prodCode);

        DataRow r=DataRowImpl.create();
        
        // The response merges the named columns from each source row. Dates and customer name come
        // from the schedule query, and product name and description from bs_mtrl.
        r.addAll(imsOrgRow,new String[]{"org_code","org_name"});
        r.addAll(bsPlRow,new String[]{"pl_code","pl_name"});
        r.addAll(bsMoRow,new String[]{ "mo_code","erp_mo","prod_code","cust_code","p_qty","mo_stat"
                                    ,"mo_type","phase_code","is_cancel","include_pos"});
        r.addAll(bsMoSmtRow,new String[]{ "bom_side"});

        r.setString("prod_name", bsProdRow.getString("mtrl_name"));
        r.setString("prod_desc", bsProdRow.getString("mtrl_desc"));
        r.setDate("pbdate", pbdate);
        r.setDate("pedate", pedate);
        r.setString("cust_name",custName);

        return r;
    }

    public DataRow validate(DataRow params) {
        // The caller sends back the values it showed the user. Each one is compared below with the
        // current database value so that a stale screen cannot start loading.
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code","mo_code","phase_code","is_cancel","include_pos","pbdate" }, 5L);
        // Custom pre-check hook. It runs before any database read in this method.
        checkHelper.checkCustomInterfaceCall(() ->{
            smtServiceIntercept.smtMoPutBeforeCheckForApi(params);
        });
        
        String orgCode = params.getString("org_code");
        String originPlCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String originPhaseCode = params.getString("phase_code");
        String originIsCancel = params.getString("is_cancel");
        String originIncludePos = params.getString("include_pos");
        Date originPbdate = params.getDate("pbdate");

        // The schedule row is the source of truth for the line and the planned start date. The
        // line read from it, not the caller's, decides every check that follows.
        DataRow bsMoSchedRow = getBsMoSchedRow(orgCode, moCode);
        //校验工单排程的最新信息
        String plCode = bsMoSchedRow.getString("pl_code");
        Date pbdate = bsMoSchedRow.getDate("pbdate");


            //线别是否需要进行排程检查
            DataRow bsPlRow = getBsPlRow(orgCode, plCode, false);
            // is_pschk is used only at the end, in the manual positioning check, and only for
            // orders with no transfer record.
            String isPschk = bsPlRow.getString("is_pschk");

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        //获取最新的工单进程状态
        DataRow bsLastMoProgRow = getLastMoProg(orgCode, moCode);
        // Stays 0 when the order has no progress row, so the rework check further down passes.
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
        int moMpStat=bsMoRow.getInt("mo_mp_stat");

        // Each mismatch below the schedule reads stops the call. Line, start date and phase share
        // message smt.msg.0782 and differ only in the column label passed in.
        if(!StringUtils.equals(originPlCode, plCode)){
            String plCodeName = messageHelper.getColumn("pl_code");
            String msg = messageHelper.getAsFormat("smt.msg.0782",new Object[]{moCode, plCodeName});
            throw new BusinessException(msg);
        }
        //验证工单排程的时间信息是否有进行更改
        if(originPbdate.getTime()!=pbdate.getTime()){//只校验计划开工日
            // Compares epoch milliseconds, so a changed time of day also counts as a change.
            String pbdateName = messageHelper.getColumn("pbdate");
            String msg = messageHelper.getAsFormat("smt.msg.0782",new Object[]{moCode, pbdateName});
            throw new BusinessException(msg);
        }

        if(!StringUtils.equals(originPhaseCode, phaseCode)){
            String phaseCodeName = messageHelper.getColumn("phase_code");
            String msg = messageHelper.getAsFormat("smt.msg.0782",new Object[]{moCode, phaseCodeName});
            throw new BusinessException(msg);
        }
        //上料时，是否取消前后不一致报错
        if(!StringUtils.equals(originIsCancel, isCancel)){
            messageHelper.getColumn("is_cancel");
            String msg = messageHelper.getAsFormat("bs.msg.0544",new Object[]{moCode});
            throw new BusinessException(msg);
        }
        //上料时位置合集前后不一致报错
        if(!StringUtils.equals(originIncludePos, includePos)){
            messageHelper.getColumn("include_pos");
            String msg = messageHelper.getAsFormat("bs.msg.0812",new Object[]{moCode});
            throw new BusinessException(msg);
        }

        //未进行BOM核对的工单不允许上料
        if(StringUtils.equals(isProchk, "n")){
            // An order whose is_prochk is "n" is refused outright, whatever the settings are.
            String msg = messageHelper.getAsFormat("smt.msg.0161",new Object[]{moCode});
            throw new BusinessException(msg);
        }

        // The latest progress row (highest seq) with moprewk_stat 1 or 2 blocks loading. The
        // message shows the display name of that state.
        if((moprewkStat == 1) || (moprewkStat == 2)) {
            String moprewkStatValueName = columnMapHelper.getColumnValueName("moprewk_stat", moprewkStat);
            String errMsg = messageHelper.getAsFormat("bs.msg.3106", new Object[] { moCode, moprewkStatValueName });
            throw new BusinessException(errMsg);
        }
        // Holder for the optional mp_lack_table and msg_list. Its contents are merged into the
        // returned row.
        DataRow lackMpMtrlMsgTableRow = DataRowImpl.create();

        // Escalation rule used by several checks below: a blocking problem throws when no warning
        // has been collected yet. Otherwise it is added as a warning and continue_to_next becomes
        // "n", so the caller sees every message and is told not to proceed.
        List<String>warningMsgList=new ArrayList<>();

        String continueToNext = "y";
        // The current order is in this table too, because it is scheduled on the same line. An
        // order already at mo_stat 2 or 3 is therefore rejected here as well.
        DataTable plConditionalMoTable = this.getPlConditionalMoTable(orgCode, plCode);

        //检查线别上是否已有上料中的工单
        Optional<DataRowImpl> tmpFindFirst = plConditionalMoTable.stream().filter(x -> x.getInt("mo_stat") == 2 || x.getInt("mo_stat") == 3).findFirst();
        if (tmpFindFirst.isPresent()) {
            DataRow plMoRow = tmpFindFirst.get();
            String msg = messageHelper.getAsFormat("smt.msg.0791",new Object[]{plCode, plMoRow.getString("mo_code")});
            throw new BusinessException(msg);
        }

        //判断线别是否处于排程时间内
        int bsp152Val = getBsp152(orgCode);
        // Organization parameter bsp152 sets the calendar check: 1 skips it, 2 only warns, and 3
        // blocks under the escalation rule. Any other value runs the calendar query but adds no
        // message.
        if(bsp152Val!=1) {
            //检查是否在排配时间中
            DataTable inUnProdTimeTable = this.isInUnProdTime(orgCode, plCode);
            // The calendar covers now to three minutes ahead. A src_obj of 0 on the first row
            // means no schedule, which the code's comment states.
            DataRow tmpFirstRow = inUnProdTimeTable.get(0);
            int srcobj = tmpFirstRow.getInt("src_obj");
            if ( srcobj==0 ) {
                // 线别未排程
                String errorMsg = messageHelper.getAsFormat("bs.msg.2504",new Object[]{});
                if(bsp152Val==2) {
                    warningMsgList.add(errorMsg);
                }
                if(bsp152Val==3) {
                    if(warningMsgList.isEmpty()) {
                        throw new BusinessException(errorMsg);
                    } else {
                        warningMsgList.add(errorMsg);
                        continueToNext="n";
                    }
                }
            } else {
                // The calendar row with the earliest b_ofdate decides. Any time_type other than 1
                // gives bs.msg.2505 under mode 2 or bs.msg.2506 under mode 3.
                List<DataRowImpl> list = inUnProdTimeTable.stream()
                        .sorted(Comparator.comparing(dataRow1 -> dataRow1.getDate("b_ofdate")))
                        .collect(Collectors.toList());
                DataRowImpl dataRow = list.get(0);
                if(1!=dataRow.getInt("time_type")
                        || 3==dataRow.getInt("time_type")) {
                    if(bsp152Val==2) {
                        String msg = messageHelper.get("bs.msg.2505");
                        warningMsgList.add(msg);
                    }
                    if(bsp152Val==3) {
                        String msg = messageHelper.get("bs.msg.2506");
                        if(warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        } else {
                            warningMsgList.add(msg);
                            continueToNext="n";
                        }
                    }
                }
            }
        }
        



        //检查计划的首面面别限制
        if(bomSide!=0){
            // Stays 0 when the order has no plan code or the plan row is not found, which skips
            // the first-side check.
            int firstBomSide=0;
            if(StringUtils.isNotEmpty(wplanCode)){
                //bs_wplan
                DataRow bsWplanRow=getBsWplanRow(orgCode, wplanCode, 0L);
                if(null!=bsWplanRow){
                    // A plan sets a first side (1 or 2). It applies only while every order in the
                    // same plan and phase, this one included, is still at mo_stat 1.
                    firstBomSide=bsWplanRow.getInt("first_bom_side");
                }
            }
            //计划是否有进行首面限制
            if (firstBomSide != 0) {
                //查询出相同计划下所有工单的状态
                DataTable allMoWithSameWplanCodeTable = getAllMoWithSameWplanCode(orgCode, wplanCode, phaseCode);
                //获取非排程状态的工单
                List<DataRowImpl> unQueueMoRowList = allMoWithSameWplanCodeTable.stream().filter(x -> x.getInt("mo_stat") != 1).collect(Collectors.toList());
                // 其他单据都为排程状态
                if (CollectionUtils.isEmpty(unQueueMoRowList)) {
                    //首面为正面
                    if (firstBomSide == 1 && bomSide != 1) {
                        // bom面别
                        String bomSideValueName = columnMapHelper.getColumnValueName("bom_side", bomSide);
                        // For example, a plan with first side 1 and this order's bom_side 2 gives
                        // smt.msg.0796 with both side names, under the escalation rule.
                        String bomSideTopValueName = columnMapHelper.getColumnValueName("bom_side", 1);
                        String msg = messageHelper.getAsFormat("smt.msg.0796",new Object[]{moCode,bomSideValueName,bomSideTopValueName});
                        if(warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        } else {
                            warningMsgList.add(msg);
                            continueToNext="n";
                        }
                    }
                    //首面为反面
                    if (firstBomSide == 2 && bomSide != 2) {
                        // Mirror of the check above for plans whose first side is 2.
                        String bomSideValueName = columnMapHelper.getColumnValueName("bom_side", bomSide);
                        String bomSideBotValueName = columnMapHelper.getColumnValueName("bom_side", 2);
                        String msg = messageHelper.getAsFormat("smt.msg.0796",new Object[]{moCode,bomSideValueName,bomSideBotValueName});
                        if(warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        } else {
                            warningMsgList.add(msg);
                            continueToNext="n";
                        }
                    }
                }
            }
        }

        //检测工单是否已进行虚拟换线
        DataTable dsSrcMoTable = getMoCodetInBsMoTf(orgCode, moCode, 2);
        // Uses the most recent finished transfer (tf_stat 2) that targets this order. If that
        // transfer's source order has an smt_mo_rel row, all material, count, shortage and manual
        // positioning checks below are skipped.
        boolean hasDevTfData= dsSrcMoTable.isNotEmpty() && smtMoRelHasAppointData(dsSrcMoTable.get(0).getString("org_code"), dsSrcMoTable.get(0).getString("mo_code"));
        if (!hasDevTfData) {
            // Stays 0 when the line has no bs_pl_smt row or the field is empty. The value 1 turns
            // on the unbound and uncounted barcode checks below.
            int smtMtrllocSrc = 0;
            DataRow bsPlSmtRow = getBsPlSmt(orgCode, plCode);
            if(null!=bsPlSmtRow) {
                if (bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src")) {
                    smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
                }
            }
            //原料未绑定检查
            int mesp0023Val = this.getMesp0023(orgCode, phaseCode);
            // The unbound barcode query runs unless mesp0023 is 0 and the location source is not
            // 1. Only mesp0023 2 (blocking) and 1 (warning) produce a message.
            boolean tmpFlg=mesp0023Val==0 && smtMtrllocSrc != 1;
            if (!tmpFlg) {
                DataTable mnCodetInBsMnLpnTable = getMnCodetInBsMnLpn(orgCode, moCode);
                // Barcodes with lpn_mp_stat 6 that point to this order as their target. The
                // message reports their count.
                if (mnCodetInBsMnLpnTable.isNotEmpty()) {
                    if (mesp0023Val == 2) {
                        String msg = messageHelper.getAsFormat("smt.msg.0797", new Object[]{mnCodetInBsMnLpnTable.size(), moCode});
                        if(warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        } else {
                            warningMsgList.add(msg);
                            continueToNext="n";
                        }
                    } else if (mesp0023Val == 1) {
                        String msg = messageHelper.getAsFormat("smt.msg.0798", new Object[]{mnCodetInBsMnLpnTable.size(), moCode});
                        warningMsgList.add(msg);
                        // A warning from mode 1 never changes continue_to_next.
                        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
                    }
                }
            }
            //物料位置来源为1时检查需点数未在线点数的条码
            if(1==smtMtrllocSrc){
                // With location source 1, any barcode of this order that needs counting but was
                // not counted online always throws. The escalation rule does not apply here.
                DataTable unCheckQtyDataTable=this.getUnCheckQtyData(orgCode, moCode);
                if(unCheckQtyDataTable.isNotEmpty()){
                    String errMsg = messageHelper.getAsFormat("smt.msg.1501", new Object[] {moCode, unCheckQtyDataTable.size()});
                    throw new BusinessException(errMsg);
                }

            }
            //工单缺料检查
            int mesp0022Val = this.getMesp0022(orgCode, phaseCode);
            // Shortage check mode from mesp0022. It is skipped when the value is 0, and also when
            // the order's mo_mp_stat is 2.
            if (mesp0022Val != 0) {
                DataTable tmpTable = this.invokeWmsGetMpMnMtrlDtTableForThird(orgCode, plCode, moCode);
                if(moMpStat!=2 && !tmpTable.isEmpty()) {
                    // Mode 2 warns and sets continue_to_next to "n" but never throws, even when no
                    // other warning exists. Other non-zero modes only warn.
                    if (mesp0022Val == 2) {
                        String msg = messageHelper.getAsFormat("mes.msg.0264", new Object[]{moCode});
                        warningMsgList.add(msg);
                        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
                        continueToNext = "n";
                    } else {
                        String msg = messageHelper.getAsFormat("mes.msg.0263", new Object[]{moCode});
                        warningMsgList.add(msg);
                        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
                    }
                    // The shortage rows go back to the caller. They receive a generated global_id
                    // before returning.
                    lackMpMtrlMsgTableRow.setObject("mp_lack_table", tmpTable);

                }
            }

            //获取工单的最新异动数据
            DataTable tmpTable = this.getMoCodetInBsMoTf(orgCode, moCode, null);
            //工单无异动检查
            if (tmpTable.isEmpty()) {
                //判断单据是否进行手动定位完信息采集
                if (StringUtils.equals(isPschk, "y")) {
                    // Only for orders with no transfer record in any state, on lines whose
                    // is_pschk is "y". Any bind-required first-piece position without a passing
                    // confirm scan counts as unconfirmed.
                    DataTable moConfirmposTable = isMoConfirmpos(orgCode, moCode);
                    if (moConfirmposTable.isNotEmpty()) {
                        String msg = messageHelper.getAsFormat("smt.msg.0799", new Object[]{moCode});
                        if(warningMsgList.isEmpty()) {
                            throw new BusinessException(msg);
                        } else {
                            warningMsgList.add(msg);
                            continueToNext="n";
                        }
                    }
                }
            }
        }
        //查询线别下是否存在未完成的设备换线数据
        DataTable dsDevTfMoTable = this.getDsDevTfMo(orgCode, plCode, moCode);
        // A pending device change (dev_tf_stat 1) on the line for another target order is only
        // reported, using the earliest such change. continue_to_next is left unchanged.
        if (dsDevTfMoTable.isNotEmpty()) {
            DataRow tmpRow = dsDevTfMoTable.get(0);
            String tmpMoCode = tmpRow.getString("mo_code_t");
            String warningStr = messageHelper.getAsFormat("smt.msg.1345",new Object[]{moCode,tmpMoCode});
            warningMsgList.add(warningStr);
        }
        //为缺料明细生成global_id
        if (lackMpMtrlMsgTableRow.existsAndNotEmpty("mp_lack_table")) {
            DataTable mpLackTable = lackMpMtrlMsgTableRow.getObject("mp_lack_table", DataTable.class);
            // Each shortage row gets its own id from uuidHelper, so the rows can be told apart by
            // the client.
            mpLackTable.forEach(x -> x.setObject("global_id", uuidHelper.next()));
        }
        DataRow r = DataRowImpl.create();
        // Set again here so msg_list is always in the result, even when it is empty.
        lackMpMtrlMsgTableRow.setObject("msg_list", warningMsgList);
        r.addAll(lackMpMtrlMsgTableRow);
        // "y" unless some check above escalated or mesp0022 mode 2 found a shortage.
        r.setString("continue_to_next", continueToNext);

        return r;
    }

    private DataTable getDsDevTfMo(String orgCode, String plCode, String moCode) {
        // Pending (dev_tf_stat 1) device changes on the line whose target order is not the given
        // one, oldest tf_date first.
        String sql = "select org_code ,dev_code ,mo_code_t \n"
                + " from smt_dev_tf \n"
                + " where org_code=:org_code and pl_code=:pl_code and dev_tf_stat=1 \n"
                + " and mo_code_t<>:mo_code order by tf_date ";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);

        return masterDaoHelper.select(sql, p);
    }

    /**
     * 工单上料保存
     * @param params
     */
    @MasterTransactional
    public void save(DataRow params) {
        // save does not repeat validate's checks. It only requires the keys, runs the custom hook
        // and reads the line, order and order-SMT rows.
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code" }, 5L);
        checkHelper.checkCustomInterfaceCall(() ->{
            smtServiceIntercept.smtMoPutCheckForApi(params);
        });

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");

        // The result is discarded. The call only runs the line check.
        getBsPlRow(orgCode, plCode, false);//线别数据获取

        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, moCode);

        //更新工单的状态
        DataRow updateBsMoParam = updateBsMoStat(bsMoRow);

        DataTable moProgTable = getMoProgTable(orgCode, moCode);
        // An order with no bs_mo_prog row cannot be loaded, so updateOrInsertBsMoProg always gets
        // at least one row from here.
        if (moProgTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.1368",new Object[]{moCode});
            throw new BusinessException(msg);
        }

        DataRow updateOrInsertBsMoProgParam = updateOrInsertBsMoProg(plCode, bsMoRow, bsMoSmtRow, moProgTable);

        // The update branch's result holds mo_code and seq only under old_ keys, while the insert
        // branch's holds them under plain keys. Both are read here to reload the progress row just
        // written.
        DataRow latestBsMoProgRow = getMoProgRow(orgCode
                                                ,DataRowUtils.getStringOrOld(updateOrInsertBsMoProgParam, "mo_code")
                                                , DataRowUtils.getNumericOrOld(updateOrInsertBsMoProgParam, "seq")
                                                , 5L);

        // Must run after the progress row is written and reloaded, because it adds carried-over
        // quantities to that row's current values.
        doWithMoRel(bsMoSmtRow, latestBsMoProgRow);
        
        DataTable bsMoProgWpWithUnTfTable = getBsMoProgWpWithUnTf(orgCode, moCode);
        if (bsMoProgWpWithUnTfTable.isNotEmpty()) {
            // Work position progress rows that are still open and not tied to a transfer are moved
            // to wp_stat 2.
            updateBsMoProgWp(bsMoProgWpWithUnTfTable);
        }
        // Each distinct non-virtual device in the order's material locations gets a mes_mo_eam
        // link and has its bs_dev row moved to this line.
        List<DataRow> devWpCodeRowList = getBsMoMtrllocUnVmDevRowList(orgCode, moCode);
        insertMesMoEam(orgCode, plCode, moCode, devWpCodeRowList);
        //修改设备的状态
        updateBsDev(orgCode, plCode, devWpCodeRowList);
        // Deleting other orders' pending changes must come before the bulk cancel below. After the
        // update they would have dev_tf_stat 3 and the delete query would find nothing to delete
        // or log.
        deleteDsDevTfIfExists(orgCode, plCode, moCode);
        updateSmtDevTf(orgCode, plCode, moCode);
        // One log entry covers the bs_mo status change and the bs_mo_prog load time. std_cy is
        // added only when a progress row was inserted.
        insertBsDocLog(orgCode, moCode, updateBsMoParam, updateOrInsertBsMoProgParam);

        // is_insert is an internal marker from updateOrInsertBsMoProg, so it is removed before the
        // params are stored as log data.
        updateOrInsertBsMoProgParam.remove("is_insert");
        DataRow imsLogRow=DataRowImpl.create();
        imsLogRow.setObject("log_type", "m");
        imsLogRow.setObject("log_data", updateOrInsertBsMoProgParam);
        imsLogRow.setObject("doc_code", moCode);
        masterDaoHelper.insertImsLog(imsLogRow);
        // The after-save hook runs last, inside the same transaction as every write above.
        checkHelper.checkCustomInterfaceCall(() ->{
           smtServiceIntercept.smtMoPutSaveForApi(params);
        });
    }

    public void invokeMoChangeOlPl(DataRow params) {
        // Forwards to QC only when grantHelper reports QC as enabled. Otherwise the call does
        // nothing.
        if (enableQc()) {
            qcOlCommonService.moChangeOlPl(params);
        }
    }

    private boolean enableQc() {
        boolean r=grantHelper.enableQc();
        return r;
    }

    /**
     * Moves the order's pending materials in two batches: group type 1 through the by-barcode
     * service and types 2 and 3 through the by-material service. Counts and failure messages from
     * both are summed.
     */
    private DataRow invokeTranMtrlQdBatch(DataRow params) {
        DataRow resultRow = DataRowImpl.create();


        long total = 0;
        long success = 0;
        long failure = 0;
        String msg = messageHelper.get("smt.msg.1200");

        List<String> failureMsgList = new ArrayList<>();

        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moCode = params.getString("mo_code");
        DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
        String phaseCode=bsPhaseRow.getString("phase_code");

        // p is reused for the flag insert and the flag removal. It is cleared before each use so
        // no key carries over.
        DataRow p=DataRowImpl.create();

        //插入物料操作标识，处理完成后在finally中移除
        try{
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            mesTranMtrlQdCommonService.insertBsMtrlOptFg(p);

            // Each barcode row is marked with the phase type and with flags that turn off the
            // cross check, the external-call path and the operation-flag check. The flag was
            // already set just above.
            List<Integer> lpnMgTypeList = Arrays.asList(1);
            DataTable stayChangeLpnTable = getBsMnLpnWithStayChangeByLpn(orgCode, moCode, lpnMgTypeList);
            if(stayChangeLpnTable.isNotEmpty()) {
                stayChangeLpnTable.forEach(x ->{
                   x.setObject("phase_type", bsPhaseRow.getObject("phase_type"));
                   x.setObject("enable_crs_sl", "n");
                   x.setObject("is_external_invoke", "n");
                   x.setObject("is_check_opt_fg", "n");
                });
                DataRow batchQdResultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(stayChangeLpnTable);
                // A missing or empty counter or list in the batch result counts as zero or empty.
                long totalByLpn = batchQdResultRow.existsAndNotEmpty("total") ? batchQdResultRow.getLong("total"):0;
                long successByLpn = batchQdResultRow.existsAndNotEmpty("success") ? batchQdResultRow.getLong("success"):0;
                long failureByLpn = batchQdResultRow.existsAndNotEmpty("failure") ?  batchQdResultRow.getLong("failure"):0;
                List<String> failureMsgByLpnList = batchQdResultRow.existsAndNotEmpty("failure_msg_list") ? (List<String>)batchQdResultRow.getObject("failure_msg_list",List.class) : new ArrayList<>();
                total += totalByLpn;
                success += successByLpn;
                failure += failureByLpn;
                failureMsgList.addAll(failureMsgByLpnList);
            }


            List<Integer> mtrlMgTypeList = Arrays.asList(2, 3);
            DataTable stayChangeMtrlTable = getBsMnLpnWithStayChangeByLpn(orgCode, moCode, mtrlMgTypeList);
            if (stayChangeMtrlTable.isNotEmpty()){
                // The by-material service gets one target order, taken from the first barcode row,
                // plus the whole table.
                DataRow tmpRow = stayChangeMtrlTable.get(0);
                String moCodeT = tmpRow.getString("mo_code_t");

                DataRow batchMtrlParam = DataRowImpl.create();
                batchMtrlParam.setObject("org_code", orgCode);
                batchMtrlParam.setObject("mo_code", moCode);
                batchMtrlParam.setObject("mo_code_t", moCodeT);
                batchMtrlParam.setObject("phase_code", phaseCode);
                batchMtrlParam.setObject("bs_mn_lpn_table", stayChangeMtrlTable);
                batchMtrlParam.setObject("is_check_opt_fg", "n");
                batchMtrlParam.setObject("is_external_invoke", "n");
                DataRow batchQdResultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(batchMtrlParam);

                long totalByMtrl = batchQdResultRow.existsAndNotEmpty("total") ? batchQdResultRow.getLong("total") : 0;
                long successByMtrl = batchQdResultRow.existsAndNotEmpty("success") ? batchQdResultRow.getLong("success") : 0;
                long failureByMtrl = batchQdResultRow.existsAndNotEmpty("failure") ? batchQdResultRow.getLong("failure") : 0;
                List<String> failureMsgByMtrlList = batchQdResultRow.existsAndNotEmpty("failure_msg_list") ? (List<String>)batchQdResultRow.getObject("failure_msg_list", List.class):new ArrayList<>();

                total += totalByMtrl;
                success += successByMtrl;
                failure += failureByMtrl;
                failureMsgList.addAll(failureMsgByMtrlList);
            }
        } finally {
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            mesTranMtrlQdCommonService.removeBsMtrlOptFg(p);
        }

        resultRow.setString("result_message", msg);
        resultRow.setLong("total_count", total);
        resultRow.setLong("total_success_count", success);
        // The reported error count is the number of failure messages collected, not the summed
        // failure counters.
        resultRow.setLong("total_error_count", failureMsgList.size());
        resultRow.setObject("failure_msg_list", failureMsgList);

        return resultRow;
    }

    public DataRow invokeBatchTranMtrlQd(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","pl_code","mo_code"},5L);

        String orgCode=params.getString("org_code");
        String plCode=params.getString("pl_code");
        String moCode=params.getString("mo_code");

        DataRow r=DataRowImpl.create();

        // Finished transfers to this order created from 180 days back to one day ahead. With none,
        // the call returns an empty message and a null failure_list and moves nothing.
        DataRow dsSrcMoRow=getMoLastTfRow(orgCode,moCode);
        if(null==dsSrcMoRow){
            r.setObject("result_msg","");
            r.setNull("failure_list");
            return r;
        }

        DataRow bsMoRow=getBsMoRow(orgCode, moCode);
        // The phase row supplies phase_type for the barcode batch transfer.
        DataRow bsPhaseRow=getBsPhaseRow(orgCode,bsMoRow.getString("phase_code"));

        params.setObject("","y");
        params.setObject("bs_phase_row",bsPhaseRow);

        // 1. 批量转移待转换的物料
        DataRow batchQdResultRow=invokeTranMtrlQdBatch(params);

        // 2. 对换线带过来的治具(mmd_type 2/3)重新执行上线
        String tfCode=dsSrcMoRow.getString("tf_code");
        // The tool query has ":mtool_tf_type in (2,3)", so any other transfer type returns no
        // tools and only the material transfer result is reported.
        int mtoolTfType=dsSrcMoRow.getInt("mtool_tf_type");

        int gwTotal=0;
        int gwSuccess=0;
        List<String> gwFailureMsgList=new ArrayList<>();

        int gdTotal=0;
        int gdSuccess=0;
        List<String> gdFailureMsgList=new ArrayList<>();

        // 2.1 读取换线单据下的治具
        String sql="select a.eam_code ,c.mmd_type ,max(a.moeam_inc) max_moeam_inc  \n"
                +" from mes_mo_eam a \n"
                +" inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n"
                +" inner join bs_mtool_md c on b.org_code =c.org_code and b.mmd_code =c.mmd_code and c.mmd_type in (2,3) \n"
                +" where a.org_code =:org_code and a.tf_code =:tf_code \n"
                +" and a.eam_src =2 and a.is_rel_mo ='n' and b.mtool_stat =0 \n"
                +" and :mtool_tf_type in (2,3) \n"
                +" group by a.eam_code ,c.mmd_type \n"
                +" order by c.mmd_type ";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("tf_code",tfCode);
        p.setObject("mtool_tf_type",mtoolTfType);
        // One row per transferred tool (mmd_type 2 or 3) that is not linked to an order, with its
        // highest mes_mo_eam increment, ordered by mmd_type.
        DataTable dsMtoolTable=masterDaoHelper.select(sql,p);
        if(dsMtoolTable.isNotEmpty()) {
            for (DataRow dsMtoolRow : dsMtoolTable.getRows()) {
                String dsMtoolEamCode=dsMtoolRow.getString("eam_code");
                long maxMoEamInc=dsMtoolRow.getLong("max_moeam_inc");
                int mmdType=dsMtoolRow.getInt("mmd_type");

                //2.2 检查该治具后续是否已有其他记录
                sql="select max(1) tmp_max from mes_mo_eam \n"
                        +" where org_code =:org_code \n"
                        +" and eam_code=:mtool_eam_code \n"
                        +" and moeam_inc >:max_moeam_inc";
                p.clear();
                p.setObject("org_code",orgCode);
                p.setObject("mtool_eam_code",dsMtoolEamCode);
                p.setObject("max_moeam_inc",maxMoEamInc);
                DataRow tmpRow=masterDaoHelper.selectOne(sql,p);
                // tmp_max is 1 when the tool has any mes_mo_eam row newer than the transfer's
                // record, which means it has been used since. Such tools are left alone.
                int aFlg=tmpRow.getInt("tmp_max");
                if(aFlg==1){
                    //已有后续记录的不再处理
                    continue;
                }

                // 2.3 mmd_type为2时调用上线
                if(mmdType==2){
                    // Each tool is tried on its own. An exception is recorded by message and the
                    // loop goes on, so one failing tool does not stop the others.
                    gwTotal+=1;
                    try {
                        DataRow invokeGwParam = DataRowImpl.create();
                        invokeGwParam.setObject("org_code", orgCode);
                        invokeGwParam.setObject("pl_code", plCode);
                        invokeGwParam.setObject("mo_code", moCode);
                        invokeGwParam.setObject("mtool_code", dsMtoolEamCode);
                        // Both parameters are set to "n" for tools brought over by the line
                        // change.
                        invokeGwParam.setObject("check_loc_stat", "n");
                        invokeGwParam.setObject("check_is_mtool_rcvtn", "n");

                        smtEquipCommonService.smtGwOnlineCheck(invokeGwParam);

                        smtEquipCommonService.smtGwOnlineById(invokeGwParam);

                        gwSuccess+=1;
                    } catch (Exception e) {
                        gwFailureMsgList.add(e.getMessage());
                    }
                }else{//2.4 其余治具按刮刀上线处理
                    // Every tool that is not mmd_type 2 (in practice mmd_type 3 from the query)
                    // goes through the scraper online path.
                    gdTotal+=1;

                    try{
                        DataRow invokeGdParam=DataRowImpl.create();
                        invokeGdParam.setObject("org_code",orgCode);
                        invokeGdParam.setObject("mo_code",moCode);
                        invokeGdParam.setObject("pl_code", plCode);
                        invokeGdParam.setObject("scraper_code",dsMtoolEamCode);
                        invokeGdParam.setObject("check_loc_stat","n");
                        invokeGdParam.setObject("check_is_mtool_rcvtn","n");

                        smtScraperOnlineService.checkStepScansSraperCode(invokeGdParam);

                        smtScraperOnlineService.saveSraperOnlineData(invokeGdParam);

                        gdSuccess += 1;
                    }catch (Exception e){
                        gdFailureMsgList.add(e.getMessage());
                    }
                }
            }//for
        }

        // Each section is added only when it handled something. For example, 5 transferred and 1
        // failed gives smt.msg.0813 with (5, 1), followed by a line break.
        StringBuilder msg=new StringBuilder();
        long qdSuccess=batchQdResultRow.getLong("total_success_count");
        long qdFailure=batchQdResultRow.getLong("total_error_count");
        ArrayList<String> qdFailureList=(ArrayList<String>)batchQdResultRow.getObject("failure_msg_list",ArrayList.class);

        if(qdSuccess+qdFailure>0){
            msg.append(messageHelper.getAsFormat("smt.msg.0813",new Object[]{qdSuccess,qdFailure}));
            msg.append(System.lineSeparator());
        }
        if(gwSuccess+gwFailureMsgList.size()>0){
            msg.append(messageHelper.getAsFormat("smt.msg.0811",new Object[]{gwSuccess,gwFailureMsgList.size()}));
            msg.append(System.lineSeparator());
        }
        if(gdSuccess+gdFailureMsgList.size()>0){
            msg.append(messageHelper.getAsFormat("smt.msg.0812",new Object[]{gdSuccess,gdFailureMsgList.size()}));
        }
        // Failures are listed in the order material transfer, mmd_type 2 tools, then scrapers.
        ArrayList<String> failureList=new ArrayList<>();
        failureList.addAll(qdFailureList);
        failureList.addAll(gwFailureMsgList);
        failureList.addAll(gdFailureMsgList);
        
        r.setObject("result_msg",msg.toString());
        r.setObject("failure_list",failureList);

        return r;
    }

    public DataRow sendResetOrder(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","pl_code","mo_code"},5L);

        String orgCode=params.getString("org_code");
        String plCode=params.getString("pl_code");
        String moCode=params.getString("mo_code");

        DataRow bsMoRow=getBsMoRow(orgCode,moCode);
        String phaseCode=bsMoRow.getString("phase_code");

        List<String> resultMsg = new ArrayList<>();

        // Equipment links (eam_src 1) of this order on this line that are linked to the order,
        // non-virtual, bonded and of device type 2 or 4. Lines whose smt_mtrlloc_src is 1 return
        // no rows.
        String sql="select a.*,b.iot_dev_code from mes_mo_eam a \n"
                    + " inner join bs_dev b on a.org_code =b.org_code and a.eam_code =b.dev_code \n"
                    + " inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
                    + " where a.org_code =:org_code and a.pl_code =:pl_code and a.mo_code =:mo_code\n"
                    + " and eam_src =1 and c.dmd_type in (2,4) \n"
                    + " and c.is_vm_dev ='n' and b.is_bjoint ='y' and a.is_rel_mo='y' \n"
                    + " and not exists(select 1 from bs_pl_smt x where x.org_code=a.org_code and x.pl_code=a.pl_code and x.smt_mtrlloc_src=1) \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        p.setObject("mo_code",moCode);
        DataTable tmpTable=masterDaoHelper.select(sql,p);

        // The line's smt_syspl setting can turn sending off. Without an smt_syspl row, sending
        // goes ahead.
        boolean smtSysplSendClear=isSmtSysplSendClear(orgCode,plCode);

        if(tmpTable.isNotEmpty() && smtSysplSendClear){
            // Read once before the loop and stored as wp_code on any clear alarm raised below.
            String mesp0010Val=getMesp0010(orgCode,phaseCode);

            tmpTable.forEach(x -> {
                    String devCode = x.getString("eam_code");
                    DataRow tmpParam = DataRowImpl.create();
                    tmpParam.setObject("org_code", orgCode);
                    tmpParam.setObject("mo_code", moCode);
                    tmpParam.setObject("dev_code", devCode);
                    tmpParam.setObject("iot_dev_code", x.getObject("iot_dev_code"));
                    tmpParam.setObject("operator", requestHelper.getUser().getUserCode());
                    tmpParam.setObject("operator_time", masterDaoHelper.getServerDateTime());

                    // getClearCommand runs outside the try, so an exception from it ends the loop
                    // and the whole call instead of being collected.
                    DataRow clearParams = smtIotClearDevService.getClearCommand(tmpParam);
                    try{
                        // On success the link is flagged as cleared and any open clear exceptions
                        // for the device are closed. On failure the message is collected and a
                        // clear alarm is raised, and the loop moves to the next device.
                        commonIotCommandService.smtClearCommand(clearParams);

                        // 更新is_set_zero,set_zero_rqdate-当前日期时间,iot_flag_stat=1
                        updateMesMoEam(x);

                        // 处理该设备未处理的清零异常
                        this.handExc(orgCode, moCode, devCode);
                    }catch (Exception e){
                        resultMsg.add(e.getMessage());

                        // 增加清零报警信息
                        addClearExceHandle(orgCode, plCode, moCode, devCode, mesp0010Val);
                    }
            });//foreach
        }//if
        DataRow r=DataRowImpl.create();
        r.setObject("error",resultMsg);
        return r;
    }

    public DataRow invokePreSl(DataRow params) {
        // Replays pre-scanned loading for an order, but only when the order is at mo_stat 2.
        // Otherwise it returns two empty message lists.
        checkHelper.checkParams(params,new String[]{"org_code","pl_code","mo_code"},5L);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");

        DataRow p=DataRowImpl.create();

        List<String> errMsgList = new ArrayList<>();
        List<String> okMsgList = new ArrayList<>();


        DataRow r=DataRowImpl.create();
        // Both lists are put into the result before any early return, so callers always find them,
        // possibly empty.
        r.setObject("err_msg_list",errMsgList);
        r.setObject("ok_msg_list",okMsgList);

        DataRow bsMoRow=getBsMoRow(orgCode,moCode);
        int moStat=bsMoRow.getInt("mo_stat");


        if(moStat != 2){
            return r;
        }

        //获取工单下所有待上料的预扫描数据
        String sql = "select a.presl_code, a.mo_code ,a.dev_code,a.sub_code,a.presl_stat ,a.remark ,a.pos_type ,b.pos_code ,b.lpn_id ,b.main_code ,b.feeder_code ,c.is_prod_scan  \n" +
                " from smt_mo_prescan_hd a \n" +
                " inner join smt_mo_prescan_dt b on a.org_code =b.org_code and a.presl_code =b.presl_code \n" +
                " left join mes_mo_sub_scan c on a.org_code =c.org_code and a.mo_code =c.mo_code and a.wp_code =c.wp_code and a.dev_code =c.dev_code and a.sub_code =c.sub_code \n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                " and a.presl_stat =1 \n" +
                " order by a.presl_code ,b.seq ";

        p.clear();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);

        DataTable dsPreTable = masterDaoHelper.select(sql, p);

        if(dsPreTable.isEmpty()){
            return r;
        }

        //根据位置预扫描单据上的不同的位置类型依次进行上料动作
        Map<String,List<DataRow>> preslCodeGroupMap = (Map) dsPreTable.stream()
                                        .collect(Collectors.groupingBy(x ->x.getString("presl_code") + x.getString("pos_type") + x.getString("is_prod_scan") ));


        for(Map.Entry<String,List<DataRow>> preslCodeEntry : preslCodeGroupMap.entrySet()) {

            List<DataRow> subPreRowList = preslCodeEntry.getValue();
            // The group's loading type and production-scan flag come from its first row. All rows
            // in a group share them through the key.
            DataRow tmpSubPreRow = subPreRowList.get(0);

            String aIsProdScan = tmpSubPreRow.getString("is_prod_scan");

            // Groups whose sub-position is marked for production scan are skipped without any
            // message.
            if (StringUtils.equals(aIsProdScan, "y")) {   //生产扫描的不需要处理
                continue;
            }

            //根据位置类型分类
            int posType = tmpSubPreRow.getInt("pos_type");
            // 首件上料
            if (posType == 1 || posType == 3) {
                // pos_type 1 and 3 both use first-piece loading. The loading service's success and
                // failure lists are appended to the result lists.
                DataRow firstSlResultRow = smtInvestSlService.investInvokeFirstSl(orgCode, plCode, moCode, subPreRowList);
                if(firstSlResultRow.existsAndNotEmpty("success_msg_list")){
                    List<String> successMsgList = (List<String>)firstSlResultRow.getObject("success_msg_list",ArrayList.class);
                    okMsgList.addAll(successMsgList);
                }

                if(firstSlResultRow.existsAndNotEmpty("failure_msg_list")){
                    List<String> failureMsgList = (List<String>)firstSlResultRow.getObject("failure_msg_list",ArrayList.class);
                    errMsgList.addAll(failureMsgList);
                }
            }
            // 手摆位上料
            else if (posType == 4) {
                DataRow handPutSlResultRow = smtInvestSlService.investInvokeHandputSl(orgCode, plCode, moCode, subPreRowList);
                if(handPutSlResultRow.existsAndNotEmpty("success_msg_list")){
                    List<String> successMsgList = (List<String>)handPutSlResultRow.getObject("success_msg_list",ArrayList.class);
                    okMsgList.addAll(successMsgList);
                }
                if(handPutSlResultRow.existsAndNotEmpty("failure_msg_list")){
                    List<String> failureMsgList = (List<String>)handPutSlResultRow.getObject("failure_msg_list",ArrayList.class);
                    errMsgList.addAll(failureMsgList);
                }
            }
            // 托盘上料
            else if (posType == 2) {
                DataRow traySlResultRow=smtInvestSlService.investInvokeTraySl(orgCode, plCode, moCode, subPreRowList);
                if(traySlResultRow.existsAndNotEmpty("success_msg_list")){
                    List<String> successMsgList = (List<String>)traySlResultRow.getObject("success_msg_list",ArrayList.class);
                    okMsgList.addAll(successMsgList);
                }
                if(traySlResultRow.existsAndNotEmpty("failure_msg_list")){
                    List<String> failureMsgList = (List<String>)traySlResultRow.getObject("failure_msg_list",ArrayList.class);
                    errMsgList.addAll(failureMsgList);
                }
            }

            else {
                // Any pos_type other than 1 to 4 adds an error naming the device, sub-position and
                // type, and loading goes on with the other groups.
                String devCode = tmpSubPreRow.getString("dev_code");
                String subCode = tmpSubPreRow.getString("sub_code");
                String posTypeValueName = columnMapHelper.getColumnValueName("pos_type",posType);
                String errMsg = messageHelper.getAsFormat("smt.msg.1352",new Object[]{devCode,subCode,posTypeValueName,posTypeValueName});
                errMsgList.add(errMsg);
            }

        }

        return r;
    }

    private void updateSmtMoPresanHdToSl(String orgCode, String preslCode){
        // Moves a pre-scan header from presl_stat 1 to 2. The old_ keys hold the state the row is
        // expected to have.
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("presl_stat",2);
        updateP.setObject("old_org_code",orgCode);
        updateP.setObject("old_presl_code",preslCode);
        updateP.setObject("old_presl_stat",1);

        masterDaoHelper.updateTable("smt_mo_prescan_hd",updateP);

    }

    private void updateSmtMoPresanHdToFailure(String orgCode,String errMsg,DataRow dsPreRow){
        // Marks the header failed (presl_stat 3) and stores the error text in remark, using the
        // row's current stat and remark as the old_ values.
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("presl_stat",3);
        updateP.setObject("remark",errMsg);

        updateP.setObject("old_org_code",orgCode);
        updateP.setObject("old_presl_code",dsPreRow.getObject("presl_code"));
        updateP.setObject("old_presl_stat",dsPreRow.getObject("presl_stat"));
        updateP.setObject("old_remark",dsPreRow.getObject("remark"));

        masterDaoHelper.updateTable("smt_mo_prescan_hd",updateP);

    }

    private DataRow updateBsMoStat(DataRow bsMoRow) {
        DataRow r=DataRowImpl.create();
        // The order moves to mo_stat 2 whatever state it was in before. The old state is kept in
        // the param for the log.
        r.setObject("mo_stat", 2);
        r.setObject("old_org_code",bsMoRow.getObject("org_code"));
        r.setObject("old_mo_code",bsMoRow.getObject("mo_code"));
        r.setObject("old_mo_stat",bsMoRow.getObject("mo_stat"));
        masterDaoHelper.updateTable("bs_mo",r);
        return r;
    }

    private DataRow updateOrInsertBsMoProg(String plCode, DataRow bsMoRow, DataRow bsMoSmtRow, DataTable bsMoProgTable) {

        DataRow updateOrInsertParam=DataRowImpl.create();

        String orgCode=bsMoRow.getString("org_code");
        String moCode=bsMoRow.getString("mo_code");

        // Load time taken from a finished device change that targets this order. It may be null,
        // and then server time is used.
        Date tbDate=getSmtDevTfTbDateIfExists(orgCode,moCode);

        // Progress rows without a tf_code are updated in place. Only when every row has a tf_code
        // is a new row inserted.
        List<DataRow> emptyTfCodeRowList=bsMoProgTable.stream()
                .filter(x ->x.notExistsOrIsEmpty("tf_code"))
                .collect(Collectors.toList());

        if(!emptyTfCodeRowList.isEmpty()){
            DataRow updateParams=updateBsMoProg(tbDate, emptyTfCodeRowList);
            updateOrInsertParam.setObject("is_insert","n");
            updateOrInsertParam.addAll(updateParams);
        }else{
            DataRow maxSeqMoProgRow=null;
            if (bsMoProgTable.isNotEmpty()){
                // bsMoProgTable is ordered by seq descending, so the first row has the highest
                // seq. For example, seqs 3, 2, 1 all with a tf_code give a new row with seq 4.
                maxSeqMoProgRow=bsMoProgTable.get(0);
            }else{
                // An empty table gives a synthetic row (seq 0, this line, std_cy 0), so the new
                // row gets seq 1. save blocks this case earlier.
                maxSeqMoProgRow=DataRowImpl.create();
                maxSeqMoProgRow.setObject("seq", BigDecimal.ZERO);
                maxSeqMoProgRow.setObject("pl_code",plCode);
                maxSeqMoProgRow.setObject("std_cy",BigDecimal.ZERO);
            }
            // tb_date may be null here. insertBsMoProg then falls back to server time.
            maxSeqMoProgRow.setObject("tb_date",tbDate);
            DataRow insertMoProgParam=insertBsMoProg(plCode, bsMoRow, bsMoSmtRow, maxSeqMoProgRow);
            updateOrInsertParam.setObject("is_insert","y");

            //old那些都不应该有
            updateOrInsertParam.setNull(new String[]{"old_org_code","old_mo_code","old_seq"
                                                        ,"old_tb_user","old_tb_date"});

            // In the insert branch the old_ keys are null. The log therefore shows no previous
            // tb_date or tb_user.
            updateOrInsertParam.addAll(insertMoProgParam);
        }

        return updateOrInsertParam;
    }

    /**
     * 获取工单已完成的设备换线数据的tb_date，可能为空
     * @return
     */
    private Date getSmtDevTfTbDateIfExists(String orgCode,String moCode) {
        Date tbDate=null;
        // Finished (dev_tf_stat 2) device changes whose target is this order, ordered by tb_date.
        // Returns null when there are none.
        String sql="select tb_date \n"
                +" from smt_dev_tf \n"
                +" where org_code =:org_code \n"
                +" and mo_code_t =:mo_code \n"
                +" and dev_tf_stat =2 order by tb_date \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);

        DataRow tmpRow=masterDaoHelper.selectOne(sql,p);
        if(null!=tmpRow){
            tbDate=tmpRow.getDate("tb_date");
        }
        return tbDate;
    }

    private void doWithMoRel(DataRow bsMoSmtRow,DataRow bsMoProgRow){
        String orgCode=bsMoProgRow.getString("org_code");
        String moCode=bsMoProgRow.getString("mo_code");

        // Carries counts over from the source order of the latest finished order transfer into
        // this order's current progress row. It also points the source's smt_mo_rel at this order.
        DataRow p=DataRowImpl.create();
        //当前工单所对应的初始工单
        String sql="select org_code,mo_code \n"
                    +" from bs_mo_tf where org_code=:org_code \n"
                    +" and mo_code_t =:mo_code \n"
                    +" and tf_stat =2 \n"
                    +" order by created_date desc ";

        p.clear();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        DataTable dsSrcMoTable=masterDaoHelper.select(sql,p);
        if(dsSrcMoTable.isEmpty()){
            return;
        }

        //初始工单的关系数据
        p.clear();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",dsSrcMoTable.get(0).getString("mo_code"));
        // Check type 0L is used, and a null result returns without change, so an order transferred
        // from a source without relation data is left untouched.
        DataRow dsRelRow=checkHelper.checkData("smt_mo_rel",p,0L);
        if(null==dsRelRow){
            return;
        }

        //更新smt_mo_rel的to_mo_code
        p.clear();
        // The relation row of the source order is repointed to this order, matched on its current
        // to_mo_code, org_code and mo_code.
        p.setObject("to_mo_code",moCode);
        p.setObject("old_to_mo_code",dsRelRow.getObject("to_mo_code"));
        p.setObject("old_org_code",dsRelRow.getObject("org_code"));
        p.setObject("old_mo_code",dsRelRow.getObject("mo_code"));
        masterDaoHelper.updateTable("smt_mo_rel",p);

        //bs_mo_prog数量传递
        String oneCmpFlag=dsRelRow.getString("one_cmp_flag");
        String twoCmpFlag=dsRelRow.getString("two_cmp_flag");
        String topCmpFlag=dsRelRow.getString("top_cmp_flag");

        p.clear();
        // one_cmp_flag or two_cmp_flag (one_cmp_flag is checked first) picks the field, and
        // top_cmp_flag picks the top or bottom carried count. For example, one "y" and top "y"
        // with one_t_qty 10 and to_top_t_qty 4 give 14.
        if(StringUtils.equals(oneCmpFlag,"y")) {
            if(StringUtils.equals(topCmpFlag,"y")){
                BigDecimal oneTqty=bsMoProgRow.getNumeric("one_t_qty");
                BigDecimal toTopTqty=dsRelRow.getNumeric("to_top_t_qty");
                p.setObject("one_t_qty", NumberUtils.add(oneTqty, toTopTqty));
                p.setObject("old_one_t_qty", bsMoProgRow.getObject("one_t_qty"));
            }else{
                BigDecimal oneTqty=bsMoProgRow.getNumeric("one_t_qty");
                BigDecimal toBotTqty=dsRelRow.getNumeric("to_bot_t_qty");
                p.setObject("one_t_qty", NumberUtils.add(oneTqty, toBotTqty));
                p.setObject("old_one_t_qty", bsMoProgRow.getObject("one_t_qty"));
            }
        }else if(StringUtils.equals(twoCmpFlag,"y")){
            if(StringUtils.equals(topCmpFlag,"y")){
                BigDecimal twoTqty=bsMoProgRow.getNumeric("two_t_qty");
                BigDecimal toTopTqty=dsRelRow.getNumeric("to_top_t_qty");
                p.setObject("two_t_qty", NumberUtils.add(twoTqty, toTopTqty));
                p.setObject("old_two_t_qty", bsMoProgRow.getObject("two_t_qty"));
            }else{
                BigDecimal twoTqty=bsMoProgRow.getNumeric("two_t_qty");
                BigDecimal toBotTqty=dsRelRow.getNumeric("to_bot_t_qty");
                p.setObject("two_t_qty", NumberUtils.add(twoTqty, toBotTqty));
                p.setObject("old_two_t_qty", bsMoProgRow.getObject("two_t_qty"));
            }
        }

        BigDecimal tQty=bsMoProgRow.getNumeric("t_qty");
        BigDecimal topTqty=bsMoProgRow.getNumeric("top_t_qty");
        BigDecimal botTqty=bsMoProgRow.getNumeric("bot_t_qty");
        BigDecimal toTqty=dsRelRow.getNumeric("to_t_qty");
        BigDecimal toTopTqty=dsRelRow.getNumeric("to_top_t_qty");
        BigDecimal toBotTqty=dsRelRow.getNumeric("to_bot_t_qty");

        int tQtyType=bsMoSmtRow.getInt("t_qty_type");

        // t_qty becomes current plus carried total, except for t_qty_type 3, where it is set to
        // zero. Top and bottom counts are always summed.
        BigDecimal tmpTqty=NumberUtils.add(tQty, toTqty);
        if(tQtyType==3) {
            tmpTqty=BigDecimal.ZERO;
        }
        p.setObject("t_qty", tmpTqty);
        p.setObject("top_t_qty", NumberUtils.add(topTqty, toTopTqty));
        p.setObject("bot_t_qty", NumberUtils.add(botTqty, toBotTqty));

        p.setObject("old_t_qty", bsMoProgRow.getObject("t_qty"));
        p.setObject("old_top_t_qty", bsMoProgRow.getObject("top_t_qty"));
        p.setObject("old_bot_t_qty", bsMoProgRow.getObject("bot_t_qty"));

        p.setObject("old_org_code", bsMoProgRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoProgRow.getObject("mo_code"));
        p.setObject("old_seq", bsMoProgRow.getObject("seq"));

        // One update of the progress row identified by org, order and seq. It also holds one_t_qty
        // or two_t_qty when a cmp flag was "y".
        masterDaoHelper.updateTable("bs_mo_prog",p);
    }

    private void updateBsMoProgWp(DataTable bsMoProgTable) {
        List<DataRow> rowList=new ArrayList<>();
        // Each open work position row gets wp_stat 2 with the user and a server time fetched for
        // that row. The old_ values match each row's current state.
        bsMoProgTable.forEach(x ->{
            DataRow p=DataRowImpl.create();
            p.setObject("wp_stat",2);
            p.setObject("tb_date",masterDaoHelper.getServerDateTime());
            p.setObject("tb_user",requestHelper.getUser().getUserCode());
            p.setObject("old_org_code",x.getObject("org_code"));
            p.setObject("old_mo_code",x.getObject("mo_code"));
            p.setObject("old_seq",x.getObject("seq"));
            p.setObject("old_wp_stat",x.getObject("wp_stat"));
            p.setObject("old_tb_date",x.getObject("tb_date"));
            p.setObject("old_tb_user",x.getObject("tb_user"));
            rowList.add(p);
        });

        masterDaoHelper.updateTable("bs_mo_prog_wp",rowList);
    }

    private void insertMesMoEam(String orgCode, String plCode, String moCode
                                , List<DataRow> devWpCodeRowList) {
        List<DataRow> pRowList=new ArrayList<>();
        // One link row per device, each with a new moeam_inc from the sequence, owned by the order
        // and linked at server time. Every usage counter starts at zero.
        devWpCodeRowList.forEach(x ->{
            DataRow p=DataRowImpl.create();
            p.setObject("moeam_inc",masterDaoHelper.getSequenceValue("moeam_inc"));
            p.setObject("org_code",orgCode);
            p.setObject("mo_code",moCode);
            p.setObject("pl_code",plCode);
            p.setObject("eam_code",x.getObject("dev_code"));
            p.setObject("eam_src", 1);//	设备
            p.setObject("is_rel_mo","y");
            p.setObject("rel_by",requestHelper.getUser().getUserCode());
            p.setObject("rel_date",masterDaoHelper.getServerDateTime());
            p.setObject("wp_code",x.getObject("wp_code"));
            p.setObject("is_tail_cmp","n");
            p.setObject("this_used_times",BigDecimal.ZERO);
            p.setObject("tot_used_times",BigDecimal.ZERO);
            p.setObject("uk_used_times", BigDecimal.ZERO);
            p.setObject("first_panel_qty", BigDecimal.ZERO);
            p.setObject("last_panel_qty", BigDecimal.ZERO);
            p.setObject("eam_is_main", "y");
            // These two flags start unset. sendResetOrder later sets is_set_zero to "y" and
            // iot_flag_stat to 1 once a clear command is sent.
            p.setObject("is_set_zero", "n");
            p.setObject("iot_flag_stat", 0);

            pRowList.add(p);
        });

        masterDaoHelper.insertTable("mes_mo_eam",pRowList);
    }

    private void updateBsDev(String orgCode, String plCode
            , List<DataRow> devWpCodeRowList) {
        //获取设备的当前状态
        Set<String> devCodeSet=devWpCodeRowList.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());
        List<DataRow> bsDevRowList=getBsDevBatch(orgCode,new ArrayList<>(devCodeSet));
        List<DataRow> pRowList=new ArrayList<>();
        bsDevRowList.forEach(x -> {
            DataRow p=DataRowImpl.create();
            // Every device is moved to this line. Only devices at dev_stat 2 also change status,
            // to 1, and only those carry old_dev_stat as a condition.
            p.setObject("pl_code",plCode);

            int oldDevStat=x.getInt("dev_stat");
            //设备状态为2时改为1
            if(2==oldDevStat) {
                p.setObject("dev_stat",1);
                p.setObject("old_dev_stat",x.getObject("dev_stat"));
            }

            p.setObject("old_org_code",x.getObject("org_code"));
            p.setObject("old_dev_code",x.getObject("dev_code"));
            p.setObject("old_pl_code",x.getObject("pl_code"));

            pRowList.add(p);
        });

        masterDaoHelper.updateTable("bs_dev",pRowList);
    }

    private void deleteDsDevTfIfExists(String orgCode, String plCode, String moCode) {

        //获取线别下其他工单未完成的设备换线数据
        DataRow p=DataRowImpl.create();

        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        p.setObject("mo_code",moCode);
        // Pending (dev_tf_stat 1) device changes on this line that target other orders.
        String sql="select dev_tf_id ,org_code ,pl_code ,mo_code ,prod_code ,dev_code ,mo_code_t ,dev_tf_stat , \n" +
                " tb_date ,tb_user ,tf_date ,tf_user ,tf_code \n" +
                " from smt_dev_tf \n" +
                " where org_code=:org_code and pl_code=:pl_code \n" +
                " and dev_tf_stat=1 and mo_code_t<>:mo_code order by tf_date \n";
        DataTable tmpTable=masterDaoHelper.select(sql,p);
        if(tmpTable.isNotEmpty()){

            DataRow delP=DataRowImpl.create();
            tmpTable.forEach(x -> {
                //删除设备换线数据
                delP.clear();
                delP.setObject("old_dev_tf_id",x.getObject("dev_tf_id"));
                masterDaoHelper.deleteTable("smt_dev_tf",delP);
                insertBsDocLog(x);
            });
        }
    }

    private void insertBsDocLog(DataRow smtDevTfRow) {
        String orgCode=smtDevTfRow.getString("org_code");
        String moCode=smtDevTfRow.getString("mo_code");
        String devCode=smtDevTfRow.getString("dev_code");
        //记录单据变更日志
        BsLogDto logDto=new BsLogDto();

        // Log event EVT_MES00042 is recorded against the change's own source order, not the order
        // being loaded. The remark names the device.
        DataRow body=logDto.getBody();
        body.setObject("org_code",orgCode);
        body.setObject("evt_code", "EVT_MES00042");
        body.setObject("doc_code",moCode);
        body.setObject("doc_src_type",3);

        body.setObject("remark",messageHelper.getAsFormat("smt.msg.0877",new Object[]{devCode}));
        DataRow smtDevTfData=logDto.add("smt_dev_tf");
        smtDevTfData.setObject("old_pl_code",smtDevTfRow.getObject("pl_code"));
        smtDevTfData.setObject("old_prod_code",smtDevTfRow.getObject("prod_code"));
        smtDevTfData.setObject("old_mo_code_t",smtDevTfRow.getObject("mo_code_t"));
        smtDevTfData.setObject("old_dev_tf_stat",smtDevTfRow.getObject("dev_tf_stat"));
        smtDevTfData.setObject("old_tf_user",smtDevTfRow.getObject("tf_user"));
        smtDevTfData.setObject("old_tf_date",smtDevTfRow.getObject("tf_date"));
        smtDevTfData.setObject("old_tf_code",smtDevTfRow.getObject("tf_code"));

        // The new values are all null because the row was deleted. Only the old_ values describe
        // it.
        smtDevTfData.setNull(new String[]{ "pl_code","prod_code","mo_code_t","dev_tf_stat","tf_user","tf_date","tf_code"});

        bsService.insertBsDocLog(logDto);
    }

    private void updateSmtDevTf(String orgCode, String plCode, String moCode) {
        //将线别下的设备换线数据更新为取消状态
        String sql="update smt_dev_tf set \n" +
                " dev_tf_stat =3 , remark=:mo_code \n" +
                " where org_code =:org_code \n" +
                " and pl_code =:pl_code \n" +
                " and dev_tf_stat <>3 ";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        p.setObject("pl_code",plCode);
        masterDaoHelper.update(sql,p);
    }

    private void insertBsDocLog(String orgCode, String moCode, DataRow updateBsMoParam, DataRow updateOrInsertBsMoProgParam) {
        //bs_mo_prog.is_insert
        String isInsert=updateOrInsertBsMoProgParam.getString("is_insert");

        BsLogDto logDto=new BsLogDto();

        DataRow body=logDto.getBody();
        body.setObject("org_code",orgCode);
        body.setObject("evt_code", "EVT_MES00013");
        body.setObject("doc_code",moCode);
        body.setObject("doc_src_type",3);

        //更新bs_mo的状态
        logDto.add("bs_mo")
                .addAll(updateBsMoParam,new String[]{"old_mo_stat","mo_stat"});

        // From bs_mo_prog only the load time and user are logged, with their old values, which are
        // null for an inserted row.
        DataRow bsMoProgDataRow=logDto.add("bs_mo_prog").addAll(updateOrInsertBsMoProgParam
                                            ,new String[]{"old_tb_date", "tb_date", "old_tb_user","tb_user"});

        if(StringUtils.equals(isInsert, "y")){
            bsMoProgDataRow.setObject("std_cy",updateOrInsertBsMoProgParam.getObject("std_cy"));
        }

        bsService.insertBsDocLog(logDto);
    }

    private DataRow getMoLastTfRow(String orgCode,String moCode) {
        // Latest finished (tf_stat 2) order transfer targeting this order, created from 180 days
        // back to one day ahead, with its transfer code and tool transfer type.
        String sql="select tf_code ,org_code ,mo_code ,prod_code ,pl_code ,mtrl_tf_type ,tf_mo_stat , \n"+
            " mo_code_t ,prod_code_t ,pl_code_t ,tf_stat ,mtool_tf_type \n"
            +" from bs_mo_tf \n"
            +" where org_code=:org_code and mo_code_t =:mo_code \n"
            +" and tf_stat =2 \n"
            +" and created_date between :created_date1 and :created_date2 \n"
            +" order by created_date desc \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        DataRow dsSrcMoRow=masterDaoHelper.selectOne(sql,p);

        return dsSrcMoRow;
    }

    private List<DataRow> getBsDevBatch(String orgCode,List<String>devCodeList){
        List<DataRow> resultList=new ArrayList<>();

        // Reads org, device, line and status for a list of device codes through an in-list
        // parameter. An empty input list runs no query and returns an empty list.
        String sql="select org_code,dev_code, pl_code ,dev_stat from bs_dev \n"
                +" where org_code =:org_code \n"
                + " and dev_code in (:dev_code_list)";

        int segIndex=0;
        List<String> tmpList=new ArrayList<>();
        for(int i=0;i<devCodeList.size();i++){
            tmpList.add(devCodeList.get(i));
            if(segIndex>=500 || i>=devCodeList.size()-1){
                DataRow p=DataRowImpl.create();
                p.setObject("org_code",orgCode);
                p.setObject("dev_code_list",tmpList);

                DataTable tmpTable=masterDaoHelper.select(sql,p);
                if(tmpTable.isNotEmpty()){
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex=0;
            }
        }
        return resultList;
    }

    
    private List<DataRow> getBsMoMtrllocUnVmDevRowList(String orgCode, String moCode) {
        List<DataRow> resultList=new ArrayList<>();
        // One row per real device used in the order's material locations. Null and '-' device
        // codes and virtual devices are left out, and max() picks one wp_code per device.
        String sql="select a.dev_code ,max(a.wp_code) wp_code \n"
                + " from bs_mo_mtrlloc a \n"
                + " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
                + " inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
                + " where a.org_code=:org_code \n"
                + " and a.mo_code =:mo_code \n"
                + " and a.dev_code is not null \n"
                + " and a.dev_code <> '-' \n"
                + " and c.is_vm_dev ='n' \n"
                + " group by a.dev_code \n";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);

        DataTable tmpTable=masterDaoHelper.select(sql,p);
        if(tmpTable.isNotEmpty()) {
            resultList.addAll(tmpTable.getRows());
        }
        return resultList;

    }

    private DataRow insertBsMoProg(String plCode, DataRow bsMoRow, DataRow bsMoSmtRow, DataRow maxSeqMoProgRow) {
        String orgCode=bsMoRow.getString("org_code");
        String prodCode=bsMoRow.getString("prod_code");
        int bomSide=bsMoSmtRow.getInt("bom_side");
        String phaseCode=bsMoRow.getString("phase_code");
        // Uses the passed tb_date when present, else server time. tb_date is null when no finished
        // device change exists.
        Date tbDate=maxSeqMoProgRow.existsAndNotEmpty("tb_date")
                        ? maxSeqMoProgRow.getDate("tb_date")
                        : masterDaoHelper.getServerDateTime();
        DataRow p=DataRowImpl.create();
        p.setObject("aorg_code",orgCode);
        p.setObject("aprod_code",prodCode);
        p.setObject("apl_code",plCode);
        p.setObject("abom_side",bomSide);
        p.setObject("aphase_code",phaseCode);
        // Standard cycle time is looked up by org, product, line, BOM side and phase. With no
        // result, the std_cy of the highest-seq row (0 for a synthetic row) is reused.
        DataTable stdCyResultTable=bsService.bsGetStdCyDataSet(p);
        BigDecimal stdCy=null;
        if(stdCyResultTable.isNotEmpty()){
            stdCy=stdCyResultTable.get(0).getNumeric("std_cy");
        }else{
            //使用最大序号进程记录的std_cy
            stdCy=maxSeqMoProgRow.getNumeric("std_cy");
        }

        p.clear();
        //工单进程的序号+1
        p.addAll(bsMoRow,new String[]{"org_code","mo_code"});

        // seq is one higher than the highest existing seq. pl_code comes from that row, not from
        // the line passed in, except for a synthetic row.
        p.setObject("seq", NumberUtils.add(maxSeqMoProgRow.getNumeric("seq"), 1));
        p.setObject("pl_code",maxSeqMoProgRow.getObject("pl_code"));
        p.setObject("tb_date", tbDate);
        p.setObject("tb_user",requestHelper.getUser().getUserCode());
        p.setObject("std_cy", stdCy);
        // The new progress row starts with every output, side, scrap and od_ count at zero, and
        // doWithMoRel may then add carried counts.
        p.setObject("t_qty", BigDecimal.ZERO);
        p.setObject("top_t_qty", BigDecimal.ZERO);
        p.setObject("bot_t_qty", BigDecimal.ZERO);
        p.setObject("one_t_qty", BigDecimal.ZERO);
        p.setObject("two_t_qty", BigDecimal.ZERO);
        p.setObject("scrap_qty", BigDecimal.ZERO);
        p.setObject("od_t_qty", BigDecimal.ZERO);
        p.setObject("od_top_t_qty", BigDecimal.ZERO);
        p.setObject("od_bot_t_qty", BigDecimal.ZERO);
        p.setObject("od_one_t_qty", BigDecimal.ZERO);
        p.setObject("od_two_t_qty", BigDecimal.ZERO);

        masterDaoHelper.insertTable("bs_mo_prog",p);

        return p;
    }

    /**
     * 更新tf_code为空的工单进程的上料人和上料时间
     * @param tbDate
     * @param emptyTfCodeRowList
     * @return
     */
    private DataRow updateBsMoProg(Date tbDate, List<DataRow> emptyTfCodeRowList) {

        DataRow updateParams=DataRowImpl.create();
        List<DataRow> pList=new ArrayList<>();
        emptyTfCodeRowList.forEach(x -> {
            DataRow p=DataRowImpl.create();

            // All rows get the same user and load time, with tbDate preferred over server time.
            p.setObject("tb_user",requestHelper.getUser().getUserCode());
            if (null != tbDate) {
                p.setObject("tb_date",tbDate);
            }else{
                p.setObject("tb_date",masterDaoHelper.getServerDateTime());
            }
            p.setObject("old_org_code",x.getObject("org_code"));
            p.setObject("old_mo_code",x.getObject("mo_code"));
            p.setObject("old_seq",x.getObject("seq"));
            p.setObject("old_tb_user",x.getObject("tb_user"));
            p.setObject("old_tb_date",x.getObject("tb_date"));

            pList.add(p);

            // updateParams is overwritten row by row, so it ends with the last row's values. In
            // seq-descending order that is the lowest-seq row without a tf_code.
            updateParams.addAll(p);
        });

        masterDaoHelper.updateTable("bs_mo_prog",pList);

        return updateParams;
    }

    private DataTable getBsMoProgWpWithUnTf(String orgCode, String moCode) {
        // Work position progress rows that are not cancelled, at wp_stat 1 or 5, and have no
        // tf_code.
        String sql="select org_code ,mo_code ,seq ,wp_stat ,tb_date ,tb_user  \n" +
                " from bs_mo_prog_wp bmpw \n" +
                " where org_code=:org_code \n" +
                " and mo_code =:mo_code \n" +
                " and is_cancel ='n' \n" +
                " and wp_stat in (1,5) \n" +
                " and tf_code is null ";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return masterDaoHelper.select(sql,p);
    }

    private DataTable getMoProgTable(String orgCode, String moCode) {
        // seq descending order is required: updateOrInsertBsMoProg takes the first row as the
        // highest seq.
        String sql="select global_id ,org_code ,mo_code ,seq ,tf_code ,pl_code ,tb_date ,tb_user ,std_cy\n"
                    +" from bs_mo_prog \n"
                    +" where org_code =:org_code \n"
                    +" and mo_code =:mo_code \n"
                    +" order by seq desc \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return masterDaoHelper.select(sql,p);
    }

    private DataRow getMoProgRow(String orgCode, String moCode, BigDecimal seq, long checkType ) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        p.setObject("seq",seq);
        // Check type is passed by the caller. save uses 5L.
        return checkHelper.checkData("bs_mo_prog",p,checkType);
    }

    private DataTable isMoConfirmpos(String orgCode, String moCode) {
        // Non-virtual, bind-required first-piece positions (pos_type 1 or 3) whose sub-position
        // scan is not a production scan, with no confirm record that has is_scan_pass "y".
        String sql = "select x.* from ( \n" +
                " select  distinct a.org_code,a.mo_code ,a.dev_code ,a.sub_code  from bs_mo_mtrlloc a \n" +
                " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n" +
                " inner join bs_dev_md_smt d on c.org_code =d.org_code and c.dmd_code =d.dmd_code \n" +
                " inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code and a.sub_code=e.sub_code and a.dev_code=e.dev_code \n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                " and c.is_vm_dev ='n' and d.is_need_bind ='y' \n" +
                " and a.pos_type in (1,3) \n" +
                " and e.is_prod_scan='n' \n" +
                " ) x \n" +
                " where not exists (select 1 from mes_mo_confirmpos y where x.org_code=y.org_code and x.mo_code=y.mo_code and x.dev_code=y.dev_code and x.sub_code=y.sub_code and y.is_scan_pass ='y') \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);

        return masterDaoHelper.select(sql, p);
    }

    private DataTable invokeWmsGetMpMnMtrlDtTableForThird(String orgCode, String plCode, String moCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        p.setObject("mo_code",moCode);

        // Shortage details come from WMS. validate treats any returned row as a shortage.
        return wmsMoMpForSmtFirstByLpnService.getMpMnMtrlDtTableForThird(p);
    }

    /**
     * 判断工单是否有原料条码没有绑定
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMnCodetInBsMnLpn(String orgCode, String moCode) {
        // Barcodes with lpn_mp_stat 6 whose target order (mn_code_t) is this order.
        String sql="select lpn_id ,lpn ,mtrl_code \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code_t =:mo_code \n" +
                " and lpn_mp_stat =6";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return masterDaoHelper.select(sql,p);
    }

    private DataTable getUnCheckQtyData(String orgCode, String moCode) {
        // Barcodes of this order (mn_code, not the target order) with lpn_out_stat 1 that need
        // counting but were not counted online.
        String sql="select mn_inc ,lpn_id ,lpn ,lpn_mp_stat \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code \n" +
                " and lpn_out_stat=:lpn_out_stat \n" +
                " and is_check_qty =:is_check_qty \n" +
                " and is_online_check =:is_online_check \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        p.setObject("lpn_out_stat",1);
        p.setObject("is_check_qty","y");
        p.setObject("is_online_check","n");
        return masterDaoHelper.select(sql,p);
    }

    private boolean smtMoRelHasAppointData(String orgCode, String moCode) {
        String sql="select org_code,mo_code \n"
                    +" from smt_mo_rel \n"
                    +" where org_code=:org_code \n"
                    +" and mo_code=:mo_code ";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        // True when the order has any smt_mo_rel row. validate uses this to skip the material
        // checks.
        return masterDaoHelper.hasData(sql,p);
    }
    private DataTable getMoCodetInBsMoTf(String orgCode, String moCode, Integer tfStat) {

        DataRow p=DataRowImpl.create();
        // A null tfStat leaves the status filter out and returns transfers in any state. Newest
        // first.
        StringBuilder sql=new StringBuilder("select org_code,mo_code  \n"
                +"from bs_mo_tf \n"
                +"where org_code=:org_code \n"
                +"and mo_code_t =:mo_code \n");
        if (null!=tfStat){
            sql.append(" and tf_stat =:tf_stat \n");
            p.setObject("tf_stat",tfStat);
        }
        sql.append(" order by created_date desc ");

        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);

        return masterDaoHelper.select(sql.toString(),p);

    }

    private DataTable getAllMoWithSameWplanCode(String orgCode, String wplanCode,String phaseCode) {
        // All orders of the plan in the same phase, including the one being validated.
        String sql="select a.mo_code,a.mo_stat ,b.bom_side  from bs_mo a \n" +
                " inner join bs_mo_smt b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.wplan_code =:wplan_code \n" +
                " and a.phase_code =:phase_code ";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("wplan_code",wplanCode);
        p.setObject("phase_code", phaseCode);
        return masterDaoHelper.select(sql,p);
    }

    private DataTable isInUnProdTime(String orgCode, String plCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        // Calendar entries for the line from server time to three minutes later.
        p.setObject("obj_type", 2);
        p.setObject("obj_code",plCode);
        p.setObject("b_ofdate",masterDaoHelper.getServerDateTime());
        p.setObject("e_ofdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
        return bsService.bsGetObjCalDataSet(p);
    }

    private DataTable getPlConditionalMoTable(String orgCode, String plCode) {
        //查询线别下状态为1,2,3,5且阶别类型为2的工单

        String sql="select a.mo_code ,a.mo_stat ,a.is_cancel ,a.include_pos ,c.phase_type ,b.pbdate,b.pedate ,d.cust_name  \n" +
                " from bs_mo a \n" +
                " inner join bs_mo_sched b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
                " inner join bs_phase c on a.org_code =c.org_code and a.phase_code =c.phase_code \n" +
                " left join bs_cust d on a.cust_code =d.cust_code \n" +
                " where a.org_code =:org_code \n" +
                " and b.pl_code =:pl_code \n" +
                " and a.mo_stat in(1,2,3,5) \n" +
                " and c.phase_type =2";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        return masterDaoHelper.select(sql,p);
    }

    private DataRow getBsPlRow(String orgCode, String plCode,boolean checkUserPlPower) {
        DataRow p =DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        // With true, check type 4101L is used, which the code's comment describes as checking the
        // user's link to the line. Otherwise 5L is used.
        if(checkUserPlPower){
            //校验该用户是否跟该线别有关联关系
            return checkHelper.checkData("bs_pl"
                                        , p,4101L);
        }

        return checkHelper.checkData("bs_pl", p, 5L);
    }

    private DataRow getBsMoSchedRow(String orgCode, String moCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return checkHelper.checkData("bs_mo_sched",p,5L);
    }

    private DataRow getBsMoRow(String orgCode, String moCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return checkHelper.checkData("bs_mo", p, 5L);
    }

    private DataRow getBsMoSmtRow(String orgCode, String moCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return checkHelper.checkData("bs_mo_smt", p, 5L);
    }

    private DataRow getBsPhaseRow(String orgCode, String phaseCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("phase_code",phaseCode);
        return checkHelper.checkData("bs_phase", p, 5L);
    }

    private DataRow getLastMoProg(String orgCode, String moCode) {

        // Progress row with the highest seq for the order. validate treats a null result as no
        // rework state.
        String sql = "select \n" +
                " org_code ,mo_code ,seq ,pl_code ,t_qty ,top_t_qty ,bot_t_qty ,one_t_qty ,two_t_qty ,\n" +
                " scrap_qty ,tb_date ,tb_user ,ld_edate ,ld_dpart ,tse_date ,tse_user ,tf_date ,tf_user ,tf_code ,\n" +
                " fw_bdate ,fw_edate ,lw_bdate ,lw_edate ,std_cy ,od_t_qty ,od_top_t_qty ,od_bot_t_qty ,od_one_t_qty ,od_two_t_qty ,\n" +
                " pspl_fst_rs ,moprewk_stat \n" +
                " from bs_mo_prog \n" +
                " where org_code =:org_code \n" +
                " and mo_code =:mo_code \n" +
                " and seq=( \n" +
                " select max(seq) from bs_mo_prog where org_code =:org_code and mo_code =:mo_code \n" +
                " )";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return masterDaoHelper.selectOne(sql, p);
    }

    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mtrl_code",mtrlCode);
        return checkHelper.checkData("bs_mtrl",p,5L);
    }

    private DataRow getBsWplanRow(String orgCode, String wplanCode,long paramCheckType) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("wplan_code",wplanCode);
        return checkHelper.checkData("bs_wplan",p,paramCheckType);
    }

    private int getBsp152(String orgCode) {
        // Organization parameter bsp152 that controls the calendar check in validate.
        return bsOrgPrmService.getInt(orgCode, "bsp152", true);
    }

    private int getMesp0023(String orgCode, String phaseCode){
        // Defaults to 0 when the phase does not set it, and 0 turns the unbound barcode check off.
        int mesp0023 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0023", 0);
        return mesp0023;
    }
    private int getMesp0022(String orgCode,String phaseCode) {
        // Defaults to 0 when not set, and 0 turns the shortage check off.
        int mesp0022 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0022", 0);
        return mesp0022;
    }
    private String getMesp0010(String orgCode,String phaseCode){
        String mesp0010 = bsPhasePrmService.getString(orgCode,phaseCode,"mesp0010",false);
        return mesp0010;
    }

    private DataTable getBsMnLpnWithStayChangeByLpn(String orgCode,String moCode,List<Integer>mgTypeList){

        // Barcodes of material group types in the list, waiting to move to this order (lpn_mp_stat
        // 6, not needing a count), issued from 180 days back to one day ahead. mn_code is aliased
        // as mo_code so the rows can go straight to the batch transfer services.
        String sql="select a.mn_inc, a.org_code, a.mn_code mo_code, a.mtrl_code, \n" +
                " a.lpn_id ,a.lpn,a.main_code ,a.remain_qty qty, \n"+
                " a.pl_code_t ,a.mn_code_t mo_code_t,a.wp_code_t ,a.dev_code_t ,a.sub_code_t , \n" +
                " a.pos_code_t ,a.is_wrqueue ,\n" +
                " a.feeder_code ,a.wu_code_t ,a.is_rcv ,a.rcv_by ,a.rcv_date ,a.is_out_qc \n" +
                " from bs_mn_lpn a \n" +
                " inner join bs_mtrl b \n" +
                " on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " where a.org_code=:org_code \n" +
                " and a.mn_code_t=:mn_code_t \n" +
                " and a.lpn_mp_stat=:lpn_mp_stat \n" +
                " and a.is_check_qty=:is_check_qty \n" +
                " and b.mg_type in (:mg_type_list) \n" +
                " and a.mn_out_date between :date1 and :date2 ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mn_code_t", moCode);
        p.setObject("lpn_mp_stat", 6);
        p.setObject("mg_type_list",mgTypeList);
        p.setObject("is_check_qty","n");
        p.setObject("date1",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    private DataTable getMesMoEamAsDsMtool(String orgCode, DataRow dsSrcMoRow) {
        // Same tool query as the one inside invokeBatchTranMtrlQd, with the transfer code and tool
        // transfer type taken from the given transfer row.
        String sql="select a.eam_code,c.mmd_type ,max(a.moeam_inc) max_moeam_inc \n"
                +" from mes_mo_eam a \n"
                +" inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n"
                +" inner join bs_mtool_md c on a.org_code =c.org_code and b.mmd_code =c.mmd_code and c.mmd_type in (2,3) \n"
                +" where a.org_code =:org_code and a.tf_code =:tf_code \n"
                +" and a.eam_src =2 and a.is_rel_mo ='n' and b.mtool_stat =0 \n"
                +" and :mtool_tf_type in (2,3) \n"
                +" group by a.eam_code,c.mmd_type \n"
                +" order by c.mmd_type \n";

        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("tf_code",dsSrcMoRow.getObject("tf_code"));
        p.setObject("mtool_tf_type",dsSrcMoRow.getObject("mtool_tf_type"));

        return masterDaoHelper.select(sql,p);
    }

    private void handExc(String orgCode, String moCode, String devCode) {
        // Open (exce_hand_stat 0) exceptions with code exce_005 or exce_060 for this order and
        // device. Each one is passed to the exception service to be handled.
        String sql="select exce_hand_inc ,org_code ,doc_code mo_code \n"
                    +" from bs_exce_handle \n"
                    +" where org_code =:org_code and doc_code =:mo_code and dev_code=:dev_code\n"
                    +" and exce_code in(:exce_code_list) \n"
                    +" and exce_hand_stat =0 \n";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        p.setObject("dev_code",devCode);
        List<String>exceCodeList=new ArrayList<>();
        exceCodeList.add("exce_005");
        exceCodeList.add("exce_060");
        p.setObject("exce_code_list",exceCodeList);

        DataTable tmpTable=masterDaoHelper.select(sql,p);
        if(tmpTable.isNotEmpty()) {
            tmpTable.forEach(x -> {
                // 调用异常处理服务处理异常
                bsIboxManageService.handExc(x);
            });
        }
    }

    private boolean existsSmtSubqtyTypeInBsMoTpwp(String orgCode, String moCode) {
        // True when the order has a bs_mo_tpwp row with smt_subqty_type 1 or 2. A true result
        // stops the clear alarm from being raised.
        String sql="select 1 from \n"
                    +"bs_mo_tpwp \n"
                    +"where org_code =:org_code and mo_code =:mo_code \n"
                    +"and smt_subqty_type in (1,2)\n";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return masterDaoHelper.hasData(sql,p);
    }

    private void addClearExceHandle(String orgCode,String plCode,String moCode,String devCode,String mesp0010Val){
        DataRow p = DataRowImpl.create();
        // The alarm is an open exce_005 record with a new sequence id, stored against the order,
        // line and device, with mesp0010 as its work position.
        boolean isExistsBsMoTpwpData = this.existsSmtSubqtyTypeInBsMoTpwp(orgCode, moCode);
        if(!isExistsBsMoTpwpData){
            // bs_exce_handle
            p.setObject("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
            p.setObject("org_code", orgCode);
            p.setObject("doc_code", moCode);
            p.setObject("exce_code", "exce_005");
            p.setObject("wp_code", mesp0010Val);
            p.setObject("pl_code", plCode);
            p.setObject("dev_code", devCode);
            p.setObject("exce_hand_stat", 0);
            p.setObject("exce_src", 0);

            //调用标准的添加方法
            bsIboxManageService.addExc(p);
        }

    }


    private void updateMesMoEam(DataRow mesMoEamRow) {
        DataRow p = DataRowImpl.create();
        // Flags the equipment link as cleared at server time with iot_flag_stat 1, matched on its
        // moeam_inc and current flag values.
        p.setObject("is_set_zero","y");
        p.setObject("set_zero_rqdate",masterDaoHelper.getServerDateTime());
        p.setObject("iot_flag_stat",1);
        p.setObject("old_moeam_inc",mesMoEamRow.getObject("moeam_inc"));
        p.setObject("old_is_set_zero",mesMoEamRow.getObject("is_set_zero"));
        p.setObject("old_set_zero_rqdate",mesMoEamRow.getObject("set_zero_rqdate"));
        p.setObject("old_iot_flag_stat",mesMoEamRow.getObject("iot_flag_stat"));
        masterDaoHelper.updateTable("mes_mo_eam",p);
    }

    private DataRow getBsPlSmt(String orgCode, String plCode) {
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        // Check type 0L is used, and validate handles a null row by keeping the location source at
        // 0.
        DataRow resultRow=checkHelper.checkData("bs_pl_smt",p, 0L);
        return resultRow;
    }

    private boolean isSmtSysplSendClear(String orgCode,String plCode){
        boolean needToSend=true;
        String sql="select pl_code ,is_send_clear from smt_syspl \n"
                    +" where org_code=:org_code and pl_code=:pl_code \n";
        DataRow p=DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("pl_code",plCode);
        DataTable table=masterDaoHelper.select(sql,p);
        // A row with an empty is_send_clear or with "n" turns sending off. For example, rows "y"
        // and "n" give false, and no rows at all give true.
        Predicate<DataRow> sendClearPredicate=x -> x.notExistsOrIsEmpty("is_send_clear")
                                    || x.existsAndNotEmpty("is_send_clear")
                                        && "n".equals(x.getString("is_send_clear"));
        if(table.isNotEmpty()){
            boolean match=table.stream().anyMatch(sendClearPredicate);
            if(match){
                needToSend=false;
            }
        }
        return needToSend;
    }

}
