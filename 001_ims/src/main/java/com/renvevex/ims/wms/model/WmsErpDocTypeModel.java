/*
 * Maintains ERP document types in wms_erp_doc_type, listed with org name and creator and updater
 * names. New rows default to is_valid y and pmn_io_type 1. Saves require org_code to exist in
 * ims_org, and a delete is checked against references in wms_mn, the table of synced documents
 * that point to their document type.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("wms/wmsErpDocType")
public class WmsErpDocTypeModel extends  MasterDataModel{

	public WmsErpDocTypeModel() {
		setModelCode("wms_erp_doc_type");	
		setBaseSelectSql("select wms_erp_doc_type.*, \n"
				+ "ims_org.org_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name \n"
				+ "from wms_erp_doc_type \n"
				+ "left join ims_org on wms_erp_doc_type.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on wms_erp_doc_type.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on wms_erp_doc_type.updated_by=vi_updated_name.user_code \n");
		
		setDefaultValueProvider((values)->{
			values.setString("is_valid", "y");
			values.setInt("pmn_io_type", 1);
		});
		
		 //1.ims_org是否有该值，此处为引用关系检查
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		//删除关系规则2.wms_mn是否有该值，同步单据对应单据类型
		this.addVerificationRule(new DeleteReferenceVerificationRule("wms_mn"));
		
	}
	

	
}
