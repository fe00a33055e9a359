package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtIntelligenceTranByDevService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 判断 工序+设备+种类号+站位码 的组合是否已在列表中
     */
    private boolean existsInAaJsonList(String wpCode, String devCode, String subCode, String posCode,
            List<String> aJsonList) {
        // The key is the four parts joined in this order with no separator. addToAaJsonList must
        // build it the same way, or a match is never found.
        String tmp = wpCode + devCode + subCode + posCode;
        boolean anyMatch = aJsonList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
        return anyMatch;
    }

    /**
     * 将 工序+设备+种类号+站位码（或主材编号）的组合加入列表
     */
    private void addToAaJsonList(String wpCode, String devCode, String subCode, String posCodeOrMainCode,
            List<String> ajsonList) {
        if (null == ajsonList) {
            ajsonList = new ArrayList<>();
        }
        // The key is built in the same order and with no separator as in existsInAaJsonList, so
        // the two stay comparable.
        ajsonList.add(wpCode + devCode + subCode + posCodeOrMainCode);
    }

    /**
     * 保存（按设备智能转产）
     * @param params
     *      org_code : String
     *      pl_code : String
     *      mo_code : String
     *      dev_code : String
     *      user_code : String // 确认用户（可选）
     *      mo_code_t : String // 转产单据号（可选）
     *      tf_mo_stat : int
     *      mtrl_tf_type : int
     *      is_rx_bind_k : String
     *      is_rx_bind_c : String
     *      mtool_tf_type : int
     *      post_tf_type : int
     *      cause : String // 抛料原因（可选）
     *
     *      按单据的总产数量类型（bs_mo_smt.t_qty_type）所需：
     *      -- 0、1：this_t_qty, this_scrap_qty
     *      -- 2：this_top_t_qty, this_bot_t_qty, this_scrap_qty
     *      -- 3：this_top_t_qty, this_bot_t_qty, trace_one_is_top, this_scrap_qty
     *      -- 4：this_oneqty, this_twoqty, this_scrap_qty
     * @return 处理上料物料数据时所用的参数（含本次总产及tb_result）
     */
    @MasterTransactional
    public DataRow save(DataRow params) {

        // 【验证参数】
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code",
                "tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"}, 5L);
        // [租户接口] 自定义接口保存前检查
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranCheckForApi(params));

        // 【参数初始化】
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        int tfMoStat = params.getInt("tf_mo_stat");
        int mtrlTfType = params.getInt("mtrl_tf_type");
        String isRxBindK = params.getString("is_rx_bind_k");
        String isRxBindC = params.getString("is_rx_bind_c");
        int mtoolTfType = params.getInt("mtool_tf_type");
        int postTfType = params.getInt("post_tf_type");
        // This is null when mo_code_t is absent or empty. The rest of save passes it on as null,
        // including to getSmtMoPrescanHdData.
        String moCodeT = params.existsAndNotEmpty("mo_code_t") ? params.getString("mo_code_t") : null;

        // 【服务器日期】
        Date begin = masterDaoHelper.getServerDateTime(true);

        // 转产参数
        DataRow custTfParam = DataRowImpl.create();
        custTfParam.addAll(params, new String[]{"mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"});

        // 本次总产（假定没有，后面计算赋值）
        BigDecimal thisTqty = null;
        BigDecimal thisScrapQty = null;
        // 抛料原因
        String cause = params.existsAndNotEmpty("cause") ? params.getString("cause") : null;
        // 确认用户（可能没有）
        String confirmUserCode = params.existsAndNotEmpty("user_code") ? params.getString("user_code") : requestHelper.getUser().getUserCode();
        // 总产数类型（t_qty_type : int=2：前后取小）
        BigDecimal thisTopTqty = null;
        BigDecimal thisBotTqty = null;
        // 总产数类型（t_qty_type : int=3：指定前后）
        String traceOneIsTop = null;
        // 总产数类型（t_qty_type : int=4：投同取小）
        BigDecimal thisOneQty = null;
        BigDecimal thisTwoQty = null;
        // region P-数据准备
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        DataRow dsTqtysRow = getMoAccumData(p);

        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // This only checks that a schedule row exists. The result is not kept.
        checkHelper.checkData("bs_mo_sched", p, 5L);
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        // region 1查询单据（查询方式，单据条件）
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
        DataRow bsMoPreTranDataRow = getMoPreTranDataRow(p);
        int tQtyType = bsMoSmtRow.getInt("t_qty_type"); // 总产计算方式
        // The per-type fields listed in the save Javadoc are checked here, before the branches
        // below read them.
        checkParamsWithTqtyType(tQtyType, params);

        // region 初始化总产
        if (isTqtyInTarget(tQtyType, 0, 1)) {
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }
        if (isTqtyInTarget(tQtyType, 2)) {
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
            // 根据上下总产计算本次总产
            thisTqty = calculateThisTqtyWithTopAndBot(thisTopTqty, thisBotTqty, dsTqtysRow);
        }
        if (isTqtyInTarget(tQtyType, 3)) {
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");
            traceOneIsTop = params.getString("trace_one_is_top");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }
        if (isTqtyInTarget(tQtyType, 4)) {
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            // Example: 100 + 50 gives a total of 150.
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty); // 本次总产数
            thisScrapQty = params.getNumeric("this_scrap_qty");
            // The computed total is written back into params, so the after-save tenant call and
            // p.addAll below see it.
            params.setObject("this_t_qty", thisTqty);
            params.setObject("this_scrap_qty", thisScrapQty);
        }
        // endregion

        if (null == bsMoPreTranDataRow){
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", new Object[]{moCode});
            throw new BusinessException(errMsg);
        }
        String tfCode = bsMoPreTranDataRow.getString("tf_code");
        String phaseCode = bsMoRow.getString("phase_code");
        // This inserts one smt_dev_tf row with dev_tf_stat 1. The returned row also feeds the log
        // below.
        DataRow insertSmtDevTfParam = addSmtDevTf(plCode, devCode, bsMoRow, bsMoPreTranDataRow);
        // region 【操作日志】
        BsLogDto smtDevTfLogDto = new BsLogDto();
        DataRow smtDevTfLogBody = smtDevTfLogDto.getBody();
        smtDevTfLogBody.setObject("org_code", orgCode); // 1. 组织
        smtDevTfLogBody.setObject("evt_code", "EVT_MES00041"); // 2. 事件
        smtDevTfLogBody.setObject("evt_date", masterDaoHelper.getServerDateTime()); // 3. 事件日期
        smtDevTfLogBody.setObject("evt_by", requestHelper.getUser().getUserCode()); // 4. 事件执行人
        smtDevTfLogBody.setObject("doc_code", moCode); // 5. 单据号
        smtDevTfLogBody.setObject("doc_src_type", 3); // 6. 单据号类型（MES）
        smtDevTfLogBody.setObject("mtrl_code", "-"); // 7. 物料编号
        smtDevTfLogBody.setObject("remark", messageHelper.getAsFormat("smt.msg.0877", new Object[]{devCode})); // 8. 备注
        DataRow smtDevTfLogBodyOther = smtDevTfLogDto.add("smt_dev_tf");
        // Only these four fields of the inserted row are copied into the log's smt_dev_tf section.
        smtDevTfLogBodyOther.addAll(insertSmtDevTfParam, new String[]{"dev_tf_stat","tf_date","tf_user","tf_code"});

        bsService.insertBsDocLog(smtDevTfLogDto);
        // endregion 【操作日志】

        // region 清空SMT_MO_PRESCAN_HD的数据（未拆盘）
        List<String> subCodeList = getDistinctSubCodeInSmtMoPrescanHdByDev(orgCode, moCode, devCode);
        for (String currentSubCode : subCodeList) {
            p.clear();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            p.setObject("adev_code", devCode);
            p.setObject("asub_code", currentSubCode);
            p.setObject("remove_tag", 1); // 1清空数据、照常拆盘
            p.setObject("aremark", messageHelper.get("smt.msg.1382"));
            smtRelieveCommonService.smtRemovePreSL(p);
        }
        // endregion 清空SMT_MO_PRESCAN_HD的数据（未拆盘）

        // region 获取当前设备的转产结果
        DataRow invokeResultRow = invokeToGetCurrentDevCodeTbResult(orgCode, moCode, devCode, moCodeT, thisTqty, custTfParam);
        DataTable tbResultTable = invokeResultRow.getObject("tb_result", DataTable.class);
        DataTable tbResultDbTable = invokeResultRow.getObject("tb_result_db", DataTable.class);
        // endregion

        // region 补全物料追溯数据
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        p.setObject("tf_mo_stat", tfMoStat);
        fillUpMtrlTraceBackDataWhenComplete(p);

        // p is rebuilt from all request params plus the computed quantities and tb_result. This
        // same p is what save returns.
        p.clear();
        p.addAll(params);
        p.setObject("this_t_qty", thisTqty);
        p.setObject("this_scrap_qty", thisScrapQty);
        p.setObject("this_top_t_qty", thisTopTqty);
        p.setObject("this_bot_t_qty", thisBotTqty);
        p.setObject("this_oneqty", thisOneQty);
        p.setObject("this_twoqty", thisTwoQty);
        p.setObject("tb_result", tbResultTable);
        handleSlMtrlData(p);

        int moGrpType = bsMoRow.getInt("mo_grp_type");
        if(moGrpType == 2){ // 一单多线
            // 前扫中自动拆盘的数据日志记录相关
            List<DataRow> dsPreScanRowList = tbResultTable.stream().filter(x -> x.getInt("tf_m_stat") == 3 && StringUtils.equals(x.getString("auto_sl"), "y")).collect(Collectors.toList());
            // These are the existing prescan headers of the target order. They let
            // insertSmtMoPrescan skip groups that already have one.
            DataTable smtMoPrescanHdDataTable = this.getSmtMoPrescanHdData(orgCode, moCodeT, 1); // 为了增加 拆盘记录时去重
            insertSmtMoPrescan(orgCode, smtMoPrescanHdDataTable, dsPreScanRowList);
        }
        // endregion 补全物料追溯数据

        // 更新MES_MO_MTRL_LD表的tf_code
        updateMesMoMtrlLdTfCode(orgCode, moCode, devCode, tfCode);

        // 未用完的物料记录
        DataTable tbUseUpTable = getMoUseUpLpnId(orgCode, moCode, devCode);
        // A tb_result row counts as not used up when its mn_inc is absent from tbUseUpTable.
        List<DataRow> tmpUnUseUpRowList = new ArrayList<>();
        for (DataRow tbResultRow : tbResultTable.getRows()) {
            long mnInc = tbResultRow.getLong("mn_inc");
            boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
            if (nonMatch) {
                tmpUnUseUpRowList.add(tbResultRow);
            }
        }
        batchUpdateWithUnUseUpList(orgCode, tfCode, moCode, devCode, tmpUnUseUpRowList);
        DataTable tbUseQtyTable = getMoTbUseQty(orgCode, moCode, devCode);
        for (DataRow tbResultRow : tbResultTable.getRows()) {
            long mnInc = tbResultRow.getLong("mn_inc");
            // This test reuses tbUseUpTable, which was read before batchUpdateWithUnUseUpList ran.
            // It therefore selects the same rows as the first loop.
            boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
            if (nonMatch) {
                insertBsMoTfMtrl(orgCode, tfCode, bsMoRow, tbResultRow, tbUseQtyTable);
            }
        }
        updateBsMnLpnTfCode(orgCode, tfCode, moCode, devCode);

        // 添加日志
        Date end = masterDaoHelper.getServerDateTime(true);

        long gap = end.getTime() - begin.getTime();// 毫秒
        BigDecimal  gapDecimal = new BigDecimal(gap + "");
        // The elapsed milliseconds are divided by 1000 to report seconds in the log remark.
        BigDecimal takes = NumberUtils.divide(gapDecimal, 1000);

        String remark = messageHelper.getAsFormat("smt.msg.0888", new Object[]{devCode, formatHelper.formatDateTime(begin), formatHelper.formatDateTime(end), takes.toString()});

        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setString("doc_code", moCode);
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);


        // [租户接口] 自定义接口保存后执行
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranSaveForApi(params));
        // This returns the parameter row built for handleSlMtrlData, not the request params.
        return p;
    }

    /**
     * 前后取小方式计算本次总产
     * @param thisTopTqty 本次上总产
     * @param thisBotTqty 本次下总产
     * @param dsTqtysRow 单据累计数详情（t_qtys, top_t_qtys, bot_t_qtys）
     * @return 本次总产：累计上、下总产中的较小值减去累计总产
     */
    private BigDecimal calculateThisTqtyWithTopAndBot(BigDecimal thisTopTqty, BigDecimal thisBotTqty, DataRow dsTqtysRow) {
        BigDecimal result = BigDecimal.ZERO;
        // Accumulated totals come from getMoAccumData. The result is the smaller of the new top
        // and bottom cumulative totals minus the cumulative total already reported.
        BigDecimal tQtys = dsTqtysRow.getNumeric("t_qtys");
        BigDecimal topTtQtys = dsTqtysRow.getNumeric("top_t_qtys");
        BigDecimal botTtQtys = dsTqtysRow.getNumeric("bot_t_qtys");

        thisTopTqty = NumberUtils.add(thisTopTqty, topTtQtys);
        thisBotTqty = NumberUtils.add(thisBotTqty, botTtQtys);
        BigDecimal min = NumberUtils.min(thisTopTqty, thisBotTqty);
        result = NumberUtils.subtract(min, tQtys);

        return result;
    }

    /**
     * 批量更新MES_MO_WP_ET
     * @param mesMoWpEtTable
     * @param append
     * @param remark
     */
    private void batchUpdateMesMoWpEt(DataTable mesMoWpEtTable, BigDecimal append, String remark) {
        String updateSql = "update mes_mo_wp_et set \n" +
                " t_qty=:t_qty, \n" +
                " remark=:remark ,\n" +
                " updated_by=:updated_by ,\n" +
                " updated_date=:updated_date \n" +
                " where wpet_inc=:old_wpet_inc and t_qty=:old_t_qty";
        List<DataRow> updateRowList = new ArrayList<>();
        mesMoWpEtTable.forEach(x -> {
            DataRow updateP = DataRowImpl.create();
            BigDecimal oldTqty = x.getNumeric("t_qty");
            // Example: a stored t_qty of 40 with append 10 writes 50, but only if the row still
            // holds 40.
            BigDecimal tQty = NumberUtils.add(oldTqty, append);
            updateP.setObject("t_qty", tQty);
            updateP.setObject("remark", remark);
            updateP.setObject("updated_by", requestHelper.getUser().getUserCode());
            updateP.setObject("updated_date", masterDaoHelper.getServerDateTime());
            updateP.setObject("old_wpet_inc", x.getObject("wpet_inc"));
            // The raw stored value is passed, so the WHERE comparison uses exactly what was read.
            updateP.setObject("old_t_qty", x.getObject("t_qty"));
            updateRowList.add(updateP);
        });
        masterDaoHelper.batchUpdate(updateSql, updateRowList);
    }

    /**
     * 新增转产
     * @param plCode 频道编号
     * @param devCode 设备编号
     * @param bsMoRow 原始单据
     * @param bsMoPreTranDataRow 转产单据
     * @return
     */
    private DataRow addSmtDevTf(String plCode, String devCode, DataRow bsMoRow, DataRow bsMoPreTranDataRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("dev_tf_id", uuidHelper.next());
        insertP.setObject("org_code", bsMoRow.getObject("org_code"));
        insertP.setObject("mo_code", bsMoRow.getObject("mo_code"));
        insertP.setObject("prod_code", bsMoRow.getObject("prod_code"));
        insertP.setObject("pl_code", plCode);
        insertP.setObject("dev_code", devCode);
        // mo_code_t and tf_code come from the pre-transfer row, not from the request parameters.
        insertP.setObject("mo_code_t", bsMoPreTranDataRow.getObject("mo_code_t"));
        insertP.setObject("dev_tf_stat", 1);
        insertP.setObject("tf_user", requestHelper.getUser().getUserCode());
        insertP.setObject("tf_date", masterDaoHelper.getServerDateTime());
        insertP.setObject("tf_code", bsMoPreTranDataRow.getObject("tf_code"));
        masterDaoHelper.insertTable("smt_dev_tf", insertP);
        return insertP;
    }


    /**
     * 插入自动拆盘分组后插入拆盘记录
     * @param orgCode 组织编码
     * @param dsPreScanRowList
     * @param smtMoPrescanHdDataTable 已存在拆盘的拆盘记录
     */
    private void insertSmtMoPrescan(String orgCode, DataTable smtMoPrescanHdDataTable, List<DataRow> dsPreScanRowList) {
        // The group key joins order, device, sub code and position type with no separator.
        // posTypeT1 is appended as its decimal text.
        Map<String, List<DataRow>> dsPreScanGroupMap = dsPreScanRowList.stream().collect(Collectors.groupingBy(x -> {
            String mnCodeT = x.getString("mn_code_t");
            String devCodeT1 = x.getString("dev_code_t");
            String subCodeT1 = x.getString("sub_code_t");
            int posTypeT1 = x.getInt("pos_type_t");
            return mnCodeT + devCodeT1 + subCodeT1 + posTypeT1;
        }));
        // 转产单 + 转产机器号 + 种类号 + (0/1)
        List<String> smtMoPrescanHdStrList = smtMoPrescanHdDataTable.stream().map(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_type")).collect(Collectors.toList());
        for (Map.Entry<String, List<DataRow>> entry : dsPreScanGroupMap.entrySet()) {
            String currentGroupKey = entry.getKey();
            // A group that already has a header for the same order, device, sub code and position
            // type is skipped, so reruns do not duplicate it.
            if (smtMoPrescanHdStrList.contains(currentGroupKey)) {
                continue;
            }
            List<DataRow> currentGroupDsPreScanRowList = entry.getValue();

            // groupingBy never produces an empty list, so get(0) is always present. The header
            // fields are taken from the first row of the group.
            DataRow dsPreScanRow = currentGroupDsPreScanRowList.get(0);
            String moCodeT = dsPreScanRow.getString("mn_code_t");
            String devCodeT = dsPreScanRow.getString("dev_code_t");
            String subCodeT = dsPreScanRow.getString("sub_code_t");
            int posTypeT = dsPreScanRow.getInt("pos_type_t");

            // 新增拆盘编号
            DataRow p = DataRowImpl.create();
            p.setObject("org_code",orgCode);
            p.setObject("dn_rule_code", "SMT_PRESL_CODE");
            // Each group gets its own new presl_code from the SMT_PRESL_CODE numbering rule.
            String preslCode = bsService.createCode(p);

            // 插入拆盘单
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

            // 插入拆盘记录
            int seq = 0;
            List<DataRow> smtMoPrescanDtRowList = new ArrayList<>();
            for (DataRow currentDsPreScanRow : currentGroupDsPreScanRowList) {
                DataRow insertDtRow = DataRowImpl.create();
                insertDtRow.setObject("org_code", orgCode);
                insertDtRow.setObject("presl_code", preslCode);
                // The sequence restarts at 1 for every header.
                insertDtRow.setObject("seq", ++seq);
                insertDtRow.setObject("pos_code", currentDsPreScanRow.getString("pos_code_t"));
                insertDtRow.setObject("lpn_id", currentDsPreScanRow.getObject("lpn_id"));
                insertDtRow.setObject("main_code", currentDsPreScanRow.getObject("main_code"));
                insertDtRow.setObject("feeder_code", currentDsPreScanRow.getObject("feeder_code"));
                smtMoPrescanDtRowList.add(insertDtRow);
            }
            masterDaoHelper.insertTable("smt_mo_prescan_dt",smtMoPrescanDtRowList);
        }
    }

    /**
     * 根据组织、单据、设备，为表MES_MO_MTRL_LD中尚无tf_code的记录写入转产编号
     * @param orgCode
     * @param moCode
     * @param devCode
     * @param tfCode 转产编号
     */
    private void updateMesMoMtrlLdTfCode(String orgCode, String moCode, String devCode, String tfCode) {
        String sql = "update mes_mo_mtrl_ld set tf_code=:tf_code " +
                " where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code " +
                "and (tf_code is null or tf_code ='')";
        DataRow p = DataRowImpl.create();
        p.setObject("tf_code", tfCode);
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        masterDaoHelper.update(sql, p);
    }

}
