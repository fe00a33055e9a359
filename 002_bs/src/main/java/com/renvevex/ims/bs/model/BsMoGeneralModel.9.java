package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Master data model registered under "bs/bsMoGeneral" with attachments enabled; the private
 * helpers below validate and split production order data.
 */
@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    /**
     * 生产订单 计划 含有多个工单
     */
    private void bsMoSchedWpSplit(DataTable dsSched, BigDecimal pQty) {
        final String checkColumn = "mo_tpwp_id";

        DataTable dsSubSched = new DataTable();
        // Groups plan rows by mo_tpwp_id. Collectors.groupingBy throws on a null key, so every row
        // must carry a mo_tpwp_id.
        Map<String, List<DataRowImpl>> moTpWpIdMap = (Map) dsSched.stream().collect(Collectors.groupingBy(o -> o.getString(checkColumn)));

        final Set<String> moTpWpIdKeys = moTpWpIdMap.keySet();
        for (String moTpWpKey : moTpWpIdKeys){
            // A row that is alone in its group takes the whole pQty; only groups of two or more
            // rows are split below.
            if (moTpWpIdMap.get(moTpWpKey).size() == 1){
                dsSubSched.add(moTpWpIdMap.get(moTpWpKey).get(0));
            }
        }

        if (dsSubSched.isNotEmpty()){
            for (int i=0; i<dsSubSched.size(); i++){
                DataRow dsSubSchedRow = dsSubSched.get(i);
                // The "p_qty <> :p_qty" condition skips rows already holding the target quantity,
                // so those rows are not rewritten.
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";

                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", pQty);

                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }

            // 从dsSched中移除已经更新的
            for (int i=0; i<dsSubSched.size(); i++){
                DataRow dsSubProgRow = dsSubSched.get(i);
                // Removal matches the same row objects that were grouped from dsSched, so the rows
                // must not be copied in between.
                dsSched.getRows().remove(dsSubProgRow);
            }

            // 如果全部记录都操作完了则退出
            if (dsSched.isEmpty()){
                return ;
            }
        }

        // 剩下的相同生产订单工单工序才需要进来处理
        while (dsSched.isNotEmpty()){
            // Each pass takes the group of the first remaining row, and lines 126-128 remove that
            // group, so the loop ends once every group is handled.
            String moTpWpId = dsSched.get(0).getString(checkColumn);
            dsSubSched.clear();
            List<DataRowImpl> dsSubSchedList = (List) dsSched.stream().filter(o -> moTpWpId.equals(o.getString(checkColumn))).collect(Collectors.toList());
            dsSubSched.addRows(dsSubSchedList);

            BigDecimal fpQty = BigDecimal.ZERO;
            // 计算使用总工时
            BigDecimal qtys = dsSubSched.stream().map(o->o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // If every std_cy in the group is zero, the divisor falls back to the row count to
            // avoid dividing by zero. Each numerator is then zero too, so the last row takes the
            // whole pQty.
            if (NumberUtils.equal(qtys, BigDecimal.ZERO)){
                qtys = new BigDecimal(dsSubSched.size());
            }

            // 以这个计算后重新更新计划表数量
            for (int i=0; i<dsSubSched.size(); i++) {
                final DataRow dsSubSchedRow = dsSubSched.get(i);
                // 为除了最后一笔
                BigDecimal afpp = BigDecimal.ZERO;
                // Every row except the last gets pQty * std_cy / total std_cy, rounded down. The
                // last row gets pQty minus what was already given, so the group always sums to
                // exactly pQty. Example: pQty 10 with std_cy 2 and 3 gives 10*2/5 = 4, then 10-4 =
                // 6.
                if (i != dsSubSched.size() -1) {
                    // 本站工序工时 乘以 总数量
                    BigDecimal mid = dsSubSchedRow.getNumeric("std_cy").multiply(pQty);
                    // 上面结果除以 总工时qtys  得出小数 afpp
                    afpp = NumberUtils.divide(mid, qtys);

                    // Both branches round DOWN, so the earlier shares never add up to more than
                    // their exact value and the remainder for the last row is never negative.
                    if (isIntValue(afpp)) {
                        afpp = afpp.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    } else {
                        afpp = afpp.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                    // 算出 筛选后 已分配总数量
                    fpQty = NumberUtils.add(fpQty, afpp);
                } else{
                    afpp = NumberUtils.subtract(pQty, fpQty);
                }

                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", afpp);

                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }

            // 从dsSched中移除已经更新的
            final List<DataRowImpl> notEqualsMoTpWpId = (List) dsSched.stream().filter(o -> !moTpWpId.equals(o.getString(checkColumn))).collect(Collectors.toList());
            dsSched.clear();
            dsSched.addRows(notEqualsMoTpWpId);
        }
    }

    private DataRow checkSkuData(Params params) {
        return bsService.checkSkuData(params);
    }

    // 查询生产订单对应的流水号数据
    private DataRow getMnLpnData(Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        DataRow result = new DataRowImpl();
        // The order code is matched against mn_code in bs_mn_lpn.
        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = masterDaoHelper.select(qureSql, params);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }

    private DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

    // 是否为整数值
    private boolean isIntValue(BigDecimal bs) {
        // True when cutting the value to INT precision does not change it, e.g. 4.000 passes and
        // 4.5 does not.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    private DataRow getPtDt(DataRow row) {
        // Writes model_code and check_type into the caller's row before the check, so the passed
        // row is changed.
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    // 是否为整数值
    private boolean checkBigDecimal(BigDecimal bs) {
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    // 检查BOM版本
    private void checkBomVer(UpdateRowEventObject event) {
        // Reacts only to events raised for this model, not to events from other models on the same
        // page.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();

            if ("insert".equals(event.getUpdateType())) {
                // 检查产品内码
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                final DataRow row4 = checkHelper.checkData(params);
                String isBomverCtrl = row4.getString("is_bomver_ctrl");
                // When is_bomver_ctrl is "y", bom_ver is required and must exist for the product.
                // When it is "n", bom_ver must be empty. Any other value skips both checks.
                if ("y".equals(isBomverCtrl)) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", new Object[]{currentRow.getString("prod_code")}));
                    } else {
                        // 检查BOM版本
                        params.clear();
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "vi_bs_mtrl_bomver");
                        params.setString("org_code", currentRow.getString("org_code"));
                        params.setString("prod_code", currentRow.getString("prod_code"));
                        params.setString("bom_ver", currentRow.getString("bom_ver"));
                        checkHelper.checkData(params);
                    }
                } else if ("n".equals(isBomverCtrl)) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[]{currentRow.getString("prod_code")}));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                // 检查产品内码
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                final DataRow row4 = checkHelper.checkData(params);
                String isBomverCtrl = row4.getString("is_bomver_ctrl");
                if ("y".equals(isBomverCtrl)) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", new Object[]{currentRow.getString("prod_code")}));
                    } else {
                        // 检查BOM版本
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "vi_bs_mtrl_bomver");
                        params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                        params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                        params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                        checkHelper.checkData(params);
                    }
                } else if ("n".equals(isBomverCtrl)) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[]{currentRow.getString("prod_code")}));
                    }
                }
            }
        }
    }

    /**
     * 检查料件编号
     * @param dt 数据
     */
    private void importVerification01(DataTable dt) {

        // 生产订单料件表
        dt.forEach(row -> {
            // 上个校验没过的不进来
            if (row.notExistsOrIsEmpty("_error_message_")) {
                // 料件是否存在
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("model_code", "bs_mtrl");
                mtrlParams.setLong("check_type", 9L);
                mtrlParams.setString("org_code", row.getString("org_code"));
                mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
                // A failed lookup is written to the row instead of thrown, so the import goes on
                // and reports all bad rows together.
                try {
                    checkHelper.checkData(mtrlParams);
                } catch (Exception e) {
                    row.setString("_error_message_",e.getMessage());
                }
            }
        });
    }

    /**
     * 检查仓库编号
     */
    private void importVerification02(DataTable dataTable, String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        // Rows that already carry an error are set aside so the service checks only clean rows.
        // They are appended back afterwards, which moves them to the end of the table. The removal
        // works by the row objects themselves.
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查仓库信息
        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }


    /**
     * 生产订单料件 检查货架信息
     * @param dataTable 数据
     */
    private void importVerification03(DataTable dataTable,String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查货架信息
        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 生产订单 阶别料件  检查分配仓信息
     * @param dataTable 数据
     */
    private void importVerification04(DataTable dataTable,String isImport) {

        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查分配仓信息
        bsService.importVerification04(dataTable, isImport,"y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 主件 检查是否有重复的数据
     */
    private void importVerification05(DataTable dataTable) {

        // 缓存键值对
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // First pass puts each mtrl_code-main_code key in the map with a count of 0. The second
        // pass counts, so the error is thrown at the second row that shares a key.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);

            String key = row.getString("mtrl_code")+"-"+row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);

            String key = mnRow.getString("mtrl_code")+"-"+mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }

            // Stops at the first duplicate; later duplicates are not reported in the same run.
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", new Object[]{mnRow.getString("mtrl_code"), mnRow.getString("main_code")}));
            }
        }
    }

    private void importVerification06(DataTable dataTable,String isImport) {

        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 主件结构 检查生产比例
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查生产比例
        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 生产计划 检查工单、序
     */
    private void importVerification11(DataTable dataTable, BigDecimal pQty ,String isImport) {
        // 生产计划
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查工单、序
        bsService.importVerification11(dataTable, pQty ,isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification12(DataTable dt, String isBonded) {
        // 生产订单料件
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dt.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dt::remove);

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取最大序号
     * @param tableName 表名
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder str = new StringBuilder();
        // Builds "col= :col and " for each ref code and then drops the last "and ". refCodes must
        // hold at least one column, and param must bind a value for each one.
        str.append("select max(seq) seq from ").append(tableName).append(" where ");

        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        // The next sequence number is max(seq) + 1, so the first row of a key gets 1.
        if (0L == (long)result.get(0).getLong("seq")) {
            return 1L;
        }
        return result.get(0).getLong("seq") + 1L;
    }

    /**
     * 检查custFifoRuleCode属不属moFifoRuleCode规则内
     */
    private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }



    private DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();

        // 查找表头
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_analy_log \n" +
                " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n" +
                "where wms_analy_log.org_code = :org_code\n" +
                "  and wms_analy_log.analy_code = :analy_code\n" +
                "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
                "  and wms_analy_log.analy_ref_type = :analy_ref_type\n" +
                "order by wms_analy_log.mtrlfull_stat desc";
        DataTable wmsAnalyLogTable = masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);

        return result;
    }

}
