/*
 * Maintains bs_tp_attr rows, read together with unit, organization, creator and updater names and
 * the matching bs_tp_attr_pcb collect settings. Imports and the /checkDefaultValue endpoint both
 * validate a type 1 row's numeric default through checkDefautValue, which asks BsService whether
 * the value lies within tp_attr_std. When grantHelper.enablePcb() is true, imports must also carry
 * valid collect settings, and each insert, update or delete of a bs_tp_attr row is mirrored into
 * bs_tp_attr_pcb.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsTpAttr")
public class BsTpAttrModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    public BsTpAttrModel() {
        setModelCode("bs_tp_attr");
        // Left joins keep a bs_tp_attr row even when it has no unit, organization or
        // bs_tp_attr_pcb match; the pcb row is matched on both org_code and tp_attr_code.
        setBaseSelectSql("select bs_tp_attr.*,\n" +
                "vi_bs_munit.munit_name,ims_org.org_name,\n" +
                "bs_tp_attr_pcb.collect_opport,bs_tp_attr_pcb.collect_type,bs_tp_attr_pcb.mo_lock,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_tp_attr\n" +
                "left join vi_bs_munit on vi_bs_munit.munit = bs_tp_attr.unit and vi_bs_munit.org_code = bs_tp_attr.org_code \n" +
                "left join bs_tp_attr_pcb on bs_tp_attr.org_code = bs_tp_attr_pcb.org_code and bs_tp_attr_pcb.tp_attr_code = bs_tp_attr.tp_attr_code\n" +
                "left join ims_org on bs_tp_attr.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_tp_attr.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_tp_attr.updated_by=vi_updated_name.user_code\n");
        // Because a new row starts with tp_attr_type 2, the type 1 rules below apply only when the
        // caller sets type 1.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("tp_attr_type", 2);
            values.setInt("collect_opport", 1);
            values.setInt("collect_type", 1);
            values.setString("mo_lock", "n");
        });

        setParallelTables(new String[]{"bs_tp_attr_pcb"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
        // A column map is needed because the view calls the key munit while this table calls it
        // unit, the same pairing as in the join.
        DataRow unitColumnMap = new DataRowImpl();
        unitColumnMap.setString("munit", "unit");
        addVerificationRule(new UpdateRelationVerificationRule("unit", "vi_bs_munit", CoreUtils.bitOr(new Object[]{9L}), unitColumnMap));
    }

    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        if ("bs_tp_attr".equals(model.getModelCode())) {
            if (dataRow.getInt("tp_attr_type") == 1){
                if (dataRow.notExistsOrIsEmpty("tp_attr_std")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2752",
                            new Object[]{columnMapHelper.getColumnValueName("tp_attr_type", dataRow.getInt("tp_attr_type"))}));
                }
                if (dataRow.existsAndNotEmpty("defaut_value")) {
                    checkDefautValue(dataRow);
                }
            }

            boolean enablePcbFlag = grantHelper.enablePcb();
            if (enablePcbFlag) {
                checkHelper.checkDataRow(dataRow, "collect_opport", 1L);
                checkHelper.checkDataRow(dataRow, "collect_type", 1L);
                checkHelper.checkDataRow(dataRow, "mo_lock", 1L);

                if (dataRow.getInt("tp_attr_type") == 1) {
                    if (dataRow.getInt("collect_type") != 3) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3805", new Object[]{
                                dataRow.getString("tp_attr_code"),
                                columnMapHelper.getColumnValueName("tp_attr_type", dataRow.getInt("tp_attr_type"))}));
                    }
                }
            }

        }
    }

    @ResponseBody
    @RequestMapping(value = "/checkDefaultValue", method = RequestMethod.POST)
    public void checkDefaultValue(@RequestBody final Params params) {
        checkHelper.checkDataRowAndGetValue(params, "tp_attr_std", 3L, String.class);
        checkHelper.checkDataRowAndGetValue(params, "tp_attr_type", 3L, Integer.class);
        checkHelper.checkParams(params, new String[]{"defaut_value"}, 1L);
        checkDefautValue(params);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            boolean enablePcbFlag = grantHelper.enablePcb();

            if (enablePcbFlag) {
                // 新建/修改标准属性，同步新建/修改生产标准属性
                if (isInsert || isUpdate) {
                    insertOrUpdate("bs_tp_attr_pcb", currentRow);
                }

                // 删除标准属性，需删除生产标准属性
                if (isDelete) {
                    existsAndDelete("bs_tp_attr_pcb", currentRow);
                }
            }
        }

    }

    /**
     * Only a non-empty default on a type 1 row is checked. The value must be numeric and is passed
     * as a BigDecimal with the tp_attr_std string; for example "abc" fails with bs.msg.1252, while
     * "12.5" fails with bs.msg.2745 if iscomppass comes back "n".
     */
    private void checkDefautValue(DataRow params) {
        checkHelper.checkParams(params, new String[]{"tp_attr_type", "tp_attr_std", "defaut_value"}, 3L);

        if (params.existsAndNotEmpty("defaut_value") && 1 == params.getInt("tp_attr_type")) {
            boolean isComValNum = CoreUtils.isNumeric(params.getString("defaut_value"));
            if (!isComValNum) {
                throw new BusinessException(messageHelper.get("bs.msg.1252"));
            } else {
                try {
                    DataRow param = new DataRowImpl();
                    param.setString("astdvalue", params.getString("tp_attr_std"));
                    param.setObject("acompvalue", new BigDecimal(params.getString("defaut_value")));
                    DataRow result = bsService.valueWithInStdRange(param);
                    if ("n".equals(result.getString("iscomppass"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", new Object[]{params.getString("defaut_value")}));
                    }
                } catch (Exception e) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", new Object[]{params.getString("defaut_value")}));
                }

            }
        }
    }
}
