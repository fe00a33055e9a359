package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {
        DataRow mnMtrlRelationData = getMnMtrlRelationDataRow(params);
        DataRow moMtrllocRelationData = getMoMtrllocRelationData(params);

        //按dosage比例把工单主料的总qty分配到各排位：总qty * 当前dosage / 总dosage
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        //计算排位表单主料数量
        moMtrllocDtList.forEach(row -> {
            //判断是否拆分过了
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "exist");
            // Several rows (one per material or SKU) share one position and main material. Only
            // the first of them allocates, so a position's dosage is counted once.
            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");

                //MO_CODE ~ MAIN_CODE
                //工单主料的总qty
                String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainQty = mnMtrlRelationData.getNumeric(moMainQtyTruthKey);
                //当前排位的dosage
                BigDecimal curDosage = row.getNumeric("dosage");

                //剩余dosage不大于当前dosage时分配剩余qty，否则按比例分配
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                //所有需要的dosage
                BigDecimal mainDosage = moMtrllocRelationData.getNumeric(moMainDosageKey);
                //已分配的qty和dosage
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                // Running totals of qty and dosage already handed out for this order and main
                // material are read from allotRow. Both are taken as zero before the first
                // position.
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                //计算剩余需要的dosage
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                //最后一个排位，分配剩余qty
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    // Proportional share is total qty * this dosage / total dosage. For example,
                    // 100 over three positions with dosage 1 each gives 33.33 for the first
                    // position.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    // In integer mode the share is rounded down, so 100 over three positions gives
                    // 33 and 33, and the last position takes 34. Nothing is lost because the last
                    // position takes whatever is left.
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", getIntegerQtyDown(curAllotQty));
                    }
                }

                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotRow, moMainDosageKey, curDosage);
                //MO_CODE ~DEV_CODE~ SUB_CODE~ POS_CODE~ MAIN_CODE
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                // The position's share is stored in moMtrllocRelationData so the second pass can
                // give it to every row of that position, including the rows skipped above.
                addQtyToRow(moMtrllocRelationData, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"),
                        moMtrllocRelationData.getNumeric(locMainMnQtyKey));
            }
        });
        //赋值所有排位表数据
        moMtrllocDtList.forEach(row -> {
            //MO_CODE ~DEV_CODE~ SUB_CODE~ POS_CODE~ MAIN_CODE
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            // Rows skipped in the first pass take their value from here.
            row.setNumeric("loc_mn_qty", moMtrllocRelationData.getNumeric(locMainMnQtyKey));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - loc_mn_qty:{}",
                    row.getString("mo_code"), row.getString("main_code"), row.getString("pos_code"), row.getNumeric("loc_mn_qty"));
        });
    }

    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
        DataRow mnMtrlRelationData = getMnMtrlRelationDataRow(params);
        //拆分工单的物料
        moMnMtrlDtList.forEach(row -> {
            //MN~MAIN
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelationData.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            //MN~MAIN
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelationData.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            //MN~MAIN - MTRL~SKU
            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("new_tn_qty", mnMtrlRelationData.getNumeric(moMainMtrlSkuQtyKey));
        });
    }

    private List<String> getAllMoData(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy,bs_mo_smt.bom_side from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("left join bs_mo_smt on temp_mo.org_code=bs_mo_smt.org_code and bs_mo_smt.mo_code =temp_mo.mo_code\n");
        query.append("order by bs_mo_sched.pbdate\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        List<String> moList = new ArrayList<>();
        dataTable.forEach(row -> {
            // Orders without a wplan_code get bom_side 0 whatever bom_side holds.
            if (row.notExistsOrIsEmpty("wplan_code")) {
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else {
                bomSideRow.setObject(row.getString("mo_code"), getNumberOrDefaultZero(row, "bom_side"));
            }
            // The list keeps pbdate order and holds each order only once.
            if (!moList.contains(row.getString("mo_code"))) {
                moList.add(row.getString("mo_code"));
            }
        });
        params.setObject("bom_side_row", bomSideRow);
        // The requested order ends up first and exactly once, even when the query did not return
        // it.
        moList.remove(params.getString("mo_code"));
        moList.add(0, params.getString("mo_code"));
        return moList;
    }

    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        //从排位表获取所有工单
        DataTable dataTable = getAllMoMtrllocDtTable(params);
        // Finding no positions for the temporary order set is a business error reported for the
        // requested order.
        if (dataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1207", params.getString("mo_code")));
        }
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            row.setString("mn_code", row.getString("mo_code"));
            // When a material does not use SKU, sku_code is cleared, so all its rows fall under
            // one material and SKU key.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            //确定排位表中对应主料
            if (this.isMain(row)) {
                // A main row with zero or negative dosage is treated as 1. This keeps its position
                // from adding nothing to the total dosage that shares are divided by.
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }
                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        //校验每个排位都定义了主料
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        dataTable.forEach(row -> {
            //存在排位单但未知主料的可能性
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
            // Every row must have a main row at the same order, main material and position,
            // otherwise it has no dosage. One missing main row fails the whole call.
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0588", row.getString("mo_code")
                        , row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code")));
            }
            //标记工单主料下的物料和SKU
            String key = BsUtils.getKey(row,
                    new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            //使用对应主料的dosage
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        // locRow holds position dosages and order, main, material and SKU markers for later steps.
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

    public DataTable getAllMoMtrllocDtTable(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",temp_mo.mo_omtrl_type,temp_mo.phase_code\n");
        query.append("from bs_mo_mtrlloc\n");
        // The left join keeps rows whose material has no bs_mtrl record. Such rows have null
        // is_use_sku and so keep their sku_code.
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");

        return this.masterDaoHelper.select(query.toString(), params);
    }

    public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
        return getOneMtrlCodeRelationAllMnMtrlDataNew(params);
    }
}
