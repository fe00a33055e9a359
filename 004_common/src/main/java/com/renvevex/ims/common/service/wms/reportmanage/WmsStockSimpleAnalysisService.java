/*
 * Builds a per-material stock readiness report for a set of production documents. stayAnalysisList
 * lists candidate documents, and its query depends on wave_ref_type: 10 reads open bs_mo orders, 7
 * and 9 read approved wms_aux records, and any other value reads audited wms_mn records. Every
 * branch returns the same column set, so the caller can pass the chosen rows back as ds_doc.
 * analysisStock copies those rows into the wms_simple_analy staging table under one fresh id and
 * marks some of them to skip certain material classes. It then runs several queries joined on that
 * id for demand, usable stock per store, issued quantities and wms_ro quantities, and merges them
 * into one row per org and material. The staging rows are deleted through releaseAnaly when no
 * store matches and again after the merge.
 */
package com.renvevex.ims.common.service.wms.reportmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses masterDaoHelper, uuidHelper, configHelper, checkHelper and messageHelper, which are not
 * declared here and so come from the BaseService hierarchy.
 */
public class WmsStockSimpleAnalysisService extends BaseService {

    /**
     * Builds one SQL string from a base query for the chosen source and appends a filter only for
     * each parameter that is present and non-empty. Named parameters are bound from params itself,
     * so any key a branch writes into params is also visible to the query.
     */
    public DataTable stayAnalysisList(DataRow params) {

        // The type both picks the branch and is echoed back as a literal column, so every returned
        // row carries the wave_ref_type the caller asked for.
        int waveRefType = params.getInt("wave_ref_type");
        String sql = "";

        // Open orders only: rows with mo_stat 4 are excluded, as are finished and cancelled
        // orders. bom_side falls back to 0 when the order has no bs_mo_smt row, because that join
        // is a left join.
        if (waveRefType == 10) {

            sql += "select :wave_ref_type wave_ref_type,a.mo_code doc_code,a.p_qty,a.prod_code,\n" +
                    "                    d.mtrl_name prod_name,d.mtrl_desc prod_desc, a.cust_code,e.cust_name,b.pl_code,\n" +
                    "                    f.pl_name,b.pbdate,a.phase_code,c.phase_name,c.phase_type,a.mo_stat wms_silanaly_stat,\n" +
                    "                    a.org_code,g.org_name,case when k.bom_side is null then 0 else k.bom_side end bom_side,a.created_date,a.wplan_code\n" +
                    "                from bs_mo a\n" +
                    "                inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                    "                inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                    "                inner join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code\n" +
                    "                left join bs_cust e on a.cust_code=e.cust_code\n" +
                    "                left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code\n" +
                    "                inner join ims_org g on a.org_code=g.org_code\n" +
                    "                left join bs_mo_smt k on a.org_code=k.org_code and a.mo_code=k.mo_code\n" +
                    "                where a.org_code=:org_code\n" +
                    "                and a.mo_stat<>4\n" +
                    "                and a.is_over='n'\n" +
                    "                and a.is_cancel='n'\n";

            // Only date_range is tested here. date_range_end is bound as given, so callers must
            // send both keys together.
            if(params.existsAndNotEmpty("date_range")){
                sql+="and b.pbdate between :date_range and :date_range_end ";
            }

            if(params.existsAndNotEmpty("phase_code")){
                sql+="and a.phase_code=:phase_code ";
            }

            if(params.existsAndNotEmpty("pl_code")){
                sql+="and b.pl_code=:pl_code ";
            }

            if(params.existsAndNotEmpty("mo_type")){
                // mo_type and mo_stat are placed inside IN lists, so they may carry several
                // values.
                sql+="and a.mo_type in (:mo_type) ";
            }

            if(params.existsAndNotEmpty("mo_stat")){
                sql+="and a.mo_stat in (:mo_stat) ";
            }

            if(params.existsAndNotEmpty("cust_code")){
                sql+="and a.cust_code=:cust_code ";
            }

            if(params.existsAndNotEmpty("doc_code")){
                // Unlike the other fragments this one has no trailing space, so it has to stay the
                // last filter appended in this branch.
                sql+="and a.mo_code=:doc_code";
            }
        }
        else if (waveRefType == 7 || waveRefType == 9) {
            // Auxiliary records must have aux_stat 2 and must link to an open order through
            // mn_code. doc_code becomes the wms_aux code and pbdate becomes its audit_date. p_qty
            // and bom_side are fixed at 0 and wplan_code is null, so these rows never enter the
            // wplan skip step in analysisStock.
            sql += "select :wave_ref_type wave_ref_type,h.wms_aux_code doc_code,0 p_qty,a.prod_code,\n" +
                    "d.mtrl_name prod_name,d.mtrl_desc prod_desc, a.cust_code,e.cust_name,b.pl_code,\n" +
                    "f.pl_name,h.audit_date pbdate,a.phase_code,c.phase_name,c.phase_type,\n" +
                    "a.mo_stat wms_silanaly_stat,a.org_code,g.org_name,0 bom_side,h.created_date,\n" +
                    "null wplan_code\n"+
                    "from bs_mo a \n" +
                    "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                    "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code  \n" +
                    "  inner join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code  \n" +
                    "  left join bs_cust e on a.cust_code=e.cust_code  \n" +
                    "  left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code  \n" +
                    "  inner join ims_org g on a.org_code=g.org_code \n" +
                    "  inner join wms_aux h on a.org_code=h.org_code and a.mo_code=h.mn_code\n" +
                    "where a.org_code=:org_code\n" +
                    "  and h.aux_type in (2,3)  \n" +
                    "  and h.aux_stat=2\n" +
                    "  and a.is_over='n'\n" +
                    "  and a.is_cancel='n'\n" ;

            // Maps type 7 to aux_type 2 and type 9 to aux_type 3. Writing into params overwrites
            // any aux_type the caller sent, and it makes the value available for binding below.
            if (waveRefType == 7) {
                params.setInt("aux_type", 2);
            } else {
                params.setInt("aux_type", 3);
            }

            // aux_type has just been set, so this narrows the earlier "in (2,3)" condition to a
            // single type.
            if(params.existsAndNotEmpty("aux_type")){
                sql+="and h.aux_type=:aux_type ";
            }

            if(params.existsAndNotEmpty("date_range")){
                sql+="and h.audit_date between :date_range and :date_range_end ";
            }

            if(params.existsAndNotEmpty("phase_code")){
                sql+="and a.phase_code=:phase_code ";
            }

            if(params.existsAndNotEmpty("mo_type")){
                sql+="and a.mo_type in (:mo_type) ";
            }

            if(params.existsAndNotEmpty("pl_code")){
                sql+="and b.pl_code =:pl_code ";
            }

            if(params.existsAndNotEmpty("cust_code")){
                sql+="and a.cust_code=:cust_code ";
            }

            if(params.existsAndNotEmpty("doc_code")){
                sql+="and h.wms_aux_code=:doc_code ";
            }

        } else {
            // Fallback source for every other type, limited to wms_mn rows with pmn_audit_stat 2.
            // pmn_mp_stat is mapped to a negative status: 0 gives -1, 1 gives -2, and any other
            // value, null included, gives -3. pl_code, pl_name and wplan_code are null and
            // bom_side is 0.
            sql += "select :wave_ref_type wave_ref_type,a.pmn_code doc_code,a.pmn_plan_qty p_qty,a.prod_code,\n"+
                    "d.mtrl_name prod_name,d.mtrl_desc prod_desc, a.cust_code,e.cust_name,null pl_code,\n"+
                    "null pl_name,a.audit_date pbdate,a.phase_code,c.phase_name,c.phase_type,\n"+
                    "case a.pmn_mp_stat when 0 then -1 when 1 then -2 else -3 end wms_silanaly_stat,\n"+
                    "a.org_code,g.org_name,0 bom_side,a.created_date,null wplan_code\n"+
                    "from wms_mn a \n"+
                    "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code  \n"+
                    "  left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code  \n"+
                    "  left join bs_cust e on a.cust_code=e.cust_code  \n"+
                    "  inner join ims_org g on a.org_code=g.org_code \n"+
                    "where a.org_code=:org_code\n"+
                    "  and a.pmn_audit_stat=2\n";

            // wave_ref_type is matched against pmn_type in this branch. The pl_code and mo_type
            // filters are not applied here at all.
            if(params.existsAndNotEmpty("wave_ref_type")){
                sql+="and a.pmn_type=:wave_ref_type ";
            }

            if(params.existsAndNotEmpty("date_range")){
                sql+="and a.audit_date between :date_range and :date_range_end ";
            }

            if(params.existsAndNotEmpty("phase_code")){
                sql+="and a.phase_code=:phase_code ";
            }


            if(params.existsAndNotEmpty("cust_code")){
                sql+="and a.cust_code=:cust_code ";
            }

            if(params.existsAndNotEmpty("doc_code")){
                sql+="and a.pmn_code=:doc_code ";
            }

        }


        // All three branches share this one select, so the column list of each branch decides what
        // analysisStock later reads from ds_doc.
        DataTable stayAnalyTable =  masterDaoHelper.select(sql,params);

        // global_id is the zero-based row position as a string, so three rows get "0", "1" and "2"
        // in query order.
        for (int i = 0; i < stayAnalyTable.size(); i++) {
            DataRow row = stayAnalyTable.get(i);
            row.setString("global_id", String.valueOf(i));
        }

        return stayAnalyTable;
    }

    /**
     * Expects params.ds_doc to be a DataTable of rows shaped like stayAnalysisList output, reading
     * org_code, doc_code, wave_ref_type, phase_code, wplan_code, prod_code, bom_side and
     * created_date. Returns a DataRow whose dsResult holds one row per org and material and whose
     * fieldMap maps each dynamic store column key to a display label.
     */
    public DataRow analysisStock(DataRow params) {

        DataRow resultRow = DataRowImpl.create();

        DataTable dsDoc = params.getObject("ds_doc", DataTable.class);
        // Keys are "_wms_" plus store_code and values are "code(name)"; for example store A1 named
        // Main gives key "_wms_A1" with value "A1(Main)". The same keys become extra quantity
        // columns on every result row.
        Map<String, String> fieldMap = new HashMap<String, String>(16);
        String ct = "_wms_";

        // Every staging row and every later query in this call is tied to this id, which keeps
        // this call's rows separate from rows written by other calls.
        String asimpleAnalyId = uuidHelper.next();

        //组織任務單高階表
        DataTable insertAnalyTable = new DataTable();
        // Each selected document becomes one staging row. skip_mtrl_spcl starts at 0, meaning no
        // material class is excluded.
        dsDoc.forEach(d -> {
            DataRow analyRow = DataRowImpl.create();
            analyRow.setObject("simple_analy_id", asimpleAnalyId);
            // pbdate is one day before the document's created_date; for example, a document
            // created at noon on day N gets noon on day N-1. It is the lower bound of the
            // bs_mn_mtrl and bs_mn_lpn date windows below.
            analyRow.setObject("pbdate", DateTimeUtils.addDays(d.getDate("created_date"), -1));
            analyRow.setObject("org_code", d.getObject("org_code"));
            analyRow.setObject("doc_code", d.getObject("doc_code"));
            analyRow.setObject("wave_ref_type", d.getObject("wave_ref_type"));
            analyRow.setObject("phase_code", d.getObject("phase_code"));
            analyRow.setObject("wplan_code", d.getObject("wplan_code"));
            analyRow.setObject("prod_code", d.getObject("prod_code"));
            analyRow.setObject("bom_side", d.getObject("bom_side"));
            analyRow.setObject("skip_mtrl_spcl",0);

            // The cast is needed because DataTable.add takes DataRowImpl, while DataRowImpl.create
            // is used here through the DataRow interface.
            insertAnalyTable.add((DataRowImpl) analyRow);
        });

        // Must run before every query below, since each of them reads wms_simple_analy by
        // simple_analy_id.
        masterDaoHelper.insertTable("wms_simple_analy", insertAnalyTable);

        // Finds the stores linked to the staged documents. Types other than 7 and 9 use doc_code
        // directly as the mn_code, while types 7 and 9 are first resolved to their mn_code through
        // wms_aux. The group by returns each store once.
        String sql = "select w.store_code,w.store_name from (\n" +
                " 	select org_code,doc_code \n" +
                " 	from wms_simple_analy a   \n" +
                " 	where a.simple_analy_id= :simple_analy_id    \n" +
                " 		and wave_ref_type not in (7,9)  \n" +
                "	union all   \n" +
                "	select a.org_code,b.mn_code doc_code    \n" +
                "	from wms_simple_analy a   \n" +
                "	inner join wms_aux b on a.org_code=b.org_code and a.doc_code=b.wms_aux_code   \n" +
                "	where a.simple_analy_id= :simple_analy_id    and wave_ref_type in (7,9)\n" +
                ") x     \n" +
                "inner join bs_mn_store y on x.org_code=y.org_code and x.doc_code=y.mn_code   \n" +
                "inner join bs_store w on x.org_code=w.org_code and y.store_code=w.store_code \n" +
                "group by w.store_code,w.store_name";

        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        DataTable dsStore = masterDaoHelper.select(sql, selectParams);

        // With no store there are no columns to report, so the staging rows are deleted before the
        // business error is raised.
        if (dsStore.isEmpty()) {
            selectParams = DataRowImpl.create();
            selectParams.setObject("simple_analy_id", asimpleAnalyId);
            releaseAnaly(selectParams);

            throw new BusinessException(messageHelper.get("wms.msg.2501"));
        }

        // Every row is grouped by store_code, so each put adds a distinct key.
        dsStore.forEach(d -> {
            fieldMap.put(ct + d.getString("store_code"), d.getString("store_code") + "(" + d.getString("store_name") + ")");
        });



        //取明细料数据
        DataTable dsResult = new DataTable();

        // Works out which documents should skip material classes 4 or 5. temp_mo holds the staged
        // rows that have bom_side 1 or 2 and a wplan_code. temp_wplans holds every non-cancelled,
        // non-complex order with phase_type 2 and bom_side 1 or 2 that shares the wplan and phase
        // of one of them. It numbers these orders per wplan by schedule date as rw and gives each
        // a window that starts at its created_date.
        sql = "with temp_mo as ( \n" +
                " 	select * from wms_simple_analy " +
                " where simple_analy_id=:simple_analy_id and bom_side in (1,2) and wplan_code is not null ),\n" +
                "temp_wplans as (\n"+
                "	select a.wplan_code,a.mo_code,a.phase_code,c.bom_side,a.org_code, row_number() over(partition by a.org_code,a.wplan_code order by a.org_code,a.wplan_code,d.pbdate) rw, a.created_date prtb_date,\n";

        // The window end uses database-specific syntax. On DM and Oracle, add_months adds six
        // months to the value the case picks: current_timestamp when mo_stat is not 4, otherwise
        // created_date. In the other branch an order whose mo_stat is not 4 gets current_timestamp
        // as is, and any other order gets created_date plus six months.
        if (configHelper.getDatabaseType() == DatabaseType.DM || configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            //dm 和 oracle 通用
            sql +="add_months(case when a.mo_stat<>4 then current_timestamp else a.created_date end,6) prte_date \n";
        }else {
            //其他数据库
            sql+="case when a.mo_stat<>4 then current_timestamp else a.created_date + interval '6month' end prte_date \n";
        }

        // Subquery b sums lpn_init_qty minus bk_qty of class 4 and class 5 LPNs issued within each
        // order's window, per bom_side, and keeps for each wplan the highest side with a positive
        // sum; if side 1 has 10 and side 2 has 0, pcb_bom_side is 1. pcb_bom_side is 1 when the
        // order's side equals that issued side. When b has no row for the wplan, it compares with
        // bs_wplan.first_bom_side when that is 1 or 2, and otherwise with the side of the rw=1
        // order. ars_bom_side follows the same rule but does not consult first_bom_side.
        sql+=
                "  from bs_mo a  \n" +
                "  inner join bs_phase b on b.org_code =a.org_code and a.phase_code=b.phase_code  \n" +
                "  inner join bs_mo_smt c on c.org_code =a.org_code and a.mo_code=c.mo_code  \n" +
                "  left join bs_mo_sched d on d.org_code =a.org_code and a.mo_code=d.mo_code   \n" +
                "  where b.phase_type=2    " +
                "and a.complex_mo_code is null    " +
                "and c.bom_side in (1,2)    " +
                "and a.is_cancel='n'    \n" +
                "  and exists(select 1 from temp_mo x where a.org_code =x.org_code and a.wplan_code=x.wplan_code  and a.phase_code=x.phase_code ) \n" +
                "  ) \n" +
                "  select a.org_code,a.mo_code,  \n" +
                "  	case when b.wplan_code is not null and a.bom_side=b.pcb_bom_side then 1  " +
                "when b.wplan_code is null and d.first_bom_side in (1,2) and a.bom_side=d.first_bom_side then 1  " +
                "when b.wplan_code is null and (d.first_bom_side=0 or d.first_bom_side is null) and a.bom_side=e.bom_side then 1  " +
                "else 0 end pcb_bom_side, \n" +
                "  	case when b.wplan_code is not null and a.bom_side=b.ars_bom_side then 1 " +
                "when b.wplan_code is null and a.bom_side=e.bom_side then 1  " +
                "else 0 end ars_bom_side  \n" +
                "  	from temp_wplans a    \n" +
                "  	left join (      \n" +
                "  		select org_code,wplan_code, \n" +
                "  			max(case when pcb_mp_qty>0 then bom_side else 0 end) pcb_bom_side, \n" +
                "  			max(case when ars_mp_qty>0 then bom_side else 0 end) ars_bom_side \n" +
                "      	from (   \n" +
                "      		select a1.org_code,a1.wplan_code,a1.bom_side, \n" +
                "      		sum(case when y.mtrl_spcl=4 then x.lpn_init_qty-x.bk_qty else 0 end) pcb_mp_qty, \n" +
                "      		sum(case when y.mtrl_spcl=5 then x.lpn_init_qty-x.bk_qty else 0 end) ars_mp_qty  \n" +
                "        from temp_wplans a1, bs_mn_lpn x,bs_mtrl y  \n" +
                "        where x.org_code =y.org_code and x.mtrl_code=y.mtrl_code and a1.org_code=x.org_code and a1.mo_code=x.mn_code   and y.mtrl_spcl in (4,5)  \n" +
                "        and x.mn_out_date between a1.prtb_date and a1.prte_date  \n" +
                "        group by a1.org_code,a1.wplan_code,a1.bom_side)  z group by org_code, wplan_code   \n" +
                "        ) b on a.org_code=b.org_code and a.wplan_code=b.wplan_code   \n" +
                "    left join bs_wplan d on d.org_code = a.org_code and a.wplan_code=d.wplan_code   \n" +
                "    left join (select org_code,wplan_code,bom_side from temp_wplans where rw=1) e on a.org_code=e.org_code and a.wplan_code=e.wplan_code  \n";

        selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        // The result can include orders of the same wplan that were not in ds_doc; only those that
        // match a selected document are updated below.
        DataTable dsSkip = masterDaoHelper.select(sql, selectParams);
        DataTable updateAnalyTable = new DataTable();
        dsSkip.forEach(d -> {
            int askipMtrlSpcl = 0;
            // Both flags 0 gives 3, which skips classes 4 and 5. Only pcb 0 gives 1, which skips
            // class 4. Only ars 0 gives 2, which skips class 5. When both flags are 1 the row
            // stays at 0.
            if (d.getInt("pcb_bom_side") == 0 && d.getInt("ars_bom_side") == 0) {
                askipMtrlSpcl = 3;
            } else if (d.getInt("pcb_bom_side") == 0) {
                askipMtrlSpcl = 1;
            } else if (d.getInt("ars_bom_side") == 0) {
                askipMtrlSpcl = 2;
            }

            if (askipMtrlSpcl > 0) {
                // A row matches when the selected document's org_code joined to doc_code equals
                // the query row's org_code joined to mo_code.
                Optional<DataRowImpl> findFirst = dsDoc.stream().filter(x -> StringUtils.equals(x.getString("org_code") + x.getString("doc_code"),
                        d.getString("org_code") + d.getString("mo_code"))).findFirst();
                if (findFirst.isPresent()) {
                    // The old_ values give this call's id, the org, the document and its current
                    // skip value of 0, and skip_mtrl_spcl carries the new value for updateTable.
                    DataRow updateAnalyRow = DataRowImpl.create();
                    updateAnalyRow.setObject("old_simple_analy_id", asimpleAnalyId);
                    updateAnalyRow.setObject("old_org_code", d.getObject("org_code"));
                    updateAnalyRow.setObject("old_doc_code", d.getObject("mo_code"));
                    updateAnalyRow.setObject("old_skip_mtrl_spcl", 0);
                    updateAnalyRow.setObject("skip_mtrl_spcl", askipMtrlSpcl);
                    updateAnalyTable.add((DataRowImpl)updateAnalyRow);
                }
            }
        });

        // Only called when at least one selected document needs a skip flag.
        if (updateAnalyTable.isNotEmpty()) {
            masterDaoHelper.updateTable("wms_simple_analy", updateAnalyTable.getRows());
        }


        //查询明细料
        sql = "select x.*," +
                "sum(tn_qty_) over(partition by org_code,mtrl_code) tn_qty,  \n" +
                " 	max(x.prod_code_) over(partition by org_code,mtrl_code) prod_code \n" +
                "from (  \n" +
                "	select a.org_code ,a.doc_code,b.mtrl_code,c.mtrl_spcl,c.mtrl_lev,c.mtrl_ptype,c.mtrl_name,c.mtrl_desc, sum(b.tn_qty) tn_qty_,max(a.prod_code) prod_code_ \n" +
                "	from wms_simple_analy a \n" +
                "	inner join bs_mn_mtrl b on b.org_code=a.org_code and a.doc_code=b.mn_code \n" +
                "	inner join bs_mtrl c on c.org_code =b.org_code and c.mtrl_code =b.mtrl_code \n" +
                "	where a.simple_analy_id=:simple_analy_id and a.wave_ref_type not in (7,9) \n" +
                "		and b.created_date between a.pbdate and :date1  \n" +
                "		and 1=case when a.skip_mtrl_spcl=1 and c.mtrl_spcl in (4) then 0 when a.skip_mtrl_spcl=2 and c.mtrl_spcl in (5) then 0 when a.skip_mtrl_spcl=3 and c.mtrl_spcl in (4,5) then 0 else 1 end  \n" +
                "		group by a.org_code,a.doc_code,b.mtrl_code,c.mtrl_spcl,c.mtrl_lev,c.mtrl_ptype,c.mtrl_name,c.mtrl_desc  \n" +
                "	union all \n" +
                "	select a.org_code ,a.doc_code,b.mtrl_code,c.mtrl_spcl,c.mtrl_lev,c.mtrl_ptype, c.mtrl_name,c.mtrl_desc, sum(b.audit_qty) tn_qty_,\n" +
                "		max(a.prod_code) prod_code_ from wms_simple_analy a    \n" +
                "		inner join wms_aux_mtrl b on b.org_code=a.org_code and a.doc_code=b.wms_aux_code   \n" +
                "		inner join bs_mtrl c on c.org_code =b.org_code and c.mtrl_code =b.mtrl_code \n" +
                "		where a.simple_analy_id=:simple_analy_id and a.wave_ref_type in (7,9)  \n" +
                "		group by a.org_code ,a.doc_code,b.mtrl_code,c.mtrl_spcl,c.mtrl_lev,c.mtrl_ptype,c.mtrl_name,c.mtrl_desc \n" +
                "	) x ";
        selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        // Server time plus one day is the upper bound, so lines created today stay inside the
        // window.
        selectParams.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsMn = masterDaoHelper.select(sql, selectParams);


        //查询仓库相关数据
        sql = " with  temp_mn as (   \n" +
                " 	select a.org_code,b.mtrl_code  \n" +
                " 	from wms_simple_analy a  \n" +
                " 	inner join bs_mn_mtrl b on b.org_code=a.org_code and a.doc_code=b.mn_code  \n" +
                " 	inner join bs_mtrl c on c.org_code =b.org_code and c.mtrl_code =b.mtrl_code   \n" +
                " 	where a.simple_analy_id=:simple_analy_id  and a.wave_ref_type not in (7,9) \n" +
                " 		and b.created_date between a.pbdate and :date1  \n" +
                " 		and 1=case when a.skip_mtrl_spcl=1 and c.mtrl_spcl in (4) then 0 when a.skip_mtrl_spcl=2 and c.mtrl_spcl in (5) then 0  when a.skip_mtrl_spcl=3 and c.mtrl_spcl in (4,5) then 0  else 1 end  \n" +
                " 	union all  \n" +
                " 	select a.org_code ,b.mtrl_code  from wms_simple_analy a      \n" +
                " 	inner join wms_aux_mtrl b on b.org_code=a.org_code and a.doc_code=b.wms_aux_code   \n" +
                " 	where a.simple_analy_id=:simple_analy_id    \n" +
                " 		and a.wave_ref_type in (7,9)  \n" +
                "	), \n" +
                "tmp_store as (  \n" +
                "	select y.org_code,y.store_code   \n" +
                "	from (    \n" +
                "		select org_code,doc_code  from wms_simple_analy   \n" +
                "		where simple_analy_id=:simple_analy_id  \n" +
                "		and wave_ref_type not in (7,9)  \n" +
                "		union all  \n" +
                "		select a.org_code,b.mn_code doc_code  from wms_simple_analy a    \n" +
                "		inner join wms_aux b on a.org_code=b.org_code and a.doc_code=b.wms_aux_code  \n" +
                "		where a.simple_analy_id=:simple_analy_id   and wave_ref_type in (7,9)  ) x   \n" +
                "		inner join bs_mn_store y on x.org_code=y.org_code and x.doc_code=y.mn_code \n" +
                "	)   \n" +
                "	select a.org_code,store_code,a.mtrl_code,sum(lpn_qty) lpn_qty  \n" +
                "	from bs_lpn_stock a  " +
                "	where a.lpn_qty >0  and a.loc_stat =1   and a.qlty_stat =2 and a.lpn_lock_type =0 and a.is_rc ='n' \n" +
                "	and a.is_scrap ='n' and (a.exp_date is null or a.exp_date > :date2)   \n" +
                "	and exists(select 1 from temp_mn x where a.org_code =x.org_code and a.mtrl_code=x.mtrl_code)  \n" +
                "	and exists(select 1 from tmp_store x where a.org_code=x.org_code and a.store_code=x.store_code) \n" +
                "	group by a.org_code,store_code,a.mtrl_code ";
        selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        selectParams.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // date2 is the current server time, so stock whose exp_date is at or before now is left
        // out.
        selectParams.setObject("date2", masterDaoHelper.getServerDateTime());
        DataTable dsStock = masterDaoHelper.select(sql, selectParams);


        // 查询欠料相关
        sql = "select org_code,mtrl_code,sum(wms_bl_qty) wms_bl_qty \n" +
                "from (  \n" +
                "	select a.org_code,b.mtrl_code,b.lpn_init_qty-b.bk_qty wms_bl_qty  \n" +
                "	from wms_simple_analy a   \n" +
                "	inner join bs_mn_lpn b on b.org_code=a.org_code and a.doc_code=b.mn_code  \n" +
                "	where a.simple_analy_id=:simple_analy_id  and a.wave_ref_type in (10)  \n" +
                "	and b.mn_out_date between a.pbdate and :date1  \n" +
                "union all  \n" +
                "select a.org_code ,b.mtrl_code,audit_cmp_qty wms_bl_qty  \n" +
                "from wms_simple_analy a   \n" +
                "inner join wms_aux_mtrl b on b.org_code=a.org_code and a.doc_code=b.wms_aux_code   \n" +
                "where a.simple_analy_id=:simple_analy_id  and a.wave_ref_type in (7,9)   \n" +
                "union all   \n" +
                "select a.org_code ,b.mtrl_code,audit_cmp_qty wms_bl_qty  from wms_simple_analy a      \n" +
                "inner join bs_mn_mtrl b on b.org_code=a.org_code and a.doc_code=b.mn_code   \n" +
                "where simple_analy_id=:simple_analy_id    and a.wave_ref_type not in (7,9,10)     \n" +
                "	and b.created_date between a.pbdate and :date1\n" +
                ") x    \n" +
                "group by org_code,mtrl_code ";

        selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        selectParams.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        DataTable dsMp = masterDaoHelper.select(sql, selectParams);

        // wms_ro_qty per org and material, for lines created between :date1 and :date2 whose
        // material is in the staged demand set. It adds wms_ro_lpn_dt lines with ro_lpn_stat 1,
        // wms_store_cfm_dt lines not yet confirmed, and wms_ro_mtrl_dt lines. A wms_ro_mtrl_dt
        // line counts m_qty plus g_qty while smqc_ok_qty and smqc_ng_qty are both 0, and
        // smqc_ok_qty minus ac_qty otherwise: ok 10, ng 2, ac 4 gives 6. A null ro_audit_stat is
        // read as 0 so that "<> 3" still keeps those rows instead of dropping them.
        sql = "with temp_mn as (   \n" +
                "	select a.org_code,b.mtrl_code  \n" +
                "	from wms_simple_analy a  \n" +
                "	inner join bs_mn_mtrl b on b.org_code=a.org_code and a.doc_code=b.mn_code  \n" +
                "	inner join bs_mtrl c on c.org_code =b.org_code and c.mtrl_code =b.mtrl_code   \n" +
                "	where a.simple_analy_id=:simple_analy_id  and a.wave_ref_type not in (7,9) \n" +
                "	and b.created_date between a.pbdate and :date2\n" +
                "	and 1=case when a.skip_mtrl_spcl=1 and c.mtrl_spcl in (4) then 0 when a.skip_mtrl_spcl=2 and c.mtrl_spcl in (5) then 0  when a.skip_mtrl_spcl=3 and c.mtrl_spcl in (4,5) then 0  else 1 end  \n" +
                "	union all  \n" +
                "	select a.org_code ,b.mtrl_code  from wms_simple_analy a      \n" +
                "	inner join wms_aux_mtrl b on b.org_code=a.org_code and a.doc_code=b.wms_aux_code   \n" +
                "	where a.simple_analy_id=:simple_analy_id    and a.wave_ref_type in (7,9)  \n" +
                ")  \n" +
                "select org_code,mtrl_code,sum(lpn_qty) wms_ro_qty \n" +
                "from ( \n" +
                "	select a.org_code,b.mtrl_code,sum(lpn_qty) lpn_qty  \n" +
                "	from wms_ro_hd a  \n" +
                "	inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code  \n" +
                "	where case when a.ro_audit_stat is null then 0 else a.ro_audit_stat end  <> 3    and b.ro_lpn_stat in (1)   \n" +
                "	and b.created_date between :date1 and :date2 \n" +
                "	and exists(select 1 from temp_mn x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code )  \n" +
                "	group by a.org_code,b.mtrl_code     \n" +
                "	union all   \n" +
                "	select a.org_code,b.mtrl_code, sum(case when b.smqc_ok_qty+b.smqc_ng_qty=0 then b.m_qty+b.g_qty else b.smqc_ok_qty-b.ac_qty end) lpn_qty  \n" +
                "	from wms_ro_hd a  \n" +
                "	inner join wms_ro_mtrl_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code  \n" +
                "	where case when a.ro_audit_stat is null then 0 else a.ro_audit_stat end <>3     and a.ro_stat<>2     and b.mtrl_ro_stat<>2    and b.cl_code is not null     \n" +
                "	and b.created_date between :date1 and :date2 \n" +
                "	and exists(select 1 from temp_mn x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code )  \n" +
                "	group by a.org_code,b.mtrl_code    \n" +
                "	having sum(case when b.smqc_ok_qty+b.smqc_ng_qty=0 then b.m_qty+b.g_qty else b.smqc_ok_qty-b.ac_qty end)>0     \n" +
                "	union all   \n" +
                "	select a.org_code,a.mtrl_code,sum(b.lpn_qty) lpn_qty  \n" +
                "	from wms_store_cfm_hd a  \n" +
                "	inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code  \n" +
                "	where a.is_scfm='n'    \n" +
                "	and b.qc_scfm_stat in (0,1)    \n" +
                "	and b.qlty_stat in (1,2)     \n" +
                "	and b.created_date between :date1 and :date2 \n" +
                "	and exists(select 1 from temp_mn x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code )  " +
                "	group by a.org_code,a.mtrl_code) x group by org_code,mtrl_code";
        selectParams = DataRowImpl.create();
        selectParams.setString("simple_analy_id", asimpleAnalyId);
        // The window runs from 180 days before server time to one day after it.
        selectParams.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        selectParams.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsRo = masterDaoHelper.select(sql, selectParams);


        //合并數據
        dsMn.forEach(dm -> {
            Optional<DataRowImpl> findFirst = dsResult.stream().filter(y -> Objects.equals(y.getString("org_code"), dm.getString("org_code"))
                    && Objects.equals(y.getString("mtrl_code"), dm.getString("mtrl_code"))).findFirst();
            if (!findFirst.isPresent()) {
                DataRow dsRow = DataRowImpl.create();
                dsRow.setObject("org_code", dm.getObject("org_code"));
                dsRow.setObject("mtrl_code", dm.getObject("mtrl_code"));
                dsRow.setObject("tn_qty", dm.getObject("tn_qty"));
                dsRow.setObject("mtrl_name", dm.getObject("mtrl_name"));
                dsRow.setObject("mtrl_desc", dm.getObject("mtrl_desc"));
                dsRow.setObject("mtrl_spcl", dm.getObject("mtrl_spcl"));
                dsRow.setObject("mtrl_lev", dm.getObject("mtrl_lev"));
                dsRow.setObject("mtrl_ptype", dm.getObject("mtrl_ptype"));
                dsRow.setObject("wms_total_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_ro_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_bl_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_cf_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_ql_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_rql_qty", BigDecimal.ZERO);
                dsRow.setObject("wms_doc_codes", dm.getObject("doc_code"));

                DataRow dsSelectParam = DataRowImpl.create();
                dsSelectParam.setString("org_code", dm.getString("org_code"));
                // Fetches the org name for each new result row through checkHelper.
                DataRow orgRow = checkHelper.checkData("ims_org", dsSelectParam, 9L);
                dsRow.setObject("org_name", orgRow.getObject("org_name"));

                // prod_code here is the highest prod_code among this material's documents, as
                // returned by the window max.
                if (dm.existsAndNotEmpty("prod_code")) {
                    dsRow.setObject("prod_code", dm.getObject("prod_code"));

                    dsSelectParam = DataRowImpl.create();
                    dsSelectParam.setString("org_code", dm.getString("org_code"));
                    dsSelectParam.setString("mtrl_code", dm.getString("prod_code"));
                    DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dsSelectParam, 9L);

                    dsRow.setObject("prod_name", mtrlRow.getObject("mtrl_name"));
                    dsRow.setObject("prod_desc", mtrlRow.getObject("mtrl_desc"));

                }

                // Every store key gets a zero, so a material that has no stock in some store still
                // has that store's column.
                fieldMap.entrySet().forEach(e -> {
                    dsRow.setObject(e.getKey(), BigDecimal.ZERO);
                });

                dsResult.add((DataRowImpl) dsRow);
            } else {
                DataRow dsRow = findFirst.get();
                dsRow.setString("wms_doc_codes", dsRow.getString("wms_doc_codes") + "," + dm.getString("doc_code"));
            }
        });


        // Derives the stock and shortage figures for each merged row from the stock, issued and
        // wms_ro results with the same org and material.
        dsResult.forEach(dr -> {

            List<DataRowImpl> dsSubStock = dsStock.stream().filter(y -> Objects.equals(y.getString("org_code"), dr.getString("org_code"))
                    && Objects.equals(y.getString("mtrl_code"), dr.getString("mtrl_code"))).collect(Collectors.toList());

            List<DataRowImpl> dsSubMp = dsMp.stream().filter(y -> Objects.equals(y.getString("org_code"), dr.getString("org_code"))
                    && Objects.equals(y.getString("mtrl_code"), dr.getString("mtrl_code"))).collect(Collectors.toList());

            List<DataRowImpl> dsSubRo = dsRo.stream().filter(y -> Objects.equals(y.getString("org_code"), dr.getString("org_code"))
                    && Objects.equals(y.getString("mtrl_code"), dr.getString("mtrl_code"))).collect(Collectors.toList());

            BigDecimal awmsTotalQty = BigDecimal.ZERO;
            if (dsSubStock != null && dsSubStock.size() > 0) {
                for (int j = 0; j < dsSubStock.size(); j++) {
                    // Adds each store's stock to the total and also writes it into that store's
                    // "_wms_" column.
                    awmsTotalQty = awmsTotalQty.add(dsSubStock.get(j).getNumeric("lpn_qty"));
                    dr.setObject(ct + dsSubStock.get(j).getString("store_code"), dsSubStock.get(j).getNumeric("lpn_qty"));
                }
            }

            BigDecimal atnQty = dr.getNumeric("tn_qty");

            BigDecimal awmsRoQty = BigDecimal.ZERO;

            BigDecimal awmsBlQty = BigDecimal.ZERO;

            BigDecimal wmsRqlQty = BigDecimal.ZERO;

            if (dsSubMp != null && dsSubMp.size() > 0) {
                // dsMp is grouped per org and material, so at most one row matches and the first
                // row is the whole value.
                awmsBlQty = dsSubMp.get(0).getNumeric("wms_bl_qty");
            }

            // Amount issued beyond demand, floored at zero: issued 120 against demand 100 gives
            // 20, and issued 80 gives 0.
            BigDecimal wmsCfQty = NumberUtils.subtract(awmsBlQty, atnQty);
            if (NumberUtils.less(wmsCfQty, BigDecimal.ZERO)) {
                wmsCfQty = BigDecimal.ZERO;
            }

            //需备料=需求-欠料-仓库数量
            BigDecimal wmsQlQty = NumberUtils.subtract(NumberUtils.subtract(atnQty, awmsBlQty), awmsTotalQty);
            if (NumberUtils.less(wmsQlQty, BigDecimal.ZERO)) {
                wmsQlQty = BigDecimal.ZERO;
            }

            // Also subtracts wms_ro_qty: with a wms_ro_qty of 15 the example above gives 5.
            // Without a wms_ro row the value equals wms_ql_qty.
            if (dsSubRo != null && dsSubRo.size() > 0) {
                awmsRoQty = dsSubRo.get(0).getNumeric("wms_ro_qty");

                wmsRqlQty = NumberUtils.subtract(NumberUtils.subtract(NumberUtils.subtract(atnQty, awmsBlQty), awmsTotalQty), awmsRoQty);
                if (NumberUtils.less(wmsRqlQty, BigDecimal.ZERO)) {
                    wmsRqlQty = BigDecimal.ZERO;
                }
            } else {
                wmsRqlQty = wmsQlQty;
            }

            dr.setObject("wms_total_qty", awmsTotalQty);
            dr.setObject("wms_ro_qty", awmsRoQty);
            dr.setObject("wms_bl_qty", awmsBlQty);
            dr.setObject("wms_cf_qty", wmsCfQty);
            dr.setObject("wms_ql_qty", wmsQlQty);
            dr.setObject("wms_rql_qty", wmsRqlQty);
        });

        // The merged rows are already held in memory, so the staging rows for this id can be
        // deleted before returning.
        selectParams = DataRowImpl.create();
        selectParams.setObject("simple_analy_id", asimpleAnalyId);
        releaseAnaly(selectParams);

        // Numbered zero-based in merge order, in the same way as in stayAnalysisList.
        for (int i = 0; i < dsResult.size(); i++) {
            DataRow row = dsResult.get(i);
            row.setString("global_id", String.valueOf(i));
        }

        resultRow.setObject("dsResult", dsResult);
        resultRow.setObject("fieldMap", fieldMap);

        return resultRow;

    }

    /**
     * Requires simple_analy_id in params through checkParams, then deletes every staging row
     * written under that id.
     */
    private void releaseAnaly(DataRow params) {
        checkHelper.checkParams(params, new String[]{"simple_analy_id"}, 3);
        masterDaoHelper.update("delete from wms_simple_analy where simple_analy_id=:simple_analy_id", params);
    }
    
}
