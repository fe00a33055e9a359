package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService
{

	@Autowired
	private MesLbScanCheckService	mesLbScanCheckService;

	/**
	 * 按组回退批次与工序
	 * 
	 * @param moInfo
	 * @param allRevokeLbList
	 * @param lbwpByLbcode
	 * @param revokeWpInfo
	 * @param lbTrackWpInfo
	 * @param spareLbTrackWpInfo
	 * @param lastClctWps
	 * @param clMap
	 * @param moTpwpList
	 * @param tpstruList
	 * @param bsMoTpwpDataRow
	 * @param mesMoTflbDataRows
	 * @param tfMap
	 */
	private void revokeWpLbByGrp(DataRow moInfo, List<DataRowImpl> allRevokeLbList,
			Map<String, List<DataRowImpl>> lbwpByLbcode, DataRow revokeWpInfo, DataRow lbTrackWpInfo,
			DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, Map<String, DataRow> clMap,
			List<DataRowImpl> moTpwpList, List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow,
			List<DataRowImpl> mesMoTflbDataRows, Map<String, List<String>> tfMap)
	{
		// No transfer step, or no transfer rows: the group is restored as-is.
		if (!("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) || null == mesMoTflbDataRows || mesMoTflbDataRows.size() <= 0)
		{
			// 组内批次和批次在此工序上再次投入相同状况
			// 1、该工序没有关联转样信息
			// 2、该工序有关联转样信息，但是因为批次为拆分批，所以该批次在转样后生成了新批次，然后被再次投入进工序
			lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
		}
		else
		{
			// 存在转样信息，则去掉取组内批次的那个批次再回退工序
			if (NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"), mesMoTflbDataRows.get(0).getNumeric("new_lb_qty")))
			{
				// 转样时批次数量有多余，不能回退
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516", new Object[]
				{ bsMoTpwpDataRow.getString("wp_code") }));
			}
			// The whole group is judged by its first batch's type, so allRevokeLbList must not be
			// empty.
			DataRow lbInfo = allRevokeLbList.get(0);
			// The same type as new_lbtype_code means the transferred batch is the one that was fed
			// in.
			if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code")))
			{
				// 转样以后的批次与投入的批次类型一致，表明转样的批次已被投入
				// 执行到这里是因为投入过转样批次，所以需要做拆分批次的回退
				lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
				// 判断后续在转样批次上经过的工序，在原批次上有没有作业，如果有则没投入原批次上，不可回退
				List<String> lbCodeList = mesMoTflbDataRows.stream().map(mesMoTflb -> mesMoTflb.getString("lb_code")).collect(Collectors.toList());
				// 获取拆分前的源批次的过站数据
				String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n"
						+ " from mes_mo_lb\n" + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbInfo.getString("org_code"));
				dataRow.setString("mo_code", lbInfo.getString("mo_code"));
				// Source records are taken from the order's creation date up to one day past
				// server time. Both ends are inclusive.
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				DataTable dataTable = new DataTable();
				// The lb_code IN list is sent in chunks of 500 and the results are gathered in one
				// table. For example, 1200 codes give three queries of 500, 500 and 200.
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
				for (List<String> grp : grpList)
				{
					// The same parameter row is reused, so lb_code is overwritten on each pass.
					dataRow.setObject("lb_code", grp);
					dataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
				}
				if (dataTable.isNotEmpty())
				{
					// 有做作业数据，则自动回退
					// 先做待回退数据校验
					Set<String> allBsMoTpwpIdList = new HashSet<String>();
					// Collects every step that the transfer's source batches have records on.
					for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet())
					{
						if (lbCodeList.contains(entry.getKey()))
						{
							List<DataRowImpl> value = entry.getValue();
							// 过滤出转样批次组内批次回退的工序
							// 分组工序转样批次组批次被回退
							Set<String> set = value.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toSet());
							allBsMoTpwpIdList.addAll(set);
						}
					}
					// 此工序及转样批次在此工序之后提交过的工序
					List<DataRowImpl> allBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> allBsMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id")))
							.sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
					
					for (DataRow oldMesMoLbDataRow : dataTable.getRows())
					{
						DataRow lbwpInfo = null;
						// The source batch's current step definition. It stays null if its step is
						// not in the route.
						List<DataRow> findByMoTpwpId = moTpwpList.stream()
								.filter(w -> w.getString("mo_tpwp_id").equals(oldMesMoLbDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
						if (findByMoTpwpId.size() > 0)
						{
							lbwpInfo = findByMoTpwpId.get(0);
						}
						List<DataRowImpl> allMesMoLbwpList = new ArrayList<DataRowImpl>();
						// The list starts with the batch's own records before getAllMesMoLbwp adds
						// to it with tfMap.
						allMesMoLbwpList.addAll(lbwpByLbcode.get(oldMesMoLbDataRow.getString("lb_code")));
						getAllMesMoLbwp(oldMesMoLbDataRow.getString("lb_code"), lbwpByLbcode, tfMap, allMesMoLbwpList);
						boolean flag = checkLbRevokeLbwp(allMesMoLbwpList, revokeWpInfo, lbwpInfo);
						// A failed check is an error only when the batch's current step is not an
						// NG-deal step.
						if (!flag && "n".equals(lbwpInfo.getString("is_ngdeal_wp")))
						{
							// 抛出异常提示回退批次没有投过此工序
							List<DataRow> revokeWpList = new ArrayList<DataRow>();
							// 从所有工序中找出源批次回退的工序
							for (DataRow bsMoTpwp : moTpwpList)
							{
								if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp")))
								{
									continue;
								}
								// Inclusive range from the revoke step to the batch's current
								// step, leaving out NG-deal steps. For example, with revoke seq 30
								// and current seq 60, steps with seq 30 to 60 are checked.
								if (bsMoTpwp.getLong("seq") >= revokeWpInfo.getLong("seq") && bsMoTpwp.getLong("seq") <= lbwpInfo.getLong("seq"))
								{
									revokeWpList.add(bsMoTpwp);
								}
							}
							List<String> list = allMesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
							List<DataRow> noFindWpList = revokeWpList.stream().filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id")))
									.collect(Collectors.toList());
							// Names the first step in that range that has no record for the source
							// batch. Only when every step has a record does the general 0514
							// message follow.
							if(noFindWpList.size() > 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092",
										new Object[]
												{ oldMesMoLbDataRow.getString("lb_code"), noFindWpList.get(0).getString("wp_code")}));
							}
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",
									new Object[]
									{ lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code") }));
						}
					}
					// 进行原批次的注册信息修改
					// 拆分前的数据已经校验完，可以做批次信息的注册修改同步删除转样信息
					Map<String, List<DataRowImpl>> newLbCodeByGroup = (Map) dataTable.stream().collect(Collectors.groupingBy(mesMoTfLb -> mesMoTfLb.getString("new_lb_code")));
					if (newLbCodeByGroup.size() > 0)
					{
						for (Map.Entry<String, List<DataRowImpl>> entry : newLbCodeByGroup.entrySet())
						{
							String newLbCode = entry.getKey();
							List<DataRowImpl> lbList = entry.getValue();
							DataRow mesMoLbCl = clMap.get(newLbCode);
							if (null != mesMoLbCl)
							{
								for (DataRowImpl tfLb : lbList)
								{
									// Each source batch takes over the combined-batch record of
									// the new batch it was split into, so lbWpRevokeByGrp finds it
									// under the source code. This changes the caller's clMap.
									clMap.put(tfLb.getString("lb_code"), mesMoLbCl);
								}
							}
						}
					}
					lbWpRevokeByGrp(moInfo, dataTable.getRows(), allBsMoTpwpList, lbwpByLbcode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, clMap, moTpwpList, tpstruList, tfMap);
				}
				// 删除转样信息
				List<DataRow> deleteMesMoTflbList = new ArrayList<DataRow>();
				// Transfer rows are deleted even when no source records were found. Each row
				// passes its four key columns under the old_ prefix.
				for (DataRow mesMoTflbDataRow : mesMoTflbDataRows)
				{
					DataRow deleteMesMoTflb = DataRowImpl.create();
					deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
					deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
					deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
					deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
					deleteMesMoTflbList.add(deleteMesMoTflb);
				}
				masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflbList);
			}
			else
			{
				// 转样以后的批次与投入的批次类型不一致，按组回退批次
				lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
			}
		}
	}

	/**
	 * 回退批次与工序
	 * 
	 * @param moInfo
	 * @param lbInfo
	 * @param lbwpByLbCode
	 * @param revokeWpInfo
	 * @param lbTrackWpInfo
	 * @param spareLbTrackWpInfo
	 * @param lastClctWps
	 * @param mesMoLbclDataRow
	 * @param wpList
	 * @param tpstruList
	 * @param tfMap
	 */
	private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo, Map<String, List<DataRowImpl>> lbwpByLbCode, DataRow revokeWpInfo,
			DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList,
			List<DataRowImpl> tpstruList, Map<String, List<String>> tfMap)
	{
		/**
		 * 查询批次工序数据
		 */
		List<DataRowImpl> mesMoLbwpDataRows = lbwpByLbCode.get(lbInfo.getString("lb_code"));
		// A batch with no process records has never entered the step, so it cannot be revoked.
		if (mesMoLbwpDataRows.size() == 0)
		{
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]
			{ lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code") }));
		}
		/**
		 * 判断批次是否被转样，若转样则先回退转样批次
		 */
		// 查询转前和转后批次
		lbInfo.setDate("before_date", moInfo.getDate("created_date"));
		lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// 查询要过站的批次 所有过站工序的数组信息
		String isWpCmp = lbInfo.getString("is_wp_cmp");
		// The stop check below compares the revoke step with the last entry here. Once that step
		// has been handled and a different step comes up, the loop ends.
		List<DataRow> revokedWpList = new ArrayList<DataRow>();
		for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows)
		{
			List<DataRowImpl> findByMoTpwpId = wpList.stream()
					.filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
			DataRow bsMoTpwpDataRow = null;
			// The step is no longer in the route, so its definition is read from the alter table
			// (alter_type = 2). If no alter row exists, an empty row is used.
			if (findByMoTpwpId.size() == 0)
			{
				// 被移动，使用工序更改表数据
				bsMoTpwpDataRow = DataRowImpl.create();
				String sql = "select mo_tpwp_alter_id, alter_type, tp_code, tp_seq, mo_tpwp_id, org_code, mo_code, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst\n"
						+ " from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
				// The process record itself supplies org_code, mo_code and mo_tpwp_id.
				DataTable dataTable = masterDaoHelper.select(sql, mesMoLbwpDataRow);
				if (dataTable.isNotEmpty())
				{
					DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
					// Only the first alter row is used.
					bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
				}
			}
			else
			{
				bsMoTpwpDataRow = findByMoTpwpId.get(0);
			}
			if (null == bsMoTpwpDataRow || "y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp")))
			{
				// 报废工序不用回退
				continue;
			}
			//判断当前待回退的工序是否已经处理过了
			if (revokedWpList.size() > 0 && (revokedWpList.get(revokedWpList.size()-1).getString("mo_tpwp_id")). equals(revokeWpInfo.getString("mo_tpwp_id")) && !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(revokeWpInfo.getString("mo_tpwp_id"))) {
				//如果待回退工序与当前循环相等，并且不是第一次循环时，表示已经全部回退完成
				break;
			}
			// The applied-for-retest rule applies only when the revoke step has is_rnd_wp_type 2.
			if(revokeWpInfo.getInt("is_rnd_wp_type") == 2) {//申请复判
				//先获取批次工序中除申请复判工序与后续工序范围内的都不会回退
				List<String> moTpwpIdList = mesMoLbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
				// break ends the whole loop, so none of the remaining records are processed
				// either.
				if(!(moTpwpIdList.contains(revokeWpInfo.getString("mo_tpwp_id"))) && (bsMoTpwpDataRow.getLong("seq")) < (revokeWpInfo.getLong("seq"))) {//如果没有投入申请复判工序，则申请复判工序后的不回退
					break;
				}
			}
			String wuCode = null; // 记录已报工工作单元代码
			if (mesMoLbwpDataRow.existsAndNotEmpty("wu_code"))
			{
				wuCode = mesMoLbwpDataRow.getString("wu_code");
			}
			List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream()
					.filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
			// Each mo_tpwp_id is revoked only once. Further records for the same step go to the
			// else branch.
			if (findRevokedByMoTpwpId.size() == 0)
			{
				revokedWpList.add(bsMoTpwpDataRow);
				List<DataRowImpl> mesMoTflbDataRows = null;
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) // 工序为转样工序
				{
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", lbInfo.getString("org_code"));
					dataRow.setString("mo_code", lbInfo.getString("mo_code"));
					dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					String sql = null;
					// When the batch already has the post-transfer type, it is the new batch, so
					// the transfer row is looked up by new_lb_code. Otherwise it is looked up by
					// the source lb_code.
					if (lbInfo.getString("lbtype_code").equals(bsMoTpwpDataRow.getString("new_lbtype_code")))
					{
						// 转样批次与原批次的类型一致则说明是程批转样信息
						dataRow.setString("new_lb_code", lbInfo.getString("lb_code"));
						sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n"
								+ " from mes_mo_tflb\n"
								+ " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and new_lb_code =:new_lb_code and created_date between :before_date and :after_date  and lbtype_code <> new_lbtype_code";
					}
					else
					{
						// 拆分批次
						dataRow.setString("lb_code", lbInfo.getString("lb_code"));
						sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n"
								+ " from mes_mo_tflb\n"
								+ " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date and lbtype_code <> new_lbtype_code";
					}
					mesMoTflbDataRows = masterDaoHelper.select(sql, dataRow).getRows();
					// A batch flagged as transferred must have a transfer row. Otherwise the step
					// is revoked with an empty list.
					if (mesMoTflbDataRows.size() == 0 && "y".equals(lbInfo.getString("is_tf_lb")))
					{
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", new Object[]
						{ lbInfo.getString("lb_code") }));
					}
				}
				// 回退该工序上的批次
				revokeWpLb(moInfo, lbInfo, lbwpByLbCode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps,
						mesMoLbclDataRow, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows, tfMap);
				// 批次有组批且停留在该工序，并且该工序不是客户追打和少回卡工序
				if ((hasLbCl(lbInfo, mesMoLbwpDataRow)) && mesMoLbwpDataRow.existsAndNotEmpty("wp_flow_stat")
						&& mesMoLbwpDataRow.getInt("wp_flow_stat") == 1
						&& (null == lbTrackWpInfo
								|| !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(lbTrackWpInfo.getString("mo_tpwp_id")))
						&& (null == spareLbTrackWpInfo
								|| !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(spareLbTrackWpInfo.getString("mo_tpwp_id"))))
				{
					// Runs only when the batch has a combined-batch record, is still at this step
					// (wp_flow_stat 1), and the step is neither the track step nor the spare track
					// step. isWpCmp is carried through each call.
					isWpCmp = revokeWpProg(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
					// 如果组内批作业的校验工序没有提交 则可能作业不完整 遗失部分回退 这时应该把没有提交的工序也进行回退
					List<DataRowImpl> revokeNotClctWpList = new ArrayList<DataRowImpl>();
					List<DataRowImpl> prevNotClctWps = null; // 校验上站过程信息
					// A BusinessException from the lookup is printed and dropped. prevNotClctWps
					// then stays null and no earlier unchecked steps are revoked. Other exceptions
					// still propagate.
					try
					{
						// 针对并且投工序和单投工序  并且投工序是按组批回退的 单投就是按照实体回退
						if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) // 如果工序设置有并投工序组
						{
							String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
							// 取出并投工序中序号最小的工序
							List<DataRow> parWpGrps = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
									.collect(Collectors.toList());
							DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
							// Type 2 (revoke group) checks unchecked steps from the group's
							// lowest-seq step. Any other type checks from the current step.
							if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) // 并投工序分组类型 = 回退分组
															// par_wp_grp_type -- 1,进入分组,2回退分组
							{
								// 将批次从最小工序的状态检查到当前提交的回退工序
								prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
										firstParWp.getString("wp_code"), "y", tpstruList);
							}
							else
							{
								prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
										bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
							}
						}
						else
						{
							prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
									bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
						}
					}
					catch (BusinessException e)
					{
						e.printStackTrace();
					}
					if (null != prevNotClctWps && prevNotClctWps.size() > 0) // 有需要回退的未校验工序
					{
						revokeNotClctWpList.addAll(prevNotClctWps);
					}

					// 末工序时获取后续未校验工序信息
					if (bsMoTpwpDataRow.existsAndNotEmpty("is_last_wp") && "y".equals(bsMoTpwpDataRow.getString("is_last_wp"))) // 工序是否为末工序
					{
						// The last step also collects the unchecked steps after it.
						List<DataRowImpl> nextNotClctWps = mesLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"),
								bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
						if (null != nextNotClctWps && nextNotClctWps.size() > 0)
						{
							revokeNotClctWpList.addAll(nextNotClctWps);
						}
					}

					if (revokeNotClctWpList.size() > 0)
					{
						for (DataRow revokeNotClctWp : revokeNotClctWpList)
						{
							// 如果当前未校验工序是客户追货 || 当前未校验工序是少回卡工序
							if ((null != lbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id")))
									|| (null != spareLbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id"))))
							{
								// Track and spare track steps are never revoked here.
								continue;
							}
							// Synthetic process record with wp_rs 1 and no work unit, used for
							// steps the batch has no record on.
							DataRow lbwpDataRow = DataRowImpl.create();
							lbwpDataRow.setInt("wp_rs", 1);
							isWpCmp = revokeWpProg(moInfo, revokeNotClctWp, lastClctWps, null, lbwpDataRow, lbInfo, isWpCmp);
						}
					}
				}
			}
			else
			{
				// 用户扫描进入该工序时，拆分数量大于该工序进站批数量，被拆分后的批次按照拆分数量，分配到不同人员摆放，只更改摆放信息。
				if (bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1 && mesMoLbwpDataRow.getInt("wp_flow_stat") == 0)
				{
					// A repeat record on a split-placement step (lbwp_dpart_type 1, wp_flow_stat
					// 0) only adds a placement detail row with a new id and cl_tpwp_seq fixed at
					// 1.
					DataRow mesMoLbClDtAdd = DataRowImpl.create();
					mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
					mesMoLbClDtAdd.setString("lb_code", mesMoLbwpDataRow.getString("lb_code"));
					mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1L);
					mesMoLbClDtAdd.setString("cl_mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
					mesMoLbClDtAdd.setString("cl_dev_code", mesMoLbwpDataRow.getString("dev_code"));
					mesMoLbClDtAdd.setString("cl_wu_code", mesMoLbwpDataRow.getString("wu_code"));
					mesMoLbClDtAdd.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
					masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);
				}
			}
		}
	}

}
