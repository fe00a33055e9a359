package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 制令单模块.
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    /**
     * 格式化helper类.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 制令排程内工序拆分.
     */
    private void bsMoSchedWpSplit(DataTable dsSched, BigDecimal pQty) {
        DataTable dsSubSched = new DataTable();
        // groupingBy rejects a null key, so every row must carry a mo_tpwp_id or this throws
        // NullPointerException.
        Map<String, List<DataRowImpl>> moTpWpIdMap = dsSched.stream().collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));
        Set<String> moTpWpIdKeys = moTpWpIdMap.keySet();
        for (String moTpWpKey : moTpWpIdKeys) {
            // A mo_tpwp_id with a single schedule row is not split; that row gets the full pQty.
            if (moTpWpIdMap.get(moTpWpKey).size() == 1) {
                dsSubSched.addRows(moTpWpIdMap.get(moTpWpKey));
            }
        }
        if (dsSubSched.isNotEmpty()) {
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubSchedRow = dsSubSched.get(i);
                // The p_qty <> :p_qty condition skips rows that already hold the target quantity,
                // so a repeated run writes nothing new.
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and " +
                        "mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", pQty);
                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubProgRow = dsSubSched.get(i);
                // dsSubSched holds the same row objects as dsSched. Removing them leaves only the
                // mo_tpwp_id groups that still need splitting.
                dsSched.getRows().remove(dsSubProgRow);
            }
            //如果dsSched里面单独的mo_tpwp_id, 拆分的记录都删掉了全部处理完成
            if (dsSched.isEmpty()) {
                return;
            }
        }
        //先判断有没有单独mo_tpwp_id, 没有的话就直接按std_cy拆分
        while (dsSched.isNotEmpty()) {
            // Each pass takes the first remaining row's mo_tpwp_id and splits that whole group.
            String moTpWpId = dsSched.get(0).getString("mo_tpwp_id");
            dsSubSched.clear();
            // Rows keep their dsSched order, so the last row of the group in that order is the one
            // that absorbs the remainder.
            List<DataRowImpl> dsSubSchedList = dsSched.stream().filter(o -> moTpWpId.equals(o.getString("mo_tpwp_id"))).collect(Collectors.toList());
            dsSubSched.addRows(dsSubSchedList);
            //按标准产能进行拆分 然后制令排程内工序修改
            BigDecimal fpQty = BigDecimal.ZERO;
            // 先求std_cy合计
            BigDecimal qtys = dsSubSched.stream().map(o -> o.getNumeric("std_cy"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // When a group's std_cy values sum to zero, the divisor becomes the row count. Each
            // earlier share is still 0 × pQty, so those rows get 0 and the last row receives the
            // whole pQty.
            if (NumberUtils.equal(qtys, BigDecimal.ZERO)) {
                qtys = new BigDecimal(dsSubSched.size());
            }
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubSchedRow = dsSubSched.get(i);
                BigDecimal afpp = BigDecimal.ZERO;
                // Every row but the last gets its std_cy share of pQty, rounded down. The last row
                // takes pQty minus the sum of the others, so the group always totals pQty exactly.
                // E.g. pQty 100 with std_cy 2, 3 and 5 gives 20, 30 and 100 - 50 = 50.
                if (i != dsSubSched.size() - 1) {
                    BigDecimal mid = dsSubSchedRow.getNumeric("std_cy").multiply(pQty);
                    //校验该排程的计划数量是不是整数
                    afpp = NumberUtils.divide(mid, qtys);
                    // Whole shares are cut to INT scale and fractional ones are truncated to QTY
                    // scale. Because every earlier row is truncated, the rounding loss always
                    // lands on the last row.
                    if (isIntValue(afpp)) {
                        afpp = afpp.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    } else {
                        afpp = afpp.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                    fpQty = NumberUtils.add(fpQty, afpp);
                } else {
                    //计算最后一个排程的计划数量
                    afpp = NumberUtils.subtract(pQty, fpQty);

                }
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and " +
                        "mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", afpp);
                //更新排程内工序的计划数量
                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }
            //过滤掉这次处理都排程 之后dsSched剩余的就是别的mo_tpwp_id数据了 留着之后再处理
            List<DataRowImpl> notEqualsMoTpWpId = dsSched.stream().filter(o -> !moTpWpId.equals(o.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());
            // dsSched is rebuilt from the other groups only. Without this, the loop would
            // reprocess the same mo_tpwp_id and never end.
            dsSched.clear();
            dsSched.addRows(notEqualsMoTpWpId);
        }
    }

    /**
     * 检查SKU数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow checkSkuData(Params params) {
        return bsService.checkSkuData(params);
    }

    /**
     * 获取制令单对应的bs_mn_lpn数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow getMnLpnData(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "mo_code", 3L);
        DataRow result = new DataRowImpl();
        // mo_code is matched against bs_mn_lpn.mn_code.
        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = this.masterDaoHelper.select(qureSql, params);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }

    /**
     * 检查仓库信息.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

    /**
     * 判断是否是整数 是true 否false.
     *
     * @param bs 入参
     * @return boolean
     */
    private boolean isIntValue(BigDecimal bs) {
        // Truncates to INT scale and compares, so the result is true only when nothing is lost.
        // E.g. 33.5 truncates to 33 and is not equal.
        return NumberUtils.equal(bs.setScale(
                ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 检查bs_pt档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getPtDt(DataRow row) {
        // Sets model_code and check_type on the caller's row itself, so the row passed in is
        // changed by the call.
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 检查bs_pl档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 检查bs_tp档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 判断是否是整数 是true 否false.
     *
     * @param bs bs
     * @return boolean
     */
    private boolean checkBigDecimal(BigDecimal bs) {
        // Same test as isIntValue.
        return NumberUtils.equal(bs.setScale(
                ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }


    /**
     * 检查产品料号配置 以及对应行数据bom_ver 不为空
     *
     * @param event UpdateRowEventObject
     */
    private void checkBomVer(UpdateRowEventObject event) {
        // Only events raised for this model are checked.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow row4 = checkHelper.checkData(params);
                // With bom version control "y", bom_ver is required and must exist for the product
                // in vi_bs_mtrl_bomver. With "n", bom_ver must stay empty. Any other value checks
                // nothing.
                if ("y".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow row4 = checkHelper.checkData(params);
                if ("y".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    // params is reused without clearing; overwriting model_code switches the
                    // lookup to the bom version view.
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            }
        }
    }

    /**
     * 物料代码在物料主档中校验不通过则记录错误信息.
     *
     * @param dt dt
     */
    public void importVerification01(DataTable dt) {
        dt.forEach(row -> {
            // Rows already flagged by an earlier check are skipped. A failed lookup is stored as
            // the row's error message instead of ending the import, so every row still gets
            // checked.
            if (row.notExistsOrIsEmpty("_error_message_")) {
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("model_code", "bs_mtrl");
                mtrlParams.setLong("check_type", 9L);
                mtrlParams.setString("org_code", row.getString("org_code"));
                mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
                try {
                    checkHelper.checkData(mtrlParams);
                } catch (Exception e) {
                    row.setString("_error_message_", e.getMessage());
                }
            }
        });
    }

    /**
     * Rows that already carry an error message are held aside so the service sees only rows that
     * passed earlier checks. They are appended back afterwards, which moves them to the end of the
     * table. The other importVerification methods below follow the same pattern.
     */
    private void importVerification02(DataTable dataTable, String isImport) {

        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification03(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification04(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification05(DataTable dataTable) {
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // 判断是否有重复的数据 避免之后影响更新信息校验错误
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // The key joins the two codes with "-"; a null code becomes the text "null" in the
            // key.
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }
            // The first loop seeds every key at 0, so the count reaches 2 on a key's second
            // occurrence and the whole import stops at the first duplicate. E.g. rows (A,1),
            // (B,2), (A,1) fail on the third row.
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0447",
                                mnRow.getString("mtrl_code"),
                                mnRow.getString("main_code")
                        )
                );
            }
        }
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param isImport    isImport
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param isImport    isImport
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param pQty    pQty
     * @param isImport    isImport
     */
    public void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same pattern: rows that already have an error are kept out of the service call and re-added
     * at the end.
     */
    public void importVerification12(DataTable dt, String isBonded) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dt.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dt::remove);

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取表中下一个seq(最大seq加1).
     *
     * @param tableName       表名
     * @param refCodes        条件字段
     * @param param           参数
     * @return 下一个seq
     */
    public long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder str = new StringBuilder();
        // tableName and refCodes become SQL text; only the values in param are bound. refCodes
        // must hold at least one column for the where clause to be valid.
        str.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        // Drops the trailing "and " of the last condition, leaving e.g. "where org_code= :org_code
        // and mo_code= :mo_code ".
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        if (0L == result.get(0).getLong("seq")) {
            return 1L;
        }
        // The next seq is the current maximum plus one, e.g. a max of 7 gives 8.
        return result.get(0).getLong("seq") + 1L;
    }

    /**
     * 判断客户自定义的批次规则是否存在于制令单.
     * @param params params
     * @return DataRow
     */
    public DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    /**
     * 获取分析项日志详细数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_analy_log \n" +
                " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and " +
                "wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n" +
                "where wms_analy_log.org_code = :org_code\n" +
                "  and wms_analy_log.analy_code = :analy_code\n" +
                "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
                "  and wms_analy_log.analy_ref_type = :analy_ref_type\n" +
                "order by wms_analy_log.mtrlfull_stat desc";
        // Because of the inner join, log rows whose material is missing from bs_mtrl are left out.
        // Results are ordered by mtrlfull_stat, descending.
        DataTable wmsAnalyLogTable = this.masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);
        return result;
    }

    /**
     * Locks the schedule of each selected MO for the current user and reports how many succeeded.
     * Each MO runs in its own try, so one failure does not stop the others.
     */
    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstock", method = RequestMethod.POST)
    public DataRow moCalIsLockstock(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;
        for (int i = 0; i < dsMo.size(); i++) {
            DataRow dsMoRow = dsMo.get(i);
            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // 获取数据
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");
            try {
                // 获取排程
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                String slockUser = moSchedRow.getString("slock_user");
                Date slockDate = moSchedRow.getDate("slock_date");
                // A schedule that is already locked is refused first, naming who locked it and
                // when, before the MO status is considered.
                if ("y".equals(isSlock)) {
                    DataRow imsUserParam = DataRowImpl.create();
                    imsUserParam.setString("model_code", "ims_user");
                    imsUserParam.setLong("check_type", 1L);
                    imsUserParam.setString("user_code", slockUser);
                    DataRow userInfo = checkHelper.checkData(imsUserParam);
                    String slockName = userInfo.getString("user_name");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", moCode, slockUser, slockName, formatHelper.formatDateTime(slockDate)));
                }
                // 判断数据是否符合条件 如果不符合条件抛出业务报错
                boolean judeStat = (4 == moStat) ||
                        (2 == moStat) ||
                        (3 == moStat);
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));

                }
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", moCode));
                }
                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", moCode));
                }
                // 修改排程锁定信息
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock", "y");
                moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
                moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
                // The old_ fields pass the schedule's key and its lock values as they were read,
                // alongside the new lock values.
                moSchedUpdateParam.setObject("old_org_code", dsMoRow.getObject("org_code"));
                moSchedUpdateParam.setObject("old_mo_code", dsMoRow.getObject("mo_code"));
                moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
                // 更新排程表
                this.masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);
                // 记录日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00032");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setString("remark", dsMoRow.getString("remark"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                this.bsService.insertBsDocLog(bsLogDto);
                // 写入修改日志
                this.insertLog(moSchedRow, moSchedUpdateParam, "m");
                okNum++;
            } catch (Exception ex) {
                // Every failure is counted, but only the first three messages are kept for the
                // reply.
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        // 输出信息
        String message = "";
        // The success count is total minus failures. The detailed error text is appended only when
        // at least one MO failed.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, totalCount - ngNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, totalCount - ngNum, ngNum)
                    + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }

}
