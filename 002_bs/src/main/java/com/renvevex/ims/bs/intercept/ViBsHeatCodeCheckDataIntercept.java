/*
 * Loads one heat-code record from vi_bs_heat_code by org_code and heat_code, joined with model,
 * joint, AGV and work-unit data, and validates it. check reads bit flags from check_type, and each
 * set bit (512, 1024, 2048, 4096, 8192) turns on one independent check. The checks run in that bit
 * order, so the first one that fails throws a formatted BusinessException and the later ones are
 * skipped. Bit 4096 also writes quantity limits back into the passed dataRow.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备信息视图-基础设备资料-查询
 */
public class ViBsHeatCodeCheckDataIntercept extends AbstractCheckDataIntercept
{

	@Autowired
	protected CheckHelper	checkHelper;

	@Autowired
	protected MessageHelper	messageHelper;

	@Autowired
	private ColumnMapHelper	columnMapHelper;
	
	@Autowired
	protected MasterDaoHelper	masterDaoHelper;

	@Override
	public String getModelCode()
	{
		return "vi_bs_heat_code";
	}

	@Override
	public String[] getKeyColumns(DataRow params)
	{
		return new String[] { "org_code", "heat_code" };
	}

	@Override
	public String getSql(DataRow params)
	{
		// Every join is a left join, so a heat code with no model, joint, AGV or work-unit row
		// still returns, with those columns null.
		StringBuilder sb = new StringBuilder();
		sb.append("select\n");
		sb.append("vi_bs_heat_code.*,\n");
		sb.append("bs_dev_md.dmd_name, \n");
		sb.append("bs_dev_md.dmd_type, bs_dev_md.is_vm_dev, bs_dev_md.need_adjust,bs_dev_md.incl_loc, \n");
		sb.append("bs_dev_joint.save_log,bs_dev_joint.reg_count,bs_dev_joint.prc_feed_check,bs_dev_joint.auto_ld_type,\n");
		sb.append("bs_dev_agv.agv_md_code,\n");
		sb.append("bs_wu.wu_name \n");
		sb.append("from vi_bs_heat_code\n");
		sb.append("left join bs_dev_md on vi_bs_heat_code.org_code = bs_dev_md.org_code \n");
		sb.append("and vi_bs_heat_code.dmd_code = bs_dev_md.dmd_code\n");
		sb.append("left join bs_dev_joint on vi_bs_heat_code.org_code=bs_dev_joint.org_code and vi_bs_heat_code.heat_code=bs_dev_joint.dev_code\n");
		sb.append("left join bs_dev_agv on vi_bs_heat_code.org_code=bs_dev_agv.org_code and vi_bs_heat_code.heat_code=bs_dev_agv.dev_code\n");
		sb.append("left join bs_wu on vi_bs_heat_code.org_code =bs_wu.org_code and vi_bs_heat_code.wu_code =bs_wu.wu_code\n");
		// The named parameters match the key columns from getKeyColumns.
		sb.append("where vi_bs_heat_code.org_code=:org_code and vi_bs_heat_code.heat_code=:heat_code\n");
		return sb.toString();
	}
	@Override
	public void check(DataRow params, DataRow dataRow) {
		
		
		// The flags are combined by sum: check_type 6144 = 2048 + 4096 runs only the phase check
		// and the quantity-limit copy.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// Bit 512 rejects a device whose model type is anything but 10. A row without a dmd_type
		// column passes.
		if (CoreUtils.bitIsSet(checkType, 512) && dataRow != null) {
			
			
			if (dataRow != null && dataRow.exists("dmd_type") && dataRow.getInt("dmd_type") != 10) {
				
				int dmdType = dataRow.getInt("dmd_type");
				
				// The message pairs each column label with its value, and the numeric dmd_type is
				// shown as its mapped display name.
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1170",
						messageHelper.getColumn("heat_code"),dataRow.getString("heat_code"),
						messageHelper.getColumn("dmd_code"),dataRow.getString("dmd_code"),
						messageHelper.getColumn("dmd_type"),
						columnMapHelper.getColumnValueName("dmd_type",dmdType)));

			}
		}	
		
		// Runs only when wc_code is given. The query binds params directly, so params must also
		// carry org_code and dev_code. heat_code from dataRow is not used here.
		if(CoreUtils.bitIsSet(checkType, 1024) && dataRow != null && params.existsAndNotEmpty("wc_code")){
			
			String sql = "select 1 from bs_dev_mas where org_code =:org_code and dev_code =:dev_code and wc_code =:wc_code";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2734",params.getString("dev_code"),params.getString("wc_code")));
			}
		}
		if(CoreUtils.bitIsSet(checkType, 2048) && dataRow != null && params.existsAndNotEmpty("phase_code")){
			
			// The phase row comes from checkHelper using the caller's phase_code, and its
			// cal_res_type decides whether a work unit is required.
			DataRow phaseRow = checkHelper.checkData("bs_phase", params, 1L);
			// Only cal_res_type 2 requires a work unit, and only then a wp_code link. Other values
			// skip both checks.
			if(phaseRow.getInt("cal_res_type") == 2)   
			{    
				if(dataRow.notExistsOrIsEmpty("wu_code")){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2749",params.getString("heat_code")));
				}  
			
				/*0762 */ 
				if(params.existsAndNotEmpty("wp_code")) 
				{    
					  
					 // Checks that a bs_wp_wu row links the device's work unit to the requested
					 // wp_code.
					 String sql = "select 1 from bs_wp_wu where bs_wp_wu.wu_code=:wu_code and bs_wp_wu.org_code =:org_code and bs_wp_wu.wp_code=:wp_code ";

					 // A separate parameter row is needed because org_code and wu_code come from
					 // the loaded record, while wp_code comes from the request.
					 DataRow p = new DataRowImpl();

					 p.setString("org_code", dataRow.getString("org_code"));
					 p.setString("wu_code", dataRow.getString("wu_code"));
					 p.setString("wp_code", params.getString("wp_code"));

					 if(!masterDaoHelper.hasData(sql, p)){  
					 	throw new BusinessException(messageHelper.getAsFormat("mas.msg.0762",dataRow.getString("heat_code"),dataRow.getString("wu_code"),params.getString("wp_code")));
					 }
					
				}
			}
		}
		
		
		// Bit 4096 requires a mas_heat_info row for this heat code and organization. A missing row
		// throws mas.msg.0838.
		if (CoreUtils.bitIsSet(checkType, 4096) && dataRow != null) {
			String sql = "select max_heat_wqty,min_heat_wqty,prod_fix from mas_heat_info where mas_heat_info.heat_code=:heat_code and mas_heat_info.org_code =:org_code";

			DataRow p = new DataRowImpl();

			p.setString("heat_code", dataRow.getString("heat_code"));
			p.setString("org_code", dataRow.getString("org_code"));

			DataRow row2 = masterDaoHelper.selectOne(sql, p);

			if (row2 == null) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0838", dataRow.getString("heat_code"), dataRow.getString("org_code")));
			} else {
				// Writes into the caller's dataRow, so the values from mas_heat_info overwrite any
				// columns with these names.
				dataRow.setNumeric("max_heat_wqty", row2.getNumeric("max_heat_wqty"));
				dataRow.setNumeric("min_heat_wqty", row2.getNumeric("min_heat_wqty"));
				dataRow.setString("prod_fix", row2.getString("prod_fix"));
			}

		}

		// Bit 8192 rejects the heat code while any uprack record with uprack_stat 1 is joined to a
		// mes_mo_lbwp_sub row on heat_flow_code.
		if (CoreUtils.bitIsSet(checkType, 8192) && dataRow != null) {
			
			String sql = "select 1 \n" + "from mas_heat_uprack u \n"
					+ "join mes_mo_lbwp_sub s on s.heat_flow_code =u.heat_flow_code and u.org_code =s.org_code \n"
					+ "where u.uprack_stat=1 and u.org_code =:org_code \n" + "and u.heat_code =:dev_code ";

			DataRow p = new DataRowImpl();

			// The record's heat_code is bound under the name dev_code because the query filters
			// u.heat_code with :dev_code.
			p.setString("dev_code", dataRow.getString("heat_code"));
			p.setString("org_code", dataRow.getString("org_code"));

			DataRow row2 = masterDaoHelper.selectOne(sql, p);

			if (row2 != null) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0885", dataRow.getString("heat_code")));
			}
		}

	}

}
