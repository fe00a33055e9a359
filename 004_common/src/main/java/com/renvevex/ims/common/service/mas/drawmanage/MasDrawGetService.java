/*
 * Backs a drawing pickup flow: a worker takes copies of a drawing, limited by the copies left.
 * checkGetBy and checkDrawCode fill params with the employee name and the drawing's details,
 * including draw_qty and draw_get_qty. checkGetQty and saveDrawGetInfo then compute with those
 * quantities, so the checks must run first on the same params row. The save raises the drawing's
 * issued count and logs one mas_draw_get row per pickup.
 */
package com.renvevex.ims.common.service.mas.drawmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

public class MasDrawGetService extends BaseService {

    /**
     * get_by must name a known employee, and the employee's em_name is copied back for display.
     */
    public void checkGetBy(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "get_by"}, 3L);
        DataRow empParams = new DataRowImpl();
        empParams.setString("model_code", "bs_emp");
        empParams.setLong("check_type", 2569L);
        empParams.setString("em_code", params.getString("get_by"));
        empParams.setString("org_code", params.getString("org_code"));
        DataRow empInfo = checkHelper.checkData(empParams);
        params.setString("em_name", empInfo.getString("em_name"));
    }

    /**
     * Unlike the check service, a missing process row is tolerated here: flag 0 with a null guard
     * leaves wp_name unset.
     */
    public void checkDrawCode(DataRow params) {
        // 必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code"}, 3L);
        // 检查是否可以领图
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("draw_code", params.getString("draw_code"));
        // 模型
        paramsRow.setString("model_code", "mas_wp_draw");
        paramsRow.setString("org_code", params.getString("org_code"));
        // 数据检查规则

        paramsRow.setLong("check_type", 9L);

        // 检查数据
        DataRow drawInfo = checkHelper.checkData(paramsRow);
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

        // Rejects a drawing whose copies are all issued. For example, draw_qty 5 with draw_get_qty
        // 5 fails, and so does draw_get_qty 6.
        if (NumberUtils.lessEqual(drawInfo.getNumeric("draw_qty"), drawInfo.getNumeric("draw_get_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0923", params.getString("draw_code"),
                    drawInfo.getNumeric("draw_qty"), drawInfo.getNumeric("draw_get_qty")));
        }

        // 设置值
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

        // Both quantities are copied into params because checkGetQty and saveDrawGetInfo read them
        // from there rather than querying again.
        params.setNumeric("draw_get_qty", drawInfo.getNumeric("draw_get_qty"));
        params.setNumeric("draw_qty", drawInfo.getNumeric("draw_qty"));
    }

    /**
     * get_qty is checked with number rule 33280. Then the remaining quantity is computed: draw_qty
     * 5 minus draw_get_qty 3 leaves 2, so get_qty 3 fails with mas.msg.0924 and get_qty 2 passes.
     */
    public void checkGetQty(DataRow params) {
        // 必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code", "get_qty"}, 3L);

        checkHelper.checkNumberDataRow(params, "get_qty", 33280L);

        // 检查数量是否可用
        BigDecimal subQty = NumberUtils.subtract(params.getNumeric("draw_qty"), params.getNumeric("draw_get_qty"));

        if (NumberUtils.less(subQty, params.getNumeric("get_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0924", params.getString("get_qty"), subQty));
        }
    }

    @MasterTransactional
    public void saveDrawGetInfo(DataRow params) {
        //必须参数检查
        checkHelper.checkParams(params,new String[]{"org_code","draw_code","get_qty","get_by"},3L);
        Date curDate = masterDaoHelper.getServerDateTime();

        DataRow drawParams = DataRowImpl.create();
        // The new total is the count read during checkDrawCode plus this pickup, for example 3 + 2
        // = 5. That read count is also passed as old_draw_get_qty, next to the drawing and org
        // keys.
        BigDecimal newDrawGetQty = NumberUtils.add(params.getNumeric("draw_get_qty"), params.getNumeric("get_qty"));
        drawParams.setObject("draw_get_qty", newDrawGetQty);
        drawParams.setObject("old_draw_code", params.getObject("draw_code"));
        drawParams.setObject("old_org_code", params.getObject("org_code"));
        drawParams.setObject("old_draw_get_qty", params.getObject("draw_get_qty"));
        masterDaoHelper.updateTable("mas_wp_draw", drawParams);

        String uuid = uuidHelper.next();
        DataRow drawGet = new DataRowImpl();
        drawGet.setObject("draw_get_id", uuid);
        drawGet.setObject("org_code", params.getObject("org_code"));
        drawGet.setObject("draw_code", params.getObject("draw_code"));
        drawGet.setObject("get_qty", params.getObject("get_qty"));
        // Each pickup is logged with a new uuid, get_stat 1, t_res_qty zero and the database
        // server's time rather than the application clock.
        drawGet.setObject("t_res_qty", BigDecimal.ZERO);
        drawGet.setObject("get_stat", 1);
        drawGet.setObject("get_by", params.getObject("get_by"));
        drawGet.setObject("get_date", curDate);
        masterDaoHelper.insertTable("mas_draw_get", drawGet);
    }
}
