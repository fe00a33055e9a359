/*
 * Applies quality-inspection results and outsourced-step reports to the material barcodes of a
 * production order. It rewrites the barcode rows (mes_mo_lb), barcode master rows (mes_mo_lb_mas),
 * the step records (mes_mo_lbwp with its _mas and _sub rows) and the step progress rows
 * (bs_mo_prog_wp, bs_mo_prog). qcToMesLb and wpOutReport first give every incoming barcode row
 * per-category quantities. They then handle barcodes without a source barcode and barcodes split
 * from a source barcode in separate passes, collecting most updates in lists that are written only
 * after both passes. Each update row pairs the new values with old_* copies of the values read
 * just before the change. qcMasLbScrap and qcMasFqcLb work on inspection detail lists (sdcl_dts),
 * and only for orders whose phase_type is 5; qcMasFqcLb ends by reversing progress counts and
 * calling moInStore, which can raise a finished-goods receipt through the shared report-work
 * service.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutConfirmService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;

/*
 * QC return processing for MES lots.
 */
public class MasQcReturnService extends BaseService {
    /**
     * Used only by qcToMesLb, and only when a further QC type follows the submitted one:
     * checkInspectByWpQc is called first, then saveInspectByWpQc returns the row whose cl_code
     * becomes the barcodes' new inspection code.
     */
    @Autowired
    private QcClMasCommonService qcClMasCommonService;
    /**
     * Scrap requests are created through this service, with rpInfoCreateCheck always called before
     * rpInfoCreate on the same rpInfo row, in both QC methods.
     */
    @Autowired
    private MasRpService masRpService;
    /**
     * Generates the finished-goods receipt number from the MES_MO_SIN_CODE numbering rule for the
     * order's org_code.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the phase parameter mesp0102 for the order's phase_code; its value is stored as
     * ro_type_code on receipts and must be non-empty in moInStore.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Shared report-work helper: finds the last inspection step, the QC barcode type, inserts step
     * info for split barcodes (addLbWpInfo), gives the quantity ceiling (getMaxPqty) and performs
     * store-in checks and store-in.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * Each barcode is passed first to checkLbScrapUpJob and then to saveLbScrapUpJob, the same
     * pair in qcToMesLb and qcMasFqcLb.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;
    /**
     * refreshFirstRefLpn is called with the full working list and one barcode row that has a
     * src_lb_code, before any barcode pass reads the quantities.
     */
    @Autowired
    private MasWpOutConfirmService masWpOutConfirmService;

    /**
     * Supplies the custom hooks wrapped by checkCustomInterfaceCall: masReturnCheckBeforeForApi at
     * the start of qcToMesLb and masReturnCheckAfterForApi at its very end; early returns skip the
     * after hook.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;


    //QC入库,将物料条码的状态设置为合格,不良品或没有流转单的状态
    @MasterTransactional
    public void qcToMesLb(DataRow params) {
        //校验参数
        checkHelper.checkParams(params
                , new String[]{"org_code", "cl_code", "mo_code", "wp_code", "prod_code", "is_sts"
                        , "pass_qty", "ng_qty", "scfm_stat_by", "scfm_stat_date"}, 3L);

        //调用自定义接口类前置校验
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masReturnCheckBeforeForApi(params));

        // lb_list is required only after the before hook has run, so the hook sees params even
        // when the barcode list is missing; the header fields checked just before use level 3L,
        // the list uses level 1L.
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //校验工序工单
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        //校验生产工单
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);

        // One server timestamp is taken per call, so every new step record, sub record and receipt
        // written by this call shares the same pbdate, pedate and sin_date.
        Date curDate = masterDaoHelper.getServerDateTime();

        // Stored into params because the QC-type SQL binds :mo_tpwp_id from params, and the scrap
        // requests and new step rows later read it from there too.
        params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // Lists the QC types configured for this step in ascending qcorder; the loop below relies
        // on that order to find the type after the submitted qctp_code.
        String sql = "select a.*,b.qctp_name,b.qcorder,b.scrap_num,b.qctp_spcl " +
                "from bs_mo_tpwp_qctp a\n" +
                "left join qc_qctp_type b on a.org_code = b.org_code and a.qctp_code  = b.qctp_code \n" +
                "where a.mo_tpwp_id =:mo_tpwp_id and a.org_code=:org_code order by b.qcorder";
        //根据工序工单Id查询质检类型表
        DataTable qcRow = masterDaoHelper.select(sql, params);

        // The flags hold "y" or "n" strings and are compared with "y".equals or "n".equals
        // throughout the method; nextQctpCode stays empty when the submitted type is the last one.
        String nextQctpCode = "";//下一个质检类型
        String isExists = "n";//标识当前质检类型是否存在
        String isFinish = "n";//标识当前是否为最后一个质检类型
        String isCmp = "n";
        String isMoSin = "n";
        int maxOrder = 0;
        int curOrder = 0;
        int firstOrder = 0;
        String isFirst = "n";

        //循环该工序质检类型
        for (int i = 0; i < qcRow.size(); i++) {
            DataRow qcTp = qcRow.get(i);
            // maxOrder is assigned before the break test, so after a break it holds the following
            // type's qcorder rather than the highest one; with distinct qcorder values this still
            // differs from curOrder, which is all the finish test needs.
            maxOrder = qcTp.getInt("qcorder");
            if ("y".equals(isExists)) {//当前质检类型下一个质检类型
                nextQctpCode = qcTp.getString("qctp_code");
                break;
            }
            if (qcTp.getString("qctp_code").equals(params.getString("qctp_code"))) {
                isExists = "y";//存在当前质检类型
                curOrder = qcTp.getInt("qcorder");
            }
            if (i == 0) {
                firstOrder = qcTp.getInt("qcorder");
            }
        }
        // An unknown qctp_code, or a step without QC types, ends the call before anything is
        // written and before the after hook runs.
        if ("n".equals(isExists)) {//不存在,return
            return;
        }
        // Last QC type: no new inspection is created, and passing barcodes can complete their flow
        // (isWpFinish) in the first pass.
        if (maxOrder == curOrder) {//当前质检类型是最后一个质检类型
            isFinish = "y";
        }
        // First QC type: triggers the first_cl_code stamp on the sub records of this cl_code
        // before the barcode passes run.
        if (firstOrder == curOrder) {//当前质检类型是第一个质检类型
            isFirst = "y";
        }

        //检验完成工序
        List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"), moInfo.getString("org_code"));
        if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {//检验完成工序
            isCmp = "y";
        }

        // Only at the last inspection step is the template read to see whether the order stores
        // finished goods automatically after inspection.
        if ("y".equals(isCmp)) {

            //判断本生产工单是否需要产成品入库
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            // A missing template row ends the call with nothing written, the same way an unknown
            // QC type does.
            if (null == tpInfo) {//生产工单不存在
                return;
            }
            if ("y".equals(tpInfo.getString("auto_in"))) {//需要自动产成品入库
                isMoSin = "y";
            }

        }

        //参数集合: 物料条码
        DataTable listTable = params.getObject("lb_list", DataTable.class);

        // Working list of the same submitted rows; later passes find a barcode's working row by
        // matching lb_code and take the first match.
        DataTable jobLbList = new DataTable();

        for (int i = 0; i < listTable.size(); i++) {
            jobLbList.add((DataRowImpl) listTable.get(i));
        }

        // Per-category quantities: qlty_stat 3 with no scrap_type puts lb_qty into lbwp_bad_qty;
        // scrap_type 1, 2 or 3 puts it into lbwp_iw_qty, lbwp_pw_qty or lbwp_qc_qty; every
        // qlty_stat 3 row also gets lbwp_ng_qty = lb_qty. Example: lb_qty 5, qlty_stat 3,
        // scrap_type 2 gives pw 5, ng 5, all others 0. Any other qlty_stat gives lbwp_pass_qty =
        // lb_qty.
        for (int i = 0; i < jobLbList.size(); i++) {
            DataRow row1 = jobLbList.get(i);
            row1.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);//合格数量
            row1.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);//报废数量
            row1.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);//内部报废
            row1.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);//过程报废
            row1.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);//质检报废
            // lbwp_split_qty starts at zero here; later it reduces the stored lb_qty and
            // wp_pass_qty only when it is greater than zero.
            row1.setNumeric("lbwp_split_qty", BigDecimal.ZERO);//拆条码
            row1.setNumeric("lbwp_ng_qty", BigDecimal.ZERO);//不合格数量
            if (3 == row1.getInt("qlty_stat")) {//报废
                if (row1.notExistsOrIsEmpty("scrap_type")) { //报废
                    row1.setNumeric("lbwp_bad_qty", row1.getNumeric("lb_qty"));
                } else if (1 == row1.getInt("scrap_type")) { //内部报废
                    row1.setNumeric("lbwp_iw_qty", row1.getNumeric("lb_qty"));
                } else if (2 == row1.getInt("scrap_type")) { //过程报废
                    row1.setNumeric("lbwp_pw_qty", row1.getNumeric("lb_qty"));
                } else if (3 == row1.getInt("scrap_type")) { //完成品报废
                    row1.setNumeric("lbwp_qc_qty", row1.getNumeric("lb_qty"));
                }
                row1.setNumeric("lbwp_ng_qty", row1.getNumeric("lb_qty"));
            } else { //合格
                row1.setNumeric("lbwp_pass_qty", row1.getNumeric("lb_qty"));
            }
        }

        //拆条码重新刷新来源条码
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                masWpOutConfirmService.refreshFirstRefLpn(jobLbList, lbRow);
            }
        }

        DataRow qcInfo = null;
        //不是最后一个质检类型并且合格数量>0开始QC检验
        if ("n".equals(isFinish) && NumberUtils.greater(params.getNumeric("pass_qty"), BigDecimal.ZERO)) {
            // The inspection request names the order's product as the material and the order code
            // as the source transaction, with the next QC type as its qctp_code.
            DataRow qcCheck = new DataRowImpl();
            qcCheck.setString("org_code", params.getString("org_code"));
            qcCheck.setString("mo_code", params.getString("mo_code"));
            qcCheck.setString("mtrl_code", moInfo.getString("prod_code"));
            qcCheck.setString("qctp_code", nextQctpCode);
            qcCheck.setString("sd_wp_code", params.getString("wp_code"));
            qcCheck.setString("cust_code", moInfo.getString("cust_code"));
            qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
            qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
            qcCheck.setString("sd_trx_code", params.getString("mo_code"));

            DataTable lpnList = new DataTable();

            DataRow lbCheck = new DataRowImpl();
            //查询第一个物料条码的质检条码类型
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            // The QC barcode type is looked up for the first submitted barcode only and applied to
            // the whole inspection, so the list is expected to hold barcodes of one type.
            lbCheck.setString("lb_code", listTable.get(0).getString("lb_code"));
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);

            qcCheck.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));//物料条码类型

            // Only passing rows (qlty_stat 2) become inspection lpns, each with a fresh ext_seq;
            // scrapped rows are left out of the next inspection.
            for (int i = 0; i < listTable.size(); i++) {
                DataRow lbRow = listTable.get(i);
                if (2 == lbRow.getInt("qlty_stat")) {//合格(2)
                    DataRow lbInfo = new DataRowImpl();
                    lbInfo.setString("ext_seq", uuidHelper.next());
                    lbInfo.setNumeric("lpn_qty", lbRow.getNumeric("lb_qty"));//数量
                    lbInfo.setString("lpn", lbRow.getString("lb_code"));//物料条码
                    lpnList.add((DataRowImpl) lbInfo);
                }
            }
            qcCheck.setObject("lpns", lpnList);

            // Validation runs before the save; the saved row's cl_code becomes the new cl_code of
            // the first-pass step records and of new rows for passing split barcodes.
            qcClMasCommonService.checkInspectByWpQc(qcCheck);
            qcInfo = qcClMasCommonService.saveInspectByWpQc(qcCheck);
        }

        List<DataRow> mesMoLbList = new ArrayList<>(16);//物料条码
        List<DataRow> mesMoLbMasList = new ArrayList<>(16);//物料条码主档
        List<DataRow> mesMoLbWpList = new ArrayList<>(16);//物料条码工序工单
        List<DataRow> mesMoLbWpMasList = new ArrayList<>(16);//物料条码工序工单主档
        List<DataRow> mesMoLbWpSubList = new ArrayList<>(16);//物料条码工序工单子档
        // Links each touched step record to the submitted qctp_code and cl_code; both barcode
        // passes add to it and it is inserted once, after the batch updates.
        List<DataRow> lbWpQcList = new ArrayList<>(16);
        // Per-unit totals of bad and scrap quantities from the first pass, later subtracted from
        // that unit's progress row.
        DataTable wuTable = new DataTable();
        // Runs before the first pass reads mes_mo_lbwp_sub, so the sub rows read there already
        // carry the first_cl_code that the job-ticket lookup filters on.
        if ("y".equals(isFirst)) {

            DataRow updatePar = new DataRowImpl();
            updatePar.setString("cl_code", params.getString("cl_code"));
            updatePar.setString("org_code", params.getString("org_code"));
            String updateSql = " update mes_mo_lbwp_sub set first_cl_code =:cl_code where cl_code =:cl_code and org_code=:org_code ";
            masterDaoHelper.update(updateSql, updatePar);
        }

        // First pass: barcodes without a source barcode get their existing step record, master and
        // sub rows updated in place.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);//前端提供的物料参数
            // The working row for this barcode is found by lb_code; get(0) assumes the barcode
            // appears in the working list, which holds when lb_codes in lb_list are distinct.
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code")))
                    .collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);//同一条码的数据
            if (!lbRow.existsAndNotEmpty("src_lb_code")) { //没有来源条码
                DataRow checkRow = new DataRowImpl();
                // Reads the barcode together with its master columns as they stand before this
                // call, for both the new values and the old_* values.
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));//物料条码
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);//更新前物料条码数据
                // A barcode missing from mes_mo_lb for this org and order aborts the whole call
                // with a column-undefined message.
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, "lb_code", "org_code"));
                }
                // The sub record must belong to the submitted cl_code; if none exists the call
                // fails with message mas.msg.0228 naming the barcode and cl_code.
                String lbSubSql = "select a.* from mes_mo_lbwp_sub a \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code and a.cl_code=:cl_code";
                DataRow lbSubData = masterDaoHelper.selectOne(lbSubSql, checkRow);//更新前物料条码工序工单子档数据
                if (null == lbSubData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0228", checkRow.getString("lb_code"), checkRow.getString("cl_code")));
                }
                // Unit totals: two barcodes in unit W1, one with bad 2 and one with internal scrap
                // 3, leave one W1 entry with bad_num 2 and scrap_num 3. A unit seen for the first
                // time gets a new entry.
                List<DataRow> wuRow = wuTable.stream().filter(lb -> lbSubData.getString("wu_code").equals(lb.getString("wu_code")))
                        .collect(Collectors.toList());
                BigDecimal badNum = lbCur.getNumeric("lbwp_bad_qty");//报废数量(前端提供)
                // scrap_num is the sum of internal, process and QC scrap, while bad_num only holds
                // the bad quantity of rows scrapped without a scrap_type.
                BigDecimal scrapNum = NumberUtils.add(lbCur.getNumeric("lbwp_iw_qty"),
                        lbCur.getNumeric("lbwp_pw_qty"), lbCur.getNumeric("lbwp_qc_qty"));
                if (wuRow.isEmpty()) {
                    DataRow wu = new DataRowImpl();
                    wu.setString("wu_code", lbSubData.getString("wu_code"));//单元
                    wu.setNumeric("bad_num", badNum);//报废数量
                    wu.setNumeric("scrap_num", scrapNum);//报废扣帐数量
                    wuTable.add((DataRowImpl) wu);
                } else {
                    DataRow row5 = wuRow.get(0);
                    row5.setNumeric("bad_num", NumberUtils.add(row5.getNumeric("bad_num"), badNum));
                    row5.setNumeric("scrap_num", NumberUtils.add(row5.getNumeric("scrap_num"), scrapNum));
                }

                //工序工单
                String lbWpSql = "select a.*,b.mo_job_dt_code,b.wc_code,b.team_code,b.lbwp_pass_qty,b.lbwp_iw_qty\n" +
                        ",b.lbwp_pw_qty,b.lbwp_qc_qty,b.lbwp_bad_qty,b.lb_work_type,b.check_stat,b.qctp_code \n" +
                        ",b.cl_code,b.rp_code,b.start_job_qty \n" +
                        "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code and b.cl_code=:cl_code";
                DataRow lbwpData = masterDaoHelper.selectOne(lbWpSql, checkRow);//更新前物料条码工序工单数据
                if (null == lbwpData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0227", checkRow.getString("lb_code"), checkRow.getString("mo_code")));
                }
                // Rejected barcodes set both flags to y. Passing barcodes set both to n when more
                // QC types follow. At the last type isWpFinish is y, and isQcFinish is y only when
                // the master's wp_pass_qty is at least lb_qty and no other step record of the same
                // step and barcode is still in check_stat 2. Example: wp_pass_qty 10, lb_qty 10,
                // nothing else in inspection gives y; with wp_pass_qty 8 it stays n.
                String isWpFinish = "n";
                String isQcFinish = "n";
                //判断是否接收自条码
                if (lbRow.notExists("src_lb_code") || lbRow.existsAndIsEmpty("src_lb_code")) {
                    if (2 != lbCur.getInt("qlty_stat")) {
                        isWpFinish = "y";
                        isQcFinish = "y";
                    } else if ("y".equals(isFinish)) {
                        isWpFinish = "y";
                        isQcFinish = "y";
                        BigDecimal num1 = lbData.getNumeric("wp_pass_qty");
                        if (NumberUtils.greaterEqual(num1, lbData.getNumeric("lb_qty"))) {
                            // Binds on lbwpData, which holds wp_code, mo_code, org_code, lb_code
                            // and lbwp_id of this record, and excludes the record being updated
                            // with lbwp_id <>.
                            String curWpSql = "select *  from mes_mo_lbwp a left join mes_mo_lbwp_mas b \n" +
                                    " on a.lbwp_id = b.lbwp_id  where a.wp_code =:wp_code\n" +
                                    "and a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code=:lb_code \n" +
                                    " and b.check_stat = 2 and a.lbwp_id <> :lbwp_id";
                            DataTable wpCurRow = masterDaoHelper.select(curWpSql, lbwpData);
                            if (wpCurRow.isEmpty()) {
                                isQcFinish = "y";
                            } else {
                                isQcFinish = "n";
                            }
                        } else {
                            isQcFinish = "n";
                        }
                    } else {
                        isWpFinish = "n";
                        isQcFinish = "n";
                    }

                    // The quality result is written only for a positive submitted lb_qty; rejected
                    // barcodes also need a positive stored lb_qty before wp_rs 0 and an
                    // ng_judge_type (3 with a scrap_type, 1 without) are set.
                    DataRow updateLbwp = new DataRowImpl();
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            if (NumberUtils.greater(lbData.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                updateLbwp.setObject("wp_rs", 0);
                                if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                    updateLbwp.setObject("ng_judge_type", 3);
                                } else {//其他报废
                                    updateLbwp.setObject("ng_judge_type", 1);
                                }
                            }
                        } else {//合格
                            updateLbwp.setObject("wp_rs", 1);
                        }
                    }

                    if ("y".equals(isWpFinish)) {//流转完成
                        updateLbwp.setObject("wp_flow_stat", 1);
                        // Completion is marked only when this is the last inspection step and the
                        // barcode passed; old_is_wp_cmp records the previous value.
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                            updateLbwp.setObject("is_wp_cmp", "y");
                            updateLbwp.setObject("old_is_wp_cmp", lbwpData.getObject("is_wp_cmp"));
                        }
                    } else {//未流转完成
                        updateLbwp.setObject("wp_flow_stat", 0);
                    }
                    // old_ng_judge_type is captured only for rejected barcodes, matching the only
                    // case where ng_judge_type may be written.
                    updateLbwp.setObject("old_wp_rs", lbwpData.getObject("wp_rs"));
                    if (3 == lbRow.getInt("qlty_stat")) {//不合格/报废
                        updateLbwp.setObject("old_ng_judge_type", lbwpData.getObject("ng_judge_type"));
                    }
                    updateLbwp.setObject("old_wp_flow_stat", lbwpData.getObject("wp_flow_stat"));
                    updateLbwp.setObject("old_lbwp_id", lbwpData.getObject("lbwp_id"));
                    mesMoLbWpList.add(updateLbwp);

                    DataRow updateLbwpMas = new DataRowImpl();

                    // check_stat 2 keeps the record in inspection for the next QC type; 3 closes
                    // the inspection once the flow finished.
                    if ("n".equals(isWpFinish)) {//未流转完成
                        updateLbwpMas.setObject("check_stat", 2);//检验状态为检验中
                    } else {//流转完成
                        updateLbwpMas.setObject("check_stat", 3);//检验状态为检验完成
                    }
                    // The record moves on to the next QC type (empty at the last type) and to the
                    // newly created inspection's cl_code, or to null when none was created.
                    updateLbwpMas.setObject("qctp_code", nextQctpCode);
                    if (null != qcInfo) {
                        updateLbwpMas.setObject("cl_code", qcInfo.getObject("cl_code"));
                    } else {
                        updateLbwpMas.setObject("cl_code", null);
                    }

                    // Pass quantity drops by the rejected quantity while each scrap category
                    // grows. Example: stored pass 10, barcode rejected with scrap_type 1 and
                    // lb_qty 10 gives pass 0 and internal scrap +10.
                    updateLbwpMas.setObject("lbwp_pass_qty", NumberUtils.subtract(lbwpData.getNumeric("lbwp_pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                    updateLbwpMas.setObject("lbwp_iw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废数量
                    updateLbwpMas.setObject("lbwp_pw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废数量
                    updateLbwpMas.setObject("lbwp_qc_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废数量
                    updateLbwpMas.setObject("lbwp_bad_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_bad_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                    updateLbwpMas.setObject("old_cl_code", lbwpData.getObject("cl_code"));
                    updateLbwpMas.setObject("old_check_stat", lbwpData.getObject("check_stat"));
                    updateLbwpMas.setObject("old_qctp_code", lbwpData.getObject("qctp_code"));
                    updateLbwpMas.setObject("old_lbwp_pass_qty", lbwpData.getObject("lbwp_pass_qty"));
                    updateLbwpMas.setObject("old_lbwp_iw_qty", lbwpData.getObject("lbwp_iw_qty"));
                    updateLbwpMas.setObject("old_lbwp_pw_qty", lbwpData.getObject("lbwp_pw_qty"));
                    updateLbwpMas.setObject("old_lbwp_qc_qty", lbwpData.getObject("lbwp_qc_qty"));
                    updateLbwpMas.setObject("old_lbwp_bad_qty", lbwpData.getObject("lbwp_bad_qty"));
                    updateLbwpMas.setObject("old_lbwp_id", lbwpData.getObject("lbwp_id"));
                    mesMoLbWpMasList.add(updateLbwpMas);

                    // This link row uses the submitted qctp_code and cl_code, recording the
                    // inspection that produced the result rather than the next one.
                    DataRow lbWpQcInfo = new DataRowImpl();
                    lbWpQcInfo.setObject("lbwp_qc_id", uuidHelper.next());
                    lbWpQcInfo.setObject("lbwp_id", lbwpData.getObject("lbwp_id"));
                    lbWpQcInfo.setObject("lb_code", lbwpData.getObject("lb_code"));
                    lbWpQcInfo.setObject("qctp_code", params.getObject("qctp_code"));
                    lbWpQcInfo.setObject("cl_code", params.getObject("cl_code"));
                    lbWpQcList.add(lbWpQcInfo);

                    // The barcode row gets the same quality result as its step record, but here
                    // the positive stored lb_qty is not required for rejected barcodes.
                    DataRow updateLb = new DataRowImpl();
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            updateLb.setObject("wp_rs", 0);
                            updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                            if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                updateLb.setObject("ng_judge_type", 3);
                            } else {//其他报废
                                updateLb.setObject("ng_judge_type", 1);
                            }
                        } else {//合格
                            updateLb.setObject("wp_rs", 1);
                        }
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//检验完成并且合格(2)
                            updateLb.setObject("is_wp_cmp", "y");
                            updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                        }
                    }
                    // Example of a split: stored lb_qty 10 with lbwp_split_qty 3 becomes 7; with a
                    // zero split quantity lb_qty is not written.
                    if (NumberUtils.greater(lbRow.getNumeric("lbwp_split_qty"), BigDecimal.ZERO)) {//拆条码
                        //物料条码数量减拆分数量=剩余数量
                        updateLb.setObject("lb_qty", NumberUtils.subtract(lbData.getNumeric("lb_qty"), lbRow.getNumeric("lbwp_split_qty")));
                        updateLb.setObject("old_lb_qty", lbData.getObject("lb_qty"));
                    }

                    updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                    updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                    updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                    updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                    mesMoLbList.add(updateLb);

                    // A scrap request is raised only for rejected barcodes with no scrap_type and
                    // a positive quantity; rows with a scrap_type are recorded through
                    // ng_judge_type 3 and scrap_type instead.
                    if (3 == lbRow.getInt("qlty_stat") && lbRow.notExistsOrIsEmpty("scrap_type") && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {//报废需求
                        DataRow rpInfo = new DataRowImpl();
                        rpInfo.setString("org_code", params.getString("org_code"));
                        rpInfo.setString("mo_code", params.getString("mo_code"));
                        rpInfo.setString("wp_code", params.getString("wp_code"));
                        rpInfo.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
                        rpInfo.setString("lb_code", lbData.getString("lb_code"));
                        rpInfo.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
                        rpInfo.setString("lbwp_id", lbwpData.getString("lbwp_id"));
                        //查询不合格子项作为报废原因
                        DataRow qcLpnRow = new DataRowImpl();
                        // The inspection items of the submitted cl_code for this barcode supply
                        // the reasons: each non-empty qc_value becomes both ng_cause and
                        // ng_item_code; with no items ng_item is left unset.
                        String qcLpnSql = "select b.lpn,a.* from qc_cl_proc a \n" +
                                "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                                "and a.org_code = b.org_code \n" +
                                "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                        qcLpnRow.setString("cl_code", params.getString("cl_code"));
                        qcLpnRow.setString("org_code", params.getString("org_code"));
                        qcLpnRow.setString("lpn", lbData.getString("lb_code"));
                        DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                        if (!qcLpn.isEmpty()) {
                            DataTable ngTable = new DataTable();
                            for (int j = 0; j < qcLpn.size(); j++) {
                                if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {//报废原因
                                    DataRow ngItem = new DataRowImpl();
                                    ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                                    ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                                    ngTable.add((DataRowImpl) ngItem);
                                }
                            }
                            rpInfo.setObject("ng_item", ngTable);
                        }
                        //生成报废需求
                        masRpService.rpInfoCreateCheck(rpInfo);
                        masRpService.rpInfoCreate(rpInfo);
                    }

                    DataRow updateLbMas = new DataRowImpl();
                    // wp_pass_qty is first reduced by the split quantity; when the QC flow
                    // finished for a positive quantity it is overwritten with zero along with
                    // wp_flow_qty, and wp_flow_stat becomes 1.
                    updateLbMas.setObject("wp_pass_qty", NumberUtils.subtract(lbData.getNumeric("wp_pass_qty"), lbRow.getNumeric("lbwp_split_qty")));//拆条码
                    if ("y".equals(isQcFinish) && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        updateLbMas.setObject("wp_flow_stat", 1);//流转完成
                        updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                        updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);//置为0
                        updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);//置为已流转数量为0
                        updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                    }
                    // scrap_type is copied to the master only for rejected barcodes with a
                    // positive quantity and a scrap_type.
                    if (3 == lbRow.getInt("qlty_stat") && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                            updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                        }
                    }

                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                    updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                    updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                    // An empty lookup table makes setLbMasHeats query the source barcode's master;
                    // it changes nothing unless lbCur carries a src_lb_code.
                    setLbMasHeats(lbCur, listTable, updateLbMas, new DataTable(), lbData);
                    mesMoLbMasList.add(updateLbMas);

                    // The sub record receives the same result, flow, quantities and QC fields as
                    // the step master; its old_* values come from the sub row itself except
                    // old_cl_code, which comes from the step record.
                    DataRow updateLbwpSub = new DataRowImpl();
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            updateLbwpSub.setObject("wp_rs", 0);
                            updateLbwpSub.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                            if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                updateLbwpSub.setObject("ng_judge_type", 3);
                            } else {//其他报废
                                updateLbwpSub.setObject("ng_judge_type", 1);
                            }
                        } else {//合格
                            updateLbwpSub.setObject("wp_rs", 1);
                        }
                    }

                    if ("y".equals(isWpFinish)) {//流转完成
                        updateLbwpSub.setObject("wp_flow_stat", 1);
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                            updateLbwpSub.setObject("is_wp_cmp", "y");
                            updateLbwpSub.setObject("old_is_wp_cmp", lbwpData.getObject("is_wp_cmp"));
                        }
                    } else {//未流转完成
                        updateLbwpSub.setObject("wp_flow_stat", 0);
                    }
                    updateLbwpSub.setObject("lbwp_pass_qty", NumberUtils.subtract(lbwpData.getNumeric("lbwp_pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                    updateLbwpSub.setObject("lbwp_iw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废数量
                    updateLbwpSub.setObject("lbwp_pw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废数量
                    updateLbwpSub.setObject("lbwp_qc_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废数量
                    updateLbwpSub.setObject("lbwp_bad_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_bad_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                    if ("n".equals(isWpFinish)) {//未流转完成
                        updateLbwpSub.setObject("check_stat", 2);//检验状态为检验中
                    } else {//流转完成
                        updateLbwpSub.setObject("check_stat", 3);//检验状态为检验完成
                    }
                    updateLbwpSub.setObject("qctp_code", nextQctpCode);
                    if (null != qcInfo) {
                        updateLbwpSub.setObject("cl_code", qcInfo.getObject("cl_code"));
                    } else {
                        updateLbwpSub.setObject("cl_code", null);
                    }
                    updateLbwpSub.setObject("old_cl_code", lbwpData.getObject("cl_code"));
                    updateLbwpSub.setObject("old_wp_rs", lbSubData.getObject("wp_rs"));
                    updateLbwpSub.setObject("old_wp_flow_stat", lbSubData.getObject("wp_flow_stat"));
                    updateLbwpSub.setObject("old_lbwp_pass_qty", lbSubData.getObject("lbwp_pass_qty"));
                    updateLbwpSub.setObject("old_lbwp_iw_qty", lbSubData.getObject("lbwp_iw_qty"));
                    updateLbwpSub.setObject("old_lbwp_pw_qty", lbSubData.getObject("lbwp_pw_qty"));
                    updateLbwpSub.setObject("old_lbwp_qc_qty", lbSubData.getObject("lbwp_qc_qty"));
                    updateLbwpSub.setObject("old_lbwp_bad_qty", lbSubData.getObject("lbwp_bad_qty"));
                    updateLbwpSub.setObject("old_check_stat", lbSubData.getObject("check_stat"));
                    updateLbwpSub.setObject("old_qctp_code", lbSubData.getObject("qctp_code"));
                    updateLbwpSub.setObject("old_lbwp_id", lbSubData.getObject("lbwp_id"));
                    updateLbwpSub.setObject("old_lbwp_sub_id", lbSubData.getObject("lbwp_sub_id"));
                    mesMoLbWpSubList.add(updateLbwpSub);

                    // A split log records the barcode's quantities and, from split_list, the
                    // barcodes that received internal, process or QC scrap; a later entry of the
                    // same scrap_type overwrites an earlier one. It is inserted at once rather
                    // than batched.
                    if (lbRow.exists("split_list")) {
                        DataTable list = lbRow.getObject("split_list", DataTable.class);
                        DataRow splitLog = new DataRowImpl();
                        splitLog.setObject("lbwp_split_id", uuidHelper.next());
                        splitLog.setObject("lbwp_id", lbData.getObject("lbwp_id"));
                        splitLog.setObject("lb_code", lbCur.getObject("lb_code"));
                        splitLog.setObject("lbwp_pass_qty", lbCur.getObject("lb_qty"));
                        splitLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                        splitLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                        splitLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                        splitLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                        for (int j = 0; j < list.size(); j++) {
                            DataRow splitRow = list.get(j);
                            if (!splitRow.notExistsOrIsEmpty("scrap_type")) {//有数据(不为null和空)
                                if (1 == splitRow.getInt("scrap_type")) {//内部报废
                                    splitLog.setObject("iw_lb_code", splitRow.getObject("lb_code"));
                                } else if (2 == splitRow.getInt("scrap_type")) {//过程报废
                                    splitLog.setObject("pw_lb_code", splitRow.getObject("lb_code"));
                                } else if (3 == splitRow.getInt("scrap_type")) {//质检报废(完成品报废)
                                    splitLog.setObject("qc_lb_code", splitRow.getObject("lb_code"));
                                }
                            }
                        }
                        masterDaoHelper.insertTable("mas_mo_lbwp_split", splitLog);//拆条码临时表保存拆条码记录
                    }

                    // Job-ticket counts are adjusted only for orders using jobs, records holding a
                    // job detail code, and barcodes that were split or rejected.
                    if ("y".equals(moInfo.getString("use_job")) && lbwpData.existsAndNotEmpty("mo_job_dt_code") &&
                            (lbRow.exists("split_list") || 3 == lbRow.getInt("qlty_stat"))) {//启用工票并且工票明细编码不为空并且(有拆条码或报废)
                        String lbJobSql = "select a.*  from mes_mo_lbwp_sub a \n" +
                                " where a.org_code =:org_code and a.first_cl_code=:first_cl_code \n" +
                                " order by a.created_date";
                        // Looks up sub rows sharing this sub row's first_cl_code in created_date
                        // order, so the first one is the earliest, which holds the job detail code
                        // from when the flow finished.
                        DataRow jobJobRow = masterDaoHelper.selectOne(lbJobSql, lbSubData);//取初次提交流程单的工序工单,获取流转完成时的mo_job_dt_code
                        String jobLbSql = "select a.* from mas_mo_job_lb a \n" +
                                " where a.org_code =:org_code and a.lb_code=:lb_code \n" +
                                " and a.mo_job_dt_code =:mo_job_dt_code ";
                        DataRow jobLbRow = masterDaoHelper.selectOne(jobLbSql, jobJobRow);
                        if (null != jobLbRow) {
                            DataRow jobLb = new DataRowImpl();
                            // The barcode's job-ticket line changes the same way as the step
                            // record: pass down by the rejected quantity, each scrap category and
                            // ng_qty up; a missing line is skipped.
                            jobLb.setObject("pass_qty", NumberUtils.subtract(jobLbRow.getNumeric("pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                            jobLb.setObject("iw_qty", NumberUtils.add(jobLbRow.getNumeric("iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废
                            jobLb.setObject("pw_qty", NumberUtils.add(jobLbRow.getNumeric("pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废
                            jobLb.setObject("qc_qty", NumberUtils.add(jobLbRow.getNumeric("qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废
                            jobLb.setObject("ng_qty", NumberUtils.add(jobLbRow.getNumeric("ng_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                            jobLb.setObject("old_pass_qty", jobLbRow.getObject("pass_qty"));
                            jobLb.setObject("old_iw_qty", jobLbRow.getObject("iw_qty"));
                            jobLb.setObject("old_pw_qty", jobLbRow.getObject("pw_qty"));
                            jobLb.setObject("old_qc_qty", jobLbRow.getObject("qc_qty"));
                            jobLb.setObject("old_ng_qty", jobLbRow.getObject("ng_qty"));
                            jobLb.setObject("old_org_code", jobLbRow.getObject("org_code"));
                            jobLb.setObject("old_mo_job_dt_code", jobLbRow.getObject("mo_job_dt_code"));
                            jobLb.setObject("old_lb_code", jobLbRow.getObject("lb_code"));
                            masterDaoHelper.updateTable("mas_mo_job_lb", jobLb);//更新工票明细条码档
                        }

                        String jobSql = "select * from mas_mo_job_dt a \n" +
                                " where a.org_code =:org_code and a.mo_job_dt_code =:mo_job_dt_code ";
                        // The job detail named on the step record must exist; otherwise the call
                        // fails naming mo_job_dt_code, and its pass and scrap counts are shifted
                        // by the same amounts.
                        DataRow jobRow = masterDaoHelper.selectOne(jobSql, lbwpData);//获取工票明细
                        if (null == jobRow) {
                            throw new BusinessException(checkHelper.getColumnUndefinedMsg(lbRow, "mo_job_dt_code", "org_code"));
                        }
                        DataRow job = new DataRowImpl();
                        job.setObject("pass_qty", NumberUtils.subtract(jobRow.getNumeric("pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                        job.setObject("iw_qty", NumberUtils.add(jobRow.getNumeric("iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废
                        job.setObject("pw_qty", NumberUtils.add(jobRow.getNumeric("pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废
                        job.setObject("qc_qty", NumberUtils.add(jobRow.getNumeric("qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废
                        job.setObject("ng_qty", NumberUtils.add(jobRow.getNumeric("ng_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                        job.setObject("old_pass_qty", jobRow.getObject("pass_qty"));
                        job.setObject("old_iw_qty", jobRow.getObject("iw_qty"));
                        job.setObject("old_pw_qty", jobRow.getObject("pw_qty"));
                        job.setObject("old_qc_qty", jobRow.getObject("qc_qty"));
                        job.setObject("old_ng_qty", jobRow.getObject("ng_qty"));
                        job.setObject("old_org_code", jobRow.getObject("org_code"));
                        job.setObject("old_mo_job_dt_code", jobRow.getObject("mo_job_dt_code"));
                        masterDaoHelper.updateTable("mas_mo_job_dt", job);
                    }
                } //end if

            }
        }

        // Second pass: barcodes split from a source barcode get updated barcode and master rows
        // plus, when they carry no scrap_type, brand-new step records.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) { //有数据(不为null和空)
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";


                checkRow.setString("lb_code", lbRow.getString("lb_code"));//物料条码
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);//更新前物料条码数据
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, "lb_code", "org_code"));
                }
                // The source's sub row is found through the lbwp_id that mes_mo_lb currently
                // stores for the source barcode; failure raises mas.msg.0298 with the source code.
                checkRow.setString("src_lb_code", lbRow.getString("src_lb_code"));
                String lbSubSql = "select a.* from mes_mo_lbwp_sub a \n" +
                        " where a.lbwp_id = (select lbwp_id from mes_mo_lb where mo_code=:mo_code and lb_code=:src_lb_code and org_code=:org_code )";
                DataRow lbSubData = masterDaoHelper.selectOne(lbSubSql, checkRow);//更新前物料条码工序工单子档数据
                if (null == lbSubData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0298", checkRow.getString("src_lb_code")));
                }

                // The split barcode takes the source sub row's lb_code as src_lb_code and its
                // mo_tpwp_id, with its quality result from qlty_stat.
                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {//报废/不合格
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                        updateLb.setObject("ng_judge_type", 3);
                    } else {//其他报废
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//检验完成并且合格(2)
                    updateLb.setObject("is_wp_cmp", "y");
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                }
                updateLb.setObject("src_lb_code", lbSubData.getObject("lb_code"));
                updateLb.setObject("old_src_lb_code", lbData.getObject("src_lb_code"));
                updateLb.setObject("mo_tpwp_id", lbSubData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);

                // Rejected barcodes finish their flow with pass and flow quantities zeroed;
                // passing ones get wp_pass_qty equal to their stored lb_qty. At the last QC type
                // both end finished and zeroed. Example: passing lb_qty 6 gives wp_pass_qty 6
                // before the last type, 0 at it.
                DataRow updateLbMas = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {//报废/不合格
                    if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                        updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                        updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                    }
                    updateLbMas.setObject("wp_flow_stat", 1);
                    updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                    updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                } else {
                    updateLbMas.setObject("wp_pass_qty", lbData.getObject("lb_qty"));
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                }

                if ("y".equals(isFinish)) {
                    updateLbMas.setObject("wp_flow_stat", 1);
                    updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));

                    updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                }

                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                setLbMasHeats(lbCur, listTable, updateLbMas, new DataTable(), lbData);
                mesMoLbMasList.add(updateLbMas);

                // Only barcodes without a scrap_type get new step records; those with one keep
                // their current lbwp_id.
                if (lbRow.notExistsOrIsEmpty("scrap_type")) {//不是报废物料条码
                    String lbwpId = uuidHelper.next();

                    DataRow lbLog = new DataRowImpl();
                    lbLog.setObject("org_code", lbData.getObject("org_code"));
                    lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                    lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("lbwp_id", lbwpId);
                    lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                    lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbLog.setObject("wp_code", params.getObject("wp_code"));
                    lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    // Inside this block scrap_type is empty, so a rejected barcode gets
                    // ng_judge_type 1 here.
                    if (3 == lbRow.getInt("qlty_stat")) {//报废
                        lbLog.setObject("wp_rs", 0);//是否合格: 不合格
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            lbLog.setObject("ng_judge_type", 3);
                        } else {//其他报废
                            lbLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbLog.setObject("wp_rs", 1);//是否合格: 合格
                    }
                    lbLog.setObject("is_tf_lb", lbData.getObject("is_tf_lb"));
                    lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));//来源物料条码
                    lbLog.setObject("src_lb_type", 1);//来源类型
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                        lbLog.setObject("is_wp_cmp", "y");
                        lbLog.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    }

                    lbLog.setInt("wp_flow_stat", 1);
                    lbLog.setObject("bat_lbwp_id", uuidHelper.next());
                    lbLog.setObject("lbwp_pbdate", curDate);
                    lbLog.setObject("lbwp_pedate", curDate);
                    lbLog.setObject("wu_code", lbSubData.getObject("wu_code"));
                    lbLog.setObject("dev_code", lbSubData.getObject("dev_code"));
                    masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);

                    // updateLb is already in mesMoLbList; setting lbwp_id now still reaches the
                    // batch update because the list holds this same row object and updateTable
                    // runs after both passes.
                    updateLb.setObject("lbwp_id", lbwpId);
                    updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));

                    // The new step master carries the job detail code and the new inspection's
                    // cl_code only for passing barcodes, with check_stat 1 and lb_work_type 2.
                    DataRow lbMasLog = new DataRowImpl();
                    if (2 == lbRow.getInt("qlty_stat")) {//合格
                        lbMasLog.setObject("mo_job_dt_code", lbSubData.getObject("mo_job_dt_code"));
                        if (null != qcInfo) {
                            lbMasLog.setObject("cl_code", qcInfo.getObject("cl_code"));
                        }
                    }

                    lbMasLog.setObject("lbwp_id", lbwpId);
                    lbMasLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                    lbMasLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    lbMasLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    lbMasLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    lbMasLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                    lbMasLog.setObject("check_stat", 1);
                    lbMasLog.setObject("wc_code", lbSubData.getObject("wc_code"));
                    lbMasLog.setObject("team_code", lbSubData.getObject("team_code"));
                    lbMasLog.setObject("lb_work_type", 2);
                    masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);//生成工序工单主档数据

                    // The new sub row copies unit, device, work center, team and first_cl_code
                    // from the source barcode's sub row, so the split barcode stays in the same
                    // unit totals.
                    DataRow lbSubLog = new DataRowImpl();
                    String lbSubId = uuidHelper.next();
                    lbSubLog.setObject("org_code", params.getObject("org_code"));
                    lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                    lbSubLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbSubLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                    lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    lbSubLog.setObject("lbwp_id", lbwpId);
                    lbSubLog.setObject("lbwp_sub_id", lbSubId);
                    lbSubLog.setObject("lbwp_pbdate", curDate);
                    lbSubLog.setObject("lbwp_pedate", curDate);
                    if (3 == lbRow.getInt("qlty_stat")) {//报废
                        lbSubLog.setObject("wp_rs", 0);//是否合格: 不合格
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            lbSubLog.setObject("ng_judge_type", 3);
                        } else {//其他报废
                            lbSubLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbSubLog.setObject("wp_rs", 1);//是否合格: 合格
                        if (null != qcInfo) {
                            lbSubLog.setObject("cl_code", qcInfo.getObject("cl_code"));
                        }
                    }

                    if (2 == lbRow.getInt("qlty_stat")) {//合格
                        lbSubLog.setObject("mo_job_dt_code", lbSubData.getObject("mo_job_dt_code"));
                    }


                    lbSubLog.setObject("wp_flow_stat", 1);
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                        lbSubLog.setObject("is_wp_cmp", "y");
                        lbSubLog.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    }

                    lbSubLog.setObject("lb_work_type", 2);
                    lbSubLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                    lbSubLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    lbSubLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    lbSubLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    lbSubLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                    lbSubLog.setObject("check_stat", 1);
                    lbSubLog.setObject("first_cl_code", lbSubData.getObject("first_cl_code"));
                    lbSubLog.setObject("wc_code", lbSubData.getObject("wc_code"));
                    lbSubLog.setObject("team_code", lbSubData.getObject("team_code"));
                    lbSubLog.setObject("wu_code", lbSubData.getObject("wu_code"));
                    lbSubLog.setObject("dev_code", lbSubData.getObject("dev_code"));
                    masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);//生成工序工单子档数据

                    // The scrap request for a rejected split barcode points to its new step record
                    // lbwpId rather than the source's.
                    if (3 == lbRow.getInt("qlty_stat")) {//报废需求
                        DataRow rpInfo = new DataRowImpl();
                        rpInfo.setString("org_code", params.getString("org_code"));
                        rpInfo.setString("mo_code", params.getString("mo_code"));
                        rpInfo.setString("wp_code", params.getString("wp_code"));
                        rpInfo.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
                        rpInfo.setString("lb_code", lbData.getString("lb_code"));
                        rpInfo.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
                        rpInfo.setString("lbwp_id", lbwpId);
                        //查询不合格子项作为报废原因
                        DataRow qcLpnRow = new DataRowImpl();
                        String qcLpnSql = "select b.lpn,a.qc_value from qc_cl_proc a \n" +
                                "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                                "and a.org_code = b.org_code \n" +
                                "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                        qcLpnRow.setString("cl_code", params.getString("cl_code"));
                        qcLpnRow.setString("org_code", params.getString("org_code"));
                        qcLpnRow.setString("lpn", lbData.getString("lb_code"));
                        DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                        if (!qcLpn.isEmpty()) {
                            DataTable ngTable = new DataTable();
                            for (int j = 0; j < qcLpn.size(); j++) {
                                if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {//报废原因
                                    DataRow ngItem = new DataRowImpl();
                                    ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                                    ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                                    ngTable.add((DataRowImpl) ngItem);
                                }
                            }
                            rpInfo.setObject("ng_item", ngTable);
                        }

                        masRpService.rpInfoCreateCheck(rpInfo);
                        masRpService.rpInfoCreate(rpInfo);

                    }

                }
            }
        }

        // Batch writes run only after both passes, so every update row, including fields set late
        // on rows already listed, is written in one pass per table.
        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);//物料条码
        }

        if (mesMoLbMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMasList);//物料条码主档
        }

        if (mesMoLbWpList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp", mesMoLbWpList);//物料条码工序工单
        }

        if (mesMoLbWpMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp_mas", mesMoLbWpMasList);//物料条码工序工单主档
        }

        if (mesMoLbWpSubList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp_sub", mesMoLbWpSubList);//物料条码工序工单子档
        }


        // Split barcodes are handed to addLbWpInfo after the batch updates; mes_mo_lb is then read
        // again to link whatever lbwp_id it now holds to the submitted QC type and cl_code.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);//同一条码的数据
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) {
                // addLbWpInfo and the follow-up select bind org_code and mo_code from this row, so
                // they are set from params first.
                lbRow.setString("org_code", params.getString("org_code"));
                lbRow.setString("mo_code", params.getString("mo_code"));
                if (3 == lbCur.getInt("qlty_stat")) {//不合格
                    lbRow.setInt("wp_rs", 0);
                } else {
                    lbRow.setInt("wp_rs", 1);
                }
                masReportWorkPublicFunService.addLbWpInfo(lbRow);//插入工序工单信息

                String lbSql = "select lb_code,mo_code,org_code,lbwp_id,mo_tpwp_id,wp_rs from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow lbCurData = masterDaoHelper.selectOne(lbSql, lbRow);//当前物料条码数据

                DataRow lbWpQcInfo = new DataRowImpl();
                lbWpQcInfo.setObject("lbwp_qc_id", uuidHelper.next());
                lbWpQcInfo.setObject("lbwp_id", lbCurData.getObject("lbwp_id"));
                lbWpQcInfo.setObject("lb_code", lbCurData.getObject("lb_code"));
                lbWpQcInfo.setObject("qctp_code", params.getObject("qctp_code"));
                lbWpQcInfo.setObject("cl_code", params.getObject("cl_code"));
                lbWpQcList.add(lbWpQcInfo);
            }
        }

        if (lbWpQcList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lbwp_qc", lbWpQcList);
        }


        // Per-unit progress: bad plus scrap leaves total, pass and first-pass quantities; bad is
        // added to wp_ngqty, scrap to wp_scqty. Example: wp_tqty 100, bad 2, scrap 3 gives wp_tqty
        // 95, wp_ngqty +2, wp_scqty +3; wp_stat becomes 4 if the order's p_qty is at most 95, else
        // 2.
        if (!wuTable.isEmpty()) {
            for (int i = 0; i < wuTable.size(); i++) {
                DataRow wu = wuTable.get(i);
                BigDecimal allBad = wu.getNumeric("bad_num");
                BigDecimal allScrap = wu.getNumeric("scrap_num");
                String wuCode = wu.getString("wu_code");

                // getWpProg returns null when no progress row fits the order's cal_res_type, and
                // that unit is then skipped; it can also throw when progress is kept under another
                // unit.
                DataRow proInfo = getWpProg(moInfo, wpInfo, wuCode);
                if (null != proInfo) {
                    BigDecimal splitAll = NumberUtils.add(allBad, allScrap);
                    DataRow wpParams = new DataRowImpl();
                    wpParams.setObject("wp_tqty", NumberUtils.subtract(proInfo.getNumeric("wp_tqty"), splitAll));
                    wpParams.setObject("wp_psqty", NumberUtils.subtract(proInfo.getNumeric("wp_psqty"), splitAll));
                    wpParams.setObject("wp_fpsqty", NumberUtils.subtract(proInfo.getNumeric("wp_fpsqty"), splitAll));
                    wpParams.setObject("wp_ngqty", NumberUtils.add(proInfo.getNumeric("wp_ngqty"), allBad));
                    wpParams.setObject("wp_scqty", NumberUtils.add(proInfo.getNumeric("wp_scqty"), allScrap));

                    //判断扣减后的完成数量是否达到生产数量
                    if (NumberUtils.lessEqual(moInfo.getNumeric("p_qty"), NumberUtils.subtract(proInfo.getNumeric("wp_tqty"), splitAll))) {
                        wpParams.setObject("wp_stat", 4);//已关闭
                    } else {//生产中
                        wpParams.setObject("wp_stat", 2);
                    }

                    wpParams.setObject("old_wp_stat", proInfo.getObject("wp_stat"));
                    wpParams.setObject("old_wp_tqty", proInfo.getObject("wp_tqty"));
                    wpParams.setObject("old_wp_tqty", proInfo.getObject("wp_tqty"));
                    wpParams.setObject("old_wp_psqty", proInfo.getObject("wp_psqty"));
                    wpParams.setObject("old_wp_fpsqty", proInfo.getObject("wp_fpsqty"));
                    wpParams.setObject("old_wp_ngqty", proInfo.getObject("wp_ngqty"));
                    wpParams.setObject("old_wp_scqty", proInfo.getObject("wp_scqty"));
                    wpParams.setObject("old_org_code", proInfo.getObject("org_code"));
                    wpParams.setObject("old_mo_code", proInfo.getObject("mo_code"));
                    wpParams.setObject("old_seq", proInfo.getObject("seq"));

                    masterDaoHelper.updateTable("bs_mo_prog_wp", wpParams);
                }
            }
        }

        // Auto store-in reads the template again; its early returns leave the job-ticket loop and
        // the after hook unrun.
        if ("y".equals(isCmp) && "y".equals(isMoSin)) {

            //判断本生产工单是否需要产成品入库
            String tpSql = "select auto_in,autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {//生产工单不存在
                return;
            }
            if (!"y".equals(tpInfo.getString("auto_in"))) {//不需要自动产成品入库
                return;
            }
            DataTable lbList = params.getObject("lb_list", DataTable.class);
            List<String> lbs = new ArrayList<>(16);
            for (int i = 0; i < lbList.size(); i++) {
                lbs.add(lbList.get(i).getString("lb_code"));
            }
            String storeCode = "";
            if ("y".equals(tpInfo.getString("auto_in"))) {
                storeCode = tpInfo.getString("autoin_store_code");
            }
            // The phase parameter becomes the receipt's ro_type_code; no emptiness check is made
            // here.
            String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"),
                    moInfo.getString("phase_code"), "mesp0102", false);

            //生成产成品
            DataRow code = new DataRowImpl();
            code.setString("org_code", params.getString("org_code"));
            code.setString("dn_rule_code", "MES_MO_SIN_CODE");
            // A receipt number is generated before any barcode is known to qualify; the header is
            // inserted only when the summed quantity is positive.
            String sinCode = bsService.createCode(code);//入库单号
            BigDecimal sumQty = BigDecimal.ZERO;

            // Each working barcode is read again after the batch updates, and only those now
            // marked is_wp_cmp y become receipt lines with their stored lb_qty.
            for (int i = 0; i < jobLbList.size(); i++) {
                DataRow lbRow = jobLbList.get(i);

                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));

                DataRow row6 = masterDaoHelper.selectOne(lbSql, checkRow);
                if ("y".equals(row6.getString("is_wp_cmp"))) {
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code", params.getObject("org_code"));
                    sinLb.setObject("sin_code", sinCode);
                    sinLb.setObject("lb_code", row6.getObject("lb_code"));
                    sinLb.setObject("lb_qty", row6.getObject("lb_qty"));
                    sinLb.setObject("lbtype_code", row6.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type", 1);
                    sinLb.setObject("sku_code", row6.getObject("sku_code"));
                    sinLb.setObject("wp_rs", row6.getObject("wp_rs"));
                    sinLb.setObject("mo_code", row6.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);//产成品入库条码档
                    sumQty = NumberUtils.add(sumQty, row6.getNumeric("lb_qty"));
                }
            }

            if (NumberUtils.greater(sumQty, BigDecimal.ZERO)) {
                DataRow sinInfo = new DataRowImpl();
                sinInfo.setObject("org_code", params.getObject("org_code"));
                sinInfo.setObject("sin_code", sinCode);
                sinInfo.setObject("mo_code", params.getObject("mo_code"));
                sinInfo.setObject("sin_user", requestHelper.getUser().getUserCode());
                sinInfo.setObject("sin_date", curDate);
                sinInfo.setObject("sin_lb_qty", sumQty);
                sinInfo.setObject("ro_type_code", mesp0102);
                sinInfo.setObject("store_code", storeCode);
                sinInfo.setObject("sin_stat", 1);

                masterDaoHelper.insertTable("mes_mo_sin", sinInfo);//产成品入库单
            }
        }

        // For orders using jobs with job barcodes, every barcode without a source barcode has its
        // master row fetched and passed through the scrap-to-upper-job check and save.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.existsAndNotEmpty("src_lb_code")) { //没有来源条码
                lbCur.setString("mo_code", moInfo.getString("mo_code"));
                if ("y".equals(moInfo.getString("use_job")) && "y".equals(moInfo.getString("use_job_lb"))) {//是否工序管控产制 （y/n)并且工票是否建物料条码 （y/n)
                    lbCur.setString("org_code", params.getString("org_code"));
                    DataRow masRow = checkHelper.checkData("mes_mo_lb_mas", lbCur, 1L);
                    masMoJobCommonService.checkLbScrapUpJob(masRow);
                    masMoJobCommonService.saveLbScrapUpJob(masRow);//插入或删除工票明细条码档
                }

            }
        }

        //调用自定义接口类后置校验
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masReturnCheckAfterForApi(params));

    }

    /**
     * 外工序汇报
     */
    @MasterTransactional
    public void wpOutReport(DataRow params) {

        // Outsourced-step report: no QC types are involved, isFinish is fixed at y, and completion
        // comes from the caller's wp_is_cmp; new step records are created instead of updating
        // existing ones.
        checkHelper.checkParams(params,
                new String[]{"org_code", "wp_out_code", "mo_code", "wp_code",
                        "out_cfm_code", "pass_qty", "ng_qty", "scfm_stat_by",
                        "scfm_stat_date"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);


        //校验wp_out_code工序编码
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        Date curDate = masterDaoHelper.getServerDateTime();
        params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // One batch id is shared by every first-pass step record of this call; second-pass records
        // get their own fresh batch id each.
        String batLbwpId = uuidHelper.next();
        //判断当前工序是否完成，是否进入交接站
        String isFinish = "y";
        String isCmp = params.getString("wp_is_cmp");
        //判断工单是否入库
        String isMoSin = "n";

        // The outsourced-work row must exist; when it carries a job detail code, jobDtRow is set
        // and that code is written onto the new step master and sub rows.
        DataRow row = checkHelper.checkData("mas_wp_out", params, 1L);
        DataRow jobDtRow = null;
        if (row.existsAndNotEmpty("mo_job_dt_code")) {
            jobDtRow = checkHelper.checkData("mas_wp_out", params, 1L);
        }
        //判断是否入库
        if ("y".equals(isCmp)) {
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {
                return;
            }
            //判断为自动入库的走后续人单入库的逻辑
            if ("y".equals(tpInfo.getString("auto_in"))) {
                isMoSin = "y";
            }
        }

        DataTable listTable = params.getObject("lb_list", DataTable.class);

        DataTable jobLbList = new DataTable();
        for (int i = 0; i < listTable.size(); i++) {
            jobLbList.add((DataRowImpl) listTable.get(i));
        }
        // Same per-category split as in qcToMesLb: qlty_stat 3 fills bad or the scrap category
        // from scrap_type plus ng, any other value fills pass with lb_qty.
        for (int i = 0; i < jobLbList.size(); i++) {
            DataRow jobLb = jobLbList.get(i);
            jobLb.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_split_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_ng_qty", BigDecimal.ZERO);
            if (3 == jobLb.getInt("qlty_stat")) {
                if (jobLb.notExistsOrIsEmpty("scrap_type")) {
                    jobLb.setNumeric("lbwp_bad_qty", jobLb.getNumeric("lb_qty"));
                } else {
                    if (1 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_iw_qty", jobLb.getNumeric("lb_qty"));
                    } else if (2 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_pw_qty", jobLb.getNumeric("lb_qty"));
                    } else if (3 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_qc_qty", jobLb.getNumeric("lb_qty"));
                    }
                }
                jobLb.setNumeric("lbwp_ng_qty", jobLb.getNumeric("lb_qty"));
            } else {
                jobLb.setNumeric("lbwp_pass_qty", jobLb.getNumeric("lb_qty"));
            }
        }
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            //当前对象为tf条码，不产生查询lwbp相关 lwb_lb
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                masWpOutConfirmService.refreshFirstRefLpn(jobLbList, lbRow);
            }
        }

        // In this method the step-record lists are inserted, while the barcode and master lists
        // are updated, all after both passes.
        List<DataRow> mesMoLbList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbMasList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpMasList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpSubList = new ArrayList<DataRow>(16);
        //分割记录
        List<DataRow> splitList = new ArrayList<DataRow>(16);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter((lb) -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            //生成对应lwb_lpn记录  old_new_lbwp 生成对应lwb lpn记录
            if (!lbRow.existsAndNotEmpty("src_lb_code")) {
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));

                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"lb_code", "org_code"}));
                }
                String lbwpId = uuidHelper.next();
                //插入lwb lpn记录 mes_mo_lbwp

                DataRow lbLog = new DataRowImpl();
                lbLog.setObject("org_code", lbData.getObject("org_code"));
                lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("lbwp_id", lbwpId);
                lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbLog.setObject("wp_code", params.getObject("wp_code"));
                lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbLog.setObject("wp_rs", 0);
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        lbLog.setObject("ng_judge_type", 3);
                    } else {
                        lbLog.setObject("ng_judge_type", 1);
                    }
                } else {
                    lbLog.setObject("wp_rs", 1);
                }
                // New records start as not transferred and not complete; a completed step flips
                // is_wp_cmp to y with old_is_wp_cmp n.
                lbLog.setObject("is_tf_lb", "n");
                lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("src_lb_type", 1);
                lbLog.setObject("is_wp_cmp", "n");
                lbLog.setInt("wp_flow_stat", 1);
                if ("y".equals(isCmp)) {
                    lbLog.setObject("is_wp_cmp", "y");
                    lbLog.setObject("old_is_wp_cmp", "n");
                }
                lbLog.setObject("bat_lbwp_id", batLbwpId);
                lbLog.setObject("lbwp_pbdate", curDate);
                lbLog.setObject("lbwp_pedate", curDate);
                mesMoLbWpList.add(lbLog);
                //插入lbwp lpn汇总记录 mes_mo_lbwp_mas
                DataRow lbWpMasLog = new DataRowImpl();
                lbWpMasLog.setObject("lbwp_id", lbwpId);
                if (null != jobDtRow) {
                    lbWpMasLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                }
                lbWpMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                lbWpMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                lbWpMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                lbWpMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                lbWpMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                // The step master is closed at check_stat 3; rejected barcodes get lb_work_type 3,
                // others 2.
                lbWpMasLog.setObject("check_stat", 3);
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbWpMasLog.setObject("lb_work_type", 3);
                } else {
                    lbWpMasLog.setObject("lb_work_type", 2);
                }
                mesMoLbWpMasList.add(lbWpMasLog);
                //更新lbwp_id
                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        updateLb.setObject("ng_judge_type", 3);
                    } else {
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                if ("y".equals(isCmp)) {
                    updateLb.setObject("is_wp_cmp", "y");
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                }
                updateLb.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                // The reported lb_qty overwrites the stored one, together with the new step and
                // lbwp_id, keeping each previous value as old_*.
                updateLb.setObject("lb_qty", lbRow.getObject("lb_qty"));
                updateLb.setObject("lbwp_id", lbwpId);

                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_lb_qty", lbData.getObject("lb_qty"));
                updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));
                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);

                // Heat code and lot are copied only when given in the report; the barcode leaves
                // the outsourced state with flow finished and pass and flow quantities zeroed.
                DataRow updateLbMas = new DataRowImpl();
                if (lbRow.existsAndNotEmpty("heat_code")) {
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    updateLbMas.setObject("old_heat_code", lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")) {
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    updateLbMas.setObject("old_heat_lotno", lbData.getString("heat_lotno"));
                }
                updateLbMas.setObject("lb_is_out", "n");
                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                // NG源批次的批次主档记录其报废去向
                if (3 == lbRow.getInt("qlty_stat") && lbRow.existsAndNotEmpty("scrap_type")) {
                    updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                    updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                }
                updateLbMas.setObject("old_lb_is_out", lbData.getObject("lb_is_out"));
                updateLbMas.setObject("old_isrp_tpwp", lbData.getObject("isrp_tpwp"));
                updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbMasList.add(updateLbMas);
                //生成对应lwbp sub lpn记录
                DataRow lbSubLog = new DataRowImpl();
                String lbSubId = uuidHelper.next();
                lbSubLog.setObject("org_code", params.getObject("org_code"));
                lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                lbSubLog.setObject("lb_code", lbRow.getObject("lb_code"));
                lbSubLog.setObject("lb_qty", lbRow.getObject("lb_qty"));
                lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                lbSubLog.setObject("lbwp_id", lbwpId);
                lbSubLog.setObject("lbwp_sub_id", lbSubId);
                lbSubLog.setObject("lbwp_pbdate", curDate);
                lbSubLog.setObject("lbwp_pedate", curDate);
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbSubLog.setObject("wp_rs", 0);
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    //常规日志中 只记录废品判定
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        lbSubLog.setObject("ng_judge_type", 3);
                    } else {
                        lbSubLog.setObject("ng_judge_type", 1);
                    }
                } else {
                    lbSubLog.setObject("wp_rs", 1);
                }
                lbSubLog.setObject("wp_flow_stat", 1);
                if ("y".equals(isCmp)) {
                    lbSubLog.setObject("is_wp_cmp", "y");
                } else {
                    lbSubLog.setObject("is_wp_cmp", "n");
                }
                lbSubLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                lbSubLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                lbSubLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                lbSubLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                lbSubLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                lbSubLog.setObject("check_stat", 1);
                if (null != jobDtRow) {
                    lbSubLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                }
                mesMoLbWpSubList.add(lbSubLog);
                // Split logs here are collected in splitList and inserted with the other batches
                // after both passes.
                if (lbRow.exists("split_list")) {
                    DataTable list = lbRow.getObject("split_list", DataTable.class);
                    DataRow splitLog = new DataRowImpl();
                    splitLog.setObject("lbwp_split_id", uuidHelper.next());
                    splitLog.setObject("lbwp_id", lbwpId);
                    splitLog.setObject("lb_code", lbCur.getObject("lb_code"));
                    splitLog.setObject("lbwp_pass_qty", lbCur.getObject("lb_qty"));
                    splitLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    splitLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    splitLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    splitLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));

                    for (int j = 0; j < list.size(); j++) {
                        DataRow splitRow = list.get(j);
                        if (splitRow.notExistsOrIsEmpty("scrap_type")) {
                            continue;
                        }
                        if (1 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("iw_lb_code", splitRow.getObject("lb_code"));
                        } else if (2 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("pw_lb_code", splitRow.getObject("lb_code"));

                        } else if (3 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("qc_lb_code", splitRow.getObject("lb_code"));
                        }
                    }
                    //分割记录
                    splitList.add(splitLog);
                }
            }
        }

        // Second pass: split barcodes get updated barcode and master rows, and new step records
        // when they carry no scrap_type.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter((lb) ->
                    lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            //生成对应lwb_lpn记录  old_new_lbwp 生成对应lwb lpn记录
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) {
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));

                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"lb_code", "org_code"}));
                }
                //更新lbwp_id
                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        updateLb.setObject("ng_judge_type", 3);
                    } else {
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                updateLb.setObject("mo_tpwp_id", params.getString("mo_tpwp_id"));
                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));

                // Unlike the first pass, is_wp_cmp is written in both cases, y or n, from
                // wp_is_cmp.
                if ("y".equals(isCmp)) {
                    updateLb.setObject("is_wp_cmp", "y");
                } else {
                    updateLb.setObject("is_wp_cmp", "n");
                }
                updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));

                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);
                DataRow updateLbMas = new DataRowImpl();

                // scrap_type is copied whenever the report gives one, whatever the barcode's
                // qlty_stat.
                if (lbRow.existsAndNotEmpty("scrap_type")) {
                    updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                    updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                }
                if (lbRow.existsAndNotEmpty("heat_code")) {
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    updateLbMas.setObject("old_heat_code", lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")) {
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    updateLbMas.setObject("old_heat_lotno", lbData.getString("heat_lotno"));
                }
                updateLbMas.setObject("lb_is_out", "n");
                updateLbMas.setObject("old_lb_is_out", lbData.getObject("lb_is_out"));
                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                updateLbMas.setObject("old_isrp_tpwp", lbData.getObject("isrp_tpwp"));
                updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbMasList.add(updateLbMas);
                //无废处理
                if (lbRow.notExistsOrIsEmpty("scrap_type")) {
                    String lbwpId = uuidHelper.next();

                    DataRow lbLog = new DataRowImpl();
                    lbLog.setObject("org_code", lbData.getObject("org_code"));
                    lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                    lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("lbwp_id", lbwpId);
                    lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                    lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbLog.setObject("wp_code", params.getObject("wp_code"));
                    lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    if (3 == lbRow.getInt("qlty_stat")) {
                        lbLog.setObject("wp_rs", 0);
                        //scrap_type 0废品 1 入库 2入原料仓 3转质检
                        if (lbRow.existsAndNotEmpty("scrap_type")) {
                            lbLog.setObject("ng_judge_type", 3);
                        } else {
                            lbLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbLog.setObject("wp_rs", 1);
                    }
                    lbLog.setObject("is_tf_lb", lbData.getObject("is_tf_lb"));
                    lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("src_lb_type", 1);
                    // updateLb is already listed; the is_wp_cmp and lbwp_id set here still reach
                    // the later batch update through the shared row object.
                    if ("y".equals(isCmp)) {
                        updateLb.setObject("is_wp_cmp", "y");
                    } else {
                        updateLb.setObject("is_wp_cmp", "n");
                    }
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    lbLog.setInt("wp_flow_stat", 1);
                    lbLog.setObject("bat_lbwp_id", uuidHelper.next());
                    lbLog.setObject("lbwp_pbdate", curDate);
                    lbLog.setObject("lbwp_pedate", curDate);

                    //插入lwb lpn记录 mes_mo_lbwp
                    masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);
                    updateLb.setObject("lbwp_id", lbwpId);

                    updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));
                    //插入lbwp lpn汇总记录 mes_mo_lbwp_mas
                    DataRow lbMasLog = new DataRowImpl();
                    lbMasLog.setObject("lbwp_id", lbwpId);
                    lbMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbMasLog.setObject("check_stat", 3);
                    masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);

                    //生成对应lwbp sub lpn记录
                    DataRow lbSubLog = new DataRowImpl();
                    String lbSubId = uuidHelper.next();
                    lbSubLog.setObject("org_code", params.getObject("org_code"));
                    lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                    lbSubLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbSubLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                    lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    lbSubLog.setObject("lbwp_id", lbwpId);
                    lbSubLog.setObject("lbwp_sub_id", lbSubId);
                    lbSubLog.setObject("lbwp_pbdate", curDate);
                    lbSubLog.setObject("lbwp_pedate", curDate);
                    if (3 == lbRow.getInt("qlty_stat")) {
                        lbSubLog.setObject("wp_rs", 0);
                        //scrap_type 0废品 1 入库 2入原料仓 3转质检
                        //常规日志中 只记录废品判定
                        if (lbRow.existsAndNotEmpty("scrap_type")) {
                            lbSubLog.setObject("ng_judge_type", 3);
                        } else {
                            lbSubLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbSubLog.setObject("wp_rs", 1);
                    }
                    lbSubLog.setObject("wp_flow_stat", 1);
                    // The sub row takes is_wp_cmp as stored before this call, not the value just
                    // decided.
                    lbSubLog.setObject("is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    lbSubLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbSubLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbSubLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbSubLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbSubLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbSubLog.setObject("check_stat", 1);
                    masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);
                }
            }
        }
        // Batch writes follow both passes, so the late lbwp_id changes are included.
        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);
        }
        if (mesMoLbMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMasList);
        }
        if (mesMoLbWpList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbWpList);
        }
        if (mesMoLbWpMasList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", mesMoLbWpMasList);
        }
        if (mesMoLbWpSubList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_sub", mesMoLbWpSubList);
        }
        if (splitList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lbwp_split", splitList);
        }
        // updateWpProgByLb reads the order and step rows from params, so they are stored there
        // first.
        params.setObject("mo_info", moInfo);
        params.setObject("wp_info", wpInfo);
        // wpInfo is passed as both context step and target step, so inside updateWpProgByLb the
        // mo_tpwp_id values match and quantities count by wp_rs.
        updateWpProgByLb(params, wpInfo);
        //工序完成且自动入库时，生成入库单
        if ("y".equals(isCmp) && "y".equals(isMoSin)) {
            // The store-in check runs before the template is read again.
            masReportWorkPublicFunService.moInStoreCheck(params);
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {
                return;
            }
            //非自动入库的不走下述逻辑
            if (!"y".equals(tpInfo.getString("auto_in"))) {
                return;
            }
            DataTable lbList = params.getObject("lb_list", DataTable.class);
            List<String> lbs = new ArrayList<String>(16);
            for (int i = 0; i < lbList.size(); i++) {
                lbs.add(lbList.get(i).getString("lb_code"));
            }
            //自动入库时，获取配置中的入库仓库号
            String storeCode = "";
            if ("y".equals(tpInfo.getString("auto_in"))) {
                storeCode = tpInfo.getString("autoin_store_code");
            }


            String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"), moInfo.getString("phase_code"), "mesp0102", false);
            //自动生成入库单号MES_MO_SIN_CODE
            DataRow code = new DataRowImpl();
            code.setString("org_code", params.getString("org_code"));
            code.setString("dn_rule_code", "MES_MO_SIN_CODE");
            String sinCode = bsService.createCode(code);
            BigDecimal sumQty = BigDecimal.ZERO;
            // Receipt lines come from working rows without a source barcode, whatever their wp_rs,
            // using reported values; the header is inserted even when the sum is zero.
            for (int i = 0; i < jobLbList.size(); i++) {

                DataRow jobLbRow = jobLbList.get(i);

                if (!jobLbRow.existsAndNotEmpty("src_lb_code")) {
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code", params.getObject("org_code"));
                    sinLb.setObject("sin_code", sinCode);
                    sinLb.setObject("lb_code", jobLbRow.getObject("lb_code"));
                    sinLb.setObject("lb_qty", jobLbRow.getObject("lb_qty"));
                    sinLb.setObject("lbtype_code", jobLbRow.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type", 1);
                    sinLb.setObject("sku_code", jobLbRow.getObject("sku_code"));
                    sinLb.setObject("wp_rs", jobLbRow.getObject("wp_rs"));
                    sinLb.setObject("mo_code", jobLbRow.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
                    sumQty = NumberUtils.add(sumQty, jobLbRow.getNumeric("lb_qty"));
                }


            }
            DataRow sinInfo = new DataRowImpl();
            sinInfo.setObject("org_code", params.getObject("org_code"));
            sinInfo.setObject("sin_code", sinCode);
            sinInfo.setObject("mo_code", params.getObject("mo_code"));
            sinInfo.setObject("sin_user", requestHelper.getUser().getUserCode());
            sinInfo.setObject("sin_date", curDate);
            sinInfo.setObject("sin_lb_qty", sumQty);
            sinInfo.setObject("ro_type_code", mesp0102);
            sinInfo.setObject("store_code", storeCode);
            sinInfo.setObject("sin_stat", 1);
            masterDaoHelper.insertTable("mes_mo_sin", sinInfo);

        }


    }

    /**
     * 按批次列表更新工单工序进度
     */
    private void updateWpProgByLb( DataRow mesWpContext, DataRow updateWpInfo) {
        // Recomputes one progress row from the submitted barcodes as stored now, adding produced,
        // pass, first-pass, ng and judgement quantities and enforcing a quantity ceiling.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code", updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", updateWpInfo.getString("mo_tpwp_id"));
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        // Binds org_code, mo_code and mo_tpwp_id from the context row; dataRow, built from the
        // target step, is used for the parallel-batch query and the total.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // The order's p_qty is used for the close check; for cal_res_type 2 it is replaced by the
        // scheduled quantity only later, for the ceiling check.
        BigDecimal pQty = moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = new ArrayList<DataRow>(16);
        DataTable listTable = mesWpContext.getObject("lb_list", DataTable.class);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            DataRow checkRow = new DataRowImpl();
            String lbSql ="select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                    ",b.rp_code,b.lb_stat,b.wp_flow_stat \n" +
                    "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
            checkRow.setString("lb_code", lbRow.getString("lb_code"));
            checkRow.setString("org_code", moInfo.getString("org_code"));
            checkRow.setString("mo_code", moInfo.getString("mo_code"));
            DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
            if (null == lbData) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow,
                        new String[] { "lb_code", "org_code" }));
            }
            // The stored ng_judge_type is copied to lbwp_ng_judge_type so the judgement loop below
            // can read it.
            lbData.setInt("lbwp_ng_judge_type", lbData.getInt("ng_judge_type"));
            finalLbList.add(lbData);
        }
        // With no barcodes the progress row is left untouched.
        if (finalLbList.size() < 1) {
            return;
        }
        //不良批次
        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("wp_rs") == 0).collect(Collectors.toList());

        //一起生产批次
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        //初次加工合格量
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO;
        BigDecimal wpMjQty = BigDecimal.ZERO;
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal lbClLbQtys = BigDecimal.ZERO;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        // The barcode list is bound to the IN clause so one query returns parallel-batch details
        // of every barcode for this step.
        dataRow.setObject("lb_code", lbCodeList);
        // 查询并联批次
        sql = "select * from mes_mo_lbcl_dt mmld\n" +
                " left join mes_mo_lbcl mml on mml.lbcl_id = mmld.lbcl_id\n" +
                " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) " +
                "and cl_mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoLbclDtDtos = dataTable.getRows();
        // Example: lb_qty 10 with trans_qty 2 counts 8; the target is the context step, so wp_rs 1
        // adds 8 to pass and first pass, wp_rs 0 adds 8 to ng. If the barcode has parallel-batch
        // details, 8 goes to lbClLbQtys and a passing barcode loses 8 from first pass again.
        for (DataRow finalLb : finalLbList) {
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                finalLb.setNumeric("lb_qty", NumberUtils.subtract(finalLb.getNumeric("lb_qty"),
                        finalLb.getNumeric("trans_qty")));
            }
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            if (!wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                //更新的不是当前工序
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else {
                //更新的是当前工序
                if (finalLb.getInt("wp_rs") == 1) {
                    passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                    firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
                } else if (finalLb.getInt("wp_rs") == 0) { //工序结果不合格
                    ngQty = NumberUtils.add(ngQty, finalLb.getNumeric("lb_qty"));
                }
            }
            List<DataRow> temp = mesMoLbclDtDtos.stream().filter(m -> m.getString("lb_code").equals(finalLb.getString("lb_code"))).collect(Collectors.toList());
            //工序中并联批次处理
            if (temp.size() > 0) {
                lbClLbQtys = NumberUtils.add(lbClLbQtys, finalLb.getNumeric("lb_qty"));
                if (finalLb.getInt("wp_rs") == 1) {
                    firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lb_qty"));
                }
            }
            // Judgement quantity is lbwp_ng_judge_qty when present, else lb_qty; types 1, 2, 3, 4
            // feed rp, mj, sp and rw. Example: type 3, wp_rs 1, quantity 8 gives sp +8 and pass
            // +8-8=0.
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {

                BigDecimal lbwpNgJudgeQty = finalLb.existsAndNotEmpty("lbwp_ng_judge_qty") ? finalLb.getNumeric("lbwp_ng_judge_qty") : finalLb.getNumeric("lb_qty");
                if (finalLb.getInt("lbwp_ng_judge_type") == 1) {
                    wpRpQty = NumberUtils.add(wpRpQty, lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 2) {
                    wpMjQty = NumberUtils.add(wpMjQty, lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty, lbwpNgJudgeQty);
                    if (finalLb.getInt("wp_rs") == 1) {
                        passQty = NumberUtils.subtract(passQty, lbwpNgJudgeQty);
                        if (temp.size() > 0) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, lbwpNgJudgeQty);
                        }
                    }
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, lbwpNgJudgeQty);
                }
            }
        }
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // 第一次进入当前工序
        if(bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        // Flow and total quantities both grow by the summed barcode quantity; first-pass, pass and
        // ng grow by their sums.
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(wpFlqty, togetherProductQtys));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), togetherProductQtys));
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), firstPassQty));
        updateMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getObject("wp_clqty"));
        // Barcodes with parallel-batch details are removed from the parallel count wp_clqty.
        updateMoProgWp.setNumeric("wp_clqty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"), lbClLbQtys));
        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), passQty));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), ngQty));
        updateMoProgWp.setObject("old_wp_ngqty_seq", bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
        // The ng sequence grows by one when any barcode has wp_rs 0; otherwise it resets to zero.
        // Example: 3 becomes 4, or 0.
        if (ngLbs.size() > 0) {
            updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
        }else{
            updateMoProgWp.setNumeric("wp_ngqty_seq",  BigDecimal.ZERO);
        }
        //工序进度状态
        if ( ( "y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc")) ) &&
                (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            updateMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
            updateMoProgWp.setInt("wp_stat", 2);
            updateMoProgWp.setObject("old_tb_user", bsMoProgWpDataRow.getObject("tb_user"));
            updateMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
            updateMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
        }
        // Closing to 4 needs cal_res_type 1 and a new total of at least the order's p_qty; it
        // overrides the move to 2.
        if (NumberUtils.greaterEqual(updateMoProgWp.getNumeric("wp_tqty"), pQty)&& moInfo.getInt("cal_res_type")==1) {
            updateMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
            updateMoProgWp.setInt("wp_stat", 4);
        }
        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));
        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));

        // The ceiling check runs only when is_ngdeal_wp is n; for cal_res_type 2 the scheduled
        // p_qty of the non-cancelled schedule row is used.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            if(2==moInfo.getInt("cal_res_type")){
                sql="select bmsw.p_qty from bs_mo_sched_wp bmsw where bmsw.org_code =:org_code and bmsw.mo_code =:mo_code " +
                        "and bmsw.mo_tpwp_id =:mo_tpwp_id and bmsw.is_cancel = 'n'";
                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if(null!=bsMoSchedWp){
                    pQty=bsMoSchedWp.getNumeric("p_qty");
                }
            }
            // dataRow has no wu_code, so the total covers progress rows of this step whose unit is
            // null or "-".
            DataRow temp=getBsMoProgWpTotal(dataRow);
            DataRow param=DataRowImpl.create();
            param.setString("org_code",moInfo.getString("org_code"));
            param.setString("phase_code",moInfo.getString("phase_code"));
            param.setNumeric("p_qty",pQty);
            BigDecimal totalProdHightLimit= masReportWorkPublicFunService.getMaxPqty(param);
            BigDecimal allWpTqty=temp.getNumeric("wp_tqty");
            // Example: existing total 90, new quantity 15, ceiling 100: 105 exceeds it, so
            // mes.msg.0863 (cal_res_type 2) or mes.msg.0864 is thrown before the progress row is
            // written. A null ceiling skips the check.
            if(null!=totalProdHightLimit&&NumberUtils.greater(NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit)){
                if(Objects.equals(moInfo.getInt("cal_res_type"),2)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863",NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864",NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit));
                }
            }
        }
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
    }

    // 取得报工工件合计
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {

        // Returns the earliest start date and summed total and ng quantities over non-cancelled
        // progress rows of one step, filtered by unit.
        String sql = "select min(a.wp_tbdate) as min_wp_tbdate," +
                " sum(a.wp_tqty) as wp_tqty," +
                " sum(a.wp_ngqty) as wp_ngqty" +
                " from\n (select * from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";

        // With a unit code only that unit's rows count; without one, rows with a null or "-" unit
        // count.
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql += " and bmpw.wu_code =:wu_code";

        } else {
            sql += " and (bmpw.wu_code is null or bmpw.wu_code = '-')";
        }

        sql += ") a";
        return masterDaoHelper.selectOne(sql, dataRow);
    }

    // 取得工件完工进度
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // 查询最新进度
        DataRow dataRow = DataRowImpl.create();
        // Finds the latest (highest seq) progress row of the order's step for a unit; a blank unit
        // is looked up as "-".
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
        DataRow bsMoProgWpDataRow = null;

        // For cal_res_type 2 the row is matched on the unit and joined to the schedule for p_qty;
        // steps handling ng skip the join and take p_qty from the order.
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";

            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.* from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && bsMoProgWpDataRow != null) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }

            // When the unit has no row, the step's latest row is checked; if it belongs to a real
            // unit (not empty and not "-") mas.msg.0647 is thrown with the step and that unit,
            // otherwise null is returned.
            if (bsMoProgWpDataRow == null) {
                String sqlPro = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw \n" +
                        "left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code \n" +
                        "and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id\n" +
                        "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id\n" +
                        "and bmpw.seq = (select max(bmpw1.seq) \n" +
                        "from bs_mo_prog_wp bmpw1 \n" +
                        "where bmpw1.org_code =:org_code \n" +
                        "and bmpw1.mo_code =:mo_code \n" +
                        "and bmpw1.mo_tpwp_id =:mo_tpwp_id)\n";
                DataRow dataRowPro = masterDaoHelper.selectOne(sqlPro, dataRow);
                if (dataRowPro != null
                        && dataRowPro.existsAndNotEmpty("wu_code")
                        && !"-".equals(dataRowPro.getString("wu_code"))) {

                    throw new BusinessException(messageHelper.getAsFormat(
                            "mas.msg.0647",
                            new Object[]{wpInfo.getString("wp_code"), dataRowPro.getString("wu_code")}));
                }
            }

        } else if (moInfo.getInt("cal_res_type") == 1) {
            // For cal_res_type 1 the unit is ignored: the step's latest row is used, with p_qty
            // from the order.
            String sql = "select bs_mo_prog_wp.* from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id)";
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (bsMoProgWpDataRow != null) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        }
        // Other cal_res_type values leave the result null; the result, null included, is also
        // stored on the caller's wpInfo under bs_mo_prog_wp.
        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);
        return bsMoProgWpDataRow;
    }

    /**
     * Applies inspection details to barcode masters for orders with phase_type 5 only, restoring
     * zero barcode quantities and creating or updating masters; other orders return with nothing
     * written.
     */
    @MasterTransactional
    public void qcMasLbScrap(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "mo_code"}, 3L);
        
        checkHelper.checkParams(params, new String[]{"sdcl_dts"}, 1L);

        // 取得订单
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        params.setObject("mo_info", moInfo);
        if (5 != moInfo.getInt("phase_type")) {
            return ;
        }

        DataTable listTable = params.getObject("sdcl_dts", DataTable.class);
        List<DataRow> updateList = new ArrayList<>(16);
        List<DataRow> insertList = new ArrayList<>(16);
        List<DataRow> updateLbList = new ArrayList<>(16);
        // Each detail row serves as its own bind row, so it must carry org_code, mo_code and
        // lb_code.
        for (DataRow mesMoLb : listTable.getRows()) {
            // 查询工件是否存在
            String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lb = masterDaoHelper.selectOne(sql, mesMoLb);

            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            // 查询lb_qty的数量是否为0
            if(NumberUtils.equal(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                updateMesMoLb.setObject("old_lb_qty", lbRow.getObject("lb_qty"));
                updateMesMoLb.setObject("lb_qty", mesMoLb.getObject("lb_qty"));
                updateLbList.add(updateMesMoLb);
            }

            // A barcode without a master gets one: flow status 1 when lbcl_rs is 1, else 0, and
            // scrap_type only when ng_deal_type is 3.
            if (null == lb) {
                // 新增工件
                DataRow addLb = new DataRowImpl();
                addLb.setObject("org_code", params.getObject("org_code"));
                addLb.setObject("mo_code", params.getObject("mo_code"));
                addLb.setObject("lb_code", mesMoLb.getString("lb_code"));
                addLb.setObject("wp_pass_qty", BigDecimal.ZERO);    // 完成报工数量
                addLb.setObject("lb_is_out", "n");   // 是否流出
                addLb.setObject("isrp_tpwp", "n");   // 是否再投入加工
                if (1 == mesMoLb.getInt("lbcl_rs")) {
                    addLb.setObject("wp_flow_stat", 1);   // 合格
                } else {
                    addLb.setObject("wp_flow_stat", 0);   // 不合格
                }
                addLb.setObject("lb_stat", 0);              // 正常
                if (3 == mesMoLb.getInt("ng_deal_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                } else {
                    addLb.setObject("scrap_type", null);
                }
                insertList.add(addLb);

            } else {
                // 不合格且处理方式为报废时，更新报废类型
                if (2 == mesMoLb.getInt("lbcl_rs") && 3 == mesMoLb.getInt("ng_deal_type")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                    updateList.add(updateMesMoLb);

                    // 检验结果为合格时，流转状态更新为合格
                } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_wp_flow_stat", lb.getObject("wp_flow_stat"));
                    updateMesMoLb.setObject("wp_flow_stat", 1);
                    updateList.add(updateMesMoLb);
                }
            }
        }

        // Master updates, master inserts and barcode quantity updates are written once, after all
        // details.
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", updateList);
        }

        if (insertList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_mas", insertList);
        }

        if (updateLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateLbList);
        }
    }

    /**
     * 确认回退
     */
    @MasterTransactional
    public void qcMasFqcLb(DataRow params) {
        // Confirms inspection details for orders with phase_type 5: raises scrap requests, fixes
        // masters and quantities, adds missing step rows, reverses progress for this and linked
        // orders, then runs store-in and scrap-to-upper-job handling.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "mo_code"}, 3);
        checkHelper.checkParams(params, new String[]{"sdcl_dts"}, 1);
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1);
        params.setObject("mo_info", moInfo);
        if (5 != moInfo.getInt("phase_type")) {
            return;
        }

        DataTable listTable = params.getObject("sdcl_dts", DataTable.class);
        // 批次list
        List<DataRow> updateList = new ArrayList<>(16);
        // 批次插入list
        List<DataRow> insertList = new ArrayList<>(16);
        List<DataRow> updateLbList = new ArrayList<>(16);
        // 总报废
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        // 返修数量
        BigDecimal returnQty = BigDecimal.ZERO;

        DataTable thPrTable = new DataTable();

        DataTable mesMoLbMasdts = new DataTable();

        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            DataRow mesMoLb = listTable.get(i);

            // Rejected details without a scrap_type get a scrap request against the barcode's
            // newest step record (created_date descending) and the step named by qc_wp_code.
            if ((2 == lbCur.getInt("lbcl_rs")
                    && (lbCur.notExistsOrIsEmpty("scrap_type")))) {

                // 获取LBWP信息
                String lbWpSql = "select a.*,b.mo_job_dt_code,b.wc_code,b.team_code,b.lbwp_pass_qty,b.lbwp_iw_qty\n" +
                        ",b.lbwp_pw_qty,b.lbwp_qc_qty,b.lbwp_bad_qty,b.lb_work_type,b.check_stat,b.qctp_code \n" +
                        ",b.cl_code,b.rp_code,b.start_job_qty \n" +
                        "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code order by a.created_date desc";
                DataRow lbwpData = masterDaoHelper.selectOne(lbWpSql, lbCur);
                DataRow rpInfo = new DataRowImpl();
                rpInfo.setString("org_code", params.getString("org_code"));
                rpInfo.setString("mo_code", params.getString("mo_code"));
                rpInfo.setString("wp_code", params.getString("qc_wp_code"));
                rpInfo.setString("mo_tpwp_id", lbwpData.getString("mo_tpwp_id"));
                rpInfo.setString("lb_code", lbCur.getString("lb_code"));
                rpInfo.setNumeric("lb_qty", lbCur.getNumeric("lb_qty"));
                rpInfo.setString("lbwp_id", lbwpData.getString("lbwp_id"));
                //创建不良信息
                DataRow qcLpnRow = new DataRowImpl();
                String qcLpnSql = "select b.lpn,a.* from qc_cl_proc a \n" +
                        "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                        "and a.org_code = b.org_code \n" +
                        "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                qcLpnRow.setString("cl_code", params.getString("cl_code"));
                qcLpnRow.setString("org_code", params.getString("org_code"));
                qcLpnRow.setString("lpn", lbCur.getString("lb_code"));
                DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                if (!qcLpn.isEmpty()) {
                    DataTable ngTable = new DataTable();
                    for (int j = 0; j < qcLpn.size(); j++) {
                        if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {
                            DataRow ngItem = new DataRowImpl();
                            ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                            ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                            ngTable.add((DataRowImpl) ngItem);
                        }
                    }
                    rpInfo.setObject("ng_item", ngTable);
                }
                // 检查报工数据
                masRpService.rpInfoCreateCheck(rpInfo);

                // 创建不良信息
                masRpService.rpInfoCreate(rpInfo);

            }

            // Existing masters collect in mesMoLbMasdts for setLbMasHeats; only details already
            // visited are present, so a source barcode listed later is not found and its heat
            // values are not copied.
            String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lb = masterDaoHelper.selectOne(sql, mesMoLb);
            if (null != lb) {
                mesMoLbMasdts.add((DataRowImpl) lb);
            }

            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            // A zero stored lb_qty is restored: packed barcodes (is_cpx_pack y) use
            // wp_sp_qty+wp_rp_qty+wp_mj_qty+wp_rw_qty, e.g. 2+1+0+0=3; others take the detail's
            // lb_qty. lbRow is updated in memory so later totals use it.
            if (NumberUtils.equal(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                updateMesMoLb.setObject("old_lb_qty", lbRow.getObject("lb_qty"));
                if (lbRow.getString("is_cpx_pack").equals("y")) {
                    BigDecimal num1 = NumberUtils.add(lbRow.getNumeric("wp_sp_qty"),
                            lbRow.getNumeric("wp_rp_qty"),
                            lbRow.getNumeric("wp_mj_qty"),
                            lbRow.getNumeric("wp_rw_qty"));
                    updateMesMoLb.setObject("lb_qty", num1);
                    updateLbList.add(updateMesMoLb);
                    lbRow.setNumeric("lb_qty", num1);

                } else {
                    updateMesMoLb.setObject("lb_qty", mesMoLb.getObject("lb_qty"));
                    updateLbList.add(updateMesMoLb);
                    lbRow.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                }

            } else {
                //报废更新工单报废数
                if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                    scrapQty = NumberUtils.add(scrapQty, lbRow.getNumeric("lb_qty"));
                }
            }


            if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                ngQty = NumberUtils.add(ngQty, lbRow.getNumeric("lb_qty"));
            }

            // New masters get scrap_type from the detail when ng_deal_type is 3, and also whenever
            // the detail carries one; heat values may come from the source barcode.
            if (null == lb) {
                DataRow addLb = new DataRowImpl();
                addLb.setObject("org_code", params.getObject("org_code"));
                addLb.setObject("mo_code", params.getObject("mo_code"));
                addLb.setObject("lb_code", mesMoLb.getString("lb_code"));
                addLb.setObject("wp_pass_qty", BigDecimal.ZERO);
                addLb.setObject("lb_is_out", "n");
                addLb.setObject("isrp_tpwp", "n");

                //合格进入工序跳转
                if (1 == mesMoLb.getInt("lbcl_rs")) {
                    addLb.setObject("wp_flow_stat", 1);
                } else {
                    addLb.setObject("wp_flow_stat", 0);
                }
                addLb.setObject("lb_stat", 0);
                if (3 == mesMoLb.getInt("ng_deal_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                } else {
                    addLb.setObject("scrap_type", null);
                }
                if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                }
                setLbMasHeats(mesMoLb, listTable, addLb, mesMoLbMasdts, null);
                insertList.add(addLb);
            } else {
                //不合格更新
                if (2 == mesMoLb.getInt("lbcl_rs")
                        && 3 == mesMoLb.getInt("ng_deal_type")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                    if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                        updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                        lb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    }
                    setLbMasHeats(mesMoLb, listTable, updateMesMoLb, mesMoLbMasdts, lb);
                    updateList.add(updateMesMoLb);
                } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_wp_flow_stat", lb.getObject("wp_flow_stat"));
                    updateMesMoLb.setObject("wp_flow_stat", 1);
                    updateList.add(updateMesMoLb);
                }
            }

            // Every rejected detail's quantity is added to the quantity taken back from this
            // order's progress total.
            if (2 == lbCur.getInt("lbcl_rs")) {
                returnQty = NumberUtils.add(returnQty, lbRow.getNumeric("lb_qty"));
            }

            // A packed barcode also exists under other orders; their rows are updated the same way
            // and their ng, scrap and return totals are summed per order in thPrTable. Example:
            // two other-order rows of one order with 2 and 3 give return_qty 5 for that order when
            // the detail is rejected.
            if (lbRow.getString("is_cpx_pack").equals("y")) {
                String lbThSql = "select a.*,b.scrap_type,b.wp_flow_stat from mes_mo_lb a \n" +
                        " left join mes_mo_lb_mas b on a.mo_code=b.mo_code and a.org_code = b.org_code \n" +
                        " and a.lb_code = b.lb_code where a.org_code =:org_code and a.mo_code <>:mo_code and a.lb_code =:lb_code ";
                DataTable lbThTable = masterDaoHelper.select(lbThSql, mesMoLb);
                for (DataRow row : lbThTable.getRows()) {
                    List<DataRow> list = thPrTable.stream().filter(res -> res.getString("mo_code").equals(row.getString("mo_code"))).collect(Collectors.toList());
                    DataRow curPr = null;
                    if (list.isEmpty()) {
                        curPr = new DataRowImpl();
                        curPr.setString("mo_code", row.getString("mo_code"));
                        curPr.setString("org_code", row.getString("org_code"));
                        curPr.setNumeric("ng_qty", BigDecimal.ZERO);
                        curPr.setNumeric("scrap_qty", BigDecimal.ZERO);
                        curPr.setNumeric("return_qty", BigDecimal.ZERO);
                        thPrTable.add((DataRowImpl) curPr);
                    } else {
                        curPr = list.get(0);
                    }
                    BigDecimal curNgQty = BigDecimal.ZERO;
                    BigDecimal curScrapQty = BigDecimal.ZERO;
                    BigDecimal curReturnQty = BigDecimal.ZERO;
                    if (NumberUtils.equal(row.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        DataRow updateMesMoLb = DataRowImpl.create();
                        updateMesMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateMesMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateMesMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateMesMoLb.setObject("old_lb_qty", row.getObject("lb_qty"));
                        BigDecimal num1 = NumberUtils.add(row.getNumeric("wp_sp_qty"),
                                row.getNumeric("wp_rp_qty"),
                                row.getNumeric("wp_mj_qty"),
                                row.getNumeric("wp_rw_qty"));
                        updateMesMoLb.setObject("lb_qty", num1);
                        updateLbList.add(updateMesMoLb);
                        row.setNumeric("lb_qty", num1);
                    } else {
                        // 报废更新工单报废数
                        if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                            curScrapQty = row.getNumeric("lb_qty");
                        }
                    }
                    //不合格更新
                    if (2 == mesMoLb.getInt("lbcl_rs")
                            && 3 == mesMoLb.getInt("ng_deal_type")) {
                        DataRow updateThMoLb = DataRowImpl.create();
                        updateThMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateThMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateThMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateThMoLb.setObject("old_scrap_type", row.getObject("scrap_type"));
                        updateThMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                        updateList.add(updateThMoLb);
                    } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                        DataRow updateThMoLb = DataRowImpl.create();
                        updateThMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateThMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateThMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateThMoLb.setObject("old_wp_flow_stat", row.getObject("wp_flow_stat"));
                        updateThMoLb.setObject("wp_flow_stat", 1);
                        updateList.add(updateThMoLb);
                    }

                    if (2 == lbCur.getInt("lbcl_rs")) {
                        curReturnQty = row.getNumeric("lb_qty");
                    }

                    if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                        curNgQty = row.getNumeric("lb_qty");
                    }
                    curPr.setNumeric("ng_qty", NumberUtils.add(curPr.getNumeric("ng_qty"), curNgQty));
                    curPr.setNumeric("scrap_qty", NumberUtils.add(curPr.getNumeric("scrap_qty"), curScrapQty));
                    curPr.setNumeric("return_qty", NumberUtils.add(curPr.getNumeric("return_qty"), curReturnQty));
                }
            }


            // For barcodes without a source barcode whose current step record lacks a master row,
            // master and sub rows are built from the mes_mo_lbwp row; the hasData test keeps a
            // repeated call from adding them twice.
            if (lbRow.notExistsOrIsEmpty("src_lb_code")) {
                String lbWpSql = " select 1 from mes_mo_lbwp_mas where lbwp_id = \n" +
                        " (select lbwp_id from mes_mo_lb where lb_code =:lb_code and org_code=:org_code and mo_code =:mo_code)";
                if (!masterDaoHelper.hasData(lbWpSql, lbRow)) {
                    String sqlLbwp = "select a.org_code,a.mo_code,a.lb_qty,a.lb_sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,\n" +
                            "a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,\n" +
                            "a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.cur_wvalue,\n" +
                            "wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n" +
                            "a.pallet_code,a.rework_tp_code,a.pre_mo_tpwp_id,a.pre_wp_code,a.remark,a.lbwp_id,a.lb_code\n" +
                            "from mes_mo_lbwp a \n" +
                            "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code and a.lbwp_id = \n" +
                            " (select lbwp_id from mes_mo_lb where lb_code =:lb_code and org_code=:org_code and mo_code =:mo_code)";
                    DataRow dataRow = masterDaoHelper.selectOne(sqlLbwp, lbRow);
                    if (null != dataRow) {
                        DataRow p = DataRowImpl.create();
                        p.addAll(dataRow);
                        p.setObject("lbwp_pass_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_iw_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_pw_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_qc_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_bad_qty", BigDecimal.ZERO);
                        // Quantities go by result: pass takes lb_qty; a rejection with
                        // ng_deal_type 3 puts it under scrap_type 1 internal, 2 process, any other
                        // QC; other rejections count as bad. Example: ng_deal_type 3, scrap_type
                        // 2, lb_qty 4 gives lbwp_pw_qty 4.
                        if (1 == mesMoLb.getInt("lbcl_rs")) {
                            p.setObject("lbwp_pass_qty", dataRow.getObject("lb_qty"));
                        } else {
                            if (3 == mesMoLb.getInt("ng_deal_type")) {
                                if (1 == mesMoLb.getInt("scrap_type")) {
                                    p.setObject("lbwp_iw_qty", dataRow.getObject("lb_qty"));
                                } else if (2 == mesMoLb.getInt("scrap_type")) {
                                    p.setObject("lbwp_pw_qty", dataRow.getObject("lb_qty"));
                                } else { // 其他几种
                                    p.setObject("lbwp_qc_qty", dataRow.getObject("lb_qty"));
                                }
                            } else {
                                p.setObject("lbwp_bad_qty", dataRow.getObject("lb_qty"));
                            }
                        }
                        p.setObject("lb_work_type", 2);
                        p.setObject("check_stat", 3);
                        if (null != lb) {
                            p.setObject("heat_code", lb.getObject("heat_code"));
                            p.setObject("heat_lotno", lb.getObject("heat_lotno"));
                        }
                        masterDaoHelper.insertTable("mes_mo_lbwp_mas", p);
                        // The same column set is inserted into the step master and, with a fresh
                        // lbwp_sub_id, into the sub table.
                        p.setString("lbwp_sub_id", uuidHelper.next());
                        masterDaoHelper.insertTable("mes_mo_lbwp_sub", p);
                    }
                }
            }
        }

        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", updateList);
        }

        if (insertList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_mas", insertList);
        }


        if (updateLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateLbList);
        }
        // Runs after the batch writes: split barcodes with no sub row lose their mes_mo_lbwp rows
        // and are rebuilt by addLbWpInfo with wp_rs 0 for lbcl_rs 2, else 1.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow mesMoLb = listTable.get(i);
            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                String lbCurSql = "select 1 from mes_mo_lbwp_sub where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code";
                if (!masterDaoHelper.hasData(lbCurSql, lbRow)) {
                    String deleteSql = "delete from mes_mo_lbwp where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code";
                    masterDaoHelper.update(deleteSql, lbRow);

                    mesMoLb.setString("org_code", params.getString("org_code"));
                    mesMoLb.setString("mo_code", params.getString("mo_code"));
                    mesMoLb.setString("src_lb_code", lbRow.getString("src_lb_code"));
                    if (2 == mesMoLb.getInt("lbcl_rs")) {
                        mesMoLb.setInt("wp_rs", 0);
                    } else {
                        mesMoLb.setInt("wp_rs", 1);
                    }

                    masReportWorkPublicFunService.addLbWpInfo(mesMoLb);
                }
            }
        }


        // 更新工单生产进度信息
        DataRow curPr = new DataRowImpl();
        curPr.setString("mo_code", moInfo.getString("mo_code"));
        curPr.setString("org_code", moInfo.getString("org_code"));
        curPr.setNumeric("ng_qty", ngQty);
        curPr.setNumeric("scrap_qty", scrapQty);
        curPr.setNumeric("return_qty", returnQty);
        thPrTable.add((DataRowImpl) curPr);

        // Each order's step is resolved from qc_wp_code and its progress row read through a
        // non-cancelled schedule join.
        for (DataRow row : thPrTable.getRows()) {
            DataRow wpRow = new DataRowImpl();
            wpRow.setString("mo_code", row.getString("mo_code"));
            wpRow.setString("org_code", row.getString("org_code"));
            wpRow.setString("wp_code", params.getString("qc_wp_code"));
            DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", wpRow, 1);

            String progSql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw\n" +
                    " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code\n" +
                    " and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                    " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmsw.is_cancel = 'n' ";
            DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(progSql, wpInfo);

            BigDecimal curNgQty = row.getNumeric("ng_qty");
            BigDecimal curScrapQty = row.getNumeric("scrap_qty");
            BigDecimal curReturnQty = row.getNumeric("return_qty");


            // 更新工单流程进度信息
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));


            // Scrap is added, while ng and total are reduced by ng and return quantities, each
            // floored at zero. Example: wp_ngqty 3 minus 5 gives 0.
            BigDecimal wpScqty = NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), curScrapQty);
            if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                wpScqty = BigDecimal.ZERO;
            }
            updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
            updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);

            BigDecimal oldNgQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), curNgQty);

            if (NumberUtils.lessEqual(oldNgQty, BigDecimal.ZERO)) {
                oldNgQty = BigDecimal.ZERO;
            }

            updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
            updateBsMoProgWp.setNumeric("wp_ngqty", oldNgQty);

            BigDecimal oldTQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), curReturnQty);

            if (NumberUtils.lessEqual(oldTQty, BigDecimal.ZERO)) {
                oldTQty = BigDecimal.ZERO;
            }
            updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            updateBsMoProgWp.setNumeric("wp_tqty", oldTQty);
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);


            // 更新工单进度信息
            String moProgSql = "select org_code,mo_code,seq,scrap_qty from bs_mo_prog where mo_code =:mo_code and org_code =:org_code\n" +
                    "  order by created_date desc  ";
            // The latest bs_mo_prog row (by created_date) of this pass's work order is taken, and
            // its scrap_qty is raised without a floor.
            DataRow moProg = masterDaoHelper.selectOne(moProgSql, row);

            DataRow updatemoProg = DataRowImpl.create();
            updatemoProg.setObject("old_org_code", moProg.getObject("org_code"));
            updatemoProg.setObject("old_mo_code", moProg.getObject("mo_code"));
            updatemoProg.setObject("old_seq", moProg.getObject("seq"));
            BigDecimal Scqty = NumberUtils.add(moProg.getNumeric("scrap_qty"), curScrapQty);
            updatemoProg.setObject("old_scrap_qty", moProg.getObject("scrap_qty"));
            updatemoProg.setNumeric("scrap_qty", Scqty);
            masterDaoHelper.updateTable("bs_mo_prog", updatemoProg);
        }
        // Store-in reads sdcl_dts and the mo_info stored on params at the start, after progress is
        // reversed.
        moInStore(params);
        // 增加报废上阶工单
        for (int i = 0; i < listTable.size(); i++) {
            DataRow mesMoLb = listTable.get(i);
            masMoJobCommonService.checkLbScrapUpJob(mesMoLb);
            masMoJobCommonService.saveLbScrapUpJob(mesMoLb);

        }
    }

	/**
     * 填充条码热处理批号批次
     *
     * @param addLb 新增序列（拆解后的序列）
     * @param mesMoLbMasdts mes_mo_lb_mas
     * @param lb 原序列，可为空
     */
    private void setLbMasHeats(DataRow mesMoLb, DataTable listTable, DataRow addLb, DataTable mesMoLbMasdts, DataRow lb) {
        // Copies heat code and lot from a barcode's source barcode when that source is also in the
        // list; old_* values are added only when lb is given.
        if (mesMoLb.existsAndNotEmpty("src_lb_code")) {
            String srcLbCode = mesMoLb.getString("src_lb_code");
            List<DataRowImpl> list = listTable.stream().filter(b -> srcLbCode.equals(b.getString("lb_code"))).collect(Collectors.toList());
            if (!list.isEmpty()) {
                DataRowImpl dataRow = list.get(0);

                DataRow t = new DataRowImpl();
                // With a non-empty lookup table the source must be in it; no query is made if it
                // is missing.
                if(mesMoLbMasdts.isNotEmpty()) {
                    List<DataRowImpl> list1 = mesMoLbMasdts.stream().filter(b -> b.getString("lb_code").equals(srcLbCode)).collect(Collectors.toList());
                    if(!list1.isEmpty()) {
                        t.addAll(list1.get(0));
                    }
                }else {
                    t.setObject("lb_code", dataRow.getObject("lb_code"));
                    // org_code and mo_code come from addLb through DataRowUtils.getStringOrOld;
                    // update rows built in this class carry them only as old_org_code and
                    // old_mo_code.
                    t.setObject("org_code", DataRowUtils.getStringOrOld(addLb, "org_code"));
                    t.setObject("mo_code", DataRowUtils.getStringOrOld(addLb, "mo_code"));
                    String sql1 = "select heat_code, heat_lotno from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
                    DataRow lb1 = masterDaoHelper.selectOne(sql1, t);

                    if (null != lb1) {
                        t.addAll(lb1);
                    }
                }

                if (t.existsAndNotEmpty("heat_code")) {
                    addLb.setObject("heat_code", t.getObject("heat_code"));
                    if (null != lb) {
                        addLb.setObject("old_heat_code", lb.getObject("heat_code"));
                    }
                }
                if (t.existsAndNotEmpty("heat_lotno")) {
                    addLb.setObject("heat_lotno", t.getObject("heat_lotno"));
                    if (null != lb) {
                        addLb.setObject("old_heat_lotno", lb.getObject("heat_lotno"));
                    }
                }
            }
        }
    }

    /**
     * Auto store-in after confirmation: only the first passing detail decides whether the order
     * step is complete, then the template, phase parameter and store are checked before
     * delegating.
     */
    private void moInStore(DataRow params) {

        // 参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataTable listTable = params.getObject("sdcl_dts", DataTable.class);
        String isCmp = "n";
        // Example: results [2, 1, 1] skip the first and check only the second, breaking
        // afterwards; with no passing detail isCmp stays n and nothing happens.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);

            if (1 != lbCur.getInt("lbcl_rs")) {
                continue;
            }

            lbCur.setString("mo_code", params.getString("mo_code"));
            lbCur.setString("org_code", params.getString("org_code"));
            /**
             * 取合并后的序列（未合并则取本序列），判断是否已完工
             */
            String sql = "select * from mes_mo_lb where lb_code in ( select (case when new_lb_code is null then \n"
                    + "lb_code else new_lb_code end) lb_code from \n"
                    + "mes_mo_lb where lb_code=:lb_code and mo_code=:mo_code and org_code=:org_code ) \n"
                    + " and mo_code =:mo_code and org_code =:org_code \n";
            DataRow lbData = masterDaoHelper.selectOne(sql, lbCur);

            if (null != lbData && "y".equals(lbData.getString("is_wp_cmp"))) {
                isCmp = "y";
            }

            break;
        }

        if("n".equals(isCmp)) {
            return;
        }

        /**
         * 是否启用了生产自动入库
         */
        String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n"
                + "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
        DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);

        if (null == tpInfo) {
            return;
        }

        if (!"y".equals(tpInfo.getString("auto_in"))) {
            return;
        }

        /**
         * 必须启用本业务仓，且校验启用该自动入库检验类型是否正常
         */
        if ("y".equals(tpInfo.getString("auto_in"))) {
            String storeCode = tpInfo.getString("autoin_store_code");
            DataRow moRow = params.getObject("mo_info", DataRow.class);
            String mespValue = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"),
                    "mesp0102", false);

            params.setString("phase_code", moRow.getString("phase_code"));
            if ("".equals(mespValue)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mas.msg.0183", new Object[]{moRow.getString("phase_code"),
                                messageHelper.get("phase_prm_name_key.mesp0102")}));
            }
            // 校验自动入库仓库
            DataRow storeParams = new DataRowImpl();
            storeParams.setString("model_code", "bs_store");
            storeParams.setLong("check_type", 69641L);
            storeParams.setString("store_code", storeCode);
            storeParams.setString("org_code", params.getString("org_code"));
            checkHelper.checkData(storeParams);
        }
        // Only passing details are handed on as cur_lbs to the shared store-in.
        DataTable lbList = new DataTable();
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            if (1 == lbCur.getInt("lbcl_rs")) {
                lbList.add((DataRowImpl) lbCur);
            }
        }

        params.setObject("cur_lbs", lbList);
        masReportWorkPublicFunService.moInStore(params);
    }
}
