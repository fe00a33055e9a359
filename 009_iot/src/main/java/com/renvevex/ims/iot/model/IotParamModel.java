/*
 * Lists the valid IoT parameters with their localized name, description and type name, and
 * announces changes after updates. beforeSelect binds is_valid to "y" for the query's where
 * clause, and afterUpdate posts an event of type "iot_param" through the injected EventHelper
 * after each update.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("system/iotParam")
public class IotParamModel extends MasterDataModel {

	/**
	 * Set by Spring field injection, so afterUpdate needs this model to be a Spring-built bean; an
	 * instance created with new would have it null.
	 */
	@Autowired
	private EventHelper eventHelper;

	public IotParamModel() {
		setModelCode("iot_param");
		// ims_message is joined three times under separate aliases, each limited to the current
		// locale; a missing translation yields a null name, description or type name.
		setBaseSelectSql("select iot_param.global_id,iot_param.iot_param_code,\n" + 
				"ims_message.msg_value as param_name,\n" + 
				"iot_param.param_value,\n" + 
				"iot_param.seq,\n" + 
				"ims_message1.msg_value as param_desc,\n" + 
				"iot_param.param_control_type,\n" + 
				"iot_param.iot_param_type_code,\n" + 
				"iot_param_type.seq as type_seq,\n" + 
				"iot_param.param_rule,\n" + 
				"ims_message2.msg_value as param_type_name\n" + 
				"from iot_param\n" + 
				"left join iot_param_type on iot_param.iot_param_type_code=iot_param_type.iot_param_type_code\n" + 
				"left join ims_message on iot_param.iot_param_name_key=ims_message.msg_key\n" + 
				"and ims_message.locale_code=:current_locale_code\n" + 
				"left join ims_message ims_message1 on iot_param.iot_param_desc_key=ims_message1.msg_key\n" + 
				"and ims_message1.locale_code=:current_locale_code\n" + 
				"left join ims_message ims_message2 on iot_param_type.iot_param_type_name_key=ims_message2.msg_key\n" + 
				"and ims_message2.locale_code=:current_locale_code\n" + 
				"where iot_param.is_valid=:is_valid\n" + 
				"");
		setCheckOrgAuthority("n");

	}
	
	@Override
	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		// Fills the :is_valid parameter on every select, so only rows marked "y" are returned.
		fixedParams.setString("is_valid", "y");
	}
	
	@Override
	protected void afterUpdate(final DataTable dataTable, final DataRow result) {

		// The event carries only its type, not the changed rows, and is posted whatever dataTable
		// and result hold.
		Params event = Params.create();
		event.setString("event_type", "iot_param");
		this.eventHelper.post(event);
	}

}
