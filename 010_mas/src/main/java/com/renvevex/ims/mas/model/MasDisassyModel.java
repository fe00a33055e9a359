/*
 * Maintains disassembly documents: a mas_disassy header with child tables for component material
 * lines, product LPNs, material LPNs and an unapply log. Row-save hooks assign document codes and
 * lot numbers, check the org, store, product and material relationships, and enforce the BOM
 * version rules before the framework writes each row. HTTP endpoints build candidate material
 * lines from the BOM, confirm material LPNs into queue and transaction records, send LPNs to QC,
 * and prepare and record label printing. Confirm, unsubmit and close all re-read the header, check
 * its audit state, update it with old_ values copied from that fresh row, and write both an ims
 * log and a document log.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.disassymanage.MasDisassyService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Bound to the model path mas/masDisassy. The three operation interfaces are met by delegating to
 * base-class internal methods; the per-row work they drive is in confirmRow, unSubmitRow and
 * closeDocRow.
 */
@DataModel("mas/masDisassy")
public class MasDisassyModel extends MasterDataModel implements ConfirmOperation , UnSubmitOperation , CloseDocOperation {

	/**
	 * Used for document and transaction code numbering, lot label codes, and writing LPN and
	 * document logs.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Per-org parameter lookups; this class reads bsp065, bsp132, bsp035 and bsp178.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Only its enableQc flag is read here, when createDisassyMtrl decides the need_qc value.
	 */
	@Autowired
	private GrantHelper grantHelper;
	/**
	 * Does all the work of createDisassyLpn; this model only checks authority before calling it.
	 */
	@Autowired
	private MasDisassyService masDisassyService;
	/**
	 * Checks and saves QC inspections, one material group at a time, in sendQc.
	 */
	@Autowired
	private QcClCommonService qcClCommonService;
	/**
	 * Validates and loads the label template in getPrintData.
	 */
	@Autowired
	private BsLabelPrintService bsLabelPrintService;
	/**
	 * Extension point that receives the assembled print data before getPrintData returns it.
	 */
	@Autowired
	private MasServiceIntercept masServiceIntercept;
	
	/**
	 * Builds the whole model at construction time: header query, relation rules, auto code and
	 * default values, then the four child models, each bound to the header by org_code and
	 * disassy_code or by global_id.
	 */
	public MasDisassyModel() {
	    setModelCode("mas_disassy");
	    // Every join is a left join, so a header still lists when a store, dept, material or user
	    // lookup is missing. The two ims_user aliases resolve the auditor and the closer
	    // separately.
	    setBaseSelectSql("select mas_disassy.*,\n" + 
	        "ims_org.org_name,\n" + 
	        "bs_store.store_name,bs_store.is_bonded,\n" + 
	        "ims_dept.dept_name,\n" + 
	        "bs_mtrl.mtrl_name as prod_name,\n" + 
	        "bs_mtrl.mtrl_desc as prod_desc,\n" + 
	        "bs_mtrl_sku_hd.sku_name,\n" + 
	        "vi_created_name.created_name,\n" + 
	        "vi_updated_name.updated_name,\n" +
			"au.user_name as audit_name,\n" +
			"cu.user_name as close_name\n" +
	        "from mas_disassy\n" + 
	        "left join ims_org on mas_disassy.org_code = ims_org.org_code\n" + 
	        "left join vi_created_name on mas_disassy.created_by=vi_created_name.user_code\n" + 
	        "left join vi_updated_name on mas_disassy.updated_by=vi_updated_name.user_code\n" + 
	        "left join bs_store on mas_disassy.org_code = bs_store.org_code and  mas_disassy.store_code = bs_store.store_code\n" + 
	        "left join ims_dept on mas_disassy.org_code = ims_dept.org_code and mas_disassy.dept_code = ims_dept.dept_code \n" + 
	        "left join bs_mtrl on mas_disassy.org_code = bs_mtrl.org_code and mas_disassy.prod_code = bs_mtrl.mtrl_code\n" + 
	        "left join bs_mtrl_sku_hd on mas_disassy.org_code = bs_mtrl_sku_hd.org_code and mas_disassy.prod_code = bs_mtrl_sku_hd.mtrl_code and mas_disassy.sku_code =bs_mtrl_sku_hd.sku_code  \n" +
				"left join ims_user au on au.user_code =mas_disassy.audit_by \n" +
				"left join ims_user cu on cu.user_code =mas_disassy.close_by\n"
		);
	    // Each rule ties a header column to a lookup table; the check flags are a number combined
	    // through CoreUtils.bitOr and are passed on as they stand.
	    addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
	    addVerificationRule(new UpdateRelationVerificationRule("store_code","bs_store",CoreUtils.bitOr(66057L)));
	    addVerificationRule(new UpdateRelationVerificationRule("prod_code","vi_bs_prod",CoreUtils.bitOr(8201L)));
	    addVerificationRule(new UpdateRelationVerificationRule("dept_code","ims_dept",CoreUtils.bitOr(9L)));
	    // disassy_code is also set explicitly from a numbering rule in beforeUpdateRow on insert.
	    setAutoCodeColumns("disassy_code");
	    setUpdateWhereColumns("store_code","prod_code");
	    // New headers start with audit state 1, which is the only state confirmRow accepts and the
	    // only one in which beforeUpdateRow lets a header be updated or deleted.
	    setDefaultValueProvider(dataRow -> {
	        dataRow.setNumeric("cmp_qty",BigDecimal.ZERO);
			dataRow.setInt("disassy_stat",1);
			dataRow.setInt("disassy_audit_stat",1);
	    });


	   	// Component material lines. The :org_code and :disassy_code parameters limit rows to the
	   	// current header.
	   	SubDataModel masDisassyMtrlModel=new SubDataModel("mas_disassy_mtrl");
		masDisassyMtrlModel.setBaseSelectSql("select mas_disassy_mtrl.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_store.store_name,vi_created_name.created_name,vi_updated_name.updated_name  from mas_disassy_mtrl\n" +
				"left join bs_mtrl on mas_disassy_mtrl.org_code = bs_mtrl.org_code and mas_disassy_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
				"left join bs_store on mas_disassy_mtrl.org_code = bs_store.org_code and mas_disassy_mtrl.store_code = bs_store.store_code\n" +
				"left join vi_created_name on mas_disassy_mtrl.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on mas_disassy_mtrl.updated_by=vi_updated_name.user_code\n"+
				"where mas_disassy_mtrl.org_code =:org_code and mas_disassy_mtrl.disassy_code =:disassy_code \n");
		add(masDisassyMtrlModel);
		masDisassyMtrlModel.setUpdateWhereColumns("mtrl_code");


	    // The inner join on bs_lpn_stock hides product LPN rows whose LPN has no stock record.
	    // prod_code here is the stock record's mtrl_code, not the header's product.
	    SubDataModel masDisassyProdLpnModel=new SubDataModel("mas_disassy_prod_lpn");
		masDisassyProdLpnModel.setBaseSelectSql("select mas_disassy_prod_lpn.*,bs_mtrl.mtrl_code prod_code,bs_mtrl.mtrl_name prod_name, bs_mtrl.mtrl_desc prod_desc,vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from  mas_disassy_prod_lpn\n" +
				"inner join bs_lpn_stock on mas_disassy_prod_lpn.lpn_id = bs_lpn_stock.lpn_id\n" +
				"left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code \n" +
				"left join vi_created_name on mas_disassy_prod_lpn.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on mas_disassy_prod_lpn.updated_by=vi_updated_name.user_code\n" +
				"where mas_disassy_prod_lpn.org_code = :org_code and mas_disassy_prod_lpn.disassy_code =:disassy_code \n");
		masDisassyProdLpnModel.setOrderBy("created_date desc");
		add(masDisassyProdLpnModel);


		// store_code and store_name come from the LPN's stock record, not from the material line,
		// so they show where the LPN currently sits.
		SubDataModel masDisassyMtrlLpnModel=new SubDataModel("mas_disassy_mtrl_lpn");
		masDisassyMtrlLpnModel.setBaseSelectSql("select mas_disassy_mtrl_lpn.*,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_ptype,bs_lpn_stock.store_code,bs_store.store_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from mas_disassy_mtrl_lpn\n" +
				"left join bs_mtrl on mas_disassy_mtrl_lpn.org_code =bs_mtrl.org_code and mas_disassy_mtrl_lpn.mtrl_code =bs_mtrl.mtrl_code\n" +
				"left join vi_created_name on mas_disassy_mtrl_lpn.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on mas_disassy_mtrl_lpn.updated_by=vi_updated_name.user_code\n"+
				"left join bs_lpn_stock on mas_disassy_mtrl_lpn.lpn_id =bs_lpn_stock.lpn_id\n"+
				"left join bs_store on bs_lpn_stock.org_code =bs_store.org_code and bs_lpn_stock.store_code =bs_store.store_code \n"+
				"where mas_disassy_mtrl_lpn.org_code =:org_code and mas_disassy_mtrl_lpn.disassy_code =:disassy_code \n");
		masDisassyMtrlLpnModel.setOrderBy("created_date desc");
		add(masDisassyMtrlLpnModel);


		// Reasons written by unSubmitRow, linked by the header's global_id rather than by document
		// code. Sorting on unapplylog_inc descending shows the latest first.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"+
		   		"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"+
		   		"where bs_unapply_log.unapply_global_id = :global_id");
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
		
	}

	/**
	 * lpn and mtrl_code are filter fields that do not exist on the header. Each is turned into an
	 * EXISTS subquery against the child tables, so the search returns headers with at least one
	 * matching child row.
	 */
	@Override
	public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// When several lpn conditions arrive, only the one picked by getAnyOne is rewritten.
		Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");
        if(CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            // With operator sql the condition value is used as SQL text, so the value set below
            // becomes part of the WHERE clause.
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The entered value must be moved into fixedParams before the condition value is
            // overwritten, because the subquery binds it as :lpn.
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            // xx is the outer header alias the subquery depends on. A document matches if the LPN
            // is on either its product LPNs or its material LPNs.
            conditionDto.getCondition().setValue("exists (select 1 from mas_disassy_prod_lpn pr\n" +
                    "where pr.org_code =xx.org_code and pr.disassy_code=xx.disassy_code and pr.lpn =:lpn )\n" +
                    "or exists (select 1 from mas_disassy_mtrl_lpn mtr\n" +
                    "where mtr.org_code =xx.org_code and mtr.disassy_code=xx.disassy_code and mtr.lpn =:lpn )");
        }

		Collection<ConditionDto> bList = selectParams.getConditionDto("mtrl_code");
		if(CollectionUtils.isNotEmpty(bList)) {
			ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
			conditionDto.getCondition().setCustom("n");
			conditionDto.getCondition().setOperator("sql");
			fixedParams.setObject("mtrl_code", conditionDto.getCondition().getValue());
			// Same pattern as above: a header matches when any of its material lines has the
			// entered mtrl_code.
			conditionDto.getCondition().setValue("exists (select 1 from mas_disassy_mtrl mt\n" +
							"where mt.org_code =xx.org_code and mt.disassy_code=xx.disassy_code and mt.mtrl_code =:mtrl_code )");
		}
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject e) {
		super.beforeUpdateRow(e);

		boolean isInsert = CoreUtils.equal("insert", e.getUpdateType());
		boolean isUpdate = CoreUtils.equal("update", e.getUpdateType());
		boolean isDelete = CoreUtils.equal("delete", e.getUpdateType());

		if (e.getModel() == this) {

			if((isInsert) || (isUpdate)) {
				// The code comes from the org's MAS_DISASSY_CODE numbering rule. uncmp_qty starts
				// equal to disassy_qty (for example 10 and 10). batchSure and sendQc close the
				// document only when it is zero.
				if (isInsert) {
					DataRow p = new DataRowImpl();
					p.setString("org_code", e.getCurrentRow().getString("org_code"));
					p.setString("dn_rule_code", "MAS_DISASSY_CODE");
					e.getCurrentRow().setString("disassy_code", this.bsService.createCode(p));
					e.getCurrentRow().setNumeric("uncmp_qty",e.getCurrentRow().getNumeric("disassy_qty"));
				}
			}

			// Reads the stored header again. Only audit state 1 may be edited or deleted, so a
			// confirmed or closed document is locked. getStringOrOld lets the key come from old_
			// values when the row carries only changed columns.
			if (isUpdate || isDelete) {
	            DataRow checkParams = DataRowImpl.create();
	            checkParams.setString("org_code", DataRowUtils.getStringOrOld(e.getCurrentRow(), "org_code"));
	            checkParams.setString("disassy_code",  DataRowUtils.getStringOrOld(e.getCurrentRow(), "disassy_code"));
	            DataRow checkResult = this.checkHelper.checkData("mas_disassy", checkParams, 1L);
	            this.checkHelper.checkStat(checkResult, "disassy_code", "disassy_audit_stat", 1);
	        }


	        // Product and store are checked again with current-or-old values, so changing only the
	        // store still checks it against the unchanged product.
	        if(isInsert || isUpdate) {
				DataRow params = e.getCurrentRow();
				String org_code = DataRowUtils.getStringOrOld(params, "org_code");
				String store_code = DataRowUtils.getStringOrOld(params, "store_code");
				String prod_code = DataRowUtils.getStringOrOld(params, "prod_code");
				DataRow checkParams = new DataRowImpl();

				checkParams.setString("org_code", org_code);
				checkParams.setString("prod_code", prod_code);
				DataRow product = checkHelper.checkData("vi_bs_prod",checkParams,9L);

				DataRow storeParams = new DataRowImpl();
				storeParams.setString("org_code", org_code);
				storeParams.setString("store_code", store_code);
				DataRow storeData = checkHelper.checkData("bs_store",storeParams,9L);
				checkProdBonded(params,storeData,product);
			}
		}
		// The store and product checked for a material line come from the parent header row; only
		// mtrl_code comes from the line itself.
		if (e.getModel() == this.getModel("mas_disassy_mtrl")){
			if(isInsert || isUpdate) {
				DataRow currentRow = e.getParentRow();
				String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
				String store_code = DataRowUtils.getStringOrOld(currentRow, "store_code");
				String prod_code = DataRowUtils.getStringOrOld(currentRow, "prod_code");
				DataRow checkParams = new DataRowImpl();
				checkParams.setString("org_code", orgCode);
				checkParams.setString("store_code", store_code);
				DataRow storeRow = checkHelper.checkData("bs_store", checkParams, 9L);

				DataRow params = e.getCurrentRow();
				String mtrl_code = DataRowUtils.getStringOrOld(params, "mtrl_code");
				DataRow checkParams1 = new DataRowImpl();
				checkParams1.setString("org_code", orgCode);
				checkParams1.setString("mtrl_code", mtrl_code);
				DataRow mtrl = checkHelper.checkData("bs_mtrl", checkParams1, 9L);

				//拆卸单据行生成批次号
				String bsp065PrmValue =bsOrgPrmService.getString(orgCode, "bsp065", false);
				// A lot number is generated only when bsp065 names a label rule, the lotno column
				// is present but empty, and the material's mg_type is 3. An update that does not
				// carry lotno is left alone.
				if (StringUtils.isNotEmpty(bsp065PrmValue) && params.existsAndIsEmpty("lotno") && 3==mtrl.getInt("mg_type") ) {
					DataRow labelCodeParams = new DataRowImpl();
					labelCodeParams.setString("label_rule_code", bsp065PrmValue);
					labelCodeParams.setInt("count", 1);//生成一个批次号
					// Each listed attribute goes to the label rule, or an empty string when
					// neither the current nor the old value is set.
					copyNotBlankOrBlankValue(params, labelCodeParams, new String[]{"mtrl_code","sup_code","cust_code","country_code","org_code","sup_mtrl_code"});
					List<String> lotnos = bsService.createLabelCode(labelCodeParams);
					// One code was requested, so the first element of the returned list is taken.
					params.setString("lotno",lotnos.get(0));
				}

				// The header's prod_code is passed so the material is checked as a component of
				// that product in that store.
				checkMtrlBonded(params,storeRow,mtrl,prod_code);

				// A missing or null pack_qty is stored as zero rather than null.
				if (params.notExistsOrIsNull("pack_qty")  ){
					params.setNumeric("pack_qty",new BigDecimal(0));
				}
			}
		}
		// Runs for every model's rows, but checkBomVer itself returns at once unless the row is a
		// header row.
		checkBomVer(e);

	}

	/**
	 * Checks the header's store and product again with their own flag sets. The stricter product
	 * check runs only when bsp132 is 1 and bsp035 is 2.
	 */
	private void checkProdBonded(DataRow params,DataRow storeData,DataRow product){
		int bsp132 = bsOrgPrmService.getInt(storeData.getString("org_code"), "bsp132", true); // 保税管控
		int bsp035  = bsOrgPrmService.getInt(storeData.getString("org_code"), "bsp035", true); // 保税生产操作控制
		DataRow storeTemp=new DataRowImpl();
		storeTemp.setString("org_code",storeData.getString("org_code"));
		storeTemp.setString("store_code",storeData.getString("store_code"));
		checkHelper.checkData("bs_store",storeTemp,66057L);

		// The store is included so the product check runs in the context of the document's store.
		DataRow checkParams1 = new DataRowImpl();
		checkParams1.setString("org_code", storeData.getString("org_code"));
		checkParams1.setString("prod_code", product.getString("prod_code"));
		checkParams1.setString("store_code", storeData.getString("store_code"));
		checkHelper.checkData("vi_bs_prod",checkParams1,8201L);

		if (1==bsp132 && 2 == bsp035 ){
			checkHelper.checkData("vi_bs_prod",checkParams1,536870912L);
		}
	}

	/**
	 * Checks a material line against the header's store and product, then its own store_code
	 * against the header store passed as src_store_code. Extra material and store checks apply
	 * only when bsp132 is 1 and bsp035 is 2.
	 */
	private void checkMtrlBonded(DataRow params,DataRow storeData,DataRow mtrl,String prod_code){
		int bsp132 = bsOrgPrmService.getInt(storeData.getString("org_code"), "bsp132", true); // 保税管控
		int bsp035  = bsOrgPrmService.getInt(storeData.getString("org_code"), "bsp035", true); // 保税生产操作控制
		DataRow checkParams1 = new DataRowImpl();
		checkParams1.setString("is_mas", "y");
		checkParams1.setString("org_code", storeData.getString("org_code"));
		checkParams1.setString("store_code", storeData.getString("store_code"));
		checkParams1.setString("prod_code", prod_code);
		checkParams1.setString("is_mas", "y");
		checkParams1.setString("mtrl_code", mtrl.getString("mtrl_code"));
		// is_mas y, prod_code and store_code go to the material check along with the material
		// code.
		checkHelper.checkData("bs_mtrl",checkParams1,137438953481L);


		DataRow checkParams2 = new DataRowImpl();
		checkParams2.setString("org_code", storeData.getString("org_code"));
		// store_code comes from the line, while src_store_code is the header store, so the line's
		// store is validated relative to the header's.
		checkParams2.setString("store_code", params.getString("store_code"));
		checkParams2.setString("src_store_code", storeData.getString("store_code"));
		checkHelper.checkData("bs_store",checkParams2,66057L);


		if (1==bsp132 && 2 == bsp035 ){
			checkHelper.checkData("bs_mtrl",checkParams1,2097152L);
			checkHelper.checkData("bs_store",checkParams2,34359738368L);
		}
	}

	/**
	 * Ensures every listed key is present in the target: the current-or-old value when either is
	 * non-empty, otherwise an empty string. For example, mtrl_code M1 with no sup_code gives
	 * mtrl_code M1 and sup_code "".
	 */
	public void copyNotBlankOrBlankValue(DataRow param1, DataRow param2, String[] columns) {
		for (String column : columns) {
			if (param1.existsAndNotEmpty(column) || param1.existsAndNotEmpty("old_" + column)) {
				param2.setObject(column, DataRowUtils.getStringOrOld(param1, column));
			} else {
				param2.setObject(column, "");
			}
		}
	}

	/**
	 * Only header rows are checked. The product's is_bomver_ctrl decides the rule: y means bom_ver
	 * is required and must exist in vi_bs_mtrl_bomver, n means bom_ver must be empty. Any other
	 * value skips both.
	 */
	private void checkBomVer(UpdateRowEventObject e){
		if (e.getModel() == this){
			DataRow row = e.getCurrentRow();
			DataRow prodChkParams = DataRowImpl.create();
			if ("insert".equals(e.getUpdateType())){
				prodChkParams.setLong("check_type", 9L);
				prodChkParams.setString("model_code", "vi_bs_prod");
				prodChkParams.setString("org_code", row.getString("org_code"));
				prodChkParams.setString("prod_code", row.getString("prod_code"));
				// Passing check_type and model_code inside the row is the single-argument form of
				// checkData used throughout this class.
				DataRow checkProdResult = this.checkHelper.checkData(prodChkParams);
				if ("y".equals(checkProdResult.getString("is_bomver_ctrl"))){ //物料进行BOM版本管控 新增时校验是否填写BOM版本
					if (row.isNull("bom_ver")) {
						throw new BusinessException( messageHelper.getAsFormat("bs.msg.0140", row.getString("prod_code")));
					}else{
					// 如果填写，需要校验这个bom版本是否存在
						prodChkParams.clear();
						prodChkParams.setLong("check_type", 9L);
						prodChkParams.setString("model_code", "vi_bs_mtrl_bomver");
						prodChkParams.setString("org_code", row.getString("org_code"));
						prodChkParams.setString("prod_code", row.getString("prod_code"));
						prodChkParams.setString("bom_ver", row.getString("bom_ver"));
						this.checkHelper.checkData(prodChkParams);
					}
				}else if("n".equals(checkProdResult.getString("is_bomver_ctrl")) && row.isNotNull("bom_ver")){
					throw new BusinessException( messageHelper.getAsFormat("bs.msg.0145", row.getString("prod_code")));
				}
			}else if ("update".equals(e.getUpdateType())) {
				// An update that carries no prod_code column skips all BOM version checks.
				if (row.exists("prod_code")) { // 如果有更新物料编码
					prodChkParams.clear();
					prodChkParams.setLong("check_type", 9L);
					prodChkParams.setString("model_code", "vi_bs_prod");
					prodChkParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
					prodChkParams.setString("prod_code", DataRowUtils.getStringOrOld(row, "prod_code"));
					DataRow checkProdResult = this.checkHelper.checkData(prodChkParams);
					if ("y".equals(checkProdResult.getString("is_bomver_ctrl"))) { //物料进行BOM版本管控 校验是否填写BOM版本
						if (row.isNull("bom_ver")) {
							throw new BusinessException( messageHelper.getAsFormat("bs.msg.0140", row.getString("prod_code")));
						}
						//如果填写，需要校验这个bom版本是否存在
						prodChkParams.setLong("check_type", 9L);
						prodChkParams.setString("model_code", "vi_bs_mtrl_bomver");
						prodChkParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
						prodChkParams.setString("prod_code", DataRowUtils.getStringOrOld(row, "prod_code"));
						prodChkParams.setString("bom_ver",  DataRowUtils.getStringOrOld(row, "bom_ver"));
						this.checkHelper.checkData(prodChkParams);
					}else if("n".equals(checkProdResult.getString("is_bomver_ctrl")) && row.existsAndNotNull("bom_ver")){
						throw new BusinessException( messageHelper.getAsFormat("bs.msg.0145", row.getString("prod_code")));
					}
				}
			}
		}
	}

	/**
	 * Builds candidate material lines from the product's main BOM without saving them; the
	 * returned table is for the caller to review and submit as mas_disassy_mtrl rows.
	 */
	@ResponseBody
	@RequestMapping(value = "/createDisassyMtrl", method = RequestMethod.POST)
	public DataTable createDisassyMtrl(@RequestBody final Params params) {
		// bom_ver is not in the required list. It is read from params only when the product uses
		// version control.
		checkHelper.checkParams(params,new String[]{"org_code","disassy_code","store_code","prod_code","disassy_qty"},3L);
		authorityHelper.checkUrl("add",params.getString("org_code"));

		DataRow tempProdChecksParam = new DataRowImpl();
		tempProdChecksParam.setLong("check_type",9L);
		tempProdChecksParam.setString("model_code","vi_bs_prod");
		tempProdChecksParam.setString("org_code",params.getString("org_code"));
		tempProdChecksParam.setString("prod_code",params.getString("prod_code"));
		DataRow bsProd=checkHelper.checkData(tempProdChecksParam);

		DataTable disassyMtrlTable = new DataTable();
		// qty is computed in SQL as dosage times disassy_qty; for example dosage 2 and disassy_qty
		// 5 give qty 10. Only rows with is_main y are taken.
		String sql = "select bm.*,m.mtrl_name ,m.mtrl_desc ,m.pack_qty ,m.mg_type,\n" +
		   	"bm.dosage*:disassy_qty qty\n" +
		   	"from bs_bom_mtrl bm \n" +
		   	"inner join bs_bom b on b.bom_id =bm.bom_id \n" +
		   	"inner join bs_mtrl m on bm.mtrl_code =m.mtrl_code and m.org_code =b.org_code \n" +
		   	"where bm.is_main ='y' and b.org_code =:org_code\n"+
			"and b.prod_code =:prod_code\n";

		// A versioned product must match the given bom_ver; otherwise only the BOM without a
		// version is used, so both cases pick one BOM.
		if("y".equals(bsProd.getString("is_bomver_ctrl"))) {
			sql=sql+"and b.bom_ver =:bom_ver\n";
		}else{
			sql=sql+"and b.bom_ver is null\n";
		}
		DataTable bomDataTable = masterDaoHelper.select(sql, params);
		// No matching BOM lines is an error, with a message chosen by whether version control
		// applies.
		if(bomDataTable.isEmpty()){
			if("y".equals(bsProd.getString("is_bomver_ctrl"))){
				throw new BusinessException( messageHelper.getAsFormat("bs.msg.0707"  ,params.getString("prod_code"),params.getString("bom_ver"), params.getString("org_code")));
			}else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", params.getString("prod_code"), params.getString("org_code")));
			}
		}

		// Each BOM line becomes one material row holding names, unit, store, dosage, qty, pack_qty
		// and mg_type. The material is validated again per line.
		for(int i=0;i<bomDataTable.size();i++){
			DataRow bomRow = bomDataTable.get(i);
			DataRowImpl tempMtrlRow = new DataRowImpl();
			tempMtrlRow.setString("org_code",params.getString("org_code"));
			tempMtrlRow.setString("disassy_code",params.getString("disassy_code"));
			tempMtrlRow.setString("mtrl_code",bomRow.getString("mtrl_code"));
			DataRow mtrl=checkHelper.checkData("bs_mtrl",tempMtrlRow,9L);

			tempMtrlRow.setString("mtrl_name",mtrl.getString("mtrl_name"));
			tempMtrlRow.setString("mtrl_desc",mtrl.getString("mtrl_desc"));
			tempMtrlRow.setString("munit",mtrl.getString("munit"));

			DataRow store =checkHelper.checkData("bs_store",params,9L);
			tempMtrlRow.setString("store_code",params.getString("store_code"));
			tempMtrlRow.setString("store_name",store.getString("store_name"));
			tempMtrlRow.setNumeric("dosage",bomRow.getNumeric("dosage"));
			tempMtrlRow.setNumeric("qty",bomRow.getNumeric("qty"));
			tempMtrlRow.setNumeric("pack_qty",bomRow.getNumeric("pack_qty"));
			tempMtrlRow.setObject("mg_type",bomRow.getObject("mg_type"));
			// need_qc is y only when QC is enabled and the org's bsp178 is 1; any other
			// combination gives n.
			boolean enableQc = grantHelper.enableQc();
			int bsp178PrmValue = this.bsOrgPrmService.getInt(params.getString("org_code"), "bsp178", false);
			if (enableQc && bsp178PrmValue == 1) {
				tempMtrlRow.setString("need_qc", "y");
			} else {
				tempMtrlRow.setString("need_qc", "n");
			}
			disassyMtrlTable.add(tempMtrlRow);
		}
		return disassyMtrlTable;
	}

	@ResponseBody
	@PostMapping("/createDisassyLpn")
	@MasterTransactional
	public void createDisassyLpn(@RequestBody final Params params) {
		// Authority is checked against the org in the request before the transactional service
		// call.
		authorityHelper.checkUrl("add",params.getString("org_code"));
		masDisassyService.createDisassyLpn(params);
		
	}
	@ResponseBody
	@PostMapping("/batchSure")
	@MasterTransactional
	public void batchSure(@RequestBody final Params params) {
		authorityHelper.checkUrl("modify",params.getString("org_code"));
		// params:{ org_code:xx,disassy_code: xx, mtrl_lpn_list:[]}
		DataRow checkParams = new DataRowImpl();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("disassy_code", params.getString("disassy_code"));
		checkParams.setString("model_code", "mas_disassy");
		checkParams.setLong("check_type", 1L);
		// The header is read once here, before the writes, and its uncmp_qty and old values are
		// reused below.
		DataRow disassyRow = checkHelper.checkData(checkParams);
		// 1. 更新库存表
		// 2. 生成库存事务表
		// 3. 更新拆卸物料批次明细表
		// 4. 更新拆卸单头
		final DataTable disassyMtrlLpnTable = params.getObject("mtrl_lpn_list" , DataTable.class);
		// Shared state for this call: store_code_<mtrl>, trx_code_<mtrl> and trx_seq_<mtrl> keys,
		// so all LPNs of one material get one transaction code and sequences 1, 2, 3 and so on.
		final DataRow trxMap = CaseSensitiveDataRowImpl.create();
		trxMap.setString("org_code" , params.getString("org_code"));

		disassyMtrlLpnTable.forEach(e -> {

			// 2. 校验当前物料批次行已确定则抛异常
			final DataRow masDisassyMtrlLpn = this.checkHelper.checkData("mas_disassy_mtrl_lpn" , e ,1L);
			if ("y".equals(masDisassyMtrlLpn.getString("is_sure"))) {
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0545" ));
			}
			// 1. 校验去这个拆卸单据的状态如果为发qc 则需要先通过qc
			if(masDisassyMtrlLpn.getInt("send_qc_stat")==2){
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0821" ,
						this.columnMapHelper.getColumnValueName("send_qc_stat" ,masDisassyMtrlLpn.getInt("send_qc_stat"))));
			}
			final DataRow p = new DataRowImpl();
			p.setString("org_code" , disassyRow.getString("org_code")  );
			p.setString("disassy_code" , disassyRow.getString("disassy_code"));
			p.setString("mtrl_code" , e.getString("mtrl_code"));
			final String sql = "select mas_disassy_mtrl.org_code,mas_disassy_mtrl.store_code from mas_disassy_mtrl\n" +
					"where mas_disassy_mtrl.org_code =:org_code and mas_disassy_mtrl.disassy_code =:disassy_code and mas_disassy_mtrl.mtrl_code=:mtrl_code\n";
			// The store of the document's material line for this material decides the store of the
			// stock transaction, not the LPN's own stock store.
			final DataRow dataRow = this.masterDaoHelper.selectOne(sql, p);
			this.checkHelper.checkData("bs_store", dataRow ,327689L);
			trxMap.setString("store_code_" + e.getString("mtrl_code"), dataRow.getString("store_code"));
		});

		// Order per row: unlock the stock, set is_sure, insert the queue row, then insert the
		// material transaction built from that queue row.
		disassyMtrlLpnTable.forEach(e->{
			updateLpnStockWhenSure(e);

			updateDisassyMtrlLpnWhenSure(e);

			final DataRow dataRow = insertBsQueue(disassyRow,e,trxMap);
			this.addBsMtrlTran(dataRow);
		});


		// These queries run after the updates above in the same transaction, so rows confirmed
		// just now count as sure.
		String sql = "select 1 from mas_disassy_prod_lpn where org_code =:org_code and disassy_code =:disassy_code and is_created_mtrl ='n' ";

		String sql2="select 1 from mas_disassy_mtrl_lpn where org_code=:org_code and disassy_code=:disassy_code and is_sure='n' ";

		// 如果不存在需要确认的lpn
		if(!masterDaoHelper.hasData(sql, disassyRow)
		 && !masterDaoHelper.hasData(sql2,disassyRow)
		 &&  NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			// When nothing is left to confirm and uncmp_qty is zero, disassy_stat becomes 4. The
			// audit state becomes 3 with close data only if no material LPN still waits in QC
			// state 2.
			final DataRow p = DataRowImpl.create();
			p.setObject("disassy_stat",4);
			final String sql3="select 1 from mas_disassy_mtrl_lpn where org_code=:org_code and disassy_code=:disassy_code and send_qc_stat =2 ";
			if(!this.masterDaoHelper.hasData(sql3, disassyRow)){
				p.setObject("disassy_audit_stat" , 3);
				p.setObject("close_date" , this.masterDaoHelper.getServerDateTime());
				p.setObject("close_by" , requestHelper.getUser().getUserCode());

				//修改参数
				p.setObject("old_disassy_audit_stat",disassyRow.getObject("disassy_audit_stat"));
				p.setObject("old_close_date" ,disassyRow.getObject("close_date"));
				p.setObject("old_close_by" ,disassyRow.getObject("close_by"));
			}
			// The old_ key and state values tell updateTable which row to change and what it must
			// still hold.
			p.setObject("old_org_code",disassyRow.getObject("org_code"));
			p.setObject("old_disassy_code",disassyRow.getObject("disassy_code"));
			p.setObject("old_disassy_stat" , disassyRow.getObject("disassy_stat"));
			this.masterDaoHelper.updateTable("mas_disassy" ,p);
			// A document log is written only when this call closed the document.
			if (p.existsAndNotNull("disassy_audit_stat") && p.getInt("disassy_audit_stat") == 3) {
				final BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code" , params.getString("org_code"));
				bsLogDto.getBody().setString("evt_code" , "EVT_BS00030");
				bsLogDto.getBody().setString("doc_code" , disassyRow.getString("disassy_code"));
				bsLogDto.getBody().setInt("doc_src_type" , 3);

				final DataRow other = bsLogDto.add("mas_disassy");
				other.setObject("old_disassy_audit_stat", disassyRow.getObject("disassy_audit_stat"));
				other.setObject("old_close_date", disassyRow.getObject("close_date"));
				other.setObject("old_close_by", disassyRow.getObject("close_by"));

				other.setObject("disassy_audit_stat", p.getObject("disassy_audit_stat"));
				other.setObject("close_date", p.getObject("close_date"));
				other.setObject("close_by", p.getObject("close_by"));
				this.bsService.insertBsDocLog(bsLogDto);
			}
		}
		
	}
	@ResponseBody
	@PostMapping("/sendQc")
	@MasterTransactional
	public void sendQc(@RequestBody final Params params) {
		//1. 校验前台传送数据
		checkHelper.checkParams(params, "select_data" , 3L);
		authorityHelper.checkUrl("modify",params.getString("org_code"));

		final DataTable lpnStockTable = new DataTable();

		final DataTable selectData = params.getObject("select_data", DataTable.class);

		authorityHelper.checkUrl("modify",selectData.get(0).getString("org_code"));

		//2. 校验送检的物料，托盘，库存状态，
		selectData.forEach(e -> {
			final DataRow disassyMtrlLpnParams = new DataRowImpl();
			disassyMtrlLpnParams.setString("disassy_mtrl_lpn_id" ,e.getString("disassy_mtrl_lpn_id"));
			final DataRow disassyMtrlLpnRow = checkHelper.checkData("mas_disassy_mtrl_lpn",disassyMtrlLpnParams,1L);
			if(disassyMtrlLpnRow.getInt("send_qc_stat")!=2){
				throw new BusinessException( messageHelper.getAsFormat("mas.msg.0772" ,this.columnMapHelper.getColumnValueName("send_qc_stat", 2)));
			}
			final DataRow lpnStockParams = new DataRowImpl();
			lpnStockParams.setString("lpn_id" ,e.getString("lpn_id"));
			final DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",lpnStockParams,1L);

			// The material LPN columns are added onto the stock row, so one row carries both stock
			// fields such as qlty_stat and line fields such as send_qc_stat and
			// disassy_mtrl_lpn_id.
			lpnStockRow.addAll(disassyMtrlLpnRow);
			DataRowImpl lpnStockDataRow = (DataRowImpl) lpnStockRow;
			lpnStockTable.add(lpnStockDataRow);
		});

		//3. 根据物料代码分组Lpn
		final Map<String, List<DataRowImpl>> mtrlGroup = lpnStockTable.stream().collect(Collectors.groupingBy(e -> e.getString("mtrl_code")));

		//4. 按物料分别送检
		for (Map.Entry<String, List<DataRowImpl>> entry : mtrlGroup.entrySet()) {
			String mtrlCode = entry.getKey();
			List<DataRowImpl> list = entry.getValue();
			DataTable lpnStockData = new DataTable();
			for (DataRowImpl dataRow:list) {
				lpnStockData.add(dataRow);
			}
			final DataRow row = DataRowImpl.create();
			// All LPNs in a group are assumed to share the first row's org_code.
			row.setString("org_code", lpnStockData.get(0).getString("org_code"));
			row.setString("mtrl_code", mtrlCode);
			row.setObject("lpns", lpnStockData);

			// The inspection is checked before it is saved; a failure throws and rolls back the
			// transactional call.
			this.qcClCommonService.checkInspectByIsc(row);
			this.qcClCommonService.saveInspectByIsc(row);
			list.forEach(e->{
				// 5. 更新库存的批次质量状态，更新拆卸物料批次送检状态
				final DataRow dataRow = DataRowImpl.create();
				// Stock quality state becomes 1 and send_qc_stat becomes 3; old_ values from the
				// merged row identify the record and guard against concurrent change.
				dataRow.setObject("qlty_stat", 1);
				dataRow.setObject("old_qlty_stat", e.getObject("qlty_stat"));
				dataRow.setObject("old_lpn_id", e.getObject("lpn_id"));
				masterDaoHelper.updateTable("bs_lpn_stock", dataRow);

				final DataRow p = DataRowImpl.create();
				p.setObject("send_qc_stat", 3);
				p.setObject("old_send_qc_stat", e.getObject("send_qc_stat"));
				p.setObject("old_disassy_mtrl_lpn_id", e.getObject("disassy_mtrl_lpn_id"));
				masterDaoHelper.updateTable("mas_disassy_mtrl_lpn", p);


				// 6. 新增物料lpn库存日志
				final BsLogDto bsLogs = new BsLogDto();
				bsLogs.getBody().setObject("org_code", e.getObject("org_code"));
				bsLogs.getBody().setObject("evt_code", "EVT_QCS000001");
				bsLogs.getBody().setObject("lpn_id", e.getObject("lpn_id"));
				bsLogs.getBody().setObject("lpn", e.getObject("lpn"));
				bsLogs.getBody().setObject("mtrl_code", e.getObject("mtrl_code"));

				final DataRow dataRow1 = bsLogs.add("bs_lpn_stock");
				dataRow1.setObject("qlty_stat", 1);
				dataRow1.setObject("old_qlty_stat", e.getObject("qlty_stat"));
				bsService.insertBsLog(bsLogs);
			});







		}
		//5. 更新单据头状态：不存在待送检的物料批次且未拆卸数量为0时关闭单据
		final DataRow disassyParams=new DataRowImpl();
		disassyParams.setString("org_code",params.getString("org_code"));
		disassyParams.setString("disassy_code",params.getString("disassy_code"));
		disassyParams.setString("model_code", "mas_disassy");
		disassyParams.setLong("check_type", 1L);
		// The header is read again after the LPN updates so the state check below sees current
		// data; its key comes from the request's org_code and disassy_code.
		DataRow disassyRow = checkHelper.checkData(disassyParams);

		String sql = "select 1 from mas_disassy_mtrl_lpn where org_code=:org_code and disassy_code=:disassy_code and send_qc_stat=2 ";
		// Unlike batchSure, this close sets disassy_stat 5 and always sets audit state 3. It does
		// not look at product LPNs or is_sure.
		if(!masterDaoHelper.hasData(sql, disassyRow)  &&  NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			final DataRow p = DataRowImpl.create();
			p.setObject("disassy_stat", 5);
			p.setObject("disassy_audit_stat", 3);
			p.setObject("close_date", masterDaoHelper.getServerDateTime());
			p.setObject("close_by", requestHelper.getUser().getUserCode());

			//修改参数
			p.setObject("old_org_code", disassyRow.getObject("org_code"));
			p.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
			p.setObject("old_disassy_stat" , disassyRow.getObject("disassy_stat"));
			p.setObject("old_disassy_audit_stat", disassyRow.getObject("disassy_audit_stat"));
			p.setObject("old_close_date" ,disassyRow.getObject("close_date"));
			p.setObject("old_close_by" ,disassyRow.getObject("close_by"));

			masterDaoHelper.updateTable("mas_disassy", p);

			if (p.existsAndNotNull("disassy_audit_stat") && p.getInt("disassy_audit_stat") == 3) {
				final BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code" , params.getString("org_code"));
				bsLogDto.getBody().setString("evt_code" , "EVT_BS00030");
				bsLogDto.getBody().setString("doc_code" , disassyRow.getString("disassy_code"));
				bsLogDto.getBody().setInt("doc_src_type" , 3);

				final DataRow other = bsLogDto.add("mas_disassy");
				other.setObject("old_disassy_audit_stat", disassyRow.getObject("disassy_audit_stat"));
				other.setObject("old_close_date", disassyRow.getObject("close_date"));
				other.setObject("old_close_by", disassyRow.getObject("close_by"));

				other.setObject("disassy_audit_stat", p.getObject("disassy_audit_stat"));
				other.setObject("close_date", p.getObject("close_date"));
				other.setObject("close_by", p.getObject("close_by"));
				this.bsService.insertBsDocLog(bsLogDto);
			}
		}
	}
	@PostMapping("/getPrintData")
	@ResponseBody
	public DataRow getPrintData(@RequestBody final Params params) {
		// A missing template code gets its own message before the general parameter check runs.
		if (params.notExistsOrIsEmpty("label_temp_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0766" ));
		}
		this.checkHelper.checkParams (params, new String[] { "label_temp_code" , "print_method" , "select_data" },
				3L);
		final DataTable selectData = params.getObject("select_data" , DataTable.class);
		final DataTable printTable = new DataTable();


		selectData.forEach(e->{
			final String sql = "select mas_disassy_mtrl_lpn.*,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype from mas_disassy_mtrl_lpn\n" +
					"left join bs_mtrl on mas_disassy_mtrl_lpn.org_code =bs_mtrl.org_code and mas_disassy_mtrl_lpn.mtrl_code =bs_mtrl.mtrl_code\n" +
					"where mas_disassy_mtrl_lpn.disassy_mtrl_lpn_id =:disassy_mtrl_lpn_id\n";
			final DataRow mtrlLpnParams=new DataRowImpl();
			mtrlLpnParams.setString("disassy_mtrl_lpn_id",e.getString("disassy_mtrl_lpn_id"));
			final DataRow dataRow =this.masterDaoHelper.selectOne(sql, mtrlLpnParams);
			printTable.add((DataRowImpl) dataRow);
		});

		// The first row sets the reference group. For example, ptypes 2 and 3 both map to 1 and
		// may be printed together, but 2 and 1 map to 1 and 2 and are rejected.
		int mtrlPtypeRes=getMtrlPtype(printTable.get(0));
		for (DataRowImpl row:printTable.getRows()) {
			if (1 != row.getInt("mg_type")){
				throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(row, "mtrl_code" , "mg_type"));
			}
			if (getMtrlPtype(row) !=mtrlPtypeRes){
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0822" ));
			}
		}

		//获取打印模板
		final DataRow result = this.bsLabelPrintService.checkLabelTempData(params);
		// The table name tells the print template which model the rows came from.
		printTable.setTableName("mas_disassy_mtrl_lpn");
		result.setObject("print_datas" , printTable);

		// cur_uri is added so the extension can tell which endpoint produced the data.
		params.setObject("cur_uri" , this.requestHelper.getRequest().getRequestURI());
		checkHelper.checkCustomInterfaceCall(() -> {
			// 利用接口扩展点，暴露打印数据
			masServiceIntercept.masGetWebPrintDataApi(params, result);
		});
		return result;
	}

	/**
	 * Maps mtrl_ptype 2 or 3 to group 1 and anything else to group 2. The result is also written
	 * into the row as mtrl_ptype_res, so the print data carries it.
	 */
	private int getMtrlPtype(DataRow dataRow){
		if(dataRow.getInt("mtrl_ptype")==2||dataRow.getInt("mtrl_ptype")==3){
			dataRow.setInt("mtrl_ptype_res",1);
		}else{
			dataRow.setInt("mtrl_ptype_res",2);
		}
		return dataRow.getInt("mtrl_ptype_res");
	}
	@ResponseBody
	@PostMapping("/updatePrintData")
	@MasterTransactional
	public DataRow updatePrintData(@RequestBody final Params params) {
		final DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
		final List <DataRow> updateList = new ArrayList<>();
		for(final DataRow dataRow: selectData.getRows()) {
			final DataRow updateRow=DataRowImpl.create();
			// The old_ values come from the submitted row, so the update matches only rows that
			// still hold what the client last read.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "print_stat", "print_by", "print_date","print_cn","disassy_mtrl_lpn_id"});
			updateRow.setObject("print_stat",3);
			updateRow.setObject("print_by",requestHelper.getUser().getUserCode());
			updateRow.setObject("print_date",masterDaoHelper.getServerDateTime());
			updateRow.setObject("print_cn",dataRow.getLong("print_cn") + 1);
			updateList.add(updateRow);
		}
		masterDaoHelper.updateTable("mas_disassy_mtrl_lpn",updateList);
		final  DataRow result=DataRowImpl.create();
		result.setObject("update_list",updateList);
		return result;
	}
	@Override
	public DataRow confirm(final Params params) {
		return this.internalConfirm(params);
	}
	@Override
	public DataRow unSubmit(final Params params) {
		return this.internalUnSubmit(params);
	}
	@Override
	public DataRow closeDoc(final Params params) {
		return this.internalCloseDoc(params);
	}
	@Override
	protected void confirmRow(final DataRow params, final DataRow dataRow) {
		super.confirmRow(params, dataRow);
		final DataRow auditRow = checkAuditStatByCheckData(dataRow , new int[]{1});
		final String sql = "select 1 from mas_disassy_mtrl where org_code = :org_code and disassy_code = :disassy_code ";
		if (!masterDaoHelper.hasData(sql,dataRow)) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0536", dataRow.getString("disassy_code")));
		}

		final DataRow p = new DataRowImpl();
		p.setObject("disassy_audit_stat", 2);
		p.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		p.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
		// Old values come from the freshly read auditRow, not the submitted row, so the update
		// matches the stored state.
		BsUtils.setOldColumnCodeAndValueFromRow(p,auditRow,new String[]{"disassy_audit_stat","audit_by","org_code","disassy_code"});
		this.masterDaoHelper.updateTable("mas_disassy", p);

		insertLog(dataRow, p,messageHelper.get("common.ui.button.confirm"));
		insertBsDocLog(p, "EVT_BS00035");
	}
	@Override
	protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
		super.unSubmitRow(params, dataRow);
		final DataRow auditRow = checkAuditStatByCheckData(dataRow, new int[]{2}) ;
		checkHelper.checkStat(auditRow,"disassy_code","disassy_stat",1);
		final String reason = params.getString("reason");
		final int disassyStat = dataRow.getInt("disassy_stat");
		if(!CoreUtils.equal(1, disassyStat)) {
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "disassy_stat"));
		}

		final DataRow p = new DataRowImpl();
		p.setObject("disassy_audit_stat", 1);
		// Auditor and audit time are cleared, so a later confirm records them again.
		p.setNull("audit_by");
		p.setNull("audit_date");
		BsUtils.setOldColumnCodeAndValueFromRow(p,auditRow,new String[]{"disassy_audit_stat","audit_by","org_code","disassy_code"});
		this.masterDaoHelper.updateTable("mas_disassy", p);


		insertLog(dataRow, p,messageHelper.get("common.ui.button.unsubmit"));
		insertBsDocLog(p, "EVT_BS00031");

		final DataRow insertUnapplyLog = DataRowImpl.create();
		// Each log entry gets its key from the unapplylog_inc sequence, the same column the child
		// model sorts on.
		insertUnapplyLog.setObject("unapplylog_inc",this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

	}

	@Override
	protected void closeDocRow(final DataRow params, final DataRow dataRow) {
		super.closeDocRow(params, dataRow);

		DataRow auditRow = checkAuditStatByCheckData(dataRow , new int[]{2});
		checkHelper.checkStat(auditRow,"disassy_code" ,"disassy_stat",2);

		final String disassyProdSql="select 1 from mas_disassy_prod_lpn where org_code =:org_code and disassy_code=:disassy_code and is_created_mtrl='n' ";

		if (masterDaoHelper.hasData(disassyProdSql,dataRow)) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0537", dataRow.getString("disassy_code")));
		}

		final String disassyMtrlSql = "select 1 from mas_disassy_mtrl_lpn where org_code =:org_code and disassy_code=:disassy_code and send_qc_stat=2 ";
		if (masterDaoHelper.hasData(disassyMtrlSql,dataRow)) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0538", dataRow.getString("disassy_code")));
		}

		final DataRow p = new DataRowImpl();
		p.setObject("disassy_audit_stat", 3);
		p.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		p.setObject("close_date", this.masterDaoHelper.getServerDateTime());

		BsUtils.setOldColumnCodeAndValueFromRow(p,auditRow,new String[]{"disassy_audit_stat","close_by","org_code","disassy_code"});
		this.masterDaoHelper.updateTable("mas_disassy", p);

		insertLog(dataRow, p,messageHelper.get("common.ui.button.closedoc"));
		insertBsDocLog(p,"EVT_BS00030");
	}

	/**
	 * Reads the stored header by its current-or-old key and requires its audit state to be one of
	 * statValues. The returned row supplies the old_ values for the caller's update.
	 */
	private DataRow checkAuditStatByCheckData(final DataRow datRow , final int[] statValues) {
		final DataRow checkPmnAuditStatParams = new DataRowImpl();
		checkPmnAuditStatParams.setString("org_code",DataRowUtils.getStringOrOld(datRow, "org_code"));
		checkPmnAuditStatParams.setString("disassy_code",DataRowUtils.getStringOrOld(datRow, "disassy_code"));
		DataRow auditRow = checkHelper.checkData("mas_disassy",checkPmnAuditStatParams,1L);
		checkHelper.checkStat(auditRow,"disassy_code","disassy_audit_stat",statValues);
		return auditRow;
	}
	/**
	 * Writes an ims log of type m that holds the change row and the given button label as remark.
	 */
	private void insertLog(final DataRow currentRow,final DataRow otherRow,final String remark) {
		final DataRow logParams = new DataRowImpl();
		logParams.setString("log_type","m");
		logParams.setObject("log_data",otherRow);
		// The document code is read from the current row's disassy_code column.
		logParams.setString("doc_code",CoreUtils.getColumnValue(currentRow,new String[]{"disassy_code"}));
		logParams.setString("remark",remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * The old_ id and old is_sure make the update match only the row as it was passed in.
	 */
	private void updateDisassyMtrlLpnWhenSure(final DataRow dataRow ){
		final DataRow p=DataRowImpl.create();
		p.setObject("is_sure","y");
		p.setObject("old_disassy_mtrl_lpn_id",dataRow.getObject("disassy_mtrl_lpn_id"));
		p.setObject("old_is_sure",dataRow.getObject("is_sure"));

		this.masterDaoHelper.updateTable("mas_disassy_mtrl_lpn",p);
	}

	/**
	 * Releases the LPN's lock by setting lock type 0 and clearing ref_lock_code, matched against
	 * the lock values just read from stock.
	 */
	private void updateLpnStockWhenSure(final DataRow dataRow) {
		// 1. 校验库存是否存在
		final DataRow lpnStockParam = new DataRowImpl();
		lpnStockParam.setString("lpn_id", dataRow.getString("lpn_id"));
		lpnStockParam.setString("model_code", "bs_lpn_stock");
		lpnStockParam.setLong("check_type", 1L );
		final DataRow lpnStockRow = this.checkHelper.checkData(lpnStockParam);


		final DataRow p = DataRowImpl.create();
		p.setObject("lpn_lock_type", 0);
		p.setObject("ref_lock_code", null);

		p.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
		p.setObject("old_lpn_lock_type",lpnStockRow.getObject("lpn_lock_type") );
		p.setObject("old_ref_lock_code", lpnStockRow.getObject("ref_lock_code"));
		this.masterDaoHelper.updateTable("bs_lpn_stock",p);
	}

	/**
	 * Inserts one bs_queue row for a confirmed material LPN. It uses the material's shared
	 * transaction code, the next sequence for that material, the line's qty, and the store found
	 * in batchSure's first pass. The row is returned so addBsMtrlTran can copy it.
	 */
	private DataRow insertBsQueue(DataRow disassyRow, DataRow disassyMtrlLpnRow,DataRow trxMap){
		final DataRow dataRow=DataRowImpl.create();
		String code =this.getMtrlTrxCode(trxMap,disassyMtrlLpnRow.getString("mtrl_code"));
		long seq =this.getMtrlTrxSeq(trxMap,disassyMtrlLpnRow.getString("mtrl_code"));

		dataRow.setLong("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
		dataRow.setObject("org_code",disassyRow.getString("org_code"));
		dataRow.setObject("trx_code",code);
		dataRow.setObject("trx_seq",seq);
		dataRow.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
		dataRow.setObject("trx_by",requestHelper.getUser().getUserCode());
		dataRow.setObject("lpn_id",disassyMtrlLpnRow.getString("lpn_id"));

		// An empty lpn is stored as null rather than an empty string.
		dataRow.setObject("lpn",disassyMtrlLpnRow.existsAndNotEmpty("lpn")  ? disassyMtrlLpnRow.getString("lpn") : null);
		dataRow.setObject("trx_type","MAS0018");
		dataRow.setObject("mtrl_code",disassyMtrlLpnRow.getString("mtrl_code"));
		dataRow.setObject("store_code",trxMap.getString("store_code_" + disassyMtrlLpnRow.getString("mtrl_code")));
		dataRow.setObject("quantity",disassyMtrlLpnRow.getNumeric("qty"));
		dataRow.setObject("ref_trx_code",disassyRow.getString("disassy_code"));
		dataRow.setObject("opt_src_type",518);
		dataRow.setObject("o_inf_type",1);
		dataRow.setObject("merge_qty",BigDecimal.ZERO);
		dataRow.setObject("trx_post","n");
		dataRow.setObject("post_num",BigDecimal.ZERO);
		dataRow.setObject("is_del","n");

		this.masterDaoHelper.insertTable("bs_queue",dataRow);
		// lpn_id and lpn are set again from the source row's raw objects after the insert, so the
		// returned row passes them to the transaction record as they were.
		dataRow.setObject("lpn_id", disassyMtrlLpnRow.getObject("lpn_id"));
		if(disassyMtrlLpnRow.existsAndNotEmpty("lpn")){
			dataRow.setObject("lpn", disassyMtrlLpnRow.getObject("lpn"));
		}

		return  dataRow;
	}

	/**
	 * Copies the queue row's code, sequence, date, user, material, store, reference and quantity
	 * into bs_mtrl_tran with its own trx_type and io_type 1. lpn is copied only when present.
	 */
	private void addBsMtrlTran(final DataRow dataRow){
		DataRow p = DataRowImpl.create();
		p.setObject("tran_inc" , this.masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code" , dataRow.getObject("org_code"));
		p.setObject("trx_code" , dataRow.getObject("trx_code"));
		p.setObject("trx_seq" , dataRow.getObject("trx_seq"));
		p.setObject("trx_type" , "MAS0003");
		p.setObject("trx_date" , dataRow.getObject("trx_date"));
		p.setObject("trx_by" , dataRow.getObject("trx_by"));
		p.setObject("opt_src_type" , dataRow.getObject("opt_src_type"));
		p.setObject("mtrl_code" , dataRow.getObject("mtrl_code"));

		p.setObject("store_code" , dataRow.getObject("store_code"));
		p.setObject("ref_trx_code" , dataRow.getObject("ref_trx_code"));
		p.setObject("ref_trx_seq" , dataRow.getObject("ref_trx_seq"));


		p.setObject("trx_qty" , dataRow.getObject("quantity"));
		p.setObject("io_type" , 1);
		p.setObject("is_vmtran", "n");
		p.setObject("lpn_id",dataRow.getObject("lpn_id"));
		if(dataRow.existsAndNotEmpty("lpn")){
			p.setObject("lpn",dataRow.getObject("lpn"));
		}

		this.masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * Hands out per-material sequences held in the shared row. The first call for M1 returns 1 and
	 * stores 2; the next returns 2 and stores 3.
	 */
	private long getMtrlTrxSeq(DataRow mtrlTrxRow,String mtrlCode) {
		if(mtrlTrxRow.existsAndNotEmpty("trx_seq_" + mtrlCode)) {
			long trxSeq = mtrlTrxRow.getLong("trx_seq_" + mtrlCode);
			mtrlTrxRow.setLong("trx_seq_" + mtrlCode, trxSeq + 1);
			return trxSeq;
		}else {
			mtrlTrxRow.setLong("trx_seq_" + mtrlCode,2L);
			return 1L;
		}
	}
	/**
	 * Creates one BS_TRX_CODE number per material on first use and caches it under
	 * trx_code_<mtrl>, so later LPNs of that material reuse it.
	 */
	private String getMtrlTrxCode(DataRow dataRow,String mtrlCode) {
		if(dataRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
			String code = dataRow.getString("trx_code_" + mtrlCode);
			return code;
		}else {
			final DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code",dataRow.getString("org_code"));
			codeParams.setString("dn_rule_code","BS_TRX_CODE");
			String code = this.bsService.createCode(codeParams);
			dataRow.setString("trx_code_"+mtrlCode,code);
			return code;
		}
	}


	/**
	 * Writes a document log whose body keys come from the change row through getStringOrOld, so a
	 * row holding only old_org_code and old_disassy_code still resolves. The whole change row is
	 * attached under mas_disassy with doc_src_type 2.
	 */
	private void insertBsDocLog(DataRow p,String evtCode) {
		final BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code" , DataRowUtils.getStringOrOld(p, "org_code"));
		bsLogDto.getBody().setString("evt_code" , evtCode);
		bsLogDto.getBody().setDate("evt_date" , this.masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code" , DataRowUtils.getStringOrOld(p, "disassy_code"));
		bsLogDto.getBody().setInt("doc_src_type" , 2);
		DataRow other = bsLogDto.add("mas_disassy");
		other.addAll(p);
		this.bsService.insertBsDocLog(bsLogDto);
	}
}
