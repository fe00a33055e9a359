/*
 * Carries an SMT manufacturing order through a transfer. validate checks the entered completion
 * counts against the order plan and optional material-shortage rules without writing tables. save
 * is the main entry: it updates the order status, completes or adds a bs_mo_prog batch, reconciles
 * loaded reels, moves reel data into bs_mo_tf_mtrl, reschedules or closes the order and queues
 * stock entries. save needs an open bs_mo_tf row (tf_stat 1), creates one through insertBsMoTf
 * when getMoPreTranDataRow finds none, and leaves it at tf_stat 2. Data moves between steps in
 * DataRow maps, above all params and the tb_result reel table from SmtPreTranService; stage
 * parameters read through BsPhasePrmService select most branches.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import java.math.RoundingMode;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.util.CollectionUtils;
import java.util.Arrays;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.Set;
import java.util.Iterator;

/**
 * Keeps no per-request data in fields. Every method works from DataRow arguments and from the
 * database reached through masterDaoHelper, which is inherited from BaseService together with
 * checkHelper, messageHelper, requestHelper and uuidHelper. The injected services below are only
 * called.
 */
public class SmtIntelligenceTranService extends BaseService {

    /**
     * Written to only through the private debug helper at the end of the class, which checks
     * isDebugEnabled first. Arguments such as CoreUtils.objectToJson(...) in debug calls are still
     * evaluated by the caller before that check.
     */
    private Logger logger = LoggerFactory.getLogger(SmtIntelligenceTranService.class);

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private SmtPreTranService smtPreTranService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     * Supplies the custom hooks that checkHelper.checkCustomInterfaceCall runs: one at the very
     * start of validate, one in save right after its required keys are checked, and one as the
     * last step of save.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Finds the open transfer document (bs_mo_tf with tf_stat 1) for the order, or null when there
     * is none. save inserts one when this returns null and sets it to tf_stat 2 at the end, so
     * after a finished save this returns null until a new document is opened.
     */
    public DataRow getMoPreTranDataRow(DataRow params){
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // Sorted newest first, so if several open rows exist the one with the latest created_date
        // is the candidate returned. The created_date bounds limit the scan to a window around the
        // server time.
        String sql = "select \n" +
                " tf_code ,org_code ,mo_code ,prod_code ,pl_code ,mtrl_tf_type ,tf_mo_stat ," +
                "is_rx_bind_k ,is_rx_bind_c ,mo_code_t ,\n" +
                " prod_code_t ,pl_code_t ,tf_stat ,btf_user ,btf_date ,tf_user ," +
                "tf_date ,mtool_tf_type ,post_tf_type from bs_mo_tf \n" +
                " where org_code =:org_code \n" +
                " and mo_code =:mo_code \n" +
                " and tf_stat=1\n" +
                " and created_date between :created_date1 and :created_date2 \n" +
                " order by created_date desc \n";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Lower bound is CoreUtils.beforeOfDay(server time, 180) and upper bound afterOfDay(server
        // time, 1); matching rows outside this window are not found.
        p.setDate("created_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        p.setDate("created_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        return this.masterDaoHelper.selectOne(sql, p);
    }

    /** 获取工单在进度表的累计数
     * @param params
     *  org_code
     *  mo_code
     * @return
     *  org_code
     *  mo_code
     *  p_qty     计划数
     *  t_qtys    累计数
     *  scrap_qtys  累计废料数
     *  top_t_qtys  累计正面数
     *  bot_t_qtys  累计反面数
     *  this_t_qty  本次期完成数
     *  this_top_t_qty  本次期正面完成数
     *  this_bot_t_qty  本次期反面完成数
     *  this_scrap_qty  本次期废料数
     */
    public DataRow getMoAccumData(DataRow params){
        // Splits the order's bs_mo_prog rows in two. Rows already tied to a transfer (tf_code set
        // and not '-') give the *_qtys totals. Rows whose tf_code is null or '-' give the this_*
        // figures of the pending batch that is not yet transferred. p_qty comes from bs_mo.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // The left join keeps the order row even when it has no progress rows. Example: prog rows
        // (T1, t_qty 400), (T2, 300) and (null, 50) give t_qtys 700 and this_t_qty 50; scrap, top
        // and bottom columns split the same way.
        String sql = "select a.org_code ,a.mo_code , \n" +
                " max(a.p_qty) p_qty , \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.t_qty else 0 end) t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.scrap_qty else 0 end) scrap_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.top_t_qty else 0 end) top_t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.bot_t_qty else 0 end) bot_t_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.top_t_qty else 0 end) this_top_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.bot_t_qty else 0 end) this_bot_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrap_qty \n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by a.org_code ,a.mo_code ";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        // Grouped by the same two codes the where clause fixes, so at most one row comes back;
        // checkParams above has already required both codes.
        return this.masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 智能转移校验
     * @param params
     *  org_code
     *  mo_code 工单号
     *  tf_mo_stat
     * @return
     * lack_mtrl_row_list：List<DataRow>   欠料列表
     * bsp001:int       欠料校验控制项
     * mesp0045：int    转移欠料校验控制项
     */
    public DataRow validate(DataRow params){
        // Nothing is written to tables here, but for t_qty_type 4 the derived this_t_qty and
        // this_scrap_qty are put into the caller's params. Limit breaches surface as exceptions
        // from checkQtyUpperAndLowerLimit.
        DataRow returnRow = DataRowImpl.create();

        // The hook runs before checkParams, so it sees params exactly as the caller passed them.
        checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtIntelligenceTranBeforeCheckForApi(params));

        List<DataRow> lackMtrlRowList=null;
        checkHelper.checkParams(params,
            new String[]{"org_code", "mo_code", "tf_mo_stat"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        int tfMoStat = params.getInt("tf_mo_stat");
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // 获取工单信息
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
        String phaseCode = bsMoRow.getString("phase_code");
        BigDecimal thisTopTqty=null;
        BigDecimal thisBotTqty=null;
        String traceOneIsTop=null;
        BigDecimal thisTqty=null;
        BigDecimal thisScrapQty=null;
        BigDecimal thisOneQty= null;
        BigDecimal thisTwoQty= null;

        int tQtyType = bsMoSmtRow.getInt("t_qty_type");
        // 校验必填输入项
        this.checkParamsWithTqtyType(tQtyType, params);

        // Type 4 enters two track counts instead of a total. Their sum becomes this_t_qty and
        // scrap is forced to 0, and both are written back into params so the generic branch below,
        // which rereads them from params, checks and uses them. Example: this_oneqty 30 and
        // this_twoqty 20 give this_t_qty 50.
        if (tQtyType == 4) {
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty);
            thisScrapQty = BigDecimal.ZERO;
            params.setObject("this_t_qty", thisTqty);
            params.setObject("this_scrap_qty", thisScrapQty);
        }
        // 获取上下完成数
        if(this.isTqtyInTarget(tQtyType,2,3)){
            this.checkHelper.checkNumberDataRow(params, "this_top_t_qty",
                    "column.this_top_t_qty", 4096L);
            this.checkHelper.checkNumberDataRow(params, "this_bot_t_qty",
                    "column.this_top_t_qty", 4096L);
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");
            if(tQtyType==3){// 双轨需传入一轨是否为正面
                this.checkHelper.checkParams(params, new String[]{"trace_one_is_top"}, 5L);
                traceOneIsTop = params.getString("trace_one_is_top");
            }
        } else {
            // All other types, including 4, use the total and scrap counts; for type 4 these are
            // the values stored into params just above.
            this.checkHelper.checkNumberDataRow(params, "this_t_qty", 4096L);
            this.checkHelper.checkNumberDataRow(params, "this_scrap_qty", 4096L);
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }

        // The mesp0089 receipt check runs only when the order is being completed (tf_mo_stat 1);
        // other transfer states skip it.
        if (tfMoStat == 1) {
            // 按mesp0089控制项校验工单
            this.tfMoStatMesp0089Control(bsMoRow);
        }

        // 获取办理前工单数量
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Accumulated figures are read before anything is saved, so the entered counts are added
        // on top of the already transferred sums to test the new total against the plan.
        DataRow dsTqtysRow = this.getMoAccumData(p);
        BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");

        // 上下完成数均有时，上下完成数的校验
        BigDecimal tmpTopQtys = null;
        BigDecimal tmpBotQtys = null;
        BigDecimal tmpQtys = null;
        BigDecimal ql = null;
        // Each side is tested on its own: accumulated side total plus this entry, or plus the
        // pending this_* side count from bs_mo_prog when no entry was read. Example: top_t_qtys
        // 900 plus an entry of 120 sends qtys 1020 with atype 1.
        if(this.isTqtyInTarget(tQtyType,2,3)){// 上下完成数的校验
            tmpTopQtys = dsTqtysRow.getNumeric("top_t_qtys");
            if (null != thisTopTqty) {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, thisTopTqty);
            } else {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, dsTqtysRow.getNumeric("this_top_t_qty"));
            }
            // 校验上面完成数
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            p.setObject("atype", 1);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpTopQtys);
            // atype 1 marks the top side and atype 2 the bottom side. checkQtyUpperAndLowerLimit
            // uses atype only to choose the message text.
            this.checkQtyUpperAndLowerLimit(p);

            tmpBotQtys = dsTqtysRow.getNumeric("bot_t_qtys");
            if (null != thisBotTqty) {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, thisBotTqty);
            } else {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, dsTqtysRow.getNumeric("this_bot_t_qty"));
            }
            // 校验下面完成数
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            p.setObject("atype", 2);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpBotQtys);
            this.checkQtyUpperAndLowerLimit(p);
        } else {// 总完成数的校验
            // Whole-quantity path: ql adds transferred good and scrap quantities to this entry's
            // good and scrap counts. When thisTqty is null, the pending good and scrap sums from
            // bs_mo_prog are used instead of an entry.
            tmpQtys = BigDecimal.ZERO;
            BigDecimal dsTqtysTqtys = dsTqtysRow.getNumeric("t_qtys");
            BigDecimal dsTqtysThisTqty = dsTqtysRow.getNumeric("this_t_qty");
            BigDecimal dsTqtysScrapQtys = dsTqtysRow.getNumeric("scrap_qtys");
            BigDecimal dsTqtysThisScrapqty = dsTqtysRow.getNumeric("this_scrap_qty");
            if (null == thisTqty) {
                ql = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, dsTqtysThisScrapqty);
            } else {
                ql = NumberUtils.add(dsTqtysTqtys, thisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, thisScrapQty);
            }
            // mesp0114 1 counts scrap toward the tested total; any other value tests good quantity
            // only. Example: t_qtys 800, entry 150, scrap_qtys 10 and entry scrap 5 test 965 with
            // 1 and 950 otherwise.
            int mesp0114Val = this.getMesp0114(orgCode, phaseCode);
            if (mesp0114Val == 1) {
                tmpQtys = ql;
            } else {
                if (null == thisTqty) {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                } else {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, thisTqty);
                }
            }
            // 检验总完成数
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            p.setObject("atype", 0);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpQtys);
            // atype 0 selects the generic messages in checkQtyUpperAndLowerLimit.
            this.checkQtyUpperAndLowerLimit(p);
        }
        // bsp001	欠料校验控制项
        int bsp001Val = this.getBsp001(orgCode, phaseCode);
        // mesp0045 移转欠料校验控制项
        int mesp0045Val = this.getMesp0045(orgCode, phaseCode);
        // Shortage analysis runs only on completion (tf_mo_stat 1) with mesp0045 non-zero.
        // Otherwise lack_mtrl_row_list stays null in the returned row.
        if(tfMoStat == 1 && mesp0045Val != 0){
            DataTable summaryTable=null;
            // 欠料校验过滤项
            Predicate<DataRow> predicate = null;
            // 计算数据表
            if(this.isTqtyInTarget(tQtyType,2,3)){
                // When the top and bottom totals are equal, the order is summarised as a whole
                // from that total. When they differ, each side's ratio is weighted by the
                // material's top and bottom dosages.
                if (NumberUtils.equal(tmpTopQtys,tmpBotQtys)) {
                    tmpQtys = tmpTopQtys;
                    summaryTable = this.summaryMtrlDosageWithWhole(tmpQtys,bsp001Val,
                            dsTqtysRow,bsMoRow);
                    // bsGetPcbCanUseTag chooses the filter. Tag 1 reports every material whose
                    // issued quantity mpqtys is below the required tns; any other tag reports only
                    // mtrl_spcl 1 materials that are short.
                    int canUsePcb = this.invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    } else {
                        predicate = x-> x.getInt("mtrl_spcl")==1 && NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    }
                } else {
                    // Side-weighted summary; in this branch both tag values keep every row whose
                    // mpqtys is below tns.
                    summaryTable = this.summaryMtrlDosageWithTopAndBot(tmpTopQtys,tmpBotQtys,
                            bsp001Val,dsTqtysRow,bsMoRow);
                    int canUsePcb = this.invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    } else {
                        predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    }
                }
            } else {
                // Other count types summarise from tmpQtys, the same total that was just
                // limit-checked.
                summaryTable = this.summaryMtrlDosageWithWhole(tmpQtys, bsp001Val ,
                        dsTqtysRow,bsMoRow);
                // Same tag rule as the equal-sides branch: tag 1 checks all materials, other tags
                // only mtrl_spcl 1.
                int canUsePcb = this.invokeBsGetPcbCanUseTag(orgCode, moCode);
                if (canUsePcb == 1) {
                    predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                } else {
                    predicate = x-> x.getInt("mtrl_spcl")==1 && NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                }
            }
            // Keeps the summary rows the predicate accepts, each carrying tns, mpqtys and lack_qty
            // from createSummaryMtrlRow.
            lackMtrlRowList = summaryTable.stream().filter(predicate).collect(Collectors.toList());
        }
        // bsp001 and mesp0045 are returned alongside the list so callers see which control values
        // applied.
        returnRow.setObject("lack_mtrl_row_list", lackMtrlRowList);
        returnRow.setObject("bsp001", bsp001Val);
        returnRow.setObject("mesp0045", mesp0045Val);
        return returnRow;
    }


    /**
     * 调整工单所在线别的计划生成时间
     * @param params
     *  org_code
     *  pl_code     线别代码
     *  is_update
     */
    public void invokeRefreshPlanDateForPl(DataRow params){
        // Only checks the three keys and forwards params unchanged to
        // BsPlSchedMoService.refreshPlanDateForPl.
        this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "is_update"}, 5L);
        this.bsPlSchedMoService.refreshPlanDateForPl(params);
    }

    /**
     * 加锁工单
     *
     * @param params
     */
    @MasterTransactional
    public void updateBsMoTfLock(DataRow params){
        // Sets bs_mo.is_tf_lock to 'y' with a lock time and logs the change under EVT_MES00014.
        // checkBeforeSave then refuses transfers for the order.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        params.getInt("tf_mo_stat");
        // Taken once, so the update and the log entry carry the same timestamp.
        Date currentDateTime = this.masterDaoHelper.getServerDateTime(true);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // 获取工单信息
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        p.clear();
        p.setObject("is_tf_lock", "y");
        // The old_ entries pass updateTable the key and the previously read values of the changed
        // columns; every update in this class follows this pattern.
        p.setObject("old_is_tf_lock", bsMoRow.getObject("is_tf_lock"));
        p.setObject("tf_lock_date", currentDateTime);
        p.setObject("old_tf_lock_date", bsMoRow.getObject("tf_lock_date"));
        p.setObject("old_org_code", orgCode);
        p.setObject("old_mo_code", moCode);
        this.masterDaoHelper.updateTable("bs_mo", p);

        // The log body names the order and the acting user, and its bs_mo section holds the same
        // change map that was just applied.
        BsLogDto docLogDto = new BsLogDto();
        DataRow doc = docLogDto.getBody();
        doc.setObject("org_code", orgCode);
        doc.setObject("evt_code", "EVT_MES00014");
        doc.setObject("evt_date", currentDateTime);
        doc.setObject("evt_by",
                requestHelper.getUser().getUserCode());
        doc.setObject("doc_code", moCode);
        doc.setObject("doc_src_type", 3);
        docLogDto.add("bs_mo").addAll(p);
        bsService.insertBsDocLog(docLogDto);

    }

    /**
     * 解锁工单
     *
     * @param params
     */
    @MasterTransactional
    public void recoverBsMoTfLock(DataRow params){
        // Reverse of updateBsMoTfLock: is_tf_lock returns to 'n', tf_lock_date becomes null, and
        // the change is logged under the same event code.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        Date currentDate = this.masterDaoHelper.getServerDateTime(true);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // 获取工单信息
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        p.clear();
        p.setObject("is_tf_lock", "n");
        p.setNull("tf_lock_date");
        // Key values here come from the reloaded row rather than from params, unlike the lock
        // method; both name the same order.
        p.setObject("old_org_code", bsMoRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        p.setObject("old_is_tf_lock", bsMoRow.getObject("is_tf_lock"));
        p.setObject("old_tf_lock_date", bsMoRow.getObject("tf_lock_date"));
        this.masterDaoHelper.updateTable("bs_mo", p);

        BsLogDto docLogDto = new BsLogDto();
        DataRow doc = docLogDto.getBody();
        doc.setObject("org_code", orgCode);
        doc.setObject("evt_code", "EVT_MES00014");
        doc.setObject("evt_date", currentDate);
        doc.setObject("evt_by",
                requestHelper.getUser().getUserCode());
        doc.setObject("doc_code", moCode);
        doc.setObject("doc_src_type", 3);
        docLogDto.add("bs_mo").addAll(p);
        bsService.insertBsDocLog(docLogDto);
    }


    /**
     * MO完工时填原材料追料数据
     */
    public void fillUpMtrlTraceBackDataWhenComplete(DataRow params) {

        // Does nothing unless tf_mo_stat is 1. For each load of an mtrl_spcl 1, 4 or 5 material it
        // adds back-trace quantity in mes_mo_wp_et: the last load at a position adds 10,000,000
        // and earlier loads add their unused remainder. An existing latest trace row for the load
        // is increased; otherwise a new row is inserted.
        this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "tf_mo_stat"}, 5L);
        final String orgCode = params.getString("org_code");
        params.getString("pl_code");
        final String moCode = params.getString("mo_code");
        final int tfMoStat = params.getInt("tf_mo_stat");

        if (tfMoStat == 1) {

            //查询所有投料
            final String sql =
                "select a.mo_code ,a.dev_code ,a.sub_code , \n"
                    + " case when b.pos_type =2 then a.main_code else a.pos_code end pos_code, \n"
                    + " a.lpn_id ,a.lpn, case when b.pos_type=2 or b.is_mixed='y' or (b.top_dosage>0 and b.bot_dosage>0) then 2 else a.pos_type end pos_type, b.dosage ,b.top_dosage ,b.bot_dosage ,a.ld_qty ,a.used_qty ,a.mtrl_code ,a.main_code , \n"
                    + " case when b.pos_type=2 or b.is_mixed ='y' or (b.top_dosage>0 and b.bot_dosage>0) then 'y' else 'n' end is_hx, \n"
                    + " a.ld_inc ,max(a.ld_inc)over (partition by a.mo_code,a.dev_code,a.sub_code,a.main_code,case when b.pos_type=2 then a.main_code else a.pos_code end ) ld_inc_max, \n"
                    + " a.ld_date ,a.ld_by ,a.wp_code ,b.pl_code ,b.track_num \n"
                    + " from mes_mo_mtrl_ld a \n" + " inner join bs_mo_mtrlloc b on a.org_code=b.org_code and a.mo_code =b.mo_code \n"
                    + " and a.wp_code =b.wp_code and a.dev_code =b.dev_code \n" + " and a.pos_code =b.pos_code and a.main_code =b.main_code \n"
                    + " inner join bs_mtrl c on a.org_code =c.org_code  and a.mtrl_code =c.mtrl_code \n" + " where 1=1 \n"
                    + " and a.org_code =:org_code \n" + " and a.mo_code =:mo_code \n" + " and a.ld_stat =1 \n"
                    + " and c.mtrl_spcl in (1,4,5) and b.is_main='y' \n"
                    + " and a.ld_date between :ld_date1 and :ld_date2 \n"
                    + " order by a.mo_code ,a.dev_code ,a.sub_code ,a.main_code , \n"
                    + " case when b.pos_type=2 then a.main_code else a.pos_code end, a.ld_inc ";

            // The query above folds positions: for pos_type 2 the main_code stands in for
            // pos_code. pos_type is reported as 2 and is_hx as 'y' when the position is pos_type
            // 2, mixed, or has both top and bottom dosage. ld_inc_max is the highest ld_inc in the
            // same device, sub, main and position group.
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

            // Rows arrive ordered by group and ld_inc, so within one position the last row handled
            // is the last load.
            DataTable adsLdTable = masterDaoHelper.select(sql, p);
            // No loads means nothing to trace, so the method returns without writing.
            if (adsLdTable.isEmpty()) {
                this.debug("Collection ADsLd is null or size=0,return.");
                return;
            }

            // The double cast only retypes the raw row list; each dr is one load row together with
            // its joined mtrlloc dosage columns.
            for (DataRow dr : (List<DataRow>) (List) adsLdTable.getRows()) {

                long ldInc = dr.getLong("ld_inc");

                long ldIncMax = dr.getLong("ld_inc_max");

                BigDecimal ldQty = dr.getNumeric("ld_qty");
                BigDecimal usedQty = dr.getNumeric("used_qty");
                int posType = dr.getInt("pos_type");
                String isHx = dr.getString("is_hx");
                BigDecimal topDosage = dr.getNumeric("top_dosage");
                BigDecimal botDosage = dr.getNumeric("bot_dosage");
                BigDecimal dosage = dr.getNumeric("dosage");

                // The latest mes_mo_wp_et row(s) for this load, found by max wpet_inc. An empty
                // table means no trace exists yet, so a row is inserted instead of updated.
                DataTable mesMoWpEtTable = getMesMoWpEtByLdInc(orgCode, ldInc);

                // 1.最后一笔投料记录，追料总qty+10000000
                // 2.其它投料记录，按剩余量 ld_qty-used_qty 追料
                if (ldInc == ldIncMax) {// 1.最后一笔投料记录
                    // pos_type 0, 2 and 4 take the plain branch further down (side 0, dosage 0).
                    // Other types are split by is_hx and by a positive dosage, and a row with
                    // neither gets no trace record.
                    if (posType != 0 && posType != 2 && posType != 4) {

                        if (StringUtils.equals(isHx, "y")) {
                            // 如果已有追料数据，update一笔总qty+10000000
                            if (mesMoWpEtTable.isNotEmpty()) {
                                // For the last load the appended amount is the fixed value
                                // 10,000,000, not a measured remainder; the same value is used as
                                // t_qty when a new row is inserted.
                                final BigDecimal append = new BigDecimal(1000_0000);
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                // New trace row: wpet_inc from its sequence, identifying columns
                                // copied from the load row, pos_type forced to 2, side 0, dosage
                                // 0, suck_qty and used_qty -1, and et_flag 1 for a last-load
                                // record.
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code"});
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", new BigDecimal(1000_0000));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 1);

                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);

                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {

                            // et_side is 1 when only the top dosage is positive, 2 when only the
                            // bottom dosage is positive, and 0 when both or neither are.
                            final int abomSide;
                            // 如果top_dosage>0且bot_dosage=0,则acbom_side为1（表面）
                            if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                abomSide = 1;
                            }
                            // 如果top_dosage=0且bot_dosage>0,则acbom_side为2（背面）
                            else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                abomSide = 2;
                            }
                            // 制程PcbPos无面信息
                            else {
                                abomSide = 0;
                            }

                            // 如果已有追料数据，update一笔总qty+10000000
                            if (mesMoWpEtTable.isNotEmpty()) {
                                final BigDecimal append = new BigDecimal(1000_0000);
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                // Unlike the is_hx branch, this keeps the row's own pos_type and
                                // dosage and uses the side derived above.
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage"});
                                updateP.setObject("et_side", abomSide);
                                updateP.setObject("t_qty", new BigDecimal(1000_0000));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("et_flag", 1);

                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);

                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        }

                    } else {
                        // 如果已有追料数据，update一笔总qty+10000000
                        if (mesMoWpEtTable.isNotEmpty()) {
                            final BigDecimal append = new BigDecimal(1000_0000);
                            final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        }
                        // 如果没有追料数据，insert一笔，used_qty=-1
                        else {

                            // Plain positions copy pos_type but store dosage 0 and side 0.
                            DataRow updateP = DataRowImpl.create();
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code"});
                            updateP.setObject("et_side", 0);
                            updateP.setObject("t_qty", new BigDecimal(1000_0000));
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                            updateP.setObject("used_qty", BigDecimal.ONE.negate());
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            updateP.setObject("et_flag", 1);

                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);

                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    }

                } else { // 2.其它投料记录
                    // 剩余量=投料数量ld_qty-已用数量used_qty
                    BigDecimal asuckQty = NumberUtils.subtract(ldQty, usedQty);

                    // Earlier loads are traced only when something is left over, that is when
                    // ld_qty - used_qty is positive. Example: ld_qty 5000 and used_qty 4200 leave
                    // 800 to append or insert.
                    if (NumberUtils.greater(asuckQty, BigDecimal.ZERO)) {// 如果剩余量>0,则进行判断并追料

                        if (posType != 0 && posType != 2 && posType != 4) {

                            if (StringUtils.equals(isHx, "y")) {
                                // 如果已有追料数据，update一笔总qty+剩余量
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    // Existing trace rows grow by the raw remainder in every
                                    // branch, including the dosage branch below.
                                    final BigDecimal append = asuckQty;
                                    final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                }
                                // 如果没有追料数据，insert一笔，used_qty=-1
                                else {

                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code"});
                                    updateP.setObject("pos_type", 2);
                                    updateP.setObject("et_side", 0);
                                    // setScale(2, DOWN) truncates, so 800.456 is stored as 800.45.
                                    // et_flag 0 marks a remainder record rather than a last-load
                                    // one.
                                    updateP.setObject("t_qty", asuckQty.setScale(2, RoundingMode.DOWN));
                                    updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("dosage", BigDecimal.ZERO);
                                    updateP.setObject("et_flag", 0);

                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);

                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            } else if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {

                                // Here t_qty is the remainder converted by dividing by dosage,
                                // while suck_qty and used_qty keep the raw remainder. Example: 800
                                // / 4 stores t_qty 200.00 with suck_qty 800.
                                final BigDecimal atqty = NumberUtils.divide(asuckQty, dosage);

                                final int abomSide;
                                // 如果top_dosage>0且bot_dosage=0,则acbom_side为1（表面）
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                }
                                // 如果top_dosage=0且bot_dosage>0,则acbom_side为2（背面）
                                else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                }
                                // 制程PcbPos无面信息
                                else {
                                    abomSide = 0;
                                }

                                // 如果已有追料数据，update一笔总qty+剩余量
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    final BigDecimal append = asuckQty;
                                    final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                }
                                // 如果没有追料数据，insert一笔
                                else {

                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage"});
                                    updateP.setObject("et_side", abomSide);
                                    updateP.setObject("t_qty", atqty.setScale(2, RoundingMode.DOWN));
                                    updateP.setObject("suck_qty", asuckQty);
                                    updateP.setObject("used_qty", asuckQty);
                                    updateP.setObject("et_flag", 0);

                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);

                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }

                        } else {
                            // 如果已有追料数据，update一笔总qty+剩余量
                            if (mesMoWpEtTable.isNotEmpty()) {
                                final BigDecimal append = asuckQty;
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code"});
                                updateP.setObject("et_side", 0);
                                // Plain positions store the truncated remainder itself as t_qty,
                                // with suck_qty and used_qty -1.
                                updateP.setObject("t_qty", asuckQty.setScale(2, RoundingMode.DOWN));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 0);

                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);

                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * 处理SL过站材料相关数据
	 * @param params
	 * <br>org_code：组织
	 * <br>pl_code：产线
	 * <br>mo_code：工单
	 * <br>tf_mo_stat：过站后工单状态
	 * <br>mtrl_tf_type：过站类型
	 * <br>is_rx_bind_k：是否替补材料
	 * <br>tb_result：材料过站结果
	 * <br>
	 * <br>this_t_qty：本次生产数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_scrap_qty：本次不良数  当MESP_0114为1时，（this_t_qty+this_scrap_qty）参与消耗扣减
	 * <br>this_top_t_qty：本次生产TOP面数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_bot_t_qty：本次生产BOT面数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_oneqty：本次生产单轨数外的数量-(A轨生产数量）此参数用于SL本次消耗的数量
	 * <br>this_twoqty：本次生产双轨数+三轨数外的数量-(A B轨生产数量) 此参数用于SL本次消耗的数量
	 */
	public void handleSlMtrlData(DataRow params) {
		debug("method [handleSlMtrlData] begin");
		// All thirteen keys are required; save sets every count key in p before calling, replacing
		// missing side, track and scrap counts with 0.
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "tf_mo_stat",
		"mtrl_tf_type", "is_rx_bind_k", "tb_result", "this_t_qty", "this_scrap_qty","this_top_t_qty","this_bot_t_qty","this_oneqty","this_twoqty" }, 1L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String isRxBindK = params.getString("is_rx_bind_k");
		int mtrlTfType = params.getInt("mtrl_tf_type");
		params.getInt("tf_mo_stat");
		// tb_result is the in-memory reel table from SmtPreTranService. This method changes its
		// rows (mp_stat_t, tf_m_stat, is_check_qty, check_cause, is_auto_bind), and save later
		// stores those rows in bs_mn_lpn and bs_mo_tf_mtrl.
		DataTable tbResultTable = params.getObject("tb_result", DataTable.class);
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		int tQtyType = bsMoSmtRow.getInt("t_qty_type");
		BigDecimal thisTqty = params.getNumeric("this_t_qty");
		BigDecimal thisScrapQty = params.getNumeric("this_scrap_qty");
		// With mesp0114 1, scrap is added to the consumed total. Side and track counts are used as
		// given. Example: this_t_qty 100 and scrap 4 make thisTqty 104.
		int mesp0114Val = getMesp0114(orgCode, phaseCode);
		if (mesp0114Val == 1) { // 1是
			// 当MESP_0114为1时，（this_t_qty+this_scrap_qty）参与消耗扣减
			thisTqty = NumberUtils.add(thisTqty, thisScrapQty);
		}
		//存spi扣料数
		BigDecimal thisTopTqty = params.getNumeric("this_top_t_qty");
		BigDecimal thisBotTqty = params.getNumeric("this_bot_t_qty");
		BigDecimal thisOneQty = params.getNumeric("this_oneqty");
		BigDecimal thisTwoQty = params.getNumeric("this_twoqty");
		// mesp0038, 0039 and 0040 set the remaining-quantity recalculation type for material
		// levels 1, 2 and 3. The isReCalType helpers test 0 (no recalculation), 1 (standard) and 2
		// (standard with loss deduction). mesp0041 to 0043 give the loss rate for each level.
		int aMesp0038Val = getMesp0038(orgCode, phaseCode);
		int bMesp0039Val = getMesp0039(orgCode, phaseCode);
		int cMesp0040Val = getMesp0040(orgCode, phaseCode);
		BigDecimal aMesp0041Val = getMesp0041(orgCode, phaseCode);
		BigDecimal bMesp0042Val = getMesp0042(orgCode, phaseCode);
		BigDecimal cMesp0043Val = getMesp0043(orgCode, phaseCode);
		Map<Integer, Integer> abcReCalRemainQtyTypeMap = new HashMap<>(16);
		abcReCalRemainQtyTypeMap.put(1, aMesp0038Val);
		abcReCalRemainQtyTypeMap.put(2, bMesp0039Val);
		abcReCalRemainQtyTypeMap.put(3, cMesp0040Val);
		Map<Integer, BigDecimal> abcLossRateMap = new HashMap<>(16);
		// Loss-rate settings are divided by 1000. Example: mesp0041 = 5 gives 0.005, passed as
		// loss_rate to every offline call for level-1 reels.
		abcLossRateMap.put(1, NumberUtils.divide(aMesp0041Val, 1000));
		abcLossRateMap.put(2, NumberUtils.divide(bMesp0042Val, 1000));
		abcLossRateMap.put(3, NumberUtils.divide(cMesp0043Val, 1000));
		getMoPlDevFeedBindType(orgCode, plCode); // 查询防呆
		// Three lookups are made once per call: per-position mtrlloc dosages with main_code window
		// sums, main materials with dosage and mtrl_lev, and untransferred load totals. The loop
		// below matches each reel against them in memory.
		DataTable tbSingleMtrlTable = getMoMtrllocPosCode(orgCode, moCode);
		DataTable tbMnTable = getMoMnMtrl(orgCode, moCode);
		DataTable tbLdTable = getMoMtrlLd(orgCode, moCode);
		// True when smt_mo_rel has a row for the order. On a non-virtual line it keeps reels in
		// the recalculation path even when their level type is 0.
		boolean tmpIsMoRel = isMoRel(orgCode, moCode);
		// The first pass looks only at reels with lpn_mp_stat 2; the second pass further down
		// walks every tb_result row.
		List<DataRowImpl> slTbResult = tbResultTable.stream()
				.filter(x -> x.getInt("lpn_mp_stat") == 2).collect(Collectors.toList());
		debug("tbResult size:[{}], tbResult(lpn_mp_satt==2) size:[{}]", tbResultTable.size(), slTbResult.size());
		// Holds wp+dev+sub+position keys (or wp+dev+sub+main_code) already handled, so each
		// position is processed once even when several reels share it.
		List<String> aJsonList = new ArrayList<>();
		// Key main_code+dev_code+sub_code+pos_code maps to the computed remainder and its formula
		// log; the second pass reads it back.
		Map<String, DataRow> mainMap = new HashMap<>(16);//主要存放每个料码计算完成后剩余用料，以及计算过程
		int smtMtrllocSrc = 0;
		//bsPlSmtRow可能为null
		DataRow bsPlSmtRow = getBsPlSmt(orgCode,plCode);
		// bs_pl_smt may be absent here, so smt_mtrlloc_src defaults to 0 and the line counts as
		// non-virtual.
		if (null != bsPlSmtRow && bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src")) {
			smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
		}
		//是否是虚拟站位
		boolean isVirtualMtrlloc = (1 == smtMtrllocSrc);
		for (DataRow tbResult : slTbResult) {
			debug("current tbResultRow:[{}]", CoreUtils.objectToJson(tbResult));
			String wpCode = tbResult.getString("wp_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			int posType = tbResult.getInt("pos_type");
			String lpnId = tbResult.getString("lpn_id");
			String mtrlCode = tbResult.getString("mtrl_code");
			String mainCode = tbResult.getString("main_code");
			int mtrlSpcl = tbResult.getInt("mtrl_spcl");
			int mtrlLev = tbResult.getInt("mtrl_lev");
			String posCodeOrMainCode = posCode;
			// Bound multi-item positions (pos_type 2) and mtrl_spcl 4 materials are keyed by
			// main_code, so all reels of one main material count as a single position.
			if (posType == 2 || 4 == mtrlSpcl) {//多项绑料等后续用主码进行对比
				posCodeOrMainCode = mainCode;
			}
			if (existsInAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList)) {
				continue;
			}
			// 不需要重算剩余用量或为虚拟站位时，只做离线处理，不计算剩余用量
			boolean currentMtrlLevIsNoCal = isReCalTypeIsNo(mtrlLev, abcReCalRemainQtyTypeMap);
			// Offline only when (level type 0 or virtual line) and (no smt_mo_rel or virtual
			// line). In effect a virtual line always qualifies, and a non-virtual line qualifies
			// only for type-0 levels without smt_mo_rel. The call passes loss_rate but no rq.
			boolean tmpOnlyOffLineBool = (currentMtrlLevIsNoCal || isVirtualMtrlloc) && (!tmpIsMoRel || isVirtualMtrlloc);
			if (tmpOnlyOffLineBool) {
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
				continue;
			}
			// The mtrlloc row must match material, main, device, sub and position exactly; the
			// main-material and load rows are matched by main_code only.
			Optional<DataRowImpl> findFirstTbSingleMtrlOptional = tbSingleMtrlTable.stream()
					.filter(x -> StringUtils.equals(mtrlCode, x.getString("mtrl_code"))
							&& StringUtils.equals(mainCode, x.getString("main_code"))
							&& StringUtils.equals(devCode, x.getString("dev_code"))
							&& StringUtils.equals(subCode, x.getString("sub_code"))
							&& StringUtils.equals(posCode, x.getString("pos_code")))
					.findFirst();
			Optional<DataRowImpl> findMainCodeInTbMnOptional = tbMnTable.stream()
					.filter(x -> StringUtils.equals(mainCode, x.getString("main_code"))).findFirst(); // 多项，不需要判断料品编码
			Optional<DataRowImpl> findMainCodeInTbLdOptional = tbLdTable.stream()
					.filter(x -> StringUtils.equals(mainCode, x.getString("main_code"))).findFirst(); // 多项，不需要判断料品编码
			debug("findFirstTbSingleMtrlOptional.isPresent:[{}]", findFirstTbSingleMtrlOptional.isPresent());
			debug("findMainCodeInTbMnOptional.isPresent:[{}]", findMainCodeInTbMnOptional.isPresent());
			debug("findMainCodeInTbLdOptional.isPresent:[{}]", findMainCodeInTbLdOptional.isPresent());
			// All three matches are needed to compute a remainder. If any is missing, the final
			// else takes the reel offline without rq.
			if (findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent()
					&& findMainCodeInTbLdOptional.isPresent()) {//若为单项或多项
				DataRowImpl singleMtrlRow = findFirstTbSingleMtrlOptional.get();
				DataRowImpl tbMnRow = findMainCodeInTbMnOptional.get();
				DataRowImpl tbLdRow = findMainCodeInTbLdOptional.get();
				debug("singleMtrlRow:[{}]", CoreUtils.objectToJson(singleMtrlRow));
				debug("tbMnRow:[{}]", CoreUtils.objectToJson(tbMnRow));
				debug("tbLdRow:[{}]", CoreUtils.objectToJson(tbLdRow));
				// Any reel whose main_code is under online check goes offline without
				// recalculation.
				if (StringUtils.equals(tbLdRow.getString("is_online_check"), "y")) {//上线检查
					BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
					DataRow offLineParam = DataRowImpl.create();
					offLineParam.setObject("org_code", orgCode);
					offLineParam.setObject("lpn_id", lpnId);
					offLineParam.setObject("loss_rate", lossRate);
					invokeOffline(offLineParam);
					addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
					continue;
				}
				StringBuilder astdRemainQtyLogMsgBuilder = new StringBuilder();
				BigDecimal astdRemainQty = null;
				BigDecimal aLossQty = null;
				// cn counts mtrlloc rows sharing main_code and mtrl_code. 1 means a single
				// position, whose remainder uses the main_code-wide ld_qtys and loss_qtys of the
				// matched load row.
				if (singleMtrlRow.getInt("cn") == 1) {//单项
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal astdUsedQty = null;
					BigDecimal tmpDosage = NumberUtils.add(topDosage, botDosage);
					// Side-tracked orders with a positive side dosage weight each side by its own
					// count. Example: top 2, bot 1, this top 100, this bottom 100, main dosage 3
					// and position dosage 3 give (200+100)*3/3 = 300, rounded up to scale 0.
					if (isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						//计算消耗公式：astdUsedQty = (top_dosage*top_t_qty + bot_dosage* bot_t_qty) * tbMnDosage /dosage
						BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						BigDecimal tmpTopAndBot = NumberUtils.add(tmpTop, tmpBot);
						BigDecimal tmp = NumberUtils.multiply(tmpTopAndBot, tbMnDosage);
						astdUsedQty = NumberUtils.divide(tmp, dosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty,
								botDosage, thisBotTqty, tbMnDosage, dosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else {//统计TQTY
						//计算消耗公式：astdUsedQty = tbTQty * tbMnDosage
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						// Otherwise consumption is the total count times the main-material dosage,
						// unrounded. Example: 104 * 2 = 208.
						astdUsedQty = NumberUtils.multiply(thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append("astdUsedQty=tbTQty*mnDosage").append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s", astdUsedQty, thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					// Remainder = all untransferred load quantity of the main material minus
					// consumption. Example: 500 - 300 = 200.
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qtys");
					aLossQty = tbLdRow.getNumeric("loss_qtys");
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQtys-astdUsedQty")
							.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} else {//多项
					// Several positions share the material, so consumption is scaled by this
					// position's share: position dosage divided by dosages, the main_code total.
					BigDecimal astdUsedQty = null;
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
					BigDecimal topDosages = singleMtrlRow.getNumeric("top_dosages");
					BigDecimal botDosages = singleMtrlRow.getNumeric("bot_dosages");
					BigDecimal dosages = singleMtrlRow.getNumeric("dosages");
					BigDecimal mixedDosages = singleMtrlRow.getNumeric("mixed_dosages");
					BigDecimal oneDosages = singleMtrlRow.getNumeric("one_dosages");
					BigDecimal twoDosages = singleMtrlRow.getNumeric("two_dosages");
					BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
					BigDecimal dosagesOrDosage = dosages;
					// For bound multi-item positions the denominator is the position dosage
					// itself, so dosage cancels and consumption is count times main dosage.
					if (posType == 2) {//多项绑料
						dosagesOrDosage = dosage;
					}
					BigDecimal tmpDosage = NumberUtils.add(topDosages, botDosages);
					//仅SPI批次并且多项才使用lpn区分top和bot面
					if (isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						//计算消耗公式：astdUsedQty = (top_dosage*top_t_qty + bot_dosage* bot_t_qty) * tbMnDosage /dosages
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						// Example: top 1, bottom 1, counts 50 and 40, main dosage 2 and dosages 3
						// give (50+40)*2/3 = 60 after rounding up.
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						astdUsedQty = NumberUtils.add(tmpTop, tmpBot);
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=(topDosage*topQty+botDosage*botQty)*tbMn.dosage/dosagesOrDosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty,
								botDosage, thisBotTqty, tbMnDosage, dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else if (tQtyType != 4) {
						//SMT批次
						//astdUsedQty = (dosage * tbTQty)* tbMnDosage / dosages
						astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
						// Example (any type but 4): dosage 2, count 100, main dosage 3 and dosages
						// 6 give 2*100*3/6 = 100.
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
								dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else {//电子料
						// Type 4 splits by track: mixed positions use the total count, track 1 and
						// track 2 positions use their own track count, and other track numbers
						// fall back to the total.
						String isMixed = singleMtrlRow.getString("is_mixed");
						BigDecimal trackNum = singleMtrlRow.getNumeric("track_num");
						// 多项也可能有混合用料和多轨用料
						if (StringUtils.equals(isMixed, "y")) {//混合用料 电子料
							//astdUsedQty = (dosage * tbTQty)* tbMnDosage  / dosages
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder
									.append("astdUsedQty=dosage*tbQty*tbMn.dosage*1.0/dosagesOrDosage")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
									dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else if (NumberUtils.equal(trackNum, BigDecimal.ONE)) {//电子料
							//astdUsedQty = (1 - (mixedDosages /dosages))*(dosage / one_dosages)*tbMnDosage*traceOneTQty
							BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE,
									NumberUtils.divide(mixedDosages, dosagesOrDosage));
							// The mixed share is removed first: (1 - mixed/dosages) *
							// (dosage/one_dosages) * main dosage * track count. Example: mixed 2,
							// dosages 8, dosage 3, one_dosages 6, main 1 and count 40 give
							// 0.75*0.5*1*40 = 15.
							BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, oneDosages), tbMnDosage);
							astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
							// Rounding to scale 0 upward is applied on this last multiplication.
							astdUsedQty = NumberUtils.multiply(astdUsedQty, thisOneQty, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append(
									"astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s", astdUsedQty, mixedDosages,
									dosagesOrDosage, dosage, oneDosages, tbMnDosage, thisOneQty);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else if (NumberUtils.equal(trackNum, 2)) {//电子料
							// astdUsedQty = (1 - (mixedDosages /dosages)))*(dosage / twoDosages))*tbMnDosage*traceTwoTQty
							BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE,
									NumberUtils.divide(mixedDosages, dosagesOrDosage));
							// Same as track 1 but with two_dosages and the second track count.
							BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, twoDosages), tbMnDosage);
							astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, thisTwoQty, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append(
									"astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s", astdUsedQty, mixedDosages,
									dosagesOrDosage, dosage, twoDosages, tbMnDosage, thisTwoQty);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else {
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
									.append(System.lineSeparator());
						    String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
									dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						}
					}
					// Load rows for this position are matched on concatenated codes:
					// device+sub+main for bound multi-item positions, device+sub+position+main
					// otherwise.
					Predicate<DataRow> predicate = null;
					if (posType == 2) {//多项绑料
						String tmpStr = devCode + subCode + mainCode;
						predicate = x -> tmpStr.equals(
								x.getString("dev_code") + x.getString("sub_code") + x.getString("main_code"));
					} else {
						String tmpStr = devCode + subCode + posCode + mainCode;
						predicate = x -> tmpStr.equals(
								x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code"));
					}
					List<DataRowImpl> tmpFindList = tbLdTable.stream()
					.filter(predicate).collect(Collectors.toList());
					// No matching load row aborts the whole call with BusinessException
					// smt.msg.1307.
					if(CollectionUtils.isEmpty(tmpFindList)) {//实际点料后再进行SL的情况会有材料无法找到
						String errMsg = messageHelper.getAsFormat("smt.msg.1307");
						throw new BusinessException(errMsg);
					}
					// ld_qty and loss_qty are summed over the matched rows, with missing values
					// counted as 0. The list is non-empty here, so get() on the reduction has a
					// value.
					BigDecimal aLdQty = tmpFindList.stream()
							.map(x -> x.existsAndNotEmpty("ld_qty") ? x.getNumeric("ld_qty") : BigDecimal.ZERO)
							.reduce((x, y) -> NumberUtils.add(x, y)).get();
					aLossQty = tmpFindList.stream()
							.map(x -> x.existsAndNotEmpty("loss_qty") ? x.getNumeric("loss_qty") : BigDecimal.ZERO)
							.reduce((x, y) -> NumberUtils.add(x, y)).get();
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQty-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}
				debug(astdRemainQtyLogMsgBuilder.toString());
				// The recalculation type below is taken from the main material's mtrl_lev, while
				// loss rates keep using the reel's own mtrl_lev.
				int tbMnMtrlLev = tbMnRow.getInt("mtrl_lev");
				abcReCalRemainQtyTypeMap.get(tbMnMtrlLev).intValue();
				// Type 2 also deducts recorded loss. Example: remainder 200 with loss 15 becomes
				// 185.
				if (isReCalTypeIsStandardAndExtr(tbMnMtrlLev, abcReCalRemainQtyTypeMap)) {
					// 剩余量再扣减损耗数
					BigDecimal astdremainQtyTmp = new BigDecimal(astdRemainQty.toString());
					astdRemainQty = NumberUtils.subtract(astdRemainQty, aLossQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=astdRemainQty-alossQty")
							.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, astdremainQtyTmp, aLossQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} else {
					// 非标准重算且tmpIsMoRel不成立时只做离线处理
					boolean tmpBool = isReCalTypeIsStandard(tbMnMtrlLev, abcReCalRemainQtyTypeMap) || tmpIsMoRel;
					// Processing continues when the main material's type is 1 or the order has
					// smt_mo_rel. Otherwise the reel goes offline with the loss rate only and is
					// marked handled.
					if (!tmpBool) {//不满足
						BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
						DataRow offLineParam = DataRowImpl.create();
						offLineParam.setObject("org_code", orgCode);
						offLineParam.setObject("lpn_id", lpnId);
						offLineParam.setObject("loss_rate", lossRate);
						invokeOffline(offLineParam);
						addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
						continue;
					}
				}
				// This offline call passes rq = computed remainder together with the reel level's
				// loss rate.
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("rq", astdRemainQty);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				// A remainder of 0 or less sets mp_stat_t 0, and exactly 0 also sets tf_m_stat 5.
				// A positive remainder sets mp_stat_t 2 only for reels with auto_sl 'y'; missing
				// auto_sl counts as 'n'.
				if (NumberUtils.lessEqual(astdRemainQty, BigDecimal.ZERO)) {//剩余 <= 0
					tbResult.setObject("mp_stat_t", 0);
					if (NumberUtils.equal(astdRemainQty, BigDecimal.ZERO)) {//剩余 0
						tbResult.setObject("tf_m_stat", 5);
					}
				} else {
					String autoSl = tbResult.existsAndNotEmpty("auto_sl") ? tbResult.getString("auto_sl") : "n";
					if (StringUtils.equals(autoSl, "y")) { // 是，更改为等待扣帐
						tbResult.setObject("mp_stat_t", 2);
					}
				}
				// Only the first result per key is stored; later reels with the same key do not
				// overwrite it.
				String tmpKey = mainCode + devCode + subCode + posCode;
				if (null == mainMap.get(tmpKey)) {
					DataRow remainQtyLogRow = DataRowImpl.create();
					remainQtyLogRow.setObject("astd_remain_qty", astdRemainQty);
					remainQtyLogRow.setObject("astd_remain_qty_log", astdRemainQtyLogMsgBuilder.toString());
					mainMap.put(tmpKey, remainQtyLogRow);
				}
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			} else {// 没在mtrlloc_pos_code 或 mn_mtrl 或 ld_mtrl 中找到
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			}
		}

		//SL逻辑2开始
		List<String> aMinusList = new ArrayList<>();
		// Latest load row per mn_inc, read after the first pass so it reflects what mes_mo_mtrl_ld
		// holds at that point.
		DataTable tbNewLdTable = getMoLdLpn(orgCode, moCode);
		List<String> feederList = new ArrayList<>();
		// The second pass visits every reel, not only lpn_mp_stat 2, and applies the stored
		// remainders.
		for (DataRow tbResult : tbResultTable.getRows()) {
			int lpnMpStat = tbResult.getInt("lpn_mp_stat");
			// tf_m_stat is read once here, so the feeder decision at the end of this iteration
			// uses the value from before this iteration may set it to 5.
			int tfMmStat = tbResult.getInt("tf_m_stat");
			String isCheckQty = tbResult.getString("is_check_qty");
			String mainCode = tbResult.getString("main_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			String isCheckForce = tbResult.getString("is_check_force");
			long ldInc = tbResult.getLong("ld_inc");
			String tmpKey = mainCode + devCode + subCode + posCode;
			DataRow mainMapRow = mainMap.get(tmpKey);
			boolean tmpBool = null != mainMapRow;
			if (tmpBool) {
				BigDecimal mainMapValueKey = mainMapRow.getNumeric("astd_remain_qty");
				String astdRemainQtyLog = mainMapRow.getString("astd_remain_qty_log");
				// A negative remainder flags the reel for quantity check, with a cause built from
				// the formula log, and records its main_code for the mesp0034 step. Rows already
				// flagged keep their cause and are not recorded.
				if (NumberUtils.less(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckQty, "y")) {
					String checkCause = messageHelper.getAsFormat("mes.msg.0278", astdRemainQtyLog);
					tbResult.setObject("is_check_qty", "y");
					tbResult.setObject("check_cause", checkCause);
					aMinusList.add(mainCode);
				}
				// A non-negative remainder clears the flag and cause unless the flag was forced
				// (is_check_force 'y').
				if (NumberUtils.greaterEqual(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckForce, "y")) {
					tbResult.setObject("is_check_qty", "n");
					tbResult.setNull("check_cause");
				}
			}
			// For lpn_mp_stat 2 reels the latest load row decides: ld_stat 2 marks the reel
			// finished (tf_m_stat 5, is_auto_bind 'n', mp_stat_t 0).
			if (lpnMpStat == 2) {
				Optional<DataRowImpl> findFirst = tbNewLdTable.stream().filter(x -> x.getLong("ld_inc") == ldInc)
						.findFirst();
				if (findFirst.isPresent()) {//重新查出数据，防止锁定情况
					DataRow tbNewLdRow = findFirst.get();
					int ldStat = tbNewLdRow.getInt("ld_stat");
					if (ldStat == 2) {//物料中检测原因的为锁定解绑
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
					DataRow tmpRow = mainMap.get(mainCode + devCode + subCode + posCode);
					BigDecimal tmpRemainQty = null;
					if (null != tmpRow) {
						tmpRemainQty = tmpRow.existsAndNotEmpty("astd_remain_qty")
								? tmpRow.getNumeric("astd_remain_qty")
								: null;
					}
					// With no stored remainder the reel's own remain_qty is used; a zero remainder
					// on an unflagged reel also finishes it.
					if (null == tmpRemainQty) {
						tmpRemainQty = tbResult.getNumeric("remain_qty");
					}
					isCheckQty = tbResult.getString("is_check_qty");// 重新赋值，可能已经修改
					if (!StringUtils.equals(isCheckQty, "y") && NumberUtils.equal(tmpRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
				}
			}
			// Feeders of bound reels are collected once each for unbinding. With is_rx_bind_k 'y',
			// every non-empty feeder is collected.
			String isBind = tbResult.getString("is_bind");
			if (StringUtils.equals(isBind, "y")) {
				String feederCode = tbResult.getString("feeder_code");
				if (!feederList.contains(feederCode) && StringUtils.isNotEmpty(feederCode)) {// 列表中没有的料盘
					if (StringUtils.equals(isRxBindK, "y")) {//替补材料
						feederList.add(feederCode);
						continue;
					}
					// Otherwise a feeder is left bound when mtrl_tf_type is 4 and the reel is not
					// finished (tf_m_stat not 5), or when tf_m_stat is 2. Example: mtrl_tf_type 4
					// with tf_m_stat 5 is collected.
					boolean tmpIsUnbind = ((mtrlTfType == 4) && (tfMmStat != 5));
					if (!(tmpIsUnbind || tfMmStat == 2)) {
						feederList.add(feederCode);
					}
				}
			}
		}
		// With mesp0034 0, every reel of a main material that had a negative remainder is flagged,
		// and its cause is replaced with smt.msg.0878.
		int mesp0034Val = getMesp0034(orgCode, phaseCode);
		if (mesp0034Val == 0) { // 否
			tbResultTable.stream().filter(x -> aMinusList.contains(x.getString("main_code"))).forEach(x -> {
				x.setObject("is_check_qty", "y");
				x.setObject("check_cause", messageHelper.getAsFormat("smt.msg.0878")); // 超用
			});
		}
		// 对收集到的料架进行解绑，无料架的绑定记录直接置为未绑定
		DataTable tbLpnBindTable = getMoBindBsMnLpn(orgCode, moCode);
		// Bound bs_mn_lpn rows without feeder_code are only marked is_bind 'n'. Rows whose feeder
		// was collected are unbound through SmtEquipCommonService, and the rest stay bound.
		for (DataRow tbLpnBindRow : tbLpnBindTable.getRows()) {
			long mnInc = tbLpnBindRow.getLong("mn_inc");
			tbLpnBindRow.getString("lpn_id");
			String feederCode = tbLpnBindRow.getString("feeder_code");
			if (StringUtils.isEmpty(feederCode)) {
				updateBsMnLpnIsBindToN(mnInc);
				continue;
			}
			if (feederList.contains(feederCode)) {
				// p is reused and cleared before each unbind call, which receives the bound row as
				// dr_mn_lpn.
				p.clear();
				p.setObject("aorg_code", orgCode);
				p.setObject("dr_mn_lpn", tbLpnBindRow);
				smtEquipCommonService.smtFeederUnBindByMnInc(p);
			}
		}
	}

	/**
	 * Linear search for the key built in the same order as addToAaJsonList builds it.
	 */
	private boolean existsInAaJsonList(String wpCode, String devCode, String subCode, String posCode, List<String> aJsonList) {
		String tmp = wpCode+devCode+subCode+posCode;
		boolean anyMatch = aJsonList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
		return anyMatch;
	}

	/**
	 * aJsonList元素都是上料数据的wp_code,dev_code,sub_code,pos_code或者main_code的拼接，此方法用于添加
	 */
	private void addToAaJsonList(String wpCode, String devCode, String subCode, String posCodeOrMainCode, List<String> ajsonList) {
		if (null==ajsonList) ajsonList = new ArrayList<>();
		ajsonList.add(wpCode+devCode+subCode+posCodeOrMainCode);
	}

	/**
	 * Refuses orders that are transfer-locked (smt.msg.1380) or cancelled (smt.msg.1381). When
	 * target_mo_stats is given, it also requires the current mo_stat to be one of its
	 * comma-separated values.
	 */
	public void checkBeforeSave(DataRow params) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String targetMoStats = params.existsAndNotEmpty("target_mo_stats") ? params.getString("target_mo_stats") : null;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		
		int moStat = bsMoRow.getInt("mo_stat");
		String isCancel = bsMoRow.getString("is_cancel");
		String isTfLock = bsMoRow.getString("is_tf_lock");
		if (StringUtils.equals(isTfLock, "y")) {//工单转移锁定
			String errMsg = messageHelper.getAsFormat("smt.msg.1380", new Object[]{moCode});
			throw new BusinessException(errMsg);
		}
		if (StringUtils.equals(isCancel, "y")) {//工单已取消
			String errMsg = messageHelper.getAsFormat("smt.msg.1381", new Object[]{moCode});
			throw new BusinessException(errMsg);
		}
		
		if (StringUtils.isNotEmpty(targetMoStats)) {
			String[] targetMoStatArr = targetMoStats.split(",");
			List<String> targetMoStatList = Arrays.asList(targetMoStatArr);
			// Values are compared as untrimmed strings: '1,5' accepts mo_stat 1 or 5, while '1, 5'
			// accepts only 1. Example: mo_stat 4 with '1,5' throws smt.msg.0502 with the status
			// text from ColumnMapHelper.
			String moStatStr = moStat+"";
			if (!targetMoStatList.contains(moStatStr)) {
				String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
				String errMsg = messageHelper.getAsFormat("smt.msg.0502", new Object[]{moCode, moStatValueName});
				throw new BusinessException(errMsg);
			}
		}
	}

	/**
	 * Runs one whole transfer: status update, open document, progress batch, tb_result, process
	 * steps, logs, back-trace, reel handling, transfer-material rows, stop-work or completion
	 * scheduling, closing the document, tool and device release, downstream transfers and stock
	 * queue. Later steps read rows written by earlier ones, so the order of the calls matters.
	 */
	@MasterTransactional
	public DataRow save(final DataRow params) {
		String[] fieldArr = new String[]{"org_code", "pl_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"};
		checkHelper.checkParams(params, fieldArr, 5L);
		
		// The hook runs after the required keys are confirmed and before anything is read or
		// written.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtIntelligenceTranCheckForApi(params));
		
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		int tfMoStat = params.getInt("tf_mo_stat");
		params.getInt("mtrl_tf_type");
		params.getString("is_rx_bind_k");
		params.getString("is_rx_bind_c");
		int mtoolTfType = params.getInt("mtool_tf_type");
		int postTfType = params.getInt("post_tf_type");
		// Optional target order, passed to the tb_result query, the prescan lookup and the
		// downstream transfer calls; it may stay null.
		String moCodeT = params.existsAndNotEmpty("mo_code_t") ? params.getString("mo_code_t") : null;
		
		// Start time for the duration log written at the end.
		Date begin = masterDaoHelper.getServerDateTime(true);
		// The six transfer options go into a new bs_mo_tf row, the tb_result query and the final
		// bs_mo_tf update.
		String[] custTfParamFieldArr = new String[]{"mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"};
		DataRow custTfParam = DataRowImpl.create();
		custTfParam.addAll(params, custTfParamFieldArr);
		BigDecimal thisTqty = null;
		BigDecimal thisScrapQty = null;
		String cause = params.existsAndNotEmpty("cause") ? params.getString("cause") : null;
		// A user_code in params only appears in the cause line of the log remark; every audit
		// column uses requestHelper's current user.
		String confirmUserCode = (params.existsAndNotEmpty("user_code") ? params.getString("user_code") : requestHelper.getUser().getUserCode());
		
		BigDecimal thisTopTqty = null;
		BigDecimal thisBotTqty = null;
		String traceOneIsTop = null;
		BigDecimal thisOneQty = null;
		BigDecimal thisTwoQty = null;

		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// Schedule, line and order rows are all loaded through checkData before any write.
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", p, 5L);
		
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		// Read before the status update; null means no open document, which is handled right after
		// the update.
		DataRow bsMoPreTranDataRow = getMoPreTranDataRow(p);
		
		int tQtyType = bsMoSmtRow.getInt("t_qty_type");
		// Same per-type required fields as validate.
		checkParamsWithTqtyType(tQtyType, params);
		
		if (isTqtyInTarget(tQtyType, 0, 1)) {//是SMT，程控SMT( 是检测)
			thisTqty = params.getNumeric("this_t_qty");			//完成数量
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		// Type 2 reads side counts only; the total is derived further down once both side counts
		// are known.
		if (isTqtyInTarget(tQtyType, 2)) {//AIO
			thisTopTqty = params.getNumeric("this_top_t_qty");	//顶面完成数量
			thisBotTqty = params.getNumeric("this_bot_t_qty");	//底面完成数量
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		if (isTqtyInTarget(tQtyType, 3)) {//双面不同检测需要 
			thisTopTqty = params.getNumeric("this_top_t_qty");	//顶面完成数量
			thisBotTqty = params.getNumeric("this_bot_t_qty");	//底面完成数量
			traceOneIsTop = params.getString("trace_one_is_top");//该顶面数量是否是需要追踪底面的那一组值的一面
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		// Unlike validate, which forces scrap to 0, this keeps the entered scrap; the track sum
		// goes into params as this_t_qty.
		if (isTqtyInTarget(tQtyType, 4)) {//双面不同检测需要
			thisOneQty = params.getNumeric("this_oneqty");			//完成数量
			thisTwoQty = params.getNumeric("this_twoqty");			//完成数量
			thisTqty = NumberUtils.add(thisOneQty,thisTwoQty);
			thisScrapQty = params.getNumeric("this_scrap_qty");//良品报废数量
			params.setObject("this_t_qty", thisTqty);
			params.setObject("this_scrap_qty", thisScrapQty);
		}
		
		// The status changes first, and the order row is reread right after so phase_code and the
		// new mo_stat come from the updated row.
		DataRow bsMoUpdateParam = updateBsMo(tfMoStat, bsMoRow);
		
		// 更新完之后需要重新获取mo的row
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		// When no open document exists, one is inserted with tf_stat 1 and read back, so tfCode is
		// available below.
		if (null==bsMoPreTranDataRow) {//如果不存在预转移数据,那就生成一条预转移数据
			insertBsMoTf(plCode,bsMoRow,custTfParam);//插入转移数据
			
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			bsMoPreTranDataRow = getMoPreTranDataRow(p);
		}
		String tfCode = bsMoPreTranDataRow.getString("tf_code");
		
		// p still holds org_code and mo_code from the reads above, which is all getMoAccumData
		// needs.
		DataRow moProgsRow = getMoAccumData(p);
		
		// With both side counts present, the total is the newly completed boards: min(accumulated
		// top + this top, accumulated bottom + this bottom) minus boards already transferred.
		// Example: top 100+20, bottom 90+30, t_qtys 90 give min(120, 120) - 90 = 30.
		if (null!=thisTopTqty && null!=thisBotTqty) {
			// 完成数量：thisTqty = min(累计顶面+本次顶面, 累计底面+本次底面) - 累计完成数量
			BigDecimal topTqtys = moProgsRow.getNumeric("top_t_qtys");
			BigDecimal botTqtys = moProgsRow.getNumeric("bot_t_qtys");
			BigDecimal tQtys = moProgsRow.getNumeric("t_qtys");
			
			BigDecimal tmpTops = NumberUtils.add(thisTopTqty, topTqtys);
			BigDecimal tmpBots = NumberUtils.add(thisBotTqty, botTqtys);
			BigDecimal min = NumberUtils.min(new BigDecimal[] {tmpTops,tmpBots});
			thisTqty = NumberUtils.subtract(min,tQtys);
		}
		
		//未传入的顶面、底面数量按0处理
		if (null==thisTopTqty) thisTopTqty = BigDecimal.ZERO;
		// Missing side counts become 0 so the progress row and handleSlMtrlData always receive
		// numbers.
		if (null==thisBotTqty) thisBotTqty = BigDecimal.ZERO;
		//若是双面，则需要将thisTopTqty和thisBotTqty分别计算到thisOneQty和thisTwoQty字段上，双面AIO追踪需要
		String isTwoway = bsPlSmtRow.getString("is_twoway");
		int devModel = bsPlSmtRow.getInt("dev_model");
		// Track split only for a two-way line (is_twoway 'y') with dev_model 1 and t_qty_type 3.
		// trace_one_is_top 'y' maps top to track one and bottom to track two; any other value
		// reverses them.
		boolean tmpBool = StringUtils.equals(isTwoway, "y") && devModel==1;
		boolean tmpBool2 = tQtyType==3;//不同
		if (tmpBool&&tmpBool2) {//双面AIO需要
			//若为双面，根据参数trace_one_is_top的值将thisTopTqty和thisBotTqty分别计算到thisOneQty和thisTwoQty字段上
			if (StringUtils.equals(traceOneIsTop, "y")) {
				thisOneQty = thisTopTqty;
				thisTwoQty = thisBotTqty;
			}else {
				thisOneQty = thisBotTqty;
				thisTwoQty = thisTopTqty;
			}
		}

		// Remaining nulls become 0 before the counts are written back into params and into the
		// progress row.
		if (null==thisOneQty) thisOneQty = BigDecimal.ZERO;
		if (null==thisTwoQty) thisTwoQty = BigDecimal.ZERO;
		if (null==thisScrapQty) thisScrapQty = BigDecimal.ZERO;
		
		
		// params now carries the final counts; handleSlMtrlData later receives them through
		// p.addAll(params).
		params.setObject("this_t_qty", thisTqty);					//完成数量
		params.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		
		params.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		params.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		
		params.setObject("this_oneqty", thisOneQty);				//1面完成数量
		params.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		
		//如果最后一条子批进度中的tf_code字段为空或'-'，则直接更新而不是添加一条进度记录
		DataRow lastBsMoProgRow = getLastMoProg(orgCode, moCode);
				
		// p is rebuilt to hold just the six counts read by updateBsMoProg or insertBsMoProg.
		p.clear();
		p.setObject("this_t_qty", thisTqty);					//完成数量
		p.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		p.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		p.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		p.setObject("this_oneqty", thisOneQty);				//1面完成数量
		p.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		
		DataRow bsMoProgUpdateParam = null;
		// If the newest bs_mo_prog row has no transfer code (empty or '-'), this transfer
		// completes that pending batch by updating it. Otherwise, or when there is no row, a new
		// batch is added with the schedule's std_cy.
		boolean tmpUpdateMoProgBool = null!=lastBsMoProgRow && (lastBsMoProgRow.existsAndIsEmpty("tf_code") || StringUtils.equals(lastBsMoProgRow.getString("tf_code"), "-"));
		if (tmpUpdateMoProgBool) {//其实就是最新一条是否是未完工状态
			bsMoProgUpdateParam = updateBsMoProg(tfCode, lastBsMoProgRow, bsMoRow, p);				//更新子批未完工进度
		}else {//本次转移已结束
			BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");
			bsMoProgUpdateParam = insertBsMoProg(plCode,tfCode,stdCy,bsMoRow,p);				//新增子批进度
		}
		
		// 此处需要将数量变量重新赋值，因为函数中可能会修改
		thisTqty = bsMoProgUpdateParam.getNumeric("t_qty");//完成数量
		// Counts are reread from the written change map, so later steps use exactly what was
		// stored.
		thisTopTqty = bsMoProgUpdateParam.getNumeric("top_t_qty");//顶面完成数量
		thisBotTqty = bsMoProgUpdateParam.getNumeric("bot_t_qty");	//底面完成数量
		thisScrapQty = bsMoProgUpdateParam.getNumeric("scrap_qty");//报废数量
		
		// tb_result (reels in memory) and tb_result_db (database rows without a reel) come from
		// SmtPreTranService.queryCommStatements with the transfer options.
		DataRow invokeResultRow = invokeToGetTbResult(orgCode,moCode,moCodeT, custTfParam);
		DataTable tbResultTable = invokeResultRow.getObject("tb_result", DataTable.class);//内存中的数据
		DataTable tbResultDbTable = invokeResultRow.getObject("tb_result_db", DataTable.class);//数据库中对应的数据
		//获取最新一次的转移进度记录
		lastBsMoProgRow = getLastMoProg(orgCode, moCode);
		// The newest progress row, which now holds this batch, is stamped with tfCode, time and
		// user.
		updateBsMoProgTfFields(tfCode,lastBsMoProgRow);
		
		// 3.更新子批工序进度
		int moStat = bsMoRow.getInt("mo_stat");
		// Process-step rows without tf_code, not cancelled and not in wp_stat 4 or the new mo_stat
		// are read before they are updated. The stop-work branch reuses this list to know which
		// seq values to copy.
		DataTable waittingUpdateBsMoProgWpTable = getWaittingUpdateBsMoProgWpTable(orgCode,moCode, moStat);
		// Each listed row gets wp_stat = mo_stat and the transfer code.
		updateBsMoProgWp(moStat,tfCode,waittingUpdateBsMoProgWpTable);

		// The log combines the bs_mo and bs_mo_prog change maps. Its option names come from the
		// document row read earlier, which for a just-inserted document holds the custTfParam
		// values.
		insertBsDocLog(confirmUserCode,cause,bsMoPreTranDataRow,bsMoUpdateParam,bsMoProgUpdateParam);
		
		//是检测还是SMT都要进行的
		//5.上料追溯表回写
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		p.setObject("tf_mo_stat", tfMoStat);
		
		// Back-trace filling uses tf_mo_stat and does nothing unless the order is being completed.
		fillUpMtrlTraceBackDataWhenComplete(p);
		
		//6.把预调整置为已调整
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		p.setObject("remove_tag", 2);
		p.setObject("aremark", messageHelper.get("smt.msg.1385"));
		// Calls smtRemovePreSL for the order with remove_tag 2 and the smt.msg.1385 remark.
		smtRelieveCommonService.smtRemovePreSL(p);
		
		// 算法自动调整及监听跨线更新
		p.clear();
		// handleSlMtrlData gets all original params plus the stored counts and the in-memory
		// tb_result. Its changes to tb_result rows are stored by the reel steps below.
		p.addAll(params);
		p.setObject("this_t_qty", thisTqty);					//完成数量
		p.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		p.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		p.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		p.setObject("this_oneqty", thisOneQty);				//1面完成数量
		p.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		p.setObject("tb_result", tbResultTable);			//内存中的数据
		handleSlMtrlData(p);
		
		// mo_grp_type为2时，将tf_m_stat为3且自动上料的数据写入工单预扫描
		int moGrpType = bsMoRow.getInt("mo_grp_type");
		// Only for mo_grp_type 2: reels with tf_m_stat 3 and auto_sl 'y' become prescan rows for
		// the target order, skipping groups that already have an open (presl_stat 1) header.
		if (moGrpType==2) {
			List<DataRow> dsPreScanRowList = tbResultTable.stream().filter(x -> x.getInt("tf_m_stat")==3 && StringUtils.equals(x.getString("auto_sl"), "y")).collect(Collectors.toList());
			DataTable smtMoPrescanHdDataTable = getSmtMoPrescanHdData(orgCode,moCodeT,1);
			insertSmtMoPrescan(orgCode,smtMoPrescanHdDataTable,dsPreScanRowList);
		}
		
		//7.更新当前转移工单对应领料单的转移单号
		updateMesMoMtrlLdTfCode(orgCode,moCode,tfCode);
		
		//8.执行转移过账先转移未领走的物料
		DataTable tbUseUpTable = getMoUseUpLpnId(orgCode,moCode);
		// Reels whose mn_inc is the latest lpn_mp_stat 3 record of their lpn are excluded; every
		// other reel gets its bs_mn_lpn row updated.
		List<DataRow> tmpUnUseUpRowList = new ArrayList<>();
		for (DataRow tbResultRow : tbResultTable.getRows()) {
			long mnInc = tbResultRow.getLong("mn_inc");
			boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
			if (nonMatch) {
				tmpUnUseUpRowList.add(tbResultRow);
			}
		}
		batchUpdateWithUnUseUpList(orgCode,tfCode,moCode,tmpUnUseUpRowList);
		//9.领料转移
		DataTable tbUseQtyTable = getMoTbUseQty(orgCode,moCode);//按批号统计的领料数量
		// Same exclusion for bs_mo_tf_mtrl rows; remain_qty comes from bs_mn_lpn rows not in
		// lpn_mp_stat 3 when one matches.
		for (DataRow tbResultRow : tbResultTable.getRows()) {
			long mnInc = tbResultRow.getLong("mn_inc");
			boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
			if (nonMatch) {
				insertBsMoTfMtrl(orgCode,tfCode,bsMoRow,tbResultRow,tbUseQtyTable);
			}
		}
		// Database-only positions get placeholder transfer-material rows.
		insertBsMoTfMtrlByTbResultDb(orgCode,tfCode,bsMoPreTranDataRow,tbResultDbTable);
		// Every bs_mn_lpn row of the order still without tf_code gets this transfer's code.
		updateBsMnLpnTfCode(orgCode,tfCode,moCode);
		
		//11.挂机转移时的处理
		if (tfMoStat==2) {
			// tf_mo_stat 2 is a stop: the material status is taken from WmsMoCommonService, the
			// order row is reread after its update, and a new empty batch with fresh process steps
			// is opened and scheduled after the other orders on the line.
			int newMoMpStat = invokeToGetMoMpStat(orgCode,moCode);
			updateBsMoMoMpStatWhenStopWork(newMoMpStat,bsMoRow);

			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

			// The new batch's seq is one above the newest progress row, which at this point is the
			// batch just transferred.
			DataRow newBsMoProgRow = insertBsMoProgWhenStopWork(bsMoRow,bsMoSmtRow,bsMoSchedRow);
			invokeBsCrtMoPrewk(orgCode,bsMoRow,bsMoSmtRow,newBsMoProgRow);
			updateAndInsertBsMoProgWpWhenStopWork(waittingUpdateBsMoProgWpTable);
			upBsMoSchedWhenStopWork(bsMoRow,bsMoSmtRow,bsMoSchedRow);

			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			// The schedule row is reread after upBsMoSchedWhenStopWork changed it.
			bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);

			updateMesMoSubScan(orgCode,moCode);
		}
		
		//13.全部完成转移时更新工单排程
		if (tfMoStat==1) {
			// On completion the schedule's pedate becomes the current server time.
			updateBsMoSchedWhenSuccessWork(bsMoSchedRow);
 
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		}
		
		//更新前后工序转移单据
		updateBsMoTfToAlready(custTfParam,bsMoPreTranDataRow);
		
		// Squeegee and stencil tools (mmd_type 2 and 3) linked to the order are taken offline with
		// this transfer code.
		scraperAndMeshOffLine(orgCode,moCode,tfCode);
		
		// Device links (eam_src 1) of the order on this line are released and the devices are
		// detached from the line.
		updateMesMoEamAndBsDev(orgCode,plCode,moCode);
		
		// 15.根据传入的参数进行后工序转移处理
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("post_tf_type", postTfType);
		p.setObject("tf_code", tfCode);
		p.setObject("mo_code_t", moCodeT);
		// Downstream transfer for post_tf_type is delegated to
		// MesSmartTranService.checkPostDownTf.
		invokePostDownTf(p);
		
		// Open exception records for the order are closed with a handling note that includes the
		// transfer code.
		updateBsExceHandle(orgCode,moCode,requestHelper.getUser().getUserCode(),tfCode);
		
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mtool_tf_type", mtoolTfType);
		p.setObject("tf_code", tfCode);
		p.setObject("mo_code_t", moCodeT);
		invokeMtoolDownTf(p);
		
		//16.有效工单完成转移，根据mesp0044.判定要不要去触发入库
		if (moStat==4) {
			// moStat is the value after the status update, so stock entry is queued only for
			// orders now at mo_stat 4, and only when mesp0044 is 0.
			int mesp0044Val = getMesp0044(orgCode,phaseCode);
			if (mesp0044Val==0) {//若入库无需首检，直接电子入库
				String isComplexMo = bsMoRow.getString("is_complex_mo");
				if (StringUtils.equals(isComplexMo,"n")) {//非复杂工单
					insertBsQueueWithNotComplexMo(bsMoRow);
				}else {//复杂工单
					insertBsQueueWithComplexMo(bsMoRow);
				}
			}
		}
		
		// Runs after all reel updates because it rereads bs_mo and the order's bs_mn_lpn states.
		updateBsMoIsMtrlOverWhenComplete(orgCode,moCode);

		//记录本次转移耗时
		Date end = masterDaoHelper.getServerDateTime(true);
		long gap = end.getTime() - begin.getTime();
		BigDecimal gapDecimal = new BigDecimal(gap+"");
		// Milliseconds divided by 1000 give seconds; example 2350 ms gives 2.35, logged with start
		// and end times in mes.msg.0206.
		BigDecimal takes =  NumberUtils.divide(gapDecimal, 1000);
		String remark = messageHelper.getAsFormat("mes.msg.0206", new Object[]{formatHelper.formatDateTime(begin),formatHelper.formatDateTime(end),takes.toString()});
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setString("doc_code", moCode);
		logParams.setObject("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
		
		// The closing hook sees params as this method left them, including the normalised counts.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtIntelligenceTranSaveForApi(params));

		// Returns p as last filled for invokeMtoolDownTf: org_code, mo_code, mtool_tf_type,
		// tf_code and mo_code_t.
		return p;
	}

	/**
	 * 批量更新mes_mo_wp_et中的数量
	 */
	private void batchUpdateMesMoWpEt(DataTable mesMoWpEtTable, BigDecimal append, String remark) {
		// Optimistic update: the where clause also requires t_qty to still equal the value read,
		// so a row whose t_qty changed since it was read is not updated.
		String updateSql = "update mes_mo_wp_et set \n" + 
				" t_qty=:t_qty, \n" + 
				" remark=:remark, \n" + 
				" updated_by=:updated_by, \n" + 
				" updated_date=:updated_date \n" + 
				" where wpet_inc=:old_wpet_inc and t_qty=:old_t_qty";
		List<DataRow> updatePpRowList = new ArrayList<>();
		mesMoWpEtTable.forEach(x -> {
			DataRow updateP = DataRowImpl.create();
			BigDecimal oldTqty = x.getNumeric("t_qty");
			// New t_qty = old t_qty + append. Example: 250 + 800 = 1050.
			BigDecimal tQty = NumberUtils.add(oldTqty, append);
			updateP.setObject("t_qty", tQty);
			updateP.setObject("remark", remark);
			updateP.setObject("updated_by", requestHelper.getUser().getUserCode());
			updateP.setObject("updated_date", masterDaoHelper.getServerDateTime());
			updateP.setObject("old_wpet_inc", x.getObject("wpet_inc"));
			updateP.setObject("old_t_qty", x.getObject("t_qty"));
			updatePpRowList.add(updateP);
		});
		// One batch call for all rows of the table, which holds the row(s) carrying the latest
		// wpet_inc for the load.
		masterDaoHelper.batchUpdate(updateSql, updatePpRowList);
	}

	/**
	 * tf_mo_stat 1 sets mo_stat 4. tf_mo_stat 2 sets mo_stat 5 and have_paused 'y'. Any other
	 * value rewrites the current mo_stat unchanged. Returns the change map for the document log.
	 */
	private DataRow updateBsMo(int tfMoStat, DataRow bsMoRow) {
		int moStat = bsMoRow.getInt("mo_stat");
		if (tfMoStat==1) {
			moStat = 4;
		}
		if (tfMoStat==2) {
			moStat = 5;
		}
		
		DataRow p = DataRowImpl.create();
		p.setObject("mo_stat", moStat);
		p.setObject("old_mo_stat", bsMoRow.getObject("mo_stat"));
		if (tfMoStat==2) {
			p.setObject("have_paused", "y");
			p.setObject("old_have_paused", bsMoRow.getObject("have_paused"));
		}
		p.setObject("old_org_code", bsMoRow.getObject("org_code"));
		p.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		
		masterDaoHelper.updateTable("bs_mo", p);
		
		return p;
	}

	private void insertBsMoTf(String plCode,DataRow bsMoRow,DataRow tfParam) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", bsMoRow.getObject("org_code"));
		p.setObject("dn_rule_code", "BS_TF_CODE");
		// The document code comes from numbering rule BS_TF_CODE.
		String tfCode = bsService.createCode(p);
		
		p.clear();
		p.setObject("tf_code", tfCode);
		p.addAll(bsMoRow,new String[] {"org_code", "mo_code", "prod_code"});
		// tfParam is added after the bs_mo columns, so its six option keys are stored as given;
		// tf_stat 1 makes the row visible to getMoPreTranDataRow.
		p.addAll(tfParam);
		p.setObject("pl_code", plCode);
		p.setObject("tf_stat", 1);
		
		p.setObject("btf_user", requestHelper.getUser().getUserCode());
		p.setObject("btf_date", masterDaoHelper.getServerDateTime());
		
		p.setObject("remark", messageHelper.get("smt.msg.0742"));
		masterDaoHelper.insertTable("bs_mo_tf", p);
	}

    /**
     * 更新bs_mo_prog工单进度表,返回更新的数据参数
     */
    private DataRow updateBsMoProg(String tfCode, DataRow bsMoProgRow, DataRow bsMoRow, DataRow inParams) {
        // Overwrites the pending batch with this entry's counts rather than adding to them, with
        // null side and scrap counts stored as 0. Returns the change map, which save rereads.
        DataRow p = DataRowImpl.create();
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        BigDecimal thisTqty = inParams.getNumeric("this_t_qty"); // 本次转换数量
        BigDecimal thisScrapQty = inParams.getNumeric("this_scrap_qty"); // 本次报废数量
        BigDecimal thisTopTqty = inParams.getNumeric("this_top_t_qty"); // 本次顶部转换数
        BigDecimal thisBotTqty = inParams.getNumeric("this_bot_t_qty"); // 本次底面转换数
        BigDecimal thisOneQty = inParams.getNumeric("this_oneqty"); // 本次一组转换数量
        BigDecimal thisTwoQty = inParams.getNumeric("this_twoqty"); // 本次二组转换数量
        p.setObject("t_qty", thisTqty);
        p.setObject("old_t_qty", bsMoProgRow.getObject("t_qty"));
        p.setObject("top_t_qty", null != thisTopTqty ? thisTopTqty : BigDecimal.ZERO);
        p.setObject("old_top_t_qty", bsMoProgRow.getObject("top_t_qty"));
        p.setObject("bot_t_qty", null != thisBotTqty ? thisBotTqty : BigDecimal.ZERO);
        p.setObject("old_bot_t_qty", bsMoProgRow.getObject("bot_t_qty"));
        p.setObject("one_t_qty", thisOneQty);
        p.setObject("old_one_t_qty", bsMoProgRow.getObject("one_t_qty"));
        p.setObject("two_t_qty", thisTwoQty);
        p.setObject("old_two_t_qty", bsMoProgRow.getObject("two_t_qty"));
        p.setObject("scrap_qty", null != thisScrapQty ? thisScrapQty : BigDecimal.ZERO);
        p.setObject("old_scrap_qty", bsMoProgRow.getObject("scrap_qty"));
        // tb_date is set only when empty, to server time minus 30 minutes; an existing start time
        // is kept.
        if (bsMoProgRow.existsAndIsEmpty("tb_date")) {
            p.setObject("tb_date", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), -30));
            p.setObject("old_tb_date", bsMoProgRow.getObject("tb_date"));
        }
        p.setObject("tb_user", requestHelper.getUser().getUserCode());
        p.setObject("old_tb_user", bsMoProgRow.getObject("tb_user"));
        p.setObject("old_org_code", bsMoProgRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoProgRow.getObject("mo_code"));
        p.setObject("old_seq", bsMoProgRow.getObject("seq"));
        masterDaoHelper.updateTable("bs_mo_prog", p);
        return p;
    }

    /**
     * 向bs_mo_prog工单进度表插入一条数据
     */
    private DataRow insertBsMoProg(String plCode, String tfCode, BigDecimal stdCy, DataRow bsMoRow, DataRow inParams) {
        // New batch row at max(seq)+1 with this entry's counts, the server time as tb_date, and
        // ld_dpart and all od_* counters at 0.
        DataRow p = DataRowImpl.create();
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        // getMaxSeqFormBsMoProg returns 0 when selectOne gives null, so in that case the batch
        // gets seq 1.
        long maxSeq = getMaxSeqFormBsMoProg(orgCode, moCode);
        BigDecimal thisTqty = inParams.getNumeric("this_t_qty"); // 本次转换数量
        BigDecimal thisScrapQty = inParams.getNumeric("this_scrap_qty"); // 本次报废数量
        BigDecimal thisTopTqty = inParams.getNumeric("this_top_t_qty"); // 本次顶部转换数量
        BigDecimal thisBotTqty = inParams.getNumeric("this_bot_t_qty"); // 本次底面转换数
        BigDecimal thisOneQty = inParams.getNumeric("this_oneqty"); // 本次一组转换数量
        BigDecimal thisTwoQty = inParams.getNumeric("this_twoqty"); // 本次二组转换数量
        p.addAll(bsMoRow, new String[]{"org_code", "mo_code"});
        p.setObject("seq", maxSeq + 1);
        p.setObject("pl_code", plCode);
        p.setObject("t_qty", thisTqty);
        p.setObject("top_t_qty", null != thisTopTqty ? thisTopTqty : BigDecimal.ZERO);
        p.setObject("bot_t_qty", null != thisBotTqty ? thisBotTqty : BigDecimal.ZERO);
        p.setObject("scrap_qty", null != thisScrapQty ? thisScrapQty : BigDecimal.ZERO);
        p.setObject("tb_date", masterDaoHelper.getServerDateTime());
        p.setObject("tb_user", requestHelper.getUser().getUserCode());
        p.setObject("one_t_qty", thisOneQty); // 一组转换数量
        p.setObject("two_t_qty", thisTwoQty); // 二组转换数量
        p.setObject("ld_dpart", BigDecimal.ZERO); // 备料分工
        p.setObject("std_cy", stdCy); // 标准循环次数
        p.setObject("od_t_qty", BigDecimal.ZERO); // 本日转换数量
        p.setObject("od_top_t_qty", BigDecimal.ZERO); // 本日顶部转换
        p.setObject("od_bot_t_qty", BigDecimal.ZERO); // 本日底面转换
        p.setObject("od_one_t_qty", BigDecimal.ZERO); // 本日一组转换
        p.setObject("od_two_t_qty", BigDecimal.ZERO); // 本日二组转换
        masterDaoHelper.insertTable("bs_mo_prog", p);
        return p;
    }

    /**
     * 将回写的单据编号更新到bs_mo_prog工单进度表
     */
    private void updateBsMoProgTfFields(String tfCode, DataRow bsMoProgRow) {
        // Stamps tf_code, time and user on the row passed in, which save rereads as the newest
        // batch after writing it.
        DataRow p = DataRowImpl.create();
        p.setObject("tf_date", masterDaoHelper.getServerDateTime());
        p.setObject("tf_user", requestHelper.getUser().getUserCode());
        p.setObject("tf_code", tfCode);
        p.setObject("old_org_code", bsMoProgRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoProgRow.getObject("mo_code"));
        p.setObject("old_seq", bsMoProgRow.getObject("seq"));
        p.setObject("old_tf_date", bsMoProgRow.getObject("tf_date"));
        p.setObject("old_tf_user", bsMoProgRow.getObject("tf_user"));
        p.setObject("old_tf_code", bsMoProgRow.getObject("tf_code"));
        masterDaoHelper.updateTable("bs_mo_prog", p);
    }

    /**
     * 查询等待更新的bs_mo_prog_wp 进度表数据
     */
    private DataTable getWaittingUpdateBsMoProgWpTable(String orgCode, String moCode, int moStat) {
        // wp_stat not in (4, moStat) skips steps already at 4 or already at the target status.
        String sql = "select org_code ,mo_code ,seq ,wp_stat ,tf_date ,tf_user ,tf_code ,updated_by ,updated_date\n" +
                " from bs_mo_prog_wp \n" +
                " where org_code=:org_code and mo_code=:mo_code \n" +
                " and tf_code is null and is_cancel='n' \n" +
                " and wp_stat not in (:wp_stat_list) ";
        List<Integer> wpStatList = new ArrayList<>();
        wpStatList.add(4);
        wpStatList.add(moStat);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_stat_list", wpStatList);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 每行数据更新, 作业状态更新为目标工单状态, 更新回写的单据号
     */
    private void updateBsMoProgWp(int moStat, String tfCode, DataTable waittingUpdateBsMoProgwpTable) {
        // Each row gets wp_stat = moStat and the tf_code, time and user stamp; old_ entries carry
        // the row key and prior values, and all rows go in one updateTable call.
        List<DataRow> updateRowList = new ArrayList<>();
        waittingUpdateBsMoProgwpTable.forEach(x -> {
            DataRow p = DataRowImpl.create();
            p.setObject("wp_stat", moStat);
            p.setObject("tf_date", masterDaoHelper.getServerDateTime());
            p.setObject("tf_user", requestHelper.getUser().getUserCode());
            p.setObject("tf_code", tfCode);
            p.setObject("old_org_code", x.getObject("org_code"));
            p.setObject("old_mo_code", x.getObject("mo_code"));
            p.setObject("old_seq", x.getObject("seq"));
            p.setObject("old_wp_stat", x.getObject("wp_stat"));
            p.setObject("old_tf_date", x.getObject("tf_date"));
            p.setObject("old_tf_user", x.getObject("tf_user"));
            p.setObject("old_tf_code", x.getObject("tf_code"));
            updateRowList.add(p);
        });
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateRowList);
    }

    /**
     * 插入单据日志
     */
    private void insertBsDocLog(String confirmUserCode, String cause, DataRow bsMoPreTranDataRow, DataRow bsMoUpdateParam, DataRow bsMoProgUpdateParam) {
        // Option names are resolved through ColumnMapHelper from the document row. When a cause is
        // given, a second remark line names the confirming user and the cause.
        String orgCode = bsMoPreTranDataRow.getString("org_code");
        String moCode = bsMoPreTranDataRow.getString("mo_code");
        int mtrlTfType = bsMoPreTranDataRow.getInt("mtrl_tf_type");
        int mtoolTfType = bsMoPreTranDataRow.getInt("mtool_tf_type");
        int postTfType = bsMoPreTranDataRow.getInt("post_tf_type");
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3); // 单据来源类型
        String mtrlTfTypeName = columnMapHelper.getColumnValueName("mtrl_tf_type", mtrlTfType);
        String mtoolTfTypeName = columnMapHelper.getColumnValueName("mtool_tf_type", mtoolTfType);
        String postTfTypeName = columnMapHelper.getColumnValueName("post_tf_type", postTfType);
        StringBuilder remarkSb = new StringBuilder();
        remarkSb.append(messageHelper.getAsFormat("mes.msg.0277",
                new Object[]{mtrlTfTypeName, mtoolTfTypeName, postTfTypeName}));
        if (StringUtils.isNotEmpty(cause)) {
            remarkSb.append(System.lineSeparator());
            remarkSb.append(messageHelper.getAsFormat("smt.msg.0743", new Object[]{confirmUserCode, cause}));
        }
        body.setObject("remark", remarkSb.toString());
        // The two sections log the change maps returned by updateBsMo and by updateBsMoProg or
        // insertBsMoProg.
        bsLogDto.add("bs_mo").addAll(bsMoUpdateParam);
        bsLogDto.add("bs_mo_prog").addAll(bsMoProgUpdateParam);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 生成预扫描信息, 按工单-机台-料箱-位置类型对数据分组, 若smt_mo_prescan_hd中不存在该分组则生成头表及明细.
     */
    private void insertSmtMoPrescan(String orgCode, DataTable smtMoPrescanHdDataTable, List<DataRow> dsPreScanRowList) {
        // pos_type_t is normalised first, missing becoming 0 and 3 becoming 1, so the grouping key
        // and the stored header use the normalised value.
        dsPreScanRowList.forEach(x -> {
            if (x.notExistsOrIsEmpty("pos_type_t")) {
                x.setInt("pos_type_t", 0);
            }
            if (x.getInt("pos_type_t") == 3) {
                x.setInt("pos_type_t", 1);
            }
        });
        // The group key joins mn_code_t, dev_code_t, sub_code_t and pos_type_t, in the same order
        // as the header key built from mo_code, dev_code, sub_code and pos_type.
        Map<String, List<DataRow>> dsPreScanGroupMap = dsPreScanRowList.stream().collect(Collectors.groupingBy(x -> {
            String mnCodeT = x.getString("mn_code_t");
            String devCodeT1 = x.getString("dev_code_t");
            String subCodeT1 = x.getString("sub_code_t");
            int posTypeT1 = x.getInt("pos_type_t");
            return mnCodeT + devCodeT1 + subCodeT1 + posTypeT1;
        }));
        List<String> smtMoPrescanHdStrList = smtMoPrescanHdDataTable.stream().map(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_type")).collect(Collectors.toList());
        for (Map.Entry<String, List<DataRow>> entry : dsPreScanGroupMap.entrySet()) {
            String currentGroupKey = entry.getKey();
            // Groups that already have an open header are skipped entirely; no detail rows are
            // added to existing headers.
            if (smtMoPrescanHdStrList.contains(currentGroupKey)) {
                continue;
            }
            List<DataRow> currentGroupDsPreScanRowList = entry.getValue();
            DataRow dsPreScanRow = currentGroupDsPreScanRowList.get(0);
            String moCodeT = dsPreScanRow.getString("mn_code_t");
            String devCodeT = dsPreScanRow.getString("dev_code_t");
            String subCodeT = dsPreScanRow.getString("sub_code_t");
            int posTypeT = dsPreScanRow.getInt("pos_type_t");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("dn_rule_code", "SMT_PRESL_CODE");
            // Each new header gets a code from rule SMT_PRESL_CODE, wp_code '-' and presl_stat 1.
            String preslCode = bsService.createCode(p);
            DataRow insertHdRow = DataRowImpl.create();
            insertHdRow.setObject("org_code", orgCode);
            insertHdRow.setObject("presl_code", preslCode);
            insertHdRow.setObject("mo_code", moCodeT);
            insertHdRow.setObject("wp_code", "-");
            insertHdRow.setObject("dev_code", devCodeT);
            insertHdRow.setObject("sub_code", subCodeT);
            insertHdRow.setObject("pos_type", posTypeT);
            insertHdRow.setObject("presl_stat", 1);
            masterDaoHelper.insertTable("smt_mo_prescan_hd", insertHdRow);
            // Detail seq restarts at 1 for each header and follows the group's list order.
            int seq = 0;
            List<DataRow> smtMoPrescanDtRowList = new ArrayList<>();
            for (DataRow currentDsPreScanRow : currentGroupDsPreScanRowList) {
                DataRow insertDtRow = DataRowImpl.create();
                insertDtRow.setObject("org_code", orgCode);
                insertDtRow.setObject("presl_code", preslCode);
                seq++;
                insertDtRow.setObject("seq", seq);
                insertDtRow.setObject("pos_code", currentDsPreScanRow.getString("pos_code_t"));
                insertDtRow.setObject("lpn_id", currentDsPreScanRow.getObject("lpn_id"));
                insertDtRow.setObject("main_code", currentDsPreScanRow.getObject("main_code"));
                insertDtRow.setObject("feeder_code", currentDsPreScanRow.getObject("feeder_code"));
                smtMoPrescanDtRowList.add(insertDtRow);
            }
            masterDaoHelper.insertTable("smt_mo_prescan_dt", smtMoPrescanDtRowList);
        }
    }

    /**
     * 更新备料表回写单据编号
     */
    private void updateMesMoMtrlLdTfCode(String orgCode, String moCode, String tfCode) {
        // Only load rows without a transfer code (null or empty) are stamped, so rows of earlier
        // transfers keep theirs.
        String sql = "update mes_mo_mtrl_ld set tf_code=:tf_code " +
                " where org_code=:org_code and mo_code=:mo_code and (tf_code is null or tf_code ='')";
        DataRow p = DataRowImpl.create();
        p.setObject("tf_code", tfCode);
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * 批量更新料盘上料信息, 动作指示为5时将料盘库存标记为已用完
     */
    private void batchUpdateWithUnUseUpList(String orgCode, String tfCode, String moCode, List<DataRow> tmpUnUseUpRowList) {
        // Distinct ids are fetched in chunks of 500 before the loop, so each reel is matched in
        // memory rather than by one query per reel.
        Set<Long> mnIncSet = tmpUnUseUpRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());
        Set<String> lpnIdSet = tmpUnUseUpRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
        // 批量查询
        List<DataRow> bsMnLpnRowList = getBsMnLpnBatch(orgCode, new ArrayList<>(mnIncSet));
        List<DataRow> bsLpnStockRowList = getBsLpnStockBatch(orgCode, new ArrayList<>(lpnIdSet));

        // 批量更新
        List<DataRow> tmpUpdateBsMnLpnList = new ArrayList<>();
        List<DataRow> tmpUpdateBsLpnStockList = new ArrayList<>();
        for (DataRow tbResultRow : tmpUnUseUpRowList) {
            long mnInc = tbResultRow.getLong("mn_inc");
            String lpnId = tbResultRow.getString("lpn_id");
            int tfMmStat = tbResultRow.getInt("tf_m_stat");
            Optional<DataRow> bsMnLpnFindFirst = bsMnLpnRowList.stream().filter(x -> x.getLong("mn_inc") == mnInc).findFirst();
            // Every reel must have its bs_mn_lpn row; a missing row aborts with
            // common.undefined.with.org.
            if (!bsMnLpnFindFirst.isPresent()) {
                String mnIncName = messageHelper.getColumn("mn_inc");
                String msg = messageHelper.getAsFormat("common.undefined.with.org",
                        new Object[]{mnIncName, mnInc, orgCode});
                throw new BusinessException(msg);
            }
            DataRow oldBsMnLpnRow = bsMnLpnFindFirst.get();
            // tf_m_stat maps to lpn_mp_stat as 1→4, 2→1, 3→6, 5→3 and anything else 0.
            // insertBsMoTfMtrl uses the same mapping, and both must change together.
            int lpnMpStat = 0;
            if (tfMmStat == 1) {
                lpnMpStat = 4;
            }
            if (tfMmStat == 2) {
                lpnMpStat = 1;
            }
            if (tfMmStat == 3) {
                lpnMpStat = 6;
            }
            if (tfMmStat == 5) {
                lpnMpStat = 3;
            }

            // Copies the target, status and check fields of the tb_result row, including changes
            // made by handleSlMtrlData, into bs_mn_lpn.
            DataRow p = DataRowImpl.create();
            p.setObject("tf_code", tfCode);
            p.setObject("mp_stat_t", tbResultRow.getObject("mp_stat_t")); //状态
            p.setObject("tf_m_stat", tbResultRow.getObject("tf_m_stat")); //动作指示
            p.setObject("lpn_mp_stat", lpnMpStat); //上料状态
            p.setObject("mn_code_t", tbResultRow.getObject("mn_code_t")); //任务
            p.setObject("wp_code_t", tbResultRow.getObject("wp_code_t")); //作业
            p.setObject("pl_code_t", tbResultRow.getObject("pl_code_t")); //线别
            p.setObject("dev_code_t", tbResultRow.getObject("dev_code_t")); //机台号
            p.setObject("sub_code_t", tbResultRow.getObject("sub_code_t")); //料箱
            p.setObject("pos_code_t", tbResultRow.getObject("pos_code_t")); //位置
            p.setObject("is_auto_bind", tbResultRow.getObject("is_auto_bind")); //是否自动绑定
            p.setObject("is_check_qty", tbResultRow.getObject("is_check_qty")); //挂料数量是否校验
            p.setObject("check_cause", tbResultRow.getObject("check_cause")); //校验异常原因
            p.setObject("updated_by", requestHelper.getUser().getUserCode());
            p.setObject("updated_date", masterDaoHelper.getServerDateTime());

            p.setObject("old_mn_inc", oldBsMnLpnRow.getObject("mn_inc")); //id
            p.setObject("old_tf_code", oldBsMnLpnRow.getObject("tf_code")); //单据编号
            p.setObject("old_mp_stat_t", oldBsMnLpnRow.getObject("mp_stat_t")); //状态
            p.setObject("old_tf_m_stat", oldBsMnLpnRow.getObject("tf_m_stat")); //动作指示
            p.setObject("old_lpn_mp_stat", oldBsMnLpnRow.getObject("lpn_mp_stat")); //上料状态
            p.setObject("old_mn_code_t", oldBsMnLpnRow.getObject("mn_code_t")); //任务
            p.setObject("old_wp_code_t", oldBsMnLpnRow.getObject("wp_code_t")); //作业
            p.setObject("old_pl_code_t", oldBsMnLpnRow.getObject("pl_code_t")); //线别
            p.setObject("old_dev_code_t", oldBsMnLpnRow.getObject("dev_code_t")); //机台号
            p.setObject("old_sub_code_t", oldBsMnLpnRow.getObject("sub_code_t")); //料箱
            p.setObject("old_pos_code_t", oldBsMnLpnRow.getObject("pos_code_t")); //位置
            p.setObject("old_is_auto_bind", oldBsMnLpnRow.getObject("is_auto_bind")); //是否自动绑定
            p.setObject("old_is_check_qty", oldBsMnLpnRow.getObject("is_check_qty")); //挂料数量是否校验
            p.setObject("old_check_cause", oldBsMnLpnRow.getObject("check_cause")); //校验异常原因
            tmpUpdateBsMnLpnList.add(p);
            // Finished reels (tf_m_stat 5) also set their stock row's is_useup to 'y' once, with
            // an EVT_MES00006 log. A missing stock row aborts.
            if (tfMmStat == 5) {
                Optional<DataRow> bsLpnStockFindFirst = bsLpnStockRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId)).findFirst();
                if (!bsLpnStockFindFirst.isPresent()) {
                    String lpnIdName = messageHelper.getColumn("lpn_id");
                    String msg = messageHelper.getAsFormat("common.undefined.with.org",
                            new Object[]{lpnIdName, lpnId, orgCode});
                    throw new BusinessException(msg);
                }
                DataRow bsLpnStockRow = bsLpnStockFindFirst.get();
                String isUseup = bsLpnStockRow.getString("is_useup");
                if (!StringUtils.equals(isUseup, "y")) {
                    DataRow p2 = DataRowImpl.create();
                    p2.setObject("is_useup", "y");
                    p2.setObject("updated_by", requestHelper.getUser().getUserCode());
                    p2.setObject("updated_date", masterDaoHelper.getServerDateTime());
                    p2.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id")); //lpn_id
                    p2.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup")); //IS_USEUP   是否用完
                    tmpUpdateBsLpnStockList.add(p2);

                    BsLogDto bsLogDto = new BsLogDto();
                    DataRow body = bsLogDto.getBody();
                    body.setObject("org_code", orgCode);
                    body.setObject("evt_code", "EVT_MES00006");
                    body.addAll(bsLpnStockRow, new String[]{"lpn_id", "lpn", "mtrl_code"});
                    body.setObject("mo_code", moCode);
                    bsLogDto.add("bs_lpn_stock").addAll(p2);
                    bsService.insertBsLog(bsLogDto);
                }
            }
        }
        // Each table is updated only when there is at least one change.
        if (tmpUpdateBsMnLpnList.size() > 0) {
            masterDaoHelper.updateTable("bs_mn_lpn", tmpUpdateBsMnLpnList);
        }
        if (tmpUpdateBsLpnStockList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_stock", tmpUpdateBsLpnStockList);
        }

    }

    /**
     * 插入工单转移物料记录表bs_mo_tf_mtrl
     */
    private void insertBsMoTfMtrl(String orgCode, String tfCode, DataRow bsMoRow, DataRow tbResultRow, DataTable tbUseQtyTable) {
        // One transfer-material row per active reel, with a new uuid as id.
        DataRow p = DataRowImpl.create();

        long mnInc = tbResultRow.getLong("mn_inc");
        int tfMmStat = tbResultRow.getInt("tf_m_stat");
        // 依据tf_m_stat确定lpn_mp_stat
        int lpnMpStat = 0;
        if (tfMmStat==1) {
            lpnMpStat = 4;
        }
        if (tfMmStat==2) {
            lpnMpStat = 1;
        }
        if (tfMmStat==3) {
            lpnMpStat = 6;
        }
        if (tfMmStat==5) {
            lpnMpStat = 3;
        }
        
        // remain_qty prefers the bs_mn_lpn value from tbUseQtyTable and falls back to the
        // tb_result row's remain_qty.
        BigDecimal remainQty = tbResultRow.getNumeric("remain_qty");
        Optional<DataRowImpl> findFirst = tbUseQtyTable.stream().filter(x -> x.getLong("mn_inc")==mnInc).findFirst();
        if (findFirst.isPresent()) {
            remainQty = findFirst.get().getNumeric("remain_qty");
        }

        p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next()); // uuid
        p.setObject("org_code", orgCode);
        // Reel, position, target and check fields come from the tb_result row; prod_code comes
        // from the order.
        p.addAll(tbResultRow, new String[] {
            "mo_code","mn_inc","wp_code","pl_code","dev_code","sub_code","pos_code",
            "pos_type","lpn_id","lpn","mtrl_code","is_main","main_code","tf_m_stat",
            "used_qty","loss_qty","mo_code_t","wp_code_t","pl_code_t","dev_code_t",
            "sub_code_t","pos_code_t","mp_stat_t","is_auto_bind","is_check_qty","check_cause",
        });
        p.setObject("prod_code", bsMoRow.getObject("prod_code"));
        p.setObject("lpn_mp_stat", lpnMpStat);
        p.setObject("tf_code", tfCode);
        p.setObject("remain_qty", remainQty);

        masterDaoHelper.insertTable("bs_mo_tf_mtrl", p); // bs_mo_tf_mtrl.
    }

    /**
     * 根据tbResultDbTable插入工单转移物料记录表bs_mo_tf_mtrl
     */
    private void insertBsMoTfMtrlByTbResultDb(String orgCode, String tfCode, DataRow bsMoPreTranDataRow, DataTable tbResultDbTable) {
        // prod_code is looked up only when the document has mo_code_t; otherwise it stays null on
        // every placeholder row.
        String prodCodeT = null;
        String moCodeT = bsMoPreTranDataRow.getString("mo_code_t");
        if (StringUtils.isNotEmpty(moCodeT)) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCodeT);
            DataRow bsMoTrow = checkHelper.checkData("bs_mo", p, 5L);
            prodCodeT = bsMoTrow.getString("prod_code");
        }

        // Each database-only row becomes a placeholder with mn_inc 0, lpn and lpn_id '-', zero
        // quantities, tf_m_stat 4 and lpn_mp_stat 0.
        for (DataRow tbResultDbRow : tbResultDbTable.getRows()) {
            DataRow p = DataRowImpl.create();
            p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next()); // uuid
            p.setObject("org_code", orgCode);
            p.setObject("mn_inc", 0L);
            p.setObject("prod_code", prodCodeT);
            p.setObject("lpn_mp_stat", 0);
            p.addAll(tbResultDbRow, new String[] {
                "mo_code","wp_code","pl_code","dev_code","sub_code","pos_code",
                "pos_type","mtrl_code","is_main","main_code",
            });
            p.setObject("tf_code", tfCode);
            p.setObject("tf_m_stat", 4);
            p.setObject("lpn_id", "-");
            p.setObject("lpn", "-");
            p.setObject("used_qty", BigDecimal.ZERO);
            p.setObject("loss_qty", BigDecimal.ZERO);
            p.setObject("remain_qty", BigDecimal.ZERO);
            p.setObject("mp_stat_t", 0);
            p.setObject("is_auto_bind", "n");
            p.setObject("is_check_qty", "n");

            masterDaoHelper.insertTable("bs_mo_tf_mtrl", p); // bs_mo_tf_mtrl.
        }
    }

    /**
     * update bs_mn_lpn
     * 如果bs_mn_lpn的tf_code为空时,更新为当前的tf_code
     */
    private void updateBsMnLpnTfCode(String orgCode, String tfCode, String moCode) {
        // Stamps every reel row of the order (matched by mn_code) that has no transfer code yet.
        String sql = "update bs_mn_lpn \n"
                + " set tf_code=:tf_code \n "
                + "where org_code=:org_code and mn_code=:mo_code \n"
                + " and (tf_code is null or tf_code='')";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("tf_code", tfCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * 停步成功修改工单的物料到位状态
     * 记录日志
     */
    private void updateBsMoMoMpStatWhenStopWork(int newMoMpStat, DataRow bsMoRow) {
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");

        int moMpStat = bsMoRow.getInt("mo_mp_stat");
        // Returns without writing or logging when the status from WMS equals the stored one.
        if (newMoMpStat==moMpStat) return;

        // update bs_mo
        DataRow p = DataRowImpl.create();
        p.setObject("mo_mp_stat", newMoMpStat);
        p.setObject("old_mo_mp_stat", moMpStat);
        // Any status other than 2 clears mo_mp_edate and pm_dpart.
        if (newMoMpStat!=2) {
            p.setNull(new String[] {"mo_mp_edate", "pm_dpart"}); // 状态不为2时,到位时间和到位部门均置为空
            p.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
            p.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
        }
        p.setObject("old_org_code", bsMoRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo", p);

        // 记录日志
        BsLogDto docLog = new BsLogDto();

        // Logs only the bs_mo change map under EVT_MES00014.
        DataRow body = docLog.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014"); // 停步成功
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);

        docLog.add("bs_mo").addAll(p);

        bsService.insertBsDocLog(docLog);
    }

    /**
     * 停步成功时生成新计划记录
     */
    private DataRow insertBsMoProgWhenStopWork(DataRow bsMoRow, DataRow bsMoSmtRow,
            DataRow bsMoSchedRow) {
        // Opens the next batch after a stop: seq is the newest seq plus one, all counts start at 0
        // and moprewk_stat is 0.
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        int bomSide = bsMoSmtRow.getInt("bom_side");

        DataRow lastMoProgRow = getLastMoProg(orgCode, moCode);

        // 最近的工单计划编号,新编号为seq+1
        BigDecimal seq = lastMoProgRow.getNumeric("seq");
        BigDecimal newSeq = NumberUtils.add(seq, 1);

        BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");

        // 如果订制产能不为空,以定制产能为准
        String prodCode = bsMoRow.getString("prod_code");
        String plCode = bsMoSchedRow.getString("pl_code");
        String phaseCode = bsMoRow.getString("phase_code");
        // A custom capacity row from bsGetStdCyDataSet replaces the schedule's std_cy; if the call
        // fails or returns no rows, the schedule value is kept.
        DataTable tmpTable = invokeBsGetStdCyDataSet(orgCode, prodCode, bomSide, plCode, phaseCode);
        if (tmpTable.isNotEmpty()) {
            stdCy = tmpTable.get(0).getNumeric("std_cy");
        }

        // 新插入一条工单计划
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("seq", newSeq);
        p.setObject("pl_code", bsMoSchedRow.getObject("pl_code"));
        p.setObject("std_cy", stdCy);
        p.setObject("moprewk_stat", 0);
        p.setObject("t_qty", BigDecimal.ZERO);
        p.setObject("top_t_qty", BigDecimal.ZERO);
        p.setObject("bot_t_qty", BigDecimal.ZERO);
        p.setObject("one_t_qty", BigDecimal.ZERO);
        p.setObject("two_t_qty", BigDecimal.ZERO);
        p.setObject("scrap_qty", BigDecimal.ZERO);
        p.setObject("ld_dpart", BigDecimal.ZERO);
        p.setObject("od_t_qty", BigDecimal.ZERO);
        p.setObject("od_top_t_qty", BigDecimal.ZERO);
        p.setObject("od_bot_t_qty", BigDecimal.ZERO);
        p.setObject("od_one_t_qty", BigDecimal.ZERO);
        p.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", p);

        return p;
    }

    /**
     * 调用bsService.bsCrtMoPrewk
     */
    private void invokeBsCrtMoPrewk(String orgCode, DataRow bsMoRow, DataRow bsMoSmtRow,
            DataRow bsMoProgRow) {

        // Passes the new batch seq and the order's bom_side to bsCrtMoPrewk.
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", bsMoRow.getObject("mo_code"));
        p.setObject("aseq", bsMoProgRow.getObject("seq"));
        p.setObject("abom_side", bsMoSmtRow.getObject("bom_side"));

        bsService.bsCrtMoPrewk(p);
    }

    /**
     * 停步成功时,依据bs_mo_prog_wp重新插入第N+1个工序信息
     */
    private void updateAndInsertBsMoProgWpWhenStopWork(DataTable waittingUpdateBsMoProgWpTable) {
        // Copies the process steps that save listed before stamping them into new rows for the
        // next batch; nothing happens when none were waiting.
        if (waittingUpdateBsMoProgWpTable.isNotEmpty()) {
            Set<Integer> seqSet = waittingUpdateBsMoProgWpTable.stream().map(x -> x.getInt("seq")).collect(Collectors.toSet());
            DataRow anyRow = waittingUpdateBsMoProgWpTable.get(0);
            String orgCode = anyRow.getString("org_code");
            String moCode = anyRow.getString("mo_code");

            // get max_seq
            DataRow p = DataRowImpl.create();
            // New seq numbers continue after the highest seq of the order in bs_mo_prog_wp.
            // Example: max 6 and two copied rows give seq 7 and 8.
            String sql = "select max(seq) max_seq from bs_mo_prog_wp \n "
                    + "where org_code=:org_code and mo_code=:mo_code";
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            DataRow maxRow = masterDaoHelper.selectOne(sql, p);
            int maxSeq = maxRow.getInt("max_seq");

            // 获取待处理序号的工序数据
            sql = "select \n"
                    + " org_code ,mo_code ,seq ,mo_tpwp_id ,wu_code ,wp_ld_stat ,wp_mtld_stat ,wp_pstld_stat ,wp_stat ,\n"
                    + " is_cancel  ,std_cy ,wp_tbdate ,wp_tedate ,wp_tqty ,wp_psqty ,wp_fpsqty ,wp_ngqty ,wp_ngqty_seq ,wp_scqty ,\n"
                    + " wp_rwqty ,wp_mjqty ,wp_flqty ,wp_clqty ,tb_date ,tb_user ,tf_date ,tf_user ,tf_code ,pspl_fst_rs \n"
                    + " from bs_mo_prog_wp \n "
                    + "where org_code=:org_code and mo_code=:mo_code \n"
                    + " and seq in (:seq_list)";
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("seq_list", new ArrayList<>(seqSet));
            // Every row with one of the listed seq values is reread and copied, so the copies use
            // current column values.
            DataTable bsMoProgWpTable = masterDaoHelper.select(sql, p);

            List<DataRow> updateRowList = new ArrayList<>();
            for (DataRow x : bsMoProgWpTable.getRows()) {
                maxSeq++;

                // 复制工序信息
                DataRow tmpRow = DataRowImpl.create();
                tmpRow.addAll(x, new String[] {
                    "org_code","mo_code","mo_tpwp_id","wu_code","std_cy","wp_mtld_stat",
                    "wp_pstld_stat",
                });
                // Dates and transfer stamps are cleared and all counts restart at 0; wp_stat
                // becomes 5 and is_cancel 'n'.
                tmpRow.setNull(new String[] {
                   "wp_tbdate","wp_tedate","tf_date","tf_user",
                   "tf_code",
                });
                tmpRow.setObject("seq", maxSeq); // 序号+1

                int wpLdStat = x.getInt("wp_ld_stat");
                // wp_ld_stat 10 is carried over; any other value restarts at 0.
                if (wpLdStat==10) {
                    tmpRow.setObject("wp_ld_stat", 10);
                } else {
                    tmpRow.setObject("wp_ld_stat", 0);
                }
                tmpRow.setObject("is_cancel", "n");
                tmpRow.setObject("wp_stat", 5);
                tmpRow.setObject("wp_tqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_psqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_fpsqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_ngqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_ngqty_seq", BigDecimal.ZERO);
                tmpRow.setObject("wp_scqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_rwqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_mjqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_flqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_clqty", BigDecimal.ZERO);

                updateRowList.add(tmpRow);
            }

            // The copies are inserted as new rows in one call.
            masterDaoHelper.insertTable("bs_mo_prog_wp", updateRowList); // bs_mo_prog_wp.
        }
    }

    /**
     * 停步成功时,按产线其它计划修改本工单计划时间
     */
    private void upBsMoSchedWhenStopWork(DataRow bsMoRow, DataRow bsMoSmtRow, DataRow bsMoSchedRow) {

        // Reschedules a stopped order to start 10 minutes after the latest planned end of other
        // mo_stat 1 or 5 orders on its line, and to end after its remaining quantity at std_cy
        // units per hour.
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        String plCode = bsMoSchedRow.getString("pl_code");

        // 如果产线上没有其它计划不处理
        String sql = "select max(b.pedate) max_pedate \n"
                + " from bs_mo a \n"
                + " inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + " where a.org_code=:org_code \n"
                + " and a.mo_code<>:mo_code \n"
                + " and b.pl_code=:pl_code \n"
                + " and a.mo_stat in (1,5)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("pl_code", plCode);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
        // With no such other order on the line, nothing changes and nothing is logged.
        if (!tmpRow.existsAndNotEmpty("max_pedate")) return;
        Date maxPedate = tmpRow.getDate("max_pedate");
        p.clear();

        // 如果订制产能不为空,以定制产能为准
        String prodCode = bsMoRow.getString("prod_code");
        int bomSide = bsMoSmtRow.getInt("bom_side");
        String phaseCode = bsMoRow.getString("phase_code");
        DataTable tmpTable = invokeBsGetStdCyDataSet(orgCode, prodCode, bomSide, plCode, phaseCode);
        // Without a custom capacity row std_cy stays 0 here, and the guard below then divides by
        // 1.
        BigDecimal stdCy = BigDecimal.ZERO;
        if (tmpTable.isNotEmpty()) {
            stdCy = tmpTable.get(0).getNumeric("std_cy");
        }

        // 已生产数量合计
        sql = "select sum(t_qty) t_qtys from bs_mo_prog \n "
                + "where org_code =:org_code \n "
                + "and mo_code =:mo_code ";
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow tmpResultRow = masterDaoHelper.selectOne(sql, p);
        BigDecimal tQtys = tmpResultRow.getNumeric("t_qtys");

        BigDecimal pQty = bsMoRow.getNumeric("p_qty"); // 获取工单生产数量
        // Remaining = planned quantity minus the t_qty of every batch.
        BigDecimal remainProdQty = NumberUtils.subtract(pQty, tQtys); // 剩余数量

        Date maxPedateAfter10 = DateTimeUtils.addMinutes(maxPedate, 10); // maxPedate后10分钟安排计划
        BigDecimal tmpStdCy = NumberUtils.equal(stdCy, BigDecimal.ZERO)? BigDecimal.ONE : stdCy; // 除数不能为0
        // Example: remaining 600 and std_cy 120 give 600*60/120 = 300 minutes; intValue drops any
        // fraction before the minutes are added.
        BigDecimal tmpMin = NumberUtils.divide(NumberUtils.multiply(remainProdQty, 60), tmpStdCy);
        Date pedate = DateTimeUtils.addMinutes(maxPedateAfter10, tmpMin.intValue()); // 依据剩余数量和产能计算计划结束时间

        // 更新计划开始时间和计划结束时间
        p.clear();
        // std_cy is written only when a custom capacity row was found.
        if (tmpTable.isNotEmpty()) {
            p.setObject("std_cy", stdCy);
            p.setObject("old_std_cy", bsMoSchedRow.getObject("std_cy"));
        }
        p.setObject("pbdate", maxPedateAfter10);
        p.setObject("old_pbdate", bsMoSchedRow.getObject("pbdate"));
        p.setObject("pedate", pedate);
        p.setObject("old_pedate", bsMoSchedRow.getObject("pedate"));
        p.setObject("old_org_code", bsMoSchedRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoSchedRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo_sched", p);

        // 记录日志
        BsLogDto docLogDto = new BsLogDto();

        DataRow body = docLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014"); // 停步成功
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);

        docLogDto.add("bs_mo_sched").addAll(p);

        bsService.insertBsDocLog(docLogDto);
    }

    /**
     * 取消关联扫描状态
     */
    private void updateMesMoSubScan(String orgCode, String moCode) {
        // Clears is_prod_scan on every scan row of the order that has it set.
        String sql = "update mes_mo_sub_scan \n"
                + " set is_prod_scan='n', \n"
                + " updated_by=:updated_by, updated_date=:updated_date \n"
                + " where org_code=:org_code and mo_code=:mo_code and is_prod_scan='y' ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("updated_by", requestHelper.getUser().getUserCode());
        p.setObject("updated_date", masterDaoHelper.getServerDateTime());

        masterDaoHelper.update(sql, p);
    }

    /**
     * SMT生产成功时更新工单计划: bs_mo_sched.pedate=当前时间
     */
    private void updateBsMoSchedWhenSuccessWork(DataRow bsMoSchedRow) {
        // 完成工单,执行更新工单计划
        DataRow updateP = DataRowImpl.create();
        // Only pedate changes; the planned start is left as it is.
        updateP.setObject("pedate", masterDaoHelper.getServerDateTime());

        updateP.setObject("old_org_code", bsMoSchedRow.getObject("org_code"));
        updateP.setObject("old_mo_code", bsMoSchedRow.getObject("mo_code"));
        updateP.setObject("old_pedate", bsMoSchedRow.getObject("pedate"));
        masterDaoHelper.updateTable("bs_mo_sched", updateP);
    }

    /**
     * 修改工单转移单为已转移状态
     */
    private void updateBsMoTfToAlready(DataRow custTfParam, DataRow bsMoTfRow) {
        // Sets tf_stat 2 with user and time, and stores the final tool and downstream transfer
        // types. After this, getMoPreTranDataRow no longer returns the document.
        DataRow p = DataRowImpl.create();
        p.setObject("tf_stat", 2);
        p.setObject("tf_user", requestHelper.getUser().getUserCode());
        p.setObject("tf_date", masterDaoHelper.getServerDateTime());
        p.setObject("mtool_tf_type", custTfParam.getObject("mtool_tf_type"));
        p.setObject("post_tf_type", custTfParam.getObject("post_tf_type"));
        p.setObject("old_tf_code", bsMoTfRow.getObject("tf_code"));
        p.setObject("old_tf_stat", bsMoTfRow.getObject("tf_stat"));
        p.setObject("old_tf_user", bsMoTfRow.getObject("tf_user"));
        p.setObject("old_tf_date", bsMoTfRow.getObject("tf_date"));
        p.setObject("old_mtool_tf_type", bsMoTfRow.getObject("mtool_tf_type"));
        p.setObject("old_post_tf_type", bsMoTfRow.getObject("post_tf_type"));
        masterDaoHelper.updateTable("bs_mo_tf", p);
    }

    /**
     * 对工单关联的刮刀和钢网(mmd_type为2、3)执行脱机操作
     */
    private void scraperAndMeshOffLine(String orgCode, String moCode, String tfCode) {
        // Tools are those whose model has mmd_type 2 or 3 and whose mes_mo_eam link (eam_src 2) to
        // the order is still active.
        String sql = "select c.*, a.mtool_code, b.mmd_type \n "
                + "from bs_mtool a \n"
                + " inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code \n"
                + " inner join mes_mo_eam c on a.org_code=c.org_code and c.eam_code=a.mtool_code and c.eam_src=2 \n "
                + "where b.mmd_type in(2,3) \n"
                + " and c.org_code=:org_code and c.mo_code=:mo_code \n"
                + " and c.is_rel_mo='y'";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        // p is shared and cleared for each row; each call gets the tool code and the full joined
        // row as dseam.
        tmpTable.forEach(x -> {
            p.clear();

            int mmdType = x.getInt("mmd_type");
            // mmd_type 2 goes to smtGwOffLineById, every other row (type 3 by the query) to
            // smtGdOffLineById.
            if (mmdType==2) {
                // 刮刀处理
                p.setObject("aorg_code", orgCode);
                p.setObject("agw_code", x.getString("mtool_code"));
                p.setObject("atf_code", tfCode);
                p.setObject("dseam", x);
                smtEquipCommonService.smtGwOffLineById(p);
            } else {
                // 丝网处理
                p.setObject("aorg_code", orgCode);
                p.setObject("agd_code", x.getString("mtool_code"));
                p.setObject("atf_code", tfCode);
                p.setObject("dseam", x);
                smtEquipCommonService.smtGdOffLineById(p);
            }
        });
    }

//解除MES_MO_EAM与工单的关联并清除BS_DEV的线别
private void updateMesMoEamAndBsDev(String orgCode,String plCode,String moCode){
    //更新mes_mo_eam
    String sql="select a.moeam_inc, a.is_rel_mo, a.un_rel_by, a.un_rel_date ,c.org_code,c.dev_code, c.dev_stat, c.pl_code \n" +
        " from bs_dev c \n" +
        " inner join mes_mo_eam a on a.org_code=c.org_code and a.eam_code=c.dev_code and a.eam_src=1 \n" +
        " where a.org_code=:org_code and a.mo_code=:mo_code \n" +
        " and a.is_rel_mo='y' and a.pl_code=:pl_code";
    // The query joins the active device links (eam_src 1) of the order on this line with their
    // bs_dev rows; one device may appear in several rows.
    DataRow p=DataRowImpl.create();
    p.setObject("org_code",orgCode);
    p.setObject("pl_code",plCode);
    p.setObject("mo_code",moCode);

    // Keeps the first row per dev_code so each device is updated once, while every link row is
    // released below.
    DataTable tmpTable = masterDaoHelper.select(sql,p);
    // 每个设备只取第一行
    Map<String, DataRow> devCodRowMap = (Map) tmpTable.stream()
        .collect(
            Collectors.groupingBy(x->x.getString("dev_code"),
                Collectors.collectingAndThen(Collectors.toList(),list->list.get(0))
            )
        );

    // Each link gets is_rel_mo 'n' with the releasing user and time.
    tmpTable.forEach(x->{
        p.clear();
        p.setObject("is_rel_mo","n");
        p.setObject("un_rel_by",this.requestHelper.getUser().getUserCode());
        p.setObject("un_rel_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("old_moeam_inc",x.getObject("moeam_inc"));
        p.setObject("old_is_rel_mo",x.getObject("is_rel_mo"));
        p.setObject("old_un_rel_by",x.getObject("un_rel_by"));
        p.setObject("old_un_rel_date",x.getObject("un_rel_date"));
        masterDaoHelper.updateTable("mes_mo_eam",p);
    });

    //更新bs_dev
    devCodRowMap.forEach((k,x)->{
        // The device leaves the line: pl_code becomes null, and dev_stat 1 becomes 2; other
        // dev_stat values stay.
        p.clear();
        p.setNull("pl_code");
        int oldDevStat=x.getInt("dev_stat");
        if(1==oldDevStat){
            p.setObject("dev_stat",2);
            p.setObject("old_dev_stat",x.getObject("dev_stat"));
        }
        p.setObject("old_org_code",x.getObject("org_code"));
        p.setObject("old_dev_code",x.getObject("dev_code"));
        p.setObject("old_pl_code",x.getObject("pl_code"));
        masterDaoHelper.updateTable("bs_dev",p);
    });

}

//返冲下层转换单
private void invokePostDownTf(DataRow params){
    mesSmartTranService.checkPostDownTf(params);
}

//更新关联异常信息
private void updateBsExceHandle(String orgCode,String moCode,String userCode,String tfCode){
    // Closes only open records (exce_hand_stat 0) whose doc_code is the order, with a handling
    // note from smt.msg.0894 that includes the transfer code.
    String updateSql="update bs_exce_handle \n" +
        " set exce_hand_stat=1, exce_hand_cmp_date=:exce_hand_cmp_date,exce_hand_user=:exce_hand_user, \n" +
        " exce_hand_method=:exce_hand_method \n" +
        " where org_code=:org_code and doc_code=:mo_code \n" +
        " and exce_hand_stat=0 ";
    String exceHandMethodMsg=this.messageHelper.getAsFormat("smt.msg.0894",new Object[]{tfCode});

    DataRow p=DataRowImpl.create();
    p.setObject("exce_hand_cmp_date",masterDaoHelper.getServerDateTime());
    p.setObject("exce_hand_user",userCode);
    p.setObject("exce_hand_method",exceHandMethodMsg);
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);
    masterDaoHelper.update(updateSql,p);
}

/**
 * Passes the tool transfer type on to MesSmartTranService.checkMtoolDownTf.
 */
private void invokeMtoolDownTf(DataRow params){
    mesSmartTranService.checkMtoolDownTf(params);
}

//  取最新子工单的完工数，并产生异动队列
private void insertBsQueueWithNotComplexMo(DataRow bsMoRow){
    // q is the sum of t_qty over every batch of the order, with nulls counted as 0, so it is the
    // whole produced quantity and not just this transfer's.
    String orgCode=bsMoRow.getString("org_code");
    String moCode=bsMoRow.getString("mo_code");


    DataRow p=DataRowImpl.create();

    // 取最新子工单的完工数
    String sql="select sum(case when t_qty is null then 0 else t_qty end) t_qtys \n"+
        " from bs_mo_prog \n"+
        " where org_code=:org_code and mo_code=:mo_code \n";

    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);

    DataRow tQtysRow=this.masterDaoHelper.selectOne(sql,p);

    BigDecimal q=tQtysRow.getNumeric("t_qtys");

    //产生转换代码
    DataRow codeParams=DataRowImpl.create();
    codeParams.setString("org_code",bsMoRow.getString("org_code"));
    codeParams.setString("dn_rule_code","BS_TRX_CODE");
    // A transaction code from rule BS_TRX_CODE is drawn even when q turns out not positive and no
    // row is inserted.
    String trxCode= this.bsService.createCode(codeParams);

    p.clear();

    p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
    p.setObject("org_code", orgCode);
    p.setObject("trx_code", trxCode);
    p.setObject("trx_seq", 1);
    p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    p.setObject("trx_post", "n");
    // The queue row posts the order's product as mtrl_code, with trx_type MES0001, trx_seq 1 and
    // trx_post 'n'.
    p.setObject("trx_type", "MES0001");
    p.setObject("o_inf_type", 1);
    p.setObject("opt_src_type", 49);
    p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
    p.setObject("quantity", q);
    p.setObject("mo_code", bsMoRow.getObject("mo_code"));
    p.setObject("erp_mo", bsMoRow.getObject("erp_mo"));
    p.setObject("post_num", BigDecimal.ZERO);
    p.setObject("is_del", "n");
    p.setObject("ref_trx_seq", 0L);
    p.setObject("merge_qty", BigDecimal.ZERO);
    // Only a positive total is queued.
    if(NumberUtils.greater(q,0)) {
        masterDaoHelper.insertTable("bs_queue", p);
    }
}

//取最新子工单的完工数，并产生异动队列
private void  insertBsQueueWithComplexMo(DataRow bsMoRow){

    // Splits the complex order's produced total over its child orders grouped by product, and
    // queues one row per child with ref_trx_code set to the complex order.
    String orgCode=bsMoRow.getString("org_code");
    String moCodeC=bsMoRow.getString("mo_code");

    String prodCodeC=bsMoRow.getString("prod_code");

    BigDecimal pQtyC=bsMoRow.getNumeric("p_qty");


    String sql=null;
    DataRow p= DataRowImpl.create();

     // board_qty per product comes from the complex material definition of the complex order's
     // product.
     sql="select b.prod_code,sum(b.board_qty) board_qty \n"+
         " from bs_complex_mtrl_hd a \n"+
         " left join bs_complex_mtrl b on a.org_code =b.org_code and a.complex_mtrl_code =b.complex_mtrl_code \n"+
         " where a.org_code =:org_code and a.complex_prod_code =:prod_code \n"+
         " group by b.prod_code ";

    p.clear();
    p.setObject("org_code",orgCode);
    p.setObject("prod_code",prodCodeC);

    DataTable dsProdTable=this.masterDaoHelper.select(sql,p);

    //取复合工单下的子工单
    sql="select mo_code,erp_mo,prod_code,p_qty \n"+
        " from bs_mo \n"+
        " where org_code=:org_code and complex_mo_code=:mo_code \n"+
        " and is_complex_mo<>'y' ";
    p.clear();
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCodeC);

    // Child orders are those whose complex_mo_code is this order and whose is_complex_mo is not
    // 'y'.
    DataTable dsMosTable=this.masterDaoHelper.select(sql,p);

    sql="select prod_code,sum(p_qty) p_qtys \n"+
        " from bs_mo \n"+
        " where org_code=:org_code and complex_mo_code=:mo_code and is_complex_mo<>'y' \n"+
        " group by prod_code ";

     DataTable dsMosProdQtysTable=this.masterDaoHelper.select(sql,p);

    sql="select sum(case when t_qty is null then 0 else t_qty end) t_qtys \n"+
        " from bs_mo_prog \n"+
        " where org_code=:org_code and mo_code=:mo_code \n";

    // p still holds org_code and mo_code from the previous queries, so q is the complex order's
    // own produced t_qty.
    DataRow tQtysRow=this.masterDaoHelper.selectOne(sql,p);
    BigDecimal q=tQtysRow.getNumeric("t_qtys");

    BigDecimal dtqtys=null;
    BigDecimal tmpPqtys=null;
    BigDecimal tmpPqty=null;
    BigDecimal tmpBoardQty=null;
    BigDecimal quantity=null;
    BigDecimal pqtys=null;
    DataRow dsProdRow=null;
    Optional<DataRowImpl> findFirst=null;
    String isComplex=null;

    for(DataRow dsMosProdQtysRow:dsMosProdQtysTable.getRows()){

        String prodCode=dsMosProdQtysRow.getString("prod_code");
        pqtys=dsMosProdQtysRow.getNumeric("p_qtys");

        List<DataRowImpl> dsMoSdtRowList=dsMosTable.stream().filter(x->StringUtils.equals(x.getString("prod_code"),prodCode)).collect(Collectors.toList());

        findFirst=dsProdTable.stream().filter(x->StringUtils.equals(x.getString("prod_code"),prodCode)).findFirst();
        dsProdRow=null;
        dtqtys=null;
        isComplex=null;
        // Products in the definition get a total of q * board_qty; others get q * (product plan /
        // complex plan). Example: q 100 with board_qty 2 gives 200; without it, a product plan of
        // 300 out of 500 gives 60.
        if(findFirst.isPresent()){
            dsProdRow=findFirst.get();
            BigDecimal boardQty = dsProdRow.getNumeric("board_qty");
            dtqtys =NumberUtils.multiply(q, boardQty);
            isComplex="y";
        }
        else{
            dtqtys=NumberUtils.multiply(q,NumberUtils.divide(pqtys,pQtyC));
            isComplex="n";
        }

        // index counts the children of the current product from 1; the last child receives what is
        // left, so the parts add up to the product's total.
        int size=dsMoSdtRowList.size();
        int index=1;
        // 最后一张子工单取剩余数量
        for(DataRow dsMoSdtRow:dsMoSdtRowList) {

            //产生转换代码
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", bsMoRow.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            // Each child gets its own transaction code, and trx_seq is the child's index within
            // its product.
            String trxCode = this.bsService.createCode(codeParams);

            //复合料号中有该产品，按拼板数分配
            if(StringUtils.equals(isComplex, "y")) {
                quantity=null;
                if (index == size)
                    quantity = dtqtys;
                else {
                    // A non-last child gets q * board_qty * p_qty/p_qtys. Example: q 100,
                    // board_qty 2, children 300 and 200 out of 500: the first gets 120 and the
                    // last 200 - 120 = 80.
                    tmpBoardQty= dsProdRow.getNumeric("board_qty");
                    tmpPqty= dsMoSdtRow.getNumeric("p_qty");
                    tmpPqtys= dsMosProdQtysRow.getNumeric("p_qtys");
                    BigDecimal tmp1= NumberUtils.divide(tmpPqty,tmpPqtys);
                    tmp1=NumberUtils.multiply(tmpBoardQty,tmp1);
                    quantity =NumberUtils.multiply(q,tmp1);
                    dtqtys =NumberUtils.subtract(dtqtys , quantity);
                }

                p.clear();
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("org_code", orgCode);
                p.setObject("trx_code", trxCode);
                p.setObject("trx_seq", index);
                p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                p.setObject("quantity", quantity);
                p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
                p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
                p.setObject("trx_post", "n");
                p.setObject("trx_type", "MES0001");
                p.setObject("o_inf_type", 1);
                p.setObject("opt_src_type", 49);
                p.setObject("post_num", 0);
                p.setObject("is_del", "n");
                p.setObject("ref_trx_seq", 0L);
                p.setObject("merge_qty", BigDecimal.ZERO);
                p.setObject("ref_trx_code", moCodeC);
                // Zero or negative shares are not queued.
                if(NumberUtils.greater(quantity,0)) {
                    masterDaoHelper.insertTable("bs_queue", p);
                }
            }

            //否则按计划数比例分配
            else
            {
                quantity=null;
                if (index == size)
                    quantity = dtqtys;
                else {
                    tmpPqtys= dsMosProdQtysRow.getNumeric("p_qtys");
                    tmpPqty= dsMoSdtRow.getNumeric("p_qty");
                    // A non-last child gets q * (p_qtys/pQtyC) * (p_qty/p_qtys). Example: q 100,
                    // product plan 300 out of 500, child 100 out of 300 gives 20.
                    BigDecimal tmp1= NumberUtils.divide(tmpPqtys,pQtyC);
                    BigDecimal tmp2=NumberUtils.divide(tmpPqty,tmpPqtys);
                    quantity =NumberUtils.multiply(q,NumberUtils.multiply(tmp1,tmp2));
                    dtqtys =NumberUtils.subtract(dtqtys , quantity);
                }

                p.clear();
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("org_code", orgCode);
                p.setObject("trx_code", trxCode);
                p.setObject("trx_seq", index);
                p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                p.setObject("quantity", quantity);
                p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
                p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
                p.setObject("trx_post", "n");
                p.setObject("trx_type", "MES0001");
                p.setObject("o_inf_type", 1);
                p.setObject("opt_src_type", 49);
                p.setObject("post_num", 0);
                p.setObject("is_del", "n");
                p.setObject("ref_trx_seq", 0L);
                p.setObject("merge_qty", BigDecimal.ZERO);
                p.setObject("ref_trx_code", moCodeC);
                if(NumberUtils.greater(quantity,0)) {
                    masterDaoHelper.insertTable("bs_queue", p);
                }
            }
            // index advances per child whether or not a row was inserted.
            index++;
        }
    }
}

//更新子工单超领完工判断
private void  updateBsMoIsMtrlOverWhenComplete(String orgCode,String moCode){
    String sql=null;

    DataRow p=DataRowImpl.create();
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);

    // Rereads the order so the check sees the status written earlier in save.
    DataRow bsMoRow=this.checkHelper.checkData("bs_mo", p, 5L);

    //子工单状态
    int moStat = bsMoRow.getInt("mo_stat");
    String isMtrlover = bsMoRow.getString("is_mtrlover");
    // Does nothing unless mo_stat is 4 and is_mtrlover is not yet 'y'.
    if (moStat != 4 || StringUtils.equals(isMtrlover, "y")) {
        return;
    }

    sql="select 1 from bs_mn_lpn \n"+
        " where org_code =:org_code and mn_code =:mo_code \n"+
        " and lpn_mp_stat in (1,4,6)";

    boolean tmpHasData=this.masterDaoHelper.hasData(sql,p);

    // is_mtrlover becomes 'y' only when no reel of the order remains in lpn_mp_stat 1, 4 or 6.
    if (!tmpHasData) {
        p.clear();
        p.setObject("is_mtrlover", "y");
        p.setObject("old_org_code",bsMoRow.getObject("org_code"));
        p.setObject("old_mo_code",bsMoRow.getObject("mo_code"));
        p.setObject("old_is_mtrlover",bsMoRow.getObject("is_mtrlover"));
        this.masterDaoHelper.updateTable("bs_mo",p);

        BsLogDto docLogDto=new BsLogDto();
        DataRow body=docLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014");
        body.setObject("evt_date",this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);
        docLogDto.add("bs_mo").addAll(p);
        this.bsService.insertBsDocLog(docLogDto);
    }
}

//更新托盘为未绑定
private void updateBsMnLpnIsBindToN(long mnInc){
    // Loads the reel row through checkData and sets only is_bind to 'n'; feeder_code and bind data
    // stay.
    DataRow p=DataRowImpl.create();
    p.setObject("mn_inc",mnInc);
    DataRow bsMnLpnRow=this.checkHelper.checkData("bs_mn_lpn", p,5L);
    p.clear();
    p.setObject("is_bind","n");
    p.setObject("old_is_bind",bsMnLpnRow.getObject("is_bind"));
    p.setObject("old_mn_inc",bsMnLpnRow.getObject("mn_inc"));
    this.masterDaoHelper.updateTable("bs_mn_lpn",p);
}

//查询统计信息
private DataRow  invokeToGetTbResult(String orgCode,String moCode,String moCodeT,DataRow tfParamRow){

    DataRow p=DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("mo_code_t", moCodeT);
    p.addAll(tfParamRow);
    // The result row is returned as is, with its tb_result and tb_result_db tables.
    DataRow resultRow=this.smtPreTranService.queryCommStatements(p);
    return resultRow;
}

/**
 * Reads mo_mp_stat from the row returned by WmsMoCommonService.wmsGetMoMpStatForSmt.
 */
private int invokeToGetMoMpStat(String orgCode,String moCode){
    int newMoMpStat=0;

    DataRow p= DataRowImpl.create();
    p.setString("aorg_code",orgCode);
    p.setString("amo_code",moCode);
    DataRow r=this.wmsMoCommonService.wmsGetMoMpStatForSmt(p);

    newMoMpStat=r.getInt("mo_mp_stat");

    return newMoMpStat;
}

	/**
	 * 按顶面、底面数量汇总物料的需领数和在库数
	 */
	private DataTable summaryMtrlDosageWithTopAndBot(BigDecimal topQtys, BigDecimal botQtys, int bsp001Val,
			DataRow dsTqtysRow, DataRow bsMoRow) {
		// Builds the required (tns) and issued (mpqtys) quantities per material from side ratios
		// crt = top total / plan and crb = bottom total / plan, each capped at 1.
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// A missing total counts as 0, so that side contributes nothing.
		topQtys = null == topQtys ? BigDecimal.ZERO : topQtys;
		botQtys = null == botQtys ? BigDecimal.ZERO : botQtys;
		BigDecimal crt = NumberUtils.divide(topQtys, pQty);
		crt = NumberUtils.greater(crt, BigDecimal.ONE) ? BigDecimal.ONE : crt;
		BigDecimal crb = NumberUtils.divide(botQtys, pQty);
		crb = NumberUtils.greater(crb, BigDecimal.ONE) ? BigDecimal.ONE : crb;
		// bsp001 0 summarises per material code; any other value merges materials through
		// mergerMainCode and summarises per merged group.
		if (bsp001Val == 0) {
			// 1.取出相关物料的需领和在库
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			DataTable mtrllocDosagesTable = getMtrllocDosagesGroupByMtrlCode(orgCode, moCode);
			// 将原数据按物料编码合并一下
			mpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			// Both tables are reduced to one row per mtrl_code with summed quantities and
			// comma-joined main codes.
			bsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			// 3.整合数据产生批次明细并返回
			for (DataRow bsMnMtrlMnQtysRow : bsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");// 因为上面已经合并过，所以这里也可以直接取
				
				// Issued quantity defaults to 0 when the material has no reel rows.
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				BigDecimal mpQtys = null;
				BigDecimal tns = null;
				// 获取物料的在库量
				mpQtys = mpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode)).findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode)).getNumeric("mpqtys");

				//计算物料的需领数
				if (mtrlSpcl == 4) {
					//特殊物料
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					// mtrl_spcl 4 uses the larger side ratio and is not rounded here. Example: nn
					// 1000 with crt 0.5 and crb 0.3 gives 500.
					tns = NumberUtils.multiply(nnQtys, maxCr);
				}else {
					//普通物料
					DataRow mtrllocDosagesRow = mtrllocDosagesTable.stream().filter(m -> StringUtils.equals(m.getString("mtrl_code"), mtrlCode))
							.findFirst().orElse((DataRowImpl) getEmptyMtrllocDosagesRow(mtrlCode));
					BigDecimal topDosages = mtrllocDosagesRow.getNumeric("top_dosages");
					BigDecimal botDosages = mtrllocDosagesRow.getNumeric("bot_dosages");
					BigDecimal dosages = mtrllocDosagesRow.getNumeric("dosages");
					// A dosages of 0 is replaced by 1 to avoid dividing by zero.
					dosages = NumberUtils.equal(dosages, BigDecimal.ZERO) ? BigDecimal.ONE : dosages;
					// tns = nn*crt*top/dosages + nn*crb*bot/dosages, rounded up. Example: nn 1000,
					// crt 0.5, crb 0.3, top 2, bot 1 and dosages 3 give 333.33 + 100 = 433.33,
					// stored as 434.
					BigDecimal tnst = NumberUtils.multiply(nnQtys,crt);
					tnst = NumberUtils.multiply(tnst,topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys,crb);
					tnsb = NumberUtils.multiply(tnsb,botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns = NumberUtils.add(tnst, tnsb);

					tns = tns.setScale(0, RoundingMode.UP);
				}
				DataRow t = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		}
		else
		{
			// 1.取出相关物料的需领和在库
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			// Per-row tables: reel issue quantities, requirement rows and mtrlloc dosages, all
			// ungrouped.
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);

			// 3.合并主产品后的部分
			DataTable newQtBom = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			// Each merged group carries comma-joined main_codes, its first row's mtrl_spcl and
			// summed nn_qty.
			for (DataRow row : newQtBom.getRows()) {
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");

				String [] mainCodeArr = StringUtils.split(mainCodes,",");

				List<BigDecimal>	topDosagesList = new ArrayList<BigDecimal>();
				List<BigDecimal>	botDosagesList =  new ArrayList<BigDecimal>();
				List<BigDecimal>	dosagesList =  new ArrayList<BigDecimal>();
				List<BigDecimal>	mpqtysList = new ArrayList<BigDecimal>();

				// Top, bottom and total dosages and issued quantity are summed per main code and
				// then over all main codes of the group; a main code without rows adds 0.
				for(String mainCode : mainCodeArr) {
					//针对每个主产品的上下限和在库
					BigDecimal currentMainCodeTopDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("top_dosage") ? BigDecimal.ZERO : x.getNumeric("top_dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeTopDosage = optional.get();
							}
						}
					}
					topDosagesList.add(currentMainCodeTopDosage);

					BigDecimal currentMainCodeBotDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("bot_dosage") ? BigDecimal.ZERO : x.getNumeric("bot_dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeBotDosage = optional.get();
							}
						}
					}
					botDosagesList.add(currentMainCodeBotDosage);

					BigDecimal currentMainCodeDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRowImpl> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("dosage") ? BigDecimal.ZERO : x.getNumeric("dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeDosage = optional.get();
							}
						}
					}
					dosagesList.add(currentMainCodeDosage);

					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRowImpl>  tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeMpQty = optional.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}
				//合并所有主产品的上下限之和，
				BigDecimal topDosages   = topDosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal botDosages   = botDosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal dosages   = dosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal mpQtys   = mpqtysList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal tns = null;
				// Same side formulas as the per-material branch; here rounding up to scale 0
				// applies to mtrl_spcl 4 as well.
				if (mtrlSpcl == 4) {
					//特殊物料
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					tns = NumberUtils.multiply(nnQtys, maxCr);
				}else{
					//普通物料
					BigDecimal tnst = NumberUtils.multiply(nnQtys,crt);
					tnst = NumberUtils.multiply(tnst,topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys,crb);
					tnsb = NumberUtils.multiply(tnsb,botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns =  NumberUtils.add(tnst,tnsb);
				}
				tns = tns.setScale(0, RoundingMode.UP);
				// Group rows have no mtrl_code; main_codes stands in as main_code and is_main is
				// 'y'.
				DataRow t = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl)t);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 按整体数量汇总物料的需领数和在库数
	 */
	private DataTable summaryMtrlDosageWithWhole(BigDecimal tQtys	, int bsp001Val, DataRow dsTqtysRow,
			DataRow bsMoRow) {
		// cr = total / plan, capped at 1, and tns = nn * cr rounded up. Example: nn 2000, total
		// 300 and plan 1000 give 600.
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		BigDecimal cr = NumberUtils.divide(tQtys, pQty);
		boolean appointMtrl = false;
		// The per-material summary is used only when the total reaches the plan (cr at least 1)
		// and bsp001 is 0; every other case merges by main code.
		if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
			cr = BigDecimal.ONE;
			if (bsp001Val == 0) {
				appointMtrl = true;
			}
		}
		if (appointMtrl) {
            //1.需从物料上取到需领数和在库数
            DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			//mpqtysTable 按mtrl_code分组
			DataTable newMpqtysTable =  sumMpqtysGroupByMtrlCode(mpqtysTable);

			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			//bsMnMtrlNnQtysTable 按mtrl_code分组
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			// Each grouped requirement row pairs its rounded tns with the material's summed issue,
			// or 0 when it has none.
			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				tns = tns.setScale(0, RoundingMode.UP);
				BigDecimal mpqtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode)).findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode)).getNumeric("mpqtys");
				DataRow r = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpqtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		}else{

			// 1.取出相关物料的需领和在库
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode); //这个在这里未使用到

			// 3.合并主产品后的部分
			DataTable newQtBom = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));
			// For every merged group, tns comes from its summed nn_qty and the issued quantity is
			// summed over its main codes.
			for (DataRow row : newQtBom.getRows()) {
				List<BigDecimal>	mpqtysList = new ArrayList<BigDecimal>();
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");
				String [] mainCodeArr = StringUtils.split(mainCodes,",");

				// Issued quantity per main code comes from the ungrouped reel rows, with missing
				// mpqty counted as 0.
				for(String mainCode : mainCodeArr) {
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());
						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> reduce = tmpList.stream()
									.map(x -> null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if(reduce.isPresent()){
								currentMainCodeMpQty = reduce.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}
				BigDecimal mpQtys   = mpqtysList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal tns = NumberUtils.multiply(nnQtys,cr);
				tns = tns.setScale(0, RoundingMode.UP);
				DataRow r = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) r);

			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 将相同的物料代码进行合并
	 */
	private DataTable sumNnqtysGroupByMtrlCode(DataTable bsMnMtrlNnQtysTable) {
		// Groups by mtrl_code. The first row of each group is updated in place with the summed
		// nn_qtys and the comma-joined main codes (blank ones as empty strings) and becomes the
		// merged row.
		Map<String,List<DataRowImpl>> tmpGroupListMap = bsMnMtrlNnQtysTable.stream()
				.collect(Collectors.groupingBy( x->  x.getString("mtrl_code"),Collectors.toList()));

		DataTable newBsMnMtrlNnQtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : tmpGroupListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			//mainCode
			String mainCodeStr =  tmpList.stream().map(x->x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "").collect(Collectors.joining(","));
			//nn_qtys
			DataRow tmpRow = tmpList.get(0);
			DataRow groupByMtrlRow  = DataRowImpl.create();
			groupByMtrlRow.addAll(tmpRow);
			// Missing nn_qtys count as 0; every group has at least one row, so get() has a value.
			BigDecimal currentGroupNnQtys = tmpList.stream().map(x->x.existsAndNotEmpty("nn_qtys") ? x.getNumeric("nn_qtys") : BigDecimal.ZERO).reduce((x, y) -> NumberUtils.add(x, y)).get();
			tmpRow.setObject("nn_qtys", currentGroupNnQtys);
			tmpRow.setObject("main_code",mainCodeStr);
			newBsMnMtrlNnQtysTable.add((DataRowImpl) tmpRow);

		}
		return newBsMnMtrlNnQtysTable;
	}

	/**
	 * 将相同的物料代码进行合并
	 */
	private DataTable sumMpqtysGroupByMtrlCode(DataTable mpqtysTable) {

		// Same merge as sumNnqtysGroupByMtrlCode, applied to the issued mpqtys.
		Map<String,List<DataRowImpl>> mtrlCodeGroupMpqtysListMap = mpqtysTable.stream()
				.collect(Collectors.groupingBy( x->  x.getString("mtrl_code"),Collectors.toList()));

		DataTable newMpqtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : mtrlCodeGroupMpqtysListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			//mainCode
			String mainCodeStr =  tmpList.stream().map(x->x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "").collect(Collectors.joining(","));
			//mpqtys
			DataRow tmpRow = tmpList.get(0);
			DataRow groupByMtrlRow  = DataRowImpl.create();
			groupByMtrlRow.addAll(tmpRow);
			BigDecimal currentGroupMpqtys = tmpList.stream().map(x->x.existsAndNotEmpty("mpqtys") ? x.getNumeric("mpqtys") : BigDecimal.ZERO).reduce((x, y) -> NumberUtils.add(x, y)).get();
			tmpRow.setObject("mpqtys", currentGroupMpqtys);
			tmpRow.setObject("main_code",mainCodeStr);
			newMpqtysTable.add((DataRowImpl) tmpRow);

		}
		return newMpqtysTable;
	}

	private DataTable getMtrlMpQty(String orgCode, String moCode) {
		// Issued quantity per reel row = lpn_init_qty - bk_qty, for mtrl_spcl 1 and 4 with
		// mn_out_date inside the window.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n"+
				" (a.lpn_init_qty -a.bk_qty) mpqty \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2" ;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 从物料上取到在库数
	 */
	private DataTable getMtrlMpQtysGroupByMtrlCode(String orgCode, String moCode) {
		// Same source as getMtrlMpQty, summed per material, main code and is_main.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n"+
				" sum(a.lpn_init_qty - a.bk_qty) mpqtys  \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2" +
				" group by a.org_code ,a.mtrl_code," +
				"a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}

	private DataRow getEmptyMpQtysRow(String mtrlCode) {
		DataRow r = DataRowImpl.create();
		r.setObject("mtrl_code", mtrlCode);
		r.setObject("mpqtys", BigDecimal.ZERO);
		return r;
	}

	/**
	 * 获取产品的批量和单位需领数，一产品可能有多个物料
	 */
	private DataTable getMtrllocDosage(String orgCode, String moCode) {
		// Raw mtrlloc rows with side and total dosage; the caller sums them per main code.
		String sql = "select a.mtrl_code, a.main_code, a.is_main, \n" +
				" a.top_dosage , \n" +
				" a.bot_dosage , \n" +
				" a.dosage \n" +
				" from bs_mo_mtrlloc a \n" +
				" where a.org_code=:org_code \n" +
				" and a.mo_code=:mo_code \n" +
				" and a.created_date between :created_date1 and :created_date2";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取指定订单的所有物料的下料情况
	 */
	private DataTable getMtrllocDosagesGroupByMtrlCode(String orgCode, String moCode) {
		// Sums the three dosages per material.
		String sql = "select a.mtrl_code, \n" + " sum(a.top_dosage) top_dosages, \n" + " sum(a.bot_dosage) bot_dosages, \n"
				+ " sum(a.dosage) dosages \n" + " from bs_mo_mtrlloc a \n" + " where a.org_code=:org_code \n"
				+ " and a.mo_code=:mo_code \n" + " and a.created_date between :created_date1 and :created_date2 \n"
				+ " group by a.org_code,a.mtrl_code";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 为没找到下料数据的物料生成数据
	 */
	private DataRow getEmptyMtrllocDosagesRow(String mtrlCode) {
		DataRow r = DataRowImpl.create();
		r.setObject("mtrl_code", mtrlCode);
		r.setObject("top_dosages", BigDecimal.ZERO);
		r.setObject("bot_dosages", BigDecimal.ZERO);
		r.setObject("dosages", BigDecimal.ZERO);
		return r;
	}

	private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
		// Requirement rows of source type 2 for mtrl_spcl 1 and 4, created inside the window.
		String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code \n" + " and a.mn_code =:mo_code \n" + " and a.mn_src_type =2 \n"
				+ " and b.mtrl_spcl in (1,4) \n"
				+ " and a.created_date between :created_date1 and :created_date2 ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Same rows as getBsMnMtrlNnQty, summed per material, main code, is_main and mtrl_spcl.
	 */
	private DataTable getBsMnMtrlNnQtysGroupMtrlCode(String orgCode, String moCode) {
		String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl  ,sum(a.nn_qty)nn_qtys \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code \n" + " and a.mn_code =:mo_code \n" + " and a.mn_src_type =2 \n"
				+ " and b.mtrl_spcl in (1,4) \n" + " and a.created_date between :created_date1 and :created_date2 \n"
				+ " group by a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_spcl ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	private DataRow createSummaryMtrlRow(String mtrlCode, String mainCode, String isMain, int mtrlSpcl, BigDecimal tns,
			BigDecimal mpqtys) {
		DataRow t = DataRowImpl.create();
		t.setObject("mtrl_code", mtrlCode);
		t.setObject("mtrl_spcl", mtrlSpcl);
		t.setObject("is_main", isMain);
		t.setObject("main_code", mainCode);
		t.setObject("tns", tns);
		t.setObject("mpqtys", mpqtys);
		// lack_qty is the absolute difference, so it is positive for both shortage and surplus:
		// tns 434 with mpqtys 400 gives 34, and mpqtys 500 gives 66.
		t.setObject("lack_qty", NumberUtils.subtract(mpqtys, tns).abs()); // 欠料数 = 用料数 - 已发料 || 超发数 = 已发料 - 用料数
		return t;
	}

	/**
	 * 检查加工件入站数至不在参数设置的允许范围内进行弹框提醒，及控制不允许超过范围提交 <br>
	 * 
	 * @param params
	 *            必需参数
	 *            <ul>
	 *            <li>org_code：组织编号</li>
	 *            <li>mo_code：订单编号</li>
	 *            <li>tf_mo_stat：过站类型 1-申请上线 2-待机(下线) 3-恢复/启动 4-删除挂线</li>
	 *            <li>atype：操作类型 0-结算，1-换单申请，2-换单结算</li>
	 *            <li>p_qty：订单数</li>
	 *            <li>qtys：本次出货数</li>
	 *            </ul>
	 */
	public void checkQtyUpperAndLowerLimit(DataRow params) {
		// Throws BusinessException on a breach. atype 1 and 2 pick their own message, and any
		// other value picks the generic one.
		String[] checkParams = new String[] { "org_code", "mo_code", "tf_mo_stat", "atype", "p_qty", "qtys" };
		checkHelper.checkParams(params, checkParams, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		int tfMoStat = params.getInt("tf_mo_stat");
		int atype = params.getInt("atype");
		BigDecimal pQty = params.getNumeric("p_qty");
		BigDecimal qtys = params.getNumeric("qtys");

		/* ********* 写mesp0094(即:本次出货数上限与下限需控制配置) *********** */
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// The order row is read only for phase_code, which selects the stage parameters.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		int mesp0094Val = getMesp0094(orgCode, phaseCode);

		// The lower-limit rules (mesp0094) apply only when tf_mo_stat is 1.
		if (tfMoStat == 1) { // 过站类型-申请上线
			// mesp0094 1 rejects any qtys below p_qty. Example: plan 1000 with qtys 990 throws.
			if (mesp0094Val == 1 && NumberUtils.greater(pQty, qtys)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0734"; // 换单申请，本次入站数[{0}]不能大于订单数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0735"; // 换单结算，本次入站数[{0}]不能大于订单数[{1}]！
				else
					errCode = "smt.msg.0733"; // 加工件结算，本次入站数[{0}]不能大于订单数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
				throw new BusinessException(msg);
			} else if (mesp0094Val == 2) { // 本次出货数不能小于订单数-入站数-下限数
				// mesp0094 2: the lower bound is p_qty - mesp0095. Example: 1000 - 20 = 980, so
				// 979 throws.
				BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数
				BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val); // 本次出货数不能小于订单数-入站数-下限数
				if (NumberUtils.less(qtys, tmp)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
					throw new BusinessException(msg);
				}
			} else if (mesp0094Val == 3) { // 如果无单生产，本次出货数不能小于订单数-(订单数*下限数/100)
				// mesp0094 3: the lower bound is p_qty * (1 - mesp0096/100). Example: 1000 with 5
				// gives 950.
				BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数%（0-100）
				BigDecimal tmp = NumberUtils.divide(mesp0096Val, 100);
				tmp = NumberUtils.subtract(BigDecimal.ONE, tmp);
				tmp = NumberUtils.multiply(pQty, tmp);
				if (NumberUtils.less(qtys, tmp)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
					throw new BusinessException(msg);
				}
			} else if (mesp0094Val == 4) { // 本次出货数不能小于订单数-入站数-下限数
				// mesp0094 4: the smaller of the two bounds applies. Example: 980 and 950 give
				// 950.
				BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数
				BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val); // 本次出货数不能小于订单数-入站数-下限数
				BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数%（0-100）
				BigDecimal tmp2 = NumberUtils.divide(mesp0096Val, 100);
				tmp2 = NumberUtils.subtract(BigDecimal.ONE, tmp2);
				tmp2 = NumberUtils.multiply(pQty, tmp2);
				BigDecimal min = null;
				if (NumberUtils.less(tmp, tmp2)) { // 取min
					min = tmp;
				} else {
					min = tmp2;
				}
				if (NumberUtils.less(qtys, min)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, min });
					throw new BusinessException(msg);
				}
			}
		}

		/* ********* 写mesp0097(首站加工件入站数超出订单数控制) *********** */
		int mesp0097Val = getMesp0097(orgCode, phaseCode);
		// The upper-limit rules (mesp0097, default 1) apply for every tf_mo_stat. With 1, qtys
		// above p_qty throws, using separate messages when tf_mo_stat is 2.
		if (mesp0097Val == 1) {
			if (tfMoStat == 2) { // 过站类型-待机
				if (NumberUtils.greater(qtys, pQty)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.1300"; // 换单申请，入库数[{0}]不能大于订单数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.1301"; // 换单结算，入库数[{0}]不能大于订单数[{1}]！
					else
						errCode = "smt.msg.0899"; // 入库数不能大于订单数！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
					throw new BusinessException(msg);
				}
			} else {
				if (NumberUtils.less(pQty, qtys)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0734"; // 换单申请，本次入站数[{0}]不能大于订单数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0735"; // 换单结算，本次入站数[{0}]不能大于订单数[{1}]！
					else
						errCode = "smt.msg.0733"; // 加工件结算，本次入站数[{0}]不能大于订单数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
					throw new BusinessException(msg);
				}
			}
		} else if (mesp0097Val == 2) { // 首站加工件本次入站数不能大于订单数+入站数+上限数控制
			// mesp0097 2: the upper bound is p_qty + mesp0098. Example: 1000 + 30 = 1030.
			BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数
			BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val); // 本次入站数不能大于订单数+入站数+设定的上限数
			if (NumberUtils.greater(qtys, tmp)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
				throw new BusinessException(msg);
			}
		} else if (mesp0097Val == 3) { // 如果无单生产，本次出货数不能大于订单数+(订单数*上限数/100)
			// mesp0097 3: the upper bound is p_qty * (1 + mesp0099/100). Example: 1000 with 5
			// gives 1050.
			BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数%（0-100）
			BigDecimal tmp = NumberUtils.divide(mesp0099Val, 100);
			tmp = NumberUtils.add(BigDecimal.ONE, tmp);
			tmp = NumberUtils.multiply(pQty, tmp);
			if (NumberUtils.greater(qtys, tmp)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
				throw new BusinessException(msg);
			}
		} else if (mesp0097Val == 4) { // 首站加工件本次入站数不能大于订单数+入站数+上限数控制
			// mesp0097 4: the larger bound applies. Example: 1030 and 1050 give 1050.
			BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数
			BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val); // 本次入站数不能大于订单数+入站数+设定的上限数
			BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数%（0-100）
			BigDecimal tmp2 = NumberUtils.divide(mesp0099Val, 100);
			tmp2 = NumberUtils.add(BigDecimal.ONE, tmp2);
			tmp2 = NumberUtils.multiply(pQty, tmp2);
			BigDecimal max = null;
			if (NumberUtils.greater(tmp, tmp2)) { // 取max
				max = tmp;
			} else {
				max = tmp2;
			}
			if (NumberUtils.greater(qtys, max)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, max });
				throw new BusinessException(msg);
			}
		}
	}

	private DataTable getMesMoWpEtByLdInc(String orgCode, long ldInc) {
		// The subquery picks the highest wpet_inc for the load inside the created_date window, and
		// the outer query returns the row with that id.
		String sql = "select \n" + " wpet_inc ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,track_num ,lpn_id, \n" + " lpn ,et_side ,pos_type ,ld_inc ,mtrl_code ,t_qty ,suck_qty ,used_qty ,dosage ,et_flag \n"
				+ " from mes_mo_wp_et \n" + " where wpet_inc =( \n" + " select max(wpet_inc) from mes_mo_wp_et \n"
				+ " where org_code =:org_code and ld_inc =:ld_inc \n"
				+ " and created_date between :date1 and :date2 \n" + " ) ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("ld_inc", ldInc);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	private DataRow getLastMoProg(String orgCode, String moCode) {
		// Returns the progress row with the highest seq for the order.
		String sql = "select \n" + " org_code ,mo_code ,seq ,pl_code ,t_qty ,top_t_qty ,bot_t_qty ,one_t_qty ,two_t_qty ,\n"
				+ " scrap_qty ,tb_date ,tb_user ,ld_edate ,ld_dpart ,tse_date ,tse_user ,tf_date ,tf_user ,tf_code ,\n"
				+ " fw_bdate ,fw_edate ,lw_bdate ,lw_edate ,std_cy ,od_t_qty ,od_top_t_qty ,od_bot_t_qty ,od_one_t_qty ,od_two_t_qty ,\n"
				+ " pspl_fst_rs \n" + " from bs_mo_prog \n" + " where org_code =:org_code \n"
				+ " and mo_code =:mo_code \n" + " and seq=( \n"
				+ " select max(seq) from bs_mo_prog where org_code =:org_code and mo_code =:mo_code \n" + " )";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return masterDaoHelper.selectOne(sql, p);
	}

	private boolean isTqtyInTarget(int tQtyType, int... targetType) {
		boolean result = false;
		// True when tQtyType equals any listed value; an empty list gives false.
		if (null != targetType && targetType.length > 0) {
			result = Arrays.stream(targetType).anyMatch(t -> t == tQtyType);
		}
		return result;
	}

	/**
	 * Types 0 and 1 need total and scrap, 2 needs both side counts, 3 also needs trace_one_is_top,
	 * and 4 needs both track counts; other types add no requirement.
	 */
	private void checkParamsWithTqtyType(int tQtyType, DataRow params) {
		debug("tQtyType:[{}]", tQtyType);
		if (isTqtyInTarget(tQtyType, 0, 1)) {
			checkHelper.checkParams(params, new String[] { "this_t_qty", "this_scrap_qty" },
					5L);
		}

		if (isTqtyInTarget(tQtyType, 2)) {
			checkHelper.checkParams(params, new String[] { "this_top_t_qty", "this_bot_t_qty" },
					5L);
		}

		if (isTqtyInTarget(tQtyType, 3)) {
			checkHelper.checkParams(params, new String[] { "this_top_t_qty", "this_bot_t_qty", "trace_one_is_top" },
					5L);
		}
		if (isTqtyInTarget(tQtyType, 4)) {
			checkHelper.checkParams(params, new String[] { "this_oneqty", "this_twoqty" },
					5L);
		}

	}

	/**
	 * True for types 2 and 3, the same set isTqtyInTarget(t, 2, 3) tests.
	 */
	private boolean tQtyTypeIsTopAndBotxxxx(int tQtyType) {
		if (tQtyType == 2 || tQtyType == 3) {
			return true;
		} else {
			return false;
		}
	}

	private void tfMoStatMesp0089Control(DataRow bsMoRow) {
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		int rcvType = bsMoRow.getInt("rcv_type");
		int mesp0089Val = getMesp0089(orgCode, phaseCode);

		// Only with mesp0089 1 and rcv_type 1 or 2: any issued reel not yet received blocks
		// completion with mes.msg.0464.
		if (mesp0089Val == 1 && (rcvType == 1 || rcvType == 2)) {// mesp0089 :回仓类型为单据回仓提供物料领料及结算物料需控制配置：是否控制，1-是，2-否
			// 参数值为是时
			boolean b = hasUnIsRcvBsMnLpnRow(orgCode, moCode);
			if (b) {
				String msg = messageHelper.getAsFormat("mes.msg.0464", new Object[] { moCode });
				throw new BusinessException(msg);
			}
		}

	}

	/**
	 * 是否有未回仓确认物料
	 */
	private boolean hasUnIsRcvBsMnLpnRow(String orgCode, String moCode) {
		// Reels of the order with mn_src_type 2, lpn_out_stat 1 and is_rcv 'n', issued inside the
		// window.
		String sql = "select mn_inc,is_rcv \n" + " from bs_mn_lpn where org_code =:org_code \n"
				+ " and mn_code=:mo_code \n" + " and mn_src_type =2 \n" + " and lpn_out_stat=1 \n"
				+ " and is_rcv ='n' \n" + " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * 取具有相同主物料编码下的数据集，再合并以上数据集具有的相同物料编码的数量。<br>
	 * <ul>
	 * <li>1、分组。</li>
	 * <li>2、合并。</li>
	 * </ul>
	 * 
	 * @param bsMnMtrlRowList
	 *            数据集
	 */
	private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {

		// Groups rows by main_code, then adds each group to the first earlier merged set that
		// shares at least one mtrl_code, or starts a new set. Example: A {m1,m2}, B {m2,m3} and C
		// {m4} give [A+B] and [C].
		Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream()
				.collect(Collectors.groupingBy(x -> x.getString("main_code")));

		List<List<DataRow>> mergerList = new ArrayList<>();// 合并后的数据集
		Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<DataRow>> entry = iterator.next();
			List<DataRow> mtrlCodeRowList = entry.getValue();
			Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code"))
					.collect(Collectors.toSet());

			int matchIndex = -1;
			for (int i = 0; i < mergerList.size(); i++) {
				List<DataRow> tmpList = mergerList.get(i);
				Set<String> currentMergerMtrlCodeSet = tmpList.stream().map(x -> x.getString("mtrl_code"))
						.collect(Collectors.toSet());
				// retainAll works on a freshly built set, so it yields the intersection without
				// changing the merged list.
				currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
				if (currentMergerMtrlCodeSet.size() > 0) {
					matchIndex = i;
					break;
				}
			}
			if (matchIndex > -1) {
				mergerList.get(matchIndex).addAll(mtrlCodeRowList);
			} else {
				mergerList.add(mtrlCodeRowList);
			}
		}
		// Each merged set yields main_codes from its is_main 'y' rows, its total nn_qty and its
		// first row's mtrl_spcl.
		DataTable table = new DataTable();
		for (List<DataRow> tmpList : mergerList) {
			// 主物料
			String mainCodes = tmpList.stream().filter(x -> StringUtils.equals(x.getString("is_main"), "y"))
					.map(x -> x.getString("main_code")).collect(Collectors.joining(","));

			// Every set holds at least one row, so get() on the reduction has a value.
			BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty"))
					.reduce((x, y) -> NumberUtils.add(x, y)).get();

			int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
			DataRow p = DataRowImpl.create();
			p.setString("main_codes", mainCodes);
			p.setInt("mtrl_spcl", mtrlSpcl);
			p.setNumeric("nn_qtys", nnQtys);
			table.add((DataRowImpl) p);
		}
		return table;
	}

	/**
	 * Reads pcb_tag from BsService.bsGetPcbCanUseTag; validate treats 1 as checking every
	 * material.
	 */
	private int invokeBsGetPcbCanUseTag(String orgCode, String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		DataRow resultRow = bsService.bsGetPcbCanUseTag(p);
		int pcbTag = resultRow.getInt("pcb_tag");
		return pcbTag;
	}

	/**
	 * Devices on the line whose model needs binding, with their fed_bind_type.
	 */
	private DataTable getMoPlDevFeedBindType(String orgCode, String plCode) {
		String sql = "select a.dev_code,c.fed_bind_type  \n"
				+ " from bs_pl_dev a \n"
				+ " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
				+ " inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n"
				+ " where a.org_code =:org_code and a.pl_code =:pl_code and c.is_need_bind ='y' ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		return masterDaoHelper.select(sql, p);
	}

	private DataTable getMoMtrllocPosCode(String orgCode, String moCode) {
		// Window sums per main_code over is_main rows give the denominators used in
		// handleSlMtrlData: dosages, top and bottom, mixed and per-track dosages. Position columns
		// take the is_main row's value, and cn counts rows per main_code and mtrl_code.
		String sql = "select main_code,mtrl_code,dev_code,sub_code,pos_code, \n"
				+ " max(case when is_main='y' then track_num else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) track_num, \n"
				+ " max(case when is_main='y' then is_mixed else null end) over(partition by main_code,wp_code,dev_code,pos_code) is_mixed, \n"
				+ " max(case when is_main='y' then dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) dosage, \n"
				+ " max(case when is_main='y' then top_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) top_dosage, \n"
				+ " max(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) bot_dosage, \n"
				+ " sum(case when is_main='y' then dosage else 0 end)over (partition by main_code) dosages, \n"
				+ " sum(case when is_main='y' then top_dosage else 0 end) over(partition by main_code) top_dosages, \n"
				+ " sum(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code) bot_dosages, \n"
				+ " sum(case when is_main='y' and is_mixed='y' then dosage  else 0 end) over(partition by main_code)mixed_dosages, \n"
				+ " sum(case when is_main='y' and track_num=1 then dosage else 0 end) over(partition by main_code) one_dosages, \n"
				+ " sum(case when is_main='y' and track_num=2 then dosage else 0 end) over(partition by main_code) two_dosages, \n"
				+ " count(1) over(partition by main_code,mtrl_code) cn \n"
				+ " from bs_mo_mtrlloc a \n"
				+ " where a.org_code =:org_code \n" + " and a.mo_code =:mo_code \n"
				+ " and exists (select 1 from bs_mtrl x where a.org_code =x.org_code and  a.mtrl_code =x.mtrl_code and x.mtrl_spcl in (1,4)) ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return masterDaoHelper.select(sql, p);
	}

    /**
     * 查询工单材料取主材料
     *
     * @return
     */
    private DataTable getMoMnMtrl(String orgCode, String moCode) {
        // Main materials (is_main 'y') with the dosage and mtrl_lev used for recalculation type
        // and loss rate.
        String sql = "select a.main_code ,a.dosage ,b.mtrl_lev  \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code and a.mn_code=:mo_code and a.is_main ='y' \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单材料领料明细
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoMtrlLd(String orgCode, String moCode) {
        // Per position, load quantity counts used_qty for ld_stat 3 rows and ld_qty otherwise, and
        // only untransferred rows (tf_code null) in the window count. Window sums give ld_qtys,
        // used_qtys and loss_qtys per main code; is_online_check is the max over the order's reels
        // of that main code.
        String sql = "select main_code,dev_code,sub_code,pos_code,ld_qty,used_qty,loss_qty,is_online_check, \n" +
                " sum(ld_qty) over (partition by main_code)ld_qtys, \n" +
                " sum(used_qty) over (partition by main_code) used_qtys, \n" +
                " sum(loss_qty) over (partition by main_code) loss_qtys \n" +
                " from (select a.main_code,a.dev_code,a.sub_code,a.pos_code,sum(case when a.ld_stat=3 then a.used_qty else a.ld_qty end) ld_qty, \n" +
                " sum(a.used_qty) used_qty, \n" +
                " sum(loss_qty) loss_qty, \n" +
                " b.is_online_check \n" +
                " from mes_mo_mtrl_ld a \n" +
                " left join (select main_code,max(is_online_check) as is_online_check from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code \n" +
                " and ld_date between :ld_date1 and :ld_date2 \n" +
                " group by main_code )b on a.main_code =b.main_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null and ld_date between :ld_date1 and :ld_date2 \n" +
                " group by a.main_code,a.dev_code,a.sub_code,a.pos_code,b.is_online_check) x ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单是否存在smt_mo_rel记录
     * @param orgCode
     * @param moCode
     * @return
     */
    private boolean isMoRel(String orgCode, String moCode) {
        // Existence check only; any smt_mo_rel row for the order makes it true.
        String sql = "select 1 from smt_mo_rel smr where " +
                "org_code =:org_code " +
                "and mo_code =:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return this.masterDaoHelper.hasData(sql, p);
    }

    /**
     * 查询工单每个上料记录的最后一笔领料明细
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoLdLpn(String orgCode, String moCode) {
        // Latest load row per mn_inc (max ld_inc) with its ld_stat.
        String sql = "select ld_inc,ld_stat from mes_mo_mtrl_ld a \n" +
                " inner join (select max(ld_inc) max_ld_inc from mes_mo_mtrl_ld where org_code=:org_code \n" +
                " and mo_code=:mo_code group by mn_inc)b on a.ld_inc =b.max_ld_inc \n" +
                " where org_code=:org_code and mo_code=:mo_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询绑定的LPN
     *
     * @return
     */
    private DataTable getMoBindBsMnLpn(String orgCode, String moCode) {
        // Bound reels (is_bind 'y') of the order issued inside the window.
        String sql = "select org_code, pl_code ,mn_inc ,mn_code ,dev_code ,sub_code ,pos_code, wp_code ,\n" +
                " mtrl_code ,main_code ,is_main ,lpn_mp_stat ,lpn_id ,lpn ,feeder_code ,is_bind ,bind_by ,bind_date ,\n" +
                " unbind_by ,unbind_date  \n" +
                " from bs_mn_lpn a \n" +
                " where org_code=:org_code and mn_code=:mo_code \n" +
                " and is_bind ='y' and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询已经用完的lpnId mn_inc
     *
     * @return
     */
    private DataTable getMoUseUpLpnId(String orgCode, String moCode) {
        // For each lpn_id, the latest bs_mn_lpn row (max mn_inc); only those in lpn_mp_stat 3 are
        // returned.
        String sql = "select a.mn_inc from bs_mn_lpn a \n" +
                " inner join ( \n" +
                "        select max(mn_inc) max_mn_inc \n" +
                "                from bs_mn_lpn \n" +
                "                where org_code=:org_code and mn_code=:mo_code \n" +
                "                group by lpn_id \n" +
                "            ) b  on a.mn_inc=b.max_mn_inc \n" +
                " where org_code=:org_code and mn_code=:mo_code and a.lpn_mp_stat=3 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单未用完LPN的剩余数量
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoTbUseQty(String orgCode, String moCode) {
        // Reels not in lpn_mp_stat 3 with their remain_qty, issued inside the window.
        String sql = "select mn_inc ,lpn_id,lpn,remain_qty  \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code and lpn_mp_stat <>3 \n" +
                " and mn_out_date between :mn_out_date1 and :mn_out_date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Batch query to retrieve bs_mn_lpn records
     *
     * @param orgCode Organization code
     * @param mnIncList List of mn_inc IDs
     * @return List of bs_mn_lpn records
     */
    private List<DataRow> getBsMnLpnBatch(String orgCode, List<Long> mnIncList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select \n" +
                " mn_inc ,org_code ,mn_code ,lpn_id ,lpn ,mtrl_code ,main_code ,is_main ,mtrl_spcl ,lotno , \n" +
                " sku_code ,is_cmp_sku ,lpn_mp_stat ,is_rcv ,rcv_by ,rcv_date ,is_rc ,remain_qty ,mn_out_way ,is_out_qc , \n" +
                " wp_code ,pl_code ,dev_code ,wu_code ,sub_code ,pos_code ,pos_type ,dosage ,is_bind ,feeder_code , \n" +
                " mn_code_t ,wp_code_t ,pl_code_t ,dev_code_t ,wu_code_t ,sub_code_t ,pos_code_t ,mp_stat_t ,is_auto_bind  , \n" +
                " is_check_qty  ,check_cause ,online_check_date  ,tf_code ,tf_m_stat \n" +
                " from bs_mn_lpn where org_code=:org_code and mn_inc in(:mn_inc_list) ";

        List<Long> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < mnIncList.size(); i++) {
            tmpList.add(mnIncList.get(i));
            // Ids are sent 500 at a time, and the last partial chunk is sent at the final index.
            // Example: 1200 ids give queries of 500, 500 and 200; an empty list sends no query and
            // returns an empty list.
            if (++segIndex >= 500 || i >= mnIncList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setObject("mn_inc_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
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
     * Batch query to retrieve bs_lpn_stock records
     *
     * @param orgCode Organization code
     * @param lpnIdList List of lpn_id
     * @return List of bs_lpn_stock records
     */
    private List<DataRow> getBsLpnStockBatch(String orgCode, List<String> lpnIdList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select \n" +
                " lpn_id ,org_code ,lpn ,lpn_type ,mtrl_code ,init_lqty ,lpn_qty ,loc_stat ,qlty_stat , \n" +
                " store_code ,storeloc_code ,lotno ,exp_date ,cust_code ,cust_mtrl_code ,is_scrap ,is_useup ,\n" +
                " msd_stat ,sp_stat ,ext_lpn ,review_times ,is_rc ,lpn_lock_type ,ref_lock_code ,sku_code \n" +
                " from bs_lpn_stock where org_code=:org_code and lpn_id in(:lpn_id_list) ";

        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < lpnIdList.size(); i++) {
            tmpList.add(lpnIdList.get(i));
            // Same 500-id chunking as getBsMnLpnBatch, over lpn_id values.
            if (++segIndex >= 500 || i >= lpnIdList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setObject("lpn_id_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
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
     * 读取阶段参数:bsp0001
     */
    private int getBsp001(String orgCode, String phaseCode) {
        // Read with getInt and the flag true; unlike the other settings, no default value is given
        // here.
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        return bsp001;
    }

    /**
     * 读取阶段参数:mesp0045,默认:0
     */
    private int getMesp0045(String orgCode, String phaseCode) {
        int mesp0045 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0045", 0);
        return mesp0045;
    }

    /**
     * 读取阶段参数:mesp0089,默认:1
     */
    private int getMesp0089(String orgCode, String phaseCode) {
        int mesp0089 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0089", 1);
        return mesp0089;
    }

    /**
     * 读取阶段参数:mesp0094,默认:0
     */
    private int getMesp0094(String orgCode, String phaseCode) {
        int mesp0094 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0094", 0);
        return mesp0094;
    }

    /**
     * 读取阶段参数:mesp0095,默认:0
     */
    private BigDecimal getMesp0095(String orgCode, String phaseCode) {
        BigDecimal mesp0095 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0095", BigDecimal.ZERO);
        return mesp0095;
    }

    /**
     * 读取阶段参数:mesp0096,默认:0
     */
    private BigDecimal getMesp0096(String orgCode, String phaseCode) {
        BigDecimal mesp0096 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0096", BigDecimal.ZERO);
        return mesp0096;
    }

    /**
     * 读取阶段参数:mesp0097,默认:1
     */
    private int getMesp0097(String orgCode, String phaseCode) {
        int mesp0097 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0097", 1);
        return mesp0097;
    }

    /**
     * 读取阶段参数:mesp0098,默认:0
     */
    private BigDecimal getMesp0098(String orgCode, String phaseCode) {
        BigDecimal mesp0098 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0098", BigDecimal.ZERO);
        return mesp0098;
    }

    /**
     * 读取阶段参数:mesp0099,默认:0
     */
    private BigDecimal getMesp0099(String orgCode, String phaseCode) {
        BigDecimal mesp0099 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0099", BigDecimal.ZERO);
        return mesp0099;
    }

    /**
     * 读取阶段参数:mesp0038,默认:0
     */
    private int getMesp0038(String orgCode, String phaseCode) {
        int mesp0038 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0038", 0);
        return mesp0038;
    }

    /**
     * 读取阶段参数:mesp0039,默认:0
     */
    private int getMesp0039(String orgCode, String phaseCode) {
        int mesp0039 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0039", 0);
        return mesp0039;
    }

    /**
     * 读取阶段参数:mesp0040,默认:0
     */
    private int getMesp0040(String orgCode, String phaseCode) {
        int mesp0040 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0040", 0);
        return mesp0040;
    }

    /**
     * 读取阶段参数:mesp0041,默认:0
     */
    private BigDecimal getMesp0041(String orgCode, String phaseCode) {
        BigDecimal mesp0041 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0041", BigDecimal.ZERO);
        return mesp0041;
    }

    /**
     * 读取阶段参数:mesp0042,默认:0
     */
    private BigDecimal getMesp0042(String orgCode, String phaseCode) {
        BigDecimal mesp0042 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0042", BigDecimal.ZERO);
        return mesp0042;
    }

    /**
     * 读取阶段参数:mesp0043,默认:0
     */
    private BigDecimal getMesp0043(String orgCode, String phaseCode) {
        BigDecimal mesp0043 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0043", BigDecimal.ZERO);
        return mesp0043;
    }

    /**
     * 读取阶段参数:mesp0044,默认:0
     */
    private int getMesp0044(String orgCode, String phaseCode) {
        int mesp0044 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0044", 0);
        return mesp0044;
    }

    /**
     * 读取阶段参数:mesp0034,默认:0
     */
    private int getMesp0034(String orgCode, String phaseCode) {
        int mesp0034 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0034", 0);
        return mesp0034;
    }

    /**
     * 读取阶段参数:mesp0114,默认值:1
     */
    private int getMesp0114(String orgCode, String phaseCode) {
        int mesp0114 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0114", 1);
        return mesp0114;
    }

    /**
     * 判断级剩余损耗计算类型是否是:2-标准+提取
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsStandardAndExtr(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        // True when the map value for the level is 2; the map built in handleSlMtrlData has keys 1
        // to 3 only.
        boolean result = false;
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 判断级剩余损耗计算类型是否是:1-标准
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsStandard(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        // True when the map value for the level is 1.
        boolean result = false;
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 判断级剩余损耗计算类型是否是:0-不计算
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsNo(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        // True when the map value for the level is 0.
        boolean result = false;
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 获取最大步序
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private long getMaxSeqFormBsMoProg(String orgCode, String moCode) {
        String sql = "select max(seq) max_seq \n" +
                " from bs_mo_prog \n" +
                " where org_code = :org_code \n" +
                " and mo_code = :mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        // Returns 0 when no row comes back, so the next seq starts at 1.
        if (dataRow != null) {
            return dataRow.getLong("max_seq");
        }

        return 0;
    }

    /**
     * 调用结余料下架
     *
     * @param params
     */
    private void invokeOffline(DataRow params) {
        // org_code and lpn_id are required. rq and loss_rate are optional and are passed only when
        // present, as arq and awastage_t.
        this.checkHelper.checkParams(params, new String[]{"org_code", "lpn_id"}, 5l);

        String orgCode = params.getString("org_code");
        String lpnId = params.getString("lpn_id");
        BigDecimal rq = params.existsAndNotEmpty("rq") ? params.getNumeric("rq") : null;
        BigDecimal lossRate = params.existsAndNotEmpty("loss_rate") ? params.getNumeric("loss_rate") : null;

        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        if (null != rq) {
            p.setObject("arq", rq);
        }
        if (null != lossRate) {
            p.setObject("awastage_t", lossRate);
        }
        debug("invoke [mesLpnOfflineService.checkLpnOffline/saveLpnOffline],params:[{}]", p.toString());
        // checkLpnOffline and saveLpnOffline share row2, so whatever the check puts into it is
        // available to the save.
        DataRow row2 = DataRowImpl.create();
        this.mesLpnOfflineService.checkLpnOffline(p, row2);
        this.mesLpnOfflineService.saveLpnOffline(p, row2);
    }

    /**
     * 调用实际投产用料标准+提取
     *
     * @param orgCode
     * @param prodCode
     * @param bomSide
     * @param plCode
     * @param phaseCode
     * @return
     */
    private DataTable invokeBsGetStdCyDataSet(String orgCode, String prodCode, int bomSide, String plCode,
                                              String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("aprod_code", prodCode);
        p.setObject("abom_side", bomSide);
        p.setObject("apl_code", plCode);
        p.setObject("aphase_code", phaseCode);
        DataTable tmpTable = new DataTable();
        // Any exception from bsGetStdCyDataSet is swallowed and an empty table is returned, so
        // callers fall back to their own std_cy.
        try {
            tmpTable = bsService.bsGetStdCyDataSet(p);
        } catch (Exception e) {
        }

        return tmpTable;
    }

    /**
     * 获取工单预扫描表数据
     *
     * @param orgCode
     * @param moCode
     * @param preslStat
     */
    private DataTable getSmtMoPrescanHdData(String orgCode, String moCode, int preslStat) {
        // Headers of one order with the given presl_stat; save asks for presl_stat 1.
        String sql = "select mo_code ,wp_code ,dev_code ,sub_code ,pos_type ,presl_stat \n" +
                " from smt_mo_prescan_hd \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code \n" +
                " and presl_stat=:presl_stat";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("presl_stat", preslStat);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 检查产线
     *
     * @param orgCode
     * @param plCode
     * @return
     */
    private DataRow getBsPlSmt(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        // Called with 0L; handleSlMtrlData treats the result as possibly null.
        DataRow resultRow = checkHelper.checkData("bs_pl_smt", p, 0L);
        return resultRow;
    }

    /**
     * Forwards to the logger only when debug is enabled.
     */
    private void debug(String log, Object... objs) {
        if (logger.isDebugEnabled()) {
            logger.debug(log, objs);
        }
    }
}
