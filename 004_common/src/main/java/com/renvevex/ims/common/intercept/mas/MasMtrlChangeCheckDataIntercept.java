/*
 * Validates a loaded material change row against caller parameters, throwing BusinessException
 * when a check fails. check reads the check_type value from params, then returns at once when no
 * row was loaded. Each rule is guarded by CoreUtils.bitIsSet on check_type with its own
 * power-of-two value, from 512 up to 32768. Rules run in the order written, so several can be
 * requested together and the first failing one ends the call. The last two rules query material
 * detail lines, binding mtrl_change_code and org_code from the loaded row.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasMtrlChangeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public String getModelCode() {
        return "mas_mtrl_change";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is read before the null test, so params is used even when dataRow is null.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }
        // Only a non-empty org_code in params is compared. An absent or empty one skips this rule,
        // whatever org the row has.
        if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("org_code")
                && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "org_code"));
        }

        // Every mas_audit_stat other than 2 is rejected. For example, a row at 1 or 3 fails here.
        if (CoreUtils.bitIsSet(checkType, 1024L) && 2 != dataRow.getInt("mas_audit_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "mas_audit_stat"));
        }

        // Unlike the rule above, only the single value 3 is rejected and every other status
        // passes.
        if (CoreUtils.bitIsSet(checkType, 2048L) && 3 == dataRow.getInt("mtrl_change_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "mtrl_change_stat"));
        }
        // StringUtils.equals is null-safe, so a row with no store_code compares unequal to the
        // requested one without a NullPointerException. The message is assembled here with both
        // the key and the store code column, not through getColumnStatNotOptMsg.
        if (CoreUtils.bitIsSet(checkType, 4096L) && params.existsAndNotEmpty("store_code")
                && !StringUtils.equals(params.getString("store_code"), dataRow.getString("store_code"))) {
            String keyColumnName = messageHelper.getColumn("mtrl_change_code");
            String plCodeColumnName = messageHelper.getColumn("store_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    keyColumnName, dataRow.getString("mtrl_change_code")
                    , plCodeColumnName, dataRow.getString("store_code"));
            throw new BusinessException(message);
        }
        // The message depends on the row. If params asks for CUST00002 and the row has no
        // customer, mas.msg.1031 names only the change code. If the row holds CUST00001, the
        // generic column message also names that customer.
        if (CoreUtils.bitIsSet(checkType, 8192L) && params.existsAndNotEmpty("cust_code")
                && !StringUtils.equals(params.getString("cust_code"), dataRow.getString("cust_code"))) {
            // 物料变换[MC0000001]的客户为空，不能进行编辑操作
            String mtrlChangeCode = dataRow.getString("mtrl_change_code");
            String keyColumnName = messageHelper.getColumn("mtrl_change_code");
            String message = messageHelper.getAsFormat("mas.msg.1031", keyColumnName, mtrlChangeCode);
            // 物料变换[MC0000001]的客户为[CUST00001]，不能进行编辑操作
            if (dataRow.existsAndNotEmpty("cust_code")) {
                String plCodeColumnName = messageHelper.getColumn("cust_code");
                message = messageHelper.getAsFormat("common.column.stat.not.opt",
                        keyColumnName, mtrlChangeCode
                        , plCodeColumnName, dataRow.getString("cust_code"));
            }
            throw new BusinessException(message);
        }

        // This passes only when at least one detail line has a bs_mtrl material with mg_type 1 and
        // uncmp_qty above zero. The inner join drops lines whose material is missing in bs_mtrl.
        // The message label comes from columnMapHelper for mg_type 1.
        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            String sql = "select 1 from mas_mtrl_change_mtrl_be m \n" +
                    "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" +
                    "  where m.mtrl_change_code=:mtrl_change_code and m.org_code =:org_code and b.mg_type=1 and m.uncmp_qty>0";
            Boolean hasData = this.masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isTrue(hasData,
                    messageHelper.getAsFormat("mas.msg.1024", dataRow.getString("mtrl_change_code")
                            , columnMapHelper.getColumnValueName("mg_type", 1)));
        }
        // This is the same query, but for materials with mg_type 2 or 3. The message shows both
        // display names joined by "/".
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            String sql = "select 1 from mas_mtrl_change_mtrl_be m \n" +
                    "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" +
                    "  where m.mtrl_change_code=:mtrl_change_code and m.org_code =:org_code and b.mg_type in (2,3) and m.uncmp_qty>0";
            Boolean hasData = this.masterDaoHelper.hasData(sql, dataRow);
            String mess = columnMapHelper.getColumnValueName("mg_type", 2) +
                    "/" + columnMapHelper.getColumnValueName("mg_type", 3);
            BusinessAssertion.isTrue(hasData,
                    messageHelper.getAsFormat("mas.msg.1024", dataRow.getString("mtrl_change_code"), mess));
        }

    }
}
