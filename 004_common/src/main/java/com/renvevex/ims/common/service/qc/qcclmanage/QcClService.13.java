package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchC0Service;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd105eService;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd1916Service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private QcSplSchMilStd105eService qcSplSchMilStd105eService;

    @Autowired
    private QcSplSchC0Service qcSplSchC0Service;

    @Autowired
    private QcSplSchMilStd1916Service qcSplSchMilStd1916Service;

    @Autowired
    private ColumnMapHelper columnMapHelper;


    /**
     * Validates the qc_cl_prj rows of a header row and fills spl_ac, spl_re, spl_sqty, qc_kvalue
     * and qc_fvalue on them in place. It also defaults init_lqty on qc_cl_lpn rows. Any rule
     * violation throws BusinessException.
     */
    private void checkQcClSubTable(DataRow dataRow, Integer lauType) {

        if (dataRow.existsAndNotEmpty("qc_cl_prj")) {

            DataTable qcClPrjTable = dataRow.getObject("qc_cl_prj", DataTable.class);

            String sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a"
                + " inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code "
                + " where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";

            DataRow params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));

            DataTable mtrlTable = masterDaoHelper.select(sql, params);

            // Coverage is checked only when the first project row carries a sub material (current
            // or old) and cl_stat is not 0.
            boolean canSubMtrlCode = qcClPrjTable.isNotEmpty() && qcClPrjTable.size() > 0 &&
                (qcClPrjTable.get(0).existsAndNotEmpty("sub_mtrl_code") || qcClPrjTable.get(0).existsAndNotEmpty("old_sub_mtrl_code")) &&  DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0;

            if (canSubMtrlCode) {
                // Rows marked for delete are dropped from the grouped lists but stay in
                // qcClPrjTable. A sub material whose only rows are being deleted therefore counts
                // as uncovered.
                Map<String, List<DataRowImpl>> prjMap = qcClPrjTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));

                Iterator<Map.Entry<String, List<DataRowImpl>>> entryIterator = prjMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Iterator<DataRowImpl> row2 = entryIterator.next().getValue().iterator();
                    while (row2.hasNext()) {
                        DataRow prjRow = row2.next();
                        if (prjRow.existsAndNotEmpty("_update_type_") && Objects.equals(prjRow.getString("_update_type_"), "delete")) {
                            row2.remove();
                        }
                    }
                }
                String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);

                // Unless bsp090 includes this lauType, every component of the complex material
                // needs at least one remaining project row.
                if(!BsUtils.includeElement(needPrjPrm, lauType)){
                    mtrlTable.forEach(d -> {
                        String mtrlKey = "prod_code";
                        // When the header material matched complex_mtrl_code, the component to
                        // check is mtrl_code. When it matched complex_prod_code, the component is
                        // prod_code.
                        if(Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))){
                            mtrlKey = "mtrl_code";
                        }
                        if (prjMap.get(d.getString(mtrlKey)) == null || prjMap.get(d.getString(mtrlKey)).size() <= 0) {
                            // Inspection types not listed below keep the us_iqc label.
                            String columnMsg = messageHelper.getColumn("us_iqc");
                            if (lauType.intValue() == 1) {
                                columnMsg = messageHelper.getColumn("us_iqc");
                            } else if (lauType.intValue() == 2) {
                                columnMsg = messageHelper.getColumn("us_ov");
                            } else if (lauType.intValue() == 3) {
                                columnMsg = messageHelper.getColumn("us_is");
                            } else if (lauType.intValue() == 8) {
                                columnMsg = messageHelper.getColumn("us_oqc");
                            } else if (lauType.intValue() == 7) {
                                columnMsg = messageHelper.getColumn("us_fqc");
                            } else if (lauType.intValue() == 4) {
                                columnMsg = messageHelper.getColumn("us_fq");
                            } else if (lauType.intValue() == 11)
                                columnMsg = messageHelper.getColumn("us_out");
                            else if (lauType.intValue() == 10)
                                columnMsg = messageHelper.getColumn("us_rtqc");
                            else if (lauType.intValue() == 12)
                                columnMsg = messageHelper.getColumn("us_qctp");
                            else if (lauType.intValue() == 13)
                                columnMsg = messageHelper.getColumn("us_pqc");
                            // Types 7, 8, 4 and 13 report through qc.msg.0678, all others through
                            // qc.msg.0168.
                            if (Arrays.asList(7, 8, 4, 13).contains(lauType)) {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678",
                                    DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168",
                                    DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                            }
                        }
                    });
                }
            }
            if (qcClPrjTable.isNotEmpty()) {

                boolean isE = false;
                boolean is1916 = false;

                DataRowImpl old105Row = null, old1916Row = null;
                // Non-deleted rows may not mix 105e types (1, 2, 3) with 1916 types (5, 6). The
                // last row seen of each kind is named in the message, and the check fails as soon
                // as both kinds have appeared.
                for (DataRowImpl row2 : qcClPrjTable.getRows()) {
                    if (row2.existsAndNotEmpty("_update_type_") && Objects.equals(row2.getString("_update_type_"), "delete")) {
                    } else {
                        if (Arrays.asList(1, 2, 3).contains(DataRowUtils.getIntOrOld(row2, "spl_sch_type"))) {
                            isE = true;
                            old105Row = row2;
                        }
                        if (6 == DataRowUtils.getIntOrOld(row2, "spl_sch_type") || 5 == DataRowUtils.getIntOrOld(row2, "spl_sch_type")) {
                            is1916 = true;
                            old1916Row = row2;
                        }
                        if (isE && is1916) {
                            String message = messageHelper.getAsFormat("qc.msg.0011",
                                DataRowUtils.getStringOrOld(old105Row, "spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old105Row, "spl_sch_type")),
                                DataRowUtils.getStringOrOld(old1916Row, "spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old1916Row, "spl_sch_type")));
                            throw new BusinessException(message);
                        }
                    }
                }

            }
            // Deleted rows also remove their qc_cl_proc records, narrowed to the sub material when
            // one is set. They still pass through the calculations below.
            qcClPrjTable.forEach(d -> {

                if (d.existsAndNotEmpty("_update_type_") && Objects.equals(d.getString("_update_type_"), "delete")) {
                    String sql2 = "delete from qc_cl_proc where org_code=:org_code and cl_code = :cl_code and spl_prj_code=:spl_prj_code";

                    DataRow params2 = DataRowImpl.create();
                    params2.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params2.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
                    params2.setString("spl_prj_code", DataRowUtils.getStringOrOld(d, "spl_prj_code"));

                    if(d.existsAndNotEmpty("sub_mtrl_code")) {
                        params2.setString("sub_mtrl_code", DataRowUtils.getStringOrOld(d, "sub_mtrl_code"));
                        sql2 = sql2 + " and sub_mtrl_code=:sub_mtrl_code";
                    }

                    masterDaoHelper.update(sql2, params2);
                }


                /*
                 * 检验要素值域检验
                 */
                if (2 == DataRowUtils.getIntOrOld(d, "val_src_type") &&  d.existsAndNotEmpty("spl_std")) {
                    DataRowImpl comParam = new DataRowImpl();
                    comParam.setString("astdvalue", d.getString("spl_std"));
                    comParam.setInt("acompvalue", 0);
                    bsService.valueWithInStdRange(comParam);
                }

                DataRow acre = this.getAcre(dataRow, d, lauType);

                if (acre.existsAndNotEmpty("ac_re")) {
                    // ac_re holds space-separated numbers: the first is the accept count and the
                    // last is the reject count, so "0 1" gives spl_ac 0 and spl_re 1. Non-numeric
                    // tokens throw NumberFormatException.
                    String[] acreArray = acre.getString("ac_re").split(" ");

                    d.setInt("spl_ac", Integer.parseInt(acreArray[0]));
                    d.setInt("spl_re", Integer.parseInt(acreArray[acreArray.length - 1]));
                }

                BigDecimal sdMqty = DataRowUtils.getNumericOrOld(dataRow, "sd_mqty");
                long splQty = acre.getLong("spl_qty");
                // A sample at least as large as a lot of 2 or more is cut to the lot. For example,
                // spl_qty 50 with sd_mqty 20 becomes 20.
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(splQty), sdMqty) && NumberUtils.greaterEqual(sdMqty, new BigDecimal(2))) {
                    splQty = sdMqty.longValue();
                }
                // Type 0 never writes spl_sqty here, so its entered value is kept and only capped
                // by the next step.
                if (DataRowUtils.getIntOrOld(d, "spl_sch_type") != 0 && splQty > 0) {
                    d.setNumeric("spl_sqty", BigDecimal.valueOf(splQty));
                }
                // Whatever spl_sqty ends up as, it never exceeds the lot quantity.
                if (NumberUtils.greaterEqual(DataRowUtils.getNumericOrOld(d, "spl_sqty"), sdMqty)) {
                    d.setNumeric("spl_sqty", sdMqty);
                }

                // 无抽样方法措施处理
                if (DataRowUtils.getIntOrOld(d, "spl_sch_type") == 0 && d.existsAndNotEmpty("spl_re") && NumberUtils.greater(new BigDecimal(d.getInt("spl_re")), sdMqty)) {
                    d.setInt("spl_ac", 0);
                    d.setInt("spl_re", 1);
                }
                if (acre.existsAndNotEmpty("spl_value")) {
                    int splLev = DataRowUtils.getIntOrOld(d, "spl_lev");

                    // Level 31 fills only the k value and level 32 only the f value. Level 33
                    // expects "k f", for example "1.5 0.8". Other levels leave both fields
                    // unchanged.
                    if (splLev == 31) {
                        d.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value")));
                        d.setNumeric("qc_fvalue", BigDecimal.ZERO);
                    } else if (splLev == 32) {
                        d.setNumeric("qc_kvalue", BigDecimal.ZERO);
                        d.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value")));
                    } else if (splLev == 33) {
                        d.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value").split(" ")[0]));
                        d.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value").split(" ")[1]));
                    }
                }

            });

        }

        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {

            DataTable qcClLpnTable = dataRow.getObject("qc_cl_lpn", DataTable.class);

            qcClLpnTable.forEach(d -> {
                // Only a present zero is replaced; an empty init_lqty is left as is.
                if (d.existsAndNotEmpty("init_lqty") && NumberUtils.equal(d.getNumeric("init_lqty"), BigDecimal.ZERO)) {
                    d.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                }
            });


        }

    }

    /**
     * Returns spl_qty and usually ac_re for one project row, plus spl_value when the scheme
     * supplies it.
     */
    private DataRow getAcre(DataRow parentRow, DataRow dataRow, Integer lauType) {
        DataRow result = DataRowImpl.create();

        int splSchType = DataRowUtils.getIntOrOld(dataRow, "spl_sch_type");

        BigDecimal sdMqty = DataRowUtils.getNumericOrOld(parentRow, "sd_mqty");

        // Lots below 2, including 1, always sample 1 piece with accept 0 and reject 1, whatever
        // the scheme.
        if (NumberUtils.equal(sdMqty, BigDecimal.ONE)) {
            result.setLong("spl_qty", 1);
            result.setString("ac_re", "0 1");
            return result;
        }

        if (NumberUtils.less(sdMqty, new BigDecimal(2))) {
            result.setLong("spl_qty", 1);
            result.setString("ac_re", "0 1");
            return result;
        }
        // Type 7 inspects the whole lot and returns no ac_re, so the caller keeps the row's spl_ac
        // and spl_re.
        if (splSchType == 7) {
            result.setLong("spl_qty", NumberUtils.less(sdMqty, BigDecimal.ONE) ? 1 : sdMqty.longValue());
            return result;
        }

        // Type 0 uses the fixed sample quantity set for the sub material, or the header material
        // when there is none. A missing or non-positive value gives 1, and any value is capped at
        // the lot. longValue drops fractions, so 2.7 becomes 2.
        if (splSchType == 0) {
            String sql = "select fix_spl_sqty from qc_mtrl_prj where org_code =:org_code and spl_prj_code=:spl_prj_code and mtrl_code=:mtrl_code";

            DataRow params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
            params.setString("spl_prj_code", DataRowUtils.getStringOrOld(dataRow, "spl_prj_code"));
            if (dataRow.existsAndNotEmpty("sub_mtrl_code")) {
                params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "sub_mtrl_code"));
            } else {
                params.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
            }
            DataRow drow = masterDaoHelper.selectOne(sql, params);
            if (null != drow) {
                BigDecimal fixSplSqty = BigDecimal.ONE;
                if (NumberUtils.greater(drow.getNumeric("fix_spl_sqty"), BigDecimal.ZERO)) {
                    fixSplSqty = drow.getNumeric("fix_spl_sqty");
                    if (NumberUtils.greater(fixSplSqty, sdMqty)) {
                        fixSplSqty = sdMqty;
                    }
                }
                result.setLong("spl_qty", fixSplSqty.longValue());
            } else {
                result.setLong("spl_qty", 1);
            }
            return result;
        }
        DataRow params = DataRowImpl.create();
        params.setInt("spl_sch_type", splSchType);

        params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
        params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
        params.setInt("spl_lev", DataRowUtils.getIntOrOld(dataRow, "spl_lev"));
        // The 105e level is used by default. Types 5 and 6 use the 1916 level instead.
        int qcLev = DataRowUtils.getIntOrOld(parentRow, "qc_lev105e");
        if (splSchType == 6 || splSchType == 5) {
            qcLev = DataRowUtils.getIntOrOld(parentRow, "qc_lev1916");
        }
        params.setInt("qc_lev", qcLev);
        params.setNumeric("sd_mqty", sdMqty);
        params.setInt("aql", DataRowUtils.getIntOrOld(dataRow, "aql"));

        DataRow acre = null;
        // Types 1 to 3 go to the 105e table, 5 and 6 to the 1916 table, and 4 to the C0 table.
        if (Arrays.asList(1, 2, 3).contains(splSchType)) {
            acre = qcSplSchMilStd105eService.getSchResult(params);
        } else if (Arrays.asList(5, 6).contains(splSchType)) {
            acre = qcSplSchMilStd1916Service.getSchResult(params);
        } else if (Arrays.asList(4).contains(splSchType)) {
            acre = qcSplSchC0Service.getSchResult(params);
        }

        if (acre.getString("spl_qty") != null) {
            // "*" or a sample at least as large as the lot means full inspection, so the sample
            // becomes the lot quantity.
            if (Objects.equals("*", acre.getString("spl_qty")) || NumberUtils.greaterEqual(BigDecimal.valueOf(Long.parseLong(acre.getString("spl_qty"))), sdMqty)) {
                /*
                 *  全检
                 */
                result.setLong("spl_qty", sdMqty.longValue());
            } else {
                result.setLong("spl_qty", Long.parseLong(acre.getString("spl_qty")));
            }
        }
        // ac_re is passed through unchanged, including null.
        result.setString("ac_re", acre.getString("ac_re"));

        if (acre.existsAndNotEmpty("spl_value")) {
            result.setString("spl_value", acre.getString("spl_value"));
        }

        return result;
    }

}
