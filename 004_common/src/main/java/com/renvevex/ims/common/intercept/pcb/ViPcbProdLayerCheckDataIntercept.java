/*
 * Looks up a product layer in vi_pcb_prod_layer by org, product, version and layer. With flag 512
 * set, it adds to the found row the process (tp_code, tp_name) whose fixture layers match that
 * product, BOM version and layer. This rule enriches data instead of rejecting input.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 产品层信息校验拦截器
 * 
 */
public class ViPcbProdLayerCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Override
	public String getModelCode() {
		return "vi_pcb_prod_layer";
	}
	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] { "org_code","prod_code", "prod_ver","prod_layer"};
	}
	@Override
	public String getSql(final DataRow params){
		String sql =  "select vi_pcb_prod_layer.*\n" +
					  "from vi_pcb_prod_layer\n" +
					  "where vi_pcb_prod_layer.org_code=:org_code \n"+
					  "and vi_pcb_prod_layer.prod_code=:prod_code \n"+
					  "and vi_pcb_prod_layer.prod_ver=:prod_ver \n"+
					  "and vi_pcb_prod_layer.prod_layer=:prod_layer";
		return sql;
	}

	@Override
	public void check(final DataRow params,final DataRow dataRow) {
		BigInteger checkType =  CoreUtils.getBigInteger(params, "check_type");
		if(dataRow != null){
			//通过产品、BOM版本及层别查询对应的tp信息
			if(CoreUtils.bitIsSet(checkType, 512)){
				// The EXISTS subquery joins fixture headers to their layer rows, and the layer
				// key's prod_ver is matched against bom_ver.
				String sql = "select a.tp_code,a.tp_name\n"
						+"from bs_tp a\n"
						+"where exists (select 1 from bs_fixtp b \n"
						+"inner join bs_fixtp_layer_pcb c on b.prod_fixtp_code = c.prod_fixtp_code \n"
						+"where b.tp_code = a.tp_code and b.org_code = a.org_code " 
						+"and b.org_code = :org_code and b.prod_code =:prod_code and b.bom_ver =:prod_ver and c.prod_layer =:prod_layer)";
				// Parameters are bound from dataRow rather than params, so the values come from
				// the stored layer record. Only one process row is taken even if several fixtures
				// match.
				DataRow tpDr = this.masterDaoHelper.selectOne(sql, dataRow);
				if(tpDr != null){
					// addAll merges tp_code and tp_name into dataRow; when no process matches,
					// dataRow is left as it was.
					dataRow.addAll(tpDr);
				}
			}
		}
	}
}
