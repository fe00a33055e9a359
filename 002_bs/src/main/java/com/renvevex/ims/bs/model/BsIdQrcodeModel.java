/*
 * Defines the `bs_id_qrcode` model, which has no organisation-authority check. It also exposes a
 * POST endpoint that lists the label fields for this code type. Before a delete it loads the
 * stored row to refuse preset codes. It then refuses codes still named as the value of an
 * organisation parameter. Inserts and updates pass through without extra checks.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsIdQrcode")
public class BsIdQrcodeModel extends MasterDataModel {

    public BsIdQrcodeModel() {
        this.setModelCode("bs_id_qrcode");
        this.setBaseSelectSql("""
                select bs_id_qrcode.*,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_id_qrcode
                left join vi_created_name on bs_id_qrcode.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_id_qrcode.updated_by=vi_updated_name.user_code
                """);
        // Turns organisation-authority checking off for this model, so rows are not filtered or
        // checked by organisation.
        this.setCheckOrgAuthority("n");
        this.setDefaultValueProvider(defaultValues -> defaultValues.setString("is_valid", "y"));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only rows of this model are handled; events from any other model fall through untouched.
        if (event.getModel() == this) {
            if ("delete".equals(event.getUpdateType())) {
                DataRow p = DataRowImpl.create();
                p.setString("qrcode_code", event.getCurrentRow().getString("old_qrcode_code"));
                // Loads the stored row by `qrcode_code` so the `is_preset` flag can be read; the
                // row being deleted carries only `old_` values.
                DataRow tempDb = checkHelper.checkData("bs_id_qrcode", p, 1);
                // Preset codes are never deletable, whatever references they have.
                if ("y".equals(tempDb.getString("is_preset"))) {
                    throw new SystemException(messageHelper.get("common.delete.preset.error"));
                }

                // Looks for any organisation parameter, among the listed codes, whose value equals
                // the code being deleted.
                String sql = """
                         select org_prm_value from bs_org_prm
                         where org_prm_code in (:codes) and org_prm_value=:old_qrcode_code""";
                // The list is bound to `in (:codes)`, so adding a parameter code here widens the
                // reference check without changing the SQL.
                List<String> codes = new ArrayList(16);
                codes.add("bsp021");
                DataRow params = new DataRowImpl();
                params.setString("old_qrcode_code", event.getCurrentRow().getString("old_qrcode_code"));
                params.setObject("codes", codes);
                // A single match is enough to refuse; the message names `qrcode_code` and the
                // `bs_org_prm` table.
                if (masterDaoHelper.hasData(sql, params)) {
                    throw new SystemException(checkHelper.getDeleteReferenceMsg(event.getCurrentRow(), "qrcode_code", "bs_org_prm"));
                }
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = {"/getLabelFieldRel"}, method = {RequestMethod.POST})
    public DataTable getLabelFieldRel(@RequestBody Params params) {
        // Left join on both message key and locale, so a field with no message in the current
        // locale still appears with a null `field_caption`.
        final String sql = """
                select
                bs_lb_field_rel_dt.lb_field_rel_key,
                bs_lb_field_rel_dt.field_name,
                bs_lb_field_rel_dt.is_fix,
                ims_message.msg_value as field_caption\s
                from
                bs_lb_field_rel_dt
                left join ims_message on bs_lb_field_rel_dt.field_msg_key = ims_message.msg_key\s
                and ims_message.locale_code = :locale_code
                where bs_lb_field_rel_dt.lb_field_type_code = :lb_field_type_code\s
                order by lb_field_rel_key\s
                """;
        // The request body is not read; the type code is fixed to `bs_id_qrcode` and the locale
        // comes from the current request.
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("lb_field_type_code","bs_id_qrcode");
        dataRow.setString("locale_code",requestHelper.getLocaleCode());
        // Rows come back ordered by `lb_field_rel_key`.
        return masterDaoHelper.select(sql,dataRow);
    }

}
