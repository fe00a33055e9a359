/*
 * Loads a mas_tra_pos row with its display names and checks it against check_type flags. getSql
 * looks the row up by org_code and tra_pos_code and left-joins the organisation, the creator and
 * updater name views, the waiting location, its pt record and the supplier. check runs the
 * inherited checks first and then the position-type rules below. Each rule is switched on by its
 * own flag, and each failure throws a BusinessException built from the row's tra_pos_code and
 * tra_pos_type.
 */
package com.renvevex.ims.common.intercept.mas;

import static org.apache.commons.lang3.StringUtils.LF;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasTraPosCheckDataIntercept extends AbstractCheckDataIntercept{
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	
	@Override
	public String getModelCode() {
		return "mas_tra_pos";
	}

	@Override
	public String getSql(DataRow params) {
		// Every join is a left join, so a position with no waiting location or supplier still
		// loads, with null names. pt_name is reached through the waiting location's pt_code, so it
		// is also null whenever the waiting location is missing.
		String sql = "select mas_tra_pos.*," + LF+
				"bs_wait_loc.wait_loc_name,bs_wait_loc.pt_code," + LF+
				"bs_pt.pt_name," + LF+
				"bs_sup.sup_name," + LF+
				"ims_org.org_name," + LF+
				"vi_created_name.created_name," + LF+
				"vi_updated_name.updated_name" + LF+
				"from mas_tra_pos" + LF+
				"left join ims_org on mas_tra_pos.org_code = ims_org.org_code" + LF+
				"left join vi_created_name on mas_tra_pos.created_by=vi_created_name.user_code" + LF+
				"left join vi_updated_name on mas_tra_pos.updated_by=vi_updated_name.user_code" + LF+
				"left join bs_wait_loc on mas_tra_pos.org_code = bs_wait_loc.org_code and mas_tra_pos.wait_loc_code=bs_wait_loc.wait_loc_code" + LF+
				"left join bs_pt on bs_pt.org_code =bs_wait_loc.org_code and bs_pt.pt_code =bs_wait_loc.pt_code" + LF+
				"left join bs_sup on bs_sup.sup_code =mas_tra_pos.sup_code" + LF+
				"where mas_tra_pos.org_code = :org_code and mas_tra_pos.tra_pos_code = :tra_pos_code" + LF;
		
		return sql;
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		super.check(params, dataRow);
		// When no row was loaded, none of the type rules below apply.
		if(null == dataRow) return;
		//检查源工位与交接路径工位分类一致
		if(CoreUtils.bitIsSet(checkType,512) && dataRow != null && params.exists("src_pos_type")) {
			int paramsPosType = params.getInt("src_pos_type");
			int dataRowPosType = dataRow.getInt("tra_pos_type");
			if(paramsPosType != dataRowPosType) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_pos_code", "tra_pos_type"));
			}
		}
		if(CoreUtils.bitIsSet(checkType,1024) && dataRow != null && params.exists("to_pos_type")) {
			int paramsPosType = params.getInt("to_pos_type");
			int dataRowPosType = dataRow.getInt("tra_pos_type");
			if(paramsPosType != dataRowPosType) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_pos_code", "tra_pos_type"));
			}
		}
		//源工位不能为外协
		if(CoreUtils.bitIsSet(checkType,2048) && dataRow.exists("tra_pos_type")&& dataRow.getInt("tra_pos_type") != 1) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_pos_code", "tra_pos_type"));
		}
		//目的工位不能为仓库
		if(CoreUtils.bitIsSet(checkType,4096) && dataRow.exists("tra_pos_type")&& dataRow.getInt("tra_pos_type") != 2) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_pos_code", "tra_pos_type"));
		}
		
	}
	
}
