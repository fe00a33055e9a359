/*
 * Defines the data model for product sample records, joined to product, organization and user-name
 * views, with a child list of work procedures held in mes_prod_sample_wp. The constructor sets up
 * the master query, the relation rules on org_code and prod_code, and the child model, whose query
 * is bound by org_code and prod_code. The three hooks act only on child rows: interactive inserts
 * and updates, virtual imports and real imports each look up the procedure in bs_wp for the
 * organization and the product's phase_code.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesProdSample")
public class MesProdSampleModel extends MasterDataModel {

    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private MesBatQcWpScanService mesBatQcWpScanService;

    @Autowired
    private MesMoLbService mesMoLbService;

    public MesProdSampleModel() {
        setModelCode("mes_prod_sample");
        // The product view supplies prod_name, prod_desc, prod_model and phase_code by matching
        // both org_code and prod_code; every join is a left join, so a sample row still lists when
        // a lookup finds no match.
        setBaseSelectSql("select mes_prod_sample.*,b.prod_name,b.prod_desc,b.prod_model,b.phase_code," +
                "\nims_org.org_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom mes_prod_sample" +
                "\nleft join vi_bs_prod b on mes_prod_sample.org_code =b.org_code and mes_prod_sample.prod_code =b.prod_code" +
                "\nleft join ims_org on mes_prod_sample.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on mes_prod_sample.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on mes_prod_sample.updated_by=vi_updated_name.user_code\n");
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(33554441L)));
        setUpdateWhereColumns(new String[]{"phase_code"});

        SubDataModel mesProdSampleWp = new SubDataModel("mes_prod_sample_wp");
        // The named parameters :org_code and :prod_code tie the child list to one organization and
        // product, and wp_name comes from bs_wp matched on both organization and procedure code.
        mesProdSampleWp.setBaseSelectSql("select a.*,c.wp_name,\n" +
                "io.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mes_prod_sample_wp a\n" +
                "left join bs_wp c on a.org_code = c.org_code and a.wp_code =c.wp_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org io on io.org_code = a.org_code \n" +
                "where a.org_code =:org_code and a.prod_code = :prod_code  ");
        mesProdSampleWp.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
                CoreUtils.bitOr(9L)));
        add(mesProdSampleWp);

    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Event models are compared by reference against the registered child, so only procedure
        // rows are checked and master sample rows pass through unchanged.
        if (event.getModel() == this.getModel("mes_prod_sample_wp")) {
            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            DataRow checkData = DataRowImpl.create();
            // 导入不校验
            if (!currentRow.notExists("_import_type_")) {
                return;
            }
            // Deletes and any other update type skip the check; wp_code comes from the current row
            // while org_code and phase_code come from the parent sample row, each read through
            // getStringOrOld.
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                // 校验工序数据是否存在
                checkData.setLong("check_type", 8847881L);
                checkData.setString("model_code", "bs_wp");
                checkData.setString("wp_code", DataRowUtils.getStringOrOld(currentRow,"wp_code"));
                checkData.setString("org_code", DataRowUtils.getStringOrOld(parentRow,"org_code"));
                checkData.setString("phase_code", DataRowUtils.getStringOrOld(parentRow,"phase_code"));
                checkHelper.checkData(checkData);
            }

        }

    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        if (event.getModel() == this.getModel("mes_prod_sample_wp")) {
            DataRow currentRow = event.getCurrentRow();
            //校验必填项
            checkHelper.checkDataRow(currentRow, new String[]{"wp_code"}, 33554435L);
            DataRow parentRow = event.getParentRow();
            DataRow checkData = DataRowImpl.create();
            // The product is looked up from the parent's org_code and prod_code only to obtain its
            // phase_code, which the procedure lookup needs.
            checkData.setLong("check_type",1L);
            checkData.setString("model_code", "vi_bs_prod");
            checkData.setString("prod_code", parentRow.getString("prod_code"));
            checkData.setString("org_code", parentRow.getString("org_code"));
            DataRow viVsprod = checkHelper.checkData(checkData);
            // Clearing the shared checkData drops prod_code and the product check_type, so the
            // procedure lookup receives only its own criteria.
            checkData.clear();
            checkData.setObject("phase_code",viVsprod.getObject("phase_code"));
            // 校验工序数据是否存在
            checkData.setLong("check_type", 8847881L);
            checkData.setString("model_code", "bs_wp");
            checkData.setString("wp_code", currentRow.getString("wp_code"));
            checkData.setString("org_code", parentRow.getString("org_code"));
            DataRow bsWp = checkHelper.checkData(checkData);
            // The matched procedure's wp_name is copied onto the import row so it carries the same
            // name the child query would show.
            currentRow.setObject("wp_name",bsWp.getObject("wp_name"));
        }
        // This generic check and setApplied(true) run for every model, not only the child, after
        // any child-specific lookups.
        checkVirtualImportRow(event);
        event.setApplied(true);
    }

    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto,DataRow dataRow) {
        if (model == this.getModel("mes_prod_sample_wp")) {
            DataRow currentRow = dataRow;
            // Real imports take org_code and prod_code from each child row itself rather than from
            // a parent row, so all three codes are required.
            checkHelper.checkDataRow(currentRow, new String[]{"org_code", "wp_code", "prod_code"}, 3L);

            DataRow mesProdSample  = checkHelper.checkData("mes_prod_sample", currentRow,0L);
            // A null result means no master sample exists for that organization and product;
            // message mes.msg.1943 is formatted with org_code first and prod_code second.
            if(mesProdSample == null){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1943", new Object[]{currentRow.getString("org_code"),currentRow.getString("prod_code")}));
            }

            // Same product-then-procedure lookup as the virtual import, but the codes come from
            // the imported row and the procedure's wp_name is not copied back.
            DataRow checkData = DataRowImpl.create();
            checkData.setLong("check_type",33554441L);
            checkData.setString("model_code", "vi_bs_prod");
            checkData.setString("prod_code", currentRow.getString("prod_code"));
            checkData.setString("org_code", currentRow.getString("org_code"));
            DataRow viVsprod = checkHelper.checkData(checkData);
            checkData.clear();
            checkData.setObject("phase_code",viVsprod.getObject("phase_code"));
            // 校验工序数据是否存在
            checkData.setLong("check_type", 8847881L);
            checkData.setString("model_code", "bs_wp");
            checkData.setString("wp_code", currentRow.getString("wp_code"));
            checkData.setString("org_code", currentRow.getString("org_code"));
            checkHelper.checkData(checkData);
        }
    }



}
