/*
 * Validates and stores material prework rows, each linking a product, a material and a SKU within
 * an organisation, with an optional comma-separated list of point locations. On insert,
 * beforeUpdateRow gives the row a new id and then runs checkData. checkData checks the product's
 * phase, the material, the SKU and the finish time, and copies phase_code and mtrl_spcl onto the
 * row. checkPointLoc reads those copied values, so it must run after them. It checks the point
 * locations against each other, against bs_cad_point, and against other prework rows for the same
 * product and material.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsMtrlPrework")
public class BsMtrlPreworkModel extends MasterDataModel {

	/**
	 * Supplies the phase parameter mesp0077, which decides whether point locations are mandatory.
	 */
	@Autowired
    private BsPhasePrmService bsPhasePrmService;
	
	public BsMtrlPreworkModel(){
		setModelCode("bs_mtrl_prework");
		// The left joins keep a prework row in results even when its product, material, SKU,
		// organisation or user lookup has no match; those name columns then come back empty.
		setBaseSelectSql("select bs_mtrl_prework.*,vi_bs_prod.prod_name, vi_bs_prod.prod_desc, vi_bs_prod.phase_code, bs_mtrl.mtrl_spcl, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,\n"
				+"bs_mtrl_sku_hd.sku_name,\n"
				+"ims_org.org_name,\n"
				+"vi_created_name.created_name,\n"
				+"vi_updated_name.updated_name\n"
				+"from bs_mtrl_prework\n"
				+"left join ims_org on ims_org.org_code = bs_mtrl_prework.org_code\n"
				+"left join vi_bs_prod on vi_bs_prod.org_code = bs_mtrl_prework.org_code and vi_bs_prod.prod_code = bs_mtrl_prework.prod_code\n"
				+"left join bs_mtrl on bs_mtrl.org_code = bs_mtrl_prework.org_code and bs_mtrl.mtrl_code = bs_mtrl_prework.mtrl_code\n"
				+"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mtrl_prework.org_code and bs_mtrl_sku_hd.mtrl_code = bs_mtrl_prework.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mtrl_prework.sku_code\n"
				+"left join vi_created_name on bs_mtrl_prework.created_by = vi_created_name.user_code\n"
				+"left join vi_updated_name on bs_mtrl_prework.updated_by = vi_updated_name.user_code\n");
		// New rows start out valid.
		setDefaultValueProvider(dataRow -> {
			dataRow.setString("is_valid", "y");
		});
		setUpdateWhereColumns(new String[]{"prod_code", "mtrl_code"});
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	}
	
	@Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The base handling runs before this model's own steps.
		super.beforeUpdateRow(event);
		// The id must be set before checkData, because the duplicate query in checkPointLoc binds
		// :mtrl_prework_id from this same row to exclude the row from its own comparison.
		if(event.getModel() == this && "insert".equals(event.getUpdateType())){
			event.getCurrentRow().setString("mtrl_prework_id", uuidHelper.next());
		}
        // Only inserts are validated; updates pass through without these checks.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            DataRow dataRow = event.getCurrentRow();
            this.checkData(dataRow);
        }
    }
	
	private void checkData(DataRow dataRow) {
		// When prod_code is missing or empty, every check below is skipped, including the
		// material, SKU and finish-time checks.
		if(dataRow.existsAndNotEmpty("prod_code")){
			String orgCode = dataRow.getString("org_code");
			String prodCode = dataRow.getString("prod_code");
			DataRow prodDataRow = new DataRowImpl();
			prodDataRow.setString("model_code" , "vi_bs_prod");
			prodDataRow.setString("org_code", orgCode);
			prodDataRow.setString("prod_code", prodCode);
			prodDataRow.setLong("check_type", 9L);
			// checkData returns the looked-up product row, and the phase_type and phase_code read
			// below come from it.
			prodDataRow = checkHelper.checkData(prodDataRow);
			// Only phase types 2 and 3 are accepted. For example, a product with phase_type 1
			// throws with its code and the display name of that phase type.
			if((2 == prodDataRow.getInt("phase_type")) || (3 == prodDataRow.getInt("phase_type"))){
				dataRow.setString("phase_code", prodDataRow.getString("phase_code"));
			}else{
				throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", 
						messageHelper.getColumn("prod_code"), dataRow.getString("prod_code"), 
						messageHelper.getColumn("phase_type"), columnMapHelper.getColumnValueName("phase_type", prodDataRow.getInt("phase_type"))));
			}
			if(dataRow.existsAndNotEmpty("mtrl_code")){
				String mtrlCode = dataRow.getString("mtrl_code");
				DataRow mtrlDataRow = new DataRowImpl();
				mtrlDataRow.setString("model_code" , "bs_mtrl");
				mtrlDataRow.setString("org_code", orgCode);
				mtrlDataRow.setString("mtrl_code", mtrlCode);
				mtrlDataRow.setLong("check_type", 521L);
				mtrlDataRow = checkHelper.checkData(mtrlDataRow);
				// This is tested only after the material lookup has passed, so an unknown material
				// fails there first.
				if(prodCode.equals(mtrlCode)){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", 
							messageHelper.getColumn("prod_code"), prodCode, 
							messageHelper.getColumn("mtrl_code"), mtrlCode));
				}
				// The material's mtrl_spcl is stored on the row because checkPointLoc reads it
				// from there.
				dataRow.setInt("mtrl_spcl", mtrlDataRow.getInt("mtrl_spcl"));
				String sql = "select bs_mtrl_sku_hd.sku_code, bs_mtrl_sku_hd.is_valid from bs_mtrl_sku_hd\n"
						+ " where bs_mtrl_sku_hd.org_code = :org_code and bs_mtrl_sku_hd.mtrl_code = :mtrl_code\n"
						+ " and bs_mtrl_sku_hd.sku_code = :sku_code";
				// The named parameters are bound from the row being inserted. No match gives an
				// "undefined" error, and a match with is_valid "n" gives a "not enabled" error.
				DataRow skuDataRow = masterDaoHelper.selectOne(sql, dataRow);
		        if (null == skuDataRow) {
		            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mtrl_code", "sku_code"}));
		        }
		        if ("n".equals(skuDataRow.getString("is_valid"))) {
		            throw new BusinessException(checkHelper.getColumnNotEnableMsg(dataRow, new String[]{"org_code", "mtrl_code", "sku_code"}));
		        }
		        DataRow in = DataRowImpl.create();
		        in.setLong("check_type", 8201L);
		        in.setString("model_code", "bs_mtrl_sku_hd");
		        in.setString("org_code", dataRow.getString("org_code"));
		        in.setString("sku_code", dataRow.getString("sku_code"));
		        in.setString("mtrl_code", dataRow.getString("mtrl_code"));
		        // The check is limited by an sku_type_spcl list that holds only the value 2.
		        in.setObject("sku_type_spcl", Arrays.asList(new Integer[]{2}));
		        checkHelper.checkData(in);
				// Runs last in this branch, after phase_code and mtrl_spcl have been set on the
				// row.
				checkPointLoc(dataRow);
			}
			// The finish time is checked only when it is given, and then must lie between zero and
			// DbConstants.AMOUNT_MAX_VALUE.
			if(dataRow.existsAndNotEmpty("mpwork_ftime")){
				checkHelper.checkNumberDataRow(dataRow, "mpwork_ftime", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);
			}
		}
	}

	/**
     * 位置点重复检查
     */
    private void checkPointLoc(DataRow dataRow) {
        // Point locations are mandatory only when both mtrl_spcl and mesp0077 equal 1.
        int mtrlSpcl = dataRow.getInt("mtrl_spcl");
        int mesp0077 = bsPhasePrmService.getInt(dataRow.getString("org_code"), dataRow.getString("phase_code"), "mesp0077", false);
        boolean needPointLoc = false;
        if (mtrlSpcl == 1 && mesp0077 == 1) {
            needPointLoc = true;
        }
        // This throws only when point_loc is present but empty; a row without the column passes
        // this check.
        if (dataRow.existsAndIsEmpty("point_loc") && needPointLoc) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0628", dataRow.getString("prod_code")));
        }
        if (dataRow.existsAndNotEmpty("point_loc")) {
        // Repeats within one row are rejected. For example, "A1,B2,A1" fails on the second "A1".
        String[] pointLocs = dataRow.getString("point_loc").split(",");
            HashSet<String> repeat = new HashSet<String>();
            for (String pointLoc : pointLocs) {
                if (!repeat.add(pointLoc)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0625", dataRow.getString("org_code"), dataRow.getString("prod_code"), dataRow.getString("sku_code"), pointLoc));
                }
            }
            // Each location must pass the bs_cad_point check for this organisation, product and
            // material.
            for(String pointLoc : pointLocs) {
                DataRow in = DataRowImpl.create();
                in.setLong("check_type", 1L);
                in.setString("model_code", "bs_cad_point");
                in.setString("org_code", dataRow.getString("org_code"));
                in.setString("prod_code", dataRow.getString("prod_code"));
                in.setString("mtrl_code", dataRow.getString("mtrl_code"));
                in.setString("point_loc", pointLoc);
                checkHelper.checkData(in);
            }
        }
        // Reads other rows with the same organisation, product and material; the new row's own id is excluded.
        String sql = "select bs_mtrl_prework.prod_code, bs_mtrl_prework.mtrl_code, bs_mtrl_prework.sku_code,\n"
            + " bs_mtrl_prework.point_loc from bs_mtrl_prework where\n"
            + " bs_mtrl_prework.org_code = :org_code and bs_mtrl_prework.prod_code = :prod_code and bs_mtrl_prework.mtrl_code = :mtrl_code and bs_mtrl_prework.mtrl_prework_id <> :mtrl_prework_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        Set<String> repSet = new HashSet<>();
        String[] locArr;
        String repVal;
        // Builds a set of keys from prod_code + mtrl_code + sku_code, with one location appended
        // per entry. A row without locations adds the bare key.
        for (DataRowImpl dataRowImpl : dataTable.getRows()) {
            repVal = dataRowImpl.getString("prod_code") + dataRowImpl.getString("mtrl_code") + dataRowImpl.getString("sku_code");
            if (dataRowImpl.existsAndNotEmpty("point_loc")){
                locArr = dataRowImpl.getString("point_loc").split(",");
                for (String str : locArr) {
                    repSet.add(repVal + str);
                }
            } else {
                repSet.add(repVal);
            }
        }
        StringBuilder repSb = new StringBuilder();
        String[] dataLocArr;
        String repLoc;
        repVal = dataRow.getString("prod_code") + dataRow.getString("mtrl_code") + dataRow.getString("sku_code");
        // For example, another row with SKU S1 and "A1,B2" adds keys ending S1A1 and S1B2. A new
        // row with S1 and "B2,C3" then collects "B2,".
        if (dataRow.existsAndNotEmpty("point_loc")){
            dataLocArr = dataRow.getString("point_loc").split(",");
            for (String str : dataLocArr) {
                repLoc = repVal + str;
                if (repSet.contains(repLoc)) {
                    repSb = repSb.append(str + ",");
                }
            }
        } else {
            // A row without locations is rejected when another row with the same product, material
            // and SKU also has none.
            if (repSet.contains(repVal)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0619", dataRow.getString("prod_code"), dataRow.getString("mtrl_code"), dataRow.getString("sku_code"), repSb.toString()));
            }
        }
        String repStr = repSb.toString();
        // The trailing comma is dropped, so the collected "B2," becomes "B2" in message
        // bs.msg.0621.
        if (!"".equals(repStr)) {
            repStr = repStr.substring(0, repStr.length() - 1);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0621", dataRow.getString("prod_code"), dataRow.getString("mtrl_code"), dataRow.getString("sku_code"), repStr));
        }
    }

}
