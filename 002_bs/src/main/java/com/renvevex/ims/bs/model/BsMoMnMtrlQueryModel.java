/*
 * Serves a read-only view of bs_mn_mtrl rows whose mn_src_type is 2, joined to the order in bs_mo,
 * and a child list of the distinct adj_code versions saved in bs_mn_mtrl_bak. getMnMtrlList loads
 * the material rows of one saved version and picks what to compare them with. If the requested
 * adj_code is the greatest one, it compares with the live bs_mn_mtrl rows; otherwise it compares
 * with the next saved version. Each row then gets diff_nn_qty and diff_tn_qty, computed as the
 * comparison quantity minus the version's quantity. The private query helpers all run through the
 * injected masterDaoHelper with named parameters.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsMoMnMtrlQuery")
public class BsMoMnMtrlQueryModel extends QueryDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public BsMoMnMtrlQueryModel() {
        setModelCode("bs_mn_mtrl");
        // The inner join keeps only material rows that have a matching bs_mo, where mn_code equals
        // mo_code in the same org.
        setBaseSelectSql("select a.*,\n" +
                "b.mo_code,b.prod_code,c.prod_name,c.prod_desc,d.mtrl_name,d.mtrl_desc,d.mtrl_spcl,\n" +
                "d.munit,d.is_led,d.is_use_sku, \n" +
                "r.org_name,vcn.created_name,vun.updated_name \n" +
                "from bs_mn_mtrl a\n" +
                "inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                "left join vi_bs_prod c on b.org_code=c.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
                "left join ims_org r on r.org_code =a.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = a.updated_by\n" +
                "where a.mn_src_type=2");

        SubDataModel subDataModel = new SubDataModel("bs_mn_mtrl_bak");
        // Lists each saved version once, with who saved it and when, ordered by adj_code.
        subDataModel.setBaseSelectSql("select distinct a.adj_code,a.created_by,vcn.created_name,a.created_date \n" +
                "from bs_mn_mtrl_bak a\n" +
                "left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                "where a.mn_src_type=2 and a.org_code=:org_code and a.mn_code=:mn_code \n");
        subDataModel.setOrderBy("adj_code asc");
        add(subDataModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Applies the default order only when the caller sends none.
        if (StringUtils.isEmpty(selectParams.getOrderBy()))
            selectParams.setOrderBy("mo_code asc,seq asc");
    }

    @ResponseBody
    @RequestMapping(value = "/getMnMtrlList", method = RequestMethod.POST)
    public DataTable getMnMtrlList(@RequestBody final Params params) {
        // org_code, mn_code and adj_code must all be present before any query runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mn_code", "adj_code"}, 3L);
        String adjCode = params.getString("adj_code");
        // 基于编号获取物料清单信息
        DataTable dsAdjMn = queryDsAdjMn(params);
        DataTable dsAdjNextMn = new DataTable();
        // 查看当前版本与后一版本的变化
        DataTable dsAdjCode = queryBsMnMtrlBak(params);
        List<String> dsCode = dsAdjCode.stream().map((dataRow) -> {
            return dataRow.getString("adj_code");
        }).collect(Collectors.toList());
        // The greatest adj_code by string comparison decides whether a newer saved version exists.
        String maxAdjCode = dsAdjCode.stream()
                .max(Comparator.comparing(dataRow -> dataRow.getString("adj_code"))).get().getString("adj_code");
        // For example, with versions A001, A002 and A003, requesting A002 compares with A003,
        // while requesting A003 falls through and compares with the live list.
        if (!adjCode.equals(maxAdjCode)) {
            int index = dsCode.indexOf(adjCode);
            // The index is one past the requested code, which is safe here because the requested
            // code is not the maximum.
            String aNextAdjCode = dsCode.get(index + 1);
            DataRow queryParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, queryParams, new String[]{"org_code", "mn_code"});
            queryParams.setString("a_next_adj_code", aNextAdjCode);
            dsAdjNextMn = queryDsAdjNextMn(queryParams);
        }
        // The live list is always loaded, but it is used only when no next-version rows were
        // found.
        DataTable dsMoMn = queryDsMoMn(params);
        // The lambda below can only capture an effectively final variable, so the reassigned
        // dsAdjNextMn is copied here.
        DataTable finalDsAdjNextMn = dsAdjNextMn;
        dsAdjMn.forEach(drAdjMn -> {
            DataRow aMatchMnRow = DataRowImpl.create();
            // When the next version came back empty, the live list is used instead, even for an
            // older version.
            if (finalDsAdjNextMn.isNotEmpty()) {
                // A row matches on both mtrl_code and main_code; when several rows match, findAny
                // may return any one of them.
                aMatchMnRow = (DataRow) finalDsAdjNextMn.stream().filter(drNext -> {
                    return drNext.getString("mtrl_code").equals(drAdjMn.getString("mtrl_code")) && drNext.getString("main_code").equals(drAdjMn.getString("main_code"));
                }).findAny().orElse(null);
            } else {
                aMatchMnRow = (DataRow) dsMoMn.stream().filter(drMoMn -> {
                    return drMoMn.getString("mtrl_code").equals(drAdjMn.getString("mtrl_code")) && drMoMn.getString("main_code").equals(drAdjMn.getString("main_code"));
                }).findAny().orElse(null);
            }
            // With no match the material counts as removed, so the diff is the negated quantity;
            // an nn_qty of 10 gives diff_nn_qty -10.
            if (aMatchMnRow == null) {
                drAdjMn.setNumeric("diff_nn_qty", NumberUtils.subtract(BigDecimal.ZERO, drAdjMn.getNumeric("nn_qty")));
                drAdjMn.setNumeric("diff_tn_qty", NumberUtils.subtract(BigDecimal.ZERO, drAdjMn.getNumeric("tn_qty")));
            } else {
                // With a match the diff is the new quantity minus the old; an old nn_qty of 10 and
                // a new one of 12 give 2.
                drAdjMn.setNumeric("diff_nn_qty", NumberUtils.subtract(aMatchMnRow.getNumeric("nn_qty"), drAdjMn.getNumeric("nn_qty")));
                drAdjMn.setNumeric("diff_tn_qty", NumberUtils.subtract(aMatchMnRow.getNumeric("tn_qty"), drAdjMn.getNumeric("tn_qty")));
            }
        });

        // Only rows of the requested version are returned; materials found only in the comparison
        // set get no row.
        return dsAdjMn;
    }

    // 获取指定编号的物料清单数据
    private DataTable queryDsAdjMn(DataRow params) {
        StringBuilder sql = new StringBuilder();
        // mn_code is aliased as mo_code so these rows use the same column name as the main query.
        sql.append("select a.*,a.mn_code mo_code,d.mtrl_name,d.mtrl_desc,d.mtrl_spcl,d.munit,d.is_led,d.is_use_sku, \n");
        // Both diff columns are preset to 0 in SQL and overwritten for every row in getMnMtrlList.
        sql.append("r.org_name,vcn.created_name,vun.updated_name,0 as diff_nn_qty,0 as diff_tn_qty  \n");
        sql.append("from bs_mn_mtrl_bak a \n");
        sql.append("left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n");
        sql.append("left join ims_org r on r.org_code =a.org_code \n");
        sql.append("left join vi_created_name vcn on vcn.user_code = a.created_by \n");
        sql.append("left join vi_updated_name vun on vun.user_code = a.updated_by \n");
        sql.append("where a.mn_src_type=2 and a.adj_code=:adj_code and a.org_code=:org_code and a.mn_code=:mn_code \n");
        sql.append("order by a.seq ");
        DataTable dsAdjMn = masterDaoHelper.select(sql.toString(), params);

        return dsAdjMn;
    }

    // 获取最新一版的物料清单
    private DataTable queryDsMoMn(DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.mtrl_code,a.main_code,a.is_main,a.nn_qty,a.tn_qty\n");
        sql.append("from bs_mn_mtrl a\n");
        // Reads the current, unsaved material list, limited to the same mn_src_type 2 rows as the
        // model.
        sql.append("where a.mn_src_type=2 and a.org_code=:org_code and a.mn_code=:mn_code");
        DataTable dsMoMn = masterDaoHelper.select(sql.toString(), params);
        return dsMoMn;
    }

    /*
     * 获取下一版本的物料清单
     */
    private DataTable queryDsAdjNextMn(DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.mtrl_code,a.main_code,a.is_main,a.nn_qty,a.tn_qty\n");
        sql.append("from bs_mn_mtrl_bak a\n");
        // Takes its version from a_next_adj_code, which getMnMtrlList sets alongside the copied
        // org_code and mn_code.
        sql.append("where a.mn_src_type=2 and a.adj_code=:a_next_adj_code and a.org_code=:org_code and a.mn_code=:mn_code\n");
        DataTable dsAdjNextMn = masterDaoHelper.select(sql.toString(), params);
        return dsAdjNextMn;
    }

    /*
     * 获取指定物料清单的所有调整版本号
     */
    private DataTable queryBsMnMtrlBak(DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct a.adj_code,a.created_by,vcn.created_name,a.created_date \n");
        sql.append("from bs_mn_mtrl_bak a\n");
        sql.append("left join vi_created_name vcn on vcn.user_code = a.created_by \n");
        sql.append("where a.mn_src_type=2 and a.org_code=:org_code and a.mn_code=:mn_code \n");
        // This ordering is what allows getMnMtrlList to find the next version at index + 1.
        sql.append("order by a.adj_code\n");
        DataTable dsBsMnMtrlBak = masterDaoHelper.select(sql.toString(), params);
        return dsBsMnMtrlBak;
    }
}
