/*
 * Runs the extra checks for a manufacturing order row picked for back QC confirmation, after the
 * base interceptor's own check. The row comes from getSql, keyed by org_code and mo_code, and
 * already carries product, production line and customer names. Bit flags in the caller's
 * check_type choose which rules apply: cancelled or finished orders are refused, the row's phase
 * must allow two parameter values, and barcode records for the order from the last 180 days must
 * exist. A rule that fails stops the call with a BusinessException carrying a localized message.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsBackQcCfmMoCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnStockService bsLpnStockService;

    public String getModelCode() {
        return "wms_back_qc_cfm_mo";
    }

    /**
     * The key columns match the two named parameters in getSql, so org_code and mo_code must both
     * be present in params.
     */
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "mo_code"};
    }


    /**
     * The schedule and line are joined by left join, so an order with no schedule still comes
     * back, with null pl_code and pl_name.
     */
    public String getSql(DataRow params) {
        return "select a.*, p.prod_name,p.prod_desc,pl.pl_code,pl.pl_name,c.cust_name \n" +
                " from bs_mo a \n" +
                " left join vi_bs_prod p on a.org_code=p.org_code and a.prod_code=p.prod_code\n" +
                " left join bs_mo_sched ms on a.org_code=ms.org_code and a.mo_code=ms.mo_code\n" +
                " left join bs_pl pl on ms.org_code=pl.org_code and ms.pl_code=pl.pl_code\n" +
                " left join bs_cust c on a.cust_code=c.cust_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params, dataRow);
        // A null row skips every rule below, so only what the base check does applies.
        if (null != dataRow) {
            String orgCode = dataRow.getString("org_code");
            String phaseCode = dataRow.getString("phase_code");
            // Each block runs only when its flag is in check_type; for example, a check_type that
            // holds both 512 and 1024 runs the cancel check and then the over check, and the first
            // one that fails ends the call.
            BigInteger checkType = CoreUtils.getBigInteger(params,"check_type");

            if (CoreUtils.bitIsSet(checkType, 512)) {
                if ("y".equals(dataRow.getString("is_cancel"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0544",new Object[]{dataRow.getObject("mo_code")});
                    throw new BusinessException(message);
                }
            }

            if (CoreUtils.bitIsSet(checkType, 1024)) {
                if ("y".equals(dataRow.getString("is_over"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0545",new Object[]{dataRow.getObject("mo_code")});
                    throw new BusinessException(message);
                }
            }

            if (CoreUtils.bitIsSet(checkType, 2048)) {
                // The phase rules read phase_code from the row as it is, with no emptiness test,
                // unlike the outbound interceptor which checks phase_code first.
                boolean isContain = bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0037", new Object[]{1});
                // The message is built before the assertion whether or not the check passes, and
                // is only shown when isContain is false.
                String msg = messageHelper.getAsFormat("wms.msg.0804", new Object[]{phaseCode,
                        messageHelper.get("wms.msg.0805"), messageHelper.get("wmsp0037.1")});
                BusinessAssertion.isTrue(isContain, msg);
            }

            if (CoreUtils.bitIsSet(checkType, 4096)) {
                boolean isContain = bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0031", new Object[]{1});
                String msg = messageHelper.getAsFormat("wms.msg.0804", new Object[]{phaseCode,
                        messageHelper.get("wms.msg.0807"), messageHelper.get("wmsp0031.1")});
                BusinessAssertion.isTrue(isContain, msg);
            }

            //校验近180天内是否存在对应状态的条码档
            if (CoreUtils.bitIsSet(checkType, 8192)) {
                // The statuses listed and the cutoff date define which barcode rows count; a
                // single matching row is enough for hasData to pass.
                String sql = " select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=:mo_code" +
                        " and x.lpn_mp_stat in (1,2,3,4,6) and x.mn_out_date>=:date1 ";

                DataRow sqlParams = DataRowImpl.create();
                // The query keys come from params, not from the loaded row, so the caller's
                // org_code and mo_code must be the ones the row was loaded with.
                sqlParams.setString("org_code", params.getString("org_code"));
                sqlParams.setString("mo_code", params.getString("mo_code"));
                // The cutoff is 180 days before the database server time rather than the JVM
                // clock, so the window follows the server even when the two clocks differ.
                sqlParams.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

                boolean flag = masterDaoHelper.hasData(sql, sqlParams);
                String msg = messageHelper.getAsFormat("wms.msg.0808"
                        , new Object[]{checkHelper.getColumnNameAndValue(sqlParams, "mo_code"),
                        messageHelper.get("bs.msg.0594")});
                // This check fails when no barcode row is found, which is the opposite of the
                // cancel and over checks above, since those fail when a flag is set.
                BusinessAssertion.isTrue(flag, msg);
            }
        }
    }
}
