/*
 * Validates a sup_po_hd row against check_type bits, and only when a dataRow is given. The
 * sup_code must match params, sup_po_stat must be 3, and po_de_stat must not be 3. With bit 4096,
 * the order must still have an open detail line. Tests run in that order and the first failure
 * throws, with status messages built by checkHelper.
 */
package com.renvevex.ims.common.intercept.sup;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SupPoHd自动检查
 */
public class SupPoHdCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    
    @Autowired
	protected MasterDaoHelper masterDaoHelper=null;


    @Override
    public String getModelCode() {
        return "sup_po_hd";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        if (dataRow != null) {
            BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
            //判断供应商是否正确
            if (CoreUtils.bitIsSet(checkType, 512L)
                    && !params.getString("sup_code").equals(dataRow.getString("sup_code"))) {
                // The message is built from the row's po_code and the offending column, here
                // sup_code.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, 
                        "po_code", "sup_code"));
            }
          //判断供应商审核状态是否正确
            if (CoreUtils.bitIsSet(checkType, 1024L)
                    && 3 != dataRow.getInt("sup_po_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, 
                		"po_code", "sup_po_stat"));
            }
          //判断结案状态是否正确
            if (CoreUtils.bitIsSet(checkType, 2048L)
                    && 3 == dataRow.getInt("po_de_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, 
                		"po_code", "po_de_stat"));
            }
          //判断采购明细的状态是否正确
            if (CoreUtils.bitIsSet(checkType, 4096L)) {
            	// Finds an open line: for example, m_qty 10 with ro_qty 6 is open, but 10 with 10
            	// is not. The header must also match the params sup_code with sup_po_stat 3 and
            	// po_de_stat not 3. The left join to bs_mtrl does not filter rows.
            	String getSupPoMtrlDt="select 1  from sup_po_mtrl_dt t1\n" +
			"inner join sup_po_hd t2 on t1.org_code=t2.org_code and \n" +
			"t1.po_code =t2.po_code and t2.sup_code =:sup_code and \n" +
			"t2.sup_po_stat=3 and t2.po_de_stat <>3\n" +
			"left join bs_mtrl t3 on t1.org_code =t3.org_code and t1.mtrl_code =t3.mtrl_code \n" +
			"where t1.org_code =:org_code and t1.m_qty > t1.ro_qty and t1.po_code =:po_code";
            	if(!masterDaoHelper.hasData(getSupPoMtrlDt,params)){
            		// Unlike the other tests, this one throws SystemException, reporting the
            		// po_code label and value.
            		throw new SystemException(messageHelper.getAsFormat("common.column.map.value.error", new Object[] {messageHelper.get("column.po_code"),params.getString("po_code")}));
            	}
            }
        }
    }

}
