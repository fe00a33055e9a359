package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lookups and checks used when scanning a label: builds work-position info and
 * validates customer-return, inside-return and external labels against the
 * manufacturing order.
 */
@Service
public class MasLbScanCheckService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Builds the bs_mo_tpwp_mes check request for the MO and work position. The check type is
     * chosen from wp_type, and the row returned by checkHelper is passed back.
     */
    public DataRow getWpInfo(final DataRow params) {
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));

        // getInt is only called when wp_type is present. A missing or unlisted wp_type falls back
        // to check type 1.
        if (params.existsAndNotEmpty("wp_type")) {
            if (params.getInt("wp_type") == 1) {
                bsMoTpwpDataRow.setLong("check_type", 237057L);
            } else if (params.getInt("wp_type") == 2) {
                bsMoTpwpDataRow.setLong("check_type", 40449L);
            } else if (params.getInt("wp_type") == 5) {
                bsMoTpwpDataRow.setLong("check_type", 302593L);
            } else if (params.getInt("wp_type") == 7) {
                bsMoTpwpDataRow.setLong("check_type", 757249L);
            } else if (params.getInt("wp_type") == 3) {
                // wp_type 3 and 4 map to the same check type.
                bsMoTpwpDataRow.setLong("check_type", 251393L);
            } else if (params.getInt("wp_type") == 8) {
                bsMoTpwpDataRow.setLong("check_type", 1284609L);
            } else if (params.getInt("wp_type") == 6) {
                bsMoTpwpDataRow.setLong("check_type", 2301441L);
            } else if (params.getInt("wp_type") == 4) {
                bsMoTpwpDataRow.setLong("check_type", 251393L);
            } else {
                bsMoTpwpDataRow.setLong("check_type", 1L);
            }
        } else {
            bsMoTpwpDataRow.setLong("check_type", 1L);
        }

        // The request row is replaced by the row checkHelper returns.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);
        return bsMoTpwpDataRow;
    }

    /**
     * 检查客户退货
     *
     * @param moInfo  工单信息
     * @param lbCode  标签编码
     * @param mtrlCode 物料编码
     * @return 标签信息
     */
    private DataRowImpl checkCustomerReturnLb(DataRow moInfo, String lbCode, String mtrlCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        // These tables are keyed by mn_code, and here it takes the MO code.
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", mtrlCode);
        // mn_src_type is used only by the bs_mn_sn_tree/bs_mn_lpn joins. The bs_mn_mtrl queries
        // ignore it.
        dataRow.setInt("mn_src_type", 2);
        dataRow.setString("lpn", lbCode);
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        String rmaCode = null;
        // This starts as an empty string, and line 128 may set it to null. All later tests use
        // isBlank/isNotBlank, which treat both the same way.
        String extLpn = "";
        BigDecimal lbQty = null;
        DataRow bsLpnStockDataRow = null;
        if (existsMnMtrl) {
            sql = "select a.mn_inc, b.lpn, a.ext_lpn, b.is_rcv\n" +
                    " from bs_mn_sn_tree a\n" +
                    " left join bs_mn_lpn b on a.mn_inc = b.mn_inc\n" +
                    " where b.org_code =:org_code and b.mn_code =:mn_code and a.lpn =:lpn and b.mn_src_type =:mn_src_type ";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRow bsMnSnTreeDataRow = dataTable.get(0);
                // Receive types 1 and 2 reject a label whose receipt flag is 'n'. The same rule is
                // applied again at line 229 on the final bs_mn_lpn row.
                if ((moInfo.getInt("rcv_type") == 1 || moInfo.getInt("rcv_type") == 2)
                        && "n".equals(bsMnSnTreeDataRow.getString("is_rcv"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[]{bsMnSnTreeDataRow.getString("lpn")}));
                }
                if (bsMnSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    extLpn = bsMnSnTreeDataRow.getString("ext_lpn");
                    // A label that has an outer label counts as a single unit. Because extLpn is
                    // now set, the bs_mn_lpn quantity lookup below is skipped.
                    lbQty = new BigDecimal(1);
                }
            }
            if (StringUtils.isBlank(extLpn)) {
                sql = "select lpn_init_qty, bk_qty from bs_mn_lpn\n" +
                        " where org_code =:org_code and mn_code =:mn_code and lpn =:lpn order by mn_inc desc";
                DataRow bsMnLpnDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != bsMnLpnDataRow) {
                    // The label quantity is the initial quantity less bk_qty, e.g. 100 - 30 = 70.
                    // The ordering puts the highest mn_inc row first.
                    lbQty = NumberUtils.subtract(bsMnLpnDataRow.getNumeric("lpn_init_qty"), bsMnLpnDataRow.getNumeric("bk_qty"));
                }
            }
            if (StringUtils.isNotBlank(extLpn)) {
                // This swaps the lpn in dataRow for the outer label, and dataRow stays mutated.
                // The stock check and the lpn_id, RMA and bs_mn_lpn lookups below all run against
                // the outer label, not the scanned code.
                dataRow.setString("lpn", extLpn);
            }
            bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
        } else {
            sql = "select ext_lpn from bs_sn_tree where org_code =:org_code and lpn =:lpn";
            DataRow bsSnTreeDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsSnTreeDataRow) {
                extLpn = bsSnTreeDataRow.getString("ext_lpn");
                lbQty = new BigDecimal(1);
                if (bsSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    dataRow.setString("lpn", bsSnTreeDataRow.getString("ext_lpn"));
                }
                bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
                // With check type 1L the result is dereferenced here without a null test. With 0L
                // at line 136 it is tested for null.
                mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
            } else {
                bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                if (null != bsLpnStockDataRow) {
                    lbQty = bsLpnStockDataRow.getNumeric("lpn_qty");
                    mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
                } else {
                    // When neither the serial tree nor the stock lookup finds the label, this flag
                    // is forced true. That skips the material check below and error 1075, and the
                    // stock check at line 179 then decides.
                    existsMnMtrl = true;
                }
            }

            if (!existsMnMtrl) {
                dataRow.setString("mtrl_code", mtrlCode);
                sql = "select 1 from bs_mn_mtrl\n" +
                        " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
                existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
            }
            if (!existsMnMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1075",
                        new Object[]{dataRow.getString("mtrl_code"), dataRow.getString("mo_code")}));
            }

            sql = "select a.mn_inc, a.lpn, a.ext_lpn\n" +
                    " from bs_mn_sn_tree a\n" +
                    " left join bs_mn_lpn b on a.mn_inc = b.mn_inc\n" +
                    " where b.org_code =:org_code and b.mn_code =:mn_code and a.lpn =:lpn and b.mn_src_type =:mn_src_type ";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRow bsMnSnTreeDataRow = dataTable.get(0);
                if (bsMnSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    extLpn = bsMnSnTreeDataRow.getString("ext_lpn");
                    lbQty = new BigDecimal(1);
                }
            }
            if (StringUtils.isBlank(extLpn)) {
                sql = "select lpn_init_qty, bk_qty from bs_mn_lpn\n" +
                        " where org_code =:org_code and mn_code =:mn_code and lpn =:lpn order by mn_inc desc";
                DataRow bsMnLpnDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != bsMnLpnDataRow) {
                    lbQty = NumberUtils.subtract(bsMnLpnDataRow.getNumeric("lpn_init_qty"), bsMnLpnDataRow.getNumeric("bk_qty"));
                }
            }
            if (StringUtils.isNotBlank(extLpn)) {
                dataRow.setString("lpn", extLpn);
            }
            bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
            mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
        }

        if (null != bsLpnStockDataRow) {
            // The stock row's material must equal the MO product.
            if (!bsLpnStockDataRow.getString("mtrl_code").equals(moInfo.getString("prod_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0804", new Object[]{lbCode}));
            }
            // Only loc_stat 2 is accepted. The message shows the lpn and the display name of its
            // current state.
            if (bsLpnStockDataRow.getInt("loc_stat") != 2) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
                        new Object[]{messageHelper.getColumn("lpn"), bsLpnStockDataRow.getString("lpn"),
                                messageHelper.getColumn("loc_stat"),
                                columnMapHelper.getColumnValueName("loc_stat", bsLpnStockDataRow.getInt("loc_stat"))}));
            }
            dataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
            dataRow.setInt("lpnattr_type", 1);
            sql = "select lpnattr_value from bs_lpn_attr where lpn_id =:lpn_id and lpnattr_type =:lpnattr_type";
            DataRow bsLpnAttrDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsLpnAttrDataRow) {
                rmaCode = bsLpnAttrDataRow.getString("lpnattr_value");
            }
            // The RMA code comes from the label attribute of type 1. A missing or empty value is
            // rejected.
            if (StringUtils.isEmpty(rmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0802", new Object[]{lbCode}));
            }
            // mo_code was set at line 84 and was never overwritten, so this still targets the MO.
            sql = "select rma_code from bs_mo_rma where org_code =:org_code and mo_code =:mo_code";
            DataTable bsMoRmaDataTable = masterDaoHelper.select(sql, dataRow);
            // When the MO has no RMA rows, any non-empty RMA code is accepted. Otherwise it must
            // be one of them.
            if (bsMoRmaDataTable.isNotEmpty()) {
                String tempRmaCode = rmaCode;
                List<DataRow> bsMoRmaDtos = bsMoRmaDataTable.stream().filter((b) -> b.getString("rma_code").equals(tempRmaCode)).collect(Collectors.toList());
                if (bsMoRmaDtos.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0803", new Object[]{lbCode}));
                }
            }
        } else {
            // A missing stock row is rejected when the label's material is the product itself.
            if (moInfo.getString("prod_code").equals(mtrlCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886",
                        new Object[]{lbCode, columnMapHelper.getColumnValueName("mo_type", 1)}));
            }
        }

        // mtrlCode may have been replaced by the stock row's material. This final lookup therefore
        // matches on that material, and the label must still be open (lpn_out_stat = 1).
        dataRow.setString("mtrl_code", mtrlCode);
        sql = "select lpn, is_rcv from bs_mn_lpn\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and lpn =:lpn and lpn_out_stat = 1";
        if (StringUtils.isNotBlank(extLpn)) {
            dataRow.setString("lpn", extLpn);
        }
        DataRow bsMnLpn = masterDaoHelper.selectOne(sql, dataRow);
        if (null == bsMnLpn) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0805", new Object[]{lbCode, moInfo.getString("mo_code")}));
        }
        if ((moInfo.getInt("rcv_type") == 1 || moInfo.getInt("rcv_type") == 2)
                && "n".equals(bsMnLpn.getString("is_rcv"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[]{bsMnLpn.getString("lpn")}));
        }

        DataRow params = DataRowImpl.create();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("mo_code", moInfo.getString("mo_code"));
        params.setNumeric("lb_num", BigDecimal.ONE);
        params.setNumeric("lb_qty", lbQty);
        // The label quantity is checked against the MO quantities before any label row is built.
        mesMoLbService.checkLbQtyExceMoPqtys(params);

        // The three label builders set the same defaults: no work position or group, zero
        // per-position quantities and all flags 'n'.
        DataRowImpl lbInfo = new DataRowImpl();
        lbInfo.setString("org_code", moInfo.getString("org_code"));
        lbInfo.setString("mo_code", moInfo.getString("mo_code"));
        lbInfo.setString("lb_code", lbCode);
        lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        lbInfo.setNumeric("init_lb_qty", lbQty);
        lbInfo.setNumeric("lb_qty", lbQty);
        lbInfo.setString("rma_code", rmaCode);
        lbInfo.setDate("lbwp_pbdate", null);
        lbInfo.setDate("lbwp_pedate", null);
        lbInfo.setString("mo_tpwp_id", null);
        lbInfo.setString("next_mo_tpwp_id", null);
        lbInfo.setString("lb_grp", null);
        lbInfo.setInt("wp_rs", 99);
        lbInfo.setInt("ng_judge_type", 0);
        lbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
        lbInfo.setInt("et_side", 0);
        lbInfo.setInt("track_num", 0);
        lbInfo.setString("is_tf_lb", "n");
        lbInfo.setString("is_sdcl", "n");
        lbInfo.setString("is_chg_lb", "n");
        lbInfo.setString("is_split_lb", "n");
        lbInfo.setString("is_wp_cmp", "n");
        lbInfo.setString("is_cpx_pack", "n");
        lbInfo.setString("is_print", "n");
        lbInfo.setString("is_exist", "n");
        return lbInfo;
    }

    /**
     * 检查内部退货
     *
     * @param moInfo  工单信息
     * @param lbInfo  标签信息
     * @param acrossLbSource 源标签信息
     * @return 标签信息
     */
    private DataRowImpl checkInsideReturnLb(DataRow moInfo, DataRow lbInfo, List<DataRow> acrossLbSource) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", moInfo.getString("prod_code"));
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        // When the MO product is not a material of this MO, nothing is checked or recorded and
        // null is returned.
        if (existsMnMtrl) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setNumeric("lb_num", BigDecimal.ONE);
            params.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            mesMoLbService.checkLbQtyExceMoPqtys(params);

            // The old_ keys carry the label's current key and change values. The other keys carry
            // the new values, marking the label as changed into this MO by the current user.
            DataRow updateDataRow = DataRowImpl.create();
            updateDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
            updateDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            updateDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            updateDataRow.setObject("old_is_chg_lb", lbInfo.getObject("is_chg_lb"));
            updateDataRow.setObject("old_chg_mo_code", lbInfo.getObject("chg_mo_code"));
            updateDataRow.setObject("old_chglb_user", lbInfo.getObject("chglb_user"));

            updateDataRow.setString("is_chg_lb", "y");
            updateDataRow.setString("chglb_user", requestHelper.getUser().getUserCode());
            updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
            // The change time is taken from the database server clock.
            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
            // This appends to the caller's list, so the list must be mutable. The entry is added
            // before the new label row is built.
            acrossLbSource.add(updateDataRow);

            DataRowImpl newLbInfo = new DataRowImpl();
            newLbInfo.setString("org_code", moInfo.getString("org_code"));
            newLbInfo.setString("mo_code", moInfo.getString("mo_code"));
            newLbInfo.setString("lb_code", lbInfo.getString("lb_code"));
            newLbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
            // Both the current and the initial quantity are carried over from the source label.
            newLbInfo.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            newLbInfo.setNumeric("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
            newLbInfo.setDate("lbwp_pbdate", null);
            newLbInfo.setDate("lbwp_pedate", null);
            newLbInfo.setString("mo_tpwp_id", null);
            newLbInfo.setString("next_mo_tpwp_id", null);
            newLbInfo.setString("lb_grp", null);
            newLbInfo.setInt("ng_judge_type", 0);
            newLbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
            newLbInfo.setInt("et_side", 0);
            newLbInfo.setInt("track_num", 0);
            newLbInfo.setInt("wp_rs", 99);
            newLbInfo.setString("is_tf_lb", "n");
            newLbInfo.setString("is_sdcl", "n");
            newLbInfo.setString("is_chg_lb", "n");
            newLbInfo.setString("is_split_lb", "n");
            newLbInfo.setString("is_wp_cmp", "n");
            newLbInfo.setString("is_cpx_pack", "n");
            newLbInfo.setString("is_print", "n");
            newLbInfo.setString("is_exist", "n");
            return newLbInfo;
        } else {
            return null;
        }
    }

    /**
     * 检查外部标签
     *
     * @param moInfo 工单信息
     * @param lbCode 标签编码
     * @return 标签信息
     */
    private DataRowImpl checkExternalLb(DataRow moInfo, String lbCode) {
        // Null is returned when the MO has no initial label type, or when that type's lb_crt_type
        // is not 3.
        if (moInfo.existsAndNotEmpty("init_lbtype_code")) {
            String initLbTypeCode = moInfo.getString("init_lbtype_code");
            DataRow bsLbtypeDataRow = new DataRowImpl();
            bsLbtypeDataRow.setString("model_code", "bs_lbtype");
            bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
            bsLbtypeDataRow.setString("lbtype_code", initLbTypeCode);
            bsLbtypeDataRow.setLong("check_type", 1L);
            bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
            if (bsLbtypeDataRow.getInt("lb_crt_type") == 3) {
                DataRow params = DataRowImpl.create();
                params.setString("org_code", moInfo.getString("org_code"));
                params.setString("mo_code", moInfo.getString("mo_code"));
                params.setNumeric("lb_num", BigDecimal.ONE);
                // The external label gets the MO standard label quantity. That quantity is checked
                // against the MO quantities before the label is accepted.
                params.setNumeric("lb_qty", moInfo.getNumeric("lb_stdqty"));
                mesMoLbService.checkLbQtyExceMoPqtys(params);

                // The label code is checked against the outer label rule only when the MO has one.
                if (moInfo.existsAndNotEmpty("olbrule_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("aorg_code", moInfo.getString("org_code"));
                    dataRow.setString("aolbrule_code", moInfo.getString("olbrule_code"));
                    dataRow.setString("alabel_id", lbCode);
                    bsService.bsCheckOllabel(dataRow);
                }

                DataRowImpl lbDataRow = new DataRowImpl();
                lbDataRow.setString("lb_code", lbCode);
                DataTable dataTable = new DataTable();
                dataTable.add(lbDataRow);
                // params is reused, so the import check receives the org, MO, lb_num and lb_qty
                // values along with the one-label list.
                params.setObject("lb_list", dataTable);
                mesMoLbService.mesMoLbImpCheckPhase(params);
                DataRowImpl lbInfo = new DataRowImpl();
                lbInfo.setString("org_code", moInfo.getString("org_code"));
                lbInfo.setString("mo_code", moInfo.getString("mo_code"));
                lbInfo.setString("lb_code", lbCode);
                lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
                lbInfo.setNumeric("init_lb_qty", moInfo.getNumeric("lb_stdqty"));
                lbInfo.setNumeric("lb_qty", moInfo.getNumeric("lb_stdqty"));
                lbInfo.setInt("wp_rs", 99);
                lbInfo.setString("lb_grp", null);
                lbInfo.setString("mo_tpwp_id", null);
                lbInfo.setString("next_mo_tpwp_id", null);
                lbInfo.setInt("ng_judge_type", 0);
                lbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
                lbInfo.setInt("et_side", 0);
                lbInfo.setInt("track_num", 0);
                lbInfo.setString("is_tf_lb", "n");
                lbInfo.setString("is_sdcl", "n");
                lbInfo.setString("is_chg_lb", "n");
                lbInfo.setString("is_split_lb", "n");
                lbInfo.setString("is_wp_cmp", "n");
                lbInfo.setString("is_cpx_pack", "n");
                lbInfo.setString("is_print", "n");
                lbInfo.setString("is_exist", "n");
                return lbInfo;
            }
        }
        return null;
    }

}
