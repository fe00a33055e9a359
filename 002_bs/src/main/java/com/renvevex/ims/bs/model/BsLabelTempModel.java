/*
 * Maintains label templates in bs_label_template together with their attached files, which a child
 * attachment model saves with each template. Before this model writes a row, beforeUpdateRow
 * applies a rule for each update type. An insert must carry attachments. An update that sends
 * attachments must add at least one. A delete is refused for preset templates and for templates
 * that organization or phase parameters still refer to. getVariables turns a template usage type
 * into a map from column code to localized column name, built from the columns of related models.
 * getLabelData passes its request to the attachment helper, with fetch_all_data set to "y" if it
 * is missing.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.AttHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * supportAtt together with the ImsAttsDataModel child added in the constructor makes the
 * attachment rows travel with template saves under the ims_atts key.
 */
@DataModel(value = "bs/bsLabelTemp", supportAtt = true)
public class BsLabelTempModel extends MasterDataModel {


    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private AttHelper attHelper;

    /**
     * The read query left joins ims_atts on global_id, so a template with several attachments
     * comes back as several rows, each with its own att_size.
     */
    public BsLabelTempModel() {
        setModelCode("bs_label_temp");
        setBaseSelectSql(
                "select bs_label_temp.*,ims_atts.att_size,\n"
                        + "vi_created_name.created_name,\n"
                        + "vi_updated_name.updated_name\n"
                        + "from bs_label_temp\n"
                        + "left join vi_created_name on bs_label_temp.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on bs_label_temp.updated_by=vi_updated_name.user_code\n"
                        + "left join ims_atts\n"
                        + "on bs_label_temp.global_id = ims_atts.att_ref_id"
        );
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("label_temp_type", 1);
            values.setInt("prt_tool_type", 0);
        });
        this.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only the template's own events are checked, and events from the ims_atts child model are
        // ignored here.
        if (this == event.getModel()) {
            DataRow currentRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                if (currentRow.notExistsOrIsNull("ims_atts")) {
                    throw new SystemException(messageHelper.getAsFormat("common.detail.not.empty",
                            messageHelper.get("bs.msg.0863")));
                }
            } else if ("update".equals(event.getUpdateType())) {
                // An update that does not send ims_atts is not checked. If ims_atts is sent, for
                // example with only a row whose _update_type_ is delete, num stays 0 and the
                // update is rejected. One row with _update_type_ insert is enough to pass.
                if (currentRow.exists("ims_atts")) {
                    DataTable imsAtts = currentRow.getObject("ims_atts", DataTable.class);
                    int num = 0;
                    for (DataRow row : imsAtts.getRows()) {
                        if ("insert".equals(row.getString("_update_type_"))) {
                            num++;
                        }
                    }
                    if (0 == num) {
                        throw new SystemException(messageHelper.getAsFormat("common.detail.not.empty",
                                messageHelper.get("bs.msg.0863")));
                    }
                }
            } else if ("delete".equals(event.getUpdateType())) {
                //条件检查
                DataRow labelTempParam = DataRowImpl.create();
                labelTempParam.setString("label_temp_code", currentRow.getString("old_label_temp_code"));
                // checkData loads the stored template by its old code, so that the preset flag
                // below is read from the stored row.
                DataRow tempDb = checkHelper.checkData("bs_label_temp", labelTempParam, 1L);
                //是否为预设值
                if ("y".equals(tempDb.getString("is_preset"))) {
                    throw new SystemException(messageHelper.get("common.delete.preset.error"));
                }
                //验证是否存在于bs_org_prm

                final String getBsOrgPrm = "select 1 from bs_org_prm \n" +
                        "where org_prm_code in (\n" +
                        "select org_prm_code from bs_org_prm \n" +
                        "where \n" +
                        "prm_control_type ='selectorBox'\n" +
                        "and \n" +
                        "prm_rule like '%bs_label_temp%'\n" +
                        ")\n" +
                        "and org_code != '.'\n" +
                        "and org_prm_value =:old_label_temp_code ";

                // The current row supplies :old_label_temp_code for this query.
                if (masterDaoHelper.hasData(getBsOrgPrm, event.getCurrentRow())) {
                    throw new SystemException(checkHelper.getDeleteReferenceMsg(event.getCurrentRow(), "label_temp_code", "bs_org_prm"));
                }
                //验证是否存在于bs_phase_prm

                final String getBsPhasePrm = "select 1 from bs_phase_prm where phase_prm_code in /*'mesp0082'*/\n" +
                        "(select phase_prm_code from bs_phase_prm \n" +
                        "where \n" +
                        "prm_control_type ='selectorBox'\n" +
                        "and \n" +
                        "prm_rule like '%bs_label_temp%'\n" +
                        ")\n" +
                        "and org_code != '.' and phase_code !='.'\n" +
                        "and \n" +
                        "phase_prm_value= :old_label_temp_code ";

                if (masterDaoHelper.hasData(getBsPhasePrm, event.getCurrentRow())) {
                    throw new SystemException(checkHelper.getDeleteReferenceMsg(event.getCurrentRow(), "label_temp_code", "bs_phase_prm"));
                }
            }
        }
    }

    /**
     * 取得标签范本用途对应的可用变量
     *
     * @param params 需包含 label_temp_code、label_temp_type、prt_tool_type
     * @return 字段编码对应字段名称
     */
    @ResponseBody
    @RequestMapping(value = "/getVariables", method = RequestMethod.POST)
    public DataRow getVariables(@RequestBody final Params params) {
        //必输栏位
        //标签范本编码(label_temp_code)、标签范本用途(label_temp_type)、打印器用途(prt_tool_type)

        checkHelper.checkParams(params, new String[]{
                "label_temp_code",
                "label_temp_type",
                "prt_tool_type"}, 3L);

        //验证打印器用途有效
        checkHelper.checkStat(params, "label_temp_code",
                "prt_tool_type",
                new int[]{0, 1}
        );


        // The usage type chooses which models' stored columns are offered as variables. Their
        // localized names are then collected into the result, and types 2, 3 and 5 add extra keys
        // afterwards.
        List<String> modelCodes = new ArrayList<>(16);
        int labelTempType = params.getInt("label_temp_type");

        // Types 1 and 3 share one model list. For example, type 9 yields only bs_mtrl, and any
        // type not listed leaves the list empty.
        switch (labelTempType) {// 标签范本用途
            case 1:
            case 3:
                modelCodes.add("bs_lpn_stock");
                modelCodes.add("bs_cust");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                modelCodes.add("bs_mtrl");
                modelCodes.add("bs_msd_lv");
                modelCodes.add("bs_msd_si");
                modelCodes.add("bs_mtrl_sku_hd");
                break;
            case 2:
                modelCodes.add("bs_lpn_reg");
                break;
            case 4:
                modelCodes.add("bs_lotno_reg");
                break;
            case 5://领料标签
                modelCodes.add("bs_mo");
                modelCodes.add("bs_cust");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                modelCodes.add("bs_mtrl");
                modelCodes.add("bs_msd_lv");
                modelCodes.add("bs_msd_si");
                modelCodes.add("bs_mtrl_sku_hd");
                modelCodes.add("mes_mo_lb");
                modelCodes.add("mes_mo_lb_acclb");
                break;
            case 6:
                modelCodes.add("bs_dev_md");
                modelCodes.add("bs_dev");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                break;
            case 7:
                modelCodes.add("bs_mtool_md");
                modelCodes.add("bs_mtool");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                break;
            case 8:
                modelCodes.add("bs_spare_md");
                modelCodes.add("bs_spare");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                break;
            case 9://物料条码制版
                modelCodes.add("bs_mtrl");
                break;
            case 10:
                modelCodes.add("mas_cont_md");
                modelCodes.add("mas_cont");
                modelCodes.add("bs_sup");
                modelCodes.add("bs_mf");
                break;
            default:
                break;
        }
        String sql = "select ims_model_column.column_code,\n" +
                "ims_message.msg_value as column_name\n" +
                "from ims_model_column\n" +
                "left join ims_message on ims_model_column.column_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code=:current_locale_code\n" +
                "where is_store = N'y' and ims_model_column.model_code in (:models)";
        DataRow result = new DataRowImpl();

        DataRow inParams = new DataRowImpl();
        // The query is skipped when the list is empty, so an unknown type returns an empty row.
        if (!modelCodes.isEmpty()) {
            inParams.setObject("models", modelCodes);
            inParams.setObject("current_locale_code", requestHelper.getLocaleCode());
            DataTable dataTable = masterDaoHelper.select(sql, inParams);
            // Keys are column codes, so a column that has the same code in several models ends up
            // under a single key.
            dataTable.forEach(dataRow -> result.setString(dataRow.getString("column_code"), dataRow.getString("column_name")));
        }

        // These extra keys are not columns of the listed models, so their captions come from
        // messageHelper.getColumn.
        if (5 == labelTempType) {
            result.setString("lb_code", messageHelper.getColumn("lb_code"));
            result.setString("lpn", messageHelper.getColumn("lpn"));
            result.setString("mtrl_code", messageHelper.getColumn("mtrl_code"));
        }

        if (2 == labelTempType) {
            result.setString("box_code", messageHelper.getColumn("box_code"));
        }

        if (3 == labelTempType) {
            result.setString("rma_code", messageHelper.getColumn("rma_code"));
        }
        return result;
    }

    /**
     * 取得标签范本数据
     *
     * @param params 查询参数，未指定 fetch_all_data 时默认为 y
     * @return dataRow
     */

    @ResponseBody
    @RequestMapping(value = "/getLabelData", method = RequestMethod.POST)
    public DataRow getLabelData(@RequestBody Params params) {
        // The request's Params object itself is changed here, before it is passed to
        // attHelper.getData.
        if (params.notExists("fetch_all_data")) {
            params.setString("fetch_all_data", "y");
        }
        return attHelper.getData(params);

    }


}
