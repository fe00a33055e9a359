package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {
    /**
     * @Title:updateMoTqtyByWpCmp
     * @Description:维护MO进度的t_qty数量
     * @param moInfo 当前MO信息
     * @param tQty 变更数量
     * @param finalRs 1 增加 / 0 扣减
     */
    private void updateMoTqtyByWpCmp(DataRow moInfo, BigDecimal tQty, Integer finalRs) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));

        String sql = "select org_code, mo_code, seq, t_qty  from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // Only the first row with a null tf_code is updated. If the MO has no such row, nothing is
        // written.
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> bsMoProgDtoList = dataTable.getRows();
            DataRow updateRecord = DataRowImpl.create();
            // The old_ fields carry the row exactly as it was read, including its t_qty before the
            // change.
            updateRecord.setObject("old_org_code", bsMoProgDtoList.get(0).getObject("org_code"));
            updateRecord.setObject("old_mo_code", bsMoProgDtoList.get(0).getObject("mo_code"));
            updateRecord.setObject("old_seq", bsMoProgDtoList.get(0).getObject("seq"));
            updateRecord.setObject("old_t_qty", bsMoProgDtoList.get(0).getObject("t_qty"));

            // Only 1 adds and 0 subtracts. finalRs is unboxed here, so a null value throws. For
            // example, t_qty 10 and tQty 3 give 13 for 1 and 7 for 0.
            if (finalRs == 1) {
                updateRecord.setNumeric("t_qty", NumberUtils.add(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            } else if (finalRs == 0) {
                updateRecord.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateRecord);
        }
    }

    /**
     * @Title:addMesMoLbwpTflbDto
     * @Description:设置工单操作历史
     */
    private DataRow addMesMoLbwpTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb, long seq) {
        // 根据对象属性映射关系设置属性值到对应的字段列
        DataRow mesMoLbwpTflbDataRow = DataRowImpl.create();
        mesMoLbwpTflbDataRow.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoLbwpTflbDataRow.setLong("seq", seq);
        mesMoLbwpTflbDataRow.setString("org_code", wpInfo.getString("org_code"));
        mesMoLbwpTflbDataRow.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoLbwpTflbDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbwpTflbDataRow.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));

        // 新物料标签信息
        mesMoLbwpTflbDataRow.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));

        //栈板编码
        if (targetLb.existsAndNotEmpty("pallet_code")) {
            mesMoLbwpTflbDataRow.setString("pallet_code", targetLb.getString("pallet_code"));
        }

        return mesMoLbwpTflbDataRow;
    }

    /**
     * @Title:addMesMoTflbDto
     * @Description:设置mo操作历史
     */
    private DataRow addMesMoTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb) {
        // 根据对象属性映射关系设置属性值到对应的字段列
        DataRow mesMoTflbDto = DataRowImpl.create();
        mesMoTflbDto.setString("org_code", wpInfo.getString("org_code"));
        mesMoTflbDto.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoTflbDto.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoTflbDto.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoTflbDto.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoTflbDto.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));

        // 新物料标签信息
        mesMoTflbDto.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoTflbDto.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));

        // This builder always sets tf_src_type to 1.
        mesMoTflbDto.setInt("tf_src_type", 1);

        return mesMoTflbDto;
    }

    /**
     * @Title:updatedRelationTableData
     * @Description:更新关联工单数据
     */
    private void updatedRelationTableData(DataRow mesWpContext) {
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class); // 当前报工工单信息
        List<DataRow> tpwpDbList = (List<DataRow>) mesWpContext.getObject("relation_wps", List.class); // 关联工单集合
        for (DataRow bsMoTpwpDataRow : tpwpDbList) {
            DataRow bsMoProgWpDataRow = (DataRow) bsMoTpwpDataRow.getObject("bs_mo_prog_wp", DataRow.class);

            // 非复判工单才更新工单进度
            if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                // 更新关联工单进度
                updateWpProgByLb(mesWpContext, bsMoTpwpDataRow);
                // 若当前工单则进行赋值
                if (wpInfo.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                    // Missing or empty quantities are stored as zero, so later arithmetic never
                    // sees null.
                    wpInfo.setNumeric("cur_smt_subqty", bsMoTpwpDataRow.existsAndNotEmpty("cur_smt_subqty") ? bsMoTpwpDataRow.getNumeric("cur_smt_subqty") : BigDecimal.ZERO);
                    wpInfo.setNumeric("old_wp_tqty", bsMoTpwpDataRow.existsAndNotEmpty("old_wp_tqty") ? bsMoTpwpDataRow.getNumeric("old_wp_tqty") : BigDecimal.ZERO);
                }

            }

            // Only the work order being reported passes its own wu_code. Every related work order
            // is updated with a null work-unit code.
            String wuCode = bsMoProgWpDataRow.getString("wu_code");
            if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                wuCode = null;
            }
            updateOperatingNumber(mesWpContext, bsMoTpwpDataRow, wuCode);
        }

        // MO progress is updated once, after every related work order has been processed, and only
        // for a non-retest work order.
        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            // 更新MO进度
            updateMoProgByLb(mesWpContext, wpInfo);
        }
    }


}
