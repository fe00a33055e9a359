/*
 * Loads one material BOM version row from vi_bs_mtrl_bomver with its organization name, then
 * validates it against check_type bits. Bit 512 checks the request against the loaded version and
 * requires a matching program header in mes_pgm_hd. Bit 1024 requires a valid bs_fixtp entry. A
 * null dataRow skips every check, and a failed check throws BusinessException.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料BOM版本视图-查询
 *
 */
public class ViBsMtrlBomVerCheckDataIntercept  extends AbstractCheckDataIntercept{
	
	@Autowired
	private CheckHelper	checkHelper;
    
    @Autowired
	protected MasterDaoHelper	masterDaoHelper;

    @Autowired
    private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "vi_bs_mtrl_bomver";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// The request key is prod_code, but the query matches it against the view's mtrl_code
		// column.
		return new String[]{"prod_code","org_code","bom_ver"};
	}

	@Override
	public String getSql(DataRow params) {
		// bom_ver is selected twice, the second time under the alias sku_type_value.
		String sql = "select vi_bs_mtrl_bomver.mtrl_code,vi_bs_mtrl_bomver.bom_ver,"
                +  "vi_bs_mtrl_bomver.bom_ver AS sku_type_value,"
                +  "vi_bs_mtrl_bomver.org_code,ims_org.org_name,vi_bs_mtrl_bomver.is_valid \n"
                +  "from vi_bs_mtrl_bomver\n"
	            + "left join ims_org on vi_bs_mtrl_bomver.org_code = ims_org.org_code\n"
                +  "where vi_bs_mtrl_bomver.org_code=:org_code and vi_bs_mtrl_bomver.mtrl_code=:prod_code and vi_bs_mtrl_bomver.bom_ver=:bom_ver";
		return sql;
	}

	
	@Override
    public void check(DataRow params, DataRow dataRow)
    {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Returns before any bit is tested, so nothing is checked when no version row was found.
        if (null == dataRow) return;

        if(CoreUtils.bitIsSet(checkType, 512)){
        	smtPgmValidateCheckBom(params,dataRow);
        }

        // Runs only when both prod_code and tp_code are non-empty. bom_ver and org_code are copied
        // as given, without that check.
        if (CoreUtils.bitIsSet(checkType, 1024) && params.existsAndNotEmpty("prod_code") && params.existsAndNotEmpty("tp_code")){
		    
			// Only fixture rows with is_valid 'y' count.
			String sql = "select * from bs_fixtp where prod_code =:prod_code and tp_code =:tp_code and bom_ver =:bom_ver and org_code =:org_code and is_valid ='y' ";
			// Builds a parameter row holding just the four bound names instead of passing the
			// whole request.
			DataRow p = DataRowImpl.create();
			
			p.setString("org_code", params.getString("org_code"));

			p.setString("prod_code", params.getString("prod_code"));
			
			p.setString("tp_code", params.getString("tp_code"));
			
			p.setString("bom_ver", params.getString("bom_ver"));
			
			if(!masterDaoHelper.hasData(sql, p)) {
				// The message arguments follow this order: org_code, prod_code, tp_code, bom_ver.
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2025", params.getString("org_code"),params.getString("prod_code"),params.getString("tp_code"),params.getString("bom_ver")));
			}
		}

    }
    
    /**
     * 镜像程序页面变更BOM时要对BOM进行校验
     *
     * @param params   前台传过来的参数
     * @param dataRow
     */
    private void smtPgmValidateCheckBom(DataRow params, DataRow dataRow)
    {
        // All five request fields must be present before the checks, because the mes_pgm_hd query
        // binds each one.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side", "bom_ver"}, 5L);
        String orgCode = params.getString("org_code"); // 前台传过来的组织编码
        String prodCode = params.getString("prod_code"); // 前台传过来的产品编码
        String dbOrgCode = dataRow.getString("org_code"); // 数据库查询的组织编码
        String dataBomVer = dataRow.getString("bom_ver"); // 当前审核的BomVer的BOM版本
        String dataProdCode = dataRow.getString("mtrl_code"); // 当前审核的BomVer的物料编码
        String dataIsValid = dataRow.getString("is_valid");
		// StringUtils.equals is null-safe. A null prod_code only passes when the row's mtrl_code
		// is also null.
		if (!StringUtils.equals(prodCode, dataProdCode))
        {
			String bomVerName = messageHelper.getColumn("bom_ver");
			String prodCodeName=messageHelper.getColumn("prod_code");
            // The message names the bom_ver and prod_code columns and shows the material code the
            // version really belongs to.
            String errMsg = messageHelper.getAsFormat("common.multi.column.stat.not.opt", bomVerName,prodCodeName,dataProdCode);
            throw new BusinessException(errMsg);
        }
        // 检查mes_pgm_hd中是否存在对应的程序
        String sql = "select 1 from mes_pgm_hd \n" 
		            + " where org_code=:org_code and prod_code=:prod_code \n" 
		            + " and pl_code=:pl_code and bom_side=:bom_side \n"
		            + " and bom_ver=:bom_ver";
		
        // Binds the request params directly, so the program header must match the requested org,
        // product, line, side and version.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        if (!hasData)
        {
            String errMsg = messageHelper.getAsFormat("smt.msg.1339", dataBomVer);
            throw new BusinessException(errMsg);
        }
	}

}
