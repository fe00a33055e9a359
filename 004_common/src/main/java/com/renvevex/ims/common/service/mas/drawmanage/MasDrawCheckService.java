/*
 * Validates a drawing check against a work order and stores it. checkMo and checkWpCode vet the
 * order and the optional process. checkDrawCode vets the drawing against that order. It writes
 * draw_wp_code, draw_wp_name, draw_name and mo_tpwp_id back into params, and saveDrawCheckInfo
 * reads them from there, so the check must run first on the same row. selectMoByLbCode turns a
 * scanned label into the work order it was most recently bound to, and checks that order against
 * the page's wc_code and pl_code.
 */
package com.renvevex.ims.common.service.mas.drawmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mas选图检查服务
 */
public class MasDrawCheckService extends BaseService {
    @Autowired
    protected AttHelper attHelper;
    /**
     * 检查工单信息是否合法
     */
    public void checkMo(DataRow params) {
        // 必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // A fresh row is built, so params is not changed by this check.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("mo_code", params.getString("mo_code"));
        // 模型
        paramsRow.setString("model_code", "bs_mo");
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));// 不允许4 结案
        // 数据检查规则
        paramsRow.setLong("check_type", 6209L);
        // 检查数据
        checkHelper.checkData(paramsRow);
    }

    /**
     * 检查工序信息是否合法
     */
    public void checkWpCode(DataRow params) {
        // 必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // The process is optional; with no wp_code nothing is checked and wp_name is left as it
        // was.
        if (params.existsAndNotEmpty("wp_code")) {
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("wp_code", params.getString("wp_code"));
            // 模型
            paramsRow.setString("model_code", "bs_wp");
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("mo_code", params.getString("mo_code"));
            // 数据检查规则
            paramsRow.setLong("check_type", 1073741833L);
            // 检查数据
            DataRow wpInfo = checkHelper.checkData(paramsRow);
            // The matched process name is written back into the caller's row for display.
            params.setString("wp_name", wpInfo.getString("wp_name"));
        }
    }

    /**
     * 检查选图的合法性
     */
    public void checkDrawCode(DataRow params) {
        // 必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "draw_code", "mo_code"}, 3L);
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("draw_code", params.getString("draw_code"));
        // 模型
        paramsRow.setString("model_code", "mas_wp_draw");
        paramsRow.setString("org_code", params.getString("org_code"));
        // 数据检查规则
        paramsRow.setLong("check_type", 9L);
        // 检查数据
        DataRow drawInfo = checkHelper.checkData(paramsRow);
        // The process lookup uses flag 1 and its result is read without a null check, while the
        // device lookup below uses flag 0 and guards against null.
        if (drawInfo.existsAndNotEmpty("wp_code")) {
            DataRow bsWp = checkHelper.checkData("bs_wp", drawInfo, 1L);
            drawInfo.setString("wp_name", bsWp.getString("wp_name"));
        }
        if (drawInfo.existsAndNotEmpty("dev_code")) {
            DataRow bsDev = checkHelper.checkData("bs_dev", drawInfo, 0L);
            if (bsDev != null) {
                drawInfo.setString("dev_name", bsDev.getString("dev_name"));
            }
        }
        // 设置值
        params.setString("draw_wp_code",
                drawInfo.existsAndNotEmpty("wp_code") ? drawInfo.getString("wp_code") : null);
        params.setString("draw_wp_name",
                drawInfo.existsAndNotEmpty("wp_name") ? drawInfo.getString("wp_name") : null);
        params.setString("draw_name", drawInfo.getString("draw_name"));

        // An absent page wp_code becomes "" and is compared with the drawing's wp_code. For
        // example, page "W10" against drawing "W20" raises mas.msg.0107.
        String wpCode = "";
        if (params.existsAndNotEmpty("wp_code")) {
            wpCode = params.getString("wp_code");
        }
        if (!wpCode.equals(drawInfo.getString("wp_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0107", wpCode, drawInfo.getString("draw_code"),
                    drawInfo.getString("wp_code")));
        }

        // A drawing may be checked only once per work order: any existing mas_draw_check row for
        // the same org, order and drawing is rejected.
        String checkSql = "select 1 from mas_draw_check b\n" +
                "where b.mo_code =:mo_code and b.draw_code =:draw_code and \n" +
                " b.org_code =:org_code\n";
        if (masterDaoHelper.hasData(checkSql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0013", params.getString("draw_code"), params.getString("mo_code")));
        }

        // 校验产品,产品属性,BOM版本是否一致
        checkSql = "select 1 from mas_wp_draw_prod h\n" +
                "join bs_mo m on h.prod_code =m.prod_code and h.tp_code =m.tp_code and h.org_code =m.org_code\n" +
                "where h.org_code=:org_code and m.mo_code =:mo_code and h.draw_code=:draw_code and (h.bom_ver is null or h.bom_ver = m.bom_ver)";
        // The drawing must list the order's product and tp_code. A null bom_ver on the drawing
        // side accepts any BOM version of the order; otherwise the versions must be equal.
        if (!masterDaoHelper.hasData(checkSql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0926", params.getString("draw_code"), params.getString("mo_code")));
        }

        //校验选图中工序是否存在
        params.setString("mo_tpwp_id", null);
        // The id is cleared first, so a drawing without a process saves a null mo_tpwp_id.
        // Otherwise the order's routing must contain the drawing's process.
        if (params.existsAndNotEmpty("draw_wp_code")) {
            String tpwpSql = "select mo_tpwp_id from bs_mo_tpwp \n" +
                    " where mo_code =:mo_code and wp_code =:draw_wp_code and org_code =:org_code ";

            DataRow tpwp = masterDaoHelper.selectOne(tpwpSql, params);
            if (tpwp == null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0014", params.getString("draw_code"), params.getString("mo_code")));
            }
            params.setString("mo_tpwp_id", tpwp.getString("mo_tpwp_id"));
        }
    }

    /**
     * Reads draw_wp_code and mo_tpwp_id as left by checkDrawCode; the caller must pass the same
     * params row after that check.
     */
    @MasterTransactional
    public void saveDrawCheckInfo(DataRow params) {
        //必须参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "draw_code"}, 3L);

        // Each check gets a new uuid key, so calling this twice inserts two rows.
        String uuid = uuidHelper.next();
        DataRow drawStream = new DataRowImpl();
        drawStream.setObject("draw_check_id", uuid);
        drawStream.setObject("org_code",params.getObject("org_code"));
        drawStream.setObject("mo_code",params.getObject("mo_code"));
        drawStream.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
        // The process stored is the drawing's own process, not the wp_code typed on the page.
        drawStream.setObject("wp_code",params.getObject("draw_wp_code"));
        drawStream.setObject("draw_code",params.getObject("draw_code"));
        masterDaoHelper.insertTable("mas_draw_check",drawStream);
    }

    /**
     * 通过条码查询工单信息
     */
    public DataRow selectMoByLbCode(DataRow params) {
        //必要参数检查
        checkHelper.checkParams(params, new String[] {"org_code", "scan_lb_code_find_mo_code"}, 3L);
        // 通过SQL转换为mo_code
        String drawCodeSql = "select a.org_code,a.mo_code,a.lb_code from mes_mo_lb a \n" +
                "where a.org_code=:org_code  and a.lb_code =:lb_code\n" +
                "and a.created_date = (\n" +
                "select max(created_date)\n" +
                "from mes_mo_lb where org_code=a.org_code  and lb_code =a.lb_code)";

        // The subquery keeps only the rows with the latest created_date for the label, so a
        // relabelled item resolves to its newest order. If several rows share that date, only the
        // first is used below.
        DataTable lbTable = masterDaoHelper.select(drawCodeSql, params);
        if (lbTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn(
                    "lb_code"), params.getString("lb_code"), params.getString("org_code")));
        }

        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "bs_mo_mas");// 模型编码
        wpParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));// 不允许4 结案
        wpParams.setLong("check_type", 1601L);
        // The work order comes from the label row, not from the caller; status 4 is excluded by
        // the check.
        wpParams.setString("mo_code", lbTable.get(0).getString("mo_code"));
        wpParams.setString("org_code", params.getString("org_code"));

        DataRow moInfo = checkHelper.checkData(wpParams);

        /* ----------------------条码必须为页面车位工单---------------------------- */
        if (params.existsAndNotEmpty("wc_code")) {
            // When the page gives a station, the order's wc_code must match it, and the message
            // shows the order's own value.
            if (!moInfo.getString("wc_code").equals(params.getString("wc_code"))) {
                String keyColumnName = messageHelper.getColumn("mo_code");
                String plCodeColumnName = messageHelper.getColumn("wc_code");
                String message =
                        messageHelper.getAsFormat("common.column.stat.not.opt", keyColumnName, moInfo.getString("mo_code"), plCodeColumnName,
                                moInfo.getString("wc_code"));
                throw new BusinessException(message);
            }
        }
        // The same rule applies to pl_code, with the same message key.
        if (params.existsAndNotEmpty("pl_code")) {
            if (!moInfo.getString("pl_code").equals(params.getString("pl_code"))) {
                String keyColumnName = messageHelper.getColumn("mo_code");
                String plCodeColumnName = messageHelper.getColumn("pl_code");
                String message =
                        messageHelper.getAsFormat("common.column.stat.not.opt", keyColumnName, moInfo.getString("mo_code"), plCodeColumnName,
                                moInfo.getString("pl_code"));
                throw new BusinessException(message);
            }
        }
        // Returns the label row (org_code, mo_code, lb_code), not the order row used for the
        // checks.
        return lbTable.get(0);
    }
}
