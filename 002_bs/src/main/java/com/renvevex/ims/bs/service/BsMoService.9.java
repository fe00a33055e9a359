package com.renvevex.ims.bs.service;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 按产品CAD位点过滤组成中的位点, 并移除没有有效位点的组成.
     *
     * @param param row=单据明细数据, ds_bom_dt=单据组成
     */
    private void dealDsBomDt(DataRow param) {

        DataTable dsBomDt = param.getObject("ds_bom_dt", DataTable.class);

        DataRow row = param.getObject("row", DataRow.class);
        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String phaseCode = row.getString("phase_code");
        int bomSide = row.getInt("bom_side");
        int mesp0077Value = bsPhasePrmService.getInt(orgCode,
            phaseCode,
            "mesp0077",
            false);

        // Nothing is filtered when bom_side is 0 or the phase parameter mesp0077 is 0.
        if (0 == bomSide || 0 == mesp0077Value) {
            return;
        }

        // 同一位点处理.
        DataTable dsSubBom = new DataTable();
        // 筛选mtrl_spcl为1的组成
        dsSubBom.addRows(dsBomDt
            .stream()
            .filter((DataRow datarow) -> (1 == datarow.getInt("mtrl_spcl")))
            .collect(Collectors.toList()));
        // 子表为空就返回
        if (dsSubBom.isEmpty()) {
            return;
        }

        // Only points for the same side as the document's bom_side are used.
        String dsCadSql = "select point_loc \n"
            + "from bs_cad_point \n"
            + "where org_code=:org_code \n"
            + "and prod_code=:prod_code \n"
            + "and side_flag=:bom_side";
        DataRow dsCadParam = DataRowImpl.create();
        dsCadParam.setString("org_code", orgCode);
        dsCadParam.setString("prod_code", prodCode);
        dsCadParam.setInt("bom_side", bomSide);
        DataTable dsCad = masterDaoHelper.select(dsCadSql, dsCadParam);

        // CAD位点为空时的处理.
        if (dsCad.isEmpty()) {
            // 产品没有CAD数据时报错.
            String existCadSql = "select 1 \n"
                + "from bs_cad \n"
                + "where org_code=:org_code \n"
                + "and prod_code=:prod_code";
            if (!masterDaoHelper.hasData(existCadSql, dsCadParam)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383",
                    orgCode,
                    prodCode));
            }
            // 点位为空则删除子组成
            List<Long> subSeqList = dsSubBom
                .stream()
                .map((datarow) -> datarow.getLong("seq"))
                .collect(Collectors.toList());
            // Rows are matched by seq, so seq must identify a composition row.
            List<DataRowImpl> notEqSeq = dsBomDt
                .stream()
                .filter((datarow) -> !subSeqList.contains(datarow.getLong("seq")))
                .collect(Collectors.toList());
            dsBomDt.clear();
            dsBomDt.addRows(notEqSeq);

            return;
        }

        // 获取BOM所有子阶ds_sub物料信息.
        DataTable dsMtrl = new DataTable();
        List<String> mtrlCodeList = dsSubBom
            .stream()
            .map((datarow) -> datarow.getString("mtrl_code"))
            .collect(Collectors.toList());
        String mtrlSql =
            this.getMtrlSql() + " where org_code = :org_code and mtrl_code in (:mtrl_code_list)";
        // 数据库的IN 500为单位拆分
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        // 清理超出位点明细
        for (int i = 0; i < dsSubBom.size(); i++) {
            DataRow dsSubBomRow = dsSubBom.get(i);
            // A material with no bs_mtrl row for this org is skipped, and its composition row
            // stays unchanged.
            boolean judge = dsMtrl
                .stream()
                .anyMatch((DataRow da) -> orgCode.equals(da.getString("org_code"))
                    && dsSubBomRow.getString("mtrl_code").equals(da.getString("mtrl_code")));
            if (judge) {
                DataRow mtrlDt = dsMtrl
                    .stream()
                    .filter((DataRow da) -> orgCode.equals(da.getString("org_code"))
                        && dsSubBomRow.getString("mtrl_code").equals(da.getString("mtrl_code")))
                    .collect(Collectors.toList())
                    .get(0);

                String pointStr = dsSubBomRow.getString("point_str");
                // A composition row with mtrl_spcl 1 must carry points. The message adds bom_ver
                // only when the material has is_bomver_ctrl y.
                if (pointStr.isEmpty()) {
                    // 空子表点位信息则抛错
                    if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2385",
                            dsSubBomRow.getString("mtrl_code"),
                            prodCode,
                            row.getString("bom_ver")));
                    }
                    else {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2384",
                            dsSubBomRow.getString("mtrl_code"),
                            prodCode));
                    }
                }
                else {
                    // 解析位点数组
                    String[] pointArr = pointStr.split(",");
                    List<String> pointList = Arrays.asList(pointArr);
                    // 计算保留的位点信息
                    List<String> cadList = dsCad
                        .stream()
                        .map((DataRow d) -> d.getString("point_loc"))
                        .collect(Collectors.toList());
                    // Keeps the row's points that are also CAD points, in point_str order.
                    // Duplicates in point_str are kept.
                    List<String> existDsCade = pointList
                        .stream()
                        .filter(cadList::contains)
                        .collect(Collectors.toList());
                    // 保留数组位点为空时，移除行数据
                    if (existDsCade.isEmpty()) {
                        // No point of this row is a CAD point, so every composition row with the
                        // same seq is dropped. The loop runs over dsSubBom, so removing rows from
                        // dsBomDt does not disturb the iteration.
                        List<DataRowImpl> notEqSeqResult = dsBomDt
                            .stream()
                            .filter((DataRow datarow) -> !(datarow.getLong("seq")
                                == dsSubBomRow.getLong("seq")))
                            .collect(Collectors.toList());
                        dsBomDt.clear();
                        dsBomDt.addRows(notEqSeqResult);
                    }
                    else {
                        // Rewrites point_str and sets dosage to the number of kept points. For
                        // example, "R1,R2,R9" against CAD points R1 and R2 becomes "R1,R2" with
                        // dosage 2.
                        String newStr = String.join(",", existDsCade);
                        dsBomDt
                            .stream()
                            .filter((DataRow datarow) -> dsSubBomRow.getLong("seq")
                                == datarow.getLong("seq"))
                            .forEach((DataRow row2) -> {
                                row2.setString("point_str", newStr);
                                row2.setNumeric("dosage", BigDecimal.valueOf(existDsCade.size()));
                            });
                    }
                }
            }
        }
    }

    /**
     * 非主转物点位相同.
     *
     * @param dataTable 导入数据DataTable
     */
    private void judgeMnMtrlTablePointEq(DataTable dataTable) {
        // 过滤出非主料且有点位的数据
        List<DataRowImpl> notMainList = dataTable
            .stream()
            .filter((DataRow datarow) -> "n".equals(datarow.getString("is_main"))
                && datarow.existsAndNotEmpty("point_str"))
            .collect(Collectors.toList());
        notMainList.forEach((DataRow row) -> {
            String mainCode = row.getString("main_code");
            // A row with mtrl_code equal to main_code and is_main y must exist. Otherwise get(0)
            // throws.
            DataRowImpl mainCodeRow = dataTable
                .stream()
                .filter((DataRow datarow) -> mainCode.equals(datarow.getString("mtrl_code"))
                    && "y".equals(datarow.getString("is_main")))
                .collect(Collectors.toList())
                .get(0);
            String pointCode = mainCodeRow.getString("point_str");
            // 如果本行点位为空而主料行点位不为空，或者点位值不等于主料行的点位，则抛出异常
            boolean jude = (row.notExistsOrIsEmpty("point_str")
                && mainCodeRow.existsAndNotEmpty("point_str"))
                || !row.getString("point_str").equals(pointCode);
            if (jude) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450",
                    row.getString("mtrl_code"),
                    mainCodeRow.getString("mtrl_code")));
            }
        });
    }

    /**
     * Checks main rows with mtrl_spcl 1 and points: dosage against point count, duplicate points,
     * points against the product's CAD points, then overlap between main codes.
     */
    private void judgeMnMtrlPoint(DataTable dataTable, String prodCode, String orgCode) {
        DataTable dsMtrl = new DataTable();
        String mtrlSql =
            "select org_code, \n" + "mtrl_code, \n" + "mtrl_spcl, \n" + "is_valid \n"
                + "from bs_mtrl \n" + "where org_code = :org_code \n"
                + "and mtrl_code in (:mtrl_code_list)";
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        List<String> mtrlCodeList = dataTable
            .stream()
            .map((DataRow o) -> o.getString("mtrl_code"))
            .distinct()
            .collect(Collectors.toList());
        if (!mtrlCodeList.isEmpty()) {
            // Same 500-code grouping as in dealDsBomDt. The codes were made distinct above, so
            // each material is queried once.
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }
        String cadSql =
            "select org_code,prod_code from bs_cad where org_code = :org_code and prod_code = :prod_code";
        DataRow bsCadParam = DataRowImpl.create();
        bsCadParam.setString("org_code", orgCode);
        bsCadParam.setString("prod_code", prodCode);
        DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql, bsCadParam);
        List<String> cadPointStrList = new ArrayList<>(16);
        // selectOne yields null when the product has no bs_cad row, leaving the CAD point list
        // empty.
        if (bsCadDataRow != null) {
            // The appended clause starts directly with "where", so the text from getCadPointSql()
            // must end in whitespace.
            String cadPointSql =
                this.getCadPointSql() + "where org_code =:org_code \n" + "and prod_code = :prod_code";
            DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
            result.stream().forEach((DataRow o) -> {
                cadPointStrList.add(o.getString("point_loc"));
            });
        }
        Map<String, List<String>> locStrSplitMap = new HashMap<>(16);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // Writes org_code onto every input row, so the caller's table is changed.
            row.setString("org_code", orgCode);
            // Every row's material must exist in bs_mtrl for this org. Otherwise an
            // undefined-column error is thrown before any point check.
            if (dsMtrl.stream().noneMatch((DataRow o) -> row.getString("mtrl_code").equals(o.getString(
                "mtrl_code")))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(row,
                    "mtrl_code",
                    "org_code"));
            }
            DataRow mtrlRow = dsMtrl
                .stream()
                .filter((DataRow o) -> row.getString("mtrl_code").equals(o.getString("mtrl_code")))
                .collect(Collectors.toList())
                .get(0);
            // 物料必须有效
            boolean isValid = "y".equals(mtrlRow.getString("is_valid"));
            BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(mtrlRow,
                "mtrl_code",
                "org_code"));
            boolean flag = "y".equals(row.getString("is_main"))
                && 1 == mtrlRow.getInt("mtrl_spcl")
                && row.existsAndNotEmpty("point_str");
            if (flag) {
                // 解析位点信息, 计算位点数量和位点字符串
                DataRow pointParam = DataRowImpl.create();
                pointParam.setString("point_str", row.getString("point_str"));
                // 不指定分隔符和范围符
                pointParam.setString("split_char", null);
                pointParam.setString("range_char", null);

                DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                int locNum = pointRow.getInt("loc_num");
                String locStr = pointRow.getString("loc_str");
                // 1.点位数量与用量比较
                if (NumberUtils.notEqual(row.getNumeric("dosage"), new BigDecimal(locNum))) {
                    String errMsg = messageHelper.getAsFormat("bs.msg.0534",
                        row.getString("mtrl_code"),
                        row.getNumeric("dosage"),
                        locNum);
                    throw new BusinessException(errMsg);
                }
                // 2.点位字符串中是否有重复点位.
                StringBuilder str = new StringBuilder();
                // The comma-split loc_str feeds the duplicate check, the CAD check and the
                // cross-main map, so all three see the same point list.
                String[] locStrSplit = locStr.split(",");
                List<String> collect = Arrays
                    .stream(locStrSplit)
                    .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum))
                    .entrySet()
                    .stream()
                    .filter((Map.Entry<String, Integer> entry) -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    for (String isImport : collect) {
                        if (str.length() > 0) {
                            str.append(messageHelper.get("common.stopsign"));
                        }
                        str.append(isImport);
                    }
                    String errMsg = messageHelper.getAsFormat("bs.msg.0535",
                        row.getString("mtrl_code"),
                        str.toString());
                    throw new BusinessException(errMsg);
                }
                // 3.点位字符串是否不在CAD位点中
                if (!cadPointStrList.isEmpty()) {
                    StringBuilder notDefinStr = new StringBuilder();
                    Arrays
                        .asList(locStrSplit)
                        .forEach((String o) -> {
                            if (!cadPointStrList.contains(o)) {
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                    // A CAD mismatch does not throw like checks 1 and 2. It marks the main row and
                    // its substitute rows (same main_code, is_main n, mtrl_code differing from
                    // main_code), and only when the main row has no earlier error message.
                    if (notDefinStr.length() > 0
                        && !notDefinStr.toString().isEmpty()
                        && row.notExistsOrIsEmpty("_error_message_")) {
                        String errMsg = messageHelper.getAsFormat("bs.msg.0537",
                            row.getString("mtrl_code"),
                            notDefinStr.toString(),
                            prodCode);
                        dataTable
                            .stream()
                            .filter((DataRow o) -> row
                                .getString("main_code")
                                .equals(o.getString("main_code"))
                                && "n".equals(o.getString("is_main"))
                                && !o.getString("mtrl_code").equals(o.getString("main_code")))
                            .forEach((DataRow o) -> {
                                o.setString("_error_message_", errMsg);
                            });
                        row.setString("_error_message_", errMsg);
                    }
                }
                // The map is keyed by main_code, so a later main row with the same main_code
                // replaces the earlier point list. Only rows that passed the flag test are
                // recorded.
                locStrSplitMap.put(row.getString("main_code"), Arrays.asList(locStrSplit));
            }
        }
        // 4.各主料之间的点位是否重复
        for (int j = 0; j < dataTable.size(); j++) {
            DataRow rowJ = dataTable.get(j);
            rowJ.setString("org_code", orgCode);
            DataRow mtrlRowj = dsMtrl
                .stream()
                .filter((DataRow o) -> rowJ.getString("mtrl_code").equals(o.getString("mtrl_code")))
                .collect(Collectors.toList())
                .get(0);
            boolean flagj = "y".equals(rowJ.getString("is_main"))
                && 1 == mtrlRowj.getInt("mtrl_spcl")
                && rowJ.existsAndNotEmpty("point_str");
            // Collects shared points for the current row only. The first overlap found throws.
            StringBuilder str = new StringBuilder();
            if (flagj) {
                DataRow pointParamJ = DataRowImpl.create();
                pointParamJ.setString("split_char", null);
                pointParamJ.setString("range_char", null);
                pointParamJ.setString("point_str", rowJ.getString("point_str"));
                DataRow pointRowJ = bsService.bsExplainPointStr(pointParamJ);
                String locStrJ = pointRowJ.getString("loc_str");
                String[] locStrSplitJ = locStrJ.split(",");
                if (!locStrSplitMap.isEmpty()) {
                    // Removing this row's own main code leaves only the other main codes to
                    // compare against. Keys removed on earlier rows stay removed, so each pair of
                    // main codes is checked once, by whichever row comes first. For example, with
                    // A and B, row A compares against B and row B finds nothing left.
                    locStrSplitMap.remove(rowJ.getString("main_code"));
                    Set<String> mainCodeKeys = locStrSplitMap.keySet();
                    for (String mainCodeKey : mainCodeKeys) {
                        // 获取交集
                        HashSet<String> set1 = new HashSet<>(locStrSplitMap.get(mainCodeKey));
                        HashSet<String> set2 = new HashSet<>(Arrays.asList(locStrSplitJ));
                        List<String>
                            collect2 =
                            set1.stream().filter(set2::contains).collect(Collectors.toList());
                        if (!collect2.isEmpty()) {
                            for (String isImport : collect2) {
                                if (str.length() > 0) {
                                    str.append(messageHelper.get("common.stopsign"));
                                }
                                str.append(isImport);
                            }
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536",
                                rowJ.getString("mtrl_code"),
                                str.toString());
                            throw new BusinessException(errMsg);
                        }
                    }
                }
            }
        }

    }

    /**
     * 外部导入组成材料 - 组成材料规则校验2.
     *
     * @param dataTable dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification02(DataTable dataTable, String isImport) {

        // Rows that already carry _error_message_ are set aside so bsService checks only the rest.
        // They are appended back afterwards, so they end up at the end of the table.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same set-aside pattern as importVerification02. Flagged rows move to the end of the table.
     */
    private void importVerification03(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same set-aside pattern. Flagged rows skip bsService.importVerification06 and move to the
     * end.
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same set-aside pattern. The extra "y" argument is passed to bsService unchanged.
     */
    private void importVerification04(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 组成材料与主料组合重复校验.
     *
     * @param dataTable 导入数据DataTable
     */
    private void importVerification05(DataTable dataTable) {
        // 导入数据中同一组成材料与主料的组合出现多次时给出提示
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // 先把所有的组成材料和主料组合登记
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow row = dataTable.getRows().get(i);
            // Key is "mtrl_code-main_code". The first loop registers every key with 0.
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        // 再遍历数据 重新put次数
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow mnRow = dataTable.getRows().get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            // 循环中的判空
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                // put+1
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, ++someCoutn);
            }
            // 等于0个或者1个直接跳过 大于一个就抛出异常 错误提示
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat(
                    "bs.msg.0447",
                    mnRow.getString("mtrl_code"),
                    mnRow.getString("main_code")));
            }
        }
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验7.
     *
     * @param dataTable dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification07(DataTable dataTable, String isImport) {

        // Same set-aside pattern around bsService.importVerification07.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验11.
     *
     * @param dataTable dt_mn_mtrl
     * @param pQty      单据母件数量
     * @param isImport  是否导入的标志
     */
    private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {

        // Same set-aside pattern. pQty is passed through to bsService.importVerification11.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验13.
     *
     * @param dataTable 组成材料dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification13(DataTable dataTable, String isImport) {

        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // A material with mtrl_spcl 4 must have dosage exactly 1.
        dataTable.forEach((DataRow row) -> {
            if (4 == row.getInt("mtrl_spcl")
                && NumberUtils.notEqual(BigDecimal.ONE, row.getNumeric("dosage"))) {
                // mtrl_spcl为4的物料用量必须为1
                String mtrlSpclValue =
                    columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"));
                // Only isImport equal to "y" records the error on the row and continues. Any other
                // value, null included, throws at the first offending row.
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2978",
                        row.getString("mtrl_code"),
                        mtrlSpclValue));
                }
                else {
                    row.setString("_error_message_",
                        messageHelper.getAsFormat("bs.msg.2978",
                            row.getString("mtrl_code"),
                            mtrlSpclValue));
                }
            }
        });

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 工单组成材料信息语句.
     *
     * @return sql
     */
    public String getMnMtrlSql() {
        // The text ends with a newline so callers can append a where clause directly.
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "seq, \n"
            + "mn_src_type, \n"
            + "mtrl_code, \n"
            + "dosage, \n"
            + "nn_qty, \n"
            + "tn_qty, \n"
            + "nn_qty_s, \n"
            + "tn_qty_s, \n"
            + "is_main, \n"
            + "main_code, \n"
            + "point_str, \n"
            + "fl_day, \n"
            + "third_rwn, \n"
            + "not_merge, \n"
            + "audit_uncmp_qty, \n"
            + "audit_cmp_qty \n"
            + "from bs_mn_mtrl \n";
    }

    /**
     * 工单组成可选.
     *
     * @return sql
     */
    public String getMnOptsSql() {
        // The text ends with whitespace so callers can append a where clause directly.
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "seq, \n"
            + "sub_seq, \n"
            + "mtrl_code, \n"
            + "lotno, \n"
            + "sku_code, \n"
            + "sku_grp_code, \n"
            + "sup_code, \n"
            + "sku_mn_qty, \n"
            + "audit_uncmp_qty, \n"
            + "audit_cmp_qty \n"
            + "from bs_mn_opts  \n";
    }

    /**
     * 工单可用仓库.
     *
     * @return sql
     */
    public String getMnStoreSql() {
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "store_code \n"
            + "from bs_mn_store \n";
    }

    /**
     * 工艺流程卡方案组成查询.
     *
     * @return sql
     */
    public String getMoTpStruSql() {
        return "select \n"
            + "bs_mo_tpstru_id, \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "tp_code, \n"
            + "tp_seq, \n"
            + "wp_code, \n"
            + "pre_tp_seq, \n"
            + "pre_wp_code, \n"
            + "is_pre_pass, \n"
            + "pre_tp_clct_seq, \n"
            + "pre_clct_wp_code, \n"
            + "is_pre_clct_pass \n"
            + "from bs_mo_tpstru \n";
    }
}
