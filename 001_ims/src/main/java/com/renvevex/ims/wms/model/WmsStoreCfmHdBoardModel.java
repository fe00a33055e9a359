/*
 * Supplies a read-only board of unfinished store confirmations. The CTE groups confirmation
 * headers with their detail rows by org, confirmation, material, store and quality status,
 * counting and summing lpn_qty. It keeps only details created since :date1, which beforeSelect
 * sets to three months before the server date. The outer select then attaches material, customer,
 * store, storage-location, org and user names.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "wms/wmsStoreCfmHdBoard")
public class WmsStoreCfmHdBoardModel extends QueryDataModel {

    /**
     * Used only to read the server date in beforeSelect.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public WmsStoreCfmHdBoardModel() {
        setModelCode("wms_store_cfm_hd_board");
        // The is_scfm, qlty_stat, qc_scfm_stat and scfm_type values are fixed filters. max() is
        // taken over global_id and the audit columns because they are not grouping keys. The
        // customer is reached through the wms_ro_hd row named by ro_code, so without that row
        // cust_code and cust_name are null. Each matching bs_storeloc_mtrl row of class 2 or 3
        // yields its own output row.
        setBaseSelectSql("with temp_cfm_hd as (\n"
                + "select m.org_code , m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n"
                + "mt.qlty_stat ,count(mt.lpn_qty) wms_lpn_count,sum(mt.lpn_qty) total_qty,\n"
                + "max(mt.global_id ) global_id ,max(m.created_by ) created_by,max(m.updated_by) updated_by ,\n"
                + "max(m.created_date ) created_date ,max(m.updated_date ) updated_date \n"
                + "from wms_store_cfm_hd m\n"
                + "inner join wms_store_cfm_dt mt on mt.org_code =m.org_code and m.scfm_code = mt.scfm_code \n"
                + "where 1=1  and m.is_scfm ='n' and mt.qlty_stat >1 and mt.qc_scfm_stat in (1,3)\n"
                + "and m.scfm_type in (1,3) \n"
                + "and mt.created_date >= :date1\n"
                + "group by m.org_code ,m.scfm_code,  m.org_code, m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n"
                + "mt.qlty_stat \n"
                + ")\n"
                + "select m.*,m.wms_lpn_count lpn_count,e.mtrl_name,e.mtrl_desc, e.munit ,\n"
                + "bc.cust_code ,bc.cust_name,bs.store_name,loc.storeloc_code,c.org_name ,created_name,updated_name\n"
                + "from temp_cfm_hd m\n"
                + "left join ims_org c on c.org_code=m.org_code \n"
                + "left join bs_mtrl e on e.org_code =m.org_code and e.mtrl_code=m.mtrl_code\n"
                + "left join wms_ro_hd h on h.org_code =m.org_code and h.ro_code=m.ro_code\n"
                + "left join qc_cl l on l.org_code =m.org_code and m.cl_code = l.cl_code\n"
                + "left join bs_cust bc on  h.cust_code = bc.cust_code\n"
                + "left join bs_store bs on bs.org_code =m.org_code and bs.store_code = m.store_code\n"
                + "left join bs_storeloc_mtrl loc on loc.org_code =e.org_code and loc.mtrl_code =e.mtrl_code and loc.store_code =bs.store_code \n"
                + "and storeloc_class in(2,3) \n"
                + "left join vi_created_name vcn on vcn.user_code=m.created_by\n"
                + "left join vi_updated_name vun on vun.user_code=m.updated_by\n"
                + "\n" + ""
        );

        setTableName("wms_store_cfm_hd");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // date1 is recalculated on every select, so the three-month window moves with the clock
        // returned by masterDaoHelper.getServerDateTime.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        fixedParams.setDate("date1", DateTimeUtils.addMonths(serverDateTime, -3));
    }
}
