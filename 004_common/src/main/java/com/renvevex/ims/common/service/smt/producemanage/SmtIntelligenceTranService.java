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

/**
 * Checks and supports the SMT intelligent transfer of a work order: the quantity limits, the
 * material shortage list and the transfer lock flag on bs_mo.
 */
public class SmtIntelligenceTranService extends BaseService {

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

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    public DataRow getMoPreTranDataRow(DataRow params){
        // Returns the latest active transfer record of the work order within the recent time
        // window.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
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
        // Only transfers created between 180 days before and one day after the server time are
        // searched, so records made later today still match; the order puts the latest active
        // transfer (tf_stat 1) first.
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
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // Progress rows whose tf_code is '-' or null belong to the current period not yet
        // transferred and feed the this_* columns; rows with a real tf_code were transferred
        // before and feed the accumulated columns. The left join still returns the work order when
        // it has no progress rows, and max(p_qty) only satisfies the grouping.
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
        DataRow returnRow = DataRowImpl.create();

        // The custom hook runs before the parameter checks, so it sees params exactly as received.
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

        // t_qty_type from bs_mo_smt decides which quantities are required and which limit checks
        // run.
        int tQtyType = bsMoSmtRow.getInt("t_qty_type");
        // 校验必填输入项
        this.checkParamsWithTqtyType(tQtyType, params);

        // Type 4 takes two partial quantities and writes their sum back into params as this_t_qty
        // with zero scrap, so later steps treat it like a whole-order count; 30 and 20 give
        // this_t_qty 50 and this_scrap_qty 0. This must run before the whole-count branch below,
        // which reads this_t_qty and this_scrap_qty from params.
        if (tQtyType == 4) {
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty);
            thisScrapQty = BigDecimal.ZERO;
            // Written back so the required-number checks on this_t_qty and this_scrap_qty pass for
            // type 4.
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
            this.checkHelper.checkNumberDataRow(params, "this_t_qty", 4096L);
            this.checkHelper.checkNumberDataRow(params, "this_scrap_qty", 4096L);
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }

        // The mesp0089 check runs only for tf_mo_stat 1, after the quantities are read and before
        // any limit check.
        if (tfMoStat == 1) {
            // 按mesp0089控制项校验工单
            this.tfMoStatMesp0089Control(bsMoRow);
        }

        // 获取办理前工单数量
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Totals are read before this transfer is recorded, so this request's quantity is added on
        // top of them.
        DataRow dsTqtysRow = this.getMoAccumData(p);
        BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");

        // 上下完成数均有时，上下完成数的校验
        BigDecimal tmpTopQtys = null;
        BigDecimal tmpBotQtys = null;
        BigDecimal tmpQtys = null;
        BigDecimal ql = null;
        if(this.isTqtyInTarget(tQtyType,2,3)){// 上下完成数的校验
            tmpTopQtys = dsTqtysRow.getNumeric("top_t_qtys");
            // Top completions checked against the plan are the earlier transferred total plus this
            // request's top quantity, or the current period's top total when none is sent; 100
            // already transferred plus 20 now checks 120 with atype 1.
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
            tmpQtys = BigDecimal.ZERO;
            BigDecimal dsTqtysTqtys = dsTqtysRow.getNumeric("t_qtys");
            BigDecimal dsTqtysThisTqty = dsTqtysRow.getNumeric("this_t_qty");
            BigDecimal dsTqtysScrapQtys = dsTqtysRow.getNumeric("scrap_qtys");
            BigDecimal dsTqtysThisScrapqty = dsTqtysRow.getNumeric("this_scrap_qty");
            // With no quantity in the request, the current period's totals from the progress table
            // stand in, for scrap as well as for good quantity.
            if (null == thisTqty) {
                ql = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, dsTqtysThisScrapqty);
            } else {
                ql = NumberUtils.add(dsTqtysTqtys, thisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, thisScrapQty);
            }
            // When mesp0114 is 1, scrap counts toward the limit check, otherwise only good
            // quantity does. With t_qtys 80, this quantity 15 and scrap 5 plus 0, the checked
            // value is 100 under mesp0114 1 and 95 otherwise.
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
            this.checkQtyUpperAndLowerLimit(p);
        }
        // bsp001	欠料校验控制项
        int bsp001Val = this.getBsp001(orgCode, phaseCode);
        // mesp0045 移转欠料校验控制项
        int mesp0045Val = this.getMesp0045(orgCode, phaseCode);
        // The shortage list is built only for tf_mo_stat 1 with mesp0045 non-zero; otherwise
        // lack_mtrl_row_list comes back null.
        if(tfMoStat == 1 && mesp0045Val != 0){
            DataTable summaryTable=null;
            // 欠料校验过滤项
            Predicate<DataRow> predicate = null;
            // 计算数据表
            if(this.isTqtyInTarget(tQtyType,2,3)){
                // Equal top and bottom totals are treated as whole boards and summed once;
                // different totals are summed per side.
                if (NumberUtils.equal(tmpTopQtys,tmpBotQtys)) {
                    tmpQtys = tmpTopQtys;
                    summaryTable = this.summaryMtrlDosageWithWhole(tmpQtys,bsp001Val,
                            dsTqtysRow,bsMoRow);
                    // A material is short when mpqtys is below tns. When the PCB usage tag is not
                    // 1, the whole-board case flags only rows with mtrl_spcl 1.
                    int canUsePcb = this.invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    } else {
                        predicate = x-> x.getInt("mtrl_spcl")==1 && NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                    }
                } else {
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
                summaryTable = this.summaryMtrlDosageWithWhole(tmpQtys, bsp001Val ,
                        dsTqtysRow,bsMoRow);
                int canUsePcb = this.invokeBsGetPcbCanUseTag(orgCode, moCode);
                if (canUsePcb == 1) {
                    predicate = x-> NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                } else {
                    predicate = x-> x.getInt("mtrl_spcl")==1 && NumberUtils.less(x.getNumeric("mpqtys"),x.getNumeric("tns"));
                }
            }
            lackMtrlRowList = summaryTable.stream().filter(predicate).collect(Collectors.toList());
        }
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
        // Only the required keys are checked here; the plan time refresh is left to the scheduling
        // service.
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
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        params.getInt("tf_mo_stat");
        // One server timestamp serves both the lock update and the log entry, so they match.
        Date currentDateTime = this.masterDaoHelper.getServerDateTime(true);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // 获取工单信息
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        // The old_* entries hold the key and the lock values as read by checkData, next to the new
        // values.
        p.clear();
        p.setObject("is_tf_lock", "y");
        p.setObject("old_is_tf_lock", bsMoRow.getObject("is_tf_lock"));
        p.setObject("tf_lock_date", currentDateTime);
        p.setObject("old_tf_lock_date", bsMoRow.getObject("tf_lock_date"));
        p.setObject("old_org_code", orgCode);
        p.setObject("old_mo_code", moCode);
        this.masterDaoHelper.updateTable("bs_mo", p);

        BsLogDto docLogDto = new BsLogDto();
        DataRow doc = docLogDto.getBody();
        doc.setObject("org_code", orgCode);
        // Lock and unlock log the same event code and source type.
        doc.setObject("evt_code", "EVT_MES00014");
        doc.setObject("evt_date", currentDateTime);
        doc.setObject("evt_by",
                requestHelper.getUser().getUserCode());
        doc.setObject("doc_code", moCode);
        doc.setObject("doc_src_type", 3);
        // The same update row goes into the document log, so it records both the new and the
        // previous lock state.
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
        // Unlocking sets is_tf_lock to n and clears the lock date; the previous values are kept in
        // the old_* entries for the log.
        p.setObject("is_tf_lock", "n");
        p.setNull("tf_lock_date");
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

}
