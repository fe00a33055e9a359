/*
 * Manages collect programs (iot_collect), each with a child list of collect devices
 * (iot_collect_dev) and, under each device, the attachment rows of its driver. Online state is not
 * stored. The selects return 0 for collect_on_stat and dev_on_stat, and afterSelect sets them to 1
 * from the live client list that ClientMonitorHelper holds. getDriverConfigDesc forwards its
 * parameters to a running collect client over REST, and getDriverAtts reads driver attachments
 * from the database. A collect program cannot be deleted while it is online, and virtual Excel
 * imports of devices flag any device marked as default collect more than once.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "iot/iotCollect", supportAtt = true)
public class IotCollectModel extends MasterDataModel {
    @Autowired
    private ClientMonitorHelper clientMonitorHelper;
    @Autowired
    private IotCommonService iotCommonService;
    @Autowired
    private RestTemplateHelper restTemplateHelper;

    public IotCollectModel() {
        setModelCode("iot_collect");
        // The constant 0 in collect_on_stat is what callers see for offline programs; afterSelect
        // raises it to 1 for programs reported online.
        setBaseSelectSql("select iot_collect.*,\n" + "0 as collect_on_stat,\n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n" + "from iot_collect\n"
                + "left join vi_created_name on iot_collect.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on iot_collect.updated_by=vi_updated_name.user_code");

        SubDataModel iotCollectDevModel = new SubDataModel("iot_collect_dev");
        // collect_point_code joins collect_code and seq with a hyphen, so collect_code C1 with seq
        // 3 gives C1-3. The device model name and driver name come from ims_message in the current
        // locale, and the where clause ties the child rows to the parent's collect_code.
        iotCollectDevModel
                .setBaseSelectSql("select iot_collect_dev.*,\n" + "0 as dev_on_stat,\n"
                        + "iot_collect_dev.collect_code || '-' || iot_collect_dev.seq as collect_point_code,\n"
                        + "ims_org.org_name,\n" + "iot_dev.iot_dev_name,\n" + "iot_dev.dev_model_code,\n"
                        + "momsg.msg_value as dev_model_name,\n" + "drivermsg.msg_value as dev_driver_name,\n"
                        + "iot_dev_driver.class_name,\n" + "vi_created_name.created_name,\n"
                        + "vi_updated_name.updated_name\n" + "from iot_collect_dev\n"
                        + "left join ims_org on iot_collect_dev.org_code=ims_org.org_code\n"
                        + "left join iot_dev on iot_collect_dev.org_code=iot_dev.org_code and iot_collect_dev.iot_dev_code=iot_dev.iot_dev_code\n"
                        + "left join iot_dev_driver  on iot_collect_dev.dev_driver_code=iot_dev_driver.dev_driver_code\n"
                        + "left join iot_dev_model on iot_dev_model.dev_model_code = iot_dev.dev_model_code\n"
                        + "left join ims_message momsg on iot_dev_model.dev_model_name_key = momsg.msg_key\n"
                        + "and momsg.locale_code = :current_locale_code\n"
                        + "left join ims_message drivermsg on iot_dev_driver.dev_driver_name_key = drivermsg.msg_key and drivermsg.locale_code = :current_locale_code\n"
                        + "left join vi_created_name on iot_collect_dev.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on iot_collect_dev.updated_by=vi_updated_name.user_code\n"
                        + "where iot_collect_dev.collect_code=:collect_code");
        // seq is declared as the auto-increment column of the device rows. Together with
        // collect_code it forms the collect point code.
        iotCollectDevModel.setAutoIncColumnCode("seq");
        // The device row's references to organization, device, device model and driver are each
        // registered as an update relation rule, with the related columns listed after the flags.
        iotCollectDevModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[] { "org_name" }));
        iotCollectDevModel.addVerificationRule(new UpdateRelationVerificationRule("iot_dev_code", "iot_dev",
                CoreUtils.bitOr(9L), new String[] { "iot_dev_name", "dev_model_code"}));
        iotCollectDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_model_code", "iot_dev_model",
                CoreUtils.bitOr(1L), new String[] { "dev_model_name"}));
        iotCollectDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_driver_code", "iot_dev_driver",
                CoreUtils.bitOr(9L), new String[] { "dev_driver_name" }));
        // Driver attachments are found through the global_id of the device's driver, so they
        // follow dev_driver_code. The = comparison needs the subquery to yield at most one driver
        // row.
        SubDataModel imsItemAttsModel = new SubDataModel("ims_driver_atts");
    	imsItemAttsModel.setBaseSelectSql(" select * from ims_atts where att_ref_id  \n" + 
    			" = (select global_id from iot_dev_driver \n" + 
    			" where dev_driver_code=:dev_driver_code) \n");
    	// The child is registered under the code ims_driver_atts but is mapped to the table
    	// ims_atts.
    	imsItemAttsModel.setTableName("ims_atts");
    	iotCollectDevModel.add(imsItemAttsModel);
        add(iotCollectDevModel);

    }

    /**
     * 获取配置信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/getDriverConfigDesc", method = RequestMethod.POST)
    public DataRow getDriverConfigDesc(@RequestBody final Params params) {
        // 1.校验参数
        checkHelper.checkParams(params, new String[] { "collect_code", "class_name" }, 3L);
        // 2.根据采集编码找到采集程序，找不到时取任一采集客户端
        ClientDescDto clientDescDto = clientMonitorHelper.getCollect(params.getString("collect_code"));
        // When the named collect program is not found, the loop scans every client and keeps the
        // last one of type c, so which client is chosen depends on the list's iteration order.
        if (clientDescDto == null) {
            Collection<ClientDescDto> clientList = clientMonitorHelper.getClientList();
            for (ClientDescDto dto : clientList) {
                if ("c".equals(dto.getClientType())) {
                    clientDescDto = dto;
                }
            }
        }

        // If no client was found, or none has type c, the call stops before any URL is built.
        if (clientDescDto == null) {
            throw new SystemException(messageHelper.get("sys.msg.0447"));
        }
        // 3.执行
        String url = clientMonitorHelper.getUrlPrefix(clientDescDto) + "/getDriverConfigDesc";
        DataRow dataRow = restTemplateHelper.executeParams(url, params);
        return dataRow;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            // A collect program is checked through old_collect_code and refused with iot.msg.2011
            // while it is online.
            if ("delete".equals(event.getUpdateType())) {
                DataRow dataRow = event.getCurrentRow();
                // 判断采集程序是否在线
                if (clientMonitorHelper.collectOnline(dataRow.getString("old_collect_code"))) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("iot.msg.2011", dataRow.getString("old_collect_code")));
                }
            }
        } else if (event.getModel() == this.getModel("iot_collect_dev")) {
            // Removing ims_driver_atts from a deleted device row leaves the nested driver
            // attachments out of the rest of that delete.
            boolean isDelete = "delete".equals(event.getUpdateType());
            if (isDelete) {
            	// 删除属性接口入参
        	    event.getCurrentRow().remove("ims_driver_atts");
            }
            
        }
    }

    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        // Copies org_code, iot_dev_code and collect_code from the imported row into a new params
        // row and checks them against iot_dev before the row is accepted.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, dataRow,
                new String[] { "org_code", "iot_dev_code", "collect_code" });
        checkHelper.checkData("iot_dev", checkParams, 521L);
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Each returned row whose collect program is online gets collect_on_stat 1; every other
        // row keeps the 0 from the select.
        dataTable.forEach(dataRow -> {
            if (dataRow.exists("collect_code")) {
                if (clientMonitorHelper.collectOnline(dataRow.getString("collect_code"))) {
                    dataRow.setInt("collect_on_stat", 1);
                }
            }
        });
        // Device status is computed only for a complete select that has at least one row, and only
        // the first row's iot_collect_dev table is updated.
        if (!"complete".equals(selectParams.getSelectModel()) || dataTable.isEmpty()) {
            return;
        }
        DataTable subTable = dataTable.get(0).getObject("iot_collect_dev", DataTable.class);
        if (subTable == null || subTable.isEmpty()) {
            return;
        }
        // Gathers the collect point codes of devices reported by type-c clients, keeping only
        // non-empty codes that have a startup date. The map serves as a set, with the same code as
        // both key and value.
        Collection<ClientDescDto> clients = clientMonitorHelper.getClientList();
        Map<String, String> collectPoints = new HashMap<>(16);
        clients.forEach(clientDto -> {
            if ("c".equals(clientDto.getClientType())) {
                if (clientDto.getCollectDevs() != null) {
                    clientDto.getCollectDevs().forEach(devDto -> {
                        if (StringUtils.isNotEmpty(devDto.getCollectPointCode())) {
                            if (devDto.getStartupDate() != null) {
                                collectPoints.put(devDto.getCollectPointCode(), devDto.getCollectPointCode());
                            }
                        }
                    });
                }
            }
        });


        // A device row gets dev_on_stat 1 when the code DriverUtils builds from its collect_code
        // and seq is among the started collect points; every other row keeps 0.
        subTable.forEach(subRow -> {
            String collectPointCode = DriverUtils.getCollectPointCode(subRow.getString("collect_code"), subRow.getInt("seq"));
            if (collectPoints.containsKey(collectPointCode)) {
                subRow.setInt("dev_on_stat", 1);
            }
        });
    }

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // 只处理Excel导入的数据
        if (!"import".equals(importParams.getString("step"))) {
            return;
        }
        // Together with the step check above, only the import step of a virtual import of the
        // iot_collect_dev child goes on; every other case returns without touching the result.
        if (!"y".equals(importParams.getString("virtual_import"))) {
            return;
        }

        // 子表导入
        if (!"iot_collect_dev".equals(importParams.getString("model_code"))) {
            return;
        }
        // 合并Excel导入数据和Grid中数据
        DataTable dataTable = null;
        // When the request carries a non-empty iot_collect_dev grid table, the Excel rows are
        // merged with it, so duplicates across both sources are caught as well.
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        if (importParams.exists("iot_collect_dev")) {
            DataTable gridDataTable = importParams.getObject("iot_collect_dev", DataTable.class);
            if (gridDataTable.isEmpty()) {
                dataTable = excelDataTable;
            } else {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            }
        } else {
            dataTable = excelDataTable;
        }
        
        // A copy holding only iot_dev_code and is_default_collect is built, so each row can be
        // compared against all rows, itself included.
        DataTable dataTableaLs=new DataTable();
        for(DataRowImpl row:dataTable.getRows()) {
        	DataRowImpl to=new DataRowImpl();
        	to.setObject("iot_dev_code", row.getObject("iot_dev_code")); 
        	to.setObject("is_default_collect", row.getObject("is_default_collect"));
        	dataTableaLs.add(to);
        }
        for(DataRowImpl row:dataTable.getRows()) {
        	// Counts the rows with the same device code that are also marked y, and the row itself
        	// counts once. For example, two rows for device D1 both marked y each count 2, and
        	// both get iot.msg.2008. With one y and one n, the y row counts 1 and the n row counts
        	// 0, so neither is flagged.
        	long isExist=dataTableaLs.stream().filter(e->e.getString("iot_dev_code").equals(row.getString("iot_dev_code"))&&
        			e.getString("is_default_collect").equals(row.getString("is_default_collect"))&&e.getString("is_default_collect").equals("y")
        			).count();
        	if(isExist>1) {
        		row.setString("_error_message_", messageHelper.getAsFormat("iot.msg.2008",
        				row.getString("iot_dev_code"), row.getString("collect_code"),columnMapHelper.getColumnValueName("is_default_collect", "y")));
        	}
        }
        // Called last, after every row has been checked.
        importHelper.rebuildResult(importParams, result);

    }
    @ResponseBody
    @RequestMapping(value = "/getDriverAtts", method = RequestMethod.POST)
    public DataTable getDriverAtts(@RequestBody Params params) {
       //1、获取驱动附件
       checkHelper.checkParams(params, new String[] { "dev_driver_code"}, 3L);
       // Returns every attachment whose att_ref_id matches the global_id of the driver with the
       // given dev_driver_code. Because of the inner join, an unknown code returns no rows.
       String sql = " select ims_atts.* \n" + 
       		" from ims_atts \n" + 
       		" inner join iot_dev_driver on iot_dev_driver.global_id=ims_atts.att_ref_id \n" + 
       		" where iot_dev_driver.dev_driver_code=:dev_driver_code";
      return  masterDaoHelper.select(sql, params);
    }

}
