/*
 * Reconciles warehouse stock from three sources for the "mainlist" select: on-hand LPN stock
 * summed from bs_lpn_stock, quantities returned by a third-party stock service, and unposted
 * bs_queue transactions. afterSelect reads the chosen compare fields and builds a grouped SQL over
 * the LPN stock. When every chosen field is one the queue can be grouped by, it also builds a
 * second grouped SQL over bs_queue, then runs both. Rows are paired field by field: each matched
 * queue or third-party row is removed and its quantity copied onto the stock row, with
 * wms_diff_qty = wms_ims_qty + wms_queue_qty - wms_third_qty. Unpaired third-party and queue rows
 * are appended with zero stock, and the combined table replaces the rows of the base select.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as data model "wms/wmsStoreComparisonQuery"; afterSelect changes the result only for
 * the select model "mainlist".
 */
@DataModel("wms/wmsStoreComparisonQuery")
public class WmsStoreComparisonQueryModel extends QueryDataModel {

	/**
	 * Supplies the third-party stock rows through bsGetThirdStockQtyApi.
	 */
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	
	/**
	 * Runs the stock and queue queries and gives the server time used for the queue date window.
	 */
	@Autowired
    MasterDaoHelper masterDaoHelper;
	
	public WmsStoreComparisonQueryModel() {
		setModelCode("wms_store_comparison_query");
		
		setTableName("bs_lpn_stock");
		
		// Lists every column the comparison can fill, with literal values for rma_code, the four
		// quantity columns and compare_fields; for mainlist selects afterSelect clears these rows
		// and refills the table.
		setBaseSelectSql("select a.global_id,a.org_code,a.lpn,a.mtrl_code,a.qlty_stat,a.store_code,"
				+ "a.po_code,a.asn,a.storeloc_code,\n"
				+ "a.sup_code,a.sup_mtrl_code,a.lotno,a.erp_lotno,a.dc,a.mf_date,a.mf_code,a.mf_mtrl_code,\n"
				+ "a.cust_code,a.cust_mtrl_code,a.is_scrap,a.scfm_code,a.ext_lpn,a.is_rc,a.sku_code,\n"
				+ "a.country_code,a.remark,'' rma_code,0.0000001 wms_ims_qty,0.0000001 wms_queue_qty,"
				+ "0.0000001 wms_third_qty,0.0000001 wms_diff_qty,\n"
				+ "b.mtrl_name ,b.mtrl_desc ,b.mtrl_spcl,b.mtrl_ptype,b.mtrl_lev,b.mg_type,"
				+ "c.store_name ,d.sup_name ,e.cust_name ,f.sku_name, g.country_name ,h.mf_name ,j.org_name,0 compare_fields \n"
				+ "from bs_lpn_stock a\n"
				+ "left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+ "left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code \n"
				+ "left join bs_sup d on a.sup_code=d.sup_code\n"
				+ "left join bs_cust e on a.cust_code=e.cust_code\n"
				+ "left join bs_mtrl_sku_hd f on a.org_code=f.org_code and a.sku_code=f.sku_code\n"
				+ "left join bs_country g on a.country_code=g.country_code\n"
				+ "left join bs_mf h on a.mf_code=h.mf_code\n"
				+ "left join ims_org j on a.org_code=j.org_code  \n");
		
	}

	/**
	 * Order matters here: the store_code filter value is read before conditions are renamed to
	 * their "a." columns, and the renamed conditions are then looked up by the new names for the
	 * queue filter. The compare_fields group is removed before the stock where clause is
	 * generated, since compare_fields is only a literal in the base select, not a bs_lpn_stock
	 * column.
	 */
	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		// Other select models keep the base select result unchanged.
		if (!"mainlist".equals(selectParams.getSelectModel()))
			return;
		
		String[] columnNames={"mtrl_code","store_code", "org_code"};
		// Keeps the raw value of the first store_code condition; it is later bound as
		// store_code_list to limit the mirrored destination rows of the queue query to those
		// stores.
		Object storeCodeVal=null;
		Collection<ConditionDto> columnStoreCol = selectParams.getConditionDto("store_code");
		if(columnStoreCol.size() > 0) {

			ConditionDto conditionDto = CoreUtils.getAnyOne(columnStoreCol);
			storeCodeVal=conditionDto.getCondition().getValue();
		}
		
		// Prefixes the mtrl_code, store_code and org_code conditions with alias a, so the
		// generated where clauses name the columns of the table aliased a in both queries.
		for (String columnName : columnNames) {
			Collection<ConditionDto> columnCode = selectParams.getConditionDto(columnName);
			if(columnCode.size() > 0) {

				ConditionDto conditionDto = CoreUtils.getAnyOne(columnCode);
				conditionDto.getCondition().setColumnCode("a."+columnName);
			}
		}
		
		//入庫數量
		List<String> list1=Arrays.asList("WMSCFM001","WMSCFM002","WMSCFM003","WMSCFM004","WMSCFM005","WMSCFM006",
			"BS0028","BS0032","BS0035","BS0036","BS0041","BS0042","BS0049","BS0050","BS0051","BS0055",
			"WMS0002","WMS0012","WMS0014","WMS0015","WMS0019","WMS0022","MAS0018","MAS0001"
		);
		//合格
		List<String> list2=Arrays.asList("WMSCFM001","WMSCFM002","BS0028","BS0029","BS0030","BS0031",
				"BS0032","BS0036","BS0037","BS0039","BS0040","BS0041","BS0042","BS0043",
				"BS0050","BS0055","BS0062","WMS0001","WMS0002","WMS0003","WMS0004",
				"WMS0005","WMS0006","WMS0007","WMS0012","WMS0014","WMS0017","WMS0018",
				"WMS0019","WMS0023","WMS0024","WMS0025","QCS0003","QCS0006"
				);
			
		//不合格
		List<String> list3=Arrays.asList("WMSCFM003","WMSCFM004","WMSCFM005","WMSCFM006",
				"BS0033","BS0034","BS0035","BS0044","BS0045","BS0046","BS0047","BS0048","BS0049","BS0051",
				"WMS0015","WMS0020","WMS0021","WMS0022","QCS0004","QCS0005","QCS0007","QCS0008"
				);
		//需同時反向計入目的組織/倉庫的交易類型
		List<String> list4=Arrays.asList("BS0030","BS0033","WMS0017","WMS0020","BS0047");
		//可比對queue庫存的比對欄位
		List<Integer> isDsQueueStock=Arrays.asList(0,2,4,11,22,25,3);
		// Compare codes are positions in the column-name array used by the matching loops: 0 is
		// org_code, 3 qlty_stat, 13 mf_date, 25 rma_code, so codes must lie in 0 to 25. The lists
		// above are bound into the queue SQL: list1 negates the quantity, list2 and list3 set
		// qlty_stat 2 and 3, list4 marks types mirrored to the destination org and store.
		// isDsQueueStock holds the codes the queue query can group by.
		List<Integer> compareFields= new ArrayList<Integer>();
		String sumLevel="";
		// The condition value is cast to a List of BigDecimal codes; sumLevel keeps its text form
		// only to decide whether a group by is added. Codes from several compare_fields conditions
		// are all collected, and sumLevel holds the last value.
		Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("compare_fields");
		for (ConditionDto conditionDto : conditionDtos) {
			Object value = conditionDto.getCondition().getValue();
			if(value != null && StringUtils.isNotEmpty(value.toString())) {
				sumLevel= value.toString();
				@SuppressWarnings("unchecked")
				List<BigDecimal> list=(List<BigDecimal>)value;
				for (BigDecimal bigValue : list) {
					compareFields.add(bigValue.intValue());
				}
				
			}
		}
		// judge is true only when at least one code is chosen and every code is in isDsQueueStock;
		// e.g. codes [0,2,4] enable the queue query, while [0,2,8] do not because 8 is absent. The
		// same variable is reused later as the per-row match flag.
		boolean judge=false;
		if(!compareFields.isEmpty()) {
			judge=true;
			for (Integer i : compareFields) {
				if(!isDsQueueStock.contains(i)) {
					judge=false;
					break;
				}
			}	
		}
		
		
		// The stock query is joined below as sql1 + sql2 + sql25 + sql3: an outer select over an
		// inner grouped sum, with name columns added through outer joins. Queue and third-party
		// quantities start at 0 and wms_diff_qty starts equal to wms_ims_qty, so a row that
		// matches nothing shows its whole stock as the difference.
		StringBuilder sql1 = new StringBuilder("select a.*,0 wms_queue_qty,0 wms_third_qty, a.wms_ims_qty wms_diff_qty \n");
		StringBuilder sql2 = new StringBuilder("from (\nselect sum(a.lpn_qty) wms_ims_qty \n");
		// Only stock with positive lpn_qty, loc_stat 1 and lpn_lock_type other than 3 is summed,
		// limited to the organisations in org_power_list; bs_lpn_attr rows of lpnattr_type 1
		// supply the value read for code 25.
		StringBuilder sql25 = new StringBuilder(" from bs_lpn_stock a \n  left join bs_lpn_attr on a.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type=1\n"
				+ "where org_code in (:org_power_list)\n  and lpn_qty>0\n"
				+ "  and loc_stat=1\n  and lpn_lock_type not in (3)\n ");
		StringBuilder getQueue4= new StringBuilder("");
		StringBuilder sql3 = new StringBuilder(") a \n");
		StringBuilder getQueue2=new StringBuilder("");
		StringBuilder groupBy=new StringBuilder("");
		StringBuilder getQueue1 = new StringBuilder();
		// The material, store and sku name joins match on a.org_code, which the outer select only
		// sees when org_code is grouped. Without code 0 those fields are grouped but get no name
		// columns.
		if( compareFields.contains(0)) {//組織別
			groupBy.append(groupBy.length()>0 ? ",a.org_code "  :"a.org_code ");
			sql1.append(",j.org_name ");
			sql2.append(",a.org_code ");
			sql3.append(" left join ims_org j on a.org_code=j.org_code \n");
			if( compareFields.contains(2)) {//料號
				sql1.append(",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.mtrl_ptype,b.mtrl_lev,b.mg_type ");
				sql3.append(" left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
				groupBy.append(groupBy.length()>0 ? ",a.mtrl_code":"a.mtrl_code");
				sql2.append(",a.mtrl_code ");
			}
			if( compareFields.contains(4)) {//儲位
				sql1.append(",c.store_name ");
				sql3.append(" left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code \n");
				groupBy.append(groupBy.length()>0 ? ",a.store_code":"a.store_code");
				sql2.append(",a.store_code ");
			}
			// The sku name join also matches on mtrl_code, so it is added only when code 2 groups
			// mtrl_code too.
			if( compareFields.contains(22)) {//sku
				if( compareFields.contains(2)) {//料號
					sql1.append(",f.sku_name ");
					sql3.append(" left join bs_mtrl_sku_hd f on a.org_code=f.org_code and a.sku_code=f.sku_code and f.mtrl_code = a.mtrl_code \n");
				}
				groupBy.append(groupBy.length()>0 ? ",a.sku_code":"a.sku_code");
				sql2.append(",a.sku_code ");
			}
		} else {
			if( compareFields.contains(2)) {//料號
				
				groupBy.append(groupBy.length()>0 ? ",a.mtrl_code":"a.mtrl_code");
				sql2.append(",a.mtrl_code ");
			}
			if( compareFields.contains(4)) {//儲位
				groupBy.append(groupBy.length()>0 ? ",a.store_code":"a.store_code");
				sql2.append(",a.store_code ");
			} 
			if( compareFields.contains(22)) {//sku
				groupBy.append(groupBy.length()>0 ? ",a.sku_code":"a.sku_code");
				sql2.append(",a.sku_code ");
			}
		}
		
		// Supplier, customer, country and manufacturer names join on their code alone, so they are
		// added whatever the org choice.
		if( compareFields.contains(8)) {//供應商
			sql1.append(",d.sup_name ");
			sql2.append(",a.sup_code ");
			sql3.append(" left join bs_sup d on a.sup_code=d.sup_code \n");
			groupBy.append(groupBy.length()>0 ? ",a.sup_code ":"a.sup_code ");
		}
		
		if( compareFields.contains(16)) {//客戶
			sql1.append(",e.cust_name ");
			sql2.append(",a.cust_code ");
			sql3.append(" left join bs_cust e on a.cust_code=e.cust_code \n");
			groupBy.append(groupBy.length()>0 ? ",a.cust_code ":"a.cust_code ");
		}
		
		if( compareFields.contains(23)) {//原產國
			sql1.append(",g.country_name ");
			sql2.append(",a.country_code ");
			sql3.append(" left join bs_country g on a.country_code=g.country_code \n");
			groupBy.append(groupBy.length()>0 ? ",a.country_code ":"a.country_code ");
		}
		
		if( compareFields.contains(14)) {//廠商
			sql1.append(",h.mf_name ");
			sql2.append(",a.mf_code ");
			sql3.append(" left join bs_mf h on a.mf_code=h.mf_code \n");
			groupBy.append(groupBy.length()>0 ? ",a.mf_code ":"a.mf_code ");
		}
		
		// The remaining codes only add a grouping column and get no name columns.
		if( compareFields.contains(1)) {//LPN
			sql2.append(",a.lpn ");
			groupBy.append(groupBy.length()>0 ? ",a.lpn ":"a.lpn ");
		}
		
		if( compareFields.contains(3)) {//品質狀態
			sql2.append(",a.qlty_stat ");
			groupBy.append(groupBy.length()>0 ? ",a.qlty_stat ":"a.qlty_stat ");
		}
		
		if( compareFields.contains(5)) {//po
			sql2.append(",a.po_code ");
			groupBy.append(groupBy.length()>0 ? ",a.po_code ":"a.po_code ");
		}
		
		if( compareFields.contains(6)) {//asn
			sql2.append(",a.asn ");
			groupBy.append(groupBy.length()>0 ? ",a.asn ":"a.asn ");
		}
		
		if( compareFields.contains(7)) {//區域
			sql2.append(",a.storeloc_code ");
			groupBy.append(groupBy.length()>0 ? ",a.storeloc_code ":"a.storeloc_code ");
		}
		
		if( compareFields.contains(9)) {//供應商品號
			sql2.append(",a.sup_mtrl_code ");
			groupBy.append(groupBy.length()>0 ? ",a.sup_mtrl_code ":"a.sup_mtrl_code ");
		}
		
		if( compareFields.contains(10)) {//供應商批號
			sql2.append(",a.lotno ");
			groupBy.append(groupBy.length()>0 ? ",a.lotno ":"a.lotno ");
		}
		
		if( compareFields.contains(11)) {//入庫批號
			sql2.append(",a.erp_lotno ");
			groupBy.append(groupBy.length()>0 ? ",a.erp_lotno ":"a.erp_lotno ");
		}
		
		if( compareFields.contains(12)) {//DC
			sql2.append(",a.dc ");
			groupBy.append(groupBy.length()>0 ? ",a.dc ":"a.dc ");
		}
		
		if( compareFields.contains(13)) {//生產日期
			sql2.append(",a.mf_date ");
			groupBy.append(groupBy.length()>0 ? ",a.mf_date ":"a.mf_date ");
		}
		
		if( compareFields.contains(15)) {//廠商品號
			sql2.append(",a.mf_mtrl_code ");
			groupBy.append(groupBy.length()>0 ? ",a.mf_mtrl_code ":"a.mf_mtrl_code ");
		}
		
		if( compareFields.contains(17)) {//客戶品號
			sql2.append(",a.cust_mtrl_code ");
			groupBy.append(groupBy.length()>0 ? ",a.cust_mtrl_code ":"a.cust_mtrl_code ");
		}
		
		if( compareFields.contains(18)) {//有無壞品
			sql2.append(",a.is_scrap ");
			groupBy.append(groupBy.length()>0 ? ",a.is_scrap ":"a.is_scrap ");
		}
		
		if( compareFields.contains(19)) {//scrap form
			sql2.append(",a.scfm_code ");
			groupBy.append(groupBy.length()>0 ? ",a.scfm_code ":"a.scfm_code ");
		}
		
		if( compareFields.contains(20)) {//外部批號
			sql2.append(",a.ext_lpn ");
			groupBy.append(groupBy.length()>0 ? ",a.ext_lpn ":"a.ext_lpn ");
		}
		if( compareFields.contains(21)) {//重包裝
			sql2.append(",a.is_rc ");
			groupBy.append(groupBy.length()>0 ? ",a.is_rc ":"a.is_rc ");
		}
		
		if( compareFields.contains(24)) {//Remark
			sql2.append(",a.remark ");
			groupBy.append(groupBy.length()>0 ? ",a.remark ":"a.remark ");
		}
		// The attribute value is aliased rma_code so the matching loops read it under the same
		// name as the queue rows.
		if( compareFields.contains(25)) {//RMA
			
			sql2.append(",bs_lpn_attr.lpnattr_value rma_code ");
			groupBy.append(groupBy.length()>0 ? ",bs_lpn_attr.lpnattr_value ":"bs_lpn_attr.lpnattr_value ");
		}
		
		// params goes to the third-party service with the whole SelectParams under afilter_str,
		// while compare_fields is still in it; org_power_list is added afterwards and is bound by
		// both SQL queries.
		DataRow params = new DataRowImpl();
       	DataRow result = new DataRowImpl();
       	params.setObject("afilter_str", selectParams);
       	bsServiceIntercept.bsGetThirdStockQtyApi(params, result);
       	
       	params.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
       	
       	DataTable dsThirdStock=new DataTable();
       	// If the service returns no ds_third_stock, or returns something other than a DataTable,
       	// the comparison runs with an empty third-party table.
       	if(result.existsAndNotNull("ds_third_stock")) {
       		Object stock = result.getObject("ds_third_stock");
       		if(stock instanceof DataTable) {
       			dsThirdStock= (DataTable) stock;
       		}
       	}
       	
		//第三方庫存數量截位至數量精度
   		if(dsThirdStock.isNotEmpty()) {
   			// RoundingMode.DOWN truncates toward zero; e.g. at scale 2, 12.349 becomes 12.34 and
   			// -12.349 becomes -12.34.
   			dsThirdStock.forEach(x->{
   				if(x.existsAndNotEmpty("wms_third_qty")) {
   					x.setNumeric("wms_third_qty",x.getNumeric("wms_third_qty").setScale(ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN));
   				}
   				
   			});
   		}
       
		
		String getDsQueueStock = "";
		StringBuilder getQueue3 = new StringBuilder();
		if(judge) {
			
			// tmp_queue reads unposted, undeleted bs_queue rows in the :start to :end window.
			// list1 types count negatively, and qlty_stat becomes 2 for list2, 3 for list3 and 1
			// otherwise, with list2 tested first.
			getQueue4=new StringBuilder("with tmp_queue as (\n"
					+ "select a.org_code,a.mtrl_code,a.store_code,a.erp_lotno,a.sku_code,a.rma_code,\n"
					+ "  case when a.trx_type in (:list1)  then a.quantity*-1 \n  else a.quantity end quantity, \n"
					+ "  case when a.trx_type in (:list2) then 2 \n"
					+ "when a.trx_type in (:list3) then 3 \n  else 1 end qlty_stat,"
					+ "a.to_org_code,a.to_store_code,a.trx_type\n"
					+ "from bs_queue a\n"
					+ "where a.org_code in(:org_power_list)\n  and a.trx_post='n'\n  and a.is_del='n'\n"
					+ "  and a.trx_date between :start and :end\n");
			// tmp_queue_stock keeps only qlty_stat 2 and 3 rows and adds, for list4 types, a
			// mirror row on to_org_code and to_store_code with the sign reversed. For example, a
			// list4 row whose tmp_queue quantity is 10 gives 10 to its source and -10 to its
			// destination. String.format fills the %s slot before the query runs.
			getQueue1=new StringBuilder("),\ntmp_queue_stock as (\n"
					+ "  select a.org_code,a.mtrl_code,a.store_code,a.erp_lotno,a.sku_code,\n"
					+ "a.rma_code,a.quantity,a.qlty_stat \n"
					+ "  from tmp_queue a where qlty_stat in (2,3) \n"
					+ "  union all\n"
					+ "  select a.to_org_code org_code,a.mtrl_code,a.to_store_code store_code,"
					+ "a.erp_lotno,\na.sku_code,a.rma_code,a.quantity*-1 quantity,a.qlty_stat \n"
					+ "  from tmp_queue a\n"
					+ "  where trx_type in (:list4) and qlty_stat in (2,3) \n"
					+ " and a.to_org_code in(:org_power_list)\n %s \n"
					+ ")\nselect  sum(a.quantity) wms_queue_qty \n");
			getQueue2=new StringBuilder(" from tmp_queue_stock a \n group by ");	
			// Each queue-groupable code adds the same column to the select and to the group by;
			// because judge requires every code to be one of these, the group by is never empty.
			if(compareFields.contains(0)) {//組織別
				getQueue1.append(",a.org_code");
				getQueue3.append(getQueue3.length()>0 ? ",a.org_code " : "a.org_code ");
			}
			if(compareFields.contains(2)) {//料號
				getQueue1.append(",a.mtrl_code");
				getQueue3.append(getQueue3.length()>0 ? ",a.mtrl_code " : "a.mtrl_code ");
			}
			if(compareFields.contains(4)) {//儲位
				getQueue1.append(",a.store_code");
				getQueue3.append(getQueue3.length()>0 ? ",a.store_code " : "a.store_code ");
			}
			if(compareFields.contains(11)) {//入庫批號
				getQueue1.append(",a.erp_lotno");
				getQueue3.append(getQueue3.length()>0 ? ",a.erp_lotno " : "a.erp_lotno ");
			} 
			if(compareFields.contains(22)) {//sku
				getQueue1.append(",a.sku_code");
				getQueue3.append(getQueue3.length()>0 ? ",a.sku_code " : "a.sku_code ");
			}
			if(compareFields.contains(25)) {//RMA
				getQueue1.append(",a.rma_code");
				getQueue3.append(getQueue3.length()>0 ? ",a.rma_code " : "a.rma_code ");
			}
			if(compareFields.contains(3)) {//品質狀態
				getQueue1.append(",a.qlty_stat");
				getQueue3.append(getQueue3.length()>0 ? ",a.qlty_stat " : "a.qlty_stat ");
			}
		}
		
		// Removes the compare_fields group so it reaches neither where clause.
		if (!conditionDtos.isEmpty())
			selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
		
		SelectParams pageSelectParams=new SelectParams();
		DataRow queueParams = DataRowImpl.create();
		if(judge) {
			DataRow pageFixedParams = DataRowImpl.create();
			pageFixedParams.addAll(fixedParams);
			
			//查询需要的筛选条件
			Collection<ConditionGroup> conditionGroups = new ArrayList<>(16);
			// These lookups use the "a." names because the conditions were renamed above. Only the
			// org, material and store filters are carried to the queue query.
			Collection<ConditionDto> mtrlCode = selectParams.getConditionDto("a.mtrl_code");
			Collection<ConditionDto> storeCode = selectParams.getConditionDto("a.store_code");
			Collection<ConditionDto> orgCode = selectParams.getConditionDto("a.org_code");
			
			
			if (orgCode.size() > 0) {
				conditionGroups.add(CoreUtils.getAnyOne(orgCode).getGroup());
			}
			if (!mtrlCode.isEmpty()) {
				conditionGroups.add(CoreUtils.getAnyOne(mtrlCode).getGroup());
			}
			if (!storeCode.isEmpty()) {
				conditionGroups.add(CoreUtils.getAnyOne(storeCode).getGroup());
			}
			
			
			
			for (ConditionGroup c : conditionGroups) {
				pageSelectParams.add(c);
			}
			
			// The clause is appended to tmp_queue's where, so it filters bs_queue's source
			// columns; mirror rows come from tmp_queue and so also pass these source-side filters.
			String whereSql1 = pageSelectParams.whereSql(this.getDatabaseType(), null);
			if(StringUtils.isNotEmpty(whereSql1)) {
				getQueue4.append(" and "+whereSql1);
			}
			
			// Assembled order: tmp_queue CTE, tmp_queue_stock CTE ending in the final select list,
			// from clause, group by columns.
			getDsQueueStock = getQueue4.append(getQueue1).append(getQueue2).append(getQueue3).toString();
		}
		Collection<ConditionDto> columnOrgCode = selectParams.getConditionDto("org_code");
		if(columnOrgCode.size() > 0) {

			ConditionDto conditionDto = CoreUtils.getAnyOne(columnOrgCode);
			conditionDto.getCondition().setColumnCode("a.org_code");
		}
		Collection<ConditionDto> columnStoreCode = selectParams.getConditionDto("store_code");
		if(columnStoreCode.size() > 0) {

			ConditionDto conditionDto = CoreUtils.getAnyOne(columnStoreCode);
			conditionDto.getCondition().setColumnCode("a.store_code");
		}
		
		
		// Remaining conditions, already renamed to alias a, filter the inner stock select; without
		// compare fields no group by is added, and the inner select returns one total row.
		String whereSql = selectParams.whereSql(this.getDatabaseType(), null);
		if(StringUtils.isNotEmpty(whereSql)){
			sql25.append(" and "+whereSql);
		}
		if( !sumLevel.isEmpty()) {
			sql25.append(" group by ");
			sql25.append(groupBy);
		}
		
		sql1.append(sql2).append(sql25).append(sql3);
		
		// queueParams copies params before the stock where-clause parameters are added, so the
		// queue query binds only org_power_list, afilter_str and its own filter parameters.
		queueParams.addAll(params);
		
		params.addAll(selectParams.getParams());
		
		DataTable dsImsStock = masterDaoHelper.select(sql1.toString(), params);
		DataTable dsQueueStock =new DataTable();
		// 如果queue sql 有內容，就會走下去
		if (!getDsQueueStock.isEmpty()) {

			queueParams.addAll(pageSelectParams.getParams());
			queueParams.setObject("list1", list1);
			queueParams.setObject("list2", list2);
			queueParams.setObject("list3", list3);
			queueParams.setObject("list4", list4);
			// The window runs from 180 days before to 1 day after the server time, read by two
			// separate calls.
			queueParams.setObject("start",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
			queueParams.setObject("end",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			if(null!=storeCodeVal)
			{
				queueParams.setObject("store_code_list", storeCodeVal);
			}
			// String.format reads any percent sign as a format specifier, so the queue SQL must
			// hold only the single %s; without a store_code condition the slot becomes empty.
			getDsQueueStock =String.format(getDsQueueStock, null!=storeCodeVal?"and a.to_store_code in (:store_code_list)":"");
			// The having clause follows the group by and drops groups whose queue quantities
			// cancel, e.g. +5 and -5 on the same key.
			dsQueueStock = masterDaoHelper.select(getDsQueueStock+" having sum(a.quantity)<>0 ",queueParams);
			
		}

		// Index i holds the column name for compare code i, so both sides of a match read the same
		// column.
		String[] list = {"org_code","lpn","mtrl_code","qlty_stat","store_code",
				"po_code","asn","storeloc_code","sup_code","sup_mtrl_code",
				"lotno","erp_lotno","dc","mf_date","mf_code","mf_mtrl_code",
				"cust_code","cust_mtrl_code","is_scrap","scfm_code","ext_lpn",
				"is_rc","sku_code","country_code","remark","rma_code"};
		BigDecimal zero=  BigDecimal.ZERO;
		// Each stock row looks first for queue rows, then for third-party rows, that agree on
		// every chosen compare field. Matched rows are removed so they pair only once, and the
		// leftovers are appended afterwards. Iterating from the end keeps unvisited indexes valid
		// after a removal.
		for (DataRow r : dsImsStock.getRows()) {
			BigDecimal awmsQueueQty=BigDecimal.ZERO;
			BigDecimal awmsThirdQty=BigDecimal.ZERO;
			//删除queue
			for (int i = dsQueueStock.size()-1; i >= 0; i--) {
				DataRow drQueue = dsQueueStock.get(i);
				// A field matches when both rows hold equal values (qlty_stat compared as int,
				// mf_date as date, the rest as string) or both are empty; an empty queue value
				// against a filled stock value fails. judge ends true only if every field matched,
				// since a mismatch breaks out with false.
				for (int j = 0; j < compareFields.size(); j++) {
					judge=false;
					if(drQueue.existsAndNotEmpty(list[compareFields.get(j)])) {
						if(compareFields.get(j)==3) {
							if(drQueue.getInt(list[compareFields.get(j)])!=r.getInt(list[compareFields.get(j)])) {
								judge=false;
								break;
							}
							judge=true;
						}else if(compareFields.get(j)==13){
							if(drQueue.getDate(list[compareFields.get(j)]).compareTo(r.getDate(list[compareFields.get(j)]))!=0) {
								judge=false;
								break;
							}
							judge=true;
						}else {
							if(!drQueue.getString(list[compareFields.get(j)]).equals(r.getString(list[compareFields.get(j)]))) {
								judge=false;
								break;
							}
							judge=true;
						}							
					}else if(drQueue.notExistsOrIsEmpty(list[compareFields.get(j)])&&r.notExistsOrIsEmpty(list[compareFields.get(j)])) {
						judge=true;
					}else if(r.existsAndNotEmpty(list[compareFields.get(j)])) {
						judge=false;
						break;
					}	
				}
				// Each matching queue row is removed, and the stock row keeps the quantity of the
				// last one matched. Third-party quantity is still zero at this point.
				if(judge) {
					if(drQueue.existsAndNotNull("wms_queue_qty")) {
						awmsQueueQty=drQueue.getNumeric("wms_queue_qty");
						dsQueueStock.remove(drQueue);
						BigDecimal wmsDiffQty=r.getNumeric("wms_ims_qty");
						r.setObject("wms_queue_qty", awmsQueueQty);
						r.setObject("wms_third_qty", awmsThirdQty);
						// e.g. wms_ims_qty 100 and queue -20 give 80 here; a later third-party
						// match of 75 recomputes it as 100 + (-20) - 75 = 5.
						wmsDiffQty=NumberUtils.add(wmsDiffQty, awmsQueueQty);
						wmsDiffQty=NumberUtils.subtract(wmsDiffQty, awmsThirdQty);
						r.setObject("wms_diff_qty", wmsDiffQty);
					}		
				}
			}
			// awmsThirdQty is reset for each third-party row, and a match rewrites all three
			// quantities, carrying the queue quantity found above into the difference.
			for (int i = dsThirdStock.size()-1; i >= 0; i--) {
				awmsThirdQty=BigDecimal.ZERO;
				DataRow drOt = dsThirdStock.get(i);
				for (int j = 0; j < compareFields.size(); j++) {
					judge=false;
					if(drOt.existsAndNotEmpty(list[compareFields.get(j)])) {
						if(compareFields.get(j)==3) {
							if(drOt.getInt(list[compareFields.get(j)])!=r.getInt(list[compareFields.get(j)])) {
								judge=false;
								break;
							}
							judge=true;
						}else if(compareFields.get(j)==13){
							// Unlike the queue loop, a null mf_date on the stock row fails the
							// match before dates are compared.
							if(r.getDate(list[compareFields.get(j)])==null
									|| drOt.getDate(list[compareFields.get(j)]).compareTo(r.getDate(list[compareFields.get(j)]))!=0) {
								judge=false;
								break;
							}
							judge=true;
						}else {
							if(!drOt.getString(list[compareFields.get(j)]).equals(r.getString(list[compareFields.get(j)]))) {
								judge=false;
								break;
							}
							judge=true;
						}							
					}else if(drOt.notExistsOrIsEmpty(list[compareFields.get(j)])
							&&r.notExistsOrIsEmpty(list[compareFields.get(j)])) {
						judge=true;
					}else if(r.existsAndNotEmpty(list[compareFields.get(j)])) {
						judge=false;
						break;
					}	
				}
				if(judge) {
					if(drOt.existsAndNotNull("wms_third_qty")) {
						awmsThirdQty=drOt.getNumeric("wms_third_qty");
						dsThirdStock.remove(drOt);
						BigDecimal wmsDiffQty=r.getNumeric("wms_ims_qty");
						r.setObject("wms_queue_qty", awmsQueueQty);
						r.setObject("wms_third_qty", awmsThirdQty);
						wmsDiffQty=NumberUtils.add(wmsDiffQty, awmsQueueQty);
						wmsDiffQty=NumberUtils.subtract(wmsDiffQty, awmsThirdQty);
						r.setObject("wms_diff_qty", wmsDiffQty);
					}		
				}
			}		
		}
		
		// Unmatched third-party rows become new rows with zero stock; each takes a leftover queue
		// row with the same compare values, and wms_diff_qty is queue minus third-party, e.g.
		// queue 5 and third-party 30 give -25.
		for (DataRow r : dsThirdStock.getRows()) {
			DataRowImpl row4 = new DataRowImpl();
			row4.addAll(r);
			BigDecimal awmsQueueQty=BigDecimal.ZERO;
			DataRow drQueue=null;
			for (int i = dsQueueStock.size()-1; i >= 0; i--) {
				drQueue = dsQueueStock.get(i);
				for (int j = 0; j < compareFields.size(); j++) {
					judge=false;
					if(drQueue.existsAndNotEmpty(list[compareFields.get(j)])) {
						if(compareFields.get(j)==3) {
							if(drQueue.getInt(list[compareFields.get(j)])!=r.getInt(list[compareFields.get(j)])) {
								judge=false;
								break;
							}
							judge=true;
						}else if(compareFields.get(j)==13){
							if(drQueue.getDate(list[compareFields.get(j)]).compareTo(r.getDate(list[compareFields.get(j)]))!=0) {
								judge=false;
								break;
							}
							judge=true;
						}else {
							if(!drQueue.getString(list[compareFields.get(j)]).equals(r.getString(list[compareFields.get(j)]))) {
								judge=false;
								break;
							}
							judge=true;
						}							
					}else if(drQueue.notExistsOrIsEmpty(list[compareFields.get(j)])&&r.notExistsOrIsEmpty(list[compareFields.get(j)])) {
						judge=true;
					}else if(r.existsAndNotEmpty(list[compareFields.get(j)])) {
						judge=false;
						break;
					}	
				}
				if(judge) {
					if(drQueue.existsAndNotNull("wms_queue_qty")) {
						awmsQueueQty=drQueue.getNumeric("wms_queue_qty");
						dsQueueStock.remove(drQueue);
					}		
				}
			}
			BigDecimal wmsImsQty=BigDecimal.ZERO;
			BigDecimal wmsDiffQty=BigDecimal.ZERO;
			row4.setNumeric("wms_ims_qty", wmsImsQty);
			row4.setNumeric("wms_queue_qty", awmsQueueQty);
			wmsDiffQty=NumberUtils.multiply(r.getNumeric("wms_third_qty"), -1);
			wmsDiffQty=NumberUtils.add(awmsQueueQty, wmsDiffQty);
			row4.setNumeric("wms_diff_qty",wmsDiffQty );
			dsImsStock.add(row4);
		}
		
		
		// Queue rows still unmatched become rows with zero stock and zero third-party quantity, so
		// their difference equals the queue quantity.
		for (DataRow r : dsQueueStock.getRows()) {
			DataRowImpl row4 = new DataRowImpl();
			row4.addAll(r);
			row4.setNumeric("wms_ims_qty", BigDecimal.ZERO);
			row4.setNumeric("wms_third_qty", BigDecimal.ZERO);
			row4.setNumeric("wms_diff_qty",r.getNumeric("wms_queue_qty") );
			dsImsStock.add(row4);
		}
		
		// Replaces the base select rows with the combined table.
		dataTable.clearRows();
		dataTable.mergeDataTable(dsImsStock);
		
		// Gives every row, including the appended third-party and queue rows, a sequential
		// global_id "0", "1", "2" in table order.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow row4 = dataTable.get(i);
			row4.setString("global_id", String.valueOf(i));
		}

	}

}
