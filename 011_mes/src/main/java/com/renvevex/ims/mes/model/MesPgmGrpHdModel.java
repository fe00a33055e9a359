/*
 * Serves program-group headers together with two child collections: the programs in a group and
 * the group's material-location rows. The header query shows a group result derived from its
 * material-location rows. Inserting a header requires both child collections to be filled, and
 * every row save then goes through a custom save hook. The /judge endpoint loads the placement
 * rows of each submitted program and checks them slot by slot, where a slot is one device,
 * sub-station and position. It marks each row as passed or failed and returns the rows after a
 * custom check hook has run.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesPgmGrpHd")
public class MesPgmGrpHdModel extends MasterDataModel{

	@Autowired
	private SmtServiceIntercept smtServiceIntercept;

	public MesPgmGrpHdModel() {
		super();
		
		setModelCode("mes_pgm_grp_hd");
		
		// The correlated subquery takes min(pgm_grp_result) over the group's material-location
		// rows. With results 0 and 1, one row at 0 makes the whole header show 0. A group with no
		// such rows shows null.
		setBaseSelectSql("select mes_pgm_grp_hd.*,\n" + 
				"bs_pl.pl_name, \n"+ 
				"ims_org.org_name,\n(select min(pgm_grp_result) from mes_pgm_grp_mtrlloc where mes_pgm_grp_mtrlloc.org_code = mes_pgm_grp_hd.org_code and mes_pgm_grp_mtrlloc.pgm_grp_code = mes_pgm_grp_hd.pgm_grp_code) pgm_grp_result, \n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 				
				"from mes_pgm_grp_hd\n"+ 
				"left join ims_org on mes_pgm_grp_hd.org_code = ims_org.org_code\n"+ 
				"left join vi_created_name on mes_pgm_grp_hd.created_by=vi_created_name.user_code\n"+ 
				"left join vi_updated_name on mes_pgm_grp_hd.updated_by=vi_updated_name.user_code\n" + 
				"left join bs_pl on bs_pl.org_code = mes_pgm_grp_hd.org_code and bs_pl.pl_code = mes_pgm_grp_hd.pl_code \n");

		//设置默认值提供程序
		this.setDefaultValueProvider((rowData)->{
		});

		//设置验证规则
		//校验组织存在
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		
		
		//从表
		SubDataModel mesPgmGrpDtModel = new SubDataModel("mes_pgm_grp_dt");
		// Detail rows are limited to the header's :org_code and :pgm_grp_code. The joins add
		// product, BOM side and version, and attribute source type from the program header. The
		// line name comes through the group header's pl_code.
		mesPgmGrpDtModel.setBaseSelectSql("select mes_pgm_grp_dt.*, \n"
				+ "mes_pgm_hd.prod_code, \n"
				+ "vi_bs_prod.prod_name, \n"
				+ "vi_bs_prod.prod_desc, \n"
				+ "mes_pgm_hd.bom_side, \n"
				+ "mes_pgm_hd.bom_ver, \n"
				+ "mes_pgm_hd.attr_src_type, \n"
				+ "mes_pgm_grp_hd.pl_code, \n"
				+ "bs_pl.pl_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "vi_created_name.created_name \n"
				+ "from mes_pgm_grp_dt \n"
				+ "left join ims_org on mes_pgm_grp_dt.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on mes_pgm_grp_dt.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on mes_pgm_grp_dt.updated_by=vi_updated_name.user_code \n"
				+ "left join mes_pgm_hd on mes_pgm_hd.org_code = mes_pgm_grp_dt.org_code and mes_pgm_hd.pgm_id = mes_pgm_grp_dt.pgm_id \n"
				+ "left join vi_bs_prod on vi_bs_prod.org_code = mes_pgm_grp_dt.org_code and vi_bs_prod.prod_code =mes_pgm_hd.prod_code \n"
				+ "left join mes_pgm_grp_hd on mes_pgm_grp_hd.org_code = mes_pgm_grp_dt.org_code and mes_pgm_grp_hd.pgm_grp_code = mes_pgm_grp_dt.pgm_grp_code \n"
				+ "left join bs_pl on mes_pgm_grp_hd.org_code = bs_pl.org_code and mes_pgm_grp_hd.pl_code = bs_pl.pl_code \n"	
				+ " where mes_pgm_grp_dt.org_code = :org_code \n" 
				+ "and mes_pgm_grp_dt.pgm_grp_code = :pgm_grp_code");
		// Registers the detail collection, which beforeUpdateRow reads from the current row under
		// the key mes_pgm_grp_dt.
		this.add(mesPgmGrpDtModel);
		
		//从表
		SubDataModel mesPgmGrpMtrllocModel = new SubDataModel("mes_pgm_grp_mtrlloc");
		// Material-location rows are filtered by the same two keys. Material and device names are
		// looked up within the same organisation.
		mesPgmGrpMtrllocModel.setBaseSelectSql("select mes_pgm_grp_mtrlloc.*, \n"
				+ "bs_mtrl.mtrl_name, \n"
				+ "bs_mtrl.mtrl_desc, \n"
				+ "bs_dev.dev_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "vi_created_name.created_name \n"
				+ "from mes_pgm_grp_mtrlloc \n"
				+ "left join ims_org on mes_pgm_grp_mtrlloc.org_code = ims_org.org_code \n"	
				+ "left join vi_created_name on mes_pgm_grp_mtrlloc.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on mes_pgm_grp_mtrlloc.updated_by=vi_updated_name.user_code \n"
				+ "left join bs_mtrl on mes_pgm_grp_mtrlloc.org_code = bs_mtrl.org_code and mes_pgm_grp_mtrlloc.mtrl_code = bs_mtrl.mtrl_code \n"
				+ "left join bs_dev on mes_pgm_grp_mtrlloc.org_code = bs_dev.org_code and mes_pgm_grp_mtrlloc.dev_code = bs_dev.dev_code \n"
				+ "where mes_pgm_grp_mtrlloc.org_code = :org_code \n"
				+ "and mes_pgm_grp_mtrlloc.pgm_grp_code = :pgm_grp_code");
		
		// New material-location rows start at 0. Until another value is stored, each one pulls the
		// header's minimum result down to 0.
		mesPgmGrpMtrllocModel.setDefaultValueProvider((rowData)->{
			//默认结果判断
			rowData.setInt("pgm_grp_result",0);
		});
		
		// Rows at result 0 sort first, then rows follow in device, sub-station and position order.
		mesPgmGrpMtrllocModel.setOrderBy("pgm_grp_result asc,dev_code asc,sub_code asc,pos_code asc");
		
		this.add(mesPgmGrpMtrllocModel);
		
	}
	
	/**
	 * The insert check applies only to events on this header model; updates and child-row events
	 * skip it. The custom save hook sits outside that condition, so it runs for every event this
	 * method receives.
	 */
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		if(event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// The detail collection is checked first, so a header with neither child collection
			// gets the detail-collection message.
			if(event.getCurrentRow().notExistsOrIsEmpty("mes_pgm_grp_dt"))
			{
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2372"));
			}
			if(event.getCurrentRow().notExistsOrIsEmpty("mes_pgm_grp_mtrlloc"))
			{
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2367"));
			}
		}
		
		//保存时调用自定义接口
		checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtCombProSaveApi(event.getCurrentRow()));
		
	}

	/**
	 * 复核接口，保存前判断
	 */
	@ResponseBody
	@RequestMapping(value = "/judge", method = RequestMethod.POST)
	public DataRow judge(@RequestBody Params params) {
		// Expects "mes_pgm_dt" to hold one row per program, with pgm_id plus prod_code, pl_code,
		// bom_side and bom_ver, which are used for error messages. The checked rows go under
		// ds_pgm_dt before the custom check hook receives both the request and the result.
		DataRow result = new DataRowImpl();
		DataTable dsMesPgmDt = params.getObject("mes_pgm_dt", DataTable.class);
		DataTable dsPgmDt = new DataTable();
		//查询出组内所有程序-贴装点的信息
		selectMesPgmDt(dsPgmDt, dsMesPgmDt);
		dealDataWithGroupBy(dsPgmDt);
		result.setObject("ds_pgm_dt", dsPgmDt);
		
		//调用自定义校验接口
		checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtCombProCheckApi(params, result));
		
		return result;
	}
	
	/**
	 * Runs one query per submitted program and appends its placement rows in input order. The
	 * first program with no rows throws, so the whole judge call fails and returns nothing.
	 */
	private void selectMesPgmDt(DataTable dsPgmDt, DataTable dsMesPgmDt) {
		String sql = "select a.*,c.mtrl_name,c.mtrl_desc,d.dev_name \n"
				+ "  from mes_pgm_dt a \n"
				+ "  left join mes_pgm_hd b on a.pgm_id=b.pgm_id \n"
				+ "  left join bs_mtrl c on b.org_code=c.org_code and  a.mtrl_code=c.mtrl_code  \n"
				+ "  left join bs_dev d on b.org_code=d.org_code and  a.dev_code=d.dev_code\n"
				+ "  where a.pgm_id=:pgm_id \n";
		
		dsMesPgmDt.forEach(row->{
			DataRow mesPgmDtParam = DataRowImpl.create();
			mesPgmDtParam.setString("pgm_id", row.getString("pgm_id"));
			DataTable mesPgmDtTable = masterDaoHelper.select(sql,mesPgmDtParam);
			if(mesPgmDtTable.isEmpty()) {
				// bom_side is turned into its display name for the message. The presence of
				// bom_ver decides which of the two messages is raised.
				String bomSideName = columnMapHelper.getColumnValueName("bom_side", row.getInt("bom_side"));
				if(row.existsAndNotEmpty("bom_ver"))
				{
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2368", 
							row.getString("prod_code"),row.getString("pl_code"),bomSideName,row.getString("bom_ver")));
				}else {
					//若为空，请先保存程序
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2369", 
							row.getString("prod_code"),row.getString("pl_code"),bomSideName));
				}
			}
			
			// Rows from different programs are pooled, so the grouping step compares programs
			// against each other.
			dsPgmDt.addRows(mesPgmDtTable.getRows());
		});
		
		//set null
		dsPgmDt.forEach(row-> row.setNull("pgm_grp_result","pgm_grp_desc"));
	}

	
	//按设备-子站-站位分组判断
	private void dealDataWithGroupBy(DataTable dsPgmDt) {
		// Builds the key as "dev-sub-pos" by string concatenation. For example, a row with
		// dev_code D1, sub_code 2 and pos_code 5 goes under "D1-2-5". A missing part appears as
		// "null", so such rows still share a key.
		Map<String,List<DataRowImpl>> groupResult = (Map) dsPgmDt.stream().collect(Collectors.groupingBy(o->
	    o.getString("dev_code")+"-"+o.getString("sub_code")+"-"+o.getString("pos_code")));
	
		Set<String> devAndSubAndPosKey = groupResult.keySet();
		for(String key : devAndSubAndPosKey) {
			// Rows whose is_skip is neither "n" nor "y" fall into neither list, so their result
			// stays null from the earlier reset.
			List<DataRowImpl> isSkipFalseList =  groupResult.get(key).stream().filter(o-> "n".equals(o.getString("is_skip"))).collect(Collectors.toList());
			List<DataRowImpl> isSkipTrueList =  groupResult.get(key).stream().filter(o-> "y".equals(o.getString("is_skip"))).collect(Collectors.toList());
			isSkipTrueList.forEach(row->{
				// Skipped positions always pass, whatever material they carry.
				row.setInt("pgm_grp_result",1);
			});
			if(!isSkipFalseList.isEmpty()) {
				String mtrlCode = isSkipFalseList.get(0).getString("mtrl_code");
				// Every non-skipped row in the slot must share the first row's mtrl_code. For
				// example, if slot D1-2-5 loads M100 in one program and M200 in another, both rows
				// get 0 and the message. If both load M100, both rows get 1.
				boolean allEquals = isSkipFalseList.stream().allMatch(o-> mtrlCode.equals(o.getString("mtrl_code")));
				if(!allEquals) {
					//加判断不通过
					isSkipFalseList.forEach(row->{
						row.setInt("pgm_grp_result",0);
						row.setString("pgm_grp_desc",messageHelper.getAsFormat("mes.msg.1037"));
					});
				}else {
					isSkipFalseList.forEach(row->{
						//加判断通过
						row.setInt("pgm_grp_result",1);
					});
				}
			}
		}
	}
	
}
