package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasQcReturnService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;

	/**
     * 填充条码热处理批号批次
     *
     * @param addLb 新增序列（拆解后的序列）
     * @param mesMoLbMasdts mes_mo_lb_mas
     * @param lb 原序列，可为空
     */
    private void setLbMasHeats(DataRow mesMoLb, DataTable listTable, DataRow addLb, DataTable mesMoLbMasdts, DataRow lb) {
        // Heat data is inherited only through src_lb_code. A sequence without a source keeps its
        // current heat_code and heat_lotno.
        if (mesMoLb.existsAndNotEmpty("src_lb_code")) {
            String srcLbCode = mesMoLb.getString("src_lb_code");
            // Only the first row whose lb_code matches the source is used. If the source is not in
            // listTable, nothing is copied.
            List<DataRowImpl> list = (List) listTable.stream().filter(b -> srcLbCode.equals(b.getString("lb_code"))).collect(Collectors.toList());
            if (!list.isEmpty()) {
                DataRowImpl dataRow = list.get(0);

                DataRow t = new DataRowImpl();
                // When mes_mo_lb_mas rows were passed in, they are the only lookup. The database
                // is not queried, even when none of them match.
                if(mesMoLbMasdts.isNotEmpty()) {
                    List<DataRowImpl> list1 = (List) mesMoLbMasdts.stream().filter(b -> b.getString("lb_code").equals(srcLbCode)).collect(Collectors.toList());
                    if(!list1.isEmpty()) {
                        t.addAll(list1.get(0));
                    }
                }else {
                    t.setObject("lb_code", dataRow.getObject("lb_code"));
                    t.setObject("org_code", DataRowUtils.getStringOrOld(addLb, "org_code"));
                    t.setObject("mo_code", DataRowUtils.getStringOrOld(addLb, "mo_code"));
                    // The source sequence is looked up under the org_code and mo_code of addLb,
                    // falling back to its old values.
                    String sql1 = "select heat_code, heat_lotno from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
                    DataRow lb1 = masterDaoHelper.selectOne(sql1, t);

                    if (null != lb1) {
                        t.addAll(lb1);
                    }
                }

                // Empty values never overwrite addLb. The old_* fields are filled only when the
                // original sequence lb is given.
                if (t.existsAndNotEmpty("heat_code")) {
                    addLb.setObject("heat_code", t.getObject("heat_code"));
                    if (null != lb) {
                        addLb.setObject("old_heat_code", lb.getObject("heat_code"));
                    }
                }
                if (t.existsAndNotEmpty("heat_lotno")) {
                    addLb.setObject("heat_lotno", t.getObject("heat_lotno"));
                    if (null != lb) {
                        addLb.setObject("old_heat_lotno", lb.getObject("heat_lotno"));
                    }
                }
            }
        }
    }

    private void moInStore(DataRow params) {

        // 参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataTable listTable = (DataTable) params.getObject("sdcl_dts", DataTable.class);
        String isCmp = "n";
        // Only the first row with lbcl_rs equal to 1 decides completion. The loop breaks after it,
        // whatever the result.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);

            if (1 != lbCur.getInt("lbcl_rs")) {
                continue;
            }

            lbCur.setString("mo_code", params.getString("mo_code"));
            lbCur.setString("org_code", params.getString("org_code"));
            /**
             * 取合并后的序列（未合并则取本序列），判断是否已完工
             */
            String sql = "select * from mes_mo_lb where lb_code in ( select (case when new_lb_code is null then \n"
                    + "lb_code else new_lb_code end) lb_code from \n"
                    + "mes_mo_lb where lb_code=:lb_code and mo_code=:mo_code and org_code=:org_code ) \n"
                    + " and mo_code =:mo_code and org_code =:org_code \n";
            // For a merged sequence, completion is read from the row of the new sequence.
            DataRow lbData = masterDaoHelper.selectOne(sql, lbCur);

            if (null != lbData && "y".equals(lbData.getString("is_wp_cmp"))) {
                isCmp = "y";
            }

            break;
        }

        // Returns quietly if no row has lbcl_rs equal to 1 or the work is not yet completed.
        if("n".equals(isCmp)) {
            return;
        }

        /**
         * 是否启用了生产自动入库
         */
        String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n"
                + "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
        DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);

        if (null == tpInfo) {
            return;
        }

        if (!"y".equals(tpInfo.getString("auto_in"))) {
            return;
        }

        /**
         * 必须启用本业务仓，且校验启用该自动入库检验类型是否正常
         */
        if ("y".equals(tpInfo.getString("auto_in"))) {
            String storeCode = tpInfo.getString("autoin_store_code");
            // mo_info must be present in params, because its phase_code drives the mesp0102
            // lookup.
            DataRow moRow = (DataRow) params.getObject("mo_info", DataRow.class);
            String mespValue = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"),
                    "mesp0102", false);

            // phase_code is stored in params before validation so that the public moInStore
            // receives it.
            params.setString("phase_code", moRow.getString("phase_code"));
            // An unset mesp0102 for the phase stops the whole operation with mas.msg.0183.
            if ("".equals(mespValue)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mas.msg.0183", new Object[]{moRow.getString("phase_code"),
                                messageHelper.get("phase_prm_name_key.mesp0102")}));
            }
            // 校验自动入库仓库
            DataRow storeParams = new DataRowImpl();
            storeParams.setString("model_code", "bs_store");
            storeParams.setLong("check_type", 69641L);
            storeParams.setString("store_code", storeCode);
            storeParams.setString("org_code", params.getString("org_code"));
            checkHelper.checkData(storeParams);
        }
        // Every row with lbcl_rs equal to 1 is stored in, not just the one checked above.
        DataTable lbList = new DataTable();
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            if (1 == lbCur.getInt("lbcl_rs")) {
                lbList.add((DataRowImpl) lbCur);
            }
        }

        params.setObject("cur_lbs", lbList);
        masReportWorkPublicFunService.moInStore(params);
    }
}
