/*
 * Describes the lookup of one mes_pgm_hd record by pgm_id. The product, production-line and
 * organisation names come from left joins. The check itself applies no rule.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesPgmHdCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MessageHelper messageHelper;
	
	public String getModelCode() {
		return "mes_pgm_hd";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"pgm_id"
		};
		return keyColumnArr;
	}

	/**
	 * The joins on prod_code and pl_code also match on org_code, so a code with the same value in
	 * another organisation is not picked up. Left joins keep the header row even when a name is
	 * missing.
	 */
	public String getSql(final DataRow params) {
		return "select\n"
				+ "  mes_pgm_hd.pgm_id,\n"
				+ "  mes_pgm_hd.prod_code,\n"
				+ "  vi_bs_prod.prod_name,\n"
				+ "  mes_pgm_hd.pl_code,\n"
				+ "  bs_pl.pl_name,\n"
				+ "  mes_pgm_hd.bom_side,\n"
				+ "  mes_pgm_hd.bom_ver,\n"
				+ "  vi_bs_prod.prod_model,\n"
				+ "  mes_pgm_hd.attr_src_type,\n"
				+ "  mes_pgm_hd.org_code,\n"
				+ "  ims_org.org_name,\n"
				+ "  mes_pgm_hd.remark\n"
				+ "from\n"
				+ "  mes_pgm_hd\n"
				+ "left join ims_org on mes_pgm_hd.org_code = ims_org.org_code\n"
				+ "left join vi_bs_prod on mes_pgm_hd.prod_code = vi_bs_prod.prod_code and mes_pgm_hd.org_code = vi_bs_prod.org_code\n"
				+ "left join bs_pl on mes_pgm_hd.pl_code = bs_pl.pl_code and mes_pgm_hd.org_code = bs_pl.org_code\n"
				+ "where mes_pgm_hd.pgm_id = :pgm_id";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// check_type is read but never used, so check never throws.
		CoreUtils.getBigInteger(params,"check_type");
	}

}
