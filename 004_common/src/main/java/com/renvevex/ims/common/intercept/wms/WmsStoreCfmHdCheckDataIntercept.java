/*
 * Validates an outbound-instruction confirmation header row against flags chosen by check_type
 * bits, each bit throwing on one state. Bit 512 rejects is_qc_scfm 'n' and 1024 rejects 'y'; bit
 * 2048 rejects is_scfm 'n' and 4096 rejects 'y'. Bit 8192 rejects a row whose material has mg_type
 * 1, a value that getSql adds by joining bs_mtrl onto the header.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 出库指令确认拦截类
 */
public class WmsStoreCfmHdCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Model code wms_store_cfm_hd, the header table that getSql reads.
     */
    public String getModelCode() {
        return "wms_store_cfm_hd";
    }

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Loads one header by org_code and scfm_code; the left joins keep the header even with no
     * matching material, in which case mg_type is null.
     */
    public String getSql(final DataRow params) {
        return "select hd.*,bm.mg_type  from wms_store_cfm_hd hd \n" +
                "left join bs_mtrl bm on bm.org_code = hd.org_code and bm.mtrl_code = hd.mtrl_code \n" +
                "left join ims_org io on io.org_code = hd.org_code \n" +
                "where hd.org_code =:org_code and hd.scfm_code =:scfm_code";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        //获得校验类型
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null != dataRow) {
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                // The literal is compared first, so a null flag matches neither 'n' nor 'y' and
                // passes both flag checks.
                if ("n".equals(dataRow.getString("is_qc_scfm"))) {
                    String msg = messageHelper.getAsFormat("wms.msg.0362", new Object[]{messageHelper.getColumn("scfm_code"), dataRow.getString("scfm_code")});
                    throw new BusinessException(msg);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                if ("y".equals(dataRow.getString("is_qc_scfm"))) {
                    String msg = messageHelper.getAsFormat("wms.msg.1661", new Object[]{messageHelper.getColumn("scfm_code"), dataRow.getString("scfm_code")});
                    throw new BusinessException(msg);
                }
            }
            // Bits 2048 and 4096 test is_scfm the same way, but their messages take only the
            // confirmation code.
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                if ("n".equals(dataRow.getString("is_scfm"))) {
                    String scfmCode = dataRow.getString("scfm_code");
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0395", new Object[]{scfmCode}));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 4096L)) {
                if ("y".equals(dataRow.getString("is_scfm"))) {
                    String scfmCode = dataRow.getString("scfm_code");
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmCode}));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                // This check throws SystemException, unlike the other bits, which throw
                // BusinessException.
                if (1 == dataRow.getInt("mg_type")) {
                    throw new SystemException(messageHelper.getAsFormat("wms.msg.0342", new Object[]{dataRow.getString("scfm_code"), dataRow.getString("mtrl_code"), columnMapHelper.getColumnValueName("mg_type", dataRow.getInt("mg_type"))}));
                }
            }
        }
    }
}
