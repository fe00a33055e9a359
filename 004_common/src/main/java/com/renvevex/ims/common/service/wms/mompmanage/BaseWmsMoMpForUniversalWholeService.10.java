package com.renvevex.ims.common.service.wms.mompmanage;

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

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

  private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

  /**
   * 整单重新计算全部排位表数量数据不进行删除
   */
  private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {

    // This is filled by getAllMoDataAndStdCy, which must run before this method.
    DataRow stdCyRow = (DataRow) params.getObject("std_cy_row", DataRow.class);
    DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
    DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);

    DataRow allotRow = CaseSensitiveDataRowImpl.create();
    DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();

    // 计算工序主料需求量(MOWPMN重新计算)
    moMtrllocDtList.forEach(row -> {

      String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
      String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});

      String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");

      //计算工位设备个数及总标准产能
      if (allotRow.notExists(locMainWpMnExistsKey)) {

        allotRow.setString(locMainWpMnExistsKey, "y");
        String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
        addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//工位主料数
        String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
        addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));//工位总标准产能

      }
      // The process demand is computed once per order, process and main material. Rows that repeat
      // this key are skipped.
      if (allotRow.notExists(locMainMnExistsKey)) {
        allotRow.setString(locMainMnExistsKey, "y");

        String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"});
        BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);//真实的工单主料需求量
        BigDecimal curDosage = row.getNumeric("dosage");//当前行用量
        String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
        BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);//主料总用量
        //主料已经分配数量（主料分配数量，主料已经分配用量）
        String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});//已分配主料数量
        BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
        BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);//已分配主料用量
        BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);

        BigDecimal thisMoWpMnQty = BigDecimal.ZERO;//工单工序主料需求量
        // When the dosage still unallocated is no more than this row's dosage, this row takes the
        // last share and gets the remainder, so the shares add up to the material demand exactly.
        // For example, demand 10 over dosages 1, 1, 1 with integer mode gives 3, 3, then 10-6=4.
        if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
          thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
          logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", thisMoWpMnQty, moMainQty, allotMoMainMnQty);
        } else {
          // This is a proportional share by dosage. It is rounded down to an integer only when the
          // main material is calculated in whole units.
          BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
          thisMoWpMnQty = curAllotQty;
          logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", curAllotQty, moMainQty, curDosage, mainDosage);

          if (isIntegerCalcByMain(params, row.getString("main_code"))) {
            thisMoWpMnQty = getIntegerQtyDown(curAllotQty);
          }
        }
        logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty);

        wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
        addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
        addQtyToRow(allotRow, moMainDosageKey, curDosage);
      }

    });

    // 计算工位主料需求量
    DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
    moMtrllocDtList.forEach(row -> {

      String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
      if (allotWuRow.notExists(locMainMnExistsKey)) {

        allotWuRow.setString(locMainMnExistsKey, "y");
        String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});//工序主料需求量
        BigDecimal wpMnQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowKey);//工序主料需求量
        String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
        // A missing count or capacity total defaults to one.
        BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//工位个数
        String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
        BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE); //工序产能
        BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);        //工位产能
        //已分配数量
        BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);//工位已分配主料
        BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);//工位已分配工位个数

        BigDecimal curAllotQty = BigDecimal.ZERO;//当前工位需求量
        // The last work unit of the process gets whatever is left, so the floored shares still add
        // up to the process demand. For example, demand 10 with capacities 2 and 3 (total 5) gives
        // 10*2/5=4 to the first unit, then 10-4=6 to the last.
        if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
          curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
          logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
        } else {
          curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
          logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);

          if (isIntegerCalcByMain(params, row.getString("main_code"))) {
            curAllotQty = getIntegerQtyDown(curAllotQty);
          }
        }
        // Only the first row of each work unit is set here. Duplicate rows get the value in the
        // pass below.
        row.setNumeric("loc_mn_qty", curAllotQty);
        String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
        // This adds onto any value already under the location key. The third pass then copies the
        // total to every row.
        addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));

        logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
        //累计已分配工位个数及已分配需求
        addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
        addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
      }
    });

    //给所有排位表对应的数量赋值
    moMtrllocDtList.forEach(row -> {
      String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
      row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
      logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"));
    });

  }


  /**
   * 将主料关系数据中的主料总用量和需求量赋值到主料明细行
   */
  private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
    DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
    moMnMtrlDtList.forEach(row -> {
      String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
      BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);//主料总用量
      row.setNumeric("dosage", mainDosage);//主料用量
      String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
      BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);//真实的工单主料需求量
      row.setNumeric("new_tn_qty_s", moMainTnQtys);//主料真实需求量
      String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
      row.setNumeric("new_tn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));//对应物料sku排位总数
    });

  }

  /***
   * 获取所有工单具体信息
   */
  private List<String> getAllMoDataAndStdCy(DataRow params) {
    //获取工单列表（当前工单作为第一个工单）
    StringBuilder query = new StringBuilder();
    addTempQuerySql(params, query);
    query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
    query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
    query.append("order by bs_mo_sched.pbdate\n");

    DataTable dataTable = masterDaoHelper.select(query.toString(), params);

    DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
    DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
    List<String> moList = new ArrayList<>();
    // The order-level capacity is keyed by order code alone. Capacities per process and work unit
    // use a composite key, and only non-empty values are stored.
    dataTable.forEach(row -> {
      stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));//工单产能
      bomSideRow.setObject(row.getString("mo_code"), 0);
      if (!moList.contains(row.getString("mo_code"))) {
        moList.add(row.getString("mo_code"));
      }
    });

    params.setObject("bom_side_row", bomSideRow);
    // The current order is moved to the front. The list holds each code once, so remove drops at
    // most one entry. The code is added even if the query did not return it.
    moList.remove(params.getString("mo_code"));
    moList.add(0, params.getString("mo_code"));
    //获取工单对应工序工位的标准产能
    query = new StringBuilder();
    addTempQuerySql(params, query);

    query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
    query.append("from bs_mo_sched_wp a \n");
    query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
    query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
    query.append("where a.is_cancel='n'\n");
    DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
    wuDataTable.forEach(row -> {
      String key = getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});

      if (row.existsAndNotEmpty("std_cy")) {
        stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
      }
    });
    params.setObject("std_cy_row", stdCyRow);
    return moList;
  }

  /***
   * 获取所有工单排位表信息
   */
  private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
    DataTable dataTable = getAllMoMtrllocDtTable(params);

    // An order with no location rows is rejected.
    if (dataTable.isEmpty()) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", new Object[]{params.getString("mo_code")}));
    }
    DataRow locRow = CaseSensitiveDataRowImpl.create();
    dataTable.forEach(row -> {
      // A blank work unit becomes "-" so the composite keys stay stable.
      if (row.notExistsOrIsEmpty("wu_code")) {
        row.setString("wu_code", "-");
      }
      // mn_code mirrors mo_code so that lookups keyed by mn_code find these rows.
      row.setString("mn_code", row.getString("mo_code"));
      if ("n".equals(row.getString("is_use_sku"))) {
        // When a material does not use SKUs, the SKU is cleared so it does not split keys.
        row.setNull("sku_code");
      }
      if (isMain(row)) {
        // A non-positive main dosage becomes one, so dosage totals used as divisors stay positive.
        if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
          row.setNumeric("dosage", BigDecimal.ONE);
        }
        String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});

        locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
      }
    });

    // The first loop must record every main row before this one. Any row whose order, main
    // material, device, process and work unit has no main row is rejected.
    List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
    dataTable.forEach(row -> {
      String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
      if (locRow.notExists(dosageMoMainKey)) {
        logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1281", new Object[]{row.getString("mo_code"), row.getString("wp_code")}));
      }

      String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
      locRow.setString(key, "y");
      //默认设置为对应主料的排位表用量
      row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
      moMtrllocDtList.add(row);
    });

    params.setObject("loc_row", locRow);

    return moMtrllocDtList;
  }

  public DataTable getAllMoMtrllocDtTable(DataRow params) {
    StringBuilder query = new StringBuilder();
    addTempQuerySql(params, query);
    // These are the distinct active work units per order and process.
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
    // Each location row is repeated once for every work unit of its process. Rows without a work
    // unit get a null wu_code.
    query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");


    return masterDaoHelper.select(query.toString(), params);
  }

  public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
    return getOneMtrlCodeRelationAllMnMtrlDataNew(params);
  }

}
