/*
 * Serves the FIFO outbound allocation header (wms_alloc_hd) as a master data model with five child
 * tables, each loaded by the header's org_code and alloc_code. The constructor fixes the header
 * select SQL and registers the child sub-models. The POST endpoints either delegate to the two
 * injected analysis services or run read-only queries through masterDaoHelper. Saving an
 * allocation first requires a feature grant, then runs the allocation step and the save step on
 * the same params, and returns any error text the services left there.
 */
package com.renvevex.ims.wms.model;

import java.util.Date;

import com.renvevex.ims.common.service.wms.analysemanage.WmsMtrlFullAnalyseService;
import com.renvevex.ims.common.service.wms.analysemanage.WmsMtrlRequireAllocService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 物料FIFO出库配置表
 *
 */
@DataModel("wms/wmsAllocHd")
public class WmsAllocHdModel extends MasterDataModel {

	/**
	 * Used only by saveMtrlRequireAlloc, which calls its allocation method and then its save
	 * method.
	 */
	@Autowired
	private WmsMtrlRequireAllocService wmsMtrlRequireAllocService;
	/**
	 * Used only by checkStoreData, which hands it the request params.
	 */
	@Autowired
	private WmsMtrlFullAnalyseService wmsMtrlFullAnalyseService;
	 
	public WmsAllocHdModel() {
		this.setModelCode("wms_alloc_hd");
		// Left joins keep header rows whose allocating user, organization, creator or updater has
		// no match, leaving those name columns null; alloc_user's name is exposed as alloc_name.
		this.setBaseSelectSql("select wms_alloc_hd.*,\n"
				+ "ims_org.org_name,ims_user.user_name as alloc_name, \n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name \n"
				+ "from wms_alloc_hd \n"
				+ "left join ims_user on wms_alloc_hd.alloc_user = ims_user.user_code \n"
				+ "left join ims_org on wms_alloc_hd.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on wms_alloc_hd.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on wms_alloc_hd.updated_by=vi_updated_name.user_code \n");
		// Adds an update-relation rule tying org_code to ims_org, with a flag mask built by
		// CoreUtils.bitOr from the value 9.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
		
		SubDataModel wmsAllocWplanModel = new SubDataModel("wms_alloc_wplan");
		// Inner joins drop plan lines whose work plan or product is missing in the same org; phase
		// and customer names are optional, and bs_cust is matched on cust_code alone, without
		// org_code.
		wmsAllocWplanModel.setBaseSelectSql("select a.*,b.cust_code,e.cust_name,c.prod_name,c.prod_desc,d.phase_name, b.so_code \n"
				+ "from wms_alloc_wplan a \n"
				+ "inner join bs_wplan b on b.wplan_code = a.wplan_code and b.org_code = a.org_code  \n"
				+ "inner join vi_bs_prod c on c.prod_code = a.prod_code and c.org_code = a.org_code \n"
				+ "left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code  \n"
				+ "left join bs_cust e on e.cust_code = b.cust_code \n"
				+ "where a.org_code = :org_code and a.alloc_code = :alloc_code");
		this.add(wmsAllocWplanModel);
		
		// The inner join drops lines whose material is not in bs_mtrl for the same org.
		SubDataModel wmsAllocMtrlValidModel = new SubDataModel("wms_alloc_mtrl_valid");
		wmsAllocMtrlValidModel.setBaseSelectSql("select a.*, b.mtrl_name, b.mtrl_desc \n" 
				+ "      from wms_alloc_mtrl_valid a \n" 
				+ "      inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" 
				+ "      where a.org_code = :org_code and a.alloc_code = :alloc_code ");
		this.add(wmsAllocMtrlValidModel);
		
		SubDataModel wmsAllocPmnRelModel = new SubDataModel("wms_alloc_pmn_rel");
		// No joins, so rows come straight from wms_alloc_pmn_rel for the header keys.
		wmsAllocPmnRelModel.setBaseSelectSql("select a.* from wms_alloc_pmn_rel a \n" 
				+ "      where a.org_code = :org_code and a.alloc_code = :alloc_code");
		this.add(wmsAllocPmnRelModel);
		
		SubDataModel wmsAllocMoRelModel = new SubDataModel("wms_alloc_mo_rel");
		// Plan, product, phase and customer come from the joined bs_mo order rather than from the
		// relation row, so rows without a matching bs_mo or product are dropped; pl_name is
		// optional.
		wmsAllocMoRelModel.setBaseSelectSql("select a.*,b.wplan_code, b.prod_code, b.phase_code, \n" 
				+ "  b.cust_code,e.cust_name,c.prod_name,c.prod_desc,d.phase_name, f.pl_name \n" 
				+ "  from wms_alloc_mo_rel a \n" 
				+ "  inner join bs_mo b on b.mo_code = a.mo_code and b.org_code = a.org_code  \n" 
				+ "  inner join vi_bs_prod c on c.prod_code = b.prod_code and c.org_code = a.org_code \n" 
				+ "  left join bs_phase d on d.phase_code = b.phase_code and d.org_code = a.org_code  \n" 
				+ "  left join bs_cust e on e.cust_code = b.cust_code \n" 
				+ "  left join bs_pl f on f.pl_code = a.pl_code and f.org_code = a.org_code \n" 
				+ "  where a.org_code = :org_code and a.alloc_code = :alloc_code");
		this.add(wmsAllocMoRelModel);
		
		SubDataModel wmsAllocWplanRelModel = new SubDataModel("wms_alloc_wplan_rel");
		// Same join pattern as wms_alloc_wplan, but it reads wms_alloc_wplan_rel and does not
		// select so_code.
		wmsAllocWplanRelModel.setBaseSelectSql("select a.*,b.cust_code,e.cust_name,c.prod_name,c.prod_desc,d.phase_name \n" 
				+ "  from wms_alloc_wplan_rel a \n" 
				+ "  inner join bs_wplan b on b.wplan_code = a.wplan_code and b.org_code = a.org_code  \n" 
				+ "  inner join vi_bs_prod c on c.prod_code = a.prod_code and c.org_code = a.org_code \n" 
				+ "  left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code  \n" 
				+ "  left join bs_cust e on e.cust_code = b.cust_code \n" 
				+ "  where a.org_code = :org_code and a.alloc_code = :alloc_code");
		this.add(wmsAllocWplanRelModel);
	}
	
	/**
	 * 校验仓存,FIFO出库时选择储位时,校验仓存量是否够料单需求量
	 */
	@ResponseBody
	@RequestMapping(value="/checkStoreData",method=RequestMethod.POST)
	public DataRow checkStoreData(@RequestBody Params params) {
		// params itself is returned as the response, so whatever the service sets on it reaches
		// the caller.
		this.wmsMtrlFullAnalyseService.checkStoreData(params);
		return params;
	}

    /**
     * 查询物料需求工单物料需求分析用的工单信息
     */
    @ResponseBody
    @RequestMapping(value = "/queryWplanList", method = RequestMethod.POST)
    public DataRow queryWplanList(@RequestBody Params params) {
        
        // Verifies org_code with mode 3L, the same mode the other query endpoints in this class
        // use.
        this.checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        
        //只查询180天内创建的工单
		Date beforeDate = CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180);
		params.setDate("before_date", beforeDate);

        DataRow result = new DataRowImpl();
        
        // Keeps plans with wplan_stat 0, mo_type other than 1 and created on or after the cutoff,
        // whose bs_wplan_analy row is absent or has is_lockstock 'n'. The left join lets plans
        // with no analysis row pass. The product name and description come from bs_mtrl, and the
        // newest plan codes come first.
        String sql = "select a.wplan_code,a.prod_code,c.mtrl_name as prod_name,c.mtrl_desc as prod_desc,\n"
        		+ " a.p_qty,a.phase_code,a.cust_code,a.pbdate,a.pedate,a.mo_type,a.pt_code, a.so_code, \n"
        		+ " d.phase_name,e.pt_name,f.cust_name \n"
        		+ "from bs_wplan a \n"
        		+ "left join bs_wplan_analy b on a.wplan_code=b.wplan_code and a.org_code=b.org_code \n"
        		+ "left join bs_mtrl c on a.prod_code=c.mtrl_code and a.org_code=c.org_code \n"
        		+ "left join bs_phase d on d.phase_code=a.phase_code and d.org_code=a.org_code \n"
        		+ "left join bs_pt e on e.pt_code=a.pt_code and e.org_code=a.org_code \n"
        		+ "left join bs_cust f on f.cust_code=a.cust_code \n"
        		+ "where a.wplan_stat=0 and (b.is_lockstock is null or b.is_lockstock='n') \n"
        		+ "and a.org_code=:org_code \n"
        		+ "and a.mo_type<>1 \n"
				+ "and a.created_date>=:before_date \n"
        		+ "order by a.wplan_code desc ";
        DataTable bsWplanTable = this.masterDaoHelper.select(sql, params);
        // The table is wrapped under bs_wplan_table so the response is a single row.
        result.setObject("bs_wplan_table", bsWplanTable);
        return result;
    }

    /**
     * 物料需求分析FIFO出库配置
     */
    @ResponseBody
    @RequestMapping(value = "/saveMtrlRequireAlloc", method = RequestMethod.POST)
    public DataRow saveMtrlRequireAlloc(@RequestBody Params params) {
    	
    	// The wms_ft001 grant is checked before any allocation work. Without it, the call fails
    	// with a localized not-authorized message naming wms.msg.0651.
    	boolean isGrant = this.grantHelper.enableFeature("wms", "wms_ft001");
    	if(!isGrant){
    		 throw new SystemException(this.messageHelper.getAsFormat("common.system.not.auth",new Object[]{this.messageHelper.get("wms.msg.0651")}));
    	}
    	
        DataRow result = new DataRowImpl();
        // Order matters: the allocation step runs first, and the save step is called afterwards
        // with the same params object.
        this.wmsMtrlRequireAllocService.mtrlRequireAlloc(params);
        this.wmsMtrlRequireAllocService.saveMtrlRequireAlloc(params);
    	// Only the _error_message_ entry of params is copied to the response, whatever the
    	// services left under that key.
    	result.setString("_error_message_", params.getString("_error_message_"));
        return result;
    }
    
    /**
     * 查询配置的错误日志
     */
    @ResponseBody
    @RequestMapping(value = "/queryWmsAllocLog", method = RequestMethod.POST)
    public DataRow queryWmsAllocLog(@RequestBody Params params) {
        
        // All three keys are required because each one filters the log query.
        this.checkHelper.checkParams(params, new String[]{"org_code", "alloc_code", "wplan_code"}, 3L);
        
        // The inner join drops log rows whose material is missing from bs_mtrl; ordering by seq
        // returns the entries in logged sequence.
        String sql = "select a.*, b.mtrl_name, b.mtrl_desc \n"
        		+ "from wms_alloc_log a \n"
        		+ "inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n"
        		+ "where a.org_code = :org_code and a.wplan_code = :wplan_code \n"
        		+ "and a.alloc_code = :alloc_code \n"
        		+ "order by a.seq \n";
        
        DataTable allocLogDataTable = this.masterDaoHelper.select(sql, params);
        
        DataRow result = new DataRowImpl();
        
        result.setObject("wms_alloc_log", allocLogDataTable);
        
        return result;
    }
    
    /**
     * 查询配置的子件数据  
     */
    @ResponseBody
    @RequestMapping(value = "/queryWmsAllocCmpmn", method = RequestMethod.POST)
    public DataRow queryWmsAllocCmpmn(@RequestBody Params params) {
        
        // All four keys are required because each one appears in the where clause.
        this.checkHelper.checkParams(params, new String[]{"org_code", "alloc_code", "analy_ref_code", "analy_ref_type"}, 3L);
        
        // The inner join drops component rows whose material is missing from bs_mtrl; rows are
        // ordered by seq.
        String sql = "select a.*, b.mtrl_name, b.mtrl_desc \n"
        		+ "from wms_alloc_cmpmn a \n"
        		+ "inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n"
        		+ "where a.org_code = :org_code and a.analy_ref_code = :analy_ref_code \n"
        		+ "and a.alloc_code = :alloc_code and a.analy_ref_type = :analy_ref_type \n"
        		+ "order by a.seq \n";
        
        DataTable allocCmpmnDataTable = this.masterDaoHelper.select(sql, params);
        
        DataRow result = new DataRowImpl();
        
        // Returned under wms_alloc_cmpmn so the response is a single row.
        result.setObject("wms_alloc_cmpmn", allocCmpmnDataTable);
        
        return result;
    }
    
    
    
}
