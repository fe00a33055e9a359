package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * MesMoSin数据模型
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsLpnStockService bsLpnStockService;


    private void checkMoBomSide(DataRow bsMoDataRow) {
        int bomSide = bsMoDataRow.getInt("bom_side");
        // Side values other than 1 and 2 skip every check here, as does an MO without wplan_code.
        boolean noOverAll = bomSide == 1 || bomSide == 2;
        if (bsMoDataRow.existsAndNotEmpty("wplan_code") && noOverAll) {
            boolean errFlag = false;
            String orgCode = bsMoDataRow.getString("org_code");
            String phaseCode = bsMoDataRow.getString("phase_code");
            String wplanCode = bsMoDataRow.getString("wplan_code");
            DataRow bsWplanDataRow = checkHelper.checkData("bs_wplan", bsMoDataRow, 1L);
            // A plan whose first_bom_side is nonzero fixes the order of sides. The MO must be the
            // opposite side: first side 1 accepts only bom_side 2, and first side 2 accepts only
            // bom_side 1. Any other combination, including a first side other than 1 or 2, ends in
            // the mes.msg.1181 error below.
            if (!bsWplanDataRow.existsAndIsEmpty("first_bom_side") && bsWplanDataRow.getInt("first_bom_side") != 0) {
                boolean resultOne = bsWplanDataRow.existsAndNotEmpty("first_bom_side") && bsWplanDataRow.getInt("first_bom_side") == 1 && bomSide == 2;
                boolean resultTwo = bsWplanDataRow.getInt("first_bom_side") == 2 && bomSide == 1;
                if (resultOne || resultTwo) {
                    return;
                } else {
                    errFlag = true;
                }
            } else {
                DataRow in = DataRowImpl.create();
                in.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
                in.setString("org_code", orgCode);
                in.setString("phase_code", phaseCode);
                in.setString("wplan_code", wplanCode);

                // Sums the remaining quantity (lpn_init_qty - bk_qty) per SMT side. It counts lots
                // issued in the last six months to MOs of the same plan and phase, and only
                // materials with mtrl_spcl 4. A side that still has open quantity is taken as
                // already running.
                String pcbSql = "select c.bom_side, sum(a.lpn_init_qty-a.bk_qty ) bk_qty from bs_mn_lpn a\n" +
                        " inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code and b.phase_code =:phase_code\n" +
                        " inner join bs_mo_smt c on b.org_code = c.org_code and b.mo_code = c.mo_code and c.bom_side in (1,2)\n" +
                        " where b.org_code =:org_code and b.wplan_code =:wplan_code and a.mn_out_date >=:mn_out_date and exists (select 1 from bs_mtrl X where x.org_code = a.org_code and a.mtrl_code = x.mtrl_code and x.mtrl_spcl = 4) group by c.bom_side";
                DataTable dataTable = masterDaoHelper.select(pcbSql, in);
                List<DataRow> dataRowList = null;
                // Stays null when the query returns nothing; the null test below treats that the
                // same as a list with no positive quantity.
                if(dataTable.isNotEmpty()) {
                    dataRowList = dataTable.stream().filter(o -> {
                        BigDecimal bkQty = o.getNumeric("bk_qty");
                        return NumberUtils.greater(bkQty, BigDecimal.ZERO);
                    }).collect(Collectors.toList());
                }

                // No side has outstanding quantity, so the side of the earliest-scheduled MO of
                // the plan decides. A new MO on that same side is rejected, and the message names
                // the other side.
                if(dataRowList == null || dataRowList.isEmpty()) {
                    String sql = "select b.mo_code, b.bom_side ,c.pbdate from bs_mo a\n" +
                            " inner join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.bom_side in (1,2)\n" +
                            " left join bs_mo_sched c on a.org_code = c.org_code and a.mo_code = c.mo_code where a.org_code =:org_code and a.wplan_code =:wplan_code and a.phase_code =:phase_code order by c.pbdate";

                    // Bound with the MO row itself, so org_code, wplan_code and phase_code come
                    // from it.
                    dataTable = masterDaoHelper.select(sql, bsMoDataRow);

                    if (dataTable.isNotEmpty()) {
                        DataRow dataRow = dataTable.get(0);
                        if (bomSide == dataRow.getInt("bom_side")) {
                            String moCode = dataRow.getString("mo_code");
                            String bomSideStr = bomSide == 1 ? columnMapHelper.getColumnValueName("bom_side", 2) : columnMapHelper.getColumnValueName("bom_side", 1);
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1089", (Object) moCode, bomSideStr));
                        }
                    }
                } else {
                    // Some side still has positive outstanding quantity, and a new MO on that same
                    // side is rejected. For example, 30 left on side 1 blocks bom_side 1 but
                    // allows bom_side 2.
                    long count = dataRowList.stream().filter(o -> {
                        return bomSide == o.getInt("bom_side");
                    }).count();
                    if(count > 0) {
                        // Opposite side for the message: 2 gives 1, and 1 gives 2.
                        int passBomSide = 0;
                        if(bomSide == 2) {
                            passBomSide = 1;
                        } else {
                            passBomSide = 2;
                        }

                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1181", bsMoDataRow.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", bomSide), columnMapHelper.getColumnValueName("bom_side", passBomSide)));
                    }
                }
            }

            if (errFlag) {
                int passBomSide = 0;
                if(bomSide == 2) {
                    passBomSide = 1;
                } else {
                    passBomSide = 2;
                }

                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1181", bsMoDataRow.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", bomSide), columnMapHelper.getColumnValueName("bom_side", passBomSide)));
            }

        }
    }

    /**
     * Sum of t_qty over all progress rows of the MO; zero when there are none or the sum is empty.
     */
    private BigDecimal queryTotalTqty(DataRow bsMoDataRow) {
        String sql = "select sum(t_qty) as t_qty from bs_mo_prog\n" + " where org_code =:org_code and mo_code =:mo_code";

        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        if (null != dataRow && dataRow.existsAndNotEmpty("t_qty")) {
            return dataRow.getNumeric("t_qty");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Sum of sin_lb_qty over store-ins of the MO with sin_stat above 1; zero when nothing matches.
     */
    private BigDecimal getStoreQty(DataRow bsMoDataRow) {
        String sql = "select sum(mes_mo_sin.sin_lb_qty) sin_lb_qty from mes_mo_sin\n" + " where mes_mo_sin.org_code =:org_code and mes_mo_sin.mo_code =:mo_code and mes_mo_sin.sin_stat > 1 ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);

        BigDecimal storeQty = BigDecimal.ZERO;
        if (null != dataRow && dataRow.existsAndNotEmpty("sin_lb_qty")) {
            storeQty = dataRow.getNumeric("sin_lb_qty");
        }
        return storeQty;
    }


    @ResponseBody
    @RequestMapping(value = "/checkPalletCode", method = RequestMethod.POST)
    public DataRow checkPalletCode(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pallet_code"}, 3L);
        // A pallet code flagged with find "n" is rejected before any lookup.
        if(params.existsAndNotEmpty("pallet_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1044", messageHelper.getColumn("pallet_code"), params.getString("pallet_code")));
        }

        String orgCode = params.getString("org_code");
        String palletCode = params.getString("pallet_code");
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        DataRow temp = DataRowImpl.create();
        temp.setString("org_code", orgCode);
        temp.setString("lpn", palletCode);
        // The pallet must be registered in bs_lpn_reg, and its row drives the WMS checks further
        // down.
        DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 2561L);

        if (params.existsAndNotEmpty("select_data")) {
            DataTable selectData = params.getObject("select_data", DataTable.class);
            // 检查1
            Set<String> extLbCodeList = selectData.stream().map(mesMoSinLb -> (String) mesMoSinLb.getString("ext_lb_code")).collect(Collectors.toSet());
            // The pallet may not be one of the outer labels already listed in select_data.
            if(extLbCodeList.size() > 0 && extLbCodeList.contains(palletCode)){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1144",palletCode));
            }

            // 检查2（外标输入，检查序列码或者托盘码的数据是否存在该外标中）
            List<DataRowImpl> checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndIsEmpty("ext_lb_code") && mesMoSinLb.existsAndIsEmpty("extlbtype_code")).collect(Collectors.toList());
            if (checkList.size() > 0) {
                temp = DataRowImpl.create();
                temp.setString("ext_lpn", palletCode);
                temp.setString("org_code", orgCode);
                bsLpnCommonService.checkScanExtLpn(temp);

                temp = DataRowImpl.create();
                temp.setString("ext_lpn", palletCode);
                temp.setString("seq_lpn", checkList.get(0).getString("lb_code"));
                temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
            }

            // 校验输入的外标类型是否有托盘在外标类型中
            checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("ext_lb_code") && mesMoSinLb.existsAndNotEmpty("extlbtype_code")).collect(Collectors.toList());
            if (checkList.size() > 0) {
                // One check runs per outer label type, using the first row of each group.
                // checkScanExtLpn is repeated per group with the same pallet.
                Map<String, List<DataRowImpl>> sinLbGrp = checkList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("extlbtype_code")));

                for(List<DataRowImpl> list : sinLbGrp.values()) {
                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("org_code", orgCode);
                    bsLpnCommonService.checkScanExtLpn(temp);

                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("seq_lpn", list.get(0).getString("ext_lb_code"));
                    temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                    bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                }
            }

            // 校验跟录入的外标一样是否有托盘在外标里面
            checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("ext_lb_code") && mesMoSinLb.existsAndIsEmpty("extlbtype_code")).collect(Collectors.toList());
            if (checkList.size() > 0) {
                // Grouped by outer label, so each distinct label is checked once through its first
                // row.
                Map<String, List<DataRowImpl>> sinLbGrp = checkList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));

                for(List<DataRowImpl> list : sinLbGrp.values()) {
                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("org_code", orgCode);
                    bsLpnCommonService.checkScanExtLpn(temp);

                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                    // extlb_lpn_type decides which code is related to the pallet: 1 uses the outer
                    // label itself and 2 uses the row's lb_code. Any other value runs only the
                    // scan check. checkExtlbAutoGen returns 2 when extlb_code_rule is 3 and 1
                    // otherwise.
                    if(list.get(0).getInt("extlb_lpn_type") == 1) {
                        temp.setString("seq_lpn", list.get(0).getString("ext_lb_code"));
                        bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                    } else if(list.get(0).getInt("extlb_lpn_type") == 2) {
                        temp.setString("seq_lpn", list.get(0).getString("lb_code"));
                        bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                    }
                }
            }
        }

        temp = DataRowImpl.create();
        temp.setString("org_code", orgCode);
        temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        // The MO's product must exist, and its mg_type selects the message when the pallet already
        // holds stock.
        DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

        // The stock and receipt checks run only for a pallet already in use, and only with WMS
        // enabled. In every other case the method returns after the product check.
        if ("y".equals(bsLpnRegDataRow.getString("is_lpn_used")) && grantHelper.enableWms()) {
            String sql = "select node_path from bs_lpn_tree where lpn =:lpn";
            DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);
            if (null != bsLpnTreeDataRow) {
                // Any store-in with a status other than 1 that lists this pallet blocks it, and
                // the first sin_code found is named in the message.
                sql = "select distinct mes_mo_sin_lb.sin_code\n"
                        + " from mes_mo_sin\n"
                        + " left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code\n"
                        + " where mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.pallet_code =:pallet_code";
                DataTable dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    // 托盘正在MES缴库，不能继续录入
                    String sinCode = dataTable.get(0).getString("sin_code");
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897", messageHelper.getColumn("pallet_code"), sinCode));
                }

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsLpnRegDataRow.getString("org_code"));
                dataRow.setString("lpn", bsLpnRegDataRow.getString("lpn"));
                // Prefix match on the tree path, so the pallet and every LPN nested below it are
                // searched for stock.
                dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");
                sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
                        + " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
                        + " where  b.node_path like :node_path group by a.lpn_id, a.lpn_type";
                dataRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != dataRow) {
                    DataRow bsLpnStockDataRow = DataRowImpl.create();
                    bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
                    bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
                    bsLpnStockDataRow.setLong("check_type", 1025L);
                    bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

                    // Stock was found. The message depends on mg_type: 2 adds the material code, 3
                    // adds the material code and the lot number, and 1 names the stock LPN. Other
                    // mg_type values pass without error.
                    if (bsMtrlDataRow.getInt("mg_type") == 2) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("mtrl_code")));
                    } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("mtrl_code"), bsLpnStockDataRow.getString("lotno")));
                    } else if (bsMtrlDataRow.getInt("mg_type") == 1) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("lpn")));
                    }
                } else {
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("ext_lpn", palletCode);
                    // No stock lies under the pallet, but it is still blocked while it is listed
                    // on a WMS receipt with ro_stat 1.
                    sql = "select distinct wms_ro_hd.ro_code from wms_ro_hd\n"
                            + " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
                            + " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        String roCode = dataTable.get(0).getString("ro_code");
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", palletCode, roCode));
                    }
                }
            }
        }
        // Returns the request params themselves; nothing is added to them.
        return params;
    }


    /**
     * 1.入参&数据校验
     * 2.生成外标绑定数据
     * 3.检查&生成批号
     * 4.返回数据
     *
     */
    @ResponseBody
    @RequestMapping(value = "/checkExtlbAutoGen", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow checkExtlbAutoGen(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();

        // 参数校验
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "bind_qty"}, 3L);
        String orgCode = params.getString("org_code");
        params.getString("mo_code");

        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        String phaseCode = bsMoDataRow.getString("phase_code");

        // 查询产品包装规则参数
        String mesp0081 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0081", false);
        // A blank value fails with mes.msg.0219, naming the phase and the parameter; mesp0082
        // below follows the same rule.
        if(StringUtils.isBlank(mesp0081)) {
            throw new BusinessException((String)messageHelper.getAsFormat("mes.msg.0219", new Object[]{phaseCode, messageHelper.get("phase_prm_name_key.mesp0081")}));
        }

        // 查询外标模板参数
        String mesp0082 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0082", false);
        if(StringUtils.isBlank(mesp0082)) {
            throw new BusinessException((String)messageHelper.getAsFormat("mes.msg.0219", new Object[]{phaseCode, messageHelper.get("phase_prm_name_key.mesp0082")}));
        }

        // 外标绑定数量总包装数判断
        int mesp0083 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0083", false);
        // With mesp0083 set to 1, bind_qty may not exceed the product pack_qty, and an equal value
        // passes. For example, pack_qty 100 accepts bind_qty 100 and rejects 120.
        if(mesp0083 == 1) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
            DataRow bsProdDataRow = checkHelper.checkData("vi_bs_prod", dataRow, 1L);
            BigDecimal packQty = bsProdDataRow.getNumeric("pack_qty");
            BigDecimal lbQty = params.getNumeric("bind_qty");
            if(NumberUtils.less(packQty, lbQty)) {
                throw new BusinessException((String)messageHelper.getAsFormat("mes.msg.0218", new Object[]{lbQty, packQty}));
            }
        }

        // 生成外箱码
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("lbrule_code", mesp0081);
        // anum 1 asks for a single code, so only the first element is used.
        dataRow.setInt("anum", 1);
        dataRow.setString("amo_code", bsMoDataRow.getString("mo_code"));
        dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        dataRow.setString("asystem", "mes");
        List<String> codeList = bsService.bsCrtLbCode(dataRow);
        String code = codeList.get(0);

        DataRow bsLpnRegDto = DataRowImpl.create();
        bsLpnRegDto.setString("org_code", params.getString("org_code"));
        bsLpnRegDto.setString("lpn", code);
        // lpn_type is 2 for rule 3 and 1 otherwise. It is returned as extlb_lpn_type and later
        // picks the code that checkPalletCode relates to the pallet.
        if(params.existsAndNotEmpty("extlb_code_rule") && params.getInt("extlb_code_rule") == 3) {
            bsLpnRegDto.setInt("lpn_type", 2);
        } else {
            bsLpnRegDto.setInt("lpn_type", 1);
        }

        bsLpnRegDto.setInt("lpn_crs_type", 1);
        bsLpnRegDto.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        bsLpnRegDto.setString("sup_code", bsMoDataRow.getString("sup_code"));
        bsLpnRegDto.setString("cust_code", bsMoDataRow.getString("cust_code"));
        bsLpnRegDto.setNumeric("mtrl_qtys", params.getNumeric("bind_qty"));
        // pack_qty comes from the MO row here, not from the vi_bs_prod row read above.
        bsLpnRegDto.setNumeric("pack_qty", bsMoDataRow.getNumeric("pack_qty"));
        bsLpnRegDto.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
        // The new outer label starts unprinted, unused and not nested, with print count 0.
        bsLpnRegDto.setString("is_print", "n");
        bsLpnRegDto.setInt("print_cn", 0);
        bsLpnRegDto.setString("is_lpn_used", "n");
        bsLpnRegDto.setString("is_rma", "n");
        bsLpnRegDto.setInt("lpn_use_type", 0);
        bsLpnRegDto.setInt("lpn_nest_type", 0);
        bsLpnRegDto.setInt("lpn_loc_stat", 1);
        bsLpnRegDto.setInt("reg_src_type", 2);
        masterDaoHelper.insertTable("bs_lpn_reg", bsLpnRegDto);

        // The result carries the new label, its LPN type and the template code, plus prod_lotno
        // when a lot number is generated.
        result.setString("ext_lb_code", code);
        result.setInt("extlb_lpn_type", bsLpnRegDto.getInt("lpn_type"));
        result.setString("label_temp_code", mesp0082);

        // 生成产品批号
        if(params.existsAndNotEmpty("lbrule_code")) {
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("lbrule_code", params.getString("lbrule_code"));
            dataRow.setInt("anum", 1);
            dataRow.setString("amo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("asystem", "mes");
            codeList = bsService.bsCrtLbCode(dataRow);
            result.setString("prod_lotno", codeList.get(0));
        }

        return result;
    }

}
