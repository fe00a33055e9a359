/*
 * Validates a work crew (a bs_wc row keyed by org_code and wc_code) against a production order and
 * a product. getSql loads the row with product, department, organization and creator/updater
 * names. check returns at once when there is no row, then runs the order checks first. Bit 8192
 * requires the crew to serve a scheduled step of the order, and bit 4096 a progress step; each
 * goes through a private helper that builds an EXISTS query. Bits 512, 1024 and 2048 then compare
 * the crew's product with the one in params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWcCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_wc";
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select bs_wc.*,\n");
        sql.append("bs_pt.pt_name ,ims_dept.dept_name,\n");
        sql.append("ims_org.org_name,\n");
        sql.append("vi_created_name.created_name,\n");
        sql.append("vi_updated_name.updated_name\n");
        sql.append("from bs_wc\n");
        sql.append("left join ims_org on bs_wc.org_code = ims_org.org_code\n");
        sql.append("left join vi_created_name on bs_wc.created_by=vi_created_name.user_code\n");
        sql.append("left join vi_updated_name on bs_wc.updated_by=vi_updated_name.user_code\n");
        sql.append("left join bs_pt on bs_wc.pt_code =bs_pt.pt_code and bs_pt.org_code =bs_wc.org_code \n");
        sql.append("left join ims_dept on ims_dept.dept_code = bs_wc.dept_code and ims_dept.org_code =bs_wc.org_code\n");
        sql.append("where bs_wc.org_code=:org_code and bs_wc.wc_code=:wc_code\n");
        return sql.toString();
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        //校验类型
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // 检查dataRow是否为空
        if (dataRow == null) {
            // With no row, none of the bit checks run, not even those that query only params.
            return;
        }

        //校验作业班组是否在生产工单上有效
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            // Both order checks take org_code, mo_code and wc_code from params, not from the
            // loaded row.
            checkWcSchedWp(params, dataRow);
        }
        // 校验作业班组是否在工单工序上有效
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            checkWcProgWp(params, dataRow);
        }

        // 校验产品编码是否和params中的产品一样
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // The comparison runs only when params has a non-empty product. The row's value is
            // compared as it is.
            if (params.existsAndNotEmpty("pt_code")) {
                if (!dataRow.getString("pt_code").equals(params.getString("pt_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2753", new Object[]
                            {dataRow.getString("wc_code"), params.getString("pt_code")}));
                }
            }
        }

        // 校验工单产品与作业班组产品是否一致
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // All three conditions must hold: both products present and different. mo_code then
            // decides whether this fails.
            if (params.existsAndNotEmpty("pt_code") && dataRow.existsAndNotEmpty("pt_code")
                    && !dataRow.getString("pt_code").equals(params.getString("pt_code"))) {
                // 有工单时才报错
                if (params.existsAndNotEmpty("mo_code")) {
                    // Message 2037 names the order, its product, the crew and the crew's product.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2037", new Object[]
                            {params.getString("mo_code"), params.getString("pt_code"), dataRow.getString("wc_code"),
                                    dataRow.getString("pt_code")}));
                }
            }
        }

        // This is the same comparison as bit 1024 but without the order requirement, and it
        // reports bit 512's 2753 message. For example, params 'P1' against row 'P2' fails here
        // with or without mo_code.
        if (CoreUtils.bitIsSet(checkType, 0x0800)) {
            boolean judge = params.existsAndNotEmpty("pt_code") && dataRow.existsAndNotEmpty("pt_code") &&
                    !dataRow.getString("pt_code").equals(params.getString("pt_code"));
            if (judge) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2753", new Object[]
                        {dataRow.getString("wc_code"), params.getString("pt_code")}));
            }
        }
    }

    /**
     * Passes only when a valid crew with this code exists and a non-cancelled scheduled step of
     * the order resolves, through its bs_wu_mas row, to that same crew. Otherwise it throws
     * mas.msg.2133 with the wc_code column label and value.
     */
    private void checkWcSchedWp(DataRow params, DataRow dataRow) {
        // 没有工单时不校验
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }

        DataRow t = new DataRowImpl();
        // Copies just these three keys into a fresh row. wp_code joins them only when its filter
        // is added below.
        t.addAll(params, new String[]{"org_code", "mo_code", "wc_code"});
        // 作业班组需要为工单排产工序对应的作业班组
        String sql = "select 1 from bs_wc wc \n" +
                "where  wc.org_code =:org_code \n" +
                "and wc.is_valid ='y'\n" +
                "and exists (select 1\n" +
                "from  bs_mo_sched_wp bm \n" +
                "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                "join bs_wu_mas wm on wm.wu_code =bm.wu_code and wm.org_code =bm.org_code \n" +
                "where   wc.org_code =wm.org_code and wc.wc_code =wm.wc_code and bm.is_cancel ='n' \n" +
                " and bm.mo_code =:mo_code ";

        // The optional filter is appended before the closing parenthesis, so it lands inside the
        // EXISTS subquery and narrows the match to one process step.
        if (params.existsAndNotEmpty("wp_code")) {
            sql += " and t.wp_code =:wp_code ";
            t.setObject("wp_code", params.getObject("wp_code"));
        }
        // The closing parenthesis ends the EXISTS subquery, so the wc_code condition applies to
        // the outer bs_wc row.
        sql += " ) and wc.wc_code =:wc_code ";
        Boolean b = this.masterDaoHelper.hasData(sql, t);
        if (b) {
            return;
        }
        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.2133",
                new Object[]{messageHelper.getColumn("wc_code"), params.getString("wc_code")}));
    }

    /**
     * Same as checkWcSchedWp, but it matches non-cancelled rows of bs_mo_prog_wp instead of the
     * schedule table and throws the same message on failure.
     */
    private void checkWcProgWp(DataRow params, DataRow dataRow) {
        // 没有工单时不校验
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }

        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code", "wc_code"});
        // 作业班组需要为生产工序对应的作业班组
        String sql = "select 1 from bs_wc wc \n" +
                "where  wc.org_code =:org_code \n" +
                "and wc.is_valid ='y'\n" +
                "and exists (select 1\n" +
                "from  bs_mo_prog_wp bm \n" +
                "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                "join bs_wu_mas wm on wm.wu_code =bm.wu_code and wm.org_code =bm.org_code \n" +
                "where   wc.org_code =wm.org_code and wc.wc_code =wm.wc_code and bm.is_cancel ='n' \n" +
                " and bm.mo_code =:mo_code ";

        // As above, an empty wp_code leaves the match open to any step of the order.
        if (params.existsAndNotEmpty("wp_code")) {
            sql += " and t.wp_code =:wp_code ";
            t.setObject("wp_code", params.getObject("wp_code"));
        }
        sql += " ) and wc.wc_code =:wc_code ";
        Boolean b = this.masterDaoHelper.hasData(sql, t);
        if (b) {
            return;
        }
        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.2133",
                new Object[]{messageHelper.getColumn("wc_code"), params.getString("wc_code")}));
    }
}
