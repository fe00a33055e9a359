/*
 * Validates and submits label scans at a packing station, where input labels (cur_lbs) are packed
 * into one output box label (new_lbs). A single context DataRow is changed in place as it moves
 * through the steps: checkLb handles a first out-of-box scan, or mixed packing across several
 * mo_code values, or a plain check, and submitLb checks capacity and then hands the context to
 * lbReport. The disHtml* helpers run the screen-side rules around these steps, and they share keys
 * such as cpx_context, is_exists, is_submit_lb and old_lbs. Other entry points update print
 * counters, the standard pack quantity, pallet binding and LPN checks.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Its own fields are only a logger and injected services, so all per-scan state travels in the
 * DataRow passed to each public method.
 */
@Service
public class MasPackWpScanService extends BaseService {

    /**
     * Used by disPallet to log each row that fails, while the batch carries on with the next row.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Supplies check, getMoInfo, getWpList, getWpInfo, getWuByWp and checkTransLbs, which this
     * class uses to fill mo_info, wp_info, wu_info and the list of labels to pack.
     */
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Its lbReport is the last call in submitLb and runs only after every capacity and mixing
     * check has passed.
     */
    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    /**
     * Its lbCreate generates the new output label when is_auto_generate_lb is not n, in both
     * disHtmlDataCreTrLb and disSubmitHtmlCreLb.
     */
    @Autowired
    private MasAccWpScanService masAccWpScanService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Runs checkPackPallet and then savePackPallet for each row that disPallet processes.
     */
    @Autowired
    private MasWpScanCommonService masWpScanCommonService;

    /**
     * Its checkPackAndMtrlRelation is the final step of checkLpn.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Supplies masCheckInStore, which runs before the branch in checkLb, and masCheckData, which
     * runs after it.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Its bsCheckOllabel validates a new short label against the process's olbrule_code during
     * mixed submit.
     */
    @Autowired
    private BsService bsService;


    /**
     * 包箱串码检验
     *
     * @param mesWpContext - 包箱作业平台包箱扫描相关参数,待检验的包箱条码在cur_lbs参数中
     *                     cur_lbs - 待检验的包箱条码信息，columns - lb_code,old_lbwp_pbdate
     * @return 检验成功后，返回参数:
     * mo_info - 当前扫描条码的工单信息 bs_mo
     * lb_info - 当前扫描条码信息 mes_mo_lb
     * prod_info - 当前扫描条码的产品信息 bs_prod
     * wp_info - 当前扫描条码的工序信息 bs_mo_tpwp_mes
     * wu_info - 当前扫描条码的工单信息 bs_wu
     * cur_lbs  - 当前输入的扫描条码
     * trans_lbs - 当前条码的转工条码,包含当前输入的条码，转工条码将扫描顺序返回，columns - lb_code
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // These work types are written onto the shared context before any check runs, so every
        // service later called with this context receives them; the values are the same on every
        // call.
        mesWpContext.setInt("lb_work_type", 2);
        mesWpContext.setInt("report_work_type", 6);
        // Runs before the branch below, so it applies to first out-of-box scans as well as to
        // normal scans.
        masReportWorkPublicFunService.masCheckInStore(mesWpContext);
        // The first out-of-box scan has an output label but no input labels yet, and
        // first_scan_out is y; getOutLbInfo then resolves the order and process from that label or
        // from the context.
        if (mesWpContext.existsAndNotEmpty("new_lbs")
                && mesWpContext.notExistsOrIsEmpty("cur_lbs")
                && mesWpContext.existsAndNotEmpty("first_scan_out")
                && "y".equals(mesWpContext.getString("first_scan_out"))) {
            //如果是不带条码箱外,第一次进来(有new_lbs标签条码)
            mesWpContext = this.getOutLbInfo(mesWpContext);
        } else {
            //判断是否是混包
            boolean mixedBags = this.mixedBags(mesWpContext);
            // When mixedBags returns true, it has already grouped the labels by order and run
            // check on each group's context, so the single-order check is skipped; when it returns
            // false, the normal check runs on the whole context.
            if (!mixedBags) {
                mesWpContext = masLbScanCheckService.check(mesWpContext);
            }
        }

        // masCheckData receives a separate row built from the context, so keys it sets on that row
        // are not added to the returned context.
        DataRow params = new DataRowImpl();
        params.addAll(mesWpContext);
        params.setInt("report_work_type", 6);
        masReportWorkPublicFunService.masCheckData(params);
        return mesWpContext;
    }

    /**
     * lpn扫描检验
     */
    public DataRow checkLpn(DataRow params) {
        // Requires org_code, lpn and prod_code first, then looks up the LPN registry, and only
        // after both checks pass does it check the pack and material relation.
        this.checkLpnParams(params);
        this.checkLpnData(params);
        DataRow temp = DataRowImpl.create();
        // The relation check is given the LPN under ext_lpn and the product under mtrl_code, not
        // under the caller's key names.
        temp.setString("ext_lpn", params.getString("lpn"));
        temp.setString("mtrl_code", params.getString("prod_code"));
        bsLpnCommonService.checkPackAndMtrlRelation(temp);
        // Returns the same row it received; this method adds no keys to it.
        return params;
    }

    /**
     * 包箱串码提交
     *
     * @param mesWpContext 报工相关参数
     *                     new_lbs 产出条码列表信息 DataTable，columns - lb_code
     *                     cur_lbs  投入的条码列表 columns - lb_code old_lbwp_pbdate(根据登站信息)
     *                     wu_code 当前所选工单号
     *                     mo_info 工单信息
     *                     lb_info 条码信息
     *                     prod_info 当前条码的产品信息
     *                     wp_info 当前条码的工序信息
     *                     is_auto_generate_lb 是否自动生产条码 y是 n否
     *                     is_check_lb 是否校验条码 y是  n否
     *                     is_lbwp_by_grp 是否由条码组打包 y是 n 否
     *                     result 是复接关系 columns - lb_code prod_code mo_tpwp_id new_lb_code is_wp_cmp
     * @return 处理结果
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // Captures each input lb_code with its old_lbwp_pbdate before checkLb can replace cur_lbs;
        // a repeated lb_code keeps the last date, for example A twice gives one entry for A. The
        // map is stored as page_lbs just before reporting.
        DataTable curLbs = mesWpContext.exists("cur_lbs") ? mesWpContext.getObject("cur_lbs", DataTable.class) : null;
        DataRow temp = DataRowImpl.create();
        if (null != curLbs && curLbs.isNotEmpty()) {
            for (DataRow mesMoLb : curLbs.getRows()) {
                temp.setDate(mesMoLb.getString("lb_code"), mesMoLb.getDate("old_lbwp_pbdate"));
            }
        }

        //如果是不带条码箱外,第一次进来(有new_lbs标签条码)
        if (mesWpContext.existsAndNotEmpty("new_lbs")
                && mesWpContext.notExistsOrIsEmpty("cur_lbs")
                && mesWpContext.existsAndNotEmpty("first_scan_out")
                && "y".equals(mesWpContext.getString("first_scan_out"))) {
            // Same condition as in checkLb, but here the method returns right after loading the
            // label data, so a first out-of-box scan reports nothing.
            return this.getOutLbInfo(mesWpContext);
        }

        //包箱完工产出条码扫描长串码校验
        mesWpContext = this.checkLb(mesWpContext);

        // For a mixed pack that already has an output label, checks whether that label exists and,
        // if so, which order owns it.
        if (mesWpContext.existsAndNotEmpty("is_cpx_pack")
                && "y".equals(mesWpContext.getString("is_cpx_pack"))
                && mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            // Only the first row of new_lbs is considered as the output label.
            String lbCode = newLbs.get(0).getString("lb_code");

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lb_code", lbCode);

            // Sorts newest first by created_date, with global_id as the tie-break, so get(0) below
            // takes the most recent record of the label.
            String lbSql = "select m.*\n"
                    + "from mes_mo_lb m\n"
                    + "where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
            DataTable dataTable = masterDaoHelper.select(lbSql, dataRow);

            //数据库中没有，要生成，判断标签短串码是否在已定义范围
            if (dataTable.isEmpty()) {
                // The label is not in the database, so it will be created; its label type comes
                // from the current process's new_lbtype_code.
                DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
                DataRow bsLbtypeDataRow = new DataRowImpl();
                bsLbtypeDataRow.setString("model_code", "bs_lbtype");
                bsLbtypeDataRow.setString("org_code", mesWpContext.getString("org_code"));
                bsLbtypeDataRow.setString("lbtype_code", wpInfo.getString("new_lbtype_code"));
                bsLbtypeDataRow.setLong("check_type", 1L);
                // Loads the bs_lbtype row for that type with check type 1.
                bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);

                //判断是否为标签短串码
                if (bsLbtypeDataRow.getInt("lb_crt_type") != 3) {
                    // Only a label type whose lb_crt_type is 3 may be created from a scanned code;
                    // any other type reports org_code and lb_code as undefined.
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "lb_code"));
                }

                //拿到短串码后进行短串码规则校验
                if (wpInfo.existsAndNotEmpty("olbrule_code")) {
                    // The rule check runs only when the process defines olbrule_code, and it
                    // passes org, rule and label under the a-prefixed keys that bsCheckOllabel
                    // takes.
                    DataRow param = DataRowImpl.create();
                    param.setString("aorg_code", mesWpContext.getString("org_code"));
                    param.setString("aolbrule_code", wpInfo.getString("olbrule_code"));
                    param.setString("alabel_id", lbCode);
                    bsService.bsCheckOllabel(param);
                }
            }
            //数据库中存在
            else {
                // The output label already exists, and its newest record decides which order
                // currently owns it.
                DataRow newLb = dataTable.get(0);

                //判断输入条码中工单和扫描的工单是否相同，不一致就校验和当前条码是否混包
                List<String> moCodeList = new ArrayList<>();
                if (mesWpContext.existsAndNotEmpty("is_exists") && "y".equals(mesWpContext.getString("is_exists"))) {
                    moCodeList.add(mesWpContext.getString("mo_code"));
                }
                if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                    DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                    moCodeList.addAll(cpxContext.keySet());
                }

                //包箱产出条码已经被其他工单使用，判断是否混包
                if (!moCodeList.contains(newLb.getString("mo_code"))) {
                    DataRow curBsMoDataRow = mesWpContext.getObject("mo_info", DataRow.class);
                    DataRow curBsMoTpwpDataRow = mesWpContext.getObject("wp_info", DataRow.class);

                    //比较输入的产出条码是否可混包
                    DataRow otherBsMoDataRow = checkHelper.checkData("bs_mo", newLb, 1L);
                    this.checkMo(curBsMoDataRow, otherBsMoDataRow, curBsMoTpwpDataRow);
                }
            }
        }

        //判断是否包箱混包
        //判断包箱数据
        if (mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))) {
            curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);

            //当前输入标签的标准包装数量之和,每个条码运行数量之和
            BigDecimal curPackQty = BigDecimal.ZERO;
            for (DataRowImpl curLb : curLbs.getRows()) {
                curPackQty = NumberUtils.add(curPackQty, curLb.getNumeric("lb_qty"));
            }

            if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                for (String moCode : cpxContext.keySet()) {
                    DataRow newContext = cpxContext.getObject(moCode, DataRow.class);

                    //混包产出条码标准包装Qty
                    curLbs = newContext.getObject("cur_lbs", DataTable.class);
                    if (curLbs.isNotEmpty()) {
                        for (DataRow cpxMesMoLb : curLbs.getRows()) {
                            curPackQty = NumberUtils.add(curPackQty, cpxMesMoLb.getNumeric("lb_qty"));
                        }
                    }
                }
            }

            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            BigDecimal newLbQty = newLbs.get(0).getNumeric("lb_qty");

            //判断其他工单已投入的运行数量之和
            BigDecimal otherCpxPackQty = BigDecimal.ZERO;
            String sql = "select mo_code, lb_qty from mes_mo_lb\n"
                    + " where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code" +
                    " and lbtype_code =:lbtype_code and is_tf_lb = 'n'";

            // The query binds its parameters from the first new_lbs row, so that row must carry
            // org_code, mo_code, lb_code and lbtype_code.
            DataTable cpxLbDataTable = masterDaoHelper.select(sql, newLbs.get(0));
            if (cpxLbDataTable.isNotEmpty()) {
                for (DataRow cpxLb : cpxLbDataTable.getRows()) {
                    otherCpxPackQty = NumberUtils.add(cpxLb.getNumeric("lb_qty"), otherCpxPackQty);
                }
            }

            //数量相加大于标准箱数
            if (NumberUtils.greater(NumberUtils.add(curPackQty, otherCpxPackQty, newLbQty), wpInfo.getNumeric("lb_stdqty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1185",
                        newLbs.get(0).getString("lb_code"), wpInfo.getNumeric("lb_stdqty")));
            }
        }

        // Sets page_lbs to the map of input dates taken before checkLb ran.
        mesWpContext.setObject("page_lbs", temp);

        //报工主服务
        masLbScanSubmitService.lbReport(mesWpContext);
        return mesWpContext;
    }

    /**
     * 校验两个工单的数据是否可以混包
     */
    private void checkMo(DataRow curBsMoDataRow, DataRow otherBsMoDataRow, DataRow curBsMoTpwpDataRow) {
        //一样类型的工单才可混包
        if (curBsMoDataRow.getInt("mo_type") != otherBsMoDataRow.getInt("mo_type")) {
            // The rules are checked in this order and the first one that fails throws: mo_type,
            // prod_code, route, transfer flag, SKU, lot number, label type, standard quantity and
            // then template. This first rule rejects two orders whose mo_type differs.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0955",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }
        //必须相同的产品
        if (!curBsMoDataRow.getString("prod_code").equals(otherBsMoDataRow.getString("prod_code"))) {
            // Both orders must make the same prod_code; this uses equals, so the values are
            // compared exactly.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0956",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }

        // tpIsSame starts true and is cleared by any route difference found below; if it ends
        // false, mes.msg.0957 is thrown after the block.
        boolean tpIsSame = true;
        if (!curBsMoDataRow.getString("tp_code").equals(otherBsMoDataRow.getString("tp_code"))) {
            tpIsSame = false;
        }
        //工段相同才需要校验工序
        if (tpIsSame) {
            //要相同的工段
            //判断二者的走站次序
            String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                    + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
            // Runs the same SQL for each order, binding org_code and mo_code from that order's
            // bs_mo row.
            DataTable srcMoTpwpDataTable = masterDaoHelper.select(sql, curBsMoDataRow);
            DataTable toMoTpwpDataTable = masterDaoHelper.select(sql, otherBsMoDataRow);

            // Loads the process structure of each order, ordered by tp_seq.
            sql = "select bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, "
                    + "is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n"
                    + " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code order by tp_seq";
            DataTable srcMoTpstruDataTable = masterDaoHelper.select(sql, curBsMoDataRow);
            DataTable toMoTpstruDataTable = masterDaoHelper.select(sql, otherBsMoDataRow);

            //要相同的长度
            if (tpIsSame && srcMoTpwpDataTable.size() != toMoTpwpDataTable.size()) {
                tpIsSame = false;
            }
            if (tpIsSame && srcMoTpstruDataTable.size() != toMoTpstruDataTable.size()) {
                tpIsSame = false;
            }

            //如果工序结构中两者都没有数据，那么看看工艺路线里面第一个工序是否一样
            String isTpWpEqual = "n";
            if (tpIsSame && srcMoTpstruDataTable.size() == 0 && toMoTpstruDataTable.size() == 0) {
                // Both structure tables are empty here, so the orders match when the first wp_code
                // of each bs_mo_tpwp table is the same; this needs at least one bs_mo_tpwp row per
                // order.
                String firstWpCode = srcMoTpwpDataTable.get(0).getString("wp_code");
                String toWpCode = toMoTpwpDataTable.get(0).getString("wp_code");
                if (firstWpCode.equals(toWpCode)) {
                    isTpWpEqual = "y";
                }
            }
            // The counts are equal at this point, so both tables are non-empty. Each source row
            // must find a row in the other order with the same tp_code, wp_code, pre_wp_code and
            // pre_clct_wp_code. Row order does not matter: rows (T1,W1) and (T1,W2 after W1) in
            // either order give y.
            if (tpIsSame && !(srcMoTpstruDataTable.isEmpty() || toMoTpstruDataTable.isEmpty())) {
                //逐条比较工序结构，每条都要在对方工单中找到相同的工段、工序及前置工序
                for (int i = 0; i < srcMoTpstruDataTable.size(); i++) {
                    DataRow src = srcMoTpstruDataTable.get(i);
                    boolean find = false;
                    for (int k = 0; k < toMoTpstruDataTable.size(); k++) {
                        DataRow to = toMoTpstruDataTable.get(k);
                        if (src.getString("tp_code").equals(to.getString("tp_code"))
                                && src.getString("wp_code").equals(to.getString("wp_code"))
                                && src.getString("pre_wp_code").equals(to.getString("pre_wp_code"))
                                && src.getString("pre_clct_wp_code").equals(to.getString("pre_clct_wp_code"))) {
                            find = true;
                            break;
                        }
                    }
                    // A single source row without a match is enough to decide the routes differ,
                    // so the outer loop stops there.
                    if (!find) {
                        isTpWpEqual = "n";
                        break;
                    } else {
                        isTpWpEqual = "y";
                    }
                }
            }
            if ("n".equals(isTpWpEqual)) {
                tpIsSame = false;
            }
        }
        if (!tpIsSame) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0957",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }

        //必须要打包同一个工序
        DataRow dataRow2 = DataRowImpl.create();
        // Looks up the other order's bs_mo_tpwp_mes row at the current process's wp_code, so both
        // orders must have that process.
        dataRow2.setString("org_code", otherBsMoDataRow.getString("org_code"));
        dataRow2.setString("mo_code", otherBsMoDataRow.getString("mo_code"));
        dataRow2.setString("wp_code", curBsMoTpwpDataRow.getString("wp_code"));
        DataRow otherBsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", dataRow2, 1L);
        //必须允许转工
        if ("n".equals(otherBsMoTpwpDataRow.getString("is_tf_lb"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0957",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }

        //必须要相同的销售SKU，或是同时为空
        if (((curBsMoDataRow.existsAndIsEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndNotEmpty("prod_sku_code"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndIsEmpty("prod_sku_code"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndNotEmpty("prod_sku_code"))
                && !curBsMoDataRow.getString("prod_sku_code").equals(otherBsMoDataRow.getString("prod_sku_code")))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1133",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }
        //必须要相同的生产批号，或是同时为空
        if (((curBsMoDataRow.existsAndIsEmpty("prod_lotno")
                && otherBsMoDataRow.existsAndNotEmpty("prod_lotno"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_lotno")
                && otherBsMoDataRow.existsAndIsEmpty("prod_lotno"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_lotno")
                && otherBsMoDataRow.existsAndNotEmpty("prod_lotno"))
                && !curBsMoDataRow.getString("prod_lotno").equals(otherBsMoDataRow.getString("prod_lotno")))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1134",
                    curBsMoDataRow.getString("mo_code"), otherBsMoDataRow.getString("mo_code")));
        }

        //产出条码类型要相同
        if (!curBsMoTpwpDataRow.getString("new_lbtype_code").equals(otherBsMoTpwpDataRow.getString("new_lbtype_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1093",
                    curBsMoTpwpDataRow.getString("mo_code"), otherBsMoTpwpDataRow.getString("mo_code")));
        }
        //包装数量要一致
        if (NumberUtils.notEqual(curBsMoTpwpDataRow.getNumeric("lb_stdqty"),
                otherBsMoTpwpDataRow.getNumeric("lb_stdqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0958",
                    curBsMoTpwpDataRow.getString("mo_code"), otherBsMoTpwpDataRow.getString("mo_code")));
        }
        //条码模板要一致
        if (!curBsMoTpwpDataRow.getString("label_temp_code").equals(otherBsMoTpwpDataRow.getString("label_temp_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1068",
                    curBsMoDataRow.getString("mo_code"), otherBsMoTpwpDataRow.getString("mo_code")));
        }
    }


    /**
     * 扫描包箱条码
     */
    public void scanLb(DataRow params) {
        // Requires org_code, first_scan_out and cur_lbs before the screen pipeline in disHtml
        // runs.
        this.scanLbParams(params);
        this.disHtml(params);
    }

    public void queryNewTrLb(DataRow params) {
        // Requires org_code, mo_code and wp_code, then returns the process's non-transfer labels
        // under result.
        this.checkNewTrLbParams(params);//参数check
        this.queryNewTrLbData(params);
    }

    /**
     * 提交包箱
     */
    public DataRow scanSubmit(DataRow params) {
        // Runs the work-unit, pallet and outer-label input checks before deciding whether this
        // call only checks or also submits.
        this.disHtmlWuExists(params);
        this.disHtmlDataPallet(params);
        this.disHtmlDataOuterLb(params);
        // With no known order or process, or with is_check_lb set to y, the call only runs checkLb
        // and the scan-out check; otherwise it makes sure an output label exists and submits.
        boolean flag1 = params.notExistsOrIsEmpty("wp_code") ||
                params.notExistsOrIsEmpty("mo_code");
        boolean flag2 = params.existsAndNotEmpty("is_check_lb") && "y".equals(params.getString("is_check_lb"));
        if (flag1 || flag2) {
            this.checkLb(params);
            this.disHtmlDataOutLbCkScanIn(params);
        } else {
            this.disSubmitHtmlCreLb(params);
            // Forcing n makes the submit path treat the input labels one by one rather than
            // through label groups.
            params.setString("is_lbwp_by_grp", "n");
            this.submitLb(params);
        }
        return params;
    }

    /**
     * 重新绑定托盘，直接返回参数
     */
    public DataRow reBindPallet( DataRow params) {

        return params;
    }

    /**
     * 更新打印标志与打印次数
     */
    public void updatePrintData(DataRow params) {
        // select_data is required with check type 5 and holds the label rows whose print data is
        // updated.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        String tableName = "mes_mo_lb";
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // Copies the current print columns and the key columns org_code, mo_code and lb_code
            // from the selected row into the update row's old-value entries, which identify the
            // row to update.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                    "is_print", "print_user", "print_times",
                    "org_code", "mo_code", "lb_code" //key
            );
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The count is taken from the row the caller sent, plus one; for example, print_times
            // 2 becomes 3.
            updateRow.setObject("print_times", dataRow.getLong("print_times") + 1);
            updateList.add(updateRow);
        }
        // Every selected row is written in one updateTable call, and the built rows are returned
        // under result.update_list.
        masterDaoHelper.updateTable(tableName, updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     * 更新包装数量
     */
    @MasterTransactional
    public void upMoTpwpQty(DataRow params) {
        // All five keys are required, including before_qty, which is the value the caller believes
        // is stored now.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "before_qty", "lb_stdqty"}
                , 3L
        );
        // The WHERE clause also matches lb_stdqty against before_qty, so if the stored value is no
        // longer before_qty, no row changes and no error is raised; for example, before_qty 50
        // against a stored 60 updates nothing.
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_wp_code", params.getObject("wp_code"));
        up.setObject("old_lb_stdqty", params.getObject("before_qty"));
        up.setObject("lb_stdqty", params.getObject("lb_stdqty"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        String sql = "update bs_mo_tpwp set lb_stdqty = :lb_stdqty,\n"
                + "updated_by = :updated_by,updated_date=:updated_date\n"
                + "where org_code=:old_org_code and mo_code=:old_mo_code \n"
                + "and wp_code =:old_wp_code and lb_stdqty=:old_lb_stdqty";
        masterDaoHelper.update(sql, up);
    }


    /**
     * 如果是不带条码箱外,第一次进来(有new_lbs标签条码)
     */
    private DataRow getOutLbInfo(DataRow mesWpContext) {
        //默认合格
        if (mesWpContext.notExistsOrIsEmpty("wp_rs")) {
            // A missing result defaults to 1, and final_rs then copies wp_rs, so the two defaults
            // must be applied in this order.
            mesWpContext.setInt("wp_rs", 1);
        }
        //默认合格
        if (mesWpContext.notExistsOrIsEmpty("final_rs")) {
            mesWpContext.setInt("final_rs", mesWpContext.getInt("wp_rs"));
        }

        // The label lookup applies only when there are no input labels; otherwise the context goes
        // straight to the regular check.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            // mo_code is not used by the SQL; it serves the filter below and the undefined-value
            // message.
            dataRow.setString("lb_code", newLbs.get(0).getString("lb_code"));
            if (mesWpContext.existsAndNotEmpty("mo_code")) {
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            }

            // Joins the order and schedule columns onto every record of the label, newest first,
            // so the first row is the latest owner.
            String lbSql = "select m.*, b.is_cancel, b.p_qty, b.prod_code, bms.std_cy, b.mo_stat, b.cal_res_type from mes_mo_lb m\n"
                    + " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n"
                    + " left join bs_mo_sched bms on bms.org_code = b.org_code and bms.mo_code = b.mo_code\n"
                    + " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc";
            DataTable dataTable = masterDaoHelper.select(lbSql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRowImpl curLbInfo = dataTable.getRows().get(0);
                // When the caller names an order, the record under that order is used instead of
                // the newest one, and the label must have such a record or org_code, mo_code and
                // lb_code are reported as undefined.
                if (mesWpContext.existsAndNotEmpty("mo_code")) {
                    List<DataRowImpl> lbByMoInfos = dataTable.stream().filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code"))
                            && dataRow.getString("lb_code").equals(obj.getString("lb_code"))).collect(Collectors.toList());
                    if (lbByMoInfos.size() == 0) {
                        throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
                                "org_code", "mo_code", "lb_code"));
                    }
                    curLbInfo = lbByMoInfos.get(0);
                }

                //查询工单信息
                DataRow moInfo = masLbScanCheckService.getMoInfo(curLbInfo.getString("org_code"),
                        curLbInfo.getString("mo_code"));

                // The order keys are copied onto the context only when getMoInfo returns a row.
                if (null != moInfo) {
                    mesWpContext.setObject("mo_info", moInfo);
                    mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
                    mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                    mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                    mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                    mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
                }
                mesWpContext.setObject("lb_info", curLbInfo);

                //查询工序
                List<DataRowImpl> wpList = masLbScanCheckService.getWpList(curLbInfo.getString("org_code"),
                        curLbInfo.getString("mo_code"));
                String lbtypeCode = curLbInfo.getString("lbtype_code");
                List<DataRowImpl> findBsMoTpwps = wpList.stream().filter(bsMoTpwp -> lbtypeCode.equals(bsMoTpwp.getString("new_lbtype_code"))).collect(Collectors.toList());
                if (!(findBsMoTpwps.size() > 0)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846", curLbInfo.getString("lb_code")));
                }
                DataRow wpInfo = findBsMoTpwps.get(0);

                //不允许转工，则抛错
                if ("n".equals(wpInfo.getString("is_tf_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2101"
                            , wpInfo.getString("wp_code"), messageHelper.getColumn("is_tf_lb")));
                }

                mesWpContext.setObject("wp_info", wpInfo);
                mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));
                // is_check_wu is set on both rows before getWuByWp receives them.
                wpInfo.setString("is_check_wu", "y");
                moInfo.setString("is_check_wu", "y");

                // 查询工作单元
                String wuCode = null;
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    wuCode = mesWpContext.getString("wu_code");
                }
                DataRow wuInfo = masLbScanCheckService.getWuByWp(moInfo, wpInfo, wuCode);

                if (null != wuInfo) {
                    mesWpContext.setObject("wu_info", wuInfo);
                    mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
                }

                //获取要打包的条码列表
                masLbScanCheckService.checkTransLbs(mesWpContext);
                // The new_lbs table is emptied and refilled with the full database row of the
                // label, so later steps see all of its columns instead of only lb_code.
                newLbs.clear();
                newLbs.add(curLbInfo);
            } else {
                // The label is not in the database, so the order and process must come from the
                // context, and each missing key gets its own not-null message.
                if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                            messageHelper.getColumn("mo_code")));
                }
                if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                            messageHelper.getColumn("wp_code")));
                }

                //查询工单信息
                DataRow moInfo = masLbScanCheckService.getMoInfo(mesWpContext.getString("org_code"),
                        mesWpContext.getString("mo_code"));

                if (null != moInfo) {
                    mesWpContext.setObject("mo_info", moInfo);
                    mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
                    mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                    mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                    mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                    mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
                }

                //查询工序
                DataRow wpInfo = masLbScanCheckService.getWpInfo(mesWpContext);
                mesWpContext.setObject("wp_info", wpInfo);
                wpInfo.setString("is_check_wu", "y");
                moInfo.setString("is_check_wu", "y");

                // 查询工作单元
                String wuCode = null;
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    wuCode = mesWpContext.getString("wu_code");
                }
                DataRow wuInfo = masLbScanCheckService.getWuByWp(moInfo, wpInfo, wuCode);

                if (null != wuInfo) {
                    mesWpContext.setObject("wu_info", wuInfo);
                    mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
                }

                //获取要打包的条码列表
                masLbScanCheckService.checkTransLbs(mesWpContext);
            }
        } else {
            // When input labels exist, this path returns the result of the regular check.
            return masLbScanCheckService.check(mesWpContext);
        }
        return mesWpContext;
    }

    /**
     * 如果有包箱混包(两个工单是有包箱混包,且物料等都需要相同),并且有其中一个工单先走报工扫描)
     *
     * @param mesWpContext 混包条码
     * @return true 混包 false不混包
     */
    public boolean mixedBags(DataRow mesWpContext) {
        // Each early return means no mixed pack, and checkLb then falls back to the regular check.
        if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
            return false;
        }

        if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
            return false;
        }
        // Only an explicit n on the context stops here; a missing or other value goes on to the
        // order's own is_lb_mp flag.
        if ("n".equals(mesWpContext.getString("is_lb_mp"))) {
            return false;
        }

        //比较两个工单是否能混包
        //查询工单信息
        DataRow curBsMoDataRow = masLbScanCheckService.getMoInfo(mesWpContext.getString("org_code"),
                mesWpContext.getString("mo_code"));

        //工单没有包箱混包
        if ("n".equals(curBsMoDataRow.getString("is_lb_mp"))) {
            return false;
        }

        //查询工序
        mesWpContext.setInt("wp_type", 4);
        DataRow curBsMoTpwpDataRow = masLbScanCheckService.getWpInfo(mesWpContext);
        //工序不能混包
        if ("n".equals(curBsMoTpwpDataRow.getString("is_tf_lb"))) {
            return false;
        }

        //获取当前标签条码信息
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Requires cur_lbs to be present, because its lb_code values drive the lookups below.
        List<String> lbCodeList = curLbDataTable.stream()
                .map(lbInfo -> lbInfo.getString("lb_code"))
                .collect(Collectors.toList());

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));

        // Loads every record of each input label, newest first, across all orders of the
        // organization.
        String sql = "select org_code, mo_code, lb_code, lb_qty, lb_grp, lbwp_pedate, rma_code, sku_code from mes_mo_lb where org_code =:org_code and lb_code in (:lb_code) order by created_date desc";

        // The codes are queried in chunks of 200; for example, 450 codes run three queries of 200,
        // 200 and 50, and their rows are merged into one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
        DataTable dataTable = new DataTable();

        for (List<String> lbCodes : grpList) {
            dataRow.setObject("lb_code", lbCodes);
            DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);

            dataTable.addRows(mesMoLbDataTable.getRows());
        }

        // If none of the labels has any record, the pack is not treated as mixed.
        if (dataTable.isEmpty()) {
            return false;
        }

        // These order and process keys stay on the context even when the method later returns
        // false.
        mesWpContext.setObject("mo_info", curBsMoDataRow);
        mesWpContext.setObject("wp_info", curBsMoTpwpDataRow);
        mesWpContext.setInt("mo_type", curBsMoDataRow.getInt("mo_type"));
        mesWpContext.setString("prod_code", curBsMoDataRow.getString("prod_code"));
        mesWpContext.setString("phase_code", curBsMoDataRow.getString("phase_code"));
        mesWpContext.setString("pl_code", curBsMoDataRow.getString("pl_code"));

        // moCode starts as the current order but is overwritten for each label, so after the loop
        // it holds the order of the last label processed.
        String orgCode = curBsMoDataRow.getString("org_code");
        String moCode = curBsMoDataRow.getString("mo_code");

        //条码信息集合
        Map<String, List<DataRowImpl>> groupMap = new HashMap<>();
        BigDecimal packQty = BigDecimal.ZERO;

        //按工单分组
        for (String lbCode : lbCodeList) {
            List<DataRowImpl> temp = dataTable.stream()
                    .filter(dataRow1 -> dataRow1.getString("lb_code").equals(lbCode))
                    .collect(Collectors.toList());

            DataRowImpl mesMoLb = null;
            if (temp.size() > 1) {
                List<DataRowImpl> mesMoLbList = temp.stream()
                        .filter(dataRow1 -> dataRow1.getString("mo_code").equals(curBsMoDataRow.getString("mo_code")))
                        .collect(Collectors.toList());
                if (mesMoLbList.size() == 1) {
                    moCode = mesMoLbList.get(0).getString("mo_code");
                    mesMoLb = mesMoLbList.get(0);
                } else {
                    moCode = temp.get(0).getString("mo_code");
                    mesMoLb = temp.get(0);
                }
            } else if (temp.size() == 1) {
                moCode = temp.get(0).getString("mo_code");
                mesMoLb = temp.get(0);
            }

            // A label with no record at all is reported as undefined, together with the current
            // order.
            if (null == mesMoLb) {
                DataRow dataRow1 = DataRowImpl.create();
                dataRow1.setString("org_code", curBsMoDataRow.getString("org_code"));
                dataRow1.setString("mo_code", curBsMoDataRow.getString("mo_code"));
                dataRow1.setString("lb_code", lbCode);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow1,
                        "org_code", "mo_code", "lb_code"));
            }

            // Groups the chosen records by their owning order, keeping the scan order within each
            // group.
            if (groupMap.containsKey(moCode)) {
                List<DataRowImpl> mesMoLbList = groupMap.get(moCode);
                mesMoLbList.add(mesMoLb);
            } else {
                List<DataRowImpl> mesMoLbList = new ArrayList<>(1);
                mesMoLbList.add(mesMoLb);
                groupMap.put(moCode, mesMoLbList);
            }

            // packQty sums lb_qty over the chosen records, one per input label.
            packQty = NumberUtils.add(packQty, mesMoLb.getNumeric("lb_qty"));
        }

        //投入条码数量大于包装数量
        if (NumberUtils.greater(packQty, curBsMoTpwpDataRow.getNumeric("lb_stdqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1067", packQty, curBsMoTpwpDataRow.getNumeric("lb_stdqty")));
        }

        //条码分属多个工单，或只属于一个与输入工单不同的工单时为混包
        boolean flag = false;
        // The pack is mixed when the labels span more than one order, or when they all belong to a
        // single order other than the input order; for example, all labels under M2 while the
        // input is M1.
        if (groupMap.size() > 1) {
            flag = true;
        }
        if (!flag && groupMap.size() == 1 && !moCode.equals(curBsMoDataRow.getString("mo_code"))) {
            flag = true;
        }

        if (flag) {
            // moCode is reset to the input order, so the loops below treat every other group key
            // as a foreign order.
            moCode = curBsMoDataRow.getString("mo_code");
            Set<String> moCodeSet = groupMap.keySet();
            for (String otherMoCode : moCodeSet) {
                if (otherMoCode.equals(moCode)) {
                    continue;
                }

                //通过工单组织，判断混包的工单信息
                DataRow dataRow1 = DataRowImpl.create();
                dataRow1.setString("org_code", orgCode);
                dataRow1.setString("mo_code", otherMoCode);
                DataRow otherBsMoDataRow = checkHelper.checkData("bs_mo", dataRow1, 1L);

                //比较原条码和混包工单的工单是否可以打包在一起
                this.checkMo(curBsMoDataRow, otherBsMoDataRow, curBsMoTpwpDataRow);

                //判断条码的rma_code、sku_code是否相同
                List<DataRowImpl> curLbList = groupMap.get(moCode);
                List<DataRowImpl> otherLbList = groupMap.get(otherMoCode);
                // The rma_code and sku_code comparison runs only when the input order also has
                // labels in the pack.
                if (null != curLbList && null != otherLbList) {
                    // Distinct non-empty rma_code values are collected per group. Differing set
                    // sizes fail, and equal non-empty sets must contain each other. For example,
                    // {R1} against {R2} fails, {} against {R1} fails, and two empty sets pass.
                    Set<String> curRmaCodeSet = curLbList.stream()
                            .filter(curLb -> curLb.existsAndNotEmpty("rma_code"))
                            .map(curLb -> curLb.getString("rma_code"))
                            .collect(Collectors.toSet());
                    Set<String> otherRmaCodeSet = otherLbList.stream()
                            .filter(otherLb -> otherLb.existsAndNotEmpty("rma_code"))
                            .map(otherLb -> otherLb.getString("rma_code"))
                            .collect(Collectors.toSet());

                    if (curRmaCodeSet.size() != otherRmaCodeSet.size()) {
                        // The message cites the first label of the foreign group and that label's
                        // own rma_code.
                        DataRow curLb = otherLbList.get(0);
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1135",
                                curLb.getString("lb_code"), curLb.getString("rma_code")));

                    } else if (!(curRmaCodeSet.size() <= 0 || otherRmaCodeSet.size() <= 0)) {
                        if (!curRmaCodeSet.containsAll(otherRmaCodeSet)) {
                            DataRow curLb = otherLbList.get(0);
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1135",
                                    curLb.getString("lb_code"), curLb.getString("rma_code")));
                        }
                    }

                    // Same rule for sku_code, using mes.msg.1138.
                    Set<String> curSkuCodeSet = curLbList.stream()
                            .filter(curLb -> curLb.existsAndNotEmpty("sku_code"))
                            .map(curLb -> curLb.getString("sku_code"))
                            .collect(Collectors.toSet());
                    Set<String> otherSkuCodeSet = otherLbList.stream()
                            .filter(otherLb -> otherLb.existsAndNotEmpty("sku_code"))
                            .map(otherLb -> otherLb.getString("sku_code"))
                            .collect(Collectors.toSet());
                    if (curSkuCodeSet.size() != otherSkuCodeSet.size()) {
                        DataRow curLb = otherLbList.get(0);
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1138",
                                curLb.getString("lb_code"), curLb.getString("sku_code")));
                    } else if (!(curSkuCodeSet.size() <= 0 || otherSkuCodeSet.size() <= 0)) {
                        if (!curSkuCodeSet.containsAll(otherSkuCodeSet)) {
                            DataRow curLb = otherLbList.get(0);
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1138",
                                    curLb.getString("lb_code"), curLb.getString("sku_code")));
                        }
                    }
                }
            }

            // When the input order has labels of its own, cur_lbs is cut down to just those rows
            // and checked as a mixed pack with is_exists set to y; otherwise is_exists is n and
            // cur_lbs is left as scanned.
            if (groupMap.containsKey(moCode)) {//原来条码里面有当前输入的工单
                List<DataRowImpl> curLbInfoList = groupMap.get(moCode);
                curLbDataTable.clear();
                curLbDataTable.addRows(curLbInfoList);

                mesWpContext.setString("is_cpx_pack", "y");
                masLbScanCheckService.check(mesWpContext);
                mesWpContext.setString("is_exists", "y");
            } else {
                mesWpContext.setString("is_exists", "n");
            }

            // Builds one sub-context per foreign order, keyed by its mo_code, holding only that
            // order's labels.
            DataRow cpxDataRow = CaseSensitiveDataRowImpl.create();
            for (Map.Entry<String, List<DataRowImpl>> entry : groupMap.entrySet()) {
                if (moCode.equals(entry.getKey())) {
                    continue;
                }

                List<DataRowImpl> mesMoLbList = entry.getValue();
                DataTable otherCurLbDataTable = new DataTable();
                otherCurLbDataTable.addRows(mesMoLbList);
                // Each sub-context carries the organization, its order and labels, the grouping
                // flag, is_cpx_pack y, and the station keys wp_type, wp_code and any optional
                // pallet, work unit, device, work center or team.
                DataRow otherMesWpContext = DataRowImpl.create();
                otherMesWpContext.setString("org_code", mesWpContext.getString("org_code"));
                otherMesWpContext.setString("mo_code", entry.getKey());
                otherMesWpContext.setObject("cur_lbs", otherCurLbDataTable);
                otherMesWpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                if (mesWpContext.existsAndNotEmpty("pallet_code")) {
                    otherMesWpContext.setString("pallet_code", mesWpContext.getString("pallet_code"));
                }
                otherMesWpContext.setString("is_cpx_pack", "y");
                otherMesWpContext.setInt("wp_type", mesWpContext.getInt("wp_type"));
                otherMesWpContext.setString("wp_code", mesWpContext.getString("wp_code"));
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    otherMesWpContext.setString("wu_code", mesWpContext.getString("wu_code"));
                }
                if (mesWpContext.existsAndNotEmpty("dev_code")) {
                    otherMesWpContext.setString("dev_code", mesWpContext.getString("dev_code"));
                }
                if (mesWpContext.existsAndNotEmpty("wc_code")) {
                    otherMesWpContext.setString("wc_code", mesWpContext.getString("wc_code"));
                }
                if (mesWpContext.existsAndNotEmpty("team_code")) {
                    otherMesWpContext.setString("team_code", mesWpContext.getString("team_code"));
                }

                // Each sub-context gets its own new_lbs DataTable holding the context's output
                // label rows, so its check sees the same output label.
                if (mesWpContext.existsAndNotEmpty("new_lbs") ) {
                    dataTable = mesWpContext.getObject("new_lbs",DataTable.class);
                    DataTable  newLbDataTable = new DataTable();
                    newLbDataTable.addRows(dataTable.getRows());
                    otherMesWpContext.setObject("new_lbs",newLbDataTable);
                }

                // Each foreign order's labels are validated by the regular check before its
                // sub-context is stored.
                masLbScanCheckService.check(otherMesWpContext);
                cpxDataRow.setObject(entry.getKey(), otherMesWpContext);
            }
            // cpx_context is read later by submitLb for capacity and ownership and by disSneakLbs
            // to merge labels.
            mesWpContext.setObject("cpx_context", cpxDataRow);
            return true;
        }
        return false;
    }

    /**
     * 如果混包的条码使用了更长的条码
     */
    private void mixedBagsLb(DataRow mesWpContext, DataRow currentMoInfo, DataRow currentWpInfo) {
        masLbScanCheckService.check(mesWpContext);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
    }

    /**
     * 最后组条码打包校验
     */
    private void wrapupLbGrpCheck(DataRow mesWpContext) {
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow mesMoLb : curLbs.getRows()) {
            String moTpwpId = mesMoLb.getString("mo_tpwp_id");

            if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> grpLbs = (List<DataRow>) mesMoLb.getObject("grp_other_lbs", List.class);
                for (DataRow grpLb : grpLbs) {
                    //组内条码未复接、工序未完成且在同一工序时才能打包
                    if (!grpLb.existsAndNotEmpty("new_lb_code")
                            && !"y".equals(grpLb.getString("is_wp_cmp"))
                            && moTpwpId.equals(grpLb.getString("mo_tpwp_id"))) {
                        continue;
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", mesMoLb.getString("lb_code")));
                }
            }
        }
    }

    //根据lpn获取信息
    private void checkLpnData(DataRow params) {
        // Looks up the LPN registry for this org_code and lpn, limited to lpn_type 2, with check
        // type 545 as checkHelper uses it.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lpn_reg");
        in.setString("org_code", params.getString("org_code"));
        in.setString("lpn", params.getString("lpn"));
        in.setObject("_stat_values_in_lpn_type", Collections.singletonList(2));
        in.setLong("check_type", 545L);
        checkHelper.checkData(in);
    }

    //按照lpn检验参数
    private void checkLpnParams(DataRow params) {
        // All three keys are required, with check type 3.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn", "prod_code"}
                , 3L
        );
    }


    private void disHtml(DataRow params) {
        // Rejects bad inputs first, then runs checkLb, merges the mixed-pack labels, decides
        // whether the pack is full, creates a label if needed, and submits only when is_submit_lb
        // is y.
        this.disHtmlOuterLbExists(params);
        this.disHtmlWuExists(params);
        this.disHtmlLbExists(params);

        this.disHtmlDataOuterLb(params);//外箱条码
        this.disHtmlDataPallet(params);
        // checkLb may create cpx_context, which disSneakLbs reads in the next step.
        this.checkLb(params);

        this.disSneakLbs(params);
        this.disHtmlIsSubmitLb(params);
        this.disHtmlDataCreTrLb(params);
        // is_submit_lb comes from disHtmlIsSubmitLb and can be set back to n by disHtmlDataCreTrLb
        // when there is no output label.
        boolean flag1 = "y".equals(params.getString("is_submit_lb"));
        if (flag1) {
            params.setString("is_lbwp_by_grp","n");
            this.submitLb(params);
        }
    }

    private void disHtmlDataOutLbCkScanIn(DataRow params) {
        // Applies only in check-only mode; there, any non-empty is_scan_out_lb is rejected with
        // mes.msg.1761.
        boolean flag2 = params.existsAndNotEmpty("is_check_lb") && "y".equals(params.getString("is_check_lb"));
        if (!flag2) {
            return;
        } else if (params.existsAndNotEmpty("is_scan_out_lb")) {
            throw new BusinessException(messageHelper.get("mes.msg.1761"));
        }
    }

    /**
     * 长串码解析校验
     */
    private void disHtmlDataOuterLbCkLb(DataRow params) {
        DataTable newLbs = null;
        if (params.existsAndNotEmpty("is_lbwp_by_grp")
                && "y".equals(params.getString("is_lbwp_by_grp"))
                && params.existsAndNotEmpty("new_lbs")) {
            newLbs = params.getObject("new_lbs", DataTable.class);
            params.setObject("new_lbs", new DataTable());
        }
        this.checkLb(params);
        if ((null != newLbs)) {
            params.setObject("new_lbs", newLbs);
        }
    }

    private void disSneakLbs(DataRow params) {
        // Adds each label held in a cpx_context sub-context to the top-level cur_lbs unless its
        // lb_code is already there, so the fill check sees the whole pack; for example, [A] with a
        // sub-context [A, B] becomes [A, B].
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);

        if (params.notExistsOrIsEmpty("cpx_context")) {
            return;
        }
        // Relies on the stored cpx_context object being usable as a Map of mo_code to sub-context.
        Map<String, DataRow> cpxContext = (Map<String, DataRow>) params.getObject("cpx_context", Map.class);
        if (cpxContext.isEmpty()) {
            return;
        }

        for (Map.Entry<String, DataRow> entry : cpxContext.entrySet()) {
            DataRow value = entry.getValue();
            if (value.notExistsOrIsEmpty("cur_lbs")) {
                continue;
            }
            DataTable mapCurLbs = value.getObject("cur_lbs", DataTable.class);

            if (mapCurLbs.isEmpty()) {
                continue;
            }
            mapCurLbs.forEach(b -> {
                List<DataRowImpl> list = curLbs.stream().filter(k -> k.getString("lb_code").equals(b.getString("lb_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    curLbs.add(b);
                }
            });
        }
    }

    /**
     * 箱外扫描,不过再进来时,判断条码是否存在？
     */
    private void disHtmlOuterLbExists(DataRow params) {
        // Applies only to a first out-of-box scan where both mo_code and wp_code are known; then
        // an output label must have been given.
        if (params.notExistsOrIsEmpty("first_scan_out")) {
            return;
        }

        if ("y".equals(params.getString("first_scan_out"))) {
            boolean flag1 = params.notExistsOrIsEmpty("wp_code") ||
                    params.notExistsOrIsEmpty("mo_code");
            if (flag1) {
                return;
            } else if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.get("bs.msg.2539"));
                throw new BusinessException(errorMessage);
            }
        }
    }

    /**
     * 按工作单元计算产能时,工作单元不能为空
     */
    private void disHtmlWuExists(DataRow params) {
        // When cal_res_type is 2, a work unit is required; any other value, or a missing one,
        // passes.
        if (params.notExistsOrIsEmpty("cal_res_type")) {
            return;
        }
        if (2 == params.getInt("cal_res_type")
                && params.notExistsOrIsEmpty("wu_code")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                    messageHelper.getColumn("wu_code"));
            throw new BusinessException(errorMessage);
        }
    }


    private void disHtmlLbExists(DataRow params) {
        // Runs before checkLb in disHtml, so it sees only the is_exists value sent in, not the one
        // mixedBags sets; y rejects the scan and names curr_lb.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("curr_lb"));
            String msg = messageHelper.getAsFormat("mes.msg.1708",
                    checkHelper.getColumnNameAndValue(temp, "lb_code"));
            throw new BusinessException(msg);
        }
    }

    private void disHtmlDataPallet(DataRow params) {

        // Pallet binding set to y requires a pallet_code.
        if (params.existsAndNotEmpty("pallet_bind")
                && "y".equals(params.getString("pallet_bind"))
                && params.notExistsOrIsEmpty("pallet_code")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                    messageHelper.getColumn("pallet_code"));
            throw new BusinessException(errorMessage);
        }

        // Even without binding, a pallet_code key that is present but empty is rejected.
        if (params.existsAndIsEmpty("pallet_code")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                    messageHelper.getColumn("pallet_code"));
            throw new BusinessException(errorMessage);
        }
    }

    /**
     * 根据包装数量判断是否可以提交
     */
    private void disHtmlIsSubmitLb(DataRow params) {
        // With no process or no input labels, is_submit_lb is left unchanged.
        if (params.notExistsOrIsEmpty("wp_info")
                || params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }

        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);

        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        BigDecimal packingQty = BigDecimal.ZERO;

        // Without grouping, the quantity is the plain sum of cur_lbs, and old_lbs is brought in
        // line with cur_lbs; addPackGrpQty then returns this sum unchanged.
        if ("n".equals(params.getString("is_lbwp_by_grp"))) {
            for (int i = 0; i < curLbs.size(); i++) {
                packingQty = NumberUtils.add(packingQty, curLbs.get(i).getNumeric("lb_qty"));
            }
            this.setOldLbsCopyCurLbs(params);
        }

        //取出lb_grp以及其他条码
        params.setObject("is_grp_other_lbs_temp_qty", "n");
        packingQty = this.addPackGrpQty(params, packingQty);

        //判断是否可以提交
        if (NumberUtils.greaterEqual(packingQty, lbStdqty)
                && NumberUtils.greater(lbStdqty, BigDecimal.ZERO)) {
            params.setString("is_submit_lb", "y");
            // In group mode, the accumulated old_lbs, which includes group members, becomes the
            // set of labels to submit.
            if ("y".equals(params.getString("is_lbwp_by_grp"))) {
                params.setObject("cur_lbs", params.getObject("old_lbs"));
            }
            curLbs = params.getObject("cur_lbs", DataTable.class);
            // Labels without old_lbwp_pbdate get the server time, so every submitted label carries
            // a date.
            curLbs.forEach(b -> {
                if (b.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                    b.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
                }
            });
        } else {
            params.setString("is_submit_lb", "n");
        }

        // Overfilling is an error; in group mode the message names the lb_grp and the group's
        // quantity, otherwise it names curr_lb and its own lb_qty, so curr_lb must be among
        // cur_lbs.
        if (NumberUtils.greater(packingQty, lbStdqty)) {
            if ("y".equals(params.getString("is_grp_other_lbs_temp_qty"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2537",
                        messageHelper.getColumn("lb_grp"), params.getString("grp_other_lbs_temp_code")
                        , params.getNumeric("grp_other_lbs_temp_qty"), messageHelper.get("bs.msg.2535")
                        , messageHelper.get("bs.msg.2536"));
                throw new BusinessException(msg);
            }
            String currLb = params.getString("curr_lb");

            List<DataRowImpl> list = curLbs.stream()
                    .filter(b -> currLb.equals(b.getString("lb_code")))
                    .collect(Collectors.toList());

            String msg = messageHelper.getAsFormat("bs.msg.2537",
                    messageHelper.getColumn("lb_code"), params.getString("curr_lb")
                    , list.get(0).getNumeric("lb_qty"), messageHelper.get("bs.msg.2535")
                    , messageHelper.get("bs.msg.2536"));
            throw new BusinessException(msg);
        }
    }

    private BigDecimal addPackGrpQty(DataRow params, BigDecimal packingQty) {
        // Only group mode adds anything here; the ungrouped sum was already built by the caller.
        if ("n".equals(params.getString("is_lbwp_by_grp"))) {
            return packingQty;
        }
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return packingQty;
        }
        String currLb = params.getString("curr_lb");
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataTable oldLbs = params.getObject("old_lbs", DataTable.class);

        BigDecimal tempQty = BigDecimal.ZERO;
        final List<DataRowImpl> list = curLbs.stream()
                .filter(b1 -> currLb.equals(b1.getString("lb_code")))
                .collect(Collectors.toList());
        // When curr_lb is not itself an input row, it was scanned as a group member, so the input
        // rows whose grp_other_lbs contain it are counted. Otherwise the matching input row and
        // its members are counted. In both cases new labels are added to old_lbs.
        if (list.isEmpty()) {
            for (DataRowImpl b : curLbs.getRows()) {
                // In this branch, every input row must carry a grp_other_lbs list, even an empty
                // one.
                final List<DataRow> grpOtherLbs = (List<DataRow>) b.getObject("grp_other_lbs", List.class);
                if (grpOtherLbs.isEmpty()) {
                    continue;
                }
                List<DataRow> tempOthers = grpOtherLbs.stream()
                        .filter(k -> currLb.equals(k.getString("lb_code")))
                        .collect(Collectors.toList());
                if (tempOthers.isEmpty()) {
                    continue;
                }
                tempQty = NumberUtils.add(tempQty, b.getNumeric("lb_qty"));
                for (DataRow grpOtherLb : grpOtherLbs) {
                    params.setObject("is_grp_other_lbs_temp_qty", "y");
                    // The group code for the message comes from the first member's lb_grp.
                    params.setObject("grp_other_lbs_temp_code", grpOtherLbs.get(0).getString("lb_grp"));
                    tempQty = NumberUtils.add(tempQty, grpOtherLb.getNumeric("lb_qty"));
                    List<DataRowImpl> list1 = oldLbs.stream()
                            .filter(k -> grpOtherLb.getString("lb_code").equals(k.getString("lb_code")))
                            .collect(Collectors.toList());
                    if (list1.isEmpty()) {
                        oldLbs.add((DataRowImpl) grpOtherLb);
                    }
                }
            }
        } else {
            for (DataRowImpl b : curLbs.getRows()) {
                if (currLb.equals(b.getString("lb_code"))) {
                    List<DataRowImpl> list2 = oldLbs.stream()
                            .filter(k -> currLb.equals(k.getString("lb_code")))
                            .collect(Collectors.toList());

                    if (list2.isEmpty()) {
                        oldLbs.add(b);
                    }
                    if (b.existsAndNotEmpty("grp_other_lbs")) {
                        final List<DataRowImpl> grpOtherLbs = (List<DataRowImpl>) b.getObject("grp_other_lbs", List.class);
                        if (grpOtherLbs.isEmpty()) {
                            continue;
                        }
                        tempQty = NumberUtils.add(tempQty, b.getNumeric("lb_qty"));
                        for (DataRowImpl grpOtherLb : grpOtherLbs) {
                            params.setObject("is_grp_other_lbs_temp_qty", "y");
                            params.setObject("grp_other_lbs_temp_code", grpOtherLbs.get(0).getString("lb_grp"));
                            tempQty = NumberUtils.add(tempQty, grpOtherLb.getNumeric("lb_qty"));
                            List<DataRowImpl> list1 = oldLbs.stream()
                                    .filter(k -> grpOtherLb.getString("lb_code").equals(k.getString("lb_code")))
                                    .collect(Collectors.toList());
                            if (list1.isEmpty()) {
                                oldLbs.add(grpOtherLb);
                            }
                        }
                    }
                }
            }
        }
        // tempQty is kept for the overfill message and is not added to the returned total.
        params.setObject("grp_other_lbs_temp_qty", tempQty);
        // old_lbs is refreshed from cur_lbs before the total is taken over all of old_lbs; for
        // example, members of 30, 30 and 30 give 90.
        this.setOldLbsCopyCurLbs(params);

        for (DataRow grpOtherLb : oldLbs.getRows()) {
            packingQty = NumberUtils.add(packingQty, grpOtherLb.getNumeric("lb_qty"));
        }
        return packingQty;
    }

    private void setOldLbsCopyCurLbs(DataRow params) {

        // Without input labels, old_lbs is left as it is.
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataTable oldLbs = params.getObject("old_lbs", DataTable.class);
        // The empty-case branch still writes into the table read from old_lbs, so callers must
        // supply that key holding a DataTable, even an empty one.
        if (params.notExistsOrIsEmpty("old_lbs")) {
            if ("n".equals(params.getString("is_lbwp_by_grp"))) {
                // Ungrouped: copies every cur_lbs row. Grouped: adds each row followed by its
                // grp_other_lbs members, so each of those rows must carry that list.
                oldLbs.addRows(curLbs.getRows());
            } else {
                curLbs.forEach(b -> {
                    oldLbs.add(b);
                    List<DataRowImpl> grpOtherLbs = (List<DataRowImpl>) b.getObject("grp_other_lbs", List.class);
                    if (grpOtherLbs.isEmpty()) {
                        return;
                    }
                    for (DataRowImpl grpOtherLb : grpOtherLbs) {
                        oldLbs.add(grpOtherLb);
                    }
                });
            }
        } else {
            // When old_lbs already has rows, each row is updated from the cur_lbs row with the
            // same lb_code, or else from the first matching group member; the AtomicBoolean lets
            // the lambdas record that a match was found.
            AtomicBoolean flag = new AtomicBoolean(false);
            oldLbs.forEach(b -> {
                flag.set(false);
                List<DataRowImpl> list = curLbs.stream()
                        .filter(k -> b.getString("lb_code").equals(k.getString("lb_code")))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    curLbs.forEach(l -> {
                        // A return inside forEach only skips the current element, so the flag is
                        // what stops further copies once a member has matched.
                        if (flag.get()) {
                            return;
                        }
                        final List<DataRow> grpOtherLbs = (List<DataRow>) l.getObject("grp_other_lbs", List.class);
                        if (grpOtherLbs.isEmpty()) {
                            return;
                        }
                        List<DataRow> list2 = grpOtherLbs.stream()
                                .filter(k -> b.getString("lb_code").equals(k.getString("lb_code")))
                                .collect(Collectors.toList());
                        if (list2.isEmpty()) {
                            return;
                        }
                        b.addAll(list2.get(0));
                        flag.set(true);
                    });
                } else {
                    b.addAll(list.get(0));
                    flag.set(true);
                }
            });
        }
    }

    /**
     * 生成一个条码
     */
    private void disHtmlDataCreTrLb(DataRow params) {
        // Without the auto-generate flag this step does nothing. With n, a pack that has no output
        // label cannot be submitted, so is_submit_lb is set back to n.
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            if (params.notExistsOrIsEmpty("new_lbs")
                    && params.existsAndNotEmpty("is_submit_lb")) {
                params.setObject("is_submit_lb", "n");
            }
            return;
        }
        boolean flag1 = "y".equals(params.getString("is_submit_lb"));
        if (!flag1) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_info")) {
            return;
        }

        // The new label uses the process's standard quantity and output label type, and is created
        // only when the pack is about to be submitted.
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        String newLbtypeCode = wpInfo.getString("new_lbtype_code");

        DataRow temp = new DataRowImpl();
        // Copies only org_code and mo_code from params; wp_code is set separately from the
        // top-level value.
        temp.addAll(params, "org_code", "mo_code");
        temp.setObject("trans_total", 1);
        temp.setObject("wp_code", params.getString("wp_code"));
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        DataRow result = masAccWpScanService.lbCreate(temp);
        List<String> newTfLbs = (List<String>) result.getObject("new_tf_lbs", List.class);
        DataTable newLbs = new DataTable();
        DataRowImpl newlb = new DataRowImpl();
        newLbs.add(newlb);
        // Only the first generated code becomes the output label, so lbCreate must return at least
        // one code.
        newlb.setObject("lb_code", newTfLbs.get(0));
        params.setObject("new_lbs", newLbs);
    }

    /**
     * 外箱条码校验,非首次箱外扫描时投入条码不能为空
     */
    private void disHtmlDataOuterLb(DataRow params) {
        // A later out-of-box scan, marked by first_scan_out n, must have input labels.
        if (params.notExistsOrIsEmpty("first_scan_out")) {
            return;
        }
        if ("n".equals(params.getString("first_scan_out"))
                && params.notExistsOrIsEmpty("cur_lbs")) {
            String msg = messageHelper.getAsFormat("common.detail.not.empty",
                    messageHelper.get("bs.msg.2535"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 标签条码提交参数
     */
    private void scanLbParams(DataRow params) {
        // Requires these three keys with check type 3.
        checkHelper.checkParams(params, new String[]{"org_code", "first_scan_out", "cur_lbs"}
                , 3L
        );
    }

    /**
     * 提交条码时候的校验,根据界面参数判断,
     * 1.条码不能为空
     * 2.自动生成条码
     */
    private void disSubmitHtmlCreLb(DataRow params) {
        // Unlike disHtmlDataCreTrLb, this takes lb_stdqty and new_lbtype_code from the top-level
        // params, and when the flag is n with no output label it throws instead of holding back
        // the submit.
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage =
                        messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("bs.msg.2539"));
                throw new BusinessException(errorMessage);
            }
            return;
        }

        //自动生成条码,每次点击提交,就会自动生成一个新的tf条码
        BigDecimal lbStdqty = params.getNumeric("lb_stdqty");
        String newLbtypeCode = params.getString("new_lbtype_code");

        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code", "wp_code");
        temp.setObject("trans_total", 1);
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        DataRow result = masAccWpScanService.lbCreate(temp);
        List<String> newTfLbs = (List<String>) result.getObject("new_tf_lbs", List.class);
        DataTable newLbs = new DataTable();
        DataRowImpl newlb = new DataRowImpl();
        newLbs.add(newlb);
        newlb.setObject("lb_code", newTfLbs.get(0));
        params.setObject("new_lbs", newLbs);
    }

    /**
     * 查询转工条码信息
     */
    private void queryNewTrLbData(DataRow params) {
        // Lists the order's labels at the given process that are not transfer labels and hold a
        // positive lb_qty, newest update first, together with the print user name, print count and
        // updater name.
        String sql = "select a.*,iu.user_name print_by,a.print_times print_cn,\n"
                + "a.updated_by op_user_code,a.updated_date op_date,vi_updated_name.updated_name op_user_name \n"
                + "from mes_mo_lb a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "left join ims_user iu on a.print_user =iu.user_code\n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = a.mo_code \n"
                + "left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = mo.prod_code\n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'n' \n"
                + "and a.lb_qty >0 and b.wp_code =:wp_code order by a.updated_date desc";
        DataRow temp = new DataRowImpl();
        // Only org_code, mo_code and wp_code are bound.
        temp.addAll(params, "org_code", "mo_code", "wp_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.setObject("result", dts);
    }


    private void checkNewTrLbParams(DataRow params) {
        // The three keys are required with check type 3.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}
                , 3L
        );
    }

    private String getTrLabelCode(DataRow params) {
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        String sql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, "org_code", "mo_code");
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if (dataRow.existsAndIsEmpty("mo_tpwp_id")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        List<DataRowImpl> ids = dts.stream().filter(b -> dataRow.getString("mo_tpwp_id")
                .equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        return ids.get(0).getString("label_temp_code");
    }

    public DataRow upPallet(DataRow params) {
        // Requires org_code and palls, then binds each row and returns a summary rather than
        // throwing.
        this.checkPallet(params);
        return this.disPallet(params);
    }

    private DataRow disPallet(DataRow params) {
        DataTable tables = params.getObject("palls", DataTable.class);
        // Each row is handled on its own: a failure is logged and counted, and the loop goes on
        // with the next row.
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setObject("result", "ok");
        result.setInt("total", tables.size());
        DataRow par = new DataRowImpl();
        par.setObject("user_code", requestHelper.getUser().getUserCode());
        par.setObject("org_code", requestHelper.getUser().getOrgCode());
        par.setDate("user_date", masterDaoHelper.getServerDateTime());
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < tables.size(); i++) {
            DataRow currRow = tables.get(i);
            try {
                // A row without pallet_code fails with mes.msg.0952, which names its lb_code.
                if (currRow.notExistsOrIsEmpty("pallet_code")) {
                    String columnNameAndValue = checkHelper.getColumnNameAndValue(currRow, "lb_code");
                    String msg = messageHelper.getAsFormat("mes.msg.0952",
                            columnNameAndValue, messageHelper.getColumn("pallet_code"));
                    throw new BusinessException(msg);
                }

                masWpScanCommonService.checkPackPallet(currRow);
                masWpScanCommonService.savePackPallet(currRow);
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                unSuccess++;
                // Only the first three error messages are kept, one per line; for example, five
                // failures show three messages but report five in the counts.
                if (unSuccess <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        // The plain message carries total, success and failure counts; when anything failed, the
        // error message and the collected texts follow it.
        if (unSuccess == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    tables.size(), success, unSuccess
            );
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    tables.size(), success, unSuccess
            ) + "\n" + errMsg;
        }
        result.setObject("result_message", message);
        // total_count repeats the total already stored earlier, next to the success and error
        // counts.
        result.setInt("total_count", tables.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    private void checkPallet(DataRow params) {
        // palls must be present, with check type 3, before any row is processed.
        checkHelper.checkParams(params, new String[]{"org_code", "palls"}
                , 3L
        );
    }
}
