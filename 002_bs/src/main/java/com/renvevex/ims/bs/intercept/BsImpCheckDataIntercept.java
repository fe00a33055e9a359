/*
 * Restricts an imp row by its imp_type or is_def flag, based on bits 512, 1024 and 2048 of
 * check_type. Each test runs only when data_row is non-null and has the tested column. A failure
 * throws a BusinessException with a column-state message for imp_code.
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

public class BsImpCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected MessageHelper messageHelper;

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	@Override
	public String getModelCode() {
		return "bs_imp";
	}
	
	@Override
	public void check(DataRow params,DataRow data_row){
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if(CoreUtils.bitIsSet(checkType, 512L) && data_row!=null && data_row.exists("imp_type")){
			// Bit 512 accepts only imp_type 2.
			if(data_row.getInt("imp_type")!=2){
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(data_row, "imp_code", "imp_type"));
			}
        }

        if (CoreUtils.bitIsSet(checkType, 1024L) && data_row!=null && data_row.exists("imp_type")){
            // Bit 1024 accepts only imp_type 1. With both 512 and 1024 set, any row with imp_type
            // fails one of them.
            if(data_row.getInt("imp_type")!=1){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(data_row, "imp_code", "imp_type"));
            }
        }
        if (CoreUtils.bitIsSet(checkType, 2048L) && data_row!=null && data_row.exists("is_def")){
            // Only the exact value "n" is rejected. Null or any other value of is_def passes.
            if("n".equals(data_row.getString("is_def"))){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(data_row, "imp_code", "is_def"));
            }
        }
	}
}
