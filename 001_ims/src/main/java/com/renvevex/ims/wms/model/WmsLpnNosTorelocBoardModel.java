/*
 * Lists bs_lpn_stock rows that have a positive quantity and no storage location and that sit in
 * stores with ppt_type 1, limited to the stores the current user may see. The constructor stores a
 * CTE-based base SQL. beforeSelect and internalSelect bind the user's org list and user code into
 * it. internalSelect then appends a store filter and a database-specific paging clause, runs the
 * page query, and runs a count query offset one page further to decide whether more records exist.
 * getPhaseData runs the same store-visibility CTEs on their own and returns the visible stores
 * with their org names.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsLpnNosTorelocBoard")
public class WmsLpnNosTorelocBoardModel extends QueryDataModel {

	@Autowired
	private MasterDaoHelper masterDaoHelper;


	/**
	 * The SQL needs both :org_power_list and :user_code, so every query path must set the two
	 * before the text is parsed.
	 */
	public WmsLpnNosTorelocBoardModel() {
		//基础属性设定
		this.setModelCode("wms_lpn_nos_toreloc_board");
		//基础SQL
		StringBuilder sql = new StringBuilder();
		// tmp_all_store holds the stores of every org in :org_power_list. tmp_store_fp narrows
		// them to stores that have a bs_store_power row for this user with ref_obj_type 1 and
		// is_valid 'y'.
		sql.append("with tmp_all_store as (\n");
		sql.append("  select * from bs_store where org_code in (:org_power_list)\n");
		sql.append("), \n");
		sql.append("tmp_store_fp as (\n");
		sql.append("  select b.* \n");
		sql.append("  from bs_store_power a \n");
		sql.append("    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n");
		sql.append("  where a.ref_obj_type =1 \n");
		sql.append("    and a.ref_obj_code=:user_code \n");
		sql.append("    and a.is_valid=N'y'\n");
		sql.append("),\n");
		// If tmp_store_fp is empty, the second branch returns all of tmp_all_store. Otherwise its
		// not exists yields nothing, so union all never mixes or duplicates the two sets, and
		// users with no store power rows see every store of their orgs.
		sql.append("tmp_valid_store as (\n");
		sql.append("  select * from tmp_store_fp\n");
		sql.append("  union all\n");
		sql.append("  select * \n");
		sql.append("  from tmp_all_store \n");
		sql.append("  where not exists(select 1 from tmp_store_fp)\n");
		sql.append(")\n");


		// row_number replaces global_id with a 1-based sequence in descending global_id order, so
		// the returned global_id is a row position, not the stored key.
		sql.append("select row_number() over(order by bls.global_id desc) global_id,bls.lpn, bls.org_code, bls.mtrl_code, bls.lpn_qty,\n");
		sql.append("bls.loc_stat,bls.qlty_stat, bls.store_code,bs.store_name , bls.storeloc_code, \n");
		sql.append("bls.ro_date, bm.mtrl_name, bm.mtrl_desc, \n");
		sql.append("vi_created_name.created_name,io.org_name ,bls.created_by ,bls.created_date \n");
		sql.append("from bs_lpn_stock bls \n");
		sql.append("inner join bs_mtrl bm on bm.org_code =bls.org_code and bls.mtrl_code = bm.mtrl_code  \n");
		sql.append("inner join tmp_all_store bs on bs.org_code =bls.org_code and bls.store_code = bs.store_code \n");
		sql.append("left join ims_org io on bls.org_code =io.org_code\n");
		sql.append("left join vi_created_name on bls.created_by=vi_created_name.user_code\n");
		// The statement ends inside its where clause, so internalSelect can append "and ..."
		// filters and paging clauses straight onto it.
		sql.append("where bls.lpn_qty > 0 and bls.storeloc_code is null and bs.ppt_type = 1 \n");
		sql.append("and exists (select * from tmp_valid_store where tmp_valid_store.org_code = bls.org_code and tmp_valid_store.store_code = bls.store_code)\n");

		this.setBaseSelectSql(sql.toString());
		//是否校验组织权限
		this.setCheckOrgAuthority("n");
		//主表
		this.setTableName("bs_lpn_stock");
	}



	/**
	 * Supplies a default sort when the caller sends none, and binds the org list and user code the
	 * base SQL needs.
	 */
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("ro_date,org_code,org_code,store_code");
		}
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		fixedParams.setObject("user_code", requestHelper.getUser().getUserCode());
	}

	/**
	 * Builds and runs the page query itself instead of relying on the parent. Only Oracle,
	 * PostgreSQL and DM are handled; any other database type throws UnsupportedDbException before
	 * any SQL runs.
	 */
	@Override
	protected DataTable internalSelect(SelectParams selectParams, DataRow fixedParams) {
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		fixedParams.setObject("user_code", requestHelper.getUser().getUserCode());

// 元数据直接查询，不分页
		if("metadata".equals(selectParams.getSelectModel())){
			// Metadata requests go straight to the parent, with no paging clause and no count
			// query.
			return super.internalSelect(selectParams,fixedParams);
		}
		//重新查询分页
		DataRow pageFixedParams=DataRowImpl.create();
		pageFixedParams.addAll(fixedParams);
		SelectParams pageSelectParams=new SelectParams();
		Collection<ConditionGroup> conditionGroups=selectParams.getConditionGroups();
		for (ConditionGroup c:conditionGroups){
			pageSelectParams.add(c);
		}
		Collection<PageConfig> pageConfigs=selectParams.getPageConfigs();
		for (PageConfig c:pageConfigs) {
			pageSelectParams.addPageConfig(c);
		}
		pageSelectParams.setOrderBy(selectParams.getOrderBy());
		pageSelectParams.setSelectModel(selectParams.getSelectModel());
		pageSelectParams.setIncludeTotal(selectParams.getIncludeTotal());
		pageSelectParams.setMenuCode(selectParams.getMenuCode());
		pageSelectParams.setModelCode(selectParams.getModelCode());
		pageSelectParams.setEnableColumnMap(selectParams.getEnableColumnMap());
		pageSelectParams.setPageNo(selectParams.getPageNo());
		pageSelectParams.setPageSize(selectParams.getPageSize());

		int pageNo=selectParams.getPageNo();
		int pageSize=selectParams.getPageSize();

		// Page 1 gets only t_first; later pages get t_now as rows to skip and t_size as the page
		// size. For example, pageNo 3 with pageSize 20 gives t_now 40 and t_size 20, which is rows
		// 41 to 60. The count parameters always use t_now = pageNo*pageSize, here 60, the start of
		// the next page.
		if (this.configHelper.getDatabaseType()== DatabaseType.ORACLE) {
			if(pageNo==1) {
				fixedParams.setInt("t_first", pageSize);
			}else if(pageNo>1){
				fixedParams.setInt("t_now",((pageNo-1)*pageSize));
				fixedParams.setInt("t_size",pageSize);
			}
			pageFixedParams.setInt("t_now",(pageNo*pageSize));
			pageFixedParams.setInt("t_size",pageSize);
		}else if(this.configHelper.getDatabaseType()==DatabaseType.POSTGRESQL){
			//limit
			if(pageNo==1) {
				fixedParams.setInt("t_first", pageSize);
			}else if(pageNo>1){
				fixedParams.setInt("t_now",((pageNo-1)*pageSize));
				fixedParams.setInt("t_size",pageSize);
			}
			pageFixedParams.setInt("t_now",(pageNo*pageSize));
			pageFixedParams.setInt("t_size",pageSize);
		} else if (this.configHelper.getDatabaseType()==DatabaseType.DM) {
			if(pageNo==1) {
				fixedParams.setInt("t_first", pageSize);
			}else if(pageNo>1){
				fixedParams.setInt("t_now",((pageNo-1)*pageSize));
				fixedParams.setInt("t_size",pageSize);
			}
			pageFixedParams.setInt("t_now",(pageNo*pageSize));
			pageFixedParams.setInt("t_size",pageSize);

		}else {
			throw new UnsupportedDbException(configHelper.getDatabaseType());
		}

		// From here selectParams carries page 1. The real page number survives in pageSelectParams
		// and is reported from there at the end.
		selectParams.setPageNo(1);

		DataTable resultTable=new DataTable();
		// Copies the constant and paging values into the parameter row bound by the data query;
		// pageParams receives the count query's values the same way.
		DataRow params=selectParams.getParams();
		if(fixedParams!=null){
			fixedParams.forEach((key,value)-> params.setObject(key,value));
		}
		DataRow pageParams=selectParams.getParams();
		if(pageFixedParams!=null){
			pageFixedParams.forEach((key,value)-> pageParams.setObject(key,value));
		}

		//替换SQL
		StringBuilder stringBuilder=new StringBuilder(this.getBaseSelectSql());
		StringBuilder stringBuilderCountSql=new StringBuilder(this.getBaseSelectSql());
		//如果有指定的仓库条件，则使用 in 替换 等于
		Collection<ConditionDto> storeCodeColumnCode=selectParams.getConditionDto("store_code");
		// A chosen store_code is rendered as "bls.store_code in (:store_code)" so a multi-value
		// choice works. Its value is set on all three parameter rows, and its condition group is
		// removed from selectParams so the data query's condition SQL no longer renders it.
		if(!storeCodeColumnCode.isEmpty()){
			String sql="and bls.store_code in (:store_code) \n ";
			stringBuilder.append(sql);
			stringBuilderCountSql.append(sql);
			//必须要，否则sqlparams会进去替换了in
			fixedParams.setObject("store_code", CoreUtils.getAnyOne(storeCodeColumnCode).getCondition().getValue());
			pageParams.setObject("store_code",CoreUtils.getAnyOne(storeCodeColumnCode).getCondition().getValue());
			params.setObject("store_code", CoreUtils.getAnyOne(storeCodeColumnCode).getCondition().getValue());

			//移除条件
			selectParams.remove(CoreUtils.getAnyOne(storeCodeColumnCode).getGroup());
		}
		//分页语句
		if(configHelper.getDatabaseType()== DatabaseType.ORACLE) {
			// Each ${ } block refers to the parameters of one case: t_first for the first page, or
			// t_now and t_size for later pages, matching what was set above. PostgreSQL uses
			// limit/offset; Oracle and DM use offset/fetch next.
			String sql="${ fetch next :t_first rows only }\n${ offset :t_now rows fetch next :t_size rows only }\n";
			stringBuilder.append(sql);
			stringBuilderCountSql.append(sql);
		}else if(configHelper.getDatabaseType()==DatabaseType.POSTGRESQL){
			String sql=" ${ limit :t_first}\n${ limit :t_size offset :t_now} \n";
			stringBuilder.append(sql);
			stringBuilderCountSql.append(sql);
		}else if(configHelper.getDatabaseType()==DatabaseType.DM) {
			String sql="${ fetch next :t_first rows only }\n${ offset :t_now rows fetch next :t_size rows only }\n";
			stringBuilder.append(sql);
			stringBuilderCountSql.append(sql);
		}else {
			throw new UnsupportedDbException(configHelper.getDatabaseType());
		}
		//替换常参
		String 	mSql= stringBuilder.toString();
		// The data query is built in three steps. Constant parameters are substituted into the
		// text, the remaining filter conditions are merged in through getEmSql, and
		// sqlConvertHelper produces the final select using condition maps read from the
		// substituted text.
		String fBaseSql= SqlParserUtils.getSql(mSql,params);
		//替换筛选参数
		String baseSql=SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType()));
		//查询条件必须以外部为主而非侧视图
		Collection<ConditionMapDto> conditionMapList=SqlParserUtils.getConditionMaps(fBaseSql);
		String sql=sqlConvertHelper.getSelectSql(this.getDatabaseType(),baseSql,selectParams,conditionMapList);

		//替换总数SQL
		String 	cSql= stringBuilderCountSql.toString();
		// The count query repeats those steps with pageParams and pageSelectParams, so it is built
		// from the next-page offset.
		String cBaseSql= SqlParserUtils.getSql(cSql,pageParams);
		//替换筛选参数
		String contBaseSql=SqlParserUtils.getEmSql(cBaseSql, pageSelectParams.getConditionSql(getDatabaseType()));
		//查询条件必须以外部为主而非侧视图
		Collection<ConditionMapDto> conditionMapListCount=SqlParserUtils.getConditionMaps(cBaseSql);
		String getCountSqlPage=sqlConvertHelper.getRowCountSql(getDatabaseType(),contBaseSql,pageSelectParams,conditionMapListCount);
		// The single row returned carries the count in column f1, which is read below.
		DataRow countDatePage=masterDaoHelper.selectOne(getCountSqlPage,pageParams);


		//进行结果查询
		DataTable dataTable= masterDaoHelper.select(sql,params);
		resultTable.assignedColumnAttribute(dataTable);

		resultTable=masterDaoHelper.select(sql,params);
		//是否有下一页 y 有 n没有
		String moreRecords="y";
		// moreRecords becomes "n" only when the count past this page equals zero. For example,
		// page 3 of size 20 with 55 matching rows finds nothing beyond row 60, so the client is
		// told there is no next page.
		if(NumberUtils.equal(countDatePage.getNumeric("f1"),BigDecimal.ZERO)){
			moreRecords="n";
		}
		resultTable.setMoreRecords(moreRecords);
		// Totals are never computed here. Both are set to -1, and only moreRecords tells the
		// caller whether to request another page.
		resultTable.setTotalPage(-1L);
		resultTable.setTotalSize(-1L);
		resultTable.setPageNo(pageSelectParams.getPageNo());
		resultTable.setPageSize(selectParams.getPageSize());
		return resultTable;
	}

	/**
	 * POST /getStockData returns the stores visible to the current user, with org names, under the
	 * key bs_stock. It applies the same visibility CTEs as the board query but not its ppt_type
	 * filter.
	 */
	@ResponseBody
	@RequestMapping(value = "/getStockData", method = RequestMethod.POST)
	public DataRow getPhaseData(@RequestBody final Params params){
		String querySql = "with tmp_all_store as (\n" +
				  "  select * from bs_store where org_code in (:org_power_list)\n" +
				  "), \n" +
				  "tmp_store_fp as (\n" +
				  "  select b.* \n" +
				  "  from bs_store_power a \n" +
				  "    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" +
				  "  where a.ref_obj_type =1 \n" +
				  "    and a.ref_obj_code=:user_code \n" +
				  "    and a.is_valid=N'y'\n" +
				  "),\n" +
				  "tmp_valid_store as (\n" +
				  "  select * from tmp_store_fp\n" +
				  "  union all\n" +
				  "  select * \n" +
				  "  from tmp_all_store \n" +
				  "  where not exists(select 1 from tmp_store_fp)\n" +
				  ")\n" +
				  "select tmp_valid_store.*,ims_org.org_name from tmp_valid_store\n" +
				  "left join ims_org on tmp_valid_store.org_code = ims_org.org_code ";
		// Server-side values overwrite any org_power_list or user_code sent in the request body.
		params.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		params.setObject("user_code", requestHelper.getUser().getUserCode());
		DataTable dataTable = masterDaoHelper.select(querySql, params);
		DataRow result = new DataRowImpl();
		result.setObject("bs_stock", dataTable);
		return result;
	}
}
