/*
 * Loads one mas_cont_md record, keyed by org_code and cont_md_code, with display names from lookup
 * tables, then runs the checks chosen by bits of the request's check_type. Bits 512 and 1024 call
 * CheckHelper.checkStat on cont_mg_type with 1 and 2. Bit 2048 writes a computed stock_qty column
 * onto the loaded row, based on a stock query for the store given in the request. Callers
 * therefore read that figure back from the row, not from a return value.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

public class MasContMdCheckDataIntercept  extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;


    @Override
    public String getModelCode() {
        return "mas_cont_md";
    }

    @Override
    public String getSql(DataRow params) {
        // Every lookup is a left join, so a missing org, unit, store, currency or type still
        // returns the record with a null name. The default store's name is aliased def_store_name.
        return "select mas_cont_md.*,\n" +
                "mas_cont_type.cont_mtype_name,\n" +
                "vi_bs_munit.munit_name,\n" +
                "bs_store.store_name def_store_name,\n" +
                "bs_currency.currency_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_cont_md\n" +
                "left join ims_org on mas_cont_md.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont_md.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont_md.updated_by=vi_updated_name.user_code\n" +
                "left join bs_currency on mas_cont_md.currency_code = bs_currency.currency_code\n" +
                "left join mas_cont_type on  mas_cont_md.cont_mtype_code =mas_cont_type.cont_mtype_code and mas_cont_md.org_code =mas_cont_type.org_code \n" +
                "left join vi_bs_munit on vi_bs_munit.munit = mas_cont_md.munit and vi_bs_munit.org_code = mas_cont_md.org_code \n" +
                "left join bs_store on bs_store.store_code = mas_cont_md.def_store_code and bs_store.org_code = mas_cont_md.org_code\n" +
                " where mas_cont_md.org_code=:org_code and mas_cont_md.cont_md_code=:cont_md_code\n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A missing record ends the method before any bit is tested, so no check or stock figure
        // applies.
        if (null == dataRow) {
            return;
        }

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            checkHelper.checkStat(dataRow, "cont_md_code", "cont_mg_type", 1);
        }

        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            checkHelper.checkStat(dataRow, "cont_md_code", "cont_mg_type", 2);
        }

        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            // stock_qty is zeroed first. It stays zero when no store_code is given, when the
            // management type is neither 1 nor 2, or when the query returns no row.
            dataRow.setNumeric("stock_qty", BigDecimal.ZERO);
            if (params.existsAndNotEmpty("store_code")) {
                int mgType = dataRow.getInt("cont_mg_type");
                // Only management types 1 and 2 have a stock query, so any other value leaves
                // stock_qty at zero.
                if (!Arrays.asList(1, 2).contains(mgType)) {
                    return;
                }
                StringBuilder querySql = new StringBuilder();
                querySql.append("select \n");
                if (1 == mgType) {//单码管理
                    querySql.append("count (1) stock_qty \n");
                    querySql.append("from mas_cont s \n");
                } else {//数量管理
                    querySql.append("sum (cont_qty) stock_qty \n");
                    querySql.append("from mas_cont_num_stock s \n");
                }
                querySql.append("where s.cont_md_code =:cont_md_code \n");
                querySql.append("and s.org_code =:org_code \n");
                querySql.append("and s.store_code =:store_code \n");
                // With type 1, the query counts mas_cont rows for the model and store that have
                // cont_stat 0 and, below, loc_stat 1. With type 2, it sums cont_qty over
                // mas_cont_num_stock with the same filters.
                querySql.append("and s.cont_stat = 0 \n");

                if (1 == mgType) {
                    // 只统计 loc_stat 为 1 的料箱
                    querySql.append("and s.loc_stat = 1 ");
                }

                // org_code and cont_md_code come from the loaded row rather than the request, so
                // the query matches the record just checked. Only store_code is taken from the
                // request params.
                DataRow queryParams = BsUtils.deepCopyColumnValueRow(dataRow, new String[] {"org_code", "cont_md_code"});
                queryParams.setString("store_code", params.getString("store_code"));

                DataRow result = masterDaoHelper.selectOne(querySql.toString(), queryParams);
                if (result != null) {
                    dataRow.setNumeric("stock_qty", result.getNumeric("stock_qty"));
                }

            }
        }

    }
}
