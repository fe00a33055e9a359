/*
 * Registers the IoT module's selector definitions, one per lookup list, from within the
 * constructor. Each definition is a fresh ScriptParams of type INSERT_OR_UPDATE that names a
 * selector code, a SQL FROM fragment with its joins, a column list, and the column used as result
 * and sort key, and is then handed to the inherited add. Most fragments join ims_message to turn a
 * stored name key into text for the locale bound to :current_locale_code. Twelve selectors are
 * defined, all under system code iot, all marked valid with "y".
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

/**
 * 选择器配置数据
 * 
 */
@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

    /**
     * 构造函数
     */
    public ImsSelectorDml() {
        // One variable is reused for every record, but it is pointed at a new ScriptParams before
        // each record's fields are set, so no value from one selector carries into the next.
        ScriptParams lastData = null;
        //行业列表
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        // The selector code is the identifier of each definition here; the twelve codes in this
        // constructor are all distinct.
        lastData.setString("selector_code","iot_industry");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT行业列表");
        // The locale test sits in the ON clause of a left join rather than in a WHERE, so an
        // industry with no message for the current locale still appears, only with a null
        // industry_name.
        lastData.setString("list_table_name","iot_industry left join ims_message on iot_industry.industry_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        // The raw name key is not selected; the translated msg_value is exposed under the alias
        // industry_name instead.
        lastData.setString("list_column","iot_industry.industry_code,ims_message.msg_value as industry_name,"
                + "iot_industry.is_valid,iot_industry.remark");
        // Result and sort columns are given unqualified and match the industry_code entry of the
        // column list above.
        lastData.setString("list_result_column","industry_code");
        lastData.setString("list_sort_column","industry_code");
        add(lastData);

        //设备品牌列表
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_brand");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备品牌列表");
        lastData.setString("list_table_name","iot_dev_brand left join ims_message on iot_dev_brand.dev_brand_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        lastData.setString("list_column","iot_dev_brand.dev_brand_code,ims_message.msg_value as dev_brand_name,"
                + "iot_dev_brand.is_valid,iot_dev_brand.remark");
        lastData.setString("list_result_column","dev_brand_code");
        lastData.setString("list_sort_column","dev_brand_code");
        add(lastData);
        //设备驱动
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_driver");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备驱动列表");
        // Same single message join as the industry and brand selectors, keyed on
        // dev_driver_name_key.
        lastData.setString("list_table_name","iot_dev_driver left join ims_message on iot_dev_driver.dev_driver_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        // Besides code and translated name, the driver list also exposes class_name from the
        // driver row.
        lastData.setString("list_column","iot_dev_driver.dev_driver_code,ims_message.msg_value as dev_driver_name,iot_dev_driver.class_name,"
                + "iot_dev_driver.is_valid,iot_dev_driver.remark");
        lastData.setString("list_result_column","dev_driver_code");
        lastData.setString("list_sort_column","dev_driver_code");
        add(lastData);
        //设备型号
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_model");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备型号列表");
        // ims_message is joined four times, so each join needs its own alias (devm_msg,
        // industry_msg, dev_type_msg, dev_brand_msg). The industry, type and brand message joins
        // read columns of iot_industry, iot_dev_type and iot_dev_brand, so those tables must be
        // joined before their message joins, as they are here.
        lastData.setString("list_table_name",""
                + "iot_dev_model\n"
                + "left join iot_industry  on iot_dev_model.industry_code  = iot_industry.industry_code\n"
                + "left join iot_dev_type  on iot_dev_model.dev_type_code  = iot_dev_type.dev_type_code\n"
                + "left join iot_dev_brand on iot_dev_model.dev_brand_code = iot_dev_brand.dev_brand_code \n"
                + "left join ims_message devm_msg on iot_dev_model.dev_model_name_key = devm_msg.msg_key\n"
                + "and devm_msg.locale_code = :current_locale_code\n"
                + "left join ims_message industry_msg on iot_industry.industry_name_key = industry_msg.msg_key\n"
                + "and industry_msg.locale_code = :current_locale_code\n"
                + "left join ims_message dev_type_msg on iot_dev_type.dev_type_name_key = dev_type_msg.msg_key\n"
                + "and dev_type_msg.locale_code = :current_locale_code\n"
                + "left join ims_message dev_brand_msg on iot_dev_brand.dev_brand_name_key = dev_brand_msg.msg_key\n"
                + "and dev_brand_msg.locale_code = :current_locale_code\n");
        // Each translated name is taken from its own alias, for example industry_msg.msg_value
        // becomes industry_name. The embedded newlines are only whitespace inside the SQL.
        lastData.setString("list_column","iot_dev_model.dev_model_code,\n"
                + "iot_dev_model.industry_code,\n"
                + "iot_dev_model.dev_type_code,\n"
                + "iot_dev_model.dev_brand_code,\n"
                + "devm_msg.msg_value as dev_model_name,\n"
                + "industry_msg.msg_value as industry_name,\n"
                + "dev_type_msg.msg_value as dev_type_name,\n"
                + "dev_brand_msg.msg_value as dev_brand_name,\n"
                + "iot_dev_model.is_valid,"
                + "iot_dev_model.remark");
        // dev_model_code appears once in the column list, so the unqualified result column is
        // unambiguous despite the joined tables.
        lastData.setString("list_result_column","dev_model_code");
        lastData.setString("list_sort_column","dev_model_code");
        add(lastData);
        
        //设备型号驱动
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_model_driver");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备型号驱动列表");
        // Starts from the model-to-driver link table and joins both the model and the driver, each
        // with its own message alias (momsg, drivermsg) for the translated name.
        lastData.setString("list_table_name",""
                + "iot_dev_model_driver\n"
                + "left join iot_dev_driver on iot_dev_driver.dev_driver_code = iot_dev_model_driver.dev_driver_code\n"
                + "left join iot_dev_model on iot_dev_model.dev_model_code = iot_dev_model_driver.dev_model_code\n"
                + "left join ims_message momsg on iot_dev_model.dev_model_name_key = momsg.msg_key\n"
                + "and momsg.locale_code = :current_locale_code\n"
                + "left join ims_message drivermsg on iot_dev_driver.dev_driver_name_key = drivermsg.msg_key and drivermsg.locale_code = :current_locale_code\n");
        // class_name comes from the joined driver row, while dev_sub_model_name and remark come
        // from the link row itself.
        lastData.setString("list_column","iot_dev_model_driver.dev_model_code,momsg.msg_value as dev_model_name,"
                + "iot_dev_model_driver.dev_driver_code,drivermsg.msg_value as dev_driver_name,"
                + "iot_dev_driver.class_name, iot_dev_model_driver.dev_sub_model_name," 
                + "iot_dev_model_driver.remark");
        // The picked and sorted value is the driver code; the model code is carried along as an
        // ordinary column.
        lastData.setString("list_result_column","dev_driver_code");
        lastData.setString("list_sort_column","dev_driver_code");
        add(lastData);
        //IOT设备分类
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_type");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备分类列表");
        // Same single-message pattern as the industry selector, keyed on dev_type_name_key.
        lastData.setString("list_table_name","iot_dev_type left join ims_message on iot_dev_type.dev_type_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        lastData.setString("list_column","iot_dev_type.dev_type_code, ims_message.msg_value as dev_type_name,"
                + "iot_dev_type.is_valid,iot_dev_type.remark");
        lastData.setString("list_result_column","dev_type_code");
        lastData.setString("list_sort_column","dev_type_code");
        add(lastData);
        
        //IOT服务组件
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_analyze_driver");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT服务组件列表");
        lastData.setString("list_table_name","iot_analyze_driver left join ims_message on iot_analyze_driver.analyze_driver_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        // analyze_class_name is exposed alongside the translated name, as class_name is for device
        // drivers.
        lastData.setString("list_column","iot_analyze_driver.analyze_driver_code,ims_message.msg_value as analyze_driver_name,iot_analyze_driver.analyze_class_name,"
                + "iot_analyze_driver.is_valid,iot_analyze_driver.remark");
        lastData.setString("list_result_column","analyze_driver_code");
        lastData.setString("list_sort_column","analyze_driver_code");
        add(lastData);
        
        //IOT采集端
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_collect");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT采集端列表");
        // No message join here: the collector name is read directly from collect_name, so it is
        // not translated per locale.
        lastData.setString("list_table_name","iot_collect");
        lastData.setString("list_column","iot_collect.collect_code,iot_collect.collect_name,iot_collect.command_post_mode,"
                + "iot_collect.is_valid,iot_collect.remark");
        lastData.setString("list_result_column","collect_code");
        lastData.setString("list_sort_column","collect_code");
        add(lastData);
        
        //IOT设备
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备信息列表");
        // A device joins ims_org for org_name and its model for the model's translated name; the
        // message join goes through iot_dev_model, so the model join must come first.
        lastData.setString("list_table_name",""
                + "iot_dev left join ims_org on iot_dev.org_code=ims_org.org_code\n"
                + "left join iot_dev_model on iot_dev_model.dev_model_code = iot_dev.dev_model_code\n"
                + "left join ims_message momsg on iot_dev_model.dev_model_name_key = momsg.msg_key\n"
                + "and momsg.locale_code = :current_locale_code\n");
        // dev_model_code is taken from the device row, so it is present even when no matching
        // model row exists.
        lastData.setString("list_column","iot_dev.iot_dev_code,iot_dev.iot_dev_name,iot_dev.dev_model_code,"
                + "momsg.msg_value as dev_model_name,iot_dev.is_valid,iot_dev.org_code,ims_org.org_name,iot_dev.remark");
        lastData.setString("list_result_column","iot_dev_code");
        lastData.setString("list_sort_column","iot_dev_code");
        add(lastData);
        
        //IOT 设备状态对照
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_state");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备状态对照列表");
        // The column list starts with org_code, and the result value is the device code.
        lastData.setString("list_table_name","iot_dev_state left join ims_org on iot_dev_state.org_code = ims_org.org_code");
        lastData.setString("list_column","iot_dev_state.org_code,iot_dev_state.iot_dev_code,iot_dev_state.dev_state_code,"
                + "iot_dev_state.remark");
        lastData.setString("list_result_column","iot_dev_code");
        lastData.setString("list_sort_column","iot_dev_code");
        add(lastData);
        
        //IOT 设备报警对照
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_device_warning");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT设备报警对照列表");
        lastData.setString("list_table_name","iot_device_warning left join ims_org on iot_device_warning.org_code = ims_org.org_code");
        // Each device warning row exposes both an iot_warning_code and a dev_warning_code together
        // with an abnormal_code; the result value is again the device code.
        lastData.setString("list_column","iot_device_warning.org_code"
                + ",iot_device_warning.iot_dev_code"
                + ",iot_device_warning.iot_warning_code"
                + ",iot_device_warning.dev_warning_code"
                + ",iot_device_warning.abnormal_code"
                + ",iot_device_warning.remark");
        lastData.setString("list_result_column","iot_dev_code");
        lastData.setString("list_sort_column","iot_dev_code");
        add(lastData);
        
        //IOT 指令模板
        lastData = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        lastData.setString("system_code","iot");
        lastData.setString("selector_code","iot_dev_cmd_temp");
        lastData.setString("is_valid", "y");
        lastData.setString("selector_name","IOT指令模板列表");
        // ims_message is joined twice: once as message1 for the device type name and once
        // unaliased for the template name, so the column list must refer to the two as message1
        // and ims_message respectively.
        lastData.setString("list_table_name",""
                + "iot_dev_cmd_temp\n"
                + "left join iot_dev_type on iot_dev_cmd_temp.dev_type_code=iot_dev_type.dev_type_code\n"
                + "left join ims_message message1 on iot_dev_type.dev_type_name_key = message1.msg_key\n"
                + "and message1.locale_code=:current_locale_code\n"
                + "left join ims_message on iot_dev_cmd_temp.dev_cmd_temp_name_key = ims_message.msg_key\n"
                + "and ims_message.locale_code=:current_locale_code\n");
        // is_preset is listed alongside is_valid, so both flags are available to the selector.
        lastData.setString("list_column", "iot_dev_cmd_temp.dev_cmd_temp_code,"
                + "ims_message.msg_value as dev_cmd_temp_name,"
                + "iot_dev_cmd_temp.dev_type_code,"
                + "message1.msg_value as dev_type_name,"
                + "iot_dev_cmd_temp.is_preset,"
                + "iot_dev_cmd_temp.is_valid,"
                + "iot_dev_cmd_temp.remark");
        lastData.setString("list_result_column","dev_cmd_temp_code");
        lastData.setString("list_sort_column","dev_cmd_temp_code");
        add(lastData);
        
    }
    
}
