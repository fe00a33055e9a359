/*
 * Supports recording how much material an employee receives against a work-order draw record,
 * working through a shared params DataRow. checkResBy and checkDrawCode validate the receiver and
 * the draw, and checkDrawCode stores the mas_wp_draw row in params for later use. checkGetInfo and
 * checkResQty total the get_qty and t_res_qty of the caller-supplied mas_draw_get_table, and
 * checkResQty also validates the requested res_qty. saveDrawResInfo then runs in one master
 * transaction: it lowers draw_get_qty on mas_wp_draw, updates each selected mas_draw_get row and
 * inserts one mas_draw_res row per selected row. selectGetInfo, diffReasonList and getDiffReason
 * are lookups for open get requests and bs_item reason codes.
 */
package com.renvevex.ims.common.service.mas.drawmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 物料-领料管理-工单物料领用
 */
public class MasDrawResService extends BaseService {

    /**
     * 校验 res_by
     *
     * @param params
     */
    public void checkResBy(DataRow params) {
        // org_code and res_by must be present before the employee lookup runs.
        checkHelper.checkParams(params, new String[]{"org_code", "res_by"}, 3L);
        DataRow empParams = new DataRowImpl();
        empParams.setString("model_code", "bs_emp");
        empParams.setLong("check_type", 2569L);
        empParams.setString("em_code", params.getString("res_by"));
        empParams.setString("org_code", params.getString("org_code"));
        // Looks up the bs_emp row matching res_by and org_code through checkHelper; the returned
        // row supplies the employee name that is copied back into params.
        DataRow empRow = checkHelper.checkData(empParams);

        // 把员工姓名放置进去
        params.setString("res_name", empRow.getString("em_name"));
    }

    /**
     * 校验 draw_code
     *
     * @param params
     */
    public void checkDrawCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code"}, 3L);
        // Looks up the mas_wp_draw row for this org_code and draw_code; its fields are then
        // enriched and copied into params.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("draw_code", params.getString("draw_code"));
        paramsRow.setString("model_code", "mas_wp_draw");
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setLong("check_type", 9L);
        DataRow drawInfo = checkHelper.checkData(paramsRow);
        // Work-position and device names are added only when the draw has the matching code and
        // the lookup returns a row; otherwise the name stays unset.
        if (drawInfo.existsAndNotEmpty("wp_code")) {
            DataRow bsWp = checkHelper.checkData("bs_wp", drawInfo, 0L);
            if (bsWp != null) {
                drawInfo.setString("wp_name", bsWp.getString("wp_name"));
            }
        }
        if (drawInfo.existsAndNotEmpty("dev_code")) {
            DataRow bsDev = checkHelper.checkData("bs_dev", drawInfo, 0L);
            if (bsDev != null) {
                drawInfo.setString("dev_name", bsDev.getString("dev_name"));
            }
        }
        // 将工单物料信息、领料数量、物料数量放入params
        params.setObject("mas_wp_draw_row", drawInfo);
        params.setString("draw_code", drawInfo.getString("draw_code"));
        params.setString("draw_name", drawInfo.getString("draw_name"));
        if (drawInfo.existsAndNotEmpty("wp_code")) {
            params.setString("wp_code", drawInfo.getString("wp_code"));
        }
        if (drawInfo.existsAndNotEmpty("wp_name")) {
            params.setString("wp_name", drawInfo.getString("wp_name"));
        }
        if (drawInfo.existsAndNotEmpty("dev_code")) {
            params.setString("dev_code", drawInfo.getString("dev_code"));
        }
        if (drawInfo.existsAndNotEmpty("dev_name")) {
            params.setString("dev_name", drawInfo.getString("dev_name"));
        }
        // Both quantities are copied even when empty, unlike the optional code and name fields
        // above.
        params.setNumeric("draw_get_qty", drawInfo.getNumeric("draw_get_qty"));
        params.setNumeric("draw_qty", drawInfo.getNumeric("draw_qty"));

        // 判断领料申请是否存在能领用的
        DataRow drawGetResult = selectGetInfo(params);
        DataTable drawGetList = drawGetResult.getObject("mas_draw_get_table", DataTable.class);
        if (drawGetList == null || drawGetList.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0006",
                new Object[]{params.getString("draw_code")}));
        }
    }

    /**
     * 校验领料信息
     *
     * @param params
     */
    public void checkGetInfo(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "res_by"}, 3L);
        // The table comes from the caller, because none of these methods stores it in params; an
        // empty table is rejected.
        DataTable drawGetTable = params.getObject("mas_draw_get_table", DataTable.class);
        if (drawGetTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        params.setInt("select_count", drawGetTable.size());

        // Only positive values are summed, e.g. rows (get_qty 10, t_res_qty 4) and (5, 0) give
        // getQtys 15, tResQtys 4 and default_res_qty 11.
        BigDecimal getQtys = drawGetTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("get_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("get_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal tResQtys = drawGetTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("t_res_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("t_res_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal remainQty = NumberUtils.subtract(getQtys, tResQtys);

        params.setNumeric("default_res_qty", remainQty);
        params.setNumeric("total_get_qty", getQtys);
        params.setNumeric("total_res_qty", tResQtys);
    }

    /**
     * 校验领用数量
     *
     * @param params
     */
    public void checkResQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code", "res_qty"}, 3L);
        // res_qty must also pass checkHelper's numeric check before any quantity comparison.
        checkHelper.checkNumberDataRow(params, "res_qty", 33283L);

        checkHelper.checkParams(params, new String[]{"org_code", "draw_code"}, 3L);
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("draw_code", params.getString("draw_code"));
        paramsRow.setString("model_code", "mas_wp_draw");
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setLong("check_type", 9L);
        // Re-validates that the draw still exists; the returned row is not kept.
        checkHelper.checkData(paramsRow);

        DataTable masDrawGetTable = params.getObject("mas_draw_get_table", DataTable.class);

        // Each selected row's draw_get_id must match an existing mas_draw_get row, otherwise the
        // error names the draw_get_id column and the missing id.
        for (DataRowImpl drawGet : masDrawGetTable.getRows()) {
            String getSql = "select a.*,c.draw_name,c.draw_get_qty,c.draw_qty ,b.em_name get_name\n" +
                    "from mas_draw_get a \n" +
                    "left join bs_emp b on a.get_by = b.em_code and a.org_code = b.org_code \n" +
                    "left join mas_wp_draw c on a.org_code = c.org_code and a.draw_code = c.draw_code \n" +
                    "where a.draw_get_id=:draw_get_id\n";
            DataRow drawGetRow = masterDaoHelper.selectOne(getSql, drawGet);
            if (drawGetRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{messageHelper.getColumn("draw_get_id"), drawGet.getString("draw_get_id")}));
            }
        }

        // Uses the same positive-only summation as checkGetInfo, so both methods report the same
        // remaining quantity.
        BigDecimal getQtys = masDrawGetTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("get_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("get_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal tResQtys = masDrawGetTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("t_res_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("t_res_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal remainQty = NumberUtils.subtract(getQtys, tResQtys);

        // One selected row allows a partial receipt up to the remainder, e.g. remainder 6 accepts
        // 4 but rejects 7. With several rows, res_qty must equal the remainder exactly, because
        // the save closes every row in full.
        if (masDrawGetTable.size() == 1) {
            if (NumberUtils.greater(params.getNumeric("res_qty"), remainQty)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0350", new Object[]{params.getString("res_qty"), remainQty}));
            }
        } else {
            if (!NumberUtils.equal(params.getNumeric("res_qty"), remainQty)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0789", new Object[]{params.getString("res_qty"), remainQty}));
            }
        }
    }

    /**
     * 保存
     *
     * @param params
     */
    @MasterTransactional
    public void saveDrawResInfo(DataRow params) {
        // Also relies on mas_wp_draw_row from checkDrawCode and on mas_draw_get_table, which this
        // check does not cover.
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code","res_by", "res_qty"}, 3L);

        DataRow wpDrawRow = params.getObject("mas_wp_draw_row", DataRow.class);

        // One server timestamp is taken so that every inserted mas_draw_res row gets the same
        // res_date.
        Date curDate = masterDaoHelper.getServerDateTime();
        // for mas_wp_draw update
        DataRow drawParams = DataRowImpl.create();
        // New draw_get_qty is the stored value minus res_qty, e.g. 20 − 4 = 16. It is passed with
        // the current org_code, draw_code and draw_get_qty under old_ keys.
        BigDecimal newDrawGetQty = NumberUtils.subtract(wpDrawRow.getNumeric("draw_get_qty"), params.getNumeric("res_qty"));
        drawParams.setObject("draw_get_qty", newDrawGetQty);
        drawParams.setObject("old_org_code", params.getObject("org_code"));
        drawParams.setObject("old_draw_code", params.getObject("draw_code"));
        drawParams.setObject("old_draw_get_qty", wpDrawRow.getObject("draw_get_qty"));
        masterDaoHelper.updateTable("mas_wp_draw", drawParams);

        // for mas_draw_get update
        DataTable masDrawGetTable = params.getObject("mas_draw_get_table", DataTable.class);
        if (masDrawGetTable.size() == 1) {
            // 单条数据处理
            DataRow drawGetRow = masDrawGetTable.get(0);
            DataRow drawGetData = new DataRowImpl();
            // New t_res_qty is the prior value plus res_qty. With get_qty 10 and t_res_qty 4,
            // res_qty 6 reaches 10 and sets get_stat 3, while res_qty 3 gives 7 and get_stat 2.
            drawGetData.setObject("t_res_qty", NumberUtils.add(params.getNumeric("res_qty"), drawGetRow.getNumeric("t_res_qty")));
            if (NumberUtils.greaterEqual(drawGetData.getNumeric("t_res_qty"), drawGetRow.getNumeric("get_qty"))) {
                drawGetData.setInt("get_stat", 3);
            } else {
                drawGetData.setInt("get_stat", 2);
            }
            // Prior get_stat, t_res_qty and draw_get_id are passed under old_ keys next to the new
            // values.
            drawGetData.setObject("old_get_stat", drawGetRow.getObject("get_stat"));
            drawGetData.setObject("old_t_res_qty", drawGetRow.getObject("t_res_qty"));
            drawGetData.setObject("old_draw_get_id", drawGetRow.getObject("draw_get_id"));
            masterDaoHelper.updateTable("mas_draw_get", drawGetData);

            // for mas_draw_res insert
            DataRow drawResData = new DataRowImpl();
            // The single receipt row records the full res_qty against this request, with an id
            // from uuidHelper.
            drawResData.setObject("draw_res_id", uuidHelper.next());
            drawResData.setObject("draw_get_id", drawGetRow.getObject("draw_get_id"));
            drawResData.setObject("res_by", params.getObject("res_by"));
            drawResData.setObject("res_date", curDate);
            drawResData.setObject("res_qty", params.getObject("res_qty"));
            masterDaoHelper.insertTable("mas_draw_res", drawResData);
        } else {
            // Every row is fully received: t_res_qty becomes get_qty and get_stat becomes 3, which
            // matches checkResQty's requirement that res_qty equal the total remainder.
            for (DataRowImpl drawGetRow : masDrawGetTable.getRows()) {
                DataRow drawGetData = new DataRowImpl();
                drawGetData.setObject("t_res_qty", drawGetRow.getNumeric("get_qty"));
                drawGetData.setInt("get_stat", 3);
                drawGetData.setObject("old_get_stat", drawGetRow.getObject("get_stat"));
                drawGetData.setObject("old_t_res_qty", drawGetRow.getObject("t_res_qty"));
                drawGetData.setObject("old_draw_get_id", drawGetRow.getObject("draw_get_id"));
                masterDaoHelper.updateTable("mas_draw_get", drawGetData);

                // for mas_draw_res insert
                DataRow drawResData = new DataRowImpl();
                drawResData.setObject("draw_res_id", uuidHelper.next());
                drawResData.setObject("draw_get_id", drawGetRow.getObject("draw_get_id"));
                drawResData.setObject("res_by", params.getObject("res_by"));
                drawResData.setObject("res_date", curDate);
                // Received amount is the row's remainder, taken from the caller's table before the
                // update. Rows (10, 4) and (5, 0) insert 6 and 5, totalling the validated res_qty
                // of 11.
                drawResData.setObject("res_qty", NumberUtils.subtract(drawGetRow.getNumeric("get_qty"), drawGetRow.getNumeric("t_res_qty")));
                masterDaoHelper.insertTable("mas_draw_res", drawResData);
            }
        }
    }

    /**
     * 查询领料单
     *
     * @param params
     * @return
     */
    public DataRow selectGetInfo(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code"}, 3L);
        // Left joins keep each get request even when the employee, draw, work position or device
        // row is missing, leaving those name columns null.
        String streamSql =
                "select a.get_by,a.draw_get_id,a.get_qty,a.t_res_qty,a.get_stat,a.get_date,a.draw_code,b.em_name get_name,\n" +
                        "c.draw_name,c.draw_get_qty,c.wp_code,d.wp_name,e.dev_name \n" +
                        "from mas_draw_get a \n" +
                        "left join bs_emp b on a.get_by = b.em_code and a.org_code = b.org_code \n" +
                        "left join mas_wp_draw c on a.org_code = c.org_code and a.draw_code = c.draw_code\n" +
                        "left join bs_wp d on c.wp_code  = d.wp_code  and c.org_code = d.org_code\n" +
                        "left join bs_dev e on c.org_code =e.org_code and c.dev_code =e.dev_code \n" +
                        "where a.org_code=:org_code and a.draw_code =:draw_code and a.get_stat in (1,2)\n";

        DataTable dataTable = masterDaoHelper.select(streamSql, params);

        DataRow result = DataRowImpl.create();
        // The rows are wrapped under mas_draw_get_table, the key that checkDrawCode reads from the
        // result.
        result.setObject("mas_draw_get_table", dataTable);
        return result;
    }

    /**
     * 差异原因列表
     *
     * @param params
     * @return
     */
    public DataTable diffReasonList(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        // Lists the item_code and item_value pairs of type 6 bs_item entries for the organisation.
        String sql = "select item_code,item_value from bs_item where item_type = 6 and org_code=:org_code";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 差异原因
     *
     * @param params
     * @return
     */
    public DataRow getDiffReason(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "diff_reason"}, 3L);
        // diff_reason is checked as an item_code of bs_item in the given organisation, and
        // checkHelper's returned row is passed to the caller unchanged.
        DataRow empParams = new DataRowImpl();
        empParams.setString("model_code", "bs_item");
        empParams.setLong("check_type", 9L);
        empParams.setString("item_code", params.getString("diff_reason"));
        empParams.setString("org_code", params.getString("org_code"));
        DataRow empRow = checkHelper.checkData(empParams);

        return empRow;
    }
}
