package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            // 生产单辅料导入
            if ("bs_mn_mtrl".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<String, String>(16);
                DataTable dataTable = new DataTable();

                // Only rows from the file are initialised for fl_day. Grid rows merged below never
                // get the need_init_fl_day mark, so their fl_day is left as it is.
                DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);
                excelDataTable.forEach(row5 -> {
                    bsService.initImportMtrlFlDay(importParams, row5);
                });

                if (importParams.exists("bs_mn_mtrl")) {
                    DataTable gridDataTable = (DataTable) importParams.getObject("bs_mn_mtrl", DataTable.class);
                    if (!gridDataTable.isEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                    else {
                        dataTable = excelDataTable;
                    }
                }
                else {
                    dataTable = excelDataTable;
                }

                String orgCode = importParams.getString("org_code");
                String prodCode = importParams.getString("prod_code");
                String phaseCode = importParams.getString("phase_code");
                BigDecimal pQty = importParams.getNumeric("p_qty");
                String isBonded = importParams.getString("is_bonded");

                /*
                 * 组织参数中一级、二级、三级物料的fl_day
                 */
                BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
                BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
                BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);

                // 根据生产单里面的fl_rule判断客户先进先出属性根据
                DataRow checkParam = new DataRowImpl();
                checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
                if (importParams.exists("cust_code")) {
                    checkParam.setString("cust_code", importParams.getString("cust_code"));
                }
                DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);

                // 生产单上有客户编码时查询客户信息
                DataRow custInfo = new DataRowImpl();
                if (importParams.existsAndNotEmpty("cust_code")) {
                    custInfo = bsService.getCustByCustCode(importParams);
                }
                // Lambdas need an effectively final variable, and custInfo may be reassigned
                // above.
                DataRow finalCustInfo = custInfo;

                dataTable.forEach(row5 -> {
                    row5.setString("org_code", orgCode);
                    row5.setString("phase_code", phaseCode);
                    row5.setString("prod_code", prodCode);
                    DataRow mtrlDt = new DataRowImpl();
                    // A failed material lookup marks only this row. The return ends this row's
                    // lambda, and the remaining rows are still processed.
                    try {
                        final DataRow mtrlParam = DataRowImpl.create();
                        mtrlParam.setString("mtrl_code", row5.getString("mtrl_code"));
                        mtrlParam.setString("org_code", orgCode);
                        mtrlDt = getMtrlByMtrlCode(mtrlParam);
                    }
                    catch (final Exception e) {
                        row5.setString("_error_message_", e.getMessage());
                        return;
                    }

                    // 导入物料的情况，如果物料不存在FL_DAY，那么设置
                    if (row5.exists("need_init_fl_day") && "y".equals(row5.getString("need_init_fl_day"))) {
                        final int mtrlLev = mtrlDt.getInt("mtrl_lev");
                        // 根据生产单规则，设置fl_day
                        // 所属客户没打钩，按照生产单或者仓储规则设置
                        if (ruleMethod.existsAndNotEmpty("belong_cust")
                                && "n".equals(ruleMethod.getString("belong_cust"))) {
                            // 一级物料
                            if (1 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoA);
                            }
                            // 二级物料
                            if (2 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoB);
                            }
                            // 三级物料
                            if (3 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoC);
                            }
                            // A material level outside 1 to 3 falls back to the third-level value,
                            // the same as level 3.
                            if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
                                row5.setNumeric("fl_day", fifoC);
                            }
                        }
                        // 所属客户打钩，按照客户规则
                        if (ruleMethod.existsAndNotEmpty("belong_cust")
                                && "y".equals(ruleMethod.getString("belong_cust"))) {
                            // 一级物料
                            if (1 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
                            }
                            // 二级物料
                            if (2 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
                            }
                            // 三级物料
                            if (3 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                            }
                            // Same fallback as the organisation branch. A level outside 1 to 3
                            // takes the customer's fifo_c.
                            if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                            }
                        }
                    }
                });

                // Only rows that have not failed yet take part in the duplicate check.
                List<DataRowImpl> notErrList = (List) dataTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                        .collect(Collectors.toList());
                for (DataRowImpl dt : notErrList) {
                    List<String> columnCodes = new ArrayList<>();
                    if (dt.existsAndNotEmpty("mtrl_code")) {
                        columnCodes.add("mtrl_code");
                    }
                    if (dt.existsAndNotEmpty("main_code")) {
                        columnCodes.add("main_code");
                    }

                    // Rows are grouped on mtrl_code plus main_code, e.g. "M1,M0". The first row of
                    // a group is kept, and a later row is flagged only when its is_main is "n".
                    // The map is used as a set, so its values stay null.
                    StringBuilder key = new StringBuilder();
                    key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
                    String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                    if (map.containsKey(key.toString())) {
                        if ("n".equals(dt.getString("is_main"))) {
                            dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }
                    }
                    else {
                        map.put(key.toString(), null);
                    }
                }

                // Filtering again keeps rows just flagged as duplicates out of the self-reference
                // check.
                notErrList = (List) dataTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
                for (DataRowImpl dt : notErrList) {
                    // Only rows that carry an empty _error_message_ are checked here. Rows without
                    // that key pass the filter above but skip this block.
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        if ("n".equals(dt.getString("is_main"))) {
                            String mainCode = dt.getString("main_code");
                            String mtrlCode = dt.getString("mtrl_code");
                            // A non-main row whose main_code is its own mtrl_code is rejected.
                            if (mainCode.equals(mtrlCode)) {
                                dt.setString("_error_message_",
                                        messageHelper.getAsFormat("bs.msg.0562", mtrlCode));
                            }
                        }
                    }
                }

                // 物料类型信息校验
                importVerification02(dataTable, "y");
                // 2参数检验，3尺寸检验
                importVerification03(dataTable, "y");

                // 客户库存
                importVerification06(dataTable, "y");

                // 逻辑库存（普通)
                importVerification04(dataTable, "y");

                // 物料库存校验（余量物料库存）
                importVerification07(dataTable, "y");

                int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);

                int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
                // Because the first test is implied by the second, this runs only when bsp035 is 2
                // and the phase parameter wmsp0002 is 1.
                if ((1 != bsp035) && (2 == bsp035) && (1 == wmsp0002)) {
                    // 辅料逻辑仓库存
                    importVerification12(dataTable, isBonded);
                }

                // 校验辅料、主料是否在bs_mtrl_subst备选替代表里面已经维护
                bsService.importVerification13(dataTable, "y");

                // The result is rebuilt after every check, so it reflects all _error_message_
                // values set above.
                importHelper.rebuildResult(importParams, result);
            }
            // 生产单备品导入
            if ("bs_mn_store".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                final DataTable subImportDataTable = (DataTable) result.getObject("result_data", DataTable.class);
                final String orgCode = importParams.getString("org_code");
                final String moCode = importParams.getString("mo_code");
                final String isBonded = importParams.getString("is_bonded");
                final String phaseCode = importParams.getString("phase_code");

                DataRow checkParam = DataRowImpl.create();
                checkParam.setString("org_code", orgCode);
                checkParam.setString("mo_code", moCode);
                checkParam.setString("phase_code", phaseCode);
                checkParam.setString("is_bonded", isBonded);
                checkParam.setObject("bs_mn_store", subImportDataTable);
                // This check works on the imported rows in place before the result is rebuilt.
                bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
                importHelper.rebuildResult(importParams, result);
            }

            // 导入生产单随货RMA信息
            if ("bs_mo_rma".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<String, String>(16);
                DataTable dataTable = new DataTable();

                DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);

                if (importParams.exists("bs_mn_mtrl")) {
                    DataTable gridDataTable = (DataTable) importParams.getObject("bs_mn_mtrl", DataTable.class);
                    if (!gridDataTable.isEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                    else {
                        dataTable = excelDataTable;
                    }
                }
                else {
                    dataTable = excelDataTable;
                }

                String orgCode = importParams.getString("org_code");
                String moCode = importParams.getString("mo_code");
                String prodCode = importParams.getString("prod_code");
                AtomicInteger num = new AtomicInteger();

                List<String> columnCodes = new ArrayList<>();

                DataTable finalDataTable = dataTable;
                // A row is accepted only if its rma_code is the value of a type 1 attribute on
                // some LPN that is in stock for this product in this organisation.
                for (DataRowImpl dt : dataTable.getRows()) {
                    String sql = "select lpnattr_value rma_code  \n" +
                            "from bs_lpn_attr a \n" +
                            "where exists(select 1 from bs_lpn_stock x \n" +
                            "where a.lpn_id=x.lpn_id \n" +
                            "and x.org_code=:org_code \n" +
                            "and mtrl_code=:prod_code \n" +
                            "and lpnattr_value=:rma_code)\n" +
                            "and a.lpnattr_type=1 \n";
                    DataRow rmaParam = DataRowImpl.create();
                    rmaParam.setString("org_code", orgCode);
                    rmaParam.setString("prod_code", prodCode);
                    rmaParam.setString("rma_code", dt.getString("rma_code"));
                    if (!masterDaoHelper.hasData(sql, rmaParam)) {
                        dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, "org_code", "prod_code", "rma_code"));
                    }

                    // Uniqueness is checked only among rows that passed the stock check. The first
                    // occurrence is kept and later ones are flagged.
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        // The list is shared across rows, so it is cleared before each row's key
                        // is built.
                        columnCodes.clear();
                        if (dt.existsAndNotEmpty("rma_code")) {
                            columnCodes.add("rma_code");
                        }
                        final String unique = checkHelper.getColumnNameAndValue(dt,
                                columnCodes.toArray(new String[columnCodes.size()]));
                        final String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }
                        else {
                            map.put(unique, "y");
                            // org_code is set only on rows that were accepted.
                            dt.setString("org_code", orgCode);
                        }
                    }
                }

                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Only the "complete" select model is enriched. Other modes return the rows unchanged.
        if (!"complete".equals(selectParams.getSelectModel()))
            return;
        dataTable.forEach(b -> {
            // The min aggregates return exactly one row per production order, with null values
            // when bs_mo_fst has no rows. This makes selectOne always get a row.
            String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, min(pspl_fst_rate) pspl_fst_rate, min(pspl_fst_times) pspl_fst_times \n" +
                    "from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
            final DataRow moFstParam = DataRowImpl.create();
            moFstParam.setString("org_code", b.getString("org_code"));
            moFstParam.setString("mo_code", b.getString("mo_code"));
            DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql, moFstParam);

            b.setNumeric("pspl_fst_pqty", bsMoFstRow.getNumeric("pspl_fst_pqty"));
            b.setNumeric("pspl_fst_rate", bsMoFstRow.getNumeric("pspl_fst_rate"));
            b.setNumeric("pspl_fst_times", bsMoFstRow.getNumeric("pspl_fst_times"));
        });
    }

    /**
     * Only the first row of bs_mo is used. Its generated material lines are checked with the flag
     * "n", and unlike the import path this also runs checks 05 and 11.
     */
    private DataRow creatData(final Params params) {
        DataTable rows = (DataTable) params.getObject("bs_mo", DataTable.class);
        DataRow row = rows.get(0);

        DataRow result = createData(row);

        // Phase and product are copied onto each generated line because the checks below read them
        // from the line itself.
        DataTable mnMtrlTable = (DataTable) result.getObject("bs_mn_mtrl", DataTable.class);
        mnMtrlTable.forEach(o -> {
            o.setString("phase_code", row.getString("phase_code"));
            o.setString("prod_code", row.getString("prod_code"));
        });

        // 物料类型信息校验
        importVerification02(mnMtrlTable, "n");
        // 2参数检验，3尺寸检验
        importVerification03(mnMtrlTable, "n");
        // 客户库存
        importVerification06(mnMtrlTable, "n");

        // 逻辑库存（普通）
        importVerification04(mnMtrlTable, "n");

        // 物料类型信息校验2（fl_day）
        importVerification05(mnMtrlTable);

        // 物料库存校验（余量物料库存）
        importVerification07(mnMtrlTable, "n");

        // 辅料配比校验
        importVerification11(mnMtrlTable, row.getNumeric("p_qty"), "n");

        return result;
    }

    /**
     * 根据产品货号及BOM版本查询BOM，生成生产单辅料及阶段SKU配比信息
     */
    private DataRow createData(final DataRow row) {
        DataTable dsBomDt = new DataTable();
        DataTable moMnMtrl = new DataTable();
        final DataRow result = new DataRowImpl();
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        final StringBuilder querSql = new StringBuilder();
        querSql.append("select a.is_valid, \n");
        querSql.append("b.*, \n"); // bom辅料
        // nn_qty and tn_qty start at zero for every BOM line.
        querSql.append("0 nn_qty, \n");
        querSql.append("0 tn_qty \n");
        querSql.append("from bs_bom a");
        querSql.append(" \n");
        querSql.append("left join bs_bom_mtrl b on a.bom_id=b.bom_id \n");
        querSql.append("where a.org_code=:org_code \n");
        querSql.append("and a.prod_code=:prod_code \n");
        querSql.append("and a.is_valid = :is_valid ");
        querSql.append("\n");
        // The product code is looked up as a material so that its is_bomver_ctrl setting can
        // decide how the BOM version is matched.
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String phaseCode = row.getString("phase_code");
        String prodCode = row.getString("prod_code");
        String bomVer = row.getString("bom_ver");
        String tpCode = row.getString("tp_code");
        // The row doubles as the bind parameter set for the query, so is_valid is written into the
        // caller's row.
        row.setString("is_valid", "y");

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
        // With version control, only the given bom_ver matches. Without it, only BOMs that have no
        // version are used.
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        }
        else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }

        dsBomDt = masterDaoHelper.select(querSql.toString(), row);
        System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());

        // 查询结果为空或存在没有bom_id的行时，抛出异常
        List<DataRowImpl> dsBomDtIsNullJude = (List) dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // The left join yields one row with a null bom_id when a valid BOM header has no material
        // lines, so a BOM without lines is rejected the same way as a missing BOM.
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            // 该物料需要维护BOM版本
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            }
            else {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 1根据BomDt,以及生产单,初始化产品辅料
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);
        moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);

        System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());

        result.setObject("bs_mn_mtrl", moMnMtrl);

        // 选择bom后，根据生产数量和bom信息，计算生成skn配比及数量到阶段SKU提示页面可选齐套组合信息表，并同步到生产单规格明细
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("prod_code", prodCode);
        params.setString("phase_code", phaseCode);

        params.setObject("ds_mn_mtrl", moMnMtrl);
        params.setString("tp_code", tpCode);
        params.setString("bom_ver", bomVer);

        // The SKU options are built from the generated material lines, so they must be computed
        // after createDataForDsBomDt.
        DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
        result.setObject("bs_mn_opts", tmpOpts);

        return result;

    }

}
