package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Merges PDA work reports into one work-order lot and resolves the operation and device for a lot
 * report.
 */
public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    /**
     * 处理提交的数据。
     *
     * @param dataRow
     */
    @MasterTransactional
    public void mergeRpSaveData(DataRow dataRow) {

        BigDecimal totalRpLbQty = dataRow.getNumeric("total_rp_lb_qty");//合併報工总数量  reportQty
        DataTable rpLbList = dataRow.getObject("rp_lb_list", DataTable.class);//待合併的批量，批號，數量 reportList
        DataTable rpLbIsNullList = dataRow.getObject("rp_lb_is_null_list", DataTable.class);//沒有批號的待合併批量，數量 noLbReportList
        DataRow lbStdInfo = dataRow.getObject("lb_std_info", DataRow.class);//工單批量表寶批含批上限信息
        // 批号信息
        DataRow lbInfo = new DataRowImpl();
        // With lot codes the first report's lot becomes the merge target; otherwise a new lot is
        // created, so rp_lb_is_null_list must then hold at least one row.
        if (rpLbList != null && rpLbList.size() > 0) {//有批号的情况
            // 合併报工的数据
            //取第一笔
            DataRow rpInfo = rpLbList.get(0);
            // 检查批号
            DataRow lbParam = new DataRowImpl();
            lbParam.setString("org_code", rpInfo.getString("org_code"));
            lbParam.setString("mo_code", rpInfo.getString("mo_code"));
            lbParam.setString("lb_code", rpInfo.getString("rp_lb_code"));
            lbInfo = selMoLbInfo(lbParam);
            // 写入工单批量
            DataRow mesMolbParam = DataRowImpl.create();
            // Both quantities are overwritten with the merged total: if total_rp_lb_qty is 60, the
            // target lot becomes 60 whatever it held before.
            mesMolbParam.setObject("lb_qty", totalRpLbQty);//批量数量=合併報工总数量
            mesMolbParam.setObject("init_lb_qty", totalRpLbQty);//批量初始数量=合併報工总数量
            mesMolbParam.setObject("mo_tpwp_id", rpInfo.getString("merge_tpwp_id"));
            mesMolbParam.setObject("lbtype_code", lbStdInfo.getString("lbtype_code"));
            // The old_ values are the lot row as just read by selMoLbInfo, so updateTable can
            // match the current row.
            mesMolbParam.setObject("old_org_code", lbInfo.getObject("org_code"));
            mesMolbParam.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            mesMolbParam.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            mesMolbParam.setObject("old_lb_qty", lbInfo.getObject("lb_qty"));
            mesMolbParam.setObject("old_init_lb_qty", lbInfo.getObject("init_lb_qty"));
            mesMolbParam.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
            mesMolbParam.setObject("old_lbtype_code", lbInfo.getObject("lbtype_code"));
            masterDaoHelper.updateTable("mes_mo_lb", mesMolbParam);
            // 写入工单批进度
            DataRow mesMolbMasParam = DataRowImpl.create();
                       /*批量部分(mes_mo_lb_mas)*/
            mesMolbMasParam.setObject("heat_code", null);//生产批号
            mesMolbMasParam.setObject("heat_lotno", null);//生产批次
            mesMolbMasParam.setObject("wp_flow_qty", BigDecimal.ZERO);//流程数量
            mesMolbMasParam.setObject("wp_pass_qty", BigDecimal.ZERO);//合格流程数量
            mesMolbMasParam.setObject("lb_is_out", "n");//是否出货
            mesMolbMasParam.setObject("scrap_type", null);//残品类型
            mesMolbMasParam.setObject("isrp_tpwp", "n");//是否报工确认工单
            mesMolbMasParam.setObject("rp_code", null);//回报代码
            mesMolbMasParam.setObject("lb_stat", 0);//批量状态 未开工
            mesMolbMasParam.setObject("wp_flow_stat", 0);//报工状态 未开工

            // Key columns plus every reset column get old_ values copied from lbInfo, matching the
            // lot row as it was read.
            BsUtils.setOldColumnCodeAndValueFromRow(mesMolbMasParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "heat_code",
                    "heat_lotno", "wp_flow_qty", "wp_pass_qty", "lb_is_out", "scrap_type", "isrp_tpwp",
                    "rp_code", "lb_stat", "wp_flow_stat"});


            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMolbMasParam);
            // 待合併報工物件
            List<DataRow> updateRdHdList = new ArrayList<>();
            List<DataRow> updateRpLbList = new ArrayList<>();
            List<DataRow> addLbrpMergeList = new ArrayList<>();
            for (int i = 0; i < rpLbList.size(); i++) {
                DataRow rpRow = rpLbList.get(i);
                DataRow rpHdParam = DataRowImpl.create();
                rpHdParam.setObject("lb_merge_stat", 2);//已合併
                rpHdParam.setObject("old_org_code", rpRow.getObject("org_code"));
                rpHdParam.setObject("old_rp_code", rpRow.getObject("rp_code"));
                rpHdParam.setObject("old_lb_merge_stat", rpRow.getObject("lb_merge_stat"));
                updateRdHdList.add(rpHdParam);// 更新PDA报工主记录项合併状态。
                // Reports without a lot code, or on the target lot itself, are skipped here;
                // otherwise the target would be zeroed right after receiving the total.
                if (rpRow.existsAndNotEmpty("rp_lb_code") && !lbInfo.getString("lb_code").equals(rpRow.getString("rp_lb_code"))) {
                    DataRow rpLbP = new DataRowImpl();
                    rpLbP.setString("org_code", rpRow.getString("org_code"));
                    rpLbP.setString("mo_code", rpRow.getString("mo_code"));
                    rpLbP.setString("lb_code", rpRow.getString("rp_lb_code"));
                    DataRow rpLbRow = checkHelper.checkData("mes_mo_lb", rpLbP, 1L);
                    DataRow rpLbParam = DataRowImpl.create();
                    // Each other merged lot keeps its row but drops to quantity 0, because its
                    // quantity now lives in the target lot.
                    rpLbParam.setObject("lb_qty", BigDecimal.ZERO);
                    rpLbParam.setObject("old_org_code", rpLbRow.getObject("org_code"));
                    rpLbParam.setObject("old_mo_code", rpLbRow.getObject("mo_code"));
                    rpLbParam.setObject("old_lb_code", rpLbRow.getObject("lb_code"));
                    rpLbParam.setObject("old_lb_qty", rpLbRow.getObject("lb_qty"));
                    updateRpLbList.add(rpLbParam);// 更新工单批量退料批量数量为0。
                }
                DataRow addParam = new DataRowImpl();
                addParam.setObject("lbrp_merge_id", uuidHelper.next());
                // org_code comes from the request, while mo_code and lb_code come from the target
                // lot, so every merge row points at that lot.
                addParam.setObject("org_code", dataRow.getString("org_code"));
                addParam.setObject("mo_code", lbInfo.getString("mo_code"));
                addParam.setObject("lb_code", lbInfo.getString("lb_code"));
                addParam.setObject("mo_tpwp_id", rpRow.getString("merge_tpwp_id"));
                addParam.setObject("merge_wp_code", dataRow.getString("wp_code"));
                addParam.setObject("rp_code", rpRow.getString("rp_code"));
                // lb_qty repeats the merged total on every merge row; rp_lb_qty holds that single
                // report's share.
                addParam.setObject("lb_qty", totalRpLbQty);
                addParam.setObject("rp_lb_qty", rpRow.getString("merge_qty"));
                addLbrpMergeList.add(addParam);// 写入报工批合併表
            }
            // Writes are batched after the loop, so no table is touched until every row has passed
            // its lookups.
            masterDaoHelper.updateTable("mas_rp_hd", updateRdHdList);//更新 PDA 报工主记录项合併状态。
            masterDaoHelper.updateTable("mes_mo_lb", updateRpLbList);//更新工单批量退料批量数量为 0。
            masterDaoHelper.insertTable("mas_mo_lbrp_merge", addLbrpMergeList);// 写入报工批合併表
        } else {//没有批号的情况
            // The first row without a lot code supplies merge_tpwp_id for the new lot.
            DataRow rpLbIsNullRowOne = rpLbIsNullList.get(0);
            DataRow addMesMoLb = DataRowImpl.create();
            addMesMoLb.setString("org_code", dataRow.getString("org_code"));//组织代码
            addMesMoLb.setString("mo_code", dataRow.getString("mo_code"));// 工单代码
            String lbCode = createLb(dataRow);
            addMesMoLb.setString("lb_code", lbCode);//批量代
            addMesMoLb.setObject("lb_qty", totalRpLbQty);
            addMesMoLb.setObject("init_lb_qty", totalRpLbQty);
            addMesMoLb.setObject("mo_tpwp_id", rpLbIsNullRowOne.getString("merge_tpwp_id"));//工单工序ID
            addMesMoLb.setObject("lbtype_code", lbStdInfo.getString("lbtype_code"));
            addMesMoLb.setInt("wp_rs", 99);//是否发料
            addMesMoLb.setInt("ng_judge_type", 0);//不良判定类型
            addMesMoLb.setString("is_tf_lb", "n");//是否转型批
            addMesMoLb.setString("is_split_lb", "n");//是否分割批
            addMesMoLb.setString("is_wp_cmp", "n");//是否完工
            addMesMoLb.setString("is_chg_lb", "n");//是否异动批
            addMesMoLb.setString("is_print", "n");//是否打印，默认否
            addMesMoLb.setString("is_sdcl", "n");//累进批号
            addMesMoLb.setString("is_cpx_pack", "n");//复合包装
            masterDaoHelper.insertTable("mes_mo_lb", addMesMoLb);
            // 写入工单批量进度
            DataRow addMesMoLbMas = DataRowImpl.create();
            addMesMoLbMas.setString("org_code", dataRow.getString("org_code"));//组织
            addMesMoLbMas.setString("mo_code", dataRow.getString("mo_code"));//工单代码
            addMesMoLbMas.setString("lb_code", lbCode);//批量代码
            addMesMoLbMas.setObject("heat_code", null);//生产批号
            addMesMoLbMas.setObject("heat_lotno", null);//生产批次
            addMesMoLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);//流程数量
            addMesMoLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);//合格流程数量
            addMesMoLbMas.setObject("lb_is_out", "n");//是否出货
            addMesMoLbMas.setObject("scrap_type", null);//残品类型
            addMesMoLbMas.setObject("isrp_tpwp", "n");//是否报工确认工单
            addMesMoLbMas.setObject("rp_code", null);//回报代码
            addMesMoLbMas.setObject("lb_stat", 0);//批量状态 未开工
            addMesMoLbMas.setObject("wp_flow_stat", 0);//报工状态 未开工
            masterDaoHelper.insertTable("mes_mo_lb_mas", addMesMoLbMas);
            // lbInfo is filled from the two new rows so the loop below reads mo_code and lb_code
            // the same way as the lot-code branch.
            lbInfo.addAll(addMesMoLb);
            lbInfo.addAll(addMesMoLbMas);
            // 待合併報工物件
            List<DataRow> updateRdHdList = new ArrayList<>();
            List<DataRow> addLbrpMergeList = new ArrayList<>();
            for (int i = 0; i < rpLbIsNullList.size(); i++) {
                DataRow rpRow = rpLbIsNullList.get(i);
                DataRow rpHdParam = DataRowImpl.create();
                rpHdParam.setObject("lb_merge_stat", 2);//已合併
                rpHdParam.setObject("old_org_code", rpRow.getObject("org_code"));//组织代码
                rpHdParam.setObject("old_rp_code", rpRow.getObject("rp_code"));//回报代码
                rpHdParam.setObject("old_lb_merge_stat", rpRow.getObject("lb_merge_stat"));//原批次合併状态
                updateRdHdList.add(rpHdParam);// 更新PDA报工主记录项合併状态。
                DataRow addParam = new DataRowImpl();
                addParam.setObject("lbrp_merge_id", uuidHelper.next());//批量合併报工序号
                addParam.setObject("org_code", dataRow.getString("org_code"));//组织
                addParam.setObject("mo_code", lbInfo.getString("mo_code"));//工单代码
                addParam.setObject("lb_code", lbInfo.getString("lb_code"));//批量代码
                addParam.setObject("mo_tpwp_id", rpRow.getString("merge_tpwp_id"));//工单工序ID
                addParam.setObject("merge_wp_code", dataRow.getString("wp_code"));//合併工序代码
                addParam.setObject("rp_code", rpRow.getString("rp_code"));//报工单别
                addParam.setObject("lb_qty", totalRpLbQty);//批量数量
                addParam.setObject("rp_lb_qty", rpRow.getString("merge_qty"));//回报批量数量
                addLbrpMergeList.add(addParam);// 写入报工批合併表
            }
            masterDaoHelper.updateTable("mas_rp_hd", updateRdHdList);//更新 PDA 报工主记录项合併状态。
            masterDaoHelper.insertTable("mas_mo_lbrp_merge", addLbrpMergeList);// 写入报工批合併表
        }
    }


    // 创建批量号
    private String createLb(DataRow params) {
        DataRow lbStdInfo = params.getObject("lb_std_info", DataRow.class);
        DataRow p = new DataRowImpl();
        p.setObject("aorg_code", params.getObject("org_code"));
        p.setObject("amo_code", params.getObject("mo_code"));
        p.setInt("alb_numb", 1); // 创建一个批次
        p.setObject("albtype_code", lbStdInfo.getString("lbtype_code"));
        List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(p);
        return lbs.get(0);
    }

    /**
     * Resolves the operation for the report and attaches wu_info, dev_info and wc_info to
     * lbReportPrams; an empty wu_code or dev_code means none was entered.
     */
    private void getWorkInfo(DataRow moInfo, DataRow wpInfo, DataRow lbInfo, DataRow lbReportPrams) {
        // 检查有无维护工序
        String wuCode = "";
        if (lbReportPrams.existsAndNotEmpty("wu_code")) {
            wuCode = lbReportPrams.getString("wu_code");
        }
        // 设备代码
        String devCode = "";
        if (lbReportPrams.existsAndNotEmpty("dev_code")) {
            devCode = lbReportPrams.getString("dev_code");
        }
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);

        // When no single operation is resolved, nothing is attached and no checks run.
        if (wuInfo != null) {
            // 检查能否报工工艺
            checkWuInfo(moInfo.getString("org_code"), wuInfo.getString("wu_code"), lbInfo.getString("lb_code"), lbReportPrams, wpInfo);
            lbReportPrams.setObject("wu_info", wuInfo);  // 把获取的工序信息增加
            DataRow bsDevDataRow = getDevByWu(wuInfo, devCode);
            if (null != bsDevDataRow) {
                lbReportPrams.setObject("dev_info", bsDevDataRow);   // 把获取的设备信息增加,如果设备不为空
            }
            DataRow bsWuMas = checkHelper.checkData("bs_wu_mas", wuInfo, 1L);
            // A work center is looked up only when the operation master names one.
            if (bsWuMas.existsAndNotEmpty("wc_code")) {
                DataRow bsWc = checkHelper.checkData("bs_wc", bsWuMas, 9L);
                lbReportPrams.setObject("wc_info", bsWc);
            }

        }
    }

    /**
     * 检查能否报工工艺
     *
     * @param orgCode
     * @param wuCode
     * @param lbCode
     * @param lbReportPrams
     */
    public void checkWuInfo(String orgCode, String wuCode, String lbCode, DataRow lbReportPrams, DataRow wpInfo) {
        // Assembly operations (wp_kind 2) skip the lot-order check.
        if (wpInfo != null && wpInfo.getInt("wp_kind") == 2) {//如果为组装工序 就不检查
            return;
        }
        DataRow wuParams = new DataRowImpl();
        wuParams.setString("org_code", orgCode);
        wuParams.setString("wu_code", wuCode);
        DataRow wuInfo = checkHelper.checkData("bs_wu", wuParams, 2097153L);
        // Only is_bp "n" is checked; "y" and any other value pass without a check.
        if ("y".equals(wuInfo.getString("is_bp"))) {//工序 增加“ 是否工艺路线工序”，如果不是则不用检查
            return;
        }
        if ("n".equals(wuInfo.getString("is_bp"))) {//不是工艺卡工序
            // Finds the newest lot arrangement for this operation, ignoring lb_work_type 3.
            String sql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub \n" +
                    "where mes_mo_lbwp_sub.wu_code =:wu_code\n" +
                    "and mes_mo_lbwp_sub.org_code=:org_code\n" +
                    "and mes_mo_lbwp_sub.lb_work_type <>3\n" +
                    "order by created_date desc\n";
            DataRow moLbwpSubPamras = new DataRowImpl();
            moLbwpSubPamras.setString("org_code", orgCode);
            moLbwpSubPamras.setString("wu_code", wuCode);
            DataRow moLbwpSubRow = masterDaoHelper.selectOne(sql, moLbwpSubPamras);
            // An operation no lot has used yet may be reported freely.
            if (moLbwpSubRow == null) {
                return;
            }
            // Reporting again on the lot that last used the operation sets skip_fifo; lbCode must
            // not be null here.
            if (lbCode.equals(moLbwpSubRow.getString("lb_code"))) {
                lbReportPrams.setString("skip_fifo", "y");
            } else {
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", orgCode);
                lbParams.setString("mo_code", moLbwpSubRow.getString("mo_code"));
                lbParams.setString("lb_code", moLbwpSubRow.getString("lb_code"));
                DataRow lbInfo = selMoLbInfo(lbParams);
                if (lbInfo != null) {
                    // The previous lot does not block when its flow status is 1 or wp_rs is 0.
                    if (lbInfo.getInt("wp_flow_stat") == 1 || lbInfo.getInt("wp_rs") == 0) {
                        //下达、未下达
                    } else {
                        // Otherwise it blocks unless it started with zero flow quantity or has
                        // fully passed, e.g. 100 passed of a 100 lot.
                        if (NumberUtils.equal(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO)
                                && moLbwpSubRow.getInt("wp_flow_stat") == 1) {//开工
                            //流程数量为0且已开工，可以报工。
                        } else if (NumberUtils.equal(lbInfo.getNumeric("wp_pass_qty"), lbInfo.getNumeric("lb_qty"))) {//合格流程数量跟批量数量相等
                            //上一笔批号生产完，可以报工。
                        } else {
                            // The message names the operation and the lot still holding it.
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0588", wuCode, lbInfo.getString("lb_code")));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取工序信息。
     *
     * @param moInfo
     * @param wpInfo
     * @return
     */
    public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // Candidate operations come from the scheduled process of the work-order step, or from the
        // progress process when the step handles defective goods; '-' entries are excluded.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" +
                " from bs_wu b\n" +
                " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";

        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//不良品处理时工单可维护多种工序
            sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" +
                    " from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
        }
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // With one candidate, an entered operation code must match it, or an undefined-column
        // error is raised.
        if (dataTable.isNotEmpty() && dataTable.size() == 1) {
            if (StringUtils.isNotEmpty(wuCode)) {//有输入工序
                if (!((DataRowImpl) dataTable.getRows().get(0)).getString("wu_code").equals(wuCode)) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("mo_code", moInfo.getString("mo_code"));
                    temp.setString("wp_code", wpInfo.getString("wp_code"));
                    temp.setString("wu_code", wuCode);
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
                }
            }
            return dataTable.getRows().get(0);
        } else if (dataTable.getRows().size() > 1) {
            //一个工单工序，多个工序
            if (StringUtils.isEmpty(wuCode)) {//没有输入工序
                // With several candidates and none entered, the first is taken only when is_bat_qc
                // is not "n".
                if ("n".equals(wpInfo.getString("is_bat_qc"))) {//不是批量测量
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("wu_code")));
                }
                //取第一个工序
                return dataTable.getRows().get(0);
            } else {//输入工序
                // An entered code must match exactly one candidate; no match raises an error,
                // whose message differs when is_wp_need is set.
                List<DataRow> bsWuList = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                if (bsWuList.size() == 0) {
                    if (wpInfo.existsAndNotEmpty("is_wp_need")) {//组装工单
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1157", wuCode, wpInfo.getString("wp_code")));
                    }
                    DataRow temp = DataRowImpl.create();
                    temp.setString("mo_code", moInfo.getString("mo_code"));
                    temp.setString("wp_code", wpInfo.getString("wp_code"));
                    temp.setString("wu_code", wuCode);
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
                } else if (bsWuList.size() == 1) {
                    return bsWuList.get(0);
                }
            }

        }
        // Null is returned when there are no candidates or when the entered code matches more than
        // one.
        return null;
    }

    /**
     * 获取机台信息。
     *
     * @param wuInfo
     * @return 机台信息
     * @Param devCode
     */
    private DataRow getDevByWu(DataRow wuInfo, String devCode) {
        // Only valid devices of the operation count; null when there are none.
        DataRow bsDev = null;
        if (null != wuInfo) {
            String sql = "select * from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
            DataTable dataTable = masterDaoHelper.select(sql, wuInfo);
            if (dataTable.isNotEmpty()) {
                if (dataTable.size() > 0) {
                    // An entered device code must be among them, otherwise mas.msg.0635; with none
                    // entered the first valid device is used.
                    if (StringUtils.isNotEmpty(devCode)) {//输入了设备代码
                        List<DataRow> bsDevList = dataTable.stream().filter(bsDev1 -> bsDev1.getString("dev_code").equals(devCode)).collect(Collectors.toList());
                        if (bsDevList == null || bsDevList.size() == 0) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0635", wuInfo.getString("wu_code"), devCode));
                        }
                        return bsDevList.get(0);
                    } else {
                        bsDev = dataTable.get(0);
                    }
                }
            }
        }
        return bsDev;
    }

    /**
     * 选取工单批量。
     *
     * @param param
     * @return
     */
    private DataRow selMoLbInfo(DataRow param) {
        // Only the three key fields are copied so other entries in param cannot change the lookup.
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("mo_code", param.getString("mo_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 262145L);
        return lbRow;
    }

    /**
     * 选取创建该批号的单号。
     *
     * @param param
     * @return
     */
    private DataRow checkLbMo(DataRow param) {
        // Takes the newest lot with this code in the organization regardless of work order; no lot
        // raises mas.msg.0765.
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = masterDaoHelper.selectOne(sql, lbParams);
        if (lbRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0765", param.getString("lb_code"), param.getString("org_code")));
        } else if (lbRow != null) {
            // When a work order is given it must be the one that created the lot, otherwise
            // mas.msg.0716.
            if (param.existsAndNotEmpty("mo_code") && !param.getString("mo_code").equals(lbRow.getString("mo_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0716", lbRow.getString("lb_code"), param.getString("mo_code")));
            }
        }
        return lbRow;
    }
}
