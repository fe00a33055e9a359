/*
 * Defines the data model for wms_way_mtrl rows and the checks applied when they are saved. Its
 * select statement left-joins the organisation, supplier, customer, creator and updater views,
 * material and material type, so each row carries display names next to its codes. New rows
 * default is_ro_rcv to "n", and saves run verification rules on m_qty and on four code columns.
 * Before an insert, beforeUpdateRow assigns a fresh way_id and rejects a pdh_date that is earlier
 * than the server clock.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "wms/wmsWayMtrl")
public class WmsWayMtrlModel extends MasterDataModel {
	
	@Autowired
	private FormatHelper formatHelper;
	
	public WmsWayMtrlModel() {
		super();
		this.setModelCode( "wms_way_mtrl" );
		
		// Left joins keep every wms_way_mtrl row even when the linked supplier, customer or
		// material is missing, in which case those name columns come back null. bs_mtrl and
		// bs_mtrl_type also match on org_code, so the same material code can resolve differently
		// in each organisation.
		String baseSelectSql =
			  "select\n"
			+ "wms_way_mtrl.*,\n"
			+ "ims_org.org_name ,\n"
			+ "bs_sup.sup_name ,\n"
			+ "bs_cust.cust_name ,\n"
			+ "vi_created_name.created_name,\n"
			+ "vi_updated_name.updated_name,\n"
			+ "bs_mtrl.mtrl_name ,\n"
			+ "bs_mtrl.mtrl_desc,\n"
			+ "bs_mtrl.mtrl_spcl,\n"
			+ "bs_mtrl.mtype_code,\n"
			+ "bs_mtrl_type.mtype_name,\n"
			+ "bs_mtrl.is_msd,\n"
			+ "bs_mtrl.is_led,\n"
			+ "bs_mtrl.mtrl_ptype\n"
			+ "from\n"
			+ "wms_way_mtrl\n"
			+ "left join ims_org on wms_way_mtrl.org_code = ims_org.org_code\n"
			+ "left join vi_created_name on wms_way_mtrl.created_by=vi_created_name.user_code\n"
			+ "left join vi_updated_name on wms_way_mtrl.updated_by=vi_updated_name.user_code\n"
			+ "left join bs_sup on bs_sup.sup_code = wms_way_mtrl.sup_code \n"
			+ "left join bs_cust on bs_cust.cust_code = wms_way_mtrl.cust_code  \n"
			+ "left join bs_mtrl on bs_mtrl.org_code = wms_way_mtrl.org_code and bs_mtrl.mtrl_code = wms_way_mtrl.mtrl_code\n"
			+ "left join bs_mtrl_type on bs_mtrl_type.org_code = wms_way_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n";
		this.setBaseSelectSql( baseSelectSql );
	
		
		// Only is_ro_rcv gets a default, so a new row starts with "n" there unless the caller sets
		// it.
		this.setDefaultValueProvider( values ->{
			values.setString( "is_ro_rcv",  "n");			
		});
		
		
		// m_qty is checked against the range from BigDecimal.ZERO to DbConstants.QTY_MAX_VALUE;
		// the 65539L option is passed to the rule unchanged.
		this.addVerificationRule( new UpdateNumberVerificationRule( 
				"m_qty", 65539L, BigDecimal.ZERO, 
				DbConstants.QTY_MAX_VALUE) );
		
		// 公共验证-操作授权范围
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code"
				,"ims_org"
				,CoreUtils.bitOr( 9L )));	
	
		// Material, supplier and customer codes get the same relation check as org_code, each
		// against its own master table and with the same 9L option set.
		this.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code"
				,"bs_mtrl"
				,CoreUtils.bitOr( 9L )));
		
		this.addVerificationRule(new UpdateRelationVerificationRule("sup_code"
				,"bs_sup"
				,CoreUtils.bitOr( 9L )));
		
		this.addVerificationRule(new UpdateRelationVerificationRule("cust_code"
				,"bs_cust"
				,CoreUtils.bitOr( 9L )));
		
		// Existing rows are located by the org_code plus mtrl_code pair, so that pair, not way_id,
		// selects the row an update changes.
		this.setUpdateWhereColumns( new String[] {"org_code",
				"mtrl_code"});
	}
	
	@Override
	protected void beforeUpdateRow( final UpdateRowEventObject event ) {
		DataRow dataRow = event.getCurrentRow();
		boolean isInsert ="insert".equals( event.getUpdateType() );
		if( isInsert ) {
			dataRow.setString( "way_id", uuidHelper.next() );
			if(dataRow.existsAndNotNull("pdh_date") && dataRow.getDate("pdh_date").getTime() < masterDaoHelper.getServerDateTime().getTime()) {
				StringBuilder message= new StringBuilder();
				message.append(messageHelper.get("column.pdh_date"));
				message.append(messageHelper.get("common.colon"));
				message.append(formatHelper.formatDateTime(dataRow.getDate("pdh_date")));
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal.current.time",message));
			}			
		}		
	}

}
