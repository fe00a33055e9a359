/*
 * Configures the qc_ol_doc_type model. Its list query adds the organisation name and creator and
 * updater names, and new rows default is_valid to "y". A rule ties org_code to ims_org, and
 * qc_ol_doc is named in a delete rule.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>Description：【qc_ol_doc_type】Model</p>
 */
@DataModel("qc/qcOlDocType")
public class QcOlDocTypeModel extends MasterDataModel {
    public QcOlDocTypeModel() {
        setModelCode("qc_ol_doc_type");
        // Unlike the sibling models, this query ends with an always-true where clause, so any text
        // appended to it must read correctly after a where keyword.
        setBaseSelectSql("select qc_ol_doc_type.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_ol_doc_type\n" +
                "left join ims_org on qc_ol_doc_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_ol_doc_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_ol_doc_type.updated_by=vi_updated_name.user_code\n" +
                "where (1=1)");
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new DeleteReferenceVerificationRule("qc_ol_doc"));
    }
}
