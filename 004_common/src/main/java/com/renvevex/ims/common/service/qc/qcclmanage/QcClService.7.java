package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

public class QcClService extends BaseService {

    @MasterTransactional
    public DataRow editQcData(DataRow params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (params.existsAndNotEmpty("qc_cl")) {
            DataTable tb = params.getObject("qc_cl", DataTable.class);
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                masterDaoHelper.updateTable("qc_cl", updateParams);
            });
        }
        if (params.existsAndNotEmpty("qc_cl_prj")) {
            DataTable tb = params.getObject("qc_cl_prj", DataTable.class);
            DataTable upateTable = new DataTable();
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                upateTable.add((DataRowImpl) updateParams);
            });
            if (upateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_prj", upateTable.getRows());
            }
        }
        if (params.existsAndNotEmpty("qc_cl_lpn")) {
            DataTable tb = params.getObject("qc_cl_lpn", DataTable.class);
            DataTable upateTable = new DataTable();
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                upateTable.add((DataRowImpl) updateParams);
            });
            if (upateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", upateTable.getRows());
            }
        }
        if (checkType == 5) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                tb.forEach(row -> {
                    DataRow updateParams = DataRowImpl.create();
                    row.asMap().forEach((k, v) -> {
                        updateParams.setObject(k, v);
                    });
                    masterDaoHelper.insertTable("qc_cl_proc", updateParams);
                });
            }
        }
        else if (checkType == 6) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                if (params.existsAndNotEmpty("update_flag")) {
                    DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                    DataTable upateTable = new DataTable();
                    tb.forEach(row -> {
                        DataRow updateParams = DataRowImpl.create();
                        row.asMap().forEach((k, v) -> {
                            updateParams.setObject(k, v);
                        });
                        upateTable.add((DataRowImpl) updateParams);
                    });
                    if (upateTable.isNotEmpty()) {
                        masterDaoHelper.updateTable("qc_cl_proc", upateTable.getRows());
                    }
                }
                else {
                    DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                    DataTable upateTable = new DataTable();
                    tb.forEach(row -> {
                        DataRow updateParams = DataRowImpl.create();
                        row.asMap().forEach((k, v) -> {
                            updateParams.setObject(k, v);
                        });
                        upateTable.add((DataRowImpl) updateParams);
                    });
                    if (upateTable.isNotEmpty()) {
                        masterDaoHelper.deleteTable("qc_cl_proc", upateTable.getRows());
                    }
                }
            }
        }
        else if (checkType == 7) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                tb.forEach(row -> {
                    String deleteSql = "delete from qc_cl_proc where org_code=:org_code and cl_code = :cl_code and spl_prj_code=:spl_prj_code";
                    if (row.existsAndNotEmpty("sub_mtrl_code")) {
                        deleteSql += " and sub_mtrl_code=:sub_mtrl_code";
                    }
                    masterDaoHelper.update(deleteSql, row.asMap());
                });
            }
        }
        else {
            throw new BusinessException(
                messageHelper.getAsFormat("common.invalid.operator.type",
                    new Object[]{params.getInt("check_type")}));
        }

        return null;
    }

    public DataTable queryProc(DataRow params) {
        String innerSql = "";
        if (params.existsAndNotEmpty("is_sub_mtrl")) {
            innerSql += " and qc_cl_prj.sub_mtrl_code = qc_cl_proc.sub_mtrl_code ";
        }
        String sql = "select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,"
            + "bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n"
            + "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n"
            + innerSql
            + "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n"
            + "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n"
            + "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code "
            + "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code "
            + "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code "
            + "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code order by qc_cl_proc.sub_seq asc";
        return this.masterDaoHelper.select(sql, params);
    }
}
