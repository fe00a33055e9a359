/*
 * Validates an AGV model row against the RCS and AGV types that the caller asks for through bit
 * flags in check_type. A mismatch raises a BusinessException with a localized message. getSql
 * supplies a lookup of the model with its RCS settings joined in. check tests each flag on its
 * own, and the two private helpers build the message from the caller's expected type and the row's
 * actual type, then throw.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsAgvMdCheckDataIntercept extends AbstractCheckDataIntercept {


    /**
     * Resolves the two message templates and the rcs_type./agv_type. labels used by both error
     * helpers.
     */
    @Autowired
    protected MessageHelper messageHelper;


    @Override
    public String getModelCode() {
        return "bs_agv_md";
    }

    /**
     * Matches one model by org_code and agv_md_code. The left join keeps the model even when no
     * RCS row matches, and then leaves the RCS columns such as rcs_type null.
     */
    @Override
    public String getSql(DataRow params) {
        return "select bs_agv_md.*,\n" +
                "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip, bs_agv_rcs.rcs_port, bs_agv_rcs.rcs_base_url, \n" +
                "bs_agv_rcs.agv_status_port, bs_agv_rcs.is_synch_bind \n" +
                "from bs_agv_md\n" +
                "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_md.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_md.agv_rcs_code \n" +
                "where bs_agv_md.org_code = :org_code and bs_agv_md.agv_md_code = :agv_md_code \n";
    }

    /**
     * Flags are tested independently, so several can be set in one call, and the first failing
     * test throws. A null dataRow, or one lacking the tested column, skips that test instead of
     * failing.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(CoreUtils.bitIsSet(checkType, 512L)) {
            // Flag 512 requires rcs_type 1 and flag 1024 requires 2. For example, a row with
            // rcs_type 2 passes under 1024 but throws under 512.
            if(dataRow != null && dataRow.exists("rcs_type") && 1 != dataRow.getInt("rcs_type")) {
                this.throwRcsTypeErrorMsg(params, dataRow);
            }
        }

        if(CoreUtils.bitIsSet(checkType, 1024L)) {
            if(dataRow != null && dataRow.exists("rcs_type") && 2 != dataRow.getInt("rcs_type")){
               this.throwRcsTypeErrorMsg(params, dataRow);
            }
        }

        if(CoreUtils.bitIsSet(checkType, 4096L)) {
            // Flags 4096, 8192 and 16384 require agv_type 1, 2 and 3 respectively, following the
            // same pattern as the RCS tests.
            if(dataRow != null && dataRow.exists("agv_type") && 1 != dataRow.getInt("agv_type")) {
                this.throwAgvTypeErrorMsg(params, dataRow);
            }
        }

        if(CoreUtils.bitIsSet(checkType, 8192L)) {
            if(dataRow != null && dataRow.exists("agv_type") && 2 != dataRow.getInt("agv_type")) {
                this.throwAgvTypeErrorMsg(params, dataRow);
            }
        }

        if(CoreUtils.bitIsSet(checkType, 16384L)) {
            if (dataRow != null && dataRow.exists("agv_type") && 3 != dataRow.getInt("agv_type")) {
                this.throwAgvTypeErrorMsg(params, dataRow);
            }

        }
    }

    /**
     * The message gets three arguments: the label for the rcs_type in params, then the model code,
     * then the label for the row's rcs_type. The expected label comes from params, not from the
     * flag, so params must carry rcs_type whenever an RCS test fails.
     */
    private void throwRcsTypeErrorMsg(DataRow params, DataRow dataRow){
        String message = "";
        message = this.messageHelper.getAsFormat("bs.msg.0201", new Object[]{this.messageHelper.get("rcs_type." + params.getInt("rcs_type")), dataRow.getString("agv_md_code"), this.messageHelper.get("rcs_type." + dataRow.getInt("rcs_type"))});
        throw new BusinessException(message);
    }

    /**
     * Same shape as the RCS helper, using template bs.msg.0202 and agv_type labels taken from both
     * params and the row.
     */
    private void throwAgvTypeErrorMsg(DataRow params, DataRow dataRow){
        String message = "";
        message = this.messageHelper.getAsFormat("bs.msg.0202", new Object[]{this.messageHelper.get("agv_type." + params.getInt("agv_type")), dataRow.getString("agv_md_code"), this.messageHelper.get("agv_type." + dataRow.getInt("agv_type"))});
        throw new BusinessException(message);
    }

}
