package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/** 添加acclb数据 */
	private void addAcclbData(DataRow mesWpContext) {
		DataRow lbDataRow = mesWpContext.getObject("lb_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataTable accLbDataRows = mesWpContext.getObject("acc_lbs", DataTable.class);
		// seq numbers the lbwp rows 1, 2, 3 in acc_lbs order, and restarts for each call.
		long seq = 0;

		List<DataRow> mesMoLbwpAcclbAddList = new ArrayList<>();
		List<DataRow> mesMoLbAcclbAddList = new ArrayList<>();
		List<DataRow> mesMoLbAcclbUpdateList = new ArrayList<>();
		List<String> accLbCodes = accLbDataRows.stream().map(accLb -> accLb.getString("acclb_code"))
				.collect(Collectors.toList());

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));
		dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
		dataRow.setString("lb_code", lbDataRow.getString("lb_code"));
		dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		dataRow.setObject("acclb_code", accLbCodes);
		String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb\n"
				+ " where org_code =:org_code and mo_code =:mo_code and acclb_code in (:acclb_code)";

		// When the phase parameter is 1, matches are limited to rows for the current mo_tpwp_id or
		// with none; otherwise rows of any mo_tpwp_id count.
		int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0125", false);
		if (mesp0125 == 1) {
			sql += " and (mo_tpwp_id =:mo_tpwp_id or mo_tpwp_id is null)";
		}

		DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        List<String> updateAcclbCodeList=new ArrayList<>();
		for (DataRow accLb : accLbDataRows.getRows()) {
			seq++;
			// Rows already taken for update earlier in this loop are filtered out, so a repeated
			// acclb_code in acc_lbs cannot claim the same stored row twice. The repeat gets a
			// fresh id and an insert instead.
			List<DataRow> existList = dataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.getString("acclb_code")
					.equals(accLb.getString("acclb_code")) && !updateAcclbCodeList.contains(accLb.getString("acclb_code"))).collect(Collectors.toList());
			if (existList.size() == 0) {
				accLb.setString("mo_acclb_id", uuidHelper.next());
			} else { /* 查询到已存在mo_code和acclb_code */
				/* 查询mo_code和acclb_code存在lb_code不为空且等于当前lb_code的记录,如果存在报异常提示_1104 */
				List<DataRow> temp = existList.stream()
						.filter(mesMoAcclb -> mesMoAcclb.existsAndNotEmpty("lb_code")
								&& mesMoAcclb.getString("lb_code").equals(lbDataRow.getString("lb_code")))
						.collect(Collectors.toList());
				// Throws when this acclb_code is already bound to the current lb_code. All writes
				// happen after the loop, so this method has written nothing yet when it throws.
				if (temp.size() > 0) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1104",
							existList.get(0).getString("acclb_code"), lbDataRow.getString("lb_code")));
				}

				/* 查询mo_code和acclb_code存在lb_code为空的一行记录 */
				existList = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndIsEmpty("lb_code"))
						.collect(Collectors.toList());
				// Every match is bound to some other lb_code, so none can be reused and a new id
				// is generated.
				if (existList.size() == 0) {
					accLb.setString("mo_acclb_id", uuidHelper.next());
				} else { /* 设置该行mo_acclb_id=查询到mo_acclb_id */
					// Reuses the first unbound row in query order; the select has no ORDER BY, so
					// which one is taken is not fixed when several match.
					accLb.setString("mo_acclb_id", existList.get(0).getString("mo_acclb_id"));
				}

			}

			DataRow mesMoLbwpAcclb = DataRowImpl.create();
			mesMoLbwpAcclb.setString("lbwp_id", lbDataRow.getString("lbwp_id"));
			mesMoLbwpAcclb.setLong("seq", seq);
			mesMoLbwpAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
			mesMoLbwpAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
			mesMoLbwpAcclb.setString("acclb_code", accLb.getString("acclb_code"));
			mesMoLbwpAcclb.setString("mtrl_code", accLb.getString("mtrl_code"));
			mesMoLbwpAcclb.setString("org_code", lbDataRow.getString("org_code"));
			mesMoLbwpAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
			mesMoLbwpAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
			mesMoLbwpAcclb.setString("mo_tpwp_id", lbDataRow.getString("mo_tpwp_id"));
			mesMoLbwpAcclbAddList.add(mesMoLbwpAcclb);

			// existList here holds only stored rows with an empty lb_code, or nothing if no stored
			// row matched. Empty means the label is new, so a row is inserted.
			if (existList.size() == 0) { /* mes_mo_lb_acclb新增行 */
				DataRow mesMoLbAcclb = DataRowImpl.create();
				mesMoLbAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
				mesMoLbAcclb.setString("org_code", lbDataRow.getString("org_code"));
				mesMoLbAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
				mesMoLbAcclb.setString("acclb_code", accLb.getString("acclb_code"));
				mesMoLbAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
				mesMoLbAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
				mesMoLbAcclb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				mesMoLbAcclb.setString("is_use", "y");
				mesMoLbAcclb.setString("is_print", "n");
				mesMoLbAcclbAddList.add(mesMoLbAcclb);
			} else { /* 修改mes_mo_lb_acclb行 */
				DataRow mesMoLbAcclbUpdate = DataRowImpl.create();
				// The old_ fields hold the values of the same row whose id was reused above, as
				// they were when read.
				mesMoLbAcclbUpdate.setObject("old_mo_acclb_id", existList.get(0).getObject("mo_acclb_id"));
				mesMoLbAcclbUpdate.setObject("old_lb_code", existList.get(0).getObject("lb_code"));
				mesMoLbAcclbUpdate.setObject("old_mo_tpwp_id", existList.get(0).getObject("mo_tpwp_id"));
				mesMoLbAcclbUpdate.setObject("old_is_use", existList.get(0).getObject("is_use"));
				mesMoLbAcclbUpdate.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				mesMoLbAcclbUpdate.setString("lb_code", lbDataRow.getString("lb_code"));
				mesMoLbAcclbUpdate.setString("is_use", "y");
				mesMoLbAcclbUpdateList.add(mesMoLbAcclbUpdate);
                // Records the code so later entries in this loop skip the row now claimed.
                updateAcclbCodeList.add(existList.get(0).getString("acclb_code"));
			}

		}
		// Inserts and updates are each sent as one batch, only when non-empty.
		if (mesMoLbwpAcclbAddList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbAddList);
		}
		if (mesMoLbAcclbAddList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lb_acclb", mesMoLbAcclbAddList);
		}
		if (mesMoLbAcclbUpdateList.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_lb_acclb", mesMoLbAcclbUpdateList);
		}
	}



    /** 构建旧值行, is_exist为n时返回null */
    private DataRow addOldValue (DataRow source, DataRow wpInfo) {
        DataRow dataRow = DataRowImpl.create();
        // Only an explicit "n" gives null; an absent or empty is_exist, or any other value, builds
        // the row.
        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }

        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));

        dataRow.setObject("old_mo_tpwp_id", source.getObject("mo_tpwp_id"));
        dataRow.setObject("old_src_lb_code", source.getObject("src_lb_code"));
        dataRow.setObject("old_src_mo_code", source.getObject("src_mo_code"));
        dataRow.setObject("old_src_lb_type", source.getObject("src_lb_type"));
        dataRow.setObject("old_is_tf_lb", source.getObject("is_tf_lb"));
        dataRow.setObject("old_new_lb_code", source.getObject("new_lb_code"));
        dataRow.setObject("old_new_lbtype_code", source.getObject("new_lbtype_code"));
        // old_pallet_code is set only when the work process has is_tf_lb "y"; otherwise the key is
        // left out entirely.
        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            dataRow.setObject("old_pallet_code", source.getObject("pallet_code"));
        }

        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_next_mo_tpwp_id", source.getObject("next_mo_tpwp_id"));
        // old_rework_tp_code is likewise set only when is_ngdeal_wp is "y".
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            dataRow.setObject("old_rework_tp_code", source.getObject("rework_tp_code"));
        }
        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_rma_code", source.getObject("rma_code"));
        dataRow.setObject("old_is_cpx_pack", source.getObject("is_cpx_pack"));
        dataRow.setObject("old_next_wp_code", source.getObject("next_wp_code"));

        return dataRow;
    }

}
