/*
 * Read-only model for IoT messages that lists each with its device name, organization name and
 * creator and updater names; the body sits in a separate table and attachments are linked by
 * global_id. After a detail select, afterSelect turns the first row's stored body bytes into text,
 * gunzipping them first when compress_flg is "z", and gives the body column type "m".
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

@DataModel(value = "iot/iotMessage", supportAtt=true)
public class IotMessageModel extends QueryDataModel {

	public IotMessageModel() {
		setModelCode("iot_message");
		// The device is joined on both org_code and iot_dev_code, so a device with the same code
		// in another organization is not matched.
		setBaseSelectSql(
				"select iot_message.*,\n" + 
				"iot_dev.iot_dev_name,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from iot_message\n" + 
				"left join ims_org on iot_message.org_code=ims_org.org_code\n" + 
				"left join iot_dev on iot_message.org_code=iot_dev.org_code and iot_message.iot_dev_code=iot_dev.iot_dev_code\n" + 
				"left join vi_created_name on iot_message.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on iot_message.updated_by=vi_updated_name.user_code\n" + 
				"");
		
		SubDataModel iotMessageBodyModel = new SubDataModel("iot_message_body");
		// compress_flg is fetched with the body because afterSelect uses it to pick how the bytes
		// are decoded.
		iotMessageBodyModel.setBaseSelectSql("select iot_msg_id,iot_msg_body,compress_flg from iot_message_body where iot_msg_id=:iot_msg_id");
		add(iotMessageBodyModel);
		
		SubDataModel imsIotAttsModel = new SubDataModel("ims_iot_atts");
		// Attachments hang off the message's global_id, not its iot_msg_id.
		imsIotAttsModel.setBaseSelectSql("select * from ims_iot_atts where att_ref_id=:global_id");
		add(imsIotAttsModel);
	}

	
	@Override
	protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
		
		// Skipped for the main list and for empty results; only the first row of dataTable is
		// handled, which suits a single-record detail fetch.
		if (!"mainlist".equals(selectParams.getSelectModel()) && dataTable.isNotEmpty()) {
			
			DataTable subTable = dataTable.get(0).getObject("iot_message_body", DataTable.class);
			
			// The type is set before the emptiness check, so the column is typed even when there
			// is no body row.
			ColumnAttribute attribute = subTable.getColumnAttributeByCode("iot_msg_body");
			if (attribute != null) {
				attribute.setType("m");
			}

			if (subTable.isNotEmpty()) {
				
				DataRow dataRow = subTable.get(0);
				
				// An absent or null body is left as is.
				if (dataRow.existsAndNotNull("iot_msg_body")) {
					
					if ("z".equals(dataRow.getString("compress_flg"))) {							
						try {
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							
							// The whole body is decompressed into memory in reads of up to 1 MiB;
							// the loop stops once read returns -1 at end of stream.
							try (GZIPInputStream zipStream = new GZIPInputStream(
									new ByteArrayInputStream(dataRow.getBytes("iot_msg_body")))) {
						
								byte[] buffer = new byte[1024 * 1024];
								int readCount = 0;
								while ((readCount = zipStream.read(buffer)) > 0) {
									outStream.write(buffer, 0, readCount);
								}
							}
							
							// The decoded text replaces the raw bytes in the same column.
							dataRow.setString("iot_msg_body", new String(outStream.toByteArray(), StandardCharsets.UTF_8));
							outStream.close();
						}
						catch (Exception ex) {
							// Any failure, such as data that is not valid gzip, is rethrown as a
							// SystemException and fails the select.
							throw new SystemException(ex.getMessage(), ex);
						}
					}
					else {
						// Uncompressed bodies are decoded as UTF-8 as well.
						dataRow.setString("iot_msg_body", new String(dataRow.getBytes("iot_msg_body"), StandardCharsets.UTF_8));
					}						
				}
			}
		}
	}


}
