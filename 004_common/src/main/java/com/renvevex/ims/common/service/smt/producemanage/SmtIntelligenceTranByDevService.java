package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能转工序扫描设备
 */
public class SmtIntelligenceTranByDevService extends BaseService {
    private Logger logger = LoggerFactory.getLogger(SmtIntelligenceTranByDevService.class);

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
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 获取产线中,未生产完成的设备(没有设备交接单)
     */
    public DataTable getPlUnTranDevTable(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String tfCode = params.existsAndNotEmpty("tf_code") ? params.getString("tf_code") : null;

        //直接根据工单获取设备 需要判断工单状态
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        //校验工单状态
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", 2);
        // tf_code is optional in the parameter check but required here, and this check runs only
        // after the MO status check, so a bad MO status is reported first.
        if (StringUtils.isEmpty(tfCode)) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", new Object[]{moCode});
            throw new BusinessException(errMsg);
        }

        // Lists the line's devices that the MO has material locations on, whose model is dmd_type
        // 2 and not virtual, and that have no device transfer in state 1 or 2. The device holding
        // the line's highest dev_seq is always left out, so a line with one qualifying device
        // returns an empty table. Rows come back in dev_seq order.
        String sql = "with tmp_dev as (select max(a.dev_seq) max_seq \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b \n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c \n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code) \n" +
                " and c.dmd_type =2 \n" +
                " and c.is_vm_dev ='n') \n" +
                " select a.dev_code,a.org_code,a.pl_code,a.dev_seq,b.dev_name \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b \n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c \n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code) \n" +
                " and not exists(select 1 from smt_dev_tf x where x.pl_code=pl_code and x.mo_code=:mo_code and x.dev_code=a.dev_code and x.dev_tf_stat in (1,2)) \n" +
                " and c.dmd_type =2 \n" +
                " and c.is_vm_dev ='n' \n" +
                " and not exists(select 1 from tmp_dev x where a.dev_seq=x.max_seq) \n" +
                " order by a.dev_seq asc ";

        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);

        return masterDaoHelper.select(sql, p);
    }

    /**
     * 获取预转换表DataRow
     */
    public DataRow getMoPreTranDataRow(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // Only open transfers (tf_stat 1) created from 180 days before to one day after server
        // time are read, newest first.
        String sql = "select * from bs_mo_tf \n" +
                " where org_code =:org_code \n" +
                " and mo_code =:mo_code \n" +
                " and tf_stat=1\n" +
                " and created_date between :created_date1 and :created_date2 \n" +
                " order by created_date desc \n";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setDate("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setDate("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 获取累计数量数据的DataRow
     */
    public DataRow getMoAccumData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // A progress row with a real tf_code (not '-' and not null) counts as already transferred;
        // a row with '-' or null counts as pending. Example: rows t_qty 30 (tf_code set) and 20
        // ('-') give t_qtys 30 and this_t_qty 20.
        String sql = "select a.org_code ,a.mo_code , \n" +
                " max(a.p_qty) p_qty , \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.t_qty else 0 end) t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.scrap_qty else 0 end) scrap_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.top_t_qty else 0 end) top_t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.bot_t_qty else 0 end) bot_t_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.top_t_qty else b.top_t_qty end) this_top_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.bot_t_qty else b.bot_t_qty end) this_bot_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrap_qty \n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by a.org_code ,a.mo_code ";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 判断累计数量是否小于计划数量（need_auth），并返回累计数量
     */
    public DataRow isNeedConfirm(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);

        BigDecimal pQty = bsMoRow.getNumeric("p_qty");
        //单复面类型
        int tQtyType = bsMoSmtRow.getInt("t_qty_type");

        //先校验参数，不符合则抛出异常
        checkParamsWithTqtyType(tQtyType, params);

        //工单进度
        DataTable moProgTable = getMoProg(orgCode, moCode);
        //已生产完成的数量，总数！
        BigDecimal totalQty = BigDecimal.ZERO;

        // A double-sided board counts as produced only as far as its further-ahead side. Example:
        // progress top 40 and bottom 30, this time top 10 and bottom 25, gives 50 against 55, so
        // total is 55.
        if (tQtyTypeIsTopAndBot(tQtyType)) {
            //双面时取正反面累计数量中较大者
            BigDecimal thisTopqty = params.getNumeric("this_top_t_qty");
            // A missing side count is taken as zero, so the other side alone decides.
            thisTopqty = null == thisTopqty ? BigDecimal.ZERO : thisTopqty;

            BigDecimal thisBotqty = params.getNumeric("this_bot_t_qty");
            thisBotqty = null == thisBotqty ? BigDecimal.ZERO : thisBotqty;

            //正
            BigDecimal tmpTop = moProgTable.stream().map(x -> {
                BigDecimal tmpT = x.getNumeric("top_t_qty");
                if (null == tmpT) {
                    tmpT = BigDecimal.ZERO;
                }
                return tmpT;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            //反
            BigDecimal tmpBot = moProgTable.stream().map(x -> {
                BigDecimal tmpB = x.getNumeric("bot_t_qty");
                if (null == tmpB) {
                    tmpB = BigDecimal.ZERO;
                }
                return tmpB;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal topTotal = NumberUtils.add(tmpTop, thisTopqty);
            BigDecimal botTotal = NumberUtils.add(tmpBot, thisBotqty);

            totalQty = (NumberUtils.greater(topTotal, botTotal)) ? topTotal : botTotal;

        } else {
            //单面时将本次数量与已生产数量相加
            BigDecimal thisQty = params.getNumeric("this_t_qty");
            BigDecimal tmpQty = moProgTable.stream().map(x -> {
                BigDecimal tmp = x.getNumeric("t_qty");
                if (null == tmp) {
                    tmp = BigDecimal.ZERO;
                }
                return tmp;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            totalQty = NumberUtils.add(tmpQty, thisQty);
        }

        DataRow r = DataRowImpl.create();
        // Authorisation is needed only when the total is strictly below the plan. Example: p_qty
        // 100 with total 100 gives "n", with total 99 gives "y".
        if (NumberUtils.less(totalQty, pQty)) {
            r.setString("need_auth", "y");
        } else {
            r.setString("need_auth", "n");
        }
        r.setNumeric("total_qty", totalQty);
        return r;
    }

    public void confirm(DataRow params) {

    }

    /**
     * Only DEV_TF_STAT 1 blocks here, while getPlUnTranDevTable also hides devices in state 2.
     */
    private boolean isDevHasTran(String orgCode, String moCode, String devCode) {
        String sql = " SELECT 1 FROM SMT_DEV_TF \n" +
                " WHERE ORG_CODE =:org_code AND \n" +
                " MO_CODE =:mo_code \n" +
                " AND DEV_CODE =:dev_code \n" +
                " AND DEV_TF_STAT =1 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        return masterDaoHelper.hasData(sql, p);
    }

    /**
     * 验证
     */
    public DataRow validate(DataRow params) {
        DataRow returnRow = DataRowImpl.create();
        //服创用校验接口
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranBeforeCheckForApi(params));

        List<DataRow> lackMtrlRowList = null;

        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "tf_mo_stat"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        int tfMoStat = params.getInt("tf_mo_stat");

        DataRow p = DataRowImpl.create();

        // A device with an open transfer for this MO stops validation before the MO is even looked
        // up.
        boolean isDevHasTran = isDevHasTran(orgCode, moCode, devCode);
        if (isDevHasTran) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1375", new Object[]{moCode, devCode});
            throw new BusinessException(errMsg);
        }

        //bs_mo 校验
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);

        String phaseCode = bsMoRow.getString("phase_code");

        //This entered quantity
        BigDecimal thisTopTqty = null;
        BigDecimal thisBotTqty = null;

        String traceOneIsTop = null;

        BigDecimal thisTqty = null;
        BigDecimal thisScrapQty = null;
        BigDecimal thisOneQty = null;
        BigDecimal thisTwoQty = null;


        //0,获取标量类型，通过这个判断是复面还是单面
        int tQtyType = bsMoSmtRow.getInt("t_qty_type");
        //先校验参数，不符合则抛出异常
        checkParamsWithTqtyType(tQtyType, params);


        //t_qty_type=4 时本次数量为两部分数量之和，报废量为0
        if (tQtyType == 4) {
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty);
            thisScrapQty = BigDecimal.ZERO;
            params.setObject("this_t_qty", thisTqty);
            params.setObject("this_scrap_qty", thisScrapQty);
        }

        // Types 2 and 3 take separate top and bottom counts; every other type takes a single count
        // plus scrap.
        if (isTqtyInTarget(tQtyType, 2, 3)) {
            checkHelper.checkNumberDataRow(params, "this_top_t_qty", "column.this_top_t_qty", 4096L);
            checkHelper.checkNumberDataRow(params, "this_bot_t_qty", "column.this_top_t_qty", 4096L);
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");

            if (tQtyType == 3) {
                checkHelper.checkParams(params, new String[]{"trace_one_is_top"}, 5L);
                traceOneIsTop = params.getString("trace_one_is_top");
            }
        } else {
            checkHelper.checkNumberDataRow(params, "this_t_qty", 4096L);
            checkHelper.checkNumberDataRow(params, "this_scrap_qty", 4096L);
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }


        //如果是转入 实施validate 实施控制 MESP0089
        if (tfMoStat == 1) {
            tfMoStatMesp0089Control(bsMoRow);
        }


        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        DataRow dsTqtysRow = getMoAccumData(p);
        BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");

        //正
        BigDecimal tmpTopQtys = null;
        //反
        BigDecimal tmpBotQtys = null;
        //不单复
        BigDecimal tmpQtys = null;
        BigDecimal ql = null;


        // Each side is checked on its own total: the transferred sum plus this input, or plus the
        // pending progress when no input was given. The top side is checked before the bottom.
        if (tQtyTypeIsTopAndBot(tQtyType)) {
            tmpTopQtys = dsTqtysRow.getNumeric("top_t_qtys");
            if (null != thisTopTqty) {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, thisTopTqty);
            } else {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, dsTqtysRow.getNumeric("this_top_t_qty"));
            }
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 1 正面
            p.setObject("atype", 1);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpTopQtys);
            //验证转入的数量
            checkQtyUpperAndLowerLimit(p);


            tmpBotQtys = dsTqtysRow.getNumeric("bot_t_qtys");
            if (null != thisBotTqty) {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, thisBotTqty);
            } else {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, dsTqtysRow.getNumeric("this_bot_t_qty"));
            }
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 2 反面
            p.setObject("atype", 2);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpBotQtys);
            //验证转入的数量
            checkQtyUpperAndLowerLimit(p);
        } else {
            tmpQtys = BigDecimal.ZERO;
            //以前转入的数量
            BigDecimal dsTqtysTqtys = dsTqtysRow.getNumeric("t_qtys");
            //尚未转入的数量
            BigDecimal dsTqtysThisTqty = dsTqtysRow.getNumeric("this_t_qty");
            //以前转入的报废量
            BigDecimal dsTqtysScrapQtys = dsTqtysRow.getNumeric("scrap_qtys");
            //尚未转入的报废量
            BigDecimal dsTqtysThisScrapqty = dsTqtysRow.getNumeric("this_scrap_qty");


            //参数未传本次数量时取尚未转入的数量
            if (null == thisTqty) {
                ql = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, dsTqtysThisScrapqty);
            } else {
                ql = NumberUtils.add(dsTqtysTqtys, thisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, thisScrapQty);
            }

            //mesp0114 = 1 需要考虑报废量
            int mesp0114Val = getMesp0114(orgCode, phaseCode);
            if (mesp0114Val == 1) {
                tmpQtys = ql;
            } else {
                if (null == thisTqty) {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                } else {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, thisTqty);
                }

            }

            //处理p参数
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 0 整体
            p.setObject("atype", 0);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpQtys);

        }


        //bsp001 参数
        int bsp001Val = getBsp001(orgCode, phaseCode);
        //工单用料校验
        int mesp0045Val = getMesp0045(orgCode, phaseCode);

        //转入时才校验工单用料
        if (tfMoStat == 1 && mesp0045Val != 0) {
            DataTable summaryTable = null;

            //谓词
            Predicate<DataRow> predicate = null;


            if (tQtyTypeIsTopAndBot(tQtyType)) {
                //正反面数量相等时按整体汇总
                if (NumberUtils.equal(tmpTopQtys, tmpBotQtys)) {
                    tmpQtys = tmpTopQtys;
                    summaryTable = summaryMtrlDosageWithWhole(tmpQtys, bsp001Val, dsTqtysRow, bsMoRow);

                    //PCB可用时不限物料属性
                    int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        // A material row counts as short when mpqtys is below tns. With the PCB
                        // tag at 1 every material is checked; otherwise only materials with
                        // mtrl_spcl 1 are checked.
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    } else {
                        predicate = x -> x.getInt("mtrl_spcl") == 1 && NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    }
                } else {//分正反
                    summaryTable = summaryMtrlDosageWithTopAndBot(tmpTopQtys, tmpBotQtys, bsp001Val, dsTqtysRow, bsMoRow);

                    int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    } else {
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    }
                }
            } else {
                summaryTable = summaryMtrlDosageWithWhole(tmpQtys, bsp001Val, dsTqtysRow, bsMoRow);

                //PCB可用时不限物料属性
                int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                if (canUsePcb == 1) {
                    predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                } else {
                    predicate = x -> x.getInt("mtrl_spcl") == 1 && NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                }
            }
            // The result keeps the summary rows in their original order.
            lackMtrlRowList = summaryTable.stream().filter(predicate).collect(Collectors.toList());
        }
        returnRow.setObject("lack_mtrl_row_list", lackMtrlRowList);
        // bsp001 and mesp0045 are returned so the caller sees the same parameter values this check
        // used.
        returnRow.setObject("bsp001", bsp001Val);
        returnRow.setObject("mesp0045", mesp0045Val);
        return returnRow;
    }

    public void invokeRefreshPlanDateForPl(DataRow params) {
        // is_update is required here even though this method only passes the row on.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "is_update"}, 5L);
        bsPlSchedMoService.refreshPlanDateForPl(params);
    }

}
