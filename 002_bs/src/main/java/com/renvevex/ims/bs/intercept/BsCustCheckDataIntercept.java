/*
 * Guards bs_cust data against existing references. When a customer row is present, each check_type
 * flag runs an existence query, and BusinessAssertion.isFalse raises the error when a referencing
 * row is found. Flags 512 and 1024 look in bs_cust_lb and bs_cust_lb_sub for the exact
 * organization, product and customer in params. Flag 2048 looks in bs_cust_lb for the customer
 * code alone, taken from the row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsCustCheckDataIntercept extends AbstractCheckDataIntercept{
    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    protected MessageHelper messageHelper;
    @Override
    public String getModelCode() {
        return "bs_cust";
    }

    /**
     * A null dataRow skips every test, even though the first two tests bind only params.
     */
    @Override
    public void check(final DataRow params, final DataRow dataRow){
        final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(dataRow!=null) {
            if(CoreUtils.bitIsSet(checkType, 512L)) {
                // All three key parameters must be present before the query binds them.
                this.checkHelper.checkParams(params, new String[]{"org_code","prod_code","cust_code"}, 3L);
                final String sql="select 1 from bs_cust_lb where org_code =:org_code and prod_code =:prod_code and cust_code = :cust_code";
                final Boolean flag=masterDaoHelper.hasData(sql, params);
                // Both the bs_cust_lb and bs_cust_lb_sub tests use template bs.msg.0388, formatted
                // with the product code from params.
                BusinessAssertion.isFalse(flag,this.messageHelper.getAsFormat("bs.msg.0388" ,new Object[]{params.getString("prod_code")}));

            }
            if(CoreUtils.bitIsSet(checkType, 1024L)) {
                this.checkHelper.checkParams(params, new String[]{"org_code","prod_code","cust_code"}, 3L);
                final String sql="select 1 from bs_cust_lb_sub where org_code=:org_code and prod_code=:prod_code and cust_code=:cust_code";
                final Boolean flag=masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isFalse(flag,this.messageHelper.getAsFormat("bs.msg.0388" ,new Object[]{params.getString("prod_code")}));
            }
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                // 客户已在 bs_cust_lb 中被引用时报错
                String sql="select 1 from bs_cust_lb where cust_code = :cust_code";
                // Binds cust_code from dataRow, so a reference under any organization or product
                // fails. The message comes from checkHelper and names cust_code.
                Boolean flag=masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isFalse(flag,this.checkHelper.getColumnExistsMsg(dataRow, new String[]{"cust_code"}));

            }

        }
    }

}
