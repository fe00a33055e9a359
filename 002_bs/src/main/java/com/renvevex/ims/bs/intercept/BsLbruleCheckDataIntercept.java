/*
 * For check_type bit 512, accepts a label-rule row only when its lbrule_range is null or 0, and
 * otherwise throws a BusinessException naming the rule code and its range; with no row nothing is
 * checked.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLbruleCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    public String getModelCode() {
        return "bs_lbrule";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // The null test short-circuits, so getInt reads the range only when it is not an
            // existing null value; for example range 0 passes and range 1 fails.
            if (dataRow != null) {
                // 校验数据
                boolean isOk = dataRow.existsAndIsNull("lbrule_range")// 1.标签选择规则的作用域为空
                        || 0 == dataRow.getInt("lbrule_range");// 2.标签选择规则的作用域为0
                if (!isOk) {
                    // The message joins the rule's code column name and value with the
                    // lbrule_range state.
                    String message = checkHelper.getColumnNameAndValue(dataRow, "lbrule_code");
                    throw new BusinessException(
                            checkHelper.getMultiColumnStatNotOptMsg(dataRow, message, "lbrule_range"));
                }
            }
        }
    }

}
