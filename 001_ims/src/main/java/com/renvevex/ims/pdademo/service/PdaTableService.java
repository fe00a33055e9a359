/*
 * Demo queries that fill PDA tables from bs_mtrl and bs_lpn_reg through MasterDaoHelper. Each
 * method returns a new DataRow that holds the fetched DataTable objects under fixed keys. Neither
 * method writes to pdaData. The only input that changes behaviour is the hideSuccessMo flag, which
 * can make the material query fail at random.
 */
package com.renvevex.ims.pdademo.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class PdaTableService extends BasePdaService {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * 查询物料和LPN表格数据
     * @param pdaData
     * @return
     */
    public DataRow getMpTablePdaData(DataRow pdaData) {

        DataRow result = DataRowImpl.create();

        pdaData.getString("tableFormHideCodeCode");
        pdaData.getString("tableFormShowCodeCode");
        pdaData.getString("oneAllMpButton2");
        // 查询物料
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append("select * \n");
        mtrlSql.append("from bs_mtrl where org_code='001'\n");
        // The random failure is possible only when hideSuccessMo is exactly lowercase y.
        if (pdaData.existsAndNotEmpty("hideSuccessMo") && "y".equals(pdaData.getString("hideSuccessMo"))) {
            //产生0.5-1.5间的随机数，大于等于1时抛出异常
            double dd = ((Math.random() * 2 + 1) / 2);
            // For example, random 0.3 gives dd 0.8 and the query runs, while random 0.6 gives 1.1
            // and a BusinessException ends the request, so about half of flagged calls fail.
            if (dd >= 1.0) {
                mtrlSql.append(" and mtrl_ptype=111 \n");
                throw new BusinessException("抛出异常");
            }
        }
        // Page 1 with a page size of 2 and no total count, so at most two material rows come back.
        SelectParams mtrlselectParams = new SelectParams();
        mtrlselectParams.setPageNo(1);
        mtrlselectParams.setPageSize(2);
        mtrlselectParams.setIncludeTotal("n");
        DataTable mtrlTable = masterDaoHelper.select(mtrlSql.toString(), mtrlselectParams);
        // 查询LPN要显示的数据
        StringBuilder lpnSql = new StringBuilder();
        lpnSql.append("select lpn,mtrl_code,lpn_qty \n");
        lpnSql.append("from bs_lpn_reg \n");
        // The same SelectParams is reused here, so the LPN list is also capped at two rows from
        // page 1.
        DataTable lpnTable = masterDaoHelper.select(lpnSql.toString(), mtrlselectParams);
        result.setObject("mtrlTable", mtrlTable);
        result.setObject("lpnTable", lpnTable);
        return result;
    }

    /**
     * 扫码显示物料信息
     * @param pdaData
     * @return
     */
    public DataRow getMtrlRecTablePdaData(DataRow pdaData) {

        DataRow result = DataRowImpl.create();
        pdaData.getString("tableFormHideCode");
        pdaData.getString("tableFormShowCode");
        pdaData.getString("orgCode");
        // 查询物料
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append("select org_code,mtrl_code,mtrl_name,mtrl_desc,mtrl_spcl,pack_qty,mtrl_ptype \n");
        mtrlSql.append("from bs_mtrl \n");
        // Here the page size is 10 and the SQL has no where clause, so up to ten materials from
        // page 1 come back across all org codes.
        SelectParams mtrlselectParams = new SelectParams();
        mtrlselectParams.setPageNo(1);
        mtrlselectParams.setPageSize(10);
        mtrlselectParams.setIncludeTotal("n");
        DataTable mtrlTable = masterDaoHelper.select(mtrlSql.toString(), mtrlselectParams);
        result.setObject("mtrlRecTable", mtrlTable);
        return result;
    }
}
