/*
 * Checks an inspection-type (qc_qctp_type) row against its qctp_spcl value. getSql looks up one
 * row by org_code and qctp_code, adding the organization name and the creator and updater names.
 * check ignores a missing row. It then throws a BusinessException when bit 0x200 is set and
 * qctp_spcl is not 1, or when bit 0x400 is set and qctp_spcl is neither 2 nor 3.
 */
package com.renvevex.ims.common.intercept.qc;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
* @Description 检验类型定义
*/
public class QcQctpTypeCheckDataIntercept extends AbstractCheckDataIntercept{
	
	@Autowired
    protected MessageHelper messageHelper;
	@Autowired
    protected MasterDaoHelper masterDaoHelper;
	@Autowired
    protected CheckHelper checkHelper;
	
	@Override
	public String getModelCode() {
		return "qc_qctp_type";
	}
	
	/**
	 * The creator and updater views are left-joined on user_code, so an unmatched user leaves the
	 * matching name column null.
	 */
	public String getSql(final DataRow params) {
		return "select qc_qctp_type.*,\n"
				+ "ims_org.org_name,\n" 
				+ "vi_created_name.created_name,\n" 
				+ "vi_updated_name.updated_name\n" 
				+ "from qc_qctp_type\n" 
				+ "left join ims_org on qc_qctp_type.org_code = ims_org.org_code\n" 
				+ "left join vi_created_name on qc_qctp_type.created_by=vi_created_name.user_code\n" 
				+ "left join vi_updated_name on qc_qctp_type.updated_by=vi_updated_name.user_code\n" 
				+"where qc_qctp_type.org_code =:org_code and qc_qctp_type.qctp_code =:qctp_code\n";
	}
	
	@Override
	public void check(final DataRow params, final DataRow dataRow) {		
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if (dataRow == null) {
			return;
		}

		// 1.检验类型特性(qctp_spcl)不为1时，不允许进行该操作
		if (CoreUtils.bitIsSet(checkType, 0x200L) && dataRow.getInt("qctp_spcl") != 1) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "qctp_code", "qctp_spcl"));
		}

		// 2.检验类型特性(qctp_spcl)不为2或3时，不允许进行该操作
		if (CoreUtils.bitIsSet(checkType, 0x400L) && dataRow.getInt("qctp_spcl") != 2
				&& dataRow.getInt("qctp_spcl") != 3) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "qctp_code", "qctp_spcl"));
		}

	}
}
