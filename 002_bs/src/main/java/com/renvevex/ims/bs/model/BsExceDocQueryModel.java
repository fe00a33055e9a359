/*
 * Queries exception documents from bs_exce_doc, with descriptive names drawn from related master
 * and user tables. Two child lists hang off each document: bs_exce_att attachment rows, with an
 * ImsAttsDataModel nested under them, and bs_exce_queue rows. The child queries take the document
 * key through the named parameter :exce_doc_code, and the queue query also takes :org_code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

@DataModel("bs/bsExceDocQuery")
public class BsExceDocQueryModel extends QueryDataModel {


	public BsExceDocQueryModel() {
		setModelCode("bs_exce_doc");
		// exce_name comes from ims_message when a message exists for exce_name_key in the locale
		// bound to :current_locale_code; otherwise it comes from bs_exce. All joins are left
		// joins, so a document still appears when a code has no match, with that name null. The
		// product is reached through the document's mo_code via bs_mo. The condition 1=1 matches
		// every row, which keeps the where clause valid so later conditions can follow with and.
		setBaseSelectSql(
				"select a.*,case when im.msg_key is not null then im.msg_value else b.exce_name end exce_name,b.exce_type_code,b.exce_clas,c.exce_type_name,c.exce_class,c.qd_type,c.exce_mtype,c.exce_stats,\n"
				+ "d.pt_name,e.pl_name,f.wu_name,g.dev_name,h.mtrl_name,h.mtrl_desc,i.prod_code,vbp.prod_name,vbp.prod_desc,\n"
				+ "ims_org.org_name,vcn.created_name,vun.updated_name,\n"
				+ "u1.user_name bs_exce_doc_name,u2.user_name bs_si_name,u3.user_name bs_pre_name,u4.user_name bs_cmp_name\n"
				+ "  from bs_exce_doc a \n"
				+ "  left join bs_exce b on a.org_code=b.org_code and a.exce_code=b.exce_code \n"
				+ "  left join ims_message im on b.exce_name_key=im.msg_key and im.locale_code=:current_locale_code\n"
				+ "  left join bs_exce_type c on b.org_code=c.org_code and b.exce_type_code=c.exce_type_code \n"
				+ "  left join bs_pt d on a.org_code=d.org_code and a.pt_code=d.pt_code\n"
				+ "  left join bs_pl e on a.org_code=e.org_code and a.pl_code=e.pl_code \n"
				+ "  left join bs_wu f on a.org_code=f.org_code and a.wu_code=f.wu_code \n"
				+ "  left join bs_dev g on a.org_code=g.org_code and a.dev_code=g.dev_code \n"
				+ "  left join bs_mtrl h on a.org_code=h.org_code and a.mtrl_code=h.mtrl_code\n"
				+ "  left join bs_mo i on a.org_code=i.org_code and a.mo_code=i.mo_code \n"
				+ "  left join vi_bs_prod vbp on b.org_code=vbp.org_code and i.prod_code=vbp.prod_code  \n"
				+ "  left join vi_created_name vcn on vcn.user_code=a.created_by\n"
				+ "  left join vi_updated_name vun on vun.user_code=a.updated_by\n"
				+ "  left join ims_user u1 on a.exce_doc_user=u1.user_code\n"
				+ "  left join ims_user u2 on a.si_user=u2.user_code\n"
				+ "  left join ims_user u3 on a.pre_user=u3.user_code\n"
				+ "  left join ims_user u4 on a.cmp_user=u4.user_code\n"
				+ "  left join ims_org on ims_org.org_code = a.org_code \n" + "  where 1=1\n");

		SubDataModel exceAttModel = new SubDataModel("bs_exce_att");
		// Attachments are filtered by exce_doc_code only, without org_code, unlike the queue query
		// below.
		exceAttModel.setBaseSelectSql("select bs_exce_att.*,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name \n"
				+ "from bs_exce_att \n"
				+ "left join vi_created_name on bs_exce_att.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on bs_exce_att.updated_by=vi_updated_name.user_code \n"
				+ "where bs_exce_att.exce_doc_code=:exce_doc_code \n");
		this.add(exceAttModel);

		// Added under the attachment model rather than the document model, so it sits one level
		// deeper.
		exceAttModel.add(new ImsAttsDataModel());

		SubDataModel bsExceQueueModel = new SubDataModel("bs_exce_queue");
		// Queue rows match on both org_code and exce_doc_code. They are joined to ims_user for
		// each queued user's name and mobile.
		bsExceQueueModel.setBaseSelectSql("select bs_exce_queue.*,\n" +
            "ims_user.user_name ,ims_user.mobile,ims_org.org_name,\n" + "vi_created_name.created_name,vi_updated_name.updated_name\n" +
            "from bs_exce_queue\n" +
            "left join ims_user on ims_user.user_code = bs_exce_queue.user_code\n" +"left join ims_org on ims_org.org_code = bs_exce_queue.org_code \n"+
            "left join vi_created_name on bs_exce_queue.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_exce_queue.updated_by=vi_updated_name.user_code\n" +
            "where bs_exce_queue.org_code = :org_code and bs_exce_queue.exce_doc_code = :exce_doc_code");
		this.add(bsExceQueueModel);
	}
}
