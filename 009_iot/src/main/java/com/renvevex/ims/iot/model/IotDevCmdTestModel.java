/*
 * Serves a device-command test screen built on collect-device rows, joined to their device, model,
 * type, driver and organization, with type and driver names looked up in the request locale. After
 * each data select, afterSelect recomputes every row's collect-point code from collect_code and
 * seq. It sets dev_on_stat to 1 when that code is among the collect devices reported by connected
 * clients of type "c". The web endpoints hand out a fresh message id, list command templates for a
 * device type, return one template row, and post a command message through IotCommonService.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.common.service.iot.IotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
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

@DataModel("iot/iotDevCmdTest")
public class IotDevCmdTestModel extends MasterDataModel {

    /**
     * Hands the assembled command to uploadMessage in postDevCmd.
     */
    @Autowired
    private IotCommonService iotCommonService;

    /**
     * Source of the live client list that afterSelect uses to decide which rows are online.
     */
    @Autowired
    private ClientMonitorHelper clientMonitorHelper;

    public IotDevCmdTestModel() {
        this.setModelCode("iot_dev_cmd_test");
        this.setTableName("iot_collect_dev");
        // dev_on_stat is a constant 0 and collect_point_code is a copy of collect_code, so both
        // are placeholders that afterSelect overwrites. Both ims_message joins are left joins
        // restricted to :current_locale_code, so a missing translation gives a null name rather
        // than dropping the row.
        this.setBaseSelectSql(
                "select\n" +
                        "iot_collect_dev.*,iot_collect_dev.collect_code as collect_point_code,\n" +
                        "0 as dev_on_stat,\n" +
                        "iot_dev_model.dev_type_code,\n" +
                        "ims_message.msg_value as dev_type_name,\n" +
                        "iot_collect.collect_name,\n" +
                        "c.msg_value as dev_driver_name,\n" +
                        "iot_dev_driver.class_name,\n" +
                        "iot_dev.iot_dev_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from iot_collect_dev\n" +
                        "left join iot_collect on iot_collect_dev.collect_code=iot_collect.collect_code\n" +
                        "left join vi_created_name on iot_collect_dev.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on iot_collect_dev.updated_by=vi_updated_name.user_code\n" +
                        "left join ims_org on iot_collect_dev.org_code = ims_org.org_code\n" +
                        "left join iot_dev on iot_collect_dev.org_code = iot_dev.org_code  and iot_collect_dev.iot_dev_code  = iot_dev.iot_dev_code\n" +
                        "left join iot_dev_model on iot_dev.dev_model_code=iot_dev_model.dev_model_code\n" +
                        "left join iot_dev_type on iot_dev_model.dev_type_code =iot_dev_type.dev_type_code\n" +
                        "left join ims_message on iot_dev_type.dev_type_name_key = ims_message.msg_key\n" +
                        "and ims_message.locale_code=:current_locale_code\n" +
                        "left join iot_dev_driver on iot_collect_dev.dev_driver_code =iot_dev_driver.dev_driver_code\n" +
                        "left join ims_message c on iot_dev_driver.dev_driver_name_key=c.msg_key\n" +
                        "and c.locale_code=:current_locale_code\n"
        );
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Returns early for the "metadata" select model or an empty table, so the client monitor
        // is not queried when there are no rows to mark.
        if ("metadata".equals(selectParams.getSelectModel()) || !dataTable.isNotEmpty()) {
            return;
        }
        Collection<ClientDescDto> clients = clientMonitorHelper.getClientList();
        // Used as a set: key and value are the same code, so a collect point reported by several
        // clients collapses into one entry.
        final Map<String, String> collectPoints = new HashMap<>(16);
        clients.forEach(clientDto -> {
            // Only clients whose type is exactly "c" and that carry a non-null collect-device list
            // contribute codes.
            if ("c".equals(clientDto.getClientType()) && clientDto.getCollectDevs() != null) {
                clientDto.getCollectDevs().forEach(devDto -> {
                    // Null or empty codes are skipped, so a row can never match on an empty code.
                    if (StringUtils.isNotEmpty(devDto.getCollectPointCode())) {
                        collectPoints.put(devDto.getCollectPointCode(), devDto.getCollectPointCode());
                    }
                });
            }
        });
        dataTable.forEach(dataRow -> {
            // Replaces the SQL placeholder with the code DriverUtils derives from the row's
            // collect_code and seq. This derived code is what the client codes are compared
            // against.
            String collectPointCode = DriverUtils.getCollectPointCode(dataRow.getString("collect_code"), dataRow.getInt("seq"));
            dataRow.setString("collect_point_code", collectPointCode);
            // Rows whose code no client reports keep the 0 from the select.
            if (collectPoints.containsKey(collectPointCode)) {
                dataRow.setInt("dev_on_stat", 1);
            }
        });
    }

    @ResponseBody
    @RequestMapping(value = "/getMessageId", method = RequestMethod.POST)
    public DataRow getMessageId(@RequestBody final Params params) {
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("message_id", DriverUtils.getId());
        return dataRow;
    }

    @ResponseBody
    @RequestMapping(value = "/getDevCmdTempList", method = RequestMethod.POST)
    public DataTable getDevCmdTempList(@RequestBody final Params params) {
        // dev_type_code is validated first because the query below binds it into its where clause.
        checkHelper.checkParams(params, "dev_type_code", 1);
        String sql = "select iot_dev_cmd_temp.dev_cmd_temp_code,\n" +
                "ims_message.msg_value as dev_cmd_temp_name\n" +
                "from iot_dev_cmd_temp\n" +
                "left join ims_message on iot_dev_cmd_temp.dev_cmd_temp_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code=:current_locale_code\n" +
                "where iot_dev_cmd_temp.dev_type_code=:dev_type_code\n";
        // The SQL references :current_locale_code, so the request locale is written into params
        // and replaces any value the client sent. Templates with no translation in that locale
        // come back with a null name.
        params.setString("current_locale_code", requestHelper.getLocaleCode());
        return masterDaoHelper.select(sql, params);
    }

    @ResponseBody
    @RequestMapping(value = "/getDevCmdTempData", method = RequestMethod.POST)
    public DataRow getDevCmdTempData(@RequestBody final Params params) {
        // Requires dev_cmd_temp_code, then returns the matching iot_dev_cmd_temp row via
        // checkData.
        checkHelper.checkParams(params, "dev_cmd_temp_code", 3);
        return checkHelper.checkData("iot_dev_cmd_temp", params, 1);
    }

    @ResponseBody
    @RequestMapping(value = "/postDevCmd", method = RequestMethod.POST)
    public DataRow postDevCmd(@RequestBody final Params params) {
        // The message parameter must hold the whole command as a JSON string, which is parsed into
        // a BaseMessage.
        checkHelper.checkParams(params, "message", 3);
        BaseMessage messageObject = CoreUtils.jsonToObject(params.getString("message"), BaseMessage.class);
        // The type is forced to "command" whatever the client sent. It is copied, together with
        // the device type, into params for uploadMessage.
        messageObject.setType("command");
        params.setString("type", messageObject.getType());
        params.setString("device_type", messageObject.getDeviceType());
        // Only a Map body is rewritten: its params entry becomes a JSON string, or "{}" when
        // absent. For example, a body of {"params":{"a":1}} becomes {"params":"{\"a\":1}"}, and
        // the message string is then re-serialized. For a non-Map or null body, the message string
        // is left as received.
        if (messageObject.getBody() != null && messageObject.getBody() instanceof Map) {
            Map<Object, Object> bodyMap = (Map<Object, Object>) messageObject.getBody();
            String paramsStr = CurrencyMapUtils.exists(bodyMap, "params") ? CoreUtils.objectToJson(bodyMap.get("params")) : "{}";
            bodyMap.put("params", paramsStr);
            // 将修改后的body重新转换成字符串
            params.setString("message", CoreUtils.objectToJson(messageObject));
        }
        // The service receives both the string form in message and the parsed object in
        // message_object.
        params.setObject("message_object", messageObject);
        return iotCommonService.uploadMessage(params);
    }


}
