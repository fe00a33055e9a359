/*
 * Feeds a board of exception documents whose exce_doc_stat is not 4. It uses the same joins as the
 * document query, but without the locale lookup of exce_name and without the cmp user name. The
 * model code differs from the table actually read, so setTableName names bs_exce_doc separately.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

@DataModel("bs/bsExceDocToBeProcessedBoard")
public class BsExceDocToBeProcessedBoardModel extends QueryDataModel {

	public BsExceDocToBeProcessedBoardModel() {
		setModelCode("bs_exce_doc_to_be_processed_board");
		// In SQL, exce_doc_stat<>4 is not true when the status is null. The board therefore leaves
		// out documents with no status as well as those in status 4. exce_name here always comes
		// straight from bs_exce.
		setBaseSelectSql("select a.*,b.exce_name,b.exce_type_code,b.exce_clas,c.exce_type_name,c.exce_class,c.qd_type,c.exce_mtype,c.exce_stats,\n" + 
							"d.pt_name,e.pl_name,f.wu_name,g.dev_name,h.mtrl_name,h.mtrl_desc,i.prod_code,vbp.prod_name,vbp.prod_desc,\n" + 
							"ims_org.org_name,vcn.created_name,vun.updated_name,\n" + 
							"u1.user_name bs_exce_doc_name,u2.user_name bs_si_name,u3.user_name bs_pre_name\n" + 
							"  from bs_exce_doc a \n" + 
							"  left join bs_exce b on a.org_code=b.org_code and a.exce_code=b.exce_code \n" + 
							"  left join bs_exce_type c on b.org_code=c.org_code and b.exce_type_code=c.exce_type_code \n" + 
							"  left join bs_pt d on a.org_code=d.org_code and a.pt_code=d.pt_code\n" + 
							"  left join bs_pl e on a.org_code=e.org_code and a.pl_code=e.pl_code \n" + 
							"  left join bs_wu f on a.org_code=f.org_code and a.wu_code=f.wu_code \n" + 
							"  left join bs_dev g on a.org_code=g.org_code and a.dev_code=g.dev_code \n" + 
							"  left join bs_mtrl h on a.org_code=h.org_code and a.mtrl_code=h.mtrl_code\n" + 
							"  left join bs_mo i on a.org_code=i.org_code and a.mo_code=i.mo_code \n" + 
							"  left join vi_bs_prod vbp on b.org_code=vbp.org_code and i.prod_code=vbp.prod_code  \n" + 
							"  left join vi_created_name vcn on vcn.user_code=a.created_by\n" + 
							"  left join vi_updated_name vun on vun.user_code=a.updated_by\n" + 
							"  left join ims_user u1 on a.exce_doc_user=u1.user_code\n" + 
							"  left join ims_user u2 on a.si_user=u2.user_code\n" + 
							"  left join ims_user u3 on a.pre_user=u3.user_code\n" + 
							"  left join ims_org on ims_org.org_code = a.org_code \n" + 
							"  where exce_doc_stat<>4\n" + 
							"");
		setTableName("bs_exce_doc");
	}
}
