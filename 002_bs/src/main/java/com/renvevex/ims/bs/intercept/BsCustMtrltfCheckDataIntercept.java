/*
 * Validates a customer material mapping. The lookup identifies the mapping by customer, customer
 * material code and organization. Flag 512 requires that the mapping exists and points to the
 * mtrl_code given in params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsCustMtrltfCheckDataIntercept extends AbstractCheckDataIntercept{

    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Override
    public String getModelCode() {
        return "bs_cust_mtrltf";
    }


    @Override
    public String getSql(final DataRow params){

        // All three named parameters must be supplied for the lookup to match one mapping.
        return "select * from bs_cust_mtrltf where cust_code=:cust_code and cust_mtrl_code=:cust_mtrl_code and org_code=:org_code";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow){

        final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
       if(CoreUtils.bitIsSet(checkType, 512L)) {
            // Fails when no mapping row exists or its mtrl_code differs from params. For example,
            // stored M1 against requested M2 throws. The message reports the cust_code,
            // cust_mtrl_code, org_code and mtrl_code combination from params as undefined.
            if(dataRow == null || !dataRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"cust_code","cust_mtrl_code","org_code","mtrl_code"}));
            }
        }
    }
}
