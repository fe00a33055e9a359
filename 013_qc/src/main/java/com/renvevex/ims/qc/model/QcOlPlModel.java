/*
 * Maintains quality inspection plans in qc_ol_pl, together with their detail rows in qc_ol_pl_dt
 * and attachments. Row saves pass through beforeUpdateRow, which guards deletes and updates and
 * stamps detail rows. afterUpdate then re-derives the header status from the stored detail
 * results. Confirming a plan marks it audited, raises its status to 4 when every detail result is
 * 1, and inserts one qc_ol_pl_qf row per detail with result 2. It may also file an exception
 * record against a manufacturing order. All database and message work goes through helpers
 * inherited from MasterDataModel.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@DataModel(value = "qc/qcOlPl", supportAtt = true)
public class QcOlPlModel extends MasterDataModel implements ConfirmOperation {

	/**
	 * Used only by addBsExceHandle, which passes it the assembled exception row through addExc.
	 */
	@Autowired
	private IotExceHandleManageService bsIboxManageService;

	/**
	 * Registers the header table code and its joined select, default values, the org_code relation
	 * rule, the detail sub-model and the attachment sub-model, so every instance carries the same
	 * layout.
	 */
	public QcOlPlModel() {
		this.setModelCode("qc_ol_pl");// 设置主表编码
		this.setBaseSelectSql(
				"select hd.*,\n" + "org.org_name,\n" + "audit_user.created_name audit_name, \n" + "pl.pl_name ,\n"
						+ "doctype.ol_doc_type_name ,\n" + "frq.ol_frq_type ,frq.ol_frq_point, \n"
						+ "vcn.created_name, \n" + "vun.updated_name \n" + "from qc_ol_pl hd\n"
						+ "left join ims_org org on org.org_code =hd.org_code \n"
						+ "left join vi_created_name audit_user on audit_user.user_code = hd.audit_user \n"
						+ "left join bs_pl pl on pl.pl_code =hd.pl_code and pl.org_code =hd.org_code \n"
						+ "left join qc_ol_doc_type doctype on doctype.ol_doc_type_code =hd.ol_doc_type_code and doctype.org_code =hd.org_code \n"
						+ "left join qc_ol_frq frq on frq.ol_frq_code =hd.ol_frq_code and frq.org_code =hd.org_code \n"
						+ "left join vi_created_name vcn on vcn.user_code =hd.created_by \n"
						+ "left join vi_updated_name vun on vun.user_code =hd.updated_by ");// 设置主表SelectSql

		// New headers start unaudited, which is what lets confirmRow and the delete guard accept
		// them later.
		this.setDefaultValueProvider(values -> {
			values.setString("is_audit", "n");
			values.setInt("ol_pl_src", 0);
			
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		SubDataModel qcOlPlDtModel = new SubDataModel("qc_ol_pl_dt");
		// The inner join to qc_ol_pl excludes detail rows without a header, and the where clause
		// binds :org_code and :ol_pl_code, so details load per header.
		qcOlPlDtModel.setBaseSelectSql(" select dt.*,created_user.created_name ,updated_user.updated_name ,\n"
				+ " doc.ol_doc_content,\n" + " cls.ol_cls_name ,\n" + " lv.ol_chk_lv_key ,lv.ol_chk_lv_opt ,\n"
				+ " chktype.ol_chk_type_name ,\n" + " acc.ng_acc_code ,acc.ng_acc_name \n"
				+ " from qc_ol_pl_dt dt\n"
				+ " inner join qc_ol_pl hd on hd.ol_pl_code =dt.ol_pl_code and hd.org_code = dt.org_code \n"
				+ " left join qc_ol_doc doc on doc.ol_doc_code = dt.ol_doc_code and doc.org_code=dt.org_code \n"
				+ " left join vi_created_name created_user on created_user.user_code=dt.created_by \n"
				+ " left join vi_updated_name updated_user on updated_user.user_code = dt.updated_by \n"
				+ " left join qc_ol_cls cls on cls.ol_cls_code = doc.ol_cls_code and cls.org_code=dt.org_code \n"
				+ " left join bs_ng_acc acc on cls.org_code=acc.org_code and cls.ng_acc_code=acc.ng_acc_code \n"
				+ " left join qc_ol_chk_lv lv on lv.ol_chk_lv_code = dt.ol_chk_lv_code and lv.org_code = dt.org_code \n"
				+ " left join qc_ol_chk_type chktype on chktype.ol_chk_type_code =dt.ol_chk_type_code and chktype.org_code=dt.org_code \n"
				+ " where dt.org_code=:org_code and dt.ol_pl_code =:ol_pl_code \n");
		qcOlPlDtModel
				.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		this.add(qcOlPlDtModel);

		ImsAttsDataModel imsAttsDataModel = new ImsAttsDataModel();
		this.add(imsAttsDataModel);
	}

	@Override
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		super.confirmRow(params, dataRow);

		String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
		String olPlCode = DataRowUtils.getStringOrOld(dataRow, "ol_pl_code");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("ol_pl_code", olPlCode);
		// Re-reads the stored header so that the audited flag and status checks use persisted
		// values rather than what the caller submitted.
		DataRow qcOlPlRow = this.checkHelper.checkData("qc_ol_pl", p, 1L);

		String isAudit = qcOlPlRow.getString("is_audit");
		if (StringUtils.equalsIgnoreCase(isAudit, "y")) {
			String msg = messageHelper.getAsFormat("qc.msg.0307", olPlCode);
			throw new BusinessException(msg);
		}

		// 判断检验状态，只有【3已检验】才可以审核
		checkHelper.checkStat(qcOlPlRow, "ol_pl_code", "ol_pl_stat", 3);

		// Goes through getOlPlCodeDts, whose inner join to qc_ol_cls leaves out details without a
		// matching class; such details count neither toward the total nor as qualified.
		DataTable olPlDtDataTable = this.getOlPlCodeDts(orgCode, olPlCode);

		if (olPlDtDataTable.isEmpty()) {
			String msg = messageHelper.getAsFormat("qc.msg.0309", olPlCode);
			throw new BusinessException(msg);
		}

		// 判断明细的结果是否都为合格，如果都为合格，更新检验状态为4合格完成。
		int size = olPlDtDataTable.size();
		// Result 1 counts as qualified and result 2 as unqualified. Other values fall in neither
		// list, so they block status 4 without creating failure records.
		List<DataRow> isQualifiedDtRowList = olPlDtDataTable.stream().filter(x -> x.getInt("ol_pl_rs") == 1).collect(Collectors.toList());
		List<DataRow> unQualifiedDtRowList = olPlDtDataTable.stream().filter(x -> x.getInt("ol_pl_rs") == 2).collect(Collectors.toList());

		DataRow updateP = DataRowImpl.create();
		updateP.setObject("is_audit", "y");
		updateP.setObject("audit_user", this.requestHelper.getUser().getUserCode());
		updateP.setObject("audit_date", masterDaoHelper.getServerDateTime());

		// 如果都为合格，更新检验状态为4合格完成。
		if (isQualifiedDtRowList.size() == size) {
			updateP.setObject("ol_pl_stat", 4);
			updateP.setObject("old_ol_pl_stat", qcOlPlRow.getObject("ol_pl_stat"));
		}

		// The old_ keys carry the header's stored values next to the new ones in the same
		// parameter row given to updateTable.
		updateP.setObject("old_org_code", qcOlPlRow.getObject("org_code"));
		updateP.setObject("old_ol_pl_code", qcOlPlRow.getObject("ol_pl_code"));
		updateP.setObject("old_is_audit", qcOlPlRow.getObject("is_audit"));
		updateP.setObject("old_audit_user", qcOlPlRow.getObject("audit_user"));
		updateP.setObject("old_audit_date", qcOlPlRow.getObject("audit_date"));

		masterDaoHelper.updateTable("qc_ol_pl", updateP);

		createOlPlQf(orgCode, olPlCode, unQualifiedDtRowList);

		// This runs even when no detail has result 2; in that case the exception text is just the
		// header message followed by the full stop.
		addBsExceHandle(qcOlPlRow, unQualifiedDtRowList);
	}

	@Override
	protected void beforeUpdate(DataTable dataTable) {
		super.beforeUpdate(dataTable);
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);

		boolean isDeleteType = Objects.equals("delete", event.getUpdateType());
		boolean isUpdateType = Objects.equals("update", event.getUpdateType());

		// 如果是主表
		if (event.getModel() == this) {
			DataRow currentRow = event.getCurrentRow();
			String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
			String olPlCode = DataRowUtils.getStringOrOld(currentRow, "ol_pl_code");

			DataRow p = DataRowImpl.create();
			p.setObject("org_code", orgCode);
			p.setObject("ol_pl_code", olPlCode);
			DataRow olPlRow = this.checkHelper.checkData("qc_ol_pl", p, 1L);

			// 删除
			if (isDeleteType) {
				String isAudit = olPlRow.getString("is_audit");
				int olPlStat = olPlRow.getInt("ol_pl_stat");

				// 判断是否已经审核，如果已经审核，不能删除；
				if (StringUtils.equalsIgnoreCase(isAudit, "y")) {
					String msg = messageHelper.getAsFormat("qc.msg.0307", olPlCode);
					throw new BusinessException(msg);
				}

				// 检验状态只有状态为【1未检验】才可删除。
				if (olPlStat != 1) {
					String olPlCodeName = messageHelper.getColumn("ol_pl_code");
					String olPlStatName = messageHelper.getColumn("ol_pl_stat");
					String olPlStatValName = columnMapHelper.getColumnValueName("ol_pl_stat",olPlStat);
					String msg = messageHelper.getAsFormat("qc.msg.0305", olPlCodeName, olPlCode, olPlStatName,
							olPlStatValName);
					throw new BusinessException(msg);
				}
			}

			// 修改
			if (isUpdateType) {
				DataTable olPlCodeDts = this.getOlPlCodeDts(orgCode, olPlCode);
				if (olPlCodeDts.isEmpty()) {
					String msg = messageHelper.getAsFormat("qc.msg.0309", olPlCode);
					throw new BusinessException(msg);
				}
			}
		}

		// 如果是从表
		else if (event.getModel() == this.getModel("qc_ol_pl_dt")) {
			DataRow olPlDtRow = event.getCurrentRow();
			olPlDtRow.setObject("ol_pl_user", this.requestHelper.getUser().getUserCode());
			olPlDtRow.setObject("ol_pl_date", this.masterDaoHelper.getServerDateTime());
		}
	}

	@Override
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		super.afterUpdate(dataTable, result);

		// 主表
		DataRowImpl dataRow = (dataTable.getRows().get(0));
		boolean isUpdateType = Objects.equals(dataRow.getString("_update_type_"), "update");

		if (isUpdateType) {
			// 检验单明细如果结果都不为未检验，更新检验状态为3已检验；
			String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
			String olPlCode = DataRowUtils.getStringOrOld(dataRow, "ol_pl_code");

			DataRow p = DataRowImpl.create();
			p.setObject("org_code", orgCode);
			p.setObject("ol_pl_code", olPlCode);
			DataRow olPlRow = this.checkHelper.checkData("qc_ol_pl", p, 5L);
			int newOlPlStat = olPlRow.getInt("ol_pl_stat");

			DataTable olPlCodeDtTable = this.getOlPlCodeDts(orgCode, olPlCode);
			// With no detail rows, newOlPlStat keeps the value just read, and the write below
			// leaves the status as it was.
			if (olPlCodeDtTable.isNotEmpty()) {
				int size = olPlCodeDtTable.size();
				List<DataRow> notUnknowRowList = olPlCodeDtTable.stream().filter(x -> x.getInt("ol_pl_rs") != 0)
						.collect(Collectors.toList());
				List<DataRow> isUnknowRowList = olPlCodeDtTable.stream().filter(x -> x.getInt("ol_pl_rs") == 0)
						.collect(Collectors.toList());

				// Example: results 1, 2, 1 give status 3; results 0, 0 give 1; results 0, 1, 2
				// give 2.
				if (notUnknowRowList.size() == size) {
					newOlPlStat = 3;
				} else if (isUnknowRowList.size() == size) {
					newOlPlStat = 1;
				} else {
					newOlPlStat = 2;
				}
			}

			DataRow updateP = DataRowImpl.create();
			updateP.setObject("ol_pl_stat", newOlPlStat);
			updateP.setObject("old_org_code", orgCode);
			updateP.setObject("old_ol_pl_code", olPlCode);
			updateP.setObject("old_ol_pl_stat", olPlRow.getObject("ol_pl_stat"));
			masterDaoHelper.updateTable("qc_ol_pl", updateP);
		}
	}

	/**
	 * 描述 更新检验单的状态
	 *
	 * @param orgCode
	 * @param olPlCode
	 * @param olPlCodeDts
	 */
	private void updasteOlPlStat(String orgCode, String olPlCode, DataTable olPlCodeDts) {
		// Fetched so that the stored status can go into old_ol_pl_stat.
		int olPlStat = getOlPlStat(orgCode, olPlCode);

		// Optional guards against getRows returning null, which would otherwise break the stream.
		List<DataRowImpl> olPlCodeDtRows = Optional.ofNullable(olPlCodeDts.getRows()).orElse(Collections.emptyList());
		Set<Integer> olPlRsSet = olPlCodeDtRows.stream().map(x -> x.getInt("ol_pl_rs")).collect(Collectors.toSet());

		int newOlPlStat;
		if (CollectionUtils.isEmpty(olPlRsSet)) {
			newOlPlStat = 1;
		} else if (olPlRsSet.size() == 1 && olPlRsSet.contains(0)) {
			newOlPlStat = 1;
		} else if (olPlRsSet.contains(0)) {
			newOlPlStat = 2;
		} else {
			newOlPlStat = 3;
		}

		DataRow dr = DataRowImpl.create();
		dr.setObject("ol_pl_stat", newOlPlStat);
		dr.setObject("old_org_code", orgCode);
		dr.setObject("old_ol_pl_code", olPlCode);
		dr.setObject("old_ol_pl_stat", olPlStat);
		this.masterDaoHelper.updateTable("qc_ol_pl", dr);
	}

	private void createOlPlQf(String orgCode, String olPlCode, List<DataRow> unqualifiedList) {
		// Builds one qc_ol_pl_qf row per unqualified detail, each with a fresh key from
		// uuidHelper, and unaudited and not escalated. All of them go to the database in a single
		// insertTable call.
		List<DataRow> olPlQfDataRowList = new ArrayList<>();
		unqualifiedList.forEach(x -> {
			DataRow tmp = DataRowImpl.create();
			tmp.setString("ol_pl_qf_code", uuidHelper.next());
			tmp.setString("org_code", orgCode);
			tmp.setString("ol_pl_code", olPlCode);
			tmp.setString("ol_doc_code", x.getString("ol_doc_code"));
			tmp.setString("is_audit", "n");
			tmp.setString("ol_is_uplevel", "n");
			olPlQfDataRowList.add(tmp);
		});

		masterDaoHelper.insertTable("qc_ol_pl_qf", olPlQfDataRowList);
	}

	/**
	 * 增加异常处理
	 *
	 * @param qcOlPlRow
	 * @param unQualifiedDtRowList
	 */
	private void addBsExceHandle(DataRow qcOlPlRow, List<DataRow> unQualifiedDtRowList) {

		String orgCode = DataRowUtils.getStringOrOld(qcOlPlRow, "org_code");
		String olPlCode = DataRowUtils.getStringOrOld(qcOlPlRow, "ol_pl_code");
		String plCode = DataRowUtils.getStringOrOld(qcOlPlRow, "pl_code");

		String moCode = qcOlPlRow.existsAndNotEmpty("mo_code") ? qcOlPlRow.getString("mo_code") : "";
		// With no mo_code on the header, the latest scheduled order on the same production line
		// with mo_stat 2, ordered by pbdate descending, is used. If none exists, moCode stays
		// empty and nothing is filed.
		if (StringUtils.isEmpty(moCode)) {
			// 取最近一笔mo开工工单
			String sql = "select a.mo_code  from bs_mo_sched a \n"
					+ " inner join bs_mo b on a.org_code =b.org_code and a.mo_code =b.mo_code \n"
					+ " where a.org_code =:org_code and a.pl_code =:pl_code \n" + " and b.mo_stat =2 \n"
					+ " order by a.pbdate desc \n";

			DataRow p = DataRowImpl.create();
			p.setObject("org_code", orgCode);
			p.setObject("pl_code", plCode);

			DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
			if (null != tmpRow) {
				moCode = tmpRow.getString("mo_code");
			}
		}
		if (StringUtils.isNotEmpty(moCode)) {
			DataRow exce081Row = getBsExceRow(orgCode, "exce_081");
			// The comparison is case-sensitive, unlike the is_audit checks in this class, which
			// ignore case.
			boolean isValidExce = (null != exce081Row && exce081Row.existsAndNotEmpty("is_valid")
					&& "y".equals(exce081Row.getString("is_valid")));

			if (isValidExce) {
				String olPlCodeUnqualifiedMsg = messageHelper.getAsFormat("qc.msg.0310", olPlCode);

				StringBuilder tmpSb = new StringBuilder();
				// Example: for classes A and B the text is msg0311(A), the semicolon message, a
				// line break, msg0311(B), and then the full-stop message. The separator is only
				// added before the second and later entries.
				for (DataRow unQualifiedDtRow : unQualifiedDtRowList) {
					if (tmpSb.length() > 0) {
						String semicolon = messageHelper.getAsFormat("common.semicolon");
						tmpSb.append(semicolon).append(System.lineSeparator());
					}
					String olClsCode = unQualifiedDtRow.getString("ol_cls_code");
					String olClsName = unQualifiedDtRow.getString("ol_cls_name");
					String olClsMsg = messageHelper.getAsFormat("qc.msg.0311", olClsCode, olClsName);

					tmpSb.append(olClsMsg);
				}

				String fullstop = messageHelper.getAsFormat("common.fullstop");
				tmpSb.append(fullstop);

				StringBuilder sb = new StringBuilder();
				sb.append(olPlCodeUnqualifiedMsg).append(System.lineSeparator()).append(tmpSb);

				DataRow p = DataRowImpl.create();
				// Takes the record number from the exce_hand_inc sequence. doc_code receives the
				// manufacturing order, not the inspection plan code.
				p.setObject("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
				p.setObject("org_code", orgCode);
				p.setObject("doc_code", moCode);
				p.setObject("exce_code", "exce_081");
				p.setObject("pl_code", plCode);
				p.setObject("exce_hand_stat", 0);
				p.setObject("exce_src", 0);
				p.setObject("exce_info", sb.toString());

				this.bsIboxManageService.addExc(p);
			}
		}
	}

	/**
	 * 描述 获取检验状态
	 *
	 * @param orgCode
	 * @param olPlCode
	 * @return
	 */
	private int getOlPlStat(String orgCode, String olPlCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("ol_pl_code", olPlCode);
		DataRow row2 = this.checkHelper.checkData("qc_ol_pl", p, 5L);
		return row2.getInt("ol_pl_stat");
	}

	/**
	 * 获取检验明细
	 * 
	 * @param orgCode
	 * @param olPlCode
	 * @return
	 */
	private DataTable getOlPlCodeDts(String orgCode, String olPlCode) {
		String sql = " select dt.*,cls.ol_cls_name \n" + " from qc_ol_pl_dt dt \n"
				+ " inner join qc_ol_cls cls on dt.org_code =cls.org_code and dt.ol_cls_code =cls.ol_cls_code \n"
				+ " where dt.org_code=:org_code and dt.ol_pl_code=:ol_pl_code";
		DataRow dataRowParam = DataRowImpl.create();
		dataRowParam.setString("org_code", orgCode);
		dataRowParam.setString("ol_pl_code", olPlCode);
		DataTable dt = masterDaoHelper.select(sql, dataRowParam);
		return dt;
	}

	/**
	 * 获取异常规则
	 *
	 * @param orgCode
	 * @param exceCode
	 * @return
	 */
	private DataRow getBsExceRow(String orgCode, String exceCode) {
		// 检查异常规则是否有效
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("exce_code", exceCode);
		DataRow bsExceRow = this.checkHelper.checkData("bs_exce", p, 0L);

		return bsExceRow;
	}

}
