/*
 * Configures the qc_ol_doc model, whose rows point by code at a document type, class, check type,
 * frequency and check level within the same organisation. The list query pulls display columns
 * from each of those tables, and new rows default is_valid to "y". One relation rule is registered
 * per code column, alongside a delete rule naming qc_ol_pl_dt. On insert, beforeUpdateRow replaces
 * ol_doc_code with a code produced by BsService under the OL_DOC_CODE rule.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Description：【qc_ol_doc】Model</p>
 */
@DataModel("qc/qcOlDoc")
public class QcOlDocModel extends MasterDataModel {
    /**
     * Filled by Spring after construction, so it can be used in beforeUpdateRow but not in the
     * constructor.
     */
    @Autowired
    private BsService bsService;

    public QcOlDocModel() {
        setModelCode("qc_ol_doc");
        // Every lookup join pairs org_code with the code column, so a doc whose ol_cls_code also
        // exists in another organisation joins only its own organisation's class. A missing lookup
        // leaves that lookup's columns null rather than dropping the doc.
        setBaseSelectSql("select qc_ol_doc.*,\n" +
                "qc_ol_doc_type.ol_doc_type_name,\n" +
                "qc_ol_doc_type.ol_pl_codes,\n" +
                "qc_ol_cls.ol_cls_name,\n" +
                "qc_ol_frq.ol_frq_type,\n" +
                "qc_ol_frq.ol_frq_point,\n" +
                "qc_ol_chk_lv.ol_chk_lv_key,\n" +
                "qc_ol_chk_lv.ol_chk_lv_opt,\n" +
                "qc_ol_chk_type.ol_chk_type_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name" +
                "\nfrom qc_ol_doc" +
                "\nleft join qc_ol_doc_type on qc_ol_doc.org_code = qc_ol_doc_type.org_code and qc_ol_doc.ol_doc_type_code = qc_ol_doc_type.ol_doc_type_code" +
                "\nleft join qc_ol_cls on qc_ol_doc.org_code = qc_ol_cls.org_code and qc_ol_doc.ol_cls_code = qc_ol_cls.ol_cls_code" +
                "\nleft join qc_ol_chk_type on qc_ol_doc.org_code = qc_ol_chk_type.org_code and qc_ol_doc.ol_chk_type_code = qc_ol_chk_type.ol_chk_type_code" +
                "\nleft join qc_ol_frq on qc_ol_doc.org_code = qc_ol_frq.org_code and qc_ol_doc.ol_frq_code = qc_ol_frq.ol_frq_code" +
                "\nleft join qc_ol_chk_lv on qc_ol_doc.org_code = qc_ol_chk_lv.org_code and qc_ol_doc.ol_chk_lv_code = qc_ol_chk_lv.ol_chk_lv_code" +
                "\nleft join ims_org on qc_ol_doc.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on qc_ol_doc.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on qc_ol_doc.updated_by=vi_updated_name.user_code" +
                "\n");
        // ol_doc_code is declared auto-coded; its value is actually written in beforeUpdateRow
        // below.
        setAutoCodeColumns(new String[]{"ol_doc_code"});
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ol_doc_type_code", "qc_ol_doc_type", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ol_cls_code", "qc_ol_cls", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ol_chk_type_code", "qc_ol_chk_type", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ol_frq_code", "qc_ol_frq", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ol_chk_lv_code", "qc_ol_chk_lv", CoreUtils.bitOr(9L)));

        addVerificationRule(new DeleteReferenceVerificationRule("qc_ol_pl_dt"));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only inserts get a new code, so updates keep the stored ol_doc_code.
        boolean isIns = "insert".equals(event.getUpdateType());
        // The identity check ignores events raised for any other model instance.
        if (event.getModel() == this && isIns) {
            // 按编码规则 OL_DOC_CODE 生成单据编码
            DataRow params = new DataRowImpl();
            // The code is built from the row's own org_code, so org_code must be set before
            // saving. Any ol_doc_code the caller sent is overwritten.
            params.setString("org_code", event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code", "OL_DOC_CODE");
            event.getCurrentRow().setString("ol_doc_code", bsService.createCode(params));
        }
    }
}
