/*
 * Maintains transaction classes in wms_tran_cls together with their option rows in the
 * wms_tran_cls_opts sub-model, which is read per parent through org_code and tran_cls_code. New
 * classes default is_valid to "y", org_code must match ims_org, and deletes go through a reference
 * rule for wms_mn. Export is overridden so that option values are written as readable names
 * instead of raw codes.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

@DataModel("wms/wmsTranCls")
public class WmsTranClsModel extends MasterDataModel {

	public WmsTranClsModel() {
		       setModelCode("wms_tran_cls");
		       setBaseSelectSql("select wms_tran_cls.*,\n"
		    			+ "ims_org.org_name,\n"
		    			+ "vi_created_name.created_name,\n"
		    			+ "vi_updated_name.updated_name\n"		    			
		    			+ "from wms_tran_cls\n"
		    			+ "left join ims_org on wms_tran_cls.org_code = ims_org.org_code\n"
		    			+ "left join vi_created_name on wms_tran_cls.created_by=vi_created_name.user_code\n"
		    			+ "left join vi_updated_name on wms_tran_cls.updated_by=vi_updated_name.user_code\n");
		       // Fills is_valid with "y" in the default values, so a new class starts as valid
		       // unless the client sets otherwise.
		       setDefaultValueProvider(values->{values.setString("is_valid", "y");});
		       
	           addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	           
	           addVerificationRule(new DeleteReferenceVerificationRule("wms_mn"));	
	           SubDataModel wmsTranClsOptsModel = new SubDataModel("wms_tran_cls_opts");
			   // The options query is bound to the parent's org_code and tran_cls_code, so it
			   // returns only the options of one class.
			   wmsTranClsOptsModel.setBaseSelectSql("select wms_tran_cls_opts.*,\n"
			    			+ "ims_org.org_name,\n"
			    			+ "vi_created_name.created_name,\n"
			    			+ "vi_updated_name.updated_name\n"		    			
			    			+ "from wms_tran_cls_opts\n"
			    			+ "left join ims_org on wms_tran_cls_opts.org_code = ims_org.org_code\n"
			    			+ "left join vi_created_name on wms_tran_cls_opts.created_by=vi_created_name.user_code\n"
			    			+ "left join vi_updated_name on wms_tran_cls_opts.updated_by=vi_updated_name.user_code\n"
			    			+"where wms_tran_cls_opts.org_code=:org_code and wms_tran_cls_opts.tran_cls_code=:tran_cls_code");
			   add(wmsTranClsOptsModel);		
	}
	    /**
	     * A value of "4" or "yn" is matched before the option type is looked at, so either value
	     * gets the same "all" label whatever the type.
	     */
	    private static final String ALL_QLTY_STAT = "4";
	    private static final String ALL_IS_VALID = "yn";
	    @Override
	    protected void internalExport(Params exportParams, HttpServletResponse response) {
	        beforeExport(exportParams, response);

	        exportHelper.export(this, exportParams, response, eventObject -> {
	            // getModel returns the registered sub-model, so the identity test picks out rows
	            // of the options table and leaves parent rows alone.
	            if (eventObject.getModel() == getModel("wms_tran_cls_opts") && eventObject.isColumnMap()
	                    && "cls_opts_value".equals(eventObject.getColumnCode())) {
	                DataRow dataRow = eventObject.getDataRow();
	                // Rows without a cls_opts_type get no translation and fall through to the null
	                // return.
	                if (dataRow.existsAndNotEmpty("cls_opts_type")) {
	                    int clsOptsType = dataRow.getInt("cls_opts_type");
	                    String clsOptsValue = dataRow.getString("cls_opts_value");
	                    // Example: type 1 with value "4" gives the wms.msg.2377 text; type 1 with
	                    // any other value is named through the qlty_stat map; every other type
	                    // uses the is_valid map.
	                    if (Arrays.asList(ALL_QLTY_STAT, ALL_IS_VALID).contains(clsOptsValue)) {
	                    	return messageHelper.get("wms.msg.2377");
	                    } else if (1 == clsOptsType) {
	                        return columnMapHelper.getColumnValueName("qlty_stat", clsOptsValue);
	                    } else {
	                        return columnMapHelper.getColumnValueName("is_valid", clsOptsValue);
	                    }
	                }
	            }
	            // null is returned for any other model, column or when the option type is empty.
	            return null;
	        });

	        afterExport(exportParams);
	    }
	 }
