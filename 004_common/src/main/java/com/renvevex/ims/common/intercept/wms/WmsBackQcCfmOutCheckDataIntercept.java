/*
 * Runs the extra checks for an outbound document row picked for back QC confirmation, after the
 * base interceptor's own check. The row is read from wms_mn by org_code and pmn_code, and bit
 * flags in check_type choose the rules. The document type must match the caller's pmn_type and the
 * audit state must be 2. Permission then comes from the phase parameters if the row has a
 * phase_code, or else from organisation parameters keyed by the document type. A final check needs
 * recent barcode rows with outbound state 1. A failed rule throws a BusinessException with a
 * localized message.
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

public class WmsBackQcCfmOutCheckDataIntercept extends AbstractCheckDataIntercept {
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
        return "wms_back_qc_cfm_out";
    }

    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "pmn_code"};
    }

    public String getSql(DataRow params) {
        return "select a.* from wms_mn a \n" +
                "where a.org_code=:org_code and a.pmn_code=:pmn_code\n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params, dataRow);
        if (null != dataRow) {
            String orgCode = dataRow.getString("org_code");
            // pmn_type is read from params whether or not any flag needs it; it is used by the
            // type match and by the organisation parameter checks under 2048 and 4096.
            int pmnType = params.getInt("pmn_type");
            BigInteger checkType = CoreUtils.getBigInteger(params,"check_type");
            if (CoreUtils.bitIsSet(checkType, 512)) {
                // The row's type must equal the requested type exactly; for example, a row of type
                // 2 checked with pmn_type 1 is refused, and the message names the pmn_type column
                // of that row.
                if (dataRow.getInt("pmn_type") != pmnType) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code","pmn_type"));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 1024)) {
                // Only audit state 2 is accepted, so every other value fails, including a missing
                // value read as a number.
                if (2 != dataRow.getInt("pmn_audit_stat")) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code","pmn_audit_stat"));
                }
            }
            // The phase branch and the organisation branch never run together, so flags 16384 and
            // 32768 only matter when the row has a phase, and 2048 and 4096 only matter when it
            // has none.
            if (dataRow.existsAndNotEmpty("phase_code")) {//有作业阶段
                String phaseCode = dataRow.getString("phase_code");
                if (CoreUtils.bitIsSet(checkType, 16384)) {
                    // Here the value tested is fixed at 2, while the order-based interceptor tests
                    // value 1 of the same parameter code.
                    boolean isContain = bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0037", new Object[]{2});
                    String msg = messageHelper.getAsFormat("wms.msg.0804", new Object[]{phaseCode,
                            messageHelper.get("wms.msg.0805"), messageHelper.get("wmsp0037.2")});
                    BusinessAssertion.isTrue(isContain, msg);
                }

                if (CoreUtils.bitIsSet(checkType, 32768)) {
                    boolean isContain = bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0031", new Object[]{2});
                    String msg = messageHelper.getAsFormat("wms.msg.0804", new Object[]{phaseCode,
                            messageHelper.get("wms.msg.0807"), messageHelper.get("wmsp0031.2")});
                    BusinessAssertion.isTrue(isContain, msg);
                }
            } else {//无作业阶段
                if (CoreUtils.bitIsSet(checkType, 2048)) {
                    // The document type itself is the value looked up, so a type of 3 needs 3 in
                    // bsp145 for this organisation.
                    boolean isContain = bsOrgPrmService.contain(orgCode, "bsp145", new Object[]{pmnType});
                    String msg = messageHelper.getAsFormat("wms.msg.0809", new Object[]{orgCode,
                            messageHelper.get("wms.msg.0805"), messageHelper.get("bsp145."+pmnType)});
                    BusinessAssertion.isTrue(isContain, msg);
                }

                if (CoreUtils.bitIsSet(checkType, 4096)) {
                    boolean isContain = bsOrgPrmService.contain(orgCode, "bsp147", new Object[]{pmnType});
                    String msg = messageHelper.getAsFormat("wms.msg.0809", new Object[]{orgCode,
                            messageHelper.get("wms.msg.0807"), messageHelper.get("bsp147." + pmnType)});
                    BusinessAssertion.isTrue(isContain, msg);
                }
            }

            //校验近180天内是否存在对应状态的条码档
            if (CoreUtils.bitIsSet(checkType, 8192)) {
                // Unlike the order check, only outbound state 1 counts here, and mn_code is
                // matched against the document code.
                String sql = " select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=:pmn_code" +
                        " and x.lpn_out_stat=1 and x.mn_out_date>=:date1 ";

                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code", params.getString("org_code"));
                // The keys come from params, so the caller must pass the same org_code and
                // pmn_code it used to load the row.
                sqlParams.setString("pmn_code", params.getString("pmn_code"));
                // The window is 180 days back from the database server's date and time.
                sqlParams.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

                boolean flag = masterDaoHelper.hasData(sql, sqlParams);
                String msg = messageHelper.getAsFormat("wms.msg.0808"
                        ,new Object[]{checkHelper.getColumnNameAndValue(sqlParams, "pmn_code"),
                        messageHelper.get("bs.msg.0594")});
                // This passes when at least one barcode row exists in the window and fails when
                // none is found.
                BusinessAssertion.isTrue(flag, msg);
            }
        }
    }
}
