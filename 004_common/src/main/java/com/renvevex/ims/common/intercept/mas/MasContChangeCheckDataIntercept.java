/*
 * Validates headers of mas_cont_change documents. getSql loads one header by org_code and
 * cont_change_code, together with the organisation, creator, updater, store, department and
 * auditor names. check first runs the base-class check, then applies each rule whose bit is set in
 * check_type, from 512 to 16384. Each rule throws BusinessException on failure, so the first
 * failure ends the check. The last two rules query the document's detail lines, joined to the
 * material tables, using keys taken from the loaded header.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 门店管理商品变价单-单据校验拦截器
 *
 */
public class MasContChangeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "mas_cont_change";
    }

    @Override
    public String getSql(DataRow params) {
        return "select mas_cont_change.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "s1.store_name as store_name,\n"
                + "d1.dept_name as dept_name,\n"
                + "ims_user.user_name as audit_name\n"
                + "from mas_cont_change\n"
                + "left join ims_org on mas_cont_change.org_code = ims_org.org_code\n"
                + "left join vi_created_name on mas_cont_change.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on mas_cont_change.updated_by=vi_updated_name.user_code\n"
                + "left join bs_store s1 on s1.org_code =mas_cont_change.org_code and s1.store_code =mas_cont_change.store_code \n"
                + "left join ims_dept d1 on d1.org_code =mas_cont_change.org_code and d1.dept_code =mas_cont_change.dept_code\n"
                + "left join ims_user on mas_cont_change.audit_by  = ims_user.user_code\n"
                + " where mas_cont_change.org_code=:org_code and mas_cont_change.cont_change_code=:cont_change_code\n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {

        // The base check runs before the null test below, so it also receives a null dataRow.
        super.check(params, dataRow);

        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (null == dataRow) {
            return;
        }

        // An absent or empty org_code parameter skips this comparison. Only a supplied value that
        // differs from the header's org_code is rejected.
        if (CoreUtils.bitIsSet(checkType, 512L) && (params.existsAndNotEmpty("org_code") && !params.getString("org_code").equals(dataRow.getString("org_code")))) {
            //M016：单据的机构与入参不一致
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_change_code", "org_code"));
        }

        // Any cont_change_audit_stat other than 2 is rejected.
        if (CoreUtils.bitIsSet(checkType, 1024L) && ( 2 != dataRow.getInt("cont_change_audit_stat")) ) {
            //M018:单据审核状态须为2
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_change_code","cont_change_audit_stat"));
        }

        // This works like the org_code rule: a supplied store_code must equal the header's
        // store_code, and an absent one passes.
        if (CoreUtils.bitIsSet(checkType, 2048L) && (params.existsAndNotEmpty("store_code") && !params.getString("store_code").equals(dataRow.getString("store_code")))) {
            //M015：单据{0}的门店信息与入参{1}不一致
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_change_code","store_code"));
        }

        // Only cont_change_stat 3 is blocked, and every other value passes.
        if (CoreUtils.bitIsSet(checkType, 4096L) && (3 == dataRow.getInt("cont_change_stat"))) {
            //M022:单据状态为3时不允许操作
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_change_code","cont_change_stat"));
        }

        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            //明细中须存在管理类型为1的商品
            String sql = " select 1 from mas_cont_change_dt\n" +
                    "inner join bs_mtrl_mas on mas_cont_change_dt.org_code =bs_mtrl_mas.org_code and mas_cont_change_dt.cont_code =bs_mtrl_mas.mtrl_code\n" +
                    "inner join bs_mtrl on bs_mtrl_mas.org_code =bs_mtrl.org_code and bs_mtrl_mas.mtrl_code =bs_mtrl.mtrl_code \n" +
                    "where mas_cont_change_dt.org_code=:org_code and mas_cont_change_dt.cont_change_code =:cont_change_code \n" +
                    "and bs_mtrl_mas.mas_mtrl_type =1 and bs_mtrl.mg_type =1\n";
            // Binding to dataRow takes org_code and cont_change_code from the loaded header rather
            // than from params.
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0800", new Object[0]));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            //明细中须存在管理类型为2或3的商品
            String sql = " select 1 from mas_cont_change_dt\n" +
                    "inner join bs_mtrl_mas on mas_cont_change_dt.org_code =bs_mtrl_mas.org_code and mas_cont_change_dt.cont_code =bs_mtrl_mas.mtrl_code\n" +
                    "inner join bs_mtrl on bs_mtrl_mas.org_code =bs_mtrl.org_code and bs_mtrl_mas.mtrl_code =bs_mtrl.mtrl_code \n" +
                    "where mas_cont_change_dt.org_code=:org_code and mas_cont_change_dt.cont_change_code =:cont_change_code \n" +
                    "and bs_mtrl_mas.mas_mtrl_type =1 and bs_mtrl.mg_type in (2,3)\n";
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0801", new Object[0]));
            }
        }
    }
}
