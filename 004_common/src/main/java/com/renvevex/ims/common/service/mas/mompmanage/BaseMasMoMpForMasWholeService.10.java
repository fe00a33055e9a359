package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

    /**
     * Splits each main material's order quantity in three passes: first across processes by
     * dosage, then across the work units of each process by capacity, then onto every location
     * row. A rounded-down share never takes the remainder; the last share does, so the parts add
     * back up to the whole.
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {
        DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params);
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        // Rows repeat once per work unit and once per material, so each quantity is counted only
        // on its first row per key.
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
            String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
            String locMainWpMnExistsKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            // Counts the work units of a process once each and sums their capacity, which gives
            // the divisor for the second pass.
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
            }

            // One share per order, process and main material. allotRow keeps running totals of
            // quantity and dosage already handed out under the order-and-main keys.
            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");
                String moMainQtyTruthKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                String moMainQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotRow,moMainQtyKey);
                BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotRow,moMainDosageKey);
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                BigDecimal thisMoWpMnQty = BigDecimal.ZERO;
                // When the undistributed dosage is no more than this row's dosage, the row takes
                // all of the remaining quantity. Example: quantity 100, total dosage 3, three
                // processes of dosage 1 with integer rounding. Shares are 33, 33, then 100-66=34.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
                    logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", new Object[]{thisMoWpMnQty, moMainQty, allotMoMainMnQty});
                } else {
                    // Proportional share, quantity*dosage/total dosage. It is rounded down only
                    // when the main material is calculated in integers.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    thisMoWpMnQty = curAllotQty;
                    logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", new Object[]{curAllotQty, moMainQty, curDosage, mainDosage});
                    if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }

                logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}", new Object[]{row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty});
                wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
                this.addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
                this.addQtyToRow(allotRow, moMainDosageKey, curDosage);
            }
        });
        // Second pass: splits each process quantity across its work units by capacity.
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                allotWuRow.setString(locMainMnExistsKey, "y");
                String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = this.getNumberOrDefaultZero(wpMnQtyRow,wpMnQtyRowKey);
                String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow);
                BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow,wpMnQtyRowKey);
                BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow,wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty = BigDecimal.ZERO;
                // The last work unit of the process takes the remainder. Example: quantity 34 and
                // capacities 1 and 2 give 34*1/3 -> 11, then 34-11=23.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", new Object[]{curAllotQty, wpMnQty, allotWuCodeMnQty});
                } else {
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", new Object[]{curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy});
                    if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
                        curAllotQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }

                row.setNumeric("loc_mn_qty", curAllotQty);
                String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                // Adds to any value already under this location key instead of replacing it.
                this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", new Object[]{row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey)});
                this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }

        });
        // Third pass: the second pass wrote loc_mn_qty only on the first row of each location.
        // This copies the total onto every row, including the other materials at the same
        // location.
        moMtrllocDtList.forEach(row -> {
            String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", new Object[]{row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty")});
        });
    }

    /**
     * Copies dosage, the main-material total and the per-material, per-SKU quantity from the
     * relation data onto each row. Keys use mn_code, which getAllMoMtrllocDt sets equal to
     * mo_code.
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        moMnMtrlDtList.forEach(row -> {
            String moMainDosageKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);

            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("new_tn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
        });
    }

    /**
     * Fills std_cy_row and bom_side_row in params and returns the order codes sorted by plan date.
     */
    private List<String> getAllMoDataAndStdCy(DataRow params){
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("order by bs_mo_sched.pbdate\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        List<String> moList = new ArrayList<>();
        dataTable.forEach(row -> {
            // Order-level capacity is keyed by mo_code alone. Work-unit capacity is added later
            // under order, process and work-unit keys, so the two levels sit side by side in one
            // row.
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));
            bomSideRow.setObject(row.getString("mo_code"),0);
            if(!moList.contains(row.getString("mo_code"))){
                moList.add(row.getString("mo_code"));
            }
        });
        params.setObject("bom_side_row", bomSideRow);

        //将当前工单放到最前面
        moList.remove(params.getString("mo_code"));
        moList.add(0,params.getString("mo_code"));

        query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
        query.append("from bs_mo_sched_wp a \n");
        query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("where a.is_cancel='n'\n");
        DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
        wuDataTable.forEach(row -> {
            String key = this.getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});
            // An empty capacity leaves no work-unit entry for this key.
            if (row.existsAndNotEmpty("std_cy")) {
                stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
            }
        });
        params.setObject("std_cy_row", stdCyRow);

        return moList;
    }

    /**
     * 获取工单所有排位表数据
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        DataTable dataTable = this.getAllMoMtrllocDtTable(params);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", new Object[]{params.getString("mo_code")}));
        }

        // locRow maps each main-material location to its dosage. It is also handed on in params as
        // loc_row.
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // A placeholder lets rows without a work unit still form location keys.
            if (row.notExistsOrIsEmpty("wu_code")) {
                row.setString("wu_code", "-");
            }

            row.setString("mn_code", row.getString("mo_code"));

            // For materials without SKU tracking, clearing the SKU makes their keys ignore it.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            if (this.isMain(row)) {
                // A main dosage of zero or less is treated as 1.
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }

                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        // This runs as a second pass because a main row may come after the component rows that
        // depend on it. Every row must have a main row at the same order, main material, device,
        // process and work unit, or the load fails. Each row then takes over that main row's
        // dosage.
        dataTable.forEach(row -> {
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1281", new Object[]{row.getString("mo_code"), row.getString("wp_code")}));
            }

            // Material and SKU markers share locRow with the dosage entries under keys of a
            // different shape.
            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

    public DataTable getAllMoMtrllocDtTable(DataRow params){
        StringBuilder query = new StringBuilder();

        this.addTempQuerySql(params, query);

        // Active (non-cancelled) work units of each order process, with duplicates removed.
        query.append(",tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");

        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",temp_mo.mo_omtrl_type,temp_mo.phase_code\n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // A left join, so a location whose process has no active work unit still comes back, with
        // a null wu_code. A process with several work units returns each location row once per
        // unit.
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
        return this.getOneMtrlCodeRelationAllMnMtrlDataNew(params);
    }

}
