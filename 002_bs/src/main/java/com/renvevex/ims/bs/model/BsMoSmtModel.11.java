package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    /**
     * 获取工作规划信息
     *
     * @param params 含组织编号和工作规划编号
     * @return 工作规划数据
     */
    private DataRow getWplanInfo(DataRow params) {
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", params.getString("org_code"));
        wplanParams.setString("wplan_code", params.getString("wplan_code"));
        DataRow result = checkHelper.checkData(wplanParams);
        return result;
    }

    /**
     * 检查bom版本号是否有效
     *
     * @param event 行更新事件
     */
    private void checkBomVer(UpdateRowEventObject event) {
        // Only events from this model are checked.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow prodRow = checkHelper.checkData(params);
                // If is_bomver_ctrl is "y", bom_ver is required and must exist for the product. If
                // it is "n", bom_ver must be empty. Any other value passes without a check.
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    // The parameters are cleared before reuse so that no key from the product
                    // lookup is carried into the BOM version lookup.
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl")) && currentRow.isNotNull("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow prodRow = checkHelper.checkData(params);
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl")) && currentRow.isNotNull("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                }
            }
        }
    }

    /**
     * 导入校验1：物料编号是否存在
     *
     * @param dt Excel导入数据
     */
    private void importVerification01(DataTable dt) {
        dt.forEach(row -> {
            // Rows that already have an error are skipped. A failed check does not stop the loop;
            // its message is stored on the row instead.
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
     * 导入校验2
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification02(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        // Rows that already carry an error are set aside so the service only sees rows that are
        // still valid. They are re-appended afterwards, which moves them to the end of the table.
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验3
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification03(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验4
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification04(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Bom表中相同物料编号和相同板面代号的主料记录已存在！
     */
    private void importVerification05(DataTable dataTable) {
        //list转为map
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // The first pass registers every mtrl_code-main_code pair at 0. The second pass counts
        // occurrences and throws on the second one, so the whole import stops instead of marking
        // the row. A null part becomes "null" in the key, so two rows that both lack main_code
        // count as the same pair.
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow row = dataTable.getRows().get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow mnRow = dataTable.getRows().get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer count = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, count + 1);
            }
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", mnRow.getString("mtrl_code"), mnRow.getString("main_code")));
            }
        }
    }

    /**
     * 导入校验6
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验7
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验8：校验主料贴装点
     */
    private void importVerification08(DataTable dataTable, int mesp0077Value, String orgCode, String prodCode, int bomSide) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        judgePointMethod(dataTable, mesp0077Value, orgCode, prodCode, bomSide);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 判断贴装点是否符合条件
     *
     * @param dataTable   Excel导入数据
     * @param mesp0077    参数。为1时用量必须等于贴装点数
     * @param orgCode     组织编码
     * @param prodCode    产品编码
     * @param bomSideFlag BOM面
     */
    private void judgePointMethod(DataTable dataTable, int mesp0077, String orgCode, String prodCode, int bomSideFlag) {
        // Excel导入数据中所有主料
        List<DataRowImpl> isMainList = dataTable.stream().filter((o) -> "y".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str"))
                .collect(Collectors.toList());

        // 产品已导入CAD数据
        String cadPointSql = "select \n"
                + "org_code, \n" + "prod_code, \n" + "point_loc, \n"
                + "side_flag, \n" + "x_point, \n" + "y_point, \n" + "r_point \n"
                + "from bs_cad_point \n" + "where org_code = :org_code \n"
                + "and prod_code = :prod_code";
        DataRow cadParam = DataRowImpl.create();
        cadParam.setString("org_code", orgCode);
        cadParam.setString("prod_code", prodCode);
        DataTable cadPointTable = masterDaoHelper.select(cadPointSql, cadParam);
        List<String> cadPointList = cadPointTable.stream().map((o) -> o.getString("point_loc")).collect(Collectors.toList());

        // Each rule returns as soon as it writes a message, so a row gets at most one error and
        // the earlier rule wins. The order is: repeats within the row, points missing from CAD,
        // wrong board side, points shared with another main row, then dosage.
        isMainList.forEach(mainRow -> {
            // 校验规则 相同主料贴装点重复
            String samePoint = getSamePoints(mainRow.getString("point_str"));
            if (StringUtils.isNotBlank(samePoint)) {
                String errMsg = messageHelper.getAsFormat("bs.msg.0033", samePoint);
                mainRow.setString("_error_message_", errMsg);
                return;
            }

            String pointStr = mainRow.getString("point_str");
            String[] pointStrArr = pointStr.split(",");
            List<String> pointStrList = Arrays.asList(pointStrArr);

            StringBuilder notExistPoint = new StringBuilder();
            pointStrList.forEach(o -> {
                if (!cadPointList.contains(o)) {
                    // Only the last character is removed afterwards, so the trailing separator is
                    // fully trimmed only if common.stopsign is one character.
                    notExistPoint.append(o).append(messageHelper.get("common.stopsign"));
                }
            });
            if (notExistPoint.length() > 0) {
                notExistPoint.deleteCharAt(notExistPoint.length() - 1);
                String errMsg = messageHelper.getAsFormat("bs.msg.2371", mainRow.getString("main_code"), notExistPoint.toString());
                mainRow.setString("_error_message_", errMsg);
                return;
            }

            // A bomSide of 0 skips the side comparison entirely.
            if (0 != bomSideFlag) {
                StringBuilder notEqBomSidePoint = new StringBuilder();
                AtomicInteger cadSideFlag = new AtomicInteger();
                pointStrList.forEach(o -> {
                    // Taking get(0) cannot fail here because every point already passed the CAD
                    // existence check above. If a location has several CAD rows, only the first is
                    // compared.
                    DataRow cadPointRow = cadPointTable.stream().filter(cadRow -> o.equals(cadRow.getString("point_loc"))).collect(Collectors.toList()).get(0);
                    if (cadPointRow != null && bomSideFlag != cadPointRow.getInt("side_flag")) {
                        // Only the last mismatching CAD side is kept. The message names that one
                        // side even when the points differ.
                        cadSideFlag.set(cadPointRow.getInt("side_flag"));
                        notEqBomSidePoint.append(o).append(",");
                    }
                });
                if (notEqBomSidePoint.length() > 0) {
                    notEqBomSidePoint.deleteCharAt(notEqBomSidePoint.length() - 1);
                    String sidFlagName = columnMapHelper.getColumnValueName("side_flag", cadSideFlag.intValue());
                    String errMsg = messageHelper.getAsFormat("bs.msg.2387", mainRow.getString("main_code"), notEqBomSidePoint.toString(), sidFlagName);
                    mainRow.setString("_error_message_", errMsg);
                    return;
                }
            }

            // 校验规则 不同主料贴装点重复
            List<DataRowImpl> otherIsMain = isMainList.stream().filter((o) -> !mainRow.getString("main_code").equals(o.getString("main_code"))).collect(Collectors.toList());
            for (DataRow otherMainRow : otherIsMain) {
                String otherMainRowPt = otherMainRow.getString("point_str");
                String samePtStr = getSamePoints(mainRow.getString("point_str"), otherMainRowPt);
                if (StringUtils.isNotBlank(samePtStr)) {
                    String errMsg = messageHelper.getAsFormat("bs.msg.0034", samePtStr, otherMainRow.getString("mtrl_code"));
                    mainRow.setString("_error_message_", errMsg);
                    return;
                }
            }

            // When mesp0077 is 1, dosage must equal the number of listed points. For example,
            // "R1,R2,R3" needs a dosage of 3.
            if (1 == mesp0077 && NumberUtils.notEqual(mainRow.getNumeric("dosage"), pointStrList.size())) {
                String errMsg = messageHelper.getAsFormat("bs.msg.2388", mainRow.getString("main_code"), mainRow.getString("dosage"), pointStrList.size());
                mainRow.setString("_error_message_", errMsg);
            }
        });
    }

    /**
     * Reports each location that occurs more than once, listed once however often it repeats. A
     * value is appended only at the position that has exactly one later equal, so "R1,R2,R1,R1"
     * gives "R1". Blank means no repeats.
     */
    private String getSamePoints(String locStr) {
        int count = 0;
        String[] pointArr = locStr.split(",");

        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < pointArr.length; j++) {
            for (int k = j + 1; k < pointArr.length; k++) {
                if (pointArr[j].equals(pointArr[k])) {
                    count++;
                }
            }
            if (count == 1) {
                sb.append(pointArr[j]).append(",");
            }
            count = 0;
        }

        sb = String.valueOf(sb).endsWith(",") ? new StringBuilder(sb.substring(0, sb.length() - 1)) : sb;
        return sb.toString();
    }

    /**
     * The set starts with the other row's points, so add() returns false for any current point the
     * other row also uses. Example: "R1,R2" against "R2,R3" gives "R2". A point repeated within
     * the current row would also be reported, but the caller rejects such rows first.
     */
    private String getSamePoints(String curLocStr, String otherLocStr) {
        String samePtStr = "";
        String[] curPtArr = curLocStr.split(",");
        String[] otherPtArr = otherLocStr.split(",");

        Set<String> samePtSet = new HashSet<String>(Arrays.asList(otherPtArr));
        List<String> samePtList = Arrays.stream(curPtArr).filter(i -> !samePtSet.add(i)).collect(Collectors.toList());
        if (samePtList.size() > 0) {
            samePtStr = StringUtils.join(samePtList, ",");
        }

        return samePtStr;
    }

    private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification13(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));
        // 物料特性为4时，用量必须是1
        dataTable.forEach(row -> {
            // If isImport is not "y", the first offending row aborts with an exception. If it is
            // "y", the offending row is marked and the loop goes on.
            if (4 == row.getInt("mtrl_spcl") && NumberUtils.notEqual(BigDecimal.ONE, row.getNumeric("dosage"))) {
                String mtrlSpclValue = columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"));
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2978", row.getString("mtrl_code"), mtrlSpclValue));
                } else {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2978", row.getString("mtrl_code"), mtrlSpclValue));
                }
            }
        });

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 判断保税属性
     *
     * @param dt       Excel导入数据
     * @param isBonded 保税标识
     */
    private void importVerification12(DataTable dt, String isBonded) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dt.stream().filter((o) -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dt.remove(row));

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取校验字段最大值重新排序
     *
     * @param tableName 表名称
     * @param refCodes  校验字段集合
     * @param param     参数对象
     * @return 字段最大值
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder str = new StringBuilder();
        // Builds "where a= :a and b= :b and " and then drops the trailing four characters "and ".
        // Every refCode must be a key in param.
        str.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        // Returns max(seq) + 1. For example, a max of 7 gives 8 and a max of 0 gives 1.
        if (0L == result.get(0).getLong("seq")) {
            return 1;
        } else {
            return result.get(0).getLong("seq") + 1;
        }
    }

    /**
     * 客户的FIFO规则属于该生产单的FIFO规则
     *
     * @param params 生产单FIFO规则fl_rule、客户编号cust_code
     * @return
     */
    private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        return checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    /**
     * 客户的FIFO规则属于该生产单的FIFO规则
     *
     * @param params 生产单FIFO规则fl_rule、客户编号cust_code
     * @return 返回belong_cust与bs_cust行数据
     */
    private DataRow checkCustFifoRuleBelongMoFifoRuleMethod(Params params) {
        DataRow result = new DataRowImpl();

        int moFlRule = params.getInt("fl_rule");

        // An empty cust_code always gives belong_cust "n" and a null bs_cust.
        if (params.notExistsOrIsEmpty("cust_code")) {
            result.setString("belong_cust", "n");
            result.setObject("bs_cust", null);
        }

        // 根据客户编码获取客户FIFO规则
        if (params.existsAndNotEmpty("cust_code")) {
            DataRow custParams = DataRowImpl.create();
            custParams.setString("model_code", "bs_cust");
            custParams.setLong("check_type", 1L);
            custParams.setString("cust_code", params.getString("cust_code"));
            DataRow custRow = checkHelper.checkData(custParams);
            int custFifoRule = custRow.getInt("fifo_rule");

            // 如果客户的FIFO规则属于该生产单的FIFO规则则返回 y
            if (custFifoRule == moFlRule) {
                result.setString("belong_cust", "y");
                result.setObject("bs_cust", custRow);
            } else {
                result.setString("belong_cust", "n");
                result.setObject("bs_cust", null);
            }
        }
        return result;
    }

    /**
     * 展示分析单数据表
     *
     * @param params 入参
     * @return 结果集
     */
    private DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();
        // 根据工作规划编码查询出分析单编码
        if (params.exists("is_wplan")) {
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan_analy");
            wplanParams.setLong("check_type", 0L);
            wplanParams.setString("org_code", params.getString("org_code"));
            wplanParams.setString("wplan_code", params.getString("analy_ref_code"));
            DataRow dsWplanDt = checkHelper.checkData(wplanParams);
            if (dsWplanDt != null) {
                params.setString("analy_code", dsWplanDt.getString("analy_code"));
            } else {
                // A null analy_code makes the "= :analy_code" condition match nothing in SQL, so
                // the result is an empty table.
                params.setString("analy_code", null);
            }
        }
        // 根据生产编码查出分析单编码
        if (params.exists("is_mo")) {
            DataRow moParams = DataRowImpl.create();
            moParams.setString("model_code", "bs_mo_analy");
            moParams.setLong("check_type", 0L);
            moParams.setString("org_code", params.getString("org_code"));
            moParams.setString("mo_code", params.getString("analy_ref_code"));
            DataRow dsMoDt = checkHelper.checkData(moParams);
            if (dsMoDt != null) {
                params.setString("analy_code", dsMoDt.getString("analy_code"));
            } else {
                params.setString("analy_code", null);
            }
        }
        // The inner join leaves out log rows whose material is not in bs_mtrl.
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n"
                + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name \n" + "from wms_analy_log \n"
                + " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n"
                + "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n"
                + "where wms_analy_log.org_code = :org_code\n" + "  and wms_analy_log.analy_code = :analy_code\n"
                + "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" + "  and wms_analy_log.analy_ref_type = :analy_ref_type\n"
                + "order by wms_analy_log.mtrlfull_stat desc";
        DataTable wmsAnalyLogTable = masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);
        return result;
    }

}
