package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adjusts the work-order material rows in bs_mn_mtrl for a main order and its sub-orders.
 */
public class MesMoMtrllocAdjService extends BaseService {

    /**
     * Used here only to look up fl_day for newly inserted rows.
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    /**
     * 子单更新工单用料表
     */
    private void updateBsMnMtrlOfSingleSubMo(DataRow subMo, DataRow singleParam) {
        DataTable bsMnMtrlTable = (DataTable)singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        // With no rows nothing is written.
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }

        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");
            DataRow upateMnMtrlRow = DataRowImpl.create();
            // Every row, main or substitute, has the sub-order dosage added to its own.
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), subMo.getNumeric("dosage")));
            // Only the main material row (mtrl_code equal to main_code) accumulates nn_qty and
            // tn_qty, and substitute rows are reset to zero. With qty 5, a main row at 10 becomes
            // 15 and a substitute at 4 becomes 0.
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            // The _s columns grow on every row, main or substitute: 10 plus qty 5 gives 15.
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            // The key columns org_code, mn_code and seq and every column set above are named here
            // together with the current row. Keep this list in step with the columns set on the
            // update row.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
        }
    }


    /**
     * 子单新增工单用料表
     */
    private void addBsMnMtrlOfSingleSubMo(DataRow params, DataRow subMo, DataRow singleParam) {
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = (DataTable)singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        // The first row matching both codes is taken. cur_mtrl_code and main_code must be
        // non-null, since equals is called on them.
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        // When a matching row exists this method writes nothing; it only inserts.
        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            // The returned value is stored as seq unchanged.
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            // Dosage comes from the sub-order row, not from params.
            insertMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                // A new main row gets qty in all four quantity columns, and a substitute gets 0 in
                // nn_qty and tn_qty but qty in the _s columns. With qty 8, main is 8/8/8/8 and
                // substitute is 0/0/8/8.
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            // Cleared so that mn_code from the seq lookup is not passed to the fl_day lookup.
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            // Sub-order inserts always get not_merge n; only the main-order insert works the value
            // out.
            insertMnMtrlRow.setObject("not_merge", "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        }
    }


    /**
     * 子单新增或更新工单用料表
     */
    private void addOrUpdateBsMnMtrlAndOptsOfSingleSubMo(DataRow params, DataRow subMo, DataRow singleParam) {
        // Combines the insert of addBsMnMtrlOfSingleSubMo with the per-row update of
        // updateBsMnMtrlOfSingleSubMo, applied only to the row matching cur_mtrl_code and
        // main_code.
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = (DataTable)singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            insertMnMtrlRow.setObject("not_merge", "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        } else {
            DataRow upateMnMtrlRow = DataRowImpl.create();
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), subMo.getNumeric("dosage")));
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
        }
    }


    /**
     * 主单新增用料组成
     */
    private void dealMainMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow extParam) {
        DataTable bomMtrlDataTable = (DataTable)extParam.getObject("bom_mtrl_datatable", DataTable.class);

        // Matches rows of this order whose main_code is the adjusted material. params must carry
        // org_code, mo_code and mtrl_code.
        String sql =
                "select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code,\n" +
                        "point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,remark,created_by,created_date,updated_by,updated_date\n" +
                        "from bs_mn_mtrl a\n" +
                        "where a.org_code=:org_code and a.mn_code=:mo_code and a.main_code =:mtrl_code\n";
        // These rows are read once, before any insert below, so rows added by
        // addBsMnMtrlOfSingleMo are not in this table. The update step at the end touches only
        // rows that existed beforehand, and does nothing if there were none.
        DataTable bsMnMtrlTable = masterDaoHelper.select(sql, params);
        DataRow singleParam = DataRowImpl.create();
        singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
        // Every quantity change below uses adj_user_qty.
        singleParam.setNumeric("qty", params.getNumeric("adj_user_qty"));

        if (bomMtrlDataTable.isNotEmpty()) {
            for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
                String curMtrlCode = bomMtrl.getString("mtrl_code");
                String mainCode = bomMtrl.getString("main_code");
                singleParam.setString("cur_mtrl_code", curMtrlCode);
                singleParam.setString("main_code", mainCode);

                // 获取代替件表
                List<DataRowImpl> repMtrlList = (List<DataRowImpl>)bomMtrlDataTable.stream()
                        .filter(e -> !e.getString("mtrl_code").equals(e.get("main_code")))
                        .collect(Collectors.toList());

                singleParam.setObject("rep_mtrl_list", repMtrlList);
                // 新增用料
                addBsMnMtrlOfSingleMo(params, bsMoDb, singleParam);
            }
        } else {
            // Without BOM rows the adjusted material stands as its own main, so one main row is
            // added or found.
            singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
            singleParam.setString("main_code", params.getString("mtrl_code"));
            addBsMnMtrlOfSingleMo(params, bsMoDb, singleParam);
        }
        // 更新用料
        updateBsMnMtrlAndOptsOfSingleMo(params, bsMoDb, extParam, singleParam);
    }

    /**
     * 主单更新工单用料表以及工单用料定位表
     */
    private void updateBsMnMtrlAndOptsOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleParam) {
        DataTable bsMnMtrlTable = (DataTable)singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        // With no rows nothing is written, and the location check below is skipped.
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }

        String sql =
                "select 1 from bs_mo_mtrlloc\n" +
                        "where\n" +
                        "  org_code =:org_code\n" +
                        "  and mo_code =:mo_code\n" +
                        "  and main_code =:mtrl_code\n";
        // 判断定位表是否存在数据
        Boolean dsMtrlLocBool = masterDaoHelper.hasData(sql, params);
        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");

            DataRow upateMnMtrlRow = DataRowImpl.create();
            // When location rows exist for this material, the params dosage is added to the stored
            // one; otherwise it replaces it. With stored 2 and params 3, the result is 5 or 3.
            if (dsMtrlLocBool) {
                upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), params.getNumeric("dosage")));
            } else {
                upateMnMtrlRow.setObject("dosage", params.getNumeric("dosage"));
            }
            // Existing rows are switched to mn_src_type 2, the value new rows get, so this column
            // is also in the list below.
            upateMnMtrlRow.setObject("mn_src_type", 2);
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", curMnMtrlRow.getNumeric("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", curMnMtrlRow.getNumeric("tn_qty"));
            }
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{
                    "org_code",
                    "mn_code",
                    "seq",
                    "nn_qty",
                    "tn_qty",
                    "nn_qty_s",
                    "tn_qty_s",
                    "dosage",
                    "mn_src_type"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);

            // These two entries are overwritten on each pass, so updateMnOptsOfSingleMnMtrl sees
            // only the row being processed.
            singleParam.setObject("update_mn_mtrl_row", upateMnMtrlRow);
            singleParam.setObject("cur_mn_mtrl_row", curMnMtrlRow);
            updateMnOptsOfSingleMnMtrl(params, bsMoDb, extParam, singleParam);
        }
    }

    /**
     * 主单新增工单用料表
     */
    private void addBsMnMtrlOfSingleMo(DataRow params, DataRow bsMoDb, DataRow singleParam) {
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = (DataTable)singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            // Dosage comes from params here, while the sub-order inserts take it from the
            // sub-order.
            insertMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);

            // 新增用料组成时判断not_merge的值
            boolean notMergeFlag = this.nomergeMtrlHasData(p) && bsMoDb.existsAndNotEmpty("mo_grp");
            // 代替件
            boolean repNotMergeFlag = false;
            // One substitute found by nomergeMtrlHasData is enough for not_merge y, with no mo_grp
            // condition, and the search stops at the first one.
            if (singleParam.existsAndNotEmpty("rep_mtrl_list")) {
                List<DataRowImpl> repMtrlList = (List<DataRowImpl>)singleParam.getObject("rep_mtrl_list", List.class);
                for (DataRow repMtrl : repMtrlList) {
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mtrl_code", repMtrl.getString("mtrl_code"));
                    boolean repHasData = this.nomergeMtrlHasData(p);
                    if (repHasData) {
                        repNotMergeFlag = true;
                        break;
                    }
                }
            }

            if (notMergeFlag || repNotMergeFlag) {
                insertMnMtrlRow.setObject("not_merge", "y");
            } else {
                insertMnMtrlRow.setObject("not_merge", "n");
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        }
    }
}
