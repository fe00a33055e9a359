/*
 * Keeps bs_rc records that put labels (lpn) under a lock flag: each held label is written into
 * bs_rc_lpn, and is_rc goes from 'n' to 'y' on bs_lpn_stock or bs_mn_lpn; later the labels are
 * released again. setLbIsRc creates an already open type-1 rc straight from a list of labels.
 * rcOpen selects the labels matched by an rc's bs_rc_rule values (supplier, maker, lotno, dc, lpn)
 * and, for rc_type 1, by its bs_rc_range values (customer, product, order, wp, mn), then sets
 * rc_stat 1. rcClose releases the labels no other open rc still holds and sets rc_stat 2, while
 * setRcPassSave and setRcPassDelete release or relock a single label. Most lookups report which
 * open rc (rc_stat 1) still holds a label, skipping an rc with a bs_rc_pass row for it, and two of
 * them throw mes.msg.0834 instead of returning. Long id lists are sent to SQL in batches of named
 * parameters padded to a constant count, and the write methods also send BsLogDto events to
 * BsInternalService.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsRcService {
	/**
	 * Used only to format the mes.msg.0834 message, filled with the label and rc_code of the first
	 * hit, when a batch check finds a held label.
	 */
	@Autowired
	private MessageHelper messageHelper;
	/**
	 * Runs every query and write in this class and supplies the database server time; rcClose and
	 * the pass methods read that time once into serverDateTime and reuse it for all their rows,
	 * updates and logs.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private RequestHelper requestHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Supplies a fresh rc_lpn_id for each bs_rc_lpn row; rcOpen also uses it to overwrite the
	 * rc_lpn_id that its source queries select.
	 */
	@Autowired
	private UuidHelper uuidHelper;
	/**
	 * Receives every BsLogDto list, either directly or through the private insertBsLog overloads.
	 */
	@Autowired
	private BsInternalService bsInternalService;
	/**
	 * Generates the new rc_code in setLbIsRc from the org_code and the rule code BS_RC_CODE.
	 */
	@Autowired
	private BsCodeHdInternalService bsCodeHdInternalService;
	@Autowired
	private ConfigHelper configHelper;

	/**
	 * Creates an open type-1 rc from dtParam, which holds one row per label in lb_code. It writes
	 * the rc's bs_rc, bs_rc_rule, bs_rc_range and bs_rc_lpn rows, one event log per distinct label
	 * and one ims log. dtParam must hold at least one row, and its first row supplies mo_code and
	 * org_code for the whole rc. rc_name and remark are read from params, and wp_code is used only
	 * when params carries it.
	 */
	@MasterTransactional
	public void setLbIsRc(DataRow params, DataTable dtParam) {
		
		DataRow bsRsn = new DataRowImpl();
		DataRow row = new DataRowImpl();
		DataTable bsRcRule = new DataTable();
		DataTable bsRcRange = new DataTable();
		DataTable bsRcLpn = new DataTable();

		List<BsLogDto> logList = new ArrayList<>();

		// Copying mo_code and org_code into params lets checkData find the order and puts the
		// first row's values on the header and range rows. An empty dtParam fails here on get(0),
		// before any code is generated.
		params.setObject("mo_code", dtParam.get(0).getObject("mo_code"));
		params.setObject("org_code", dtParam.get(0).getObject("org_code"));
		
		bsRsn.setString("org_code",params.getString("org_code"));
		bsRsn.setString("dn_rule_code","BS_RC_CODE");
		// The code is generated before anything is inserted, so every row built below picks up the
		// same value through row.getObject("rc_code").
		row.setString("rc_code",bsCodeHdInternalService.internalCreateCode(bsRsn));
		row.setString("org_code",params.getString("org_code"));
		row.setString("rc_name",params.getString("rc_name"));
		row.setString("remark",params.getString("remark"));
		
		
		// checkData on bs_mo, using the copied mo_code and org_code, supplies the rc's material
		// from the order's prod_code. The bs_rc row is inserted only after this lookup succeeds.
		DataRow dsMo = checkHelper.checkData("bs_mo",params, 1);
		
		row.setObject("mtrl_code",dsMo.getObject("prod_code"));
		// rc_type 1 sends this rc through the range-based paths (rcOpen's second branch,
		// bsGetMtrlPartRcDataSet, bsGetLpnRcCodeForMes). rc_stat 1 lets it count at once in every
		// lookup that filters on open rcs. disable_user and disable_date get the same kind of
		// values rcOpen writes when it opens an rc.
		row.setObject("rc_type",1);
		row.setObject("rc_stat",1);
		row.setObject("disable_user",requestHelper.getUser().getUserCode());
		row.setObject("disable_date",masterDaoHelper.getServerDateTime());
		
		masterDaoHelper.insertTable("bs_rc", row);

		// Each input row yields one rule row with item 5, the item rcOpen treats as an lpn, and
		// one bs_rc_lpn row for its label. Repeated labels are kept here and collapsed only when
		// the lists are deduplicated below.
		for (DataRow drw : dtParam.getRows()) {
			DataRowImpl bsRcRule_drw = new DataRowImpl();
			bsRcRule_drw.setObject("org_code", row.getObject("org_code"));
			bsRcRule_drw.setObject("rc_code", row.getObject("rc_code"));
			bsRcRule_drw.setObject("rc_rule_item", 5);//lpn
			bsRcRule_drw.setObject("rc_rule_value", drw.getObject("lb_code"));
			bsRcRule.add(bsRcRule_drw);
			DataRowImpl bsRcLpn_drw = new DataRowImpl();
			// Every bs_rc_lpn row gets its own id and mn_inc 0, and wp_code is copied only when
			// params holds a non-empty value.
			bsRcLpn_drw.setObject("rc_lpn_id",uuidHelper.next());
			bsRcLpn_drw.setObject("mn_inc", 0);
			bsRcLpn_drw.setObject("org_code", row.getObject("org_code"));
			bsRcLpn_drw.setObject("rc_code", row.getObject("rc_code"));
			bsRcLpn_drw.setObject("lpn", drw.getObject("lb_code"));
			if(params.existsAndNotEmpty("wp_code")) {
				bsRcLpn_drw.setObject("wp_code", params.getObject("wp_code"));
			}
			bsRcLpn.add(bsRcLpn_drw);
		}
		// Collecting into a TreeSet ordered by the key BsUtils.getKey builds from org_code and
		// rc_rule_value drops any row whose key compares equal to one already added. The first
		// such row is kept, and the rest come back in key order. For labels A, B, A only two rule
		// rows, A and B, are inserted.
		List<DataRowImpl> plList = bsRcRule.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o-> BsUtils.getKey(o,new String[]{"org_code","rc_rule_value"})))),ArrayList::new));
		masterDaoHelper.insertTable("bs_rc_rule",plList);

		// Range item 3 always holds the order's mo_code, and item 4 holds the wp_code when one was
		// given. rcOpen's range loop maps these to mocode and wpcode, and bsGetMtrlPartRcDataSet
		// ignores any rc that has an item-4 range.
		DataRowImpl bsRcRange_dr = new DataRowImpl();
		bsRcRange_dr.setObject("org_code", row.getObject("org_code"));
		bsRcRange_dr.setObject("rc_code", row.getObject("rc_code"));
		bsRcRange_dr.setObject("rc_range_item",3);
		bsRcRange_dr.setObject("rc_range_value", params.getObject("mo_code"));
		bsRcRange.add(bsRcRange_dr);
		if(params.existsAndNotEmpty("wp_code")) {
			DataRowImpl bsRcRange_dr2 = new DataRowImpl();
			bsRcRange_dr2.setObject("org_code", row.getObject("org_code"));
			bsRcRange_dr2.setObject("rc_code", row.getObject("rc_code"));
			bsRcRange_dr2.setObject("rc_range_item",4);
			bsRcRange_dr2.setObject("rc_range_value", params.getObject("wp_code"));
			bsRcRange.add(bsRcRange_dr2);
		}
		
		masterDaoHelper.insertTable("bs_rc_range", bsRcRange);
		// The bs_rc_lpn rows are collapsed the same way, keyed on org_code, rc_code and lpn, so
		// each label appears once even though each row was given its own id.
		List<DataRowImpl> bsRcLpnList = bsRcLpn.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o-> BsUtils.getKey(o,new String[]{"org_code","rc_code","lpn"})))),ArrayList::new));

		masterDaoHelper.insertTable("bs_rc_lpn",bsRcLpnList);
		
		// The log entries come from dtParam itself, deduplicated on each input row's own org_code
		// and lb_code. So an entry's mo_code is taken from that input row, while its org_code is
		// the rc's.
		List<DataRow> rows = dtParam.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o-> BsUtils.getKey(o,new String[]{"org_code","lb_code"})))),ArrayList::new));
		for (DataRow rdw:rows) {
			// Each distinct label gets one event with the new rc_code as ref_trx_code and a bs_rc
			// item recording is_rc going from n to y.
			BsLogDto bsLogDto = new BsLogDto();

			bsLogDto.getBody().setObject("org_code",row.getObject("org_code"));
			bsLogDto.getBody().setObject("mo_code",rdw.getObject("mo_code"));
			bsLogDto.getBody().setObject("evt_code","EVT_QCS000005");
			bsLogDto.getBody().setObject("lpn",rdw.getObject("lb_code"));
			bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
			bsLogDto.getBody().setObject("ref_trx_code", row.getObject("rc_code"));
			bsLogDto.getBody().setObject("evt_by",requestHelper.getUser().getUserCode());
			bsLogDto.getBody().setObject("evt_date",masterDaoHelper.getServerDateTime());

			//组装其它items的bean
			DataRow otherRow = bsLogDto.add("bs_rc");
			otherRow.setObject("old_is_rc","n");
			otherRow.setObject("is_rc","y");
			logList.add(bsLogDto);
		}
		// All label events are written in one call after the loop, and the header-level ims log
		// follows.
		bsInternalService.internalInsertBsLog(logList);

		// The ims log is of type a, is keyed by rc_code, and carries the whole inserted bs_rc row
		// as its data.
		DataRow rowLog = new DataRowImpl();
		rowLog.setString("log_type","a");
		rowLog.setString("doc_code",row.getString("rc_code"));
		rowLog.setObject("log_data",row);
		masterDaoHelper.insertImsLog(rowLog);
	}

	/**
	 * Opens the rc named by aorg_code and arc_code. It selects the labels matched by the rc's
	 * rules (plus its ranges for rc_type 1), inserts them into bs_rc_lpn, flips is_rc to y on the
	 * source rows and logs each label. Rule labels that no row matched are also recorded, and
	 * rc_stat is set to 1 last. params is changed along the way: the a-prefixed rc values, the
	 * rule and range values and the lpn1 to lpn1000 bindings stay in it after the call.
	 */
	@MasterTransactional
	public void rcOpen(DataRow params) {
		
		// loopNum is both the fixed size of every lpn in-list and the slice size for the bs_rc_lpn
		// inserts, the logs and the bs_mn_lpn updates in this method.
		int loopNum  = 1000;
		boolean isSup = false;
		boolean isMf = false;
		boolean isLotno = false;
		boolean isDC = false;
		boolean isLpn = false;
		int lpnNum = 0;
		ArrayList<String> lpnList = new ArrayList<String>();
		
		// One server time stamps every row and log of this call; only the binding row for the
		// stock-branch updates reads the clock again.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataTable dsLpn = new DataTable();
		
		// 开启检验
		DataRowImpl checkParams = new DataRowImpl();
		checkParams.setString("model_code","bs_rc");
		checkParams.setString("org_code",params.getString("aorg_code"));
		checkParams.setString("rc_code",params.getString("arc_code"));
		checkParams.setLong("check_type", 1);
		// checkData with check_type 1 loads the bs_rc header. The checkStatNot call against status
		// 1 runs before any write, and status 1 is the value this method sets at its end.
		DataRow bsRc = checkHelper.checkData(checkParams);
		checkHelper.checkStatNot(bsRc,"rc_code","rc_stat",1);
		// The header values are copied under a-prefixed names because the statements below bind
		// :amtrl_code, :aorg_code and :arc_code from params, and the branch choice reads arc_type.
		params.setString("amtrl_code", bsRc.getString("mtrl_code"));
		params.setInt("arc_type", bsRc.getInt("rc_type"));
		params.setInt("arc_stat", bsRc.getInt("rc_stat"));
		
		// 获取规则
		String getBsRcRule = "select a.rc_rule_item,a.rc_rule_value,0 flg,case when b.updated_date=b.disable_date then N'y' else N'n' end is_rc\n" + 
				"from bs_rc_rule a\n" + 
				"left join bs_rc b on a.org_code =b.org_code and a.rc_code =b.rc_code \n" + 
				"where a.org_code=:aorg_code and a.rc_code=:arc_code order by a.global_id \n";
		// Rules come back in global_id order with a constant flg of 0; the matching loops later
		// set flg to 1 on each lpn rule whose label was found. is_rc is y only while the header's
		// updated_date equals its disable_date, and it becomes old_is_rc in the logs for labels no
		// stock row matched.
		DataTable dsMtrl = masterDaoHelper.select(getBsRcRule, params);
		// Items 1 to 4 each set a flag and a named binding, so when an item repeats, the last rule
		// in global_id order wins. Every item-5 rule adds its value to lpnList and counts toward
		// lpnNum.
		for (DataRow RW : dsMtrl.getRows()) {
			if (RW.getInt("rc_rule_item") == 1) {
				isSup  = true;
				params.setString("supcode", RW.getString("rc_rule_value"));
			} else if (RW.getInt("rc_rule_item") == 2) {
				isMf  = true;
				params.setString("mfcode", RW.getString("rc_rule_value"));
			} else if (RW.getInt("rc_rule_item") == 3) {
				isLotno  = true;
				params.setString("lotno", RW.getString("rc_rule_value"));
			} else if (RW.getInt("rc_rule_item") == 4) {
				isDC  = true;
				params.setString("dc", RW.getString("rc_rule_value"));
			} else if (RW.getInt("rc_rule_item") == 5) {
				isLpn  = true;
				lpnNum = lpnNum + 1;
				lpnList.add(RW.getString("rc_rule_value"));
			}
		}

		// 分批List
		ArrayList<List<String>> lists = new ArrayList<List<String>>();
		// Labels are cut into size/loopNum+1 batches of exactly loopNum entries each. For example,
		// 1500 labels give one full batch and one batch of 500 labels plus 500 fillers. Exactly
		// 2000 labels give two full batches and a third made only of fillers. Both branches below
		// read lists.
		if (!lpnList.isEmpty()) {
			for (int i = 0; i < lpnList.size() / loopNum + 1; i++) {
				ArrayList<String> lpns = new ArrayList<String>();
				for (int j = 1; j <= loopNum; j++) {
					if (j + loopNum * i <= lpnList.size()) {
						lpns.add(lpnList.get(j - 1 + loopNum * i));
					} else if (j + loopNum * i > lpnList.size()) {

						// The filler keeps every batch at loopNum values, because the in-lists
						// below always carry all of :lpn1 to :lpn1000.
						lpns.add("' '");
					}

					if (j == loopNum) {
						lists.add(lpns);
					}

				}
			}
		}
		
		
		// 有库存锁定批次数据
		if (params.getInt("arc_type") == 0) {
			
			// 获取数据
			StringBuilder getBsLpnStock = new StringBuilder("select org_code,:arc_code rc_code,global_id rc_lpn_id,global_id,lpn_id,lpn,is_rc,0 mn_inc from bs_lpn_stock where org_code=:aorg_code and mtrl_code=:amtrl_code \n");
			// Columns are aliased to bs_rc_lpn's names so the result rows can be inserted
			// directly. Each rule item that is present adds one equality filter on the stock row,
			// so an rc with no rules matches all stock of its material.
			if (isSup) {
				getBsLpnStock.append("and sup_code=:supcode\n");
			}
			if (isMf) {
				getBsLpnStock.append("and mf_code=:mfcode\n");
			}
			if (isLotno) {
				getBsLpnStock.append("and lotno=:lotno\n");
			}
			if (isDC) {
				getBsLpnStock.append("and dc=:dc\n");
			}
			// The in-list text is built once with loopNum placeholders. Each batch only rebinds
			// :lpn1 to :lpn1000 in params and reruns the same text; appending "" turns the builder
			// into a string without changing it.
			if (isLpn) {
				getBsLpnStock.append("and lpn in(");
				for (int i = 1; i <= loopNum; i++) {
					getBsLpnStock.append(":lpn" + i);
					if (i < loopNum) {
						getBsLpnStock.append(", ");
					}
				}
				getBsLpnStock.append(")\n");
				if (lpnNum > 0) {
					// lpnNum/loopNum+1 equals lists.size(), since both derive from lpnList, so
					// every batch built above is queried exactly once.
					for (int i = 0; i < lpnNum / loopNum + 1; i++) {
						for (int j = 0; j < loopNum; j++) {
							params.setString("lpn" + (j + 1), lists.get(i).get(j));
						}
						// Each selected row gets a fresh rc_lpn_id in place of the global_id the
						// query put there.
						DataTable bsLpnStock = masterDaoHelper.select(getBsLpnStock+"", params);
						for (DataRowImpl rownew : bsLpnStock.getRows()) {
							rownew.setString("rc_lpn_id", uuidHelper.next());
							dsLpn.add(rownew);
						}
					}
				}
			} else {
				//获取批次数据
                PageConfig pageConfig = new PageConfig();
                // Without lpn rules there is no in-list, so the whole query runs through a paged
                // select. The parent row carries the bindings, and every table passed to the
                // callback adds its rows, with new ids, to dsLpn.
                pageConfig.setPageSize(100000);
                pageConfig.setPageNo(1);
                pageConfig.getParentRow().addAll(params);
				masterDaoHelper.select(getBsLpnStock+"",pageConfig,(dt)->{
					for (DataRowImpl rownew : dt.getRows()) {
						rownew.setString("rc_lpn_id", uuidHelper.next());
						dsLpn.add(rownew);
					}
				});
			}
			
			// 仓库锁定批次
			List<DataRowImpl> rows = dsLpn.getRows();
			int startI;
			int endI;
			List<DataRowImpl> dataRows;
			// Rows go to bs_rc_lpn in slices of loopNum, with the last slice cut at the row count.
			// For example, 2300 rows give [0,1000), [1000,2000) and [2000,2300). With 2000 rows
			// the last slice is the empty [2000,2000), and with no rows there is a single empty
			// slice.
			for (int i = 0; i < (rows.size() / loopNum + 1); i++) {
				startI = i*loopNum;
				endI = (i + 1)*loopNum;
				if (i == rows.size() / loopNum) {
					endI = rows.size();
				}
				dataRows = rows.subList(startI,endI);
				masterDaoHelper.insertTable("bs_rc_lpn", dataRows);
			}

			// Both updates flip n to y only on rows whose lpn_id now appears in this rc's
			// bs_rc_lpn, so they must run after the inserts above. Rows already at y are left
			// alone.
			String updateBsLpnStock = "update bs_lpn_stock \n"
				+ "set is_rc='y',\n"
				+ "updated_by=:updated_by, \n"
				+ "updated_date=:updated_date\n"
				+ "where is_rc='n' and exists (select 1 from bs_rc_lpn x where x.lpn_id =bs_lpn_stock.lpn_id and x.org_code=bs_lpn_stock.org_code and x.rc_code =:rc_code and x.org_code=:org_code)";
			String updateBsMnLpn = "update bs_mn_lpn\n"
				+ "set is_rc='y',\n"
				+ "updated_by=:updated_by, \n"
				+ "updated_date=:updated_date\n"
				+ "where is_rc='n' and exists (select 1 from bs_rc_lpn x where x.lpn_id =bs_mn_lpn.lpn_id and x.org_code=bs_mn_lpn.org_code and x.rc_code =:rc_code and x.org_code=:org_code)";
			
			List<BsLogDto> bsLogDtosList = new ArrayList<>();
			// rcNum counts the selected rows whose is_rc was not y, which are the rows these
			// updates will actually change.
			int rcNum = 0;
			// Each row is stamped with the rc keys and audit values and gets one event whose
			// old_is_rc is the value read from stock.
			for (int i = 0; i < rows.size(); i++) {
				if (!"y".equals(rows.get(i).getString("is_rc"))) {
					rcNum = rcNum + 1;
				}
				
				rows.get(i).setString("org_code", params.getString("aorg_code"));
				rows.get(i).setString("rc_code", params.getString("arc_code"));
				rows.get(i).setDate("created_date", serverDateTime);
				rows.get(i).setString("created_by", requestHelper.getUser().getUserCode());
				rows.get(i).setString("updated_by", requestHelper.getUser().getUserCode());
				rows.get(i).setDate("updated_date", serverDateTime);

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
				bsLogDto.getBody().setString("evt_code","EVT_QCS000003");
				bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
				bsLogDto.getBody().setString("lpn",rows.get(i).getString("lpn"));
				bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
				bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
				bsLogDto.getBody().setDate("evt_date",serverDateTime);

				//组装其它items的bean
				DataRow otherRow = bsLogDto.add("bs_lpn_stock");
				otherRow.setString("old_is_rc",rows.get(i).getString("is_rc"));
				otherRow.setString("is_rc","y");

				bsLogDtosList.add(bsLogDto);
				
				// A row with a label marks every lpn rule of the same value as found and stores
				// the row's lpn_id and is_rc on it; rules still at flg 0 are handled below.
				for (DataRow RW : dsMtrl.getRows()) {
					if (rows.get(i).existsAndNotNull("lpn") 
							&& RW.getInt("rc_rule_item") == 5
							&& RW.getString("rc_rule_value").equals(rows.get(i).getString("lpn"))) {
						RW.setInt("flg", 1);
						RW.setString("lpn_id", rows.get(i).getString("lpn_id"));
						RW.setString("is_rc", rows.get(i).getString("is_rc"));
					}
				}
			}
			
			// The updates and queued events are written only when at least one row was still at n,
			// so reopening over stock that is already fully flagged writes neither.
			if (rcNum > 0) {
				DataRow rcCode = DataRowImpl.create();
				rcCode.setString("rc_code", params.getString("arc_code"));
				rcCode.setString("org_code", params.getString("aorg_code"));
				rcCode.setObject("updated_date",masterDaoHelper.getServerDateTime());
				rcCode.setObject("updated_by",requestHelper.getUser().getUserCode());
				masterDaoHelper.update(updateBsLpnStock, rcCode);
				masterDaoHelper.update(updateBsMnLpn, rcCode);
				
				insertBsLog(bsLogDtosList);
			}
			
			// 插入规则外的批次
			ArrayList<DataRow> dsSubRc = new ArrayList<DataRow>();
			ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();
			// An lpn rule with a non-empty value that matched no selected row is inserted into
			// bs_rc_lpn as a row of its own, reusing the rule row with the value copied into lpn.
			// With rules L1 and L2 and stock holding only L1, one extra row for L2 is written and
			// logged, using old_is_rc from the rule query.
			for (DataRow RW2 : dsMtrl.getRows()) {
				if (RW2.getInt("rc_rule_item") == 5 && RW2.existsAndNotEmpty("rc_rule_value") && RW2.getInt("flg") == 0 ) {
					RW2.setString("rc_lpn_id", uuidHelper.next());
					RW2.setString("org_code", params.getString("aorg_code"));
					RW2.setString("rc_code", params.getString("arc_code"));
					RW2.setString("mtrl_code", params.getString("amtrl_code"));
					RW2.setDate("created_date",serverDateTime);
					RW2.setString("created_by",requestHelper.getUser().getUserCode());
					RW2.setString("updated_by",requestHelper.getUser().getUserCode());
					RW2.setDate("updated_date",serverDateTime);
					RW2.setString("lpn", RW2.getString("rc_rule_value"));
					
					dsSubRc.add(RW2);
					
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000003");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",RW2.getString("rc_rule_value"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);
					
					DataRow otherRow = bsLogDto.add("bs_lpn_stock");
					otherRow.setString("old_is_rc",RW2.getString("is_rc"));
					otherRow.setString("is_rc","y");
					
					
					bsLogDtos.add(bsLogDto);
				}
			}
			
			// The insert and its log happen only when such unmatched rules exist.
			if (!dsSubRc.isEmpty()) {
				masterDaoHelper.insertTable("bs_rc_lpn", dsSubRc);
				insertBsLog(bsLogDtos);
			}
		
		} else {
			// 有流程锁定批次数据
			
			
			boolean isCust = false;
			boolean isProd = false;
			boolean isMo = false;
			boolean isMn = false;
			boolean isWp = false;
			// The rc's ranges are read next: items 1 to 5 set custcode, prodcode, mocode, wpcode
			// and mncode. As with rules, a repeated item keeps its last value.
			String getDsRg = new String("select rc_range_item,rc_range_value from bs_rc_range where org_code=:aorg_code and rc_code=:arc_code"); 
			DataTable dsRg = masterDaoHelper.select(getDsRg, params);
			for (DataRow RW : dsRg.getRows()) {
				if (1 == RW.getInt("rc_range_item")) {
					isCust = true;
					params.setString("custcode", RW.getString("rc_range_value"));
				} else if (2 == RW.getInt("rc_range_item")) {
					isProd = true;
					params.setString("prodcode", RW.getString("rc_range_value"));
				} else if (3 == RW.getInt("rc_range_item")) {
					isMo = true;
					params.setString("mocode", RW.getString("rc_range_value"));
				} else if (4 == RW.getInt("rc_range_item")) {
					isWp = true;
					params.setString("wpcode", RW.getString("rc_range_value"));
				} else if (5 == RW.getInt("rc_range_item")) {
					isMn = true;
					params.setString("mncode", RW.getString("rc_range_value"));
				}
			}
			

			
			// This query returns only stock rows that also have a bs_mn_lpn row, and it takes lpn,
			// lpn_id, is_rc, mn_inc and mn_code from bs_mn_lpn. The rc_lpn_id chosen here is
			// replaced by a new id for every row below.
			StringBuilder getDsLpn = new StringBuilder("select :arc_code rc_code,case when bs_mn_lpn.global_id is null then bs_lpn_stock.global_id else  bs_mn_lpn.global_id end rc_lpn_id ,bs_lpn_stock.org_code,bs_lpn_stock.global_id,bs_mn_lpn.lpn_id,bs_mn_lpn.lpn,bs_mn_lpn.is_rc,bs_mn_lpn.mn_inc,mn_code from bs_lpn_stock\n"
					+ "inner join bs_mn_lpn on bs_lpn_stock.lpn_id=bs_mn_lpn.lpn_id\n"
					+ "where bs_lpn_stock.org_code=:aorg_code and bs_lpn_stock.mtrl_code=:amtrl_code\n");
				// Rule filters apply to stock columns as in the stock branch, while the wp range
				// filters bs_mn_lpn.
				if (isSup) {
					getDsLpn.append("and bs_lpn_stock.sup_code=:supcode\n");
				}
				if (isMf) {
					getDsLpn.append("and bs_lpn_stock.mf_code=:mfcode\n");
				}
				if (isLotno) {
					getDsLpn.append("and bs_lpn_stock.lotno=:lotno\n");
				}
				if (isDC) {
					getDsLpn.append("and bs_lpn_stock.dc=:dc\n");
				}
				if (isWp) {
					getDsLpn.append("and bs_mn_lpn.wp_code=:wpcode\n");
				}
				// An order range (item 3) takes precedence over an mn range (item 5), so only one
				// of them filters mn_code. Customer and product ranges are then tested against
				// bs_mo for an order, against wms_mn by pmn_code for an mn, or against both tables
				// through a union when neither is set. For example, a customer-only rc keeps a
				// flow row whose mn_code belongs to any bs_mo or wms_mn row of that customer.
				if (isMo) {
					getDsLpn.append("and bs_mn_lpn.mn_code=:mocode\n");
					if (isCust || isProd) {
						getDsLpn.append("and exists (\n");
						getDsLpn.append("  select 1 from bs_mo tmn where tmn.org_code=bs_mn_lpn.org_code and tmn.mo_code= bs_mn_lpn.mn_code \n");
						if (isCust) {
							getDsLpn.append("  and tmn.cust_code=:custcode\n");
						}
						if (isProd) {
							getDsLpn.append("  and tmn.prod_code=:prodcode\n");
						}
						getDsLpn.append(")\n");
					}
				} else if (isMn) {
					getDsLpn.append("and bs_mn_lpn.mn_code=:mncode\n");
					if (isCust || isProd) {
						getDsLpn.append("and exists (\n");
						getDsLpn.append("  select 1 from wms_mn tmn where tmn.org_code=bs_mn_lpn.org_code and tmn.pmn_code= bs_mn_lpn.mn_code \n");
						if (isCust) {
							getDsLpn.append("  and tmn.cust_code=:custcode\n");
						}
						if (isProd) {
							getDsLpn.append("  and tmn.prod_code=:prodcode\n");
						}
						getDsLpn.append(")\n");
					}
				} else if (isCust || isProd) {
						getDsLpn.append("and exists (\n");
						getDsLpn.append("  select 1 from (\n");
						getDsLpn.append("    select cust_code,prod_code from bs_mo tmn where tmn.org_code=bs_mn_lpn.org_code and tmn.mo_code= bs_mn_lpn.mn_code \n");
						getDsLpn.append("    union all \n");
						getDsLpn.append("    select cust_code,prod_code from wms_mn tmn where tmn.org_code=bs_mn_lpn.org_code and tmn.pmn_code= bs_mn_lpn.mn_code \n");
						getDsLpn.append("  ) tmn\n");
						getDsLpn.append("  where 1=1 \n");
						if (isCust) {
							getDsLpn.append("  and tmn.cust_code=:custcode\n");
						}
						if (isProd) {
							getDsLpn.append("  and tmn.prod_code=:prodcode\n");
						}
						getDsLpn.append(")\n");
				
				}

				// This uses the same batched in-list over lists as the stock branch, or a paged
				// select when the rc has no lpn rules.
				if (isLpn) {
					getDsLpn.append("and bs_lpn_stock.lpn in(");
					for (int i = 1; i <= loopNum; i++) {
						getDsLpn.append(":lpn" + i);
						if (i < loopNum) {
							getDsLpn.append(", ");
						}
					}
					getDsLpn.append(")\n");
					if (lpnNum > 0) {
						for (int i = 0; i < lpnNum / loopNum + 1; i++) {
							for (int j = 0; j < loopNum; j++) {
								params.setString("lpn" + (j + 1), lists.get(i).get(j));
							}
							DataTable bsLpnStock = masterDaoHelper.select(getDsLpn+"", params);
							for (DataRowImpl rownew : bsLpnStock.getRows()) {
								rownew.setString("rc_lpn_id", uuidHelper.next());
								dsLpn.add(rownew);
							}
						}
					}
				} else {
					//获取批次数据
	                PageConfig pageConfig = new PageConfig();
	                pageConfig.setPageSize(100000);
	                pageConfig.setPageNo(1);
	                pageConfig.getParentRow().addAll(params);
					masterDaoHelper.select(getDsLpn+"",pageConfig,(dt)->{
						for (DataRowImpl rownew : dt.getRows()) {
							rownew.setString("rc_lpn_id", uuidHelper.next());
							dsLpn.add(rownew);
						}
					});
				}
				
				// 仓库锁定批次
				List<DataRowImpl> rows = dsLpn.getRows();
				int startI;
				int endI;
				List<DataRowImpl> dataRows;
				// The same slicing into bs_rc_lpn as in the stock branch.
				for (int i = 0; i < (rows.size() / loopNum + 1); i++) {
					startI = i*loopNum;
					endI = (i + 1)*loopNum;
					if (i == rows.size() / loopNum) {
						endI = rows.size();
					}
					dataRows = rows.subList(startI,endI);
					masterDaoHelper.insertTable("bs_rc_lpn", dataRows);
				}
				
				// 更新bs_mn_lpn
				ArrayList<DataRow> bsMnLpnList = new ArrayList<DataRow>();
				ArrayList<BsLogDto> bsLogDtoList = new ArrayList<>();
				int rcNum = 0;
				// For a row not yet at y, both the row itself and a separate dataRow get is_rc y,
				// old_is_rc n and old_mn_inc. Only dataRow goes to updateTable; the changed row
				// itself drives the log and the rule matching below.
				for (int i = 0; i < rows.size(); i++) {
					if (!"y".equals(rows.get(i).getString("is_rc"))) {
						DataRow dataRow = DataRowImpl.create();
						rows.get(i).setString("is_rc", "y");
						dataRow.setString("is_rc", "y");
						
						rows.get(i).setObject("old_is_rc", "n");
						dataRow.setObject("old_is_rc", "n");
						rows.get(i).setObject("old_mn_inc", rows.get(i).getObject("mn_inc"));
						dataRow.setObject("old_mn_inc", rows.get(i).getObject("mn_inc"));

						bsMnLpnList.add(dataRow);
						rcNum = rcNum + 1;
					}
					
					rows.get(i).setString("org_code", params.getString("aorg_code"));
					rows.get(i).setString("rc_code", params.getString("arc_code"));
					rows.get(i).setString("mtrl_code",params.getString("amtrl_code"));
					rows.get(i).setDate("created_date", serverDateTime);
					rows.get(i).setString("created_by", requestHelper.getUser().getUserCode());
					rows.get(i).setString("updated_by", requestHelper.getUser().getUserCode());
					rows.get(i).setDate("updated_date", serverDateTime);

					// Each row gets one event on bs_mn_lpn, with mn_inc and mn_code the same on
					// both sides and is_rc recorded as going from n to y.
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000005");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",rows.get(i).getString("lpn"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);

					//组装其它items的bean
					DataRow otherRow = bsLogDto.add("bs_mn_lpn");
					otherRow.setString("old_is_rc","n");
					otherRow.setString("is_rc","y");

					otherRow.setLong("old_mn_inc", rows.get(i).getLong("mn_inc"));
					otherRow.setLong("mn_inc", rows.get(i).getLong("mn_inc"));
					otherRow.setString("old_mn_code", rows.get(i).getString("mn_code"));
					otherRow.setString("mn_code", rows.get(i).getString("mn_code"));

					bsLogDtoList.add(bsLogDto);
					for (DataRow RW : dsMtrl.getRows()) {
						if (rows.get(i).existsAndNotNull("lpn") 
								&& RW.getInt("rc_rule_item") == 5
								&& RW.getString("rc_rule_value").equals(rows.get(i).getString("lpn"))) {
							RW.setInt("flg", 1);
							RW.setString("lpn_id", rows.get(i).getString("lpn_id"));
							RW.setString("is_rc", rows.get(i).getString("is_rc"));
						}
					}
				}
				// Logs and bs_mn_lpn updates are written in slices of loopNum, and only when rcNum
				// is above zero. For example, 2300 logs go out as [0,1000), [1000,2000) and
				// [2000,2300).
				if (rcNum > 0) {
					for (int i = 0; i < (bsLogDtoList.size() / loopNum + 1); i++) {
						startI = i*loopNum;
						endI = (i + 1)*loopNum;
						if (i == bsLogDtoList.size() / loopNum) {
							endI = bsLogDtoList.size();
						}
						List<BsLogDto> logDtos = bsLogDtoList.subList(startI,endI);
						insertBsLog(logDtos);
					}
					
					for (int i = 0; i < (bsMnLpnList.size() / loopNum + 1); i++) {
						startI = i*loopNum;
						endI = (i + 1)*loopNum;
						if (i == bsMnLpnList.size() / loopNum) {
							endI = bsMnLpnList.size();
						}
						List<DataRow> logDtos = bsMnLpnList.subList(startI,endI);
						
						masterDaoHelper.updateTable("bs_mn_lpn", logDtos);
					}
				}
				
				// 插入规则外的批次
				ArrayList<DataRow> dsSubRc = new ArrayList<DataRow>();
				ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();
				
				// Unmatched lpn rules are inserted as in the stock branch. Here the test only asks
				// that rc_rule_value exists, and the event carries no bs_mn_lpn item.
				for (DataRow RW2 : dsMtrl.getRows()) {
					if (RW2.getInt("rc_rule_item") == 5 && RW2.exists("rc_rule_value") && RW2.getInt("flg") == 0) {
						
						RW2.setString("rc_lpn_id", uuidHelper.next());
						RW2.setString("org_code", params.getString("aorg_code"));
						RW2.setString("rc_code", params.getString("arc_code"));
						RW2.setDate("evt_date",serverDateTime);
						RW2.setString("evt_by",requestHelper.getUser().getUserCode());
						RW2.setString("ref_trx_code", params.getString("arc_code"));
						RW2.setString("mtrl_code", params.getString("amtrl_code"));
						RW2.setDate("created_date",serverDateTime);
						RW2.setString("created_by",requestHelper.getUser().getUserCode());
						RW2.setString("updated_by",requestHelper.getUser().getUserCode());
						RW2.setDate("updated_date",serverDateTime);
						RW2.setString("lpn", RW2.getString("rc_rule_value"));
						
						dsSubRc.add(RW2);
						
						BsLogDto bsLogDto = new BsLogDto();
						bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
						bsLogDto.getBody().setString("evt_code","EVT_QCS000005");
						bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
						bsLogDto.getBody().setString("lpn",RW2.getString("rc_rule_value"));
						bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
						bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
						bsLogDto.getBody().setDate("evt_date",serverDateTime);
						bsLogDtos.add(bsLogDto);
					}
				}
				

				if (!dsSubRc.isEmpty()) {
					masterDaoHelper.insertTable("bs_rc_lpn", dsSubRc);
					insertBsLog(bsLogDtos);
				}
		}

		// Both branches end here: the header gets rc_stat 1, with the current user and time as its
		// disable and update values. Because updated_date then equals disable_date, the rule query
		// above reports is_rc y for this rc until the header changes again.
		String updateBsRc = new String("update bs_rc\n" + 
				"set rc_stat=1, \n" + 
				"disable_user=:disable_user, \n" + 
				"disable_date=:disable_date, \n" + 
				"updated_by=:disable_user, \n" + 
				"updated_date=:disable_date\n" + 
				"where org_code=:aorg_code and rc_code=:arc_code");
		params.setString("disable_user", requestHelper.getUser().getUserCode());
		params.setDate("disable_date", serverDateTime);
		masterDaoHelper.update(updateBsRc, params);
		
	}
	
	/**
	 * Closes an rc. Every label in its bs_rc_lpn is checked against other open rcs of the same
	 * material, and labels no other rc holds get is_rc n again. The header then gets rc_stat 2,
	 * the rc's bs_rc_lpn rows are deleted, and one event per former label is logged. rc_type 0
	 * releases by lpn_id on bs_lpn_stock and bs_mn_lpn; rc_type 1 releases bs_mn_lpn by mn_inc.
	 */
	@MasterTransactional
	public void rcClose(DataRow params) {
		ArrayList<String> arr = new ArrayList<String>();
		ArrayList<String> otArr = new ArrayList<String>();
		ArrayList<String> stockArr = new ArrayList<String>();
		ArrayList<String> mnArr = new ArrayList<String>();

		int loopNum = 1000;
		int lpnNum = 0;

		Date serverDateTime = masterDaoHelper.getServerDateTime();
		
		DataRowImpl checkParams = new DataRowImpl();
		checkParams.setString("model_code","bs_rc");
		checkParams.setString("org_code",params.getString("aorg_code"));
		checkParams.setString("rc_code",params.getString("arc_code"));
		checkParams.setLong("check_type", 1);
		DataRow bsRc = checkHelper.checkData(checkParams);
		// checkStat against status 1, the state rcOpen and setLbIsRc leave behind, runs before any
		// write.
		checkHelper.checkStat(bsRc, "rc_code", "rc_stat", 1);
		params.setString("amtrl_code", bsRc.getString("mtrl_code"));
		params.setInt("arc_type", bsRc.getInt("rc_type"));
		params.setInt("arc_stat", bsRc.getInt("rc_stat"));
		// These two bindings feed the release updates below, so every batch update records the
		// same user and time.
		params.setString("updated_by", requestHelper.getUser().getUserCode());
		params.setDate("updated_date",serverDateTime);
		
		// k counts the rows gathered into the current batch and rn the rows not yet flushed, so
		// the last short batch is flushed when k reaches rn.
		int k = 0;
		int rn = 0;
		// 仓库锁定
		String getDsLock = "select a.lpn_id,a.lpn,a.mn_inc ,b.is_rc\n" + 
				"from bs_rc_lpn a\n" + 
				"left join bs_lpn_stock b on a.lpn_id  =b.lpn_id \n" + 
				"where a.org_code=:aorg_code and a.rc_code=:arc_code order by a.global_id";
		// All labels of this rc, each with the is_rc of its stock row, are read before the delete
		// below removes them.
		DataTable dsLock = masterDaoHelper.select(getDsLock, params);
		rn = dsLock.size();
		if (0 == params.getInt("arc_type")) {
			for (DataRow RW : dsLock.getRows()) {
				k = k + 1;
				arr.add(RW.getString("lpn_id"));
				params.setString("lpn_id"+k, RW.getString("lpn_id"));
				// With 2500 rows, a batch is flushed at k=1000 (rn becomes 1500), again at k=1000
				// (rn becomes 500), and finally at k=500 because k has reached rn.
				if (k == loopNum || k >= rn) {
					
					// A label still held by another open type-0 rc of the same material, with no
					// pass for it, stays flagged. Unused slots of the fixed in-list are filled
					// with a literal '-'.
					StringBuilder getOLock = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn where b.org_code=:aorg_code and b.rc_code<>:arc_code and b.rc_type=0 and b.rc_stat=1 and b.mtrl_code=:amtrl_code  and c.org_code is null ");
					if (arr.size() > 0) {
						getOLock.append("and a.lpn_id in(");
						for (int i = 0; i < loopNum; i++) {
							if (i < arr.size()) {
								getOLock.append(":lpn_id" + (i + 1));
							} else {
								getOLock.append("'-'");
							}
							if (i + 1 < loopNum) {
								getOLock.append(", ");
							}
						}
						getOLock.append(")");
					}
					DataTable dsOLock = masterDaoHelper.select(getOLock+"", params);
					for (DataRow RW1 : dsOLock.getRows()) {
						// remove(Object) drops only the first equal entry, so an lpn_id listed
						// twice in the batch keeps its second copy.
						arr.remove(RW1.getString("lpn_id"));
					}
					
					// The remaining ids are copied to otArr and checked again with their own
					// bindings. Ids surviving the first check go to stockArr, and ids surviving
					// both go to mnArr.
					if (!arr.isEmpty()) {
						otArr.addAll(arr);
						// 流程
						StringBuilder getOLock1 = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn where b.org_code=:aorg_code and b.rc_code<>:arc_code and b.rc_type=0 and b.rc_stat=1 and b.mtrl_code=:amtrl_code  and c.org_code is null ");
						getOLock1.append("and a.lpn_id in(");
						for (int i = 0; i < loopNum; i++) {
							if (i < otArr.size()) {
								params.setString("lpn_id"+(i + 1), otArr.get(i));
								getOLock1.append(":lpn_id"+(i + 1));
							} else {
								getOLock1.append("'-'");
							}
							if (i + 1 < loopNum) {
								getOLock1.append(", ");
							}
						}
						getOLock1.append(")");
						DataTable dsOLock1 = masterDaoHelper.select(getOLock1+"", params);
						for (DataRow RW1 : dsOLock1.getRows()) {
							otArr.remove(RW1.getString("lpn_id"));
						}
						stockArr.addAll(arr);
						mnArr.addAll(otArr);
					}
					
					// Resetting the counters and lists starts the next batch, whose :lpn_idK
					// bindings simply overwrite the old ones.
					rn = rn - k;
					k = 0;
					arr.clear();
					otArr.clear();
				}
			}
			// Status 2 is set in the same transaction as the release. The lookups that filter on
			// rc_stat keep only 1, so once this commits they stop counting the rc.
			String setBsRc = "update bs_rc\n" + 
					"set rc_stat=2, \n" + 
					"enable_user=:enable_user, \n" + 
					"enable_date=:enable_date, \n" + 
					"updated_by=:enable_user, \n" + 
					"updated_date=:enable_date\n" + 
					"where org_code=:aorg_code and rc_code=:arc_code";
			params.setString("enable_user", requestHelper.getUser().getUserCode());
			params.setDate("enable_date", serverDateTime);

			masterDaoHelper.update(setBsRc, params);
			
			// Deleting the rc's bs_rc_lpn rows also removes it from lookups that join bs_rc_lpn
			// without a status filter, such as bsGetRcCodeForOnlineLpn.
			String deleteBsRcLpn = "delete from bs_rc_lpn \n" + 
					"where org_code=:aorg_code and rc_code=:arc_code";
			masterDaoHelper.update(deleteBsRcLpn, params);
			
			// stockArr is cut into padded batches of loopNum exactly as rcOpen cuts labels, with '
			// ' as filler.
			ArrayList<List<String>> lists = new ArrayList<List<String>>();
			if (!stockArr.isEmpty()) {
				for (int i = 0; i < stockArr.size() / loopNum + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= loopNum; j++) {
						if (j + loopNum * i <= stockArr.size()) {
							lpns.add(stockArr.get(j - 1 + loopNum * i));
						} else if (j + loopNum * i > stockArr.size()) {

							lpns.add("' '");
						}

						if (j == loopNum) {
							lists.add(lpns);
						}
					}
				}
				// Only rows still at y are reset, and the in-list always binds all loopNum :lpn_id
				// parameters.
				StringBuilder updateBsLpnStock = new StringBuilder("update bs_lpn_stock\n" + 
						"set is_rc='n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc='y' \n");
				updateBsLpnStock.append("and lpn_id in(");
				for (int i = 1; i <= loopNum; i++) {
					updateBsLpnStock.append(":lpn_id" + i);
					if (i < loopNum) {
						updateBsLpnStock.append(", ");
					}
				}
				updateBsLpnStock.append(")\n");
				
				if (!lists.isEmpty()) {
					for (int i = 0; i < lists.size(); i++) {
						for (int j = 0; j < loopNum; j++) {
							params.setString("lpn_id"+(j + 1), lists.get(i).get(j));
						}
						masterDaoHelper.update(updateBsLpnStock+"", params);
					}
				}
				
			}
			
			// lists is cleared and reused for mnArr, which resets bs_mn_lpn the same way.
			if (!mnArr.isEmpty()) {
				lists.clear();
				for (int i = 0; i < mnArr.size() / loopNum + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= loopNum; j++) {
						if (j + loopNum * i <= mnArr.size()) {
							lpns.add(mnArr.get(j - 1 + loopNum * i));
						} else if (j + loopNum * i > mnArr.size()) {

							lpns.add("' '");
						}

						if (j == loopNum) {
							lists.add(lpns);
						}
					}				
				}
				StringBuilder updateBsMnLpn = new StringBuilder("update bs_mn_lpn\n" + 
						"set is_rc='n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc='y' \n");
				updateBsMnLpn.append("and lpn_id in(");
				for (int i = 1; i <= loopNum; i++) {
					updateBsMnLpn.append(":lpn_id" + i);
					if (i < loopNum) {
						updateBsMnLpn.append(", ");
					}
				}
				updateBsMnLpn.append(")\n");
				
				if (!lists.isEmpty()) {
						for (int i = 0; i < lists.size(); i++) {
							for (int j = 0; j < loopNum; j++) {
								params.setString("lpn_id"+(j + 1), lists.get(i).get(j));
							}
							masterDaoHelper.update(updateBsMnLpn+"", params);
						}
				}

			}
			
			// 日志
			if (!dsLock.isEmpty()) {
				// One event is logged for every label of the rc, whether or not its flag was
				// reset; rows only supplies the count used to slice the logs.
				List<DataRow> rows = new ArrayList<>();
				ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();

				for (DataRowImpl RW1 : dsLock.getRows()) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", params.getString("aorg_code"));
					dataRow.setString("rc_code", params.getString("arc_code"));
					dataRow.setString("lpn", RW1.getString("lpn"));
					dataRow.setString("mtrl_code", params.getString("amtrl_code"));
					rows.add(dataRow);
					
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000004");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",RW1.getString("lpn"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);

					//组装其它items的bean
					DataRow otherRow = bsLogDto.add("bs_lpn_stock");
					otherRow.setString("old_is_rc","y");
					otherRow.setString("is_rc","n");

					bsLogDtos.add(bsLogDto);
				}
				
				int startI;
				int endI;
				List<BsLogDto> dataRows;
				// Logs are written in slices of loopNum. rows and bsLogDtos have the same size, so
				// rows.size() bounds the slices over bsLogDtos.
				for (int i = 0; i < (rows.size() / loopNum + 1); i++) {
					startI = i*loopNum;
					endI = (i + 1)*loopNum;
					if (i == rows.size() / loopNum) {
						endI = rows.size();
					}
					dataRows = bsLogDtos.subList(startI,endI);
					insertBsLog(dataRows);
				}
			}
			
		} else {
			// For rc_type 1 each batch is a table of lpn_id and mn_inc pairs, flushed by the same
			// k and rn rule.
			DataTable mapTable = new DataTable();
			for (DataRowImpl RW : dsLock.getRows()) {
				k = k + 1;
				DataRow rcRow = DataRowImpl.create();
				rcRow.setString("lpn_id",RW.getString("lpn_id"));
				rcRow.setLong("mn_inc",RW.getLong("mn_inc"));
				mapTable.add((DataRowImpl) rcRow);
				if (k == loopNum || k >= rn) {
					// 仓库
					StringBuilder getDsOLock = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a \n" + 
							"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
							"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
							"where b.org_code=:aorg_code \n" + 
							"and b.rc_code<>:arc_code \n" + 
							"and b.rc_type=0  \n" + 
							"and b.mtrl_code=:amtrl_code  \n" + 
							"and b.rc_stat=1 \n" + 
							"and c.org_code is null\n");
					// The stock-type check comes first: rows whose lpn_id another open type-0 rc
					// still holds leave the batch. :lpn_idK is bound while the text is built.
					if (mapTable.size() > 0) {
						getDsOLock.append("and a.lpn_id in(");
						for (int i = 0; i < loopNum; i++) {
							if (i < mapTable.size()) {
								getDsOLock.append(":lpn_id" + (i + 1));
								
								params.setObject("lpn_id" + (i + 1), mapTable.get(i).getObject("lpn_id"));
							} else {
								getDsOLock.append("'-'");
							}
							if (i + 1 < loopNum) {
								getDsOLock.append(", ");
							}
						}
						getDsOLock.append(")");
					}
					DataTable dsOLock = masterDaoHelper.select(getDsOLock+"", params);
					// The iterator removes every batch row with that lpn_id, not only the first.
					for (DataRow dr:dsOLock.getRows()) {
						Iterator<?> iterator = mapTable.iterator();
						while(iterator.hasNext()){
							DataRowImpl next = (DataRowImpl) iterator.next();
							if (Objects.equals(next.getString("lpn_id"),dr.getString("lpn_id"))) {
								iterator.remove();
							}
						}
					}
					
					// 流程
					if (!mapTable.isEmpty()) {
						// Next comes the flow-type check by mn_inc against other open type-1 rcs,
						// with 0 in unused slots. Any row whose mn_inc another rc holds is
						// removed.
						StringBuilder getDsOLock1 = new StringBuilder("select distinct a.mn_inc from bs_rc_lpn a \n" + 
								"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
								"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
								"where b.org_code=:aorg_code \n" + 
								"and b.rc_code<>:arc_code  \n" + 
								"and b.rc_type=1 \n" + 
								"and b.rc_stat=1 \n" + 
								"and b.mtrl_code=:amtrl_code \n" + 
								"and c.org_code is null\n");

						if (mapTable.size() > 0) {
							getDsOLock1.append("and a.mn_inc in(");
							for (int i = 0; i < loopNum; i++) {
								if (i < mapTable.size()) {
									getDsOLock1.append(":mninc"+(i + 1));
									params.setObject("mninc" + (i + 1), mapTable.get(i).getObject("mn_inc"));
								} else {
									getDsOLock1.append("0");
								}
								if (i + 1 < loopNum) {
									getDsOLock1.append(", ");
								}
							}
							getDsOLock1.append(")");
						}
						DataTable dsOLock1 = masterDaoHelper.select(getDsOLock1+"", params);
						for (DataRow dr:dsOLock1.getRows()) {
							Iterator<?> iterator = mapTable.iterator();
							while(iterator.hasNext()){
								DataRowImpl next = (DataRowImpl) iterator.next();
								if (Objects.equals(next.getLong("mn_inc"),dr.getLong("mn_inc"))) {
									iterator.remove();
								}
							}
						}
						// Rows left after both checks add their mn_inc to mnArr, except mn_inc 0,
						// which is the same value used as filler in the mn_inc in-lists.
						Iterator<?> iterator = mapTable.iterator();
						while(iterator.hasNext()){
							DataRowImpl next = (DataRowImpl) iterator.next();
							if (!Objects.equals(next.getLong("mn_inc"),0L)) {
								mnArr.add(String.valueOf(next.getLong("mn_inc")));
							}
						}
					}
					rn = rn - k;
					k = 0;
					mapTable.clear();
				}
			}
			
			// The header close and the delete match the type-0 branch.
			String updateBsRc = new String("update bs_rc\n" + 
					"set rc_stat=2, \n" + 
					"enable_user=:enable_user, \n" + 
					"enable_date=:enable_date, \n" + 
					"updated_by=:enable_user, \n" + 
					"updated_date=:enable_date\n" + 
					"where org_code=:aorg_code and rc_code=:arc_code");
			params.setString("enable_user", requestHelper.getUser().getUserCode());
			params.setDate("enable_date", serverDateTime);
			masterDaoHelper.update(updateBsRc, params);
			
			String deleteBsRc = new String("delete from bs_rc_lpn where org_code=:aorg_code and rc_code=:arc_code");
			masterDaoHelper.update(deleteBsRc, params);
			
			// mnArr is cut into padded batches of loopNum with "0" as filler, and each entry is
			// parsed back to a long for the :mninc bindings. For example, 1500 values give a batch
			// of 1000 and a batch of 500 values plus 500 zeros.
			if (!mnArr.isEmpty()) {

				ArrayList<List<String>> lists = new ArrayList<List<String>>();
				for (int i = 0; i < mnArr.size() / loopNum + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= loopNum; j++) {
						if (j + loopNum * i <= mnArr.size()) {
							lpns.add(mnArr.get(j - 1 + loopNum * i));
						} else if (j + loopNum * i > mnArr.size()) {

							lpns.add("0");
						}

						if (j == loopNum) {
							lists.add(lpns);
						}
					}				
				}
				StringBuilder updateBsMnLpn = new StringBuilder("update bs_mn_lpn\n" + 
						"set is_rc='n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc='y' \n");
				updateBsMnLpn.append("and mn_inc in(");
				for (int i = 1; i <= loopNum; i++) {
					updateBsMnLpn.append(":mninc" + i);
					if (i < loopNum) {
						updateBsMnLpn.append(", ");
					}
				}
				updateBsMnLpn.append(")\n");
				
					for (int i = 0; i < lists.size(); i++) {
						for (int j = 0; j < loopNum; j++) {
							params.setLong("mninc"+(j + 1), Long.valueOf(lists.get(i).get(j)));
						}
						masterDaoHelper.update(updateBsMnLpn+"", params);
					}
			}
			
			// One event is logged per label, on bs_mn_lpn, with mn_inc unchanged and is_rc going
			// from y to n.
			if (!dsLock.isEmpty()) {
				List<DataRowImpl> rows = new ArrayList<>();
				ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();

				for (DataRowImpl RW1 : dsLock.getRows()) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", params.getString("aorg_code"));
					dataRow.setString("rc_code", params.getString("arc_code"));
					dataRow.setString("lpn", RW1.getString("lpn"));
					dataRow.setString("mtrl_code", params.getString("amtrl_code"));
					rows.add(((DataRowImpl)dataRow));
					
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000006");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",RW1.getString("lpn"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);

					//组装其它items的bean
					DataRow otherRow = bsLogDto.add("bs_mn_lpn");
					otherRow.setString("old_is_rc","y");
					otherRow.setString("is_rc","n");

					otherRow.setLong("old_mn_inc",RW1.getLong("mn_inc"));
					otherRow.setLong("mn_inc",RW1.getLong("mn_inc"));

					bsLogDtos.add(bsLogDto);
				}
				
				int startI;
				int endI;
				List<BsLogDto> dataRows;
				for (int i = 0; i < (rows.size() / loopNum + 1); i++) {
					startI = i*loopNum;
					endI = (i + 1)*loopNum;
					if (i == rows.size() / loopNum) {
						endI = rows.size();
					}
					dataRows = bsLogDtos.subList(startI,endI);
					insertBsLog(dataRows);
				}
			}
		}
	}
	
	/**
	 * Releases one label, alpn, within an open rc. It reads the rc's bs_rc_lpn rows for that
	 * label, keeps only the ids or mn_inc values no other open rc holds, resets is_rc to n and
	 * logs each row. It writes no bs_rc_pass row itself, carries no transaction annotation, and
	 * uses batches of 100 instead of 1000.
	 */
	public void setRcPassSave(DataRow params) {
		checkHelper.checkParams(params,new String[]{"aorg_code","arc_code","alpn"},5);
		
		ArrayList<String> arr = new ArrayList<String>();
		ArrayList<String> otArr = new ArrayList<String>();
		ArrayList<String> stockArr = new ArrayList<String>();
		ArrayList<String> mnArr = new ArrayList<String>();
		
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		
		DataRowImpl checkParams = new DataRowImpl();
		checkParams.setString("model_code","bs_rc");
		checkParams.setString("org_code",params.getString("aorg_code"));
		checkParams.setString("rc_code",params.getString("arc_code"));
		checkParams.setLong("check_type", 1);
		DataRow bsRc = checkHelper.checkData(checkParams);
		
		params.setString("amtrl_code", bsRc.getString("mtrl_code"));
		params.setInt("arc_type", bsRc.getInt("rc_type"));
		params.setInt("arc_stat", bsRc.getInt("rc_stat"));
		params.setString("updated_by", requestHelper.getUser().getUserCode());
		params.setDate("updated_date",serverDateTime);
		
		// The status check against 1 comes after the copies into params but before every write.
		checkHelper.checkStat(bsRc, "rc_code", "rc_stat", 1);

		int k = 0;
		int rn  = 0;
		// 仓库锁定
		String getDsLock = "select a.lpn_id,a.lpn,a.mn_inc,b.is_rc\n" + 
				"from bs_rc_lpn a\n" + 
				"left join bs_mn_lpn b on a.lpn_id  =b.lpn_id and a.org_code =b.org_code  \n" + 
				"where a.org_code=:aorg_code and a.rc_code=:arc_code and a.lpn=:alpn order by a.global_id";
		// Only this label's rows in the rc are read. is_rc is taken from bs_mn_lpn even for a
		// type-0 rc, and that value becomes old_is_rc in the logs.
		DataTable dsLock = masterDaoHelper.select(getDsLock, params);
		rn = dsLock.size();
		
		if (0 == params.getInt("arc_type")) {
			
			
			for (DataRow RW : dsLock.getRows()) {
				k = k + 1;
				arr.add(RW.getString("lpn_id"));
				params.setString("lpn_id"+k, RW.getString("lpn_id"));

				// Batches flush at 100 rows or at the last remaining row, so 250 rows flush at
				// 100, 100 and 50.
				if (k == 100 || k >= rn) {
					StringBuilder getOLock = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a \n" + 
							"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
							"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
							"where b.org_code=:aorg_code \n" + 
							"and b.rc_code<>:arc_code \n" + 
							"and b.rc_type=0 \n" + 
							"and b.rc_stat=1 \n" + 
							"and b.mtrl_code=:amtrl_code \n" + 
							"and c.org_code is null \n");
					if (arr.size() > 0) {
						getOLock.append("and a.lpn_id in(");
						for (int i = 0; i < 100; i++) {
							if (i < arr.size()) {
								getOLock.append(":lpn_id" + (i + 1));
							} else {
								getOLock.append("'-'");
							}
							if (i + 1 < 100) {
								getOLock.append(", ");
							}
						}
						getOLock.append(")");
					}
					DataTable dsOLock = masterDaoHelper.select(getOLock+"", params);
					for (DataRow RW1 : dsOLock.getRows()) {
						arr.remove(RW1.getString("lpn_id"));
					}
					
					// Ids held by another open type-0 rc were dropped first. The rest are copied
					// to otArr and checked against open type-1 rcs. stockArr therefore gets ids
					// free of stock-type holds and mnArr gets ids free of both kinds, and they
					// reset bs_lpn_stock and bs_mn_lpn respectively.
					if (!arr.isEmpty()) {
						otArr.addAll(arr);
					
						StringBuilder getOLock1 = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a \n" + 
								"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
								"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
								"where b.org_code=:aorg_code \n" + 
								"and b.rc_code<>:arc_code  \n" + 
								"and b.rc_type=1 \n" + 
								"and b.rc_stat=1  \n" + 
								"and b.mtrl_code=:amtrl_code \n" + 
								"and c.org_code is null \n");
						getOLock1.append("and a.lpn_id in(");
						for (int i = 0; i < 100; i++) {
							if (i < otArr.size()) {
								params.setString("lpn_id" + (i + 1), otArr.get(i));
								getOLock1.append(":lpn_id"+(i + 1));
							} else {
								getOLock1.append("'-'");
							}
							if (i + 1 < 100) {
								getOLock1.append(", ");
							}
						}
						getOLock1.append(")");
						DataTable dsOLock1 = masterDaoHelper.select(getOLock1+"", params);
						for (DataRow RW1 : dsOLock1.getRows()) {
							otArr.remove(RW1.getString("lpn_id"));
						}
						stockArr.addAll(arr);
						mnArr.addAll(otArr);
					}
					rn = rn - k;
					k = 0;
					arr.clear();
					otArr.clear();
				}
			}
			params.setString("enable_user", requestHelper.getUser().getUserCode());
			params.setDate("enable_date", serverDateTime);
			
			ArrayList<List<String>> lists = new ArrayList<List<String>>();
			// Padded batches of 100 with ' ' as filler, cut the same way as in rcClose.
			if (!stockArr.isEmpty()) {
				for (int i = 0; i < stockArr.size() / 100 + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= 100; j++) {
						if (j + 100 * i <= stockArr.size()) {
							lpns.add(stockArr.get(j - 1 + 100 * i));
						} else if (j + 100 * i > stockArr.size()) {
							lpns.add("' '");
						}
						
						if (j == 100) {
							lists.add(lpns);
						}
					}
				}
				StringBuilder updateBsLpnStock = new StringBuilder("update bs_lpn_stock\n" + 
						"set is_rc='n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc='y' \n");
				updateBsLpnStock.append("and lpn_id in(");
				for (int i = 1; i <= 100; i++) {
					updateBsLpnStock.append(":lpn_id" + i);
					if (i < 100) {
						updateBsLpnStock.append(", ");
					}
				}
				updateBsLpnStock.append(")\n");
				
				if (!lists.isEmpty()) {
					for (int i = 0; i < lists.size(); i++) {
						for (int j = 0; j < 100; j++) {
							params.setString("lpn_id"+(j + 1), lists.get(i).get(j));
						}
						// The updated row count is printed to standard output when positive;
						// nothing else reads it.
						int update = masterDaoHelper.update(updateBsLpnStock+"", params);
						if (update > 0) {
							System.out.println("updateBsLpnStock返回结果数:" + update);
						}
					}
				}
			}
			
			// bs_mn_lpn is reset by lpn_id for the ids that passed both checks, using N-prefixed
			// literals.
			if (!mnArr.isEmpty()) {
				lists.clear();
				for (int i = 0; i < mnArr.size() / 100 + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= 100; j++) {
						if (j + 100 * i <= mnArr.size()) {
							lpns.add(mnArr.get(j - 1 + 100 * i));
						} else if (j + 100 * i > mnArr.size()) {
							lpns.add("' '");
						}
						
						if (j == 100) {
							lists.add(lpns);
						}
					}
				}
				
				StringBuilder updateBsMnLpn = new StringBuilder("update bs_mn_lpn\n" + 
						"set is_rc=N'n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc=N'y' \n");
				updateBsMnLpn.append("and lpn_id in(");
				for (int i = 1; i <= 100; i++) {
					updateBsMnLpn.append(":lpn_id" + i);
					if (i < 100) {
						updateBsMnLpn.append(", ");
					}
				}
				updateBsMnLpn.append(")\n");
				
				if (!lists.isEmpty()) {
					for (int i = 0; i < lists.size(); i++) {
						for (int j = 0; j < 100; j++) {
							params.setString("lpn_id"+(j + 1), lists.get(i).get(j));
						}
						masterDaoHelper.update(updateBsMnLpn+"", params);
					}
				}
			}
			
			// One event per row on bs_mn_lpn records is_rc going from the value read to n; the
			// events are written in slices of 10000.
			if (!dsLock.isEmpty()) {
				List<DataRowImpl> rows = new ArrayList<>();
				ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();
				
				for (DataRowImpl RW1 : dsLock.getRows()) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", params.getString("aorg_code"));
					dataRow.setString("rc_code", params.getString("arc_code"));
					dataRow.setString("mtrl_code", params.getString("amtrl_code"));
					dataRow.setString("lpn", RW1.getString("lpn"));
					rows.add(((DataRowImpl)dataRow));
					
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000007");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",RW1.getString("lpn"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);

					//组装其它items的bean
					DataRow otherRow = bsLogDto.add("bs_mn_lpn");
					otherRow.setString("old_is_rc",RW1.getString("is_rc"));
					otherRow.setString("is_rc","n");

					bsLogDtos.add(bsLogDto);
				}
				
				int startI;
				int endI;
				List<BsLogDto> dataRows;
				for (int i = 0; i < (rows.size() / 10000 + 1); i++) {
					startI = i*10000;
					endI = (i + 1)*10000;
					if (i == rows.size() / 10000) {
						endI = rows.size();
					}
					dataRows = bsLogDtos.subList(startI,endI);
					insertBsLog(dataRows);
				}
			}
			
		} else {
			// The map goes from lpn_id to mn_inc. An lpn_id seen twice in a batch keeps its last
			// mn_inc and takes one entry, so the map can hold fewer entries than k.
			HashMap<String, Long> aMap = new HashMap<String,Long>(16);
			for (DataRowImpl RW : dsLock.getRows()) {
				k = k + 1;
				
				aMap.put(RW.getString("lpn_id"),RW.getLong("mn_inc"));
				
				params.setString("lpn_id"+k, RW.getString("lpn_id"));
				params.setLong("mninc"+k, RW.getLong("mn_inc"));
				
				
				if (k == 100 || k >= rn) {
					StringBuilder getDsOLock = new StringBuilder("select distinct a.lpn_id from bs_rc_lpn a \n" + 
							"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
							"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
							"where b.org_code=:aorg_code \n" + 
							"and b.rc_code<>:arc_code \n" + 
							"and b.rc_type=0  \n" + 
							"and b.mtrl_code=:amtrl_code \n" + 
							"and b.rc_stat=1 \n" + 
							"and c.org_code is null \n");
					// Placeholders and bindings are rebuilt in the map's own iteration order,
					// overwriting those set while rows were collected.
					if (aMap.size() > 0) {
						List<String> lpnIds = new ArrayList<String>(aMap.keySet());
						getDsOLock.append("and a.lpn_id in(");
						for (int i = 0; i < 100; i++) {
							if (i < aMap.size()) {
								getDsOLock.append(":lpn_id"+(i + 1));
								params.setString("lpn_id"+(i + 1), lpnIds.get(i));
							} else {
								getDsOLock.append("'-'");
							}
							if (i + 1 < 100) {
								getDsOLock.append(", ");
							}
						}
						getDsOLock.append(")");
					}
					DataTable dsOLock = masterDaoHelper.select(getDsOLock+"", params);
					for (DataRow RW1 : dsOLock.getRows()) {

						aMap.remove(RW1.getString("lpn_id"));
					}
					
					// Entries still in the map are checked by mn_inc against other open type-1
					// rcs, with 0 as filler, and every key whose mn_inc another rc holds is
					// removed.
					if (!aMap.isEmpty()) {
						
						StringBuilder getDsOLock1 = new StringBuilder("select distinct a.mn_inc from bs_rc_lpn a \n" + 
								"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
								"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
								"where b.org_code=:aorg_code \n" + 
								"and b.rc_code<>:arc_code  \n" + 
								"and b.rc_type=1 \n" + 
								"and b.rc_stat=1 \n" + 
								"and b.mtrl_code=:amtrl_code \n" + 
								"and c.org_code is null\n");
						if (aMap.size() > 0) {
							List<Long> mnincs = new ArrayList<Long>(aMap.values());
							getDsOLock1.append("and a.mn_inc in(");
							for (int i = 0; i < 100; i++) {
								if (i < aMap.size()) {
									getDsOLock1.append(":mninc"+(i + 1));
									params.setLong("mninc"+(i + 1), mnincs.get(i));
								} else {
									getDsOLock1.append("0");
								}
								if (i + 1 < 100) {
									getDsOLock1.append(", ");
								}
							}
							getDsOLock1.append(")");
						}
						DataTable dsOLock1 = masterDaoHelper.select(getDsOLock1+"", params);
						for (DataRow RW1 : dsOLock1.getRows()) {
							Set<String> keySet = aMap.keySet();
							Iterator<String> iterator = keySet.iterator();
							while(iterator.hasNext()){
								String next = iterator.next();
								if (aMap.get(next).longValue() == RW1.getLong("mn_inc")) {
									iterator.remove();
								}
							}
						}
						// Whatever remains, except mn_inc 0, goes to mnArr as text.
						Set<String> keySet = aMap.keySet();
						Iterator<String> iterator = keySet.iterator();
						while(iterator.hasNext()){
							String next = iterator.next();
							if (aMap.get(next).longValue() != 0) {
								mnArr.add(String.valueOf(aMap.get(next)));
							}
						}
					}
				rn = rn - k;
				k = 0;
				aMap.clear();
				}
			}
			// The same padded batches of 100 with "0" filler; here the values are parsed with
			// Integer.parseInt and bound as int.
			if (!mnArr.isEmpty()) {
				ArrayList<List<String>> lists = new ArrayList<List<String>>();
				for (int i = 0; i < mnArr.size() / 100 + 1; i++) {
					ArrayList<String> lpns = new ArrayList<String>();
					for (int j = 1; j <= 100; j++) {
						if (j + 100 * i <= mnArr.size()) {
							lpns.add(mnArr.get(j - 1+ 100 * i));
						} else if (j + 100 * i > mnArr.size()) {
							lpns.add("0");
						}
						
						if (j == 100) {
							lists.add(lpns);
						}
					}
				}
				
				StringBuilder updateBsMnLpn = new StringBuilder("update bs_mn_lpn\n" + 
						"set is_rc='n', updated_date=:updated_date, updated_by=:updated_by \n" + 
						"where is_rc='y' \n");
				updateBsMnLpn.append("and mn_inc in(");
				for (int i = 1; i <= 100; i++) {
					updateBsMnLpn.append(":mninc" + i);
					if (i < 100) {
						updateBsMnLpn.append(", ");
					}
				}
				updateBsMnLpn.append(")\n");
				for (int i = 0; i < lists.size(); i++) {
					for (int j = 0; j < 100; j++) {
						params.setInt("mninc"+(j + 1), Integer.parseInt(lists.get(i).get(j)));
					}
					masterDaoHelper.update(updateBsMnLpn+"", params);
				}
			}
			
			// Events on bs_mn_lpn keep mn_inc unchanged and record is_rc going from the value read
			// to n. They go straight to bsInternalService in slices of 10000.
			if (!dsLock.isEmpty()) {
				List<DataRowImpl> rows = new ArrayList<>();
				ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();
				for (DataRowImpl RW1 : dsLock.getRows()) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", params.getString("aorg_code"));
					dataRow.setString("rc_code", params.getString("arc_code"));
					dataRow.setString("lpn", RW1.getString("lpn"));
					dataRow.setString("mtrl_code", params.getString("amtrl_code"));
					rows.add(((DataRowImpl)dataRow));
					
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
					bsLogDto.getBody().setString("evt_code","EVT_QCS000009");
					bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setString("lpn",RW1.getString("lpn"));
					bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
					bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
					bsLogDto.getBody().setDate("evt_date",serverDateTime);

					//组装其它items的bean
					DataRow otherRow = bsLogDto.add("bs_mn_lpn");
					otherRow.setString("old_is_rc",RW1.getString("is_rc"));
					otherRow.setString("is_rc","n");
					
					otherRow.setLong("old_mn_inc", RW1.getLong("mn_inc"));
					otherRow.setLong("mn_inc", RW1.getLong("mn_inc"));

					bsLogDtos.add(bsLogDto);
				}
				
				int startI;
				int endI;
				List<BsLogDto> dataRows;
				for (int i = 0; i < (bsLogDtos.size() / 10000 + 1); i++) {
					startI = i*10000;
					endI = (i + 1)*10000;
					if (i == bsLogDtos.size() / 10000) {
						endI = bsLogDtos.size();
					}
					dataRows = bsLogDtos.subList(startI,endI);
					bsInternalService.internalInsertBsLog(dataRows);
				}
			}
		}
		
	}
	
	/**
	 * Relocks one label, alpn, of an open rc. When the rc has bs_rc_lpn rows for it, matching
	 * bs_mn_lpn rows of the material (and, for rc_type 0, bs_lpn_stock rows) go from n back to y,
	 * and one event per row is logged.
	 */
	public void setRcPassDelete(DataRow params) {
		checkHelper.checkParams(params,new String[]{"aorg_code","arc_code","alpn"},5);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		
		DataRowImpl checkParams = new DataRowImpl();
		checkParams.setString("model_code","bs_rc");
		checkParams.setString("org_code",params.getString("aorg_code"));
		checkParams.setString("rc_code",params.getString("arc_code"));
		checkParams.setLong("check_type", 1);
		DataRow bsRc = checkHelper.checkData(checkParams);
		params.setString("amtrl_code", bsRc.getString("mtrl_code"));
		
		params.setInt("arc_type", bsRc.getInt("rc_type"));
		params.setInt("arc_stat", bsRc.getInt("rc_stat"));
		params.setString("updated_by", requestHelper.getUser().getUserCode());
		params.setDate("updated_date", serverDateTime);
		
		checkHelper.checkStat(bsRc, "rc_code", "rc_stat", 1);

		String getDsLock = "select a.lpn_id,a.lpn,a.mn_inc,b.is_rc\n" + 
				"from bs_rc_lpn a\n" + 
				"left join bs_mn_lpn b on a.lpn_id  =b.lpn_id and a.org_code =b.org_code \n" + 
				"where a.org_code=:aorg_code and a.rc_code=:arc_code and a.lpn=:alpn order by a.global_id";
		DataTable dsLock = masterDaoHelper.select(getDsLock, params);
		// When the rc has no row for the label, nothing is updated or logged.
		if (!dsLock.isEmpty()) {
			List<DataRowImpl> rows = new ArrayList<>();
			ArrayList<BsLogDto> bsLogDtos = new ArrayList<>();
			
			for (DataRowImpl RW1 : dsLock.getRows()) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", params.getString("aorg_code"));
				dataRow.setString("rc_code", params.getString("arc_code"));
				dataRow.setString("mtrl_code", params.getString("amtrl_code"));

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code",params.getString("aorg_code"));
				bsLogDto.getBody().setString("evt_code", "EVT_QCS000007");
				bsLogDto.getBody().setString("evt_by",requestHelper.getUser().getUserCode());
				bsLogDto.getBody().setString("lpn",RW1.getString("lpn"));
				bsLogDto.getBody().setString("mtrl_code", params.getString("amtrl_code"));
				bsLogDto.getBody().setString("ref_trx_code", params.getString("arc_code"));
				bsLogDto.getBody().setDate("evt_date",serverDateTime);
				// The first event code is only a default; the rc type decides which code is kept.
				if (params.getInt("arc_type") == 0) {
					bsLogDto.getBody().setString("evt_code", "EVT_QCS000008");
				} else {
					bsLogDto.getBody().setString("evt_code", "EVT_QCS000010");
				}
				
				//组装其它items的bean
				DataRow otherRow = bsLogDto.add("bs_mn_lpn");
				otherRow.setString("old_is_rc",RW1.getString("is_rc"));
				otherRow.setString("is_rc","y");
				bsLogDtos.add(bsLogDto);
				dataRow.setString("lpn", RW1.getString("lpn"));
				rows.add(((DataRowImpl)dataRow));			
			}
			// The exists test matches bs_rc_lpn by lpn_id and label alone. The material filter
			// applies to the updated table, and only rows at n change.
			if (0 == params.getInt("arc_type")) {
				String updateBsLpnStock = "update bs_lpn_stock a\n" + 
						"set is_rc='y',updated_date=:updated_date,updated_by=:updated_by \n" + 
						"where exists(\n" + 
						"select 1 from bs_rc_lpn x where a.lpn_id=x.lpn_id and x.lpn=:alpn\n" + 
						") and is_rc='n' and mtrl_code=:amtrl_code\n";
				masterDaoHelper.update(updateBsLpnStock, params);
			} 
			
			// bs_mn_lpn is relocked the same way for both rc types.
			String updateBsMnLpn = "update bs_mn_lpn a \n" + 
					"set is_rc='y',updated_date=:updated_date,updated_by=:updated_by \n" + 
					"where exists(\n" + 
					"select 1 from bs_rc_lpn x where a.lpn_id=x.lpn_id and x.lpn=:alpn\n" + 
					") and is_rc='n' and mtrl_code=:amtrl_code\n";
			masterDaoHelper.update(updateBsMnLpn, params);
			
			int startI;
			int endI;
			List<BsLogDto> dataRows;
			// Events go out in slices of 10000, and rows and bsLogDtos have the same size.
			for (int i = 0; i < (rows.size() / 10000 + 1); i++) {
				startI = i*10000;
				endI = (i + 1)*10000;
				if (i == rows.size() / 10000) {
					endI = rows.size();
				}
				dataRows = bsLogDtos.subList(startI,endI);
				insertBsLog(dataRows);
			}
		}
		
	}
	
	/**
	 * Returns a row whose rc_code names the open type-0 rc holding the label with id alpn_id, or
	 * an empty string when none holds it.
	 */
	public DataRow bsGetLpnGlobalRcCode(DataRow params) {
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code","alpn_id"},5);
		
		DataRow dataRow = DataRowImpl.create();
		String result = "";
		//若行号加入，筛选出未通过的标准
		String getDsOLock = "select max(a.rc_code) rc_code from bs_rc_lpn a \n" + 
				"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
				"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
				"where b.org_code=:aorg_code \n" + 
				"and a.lpn_id=:alpn_id  \n" + 
				"and b.rc_type=0 \n" + 
				"and b.rc_stat=1 \n" + 
				"and c.org_code is null \n" + 
				"and b.mtrl_code=:amtrl_code ";
		// First choice is the greatest rc_code among open type-0 rcs of the material that list
		// this lpn_id in bs_rc_lpn and have no pass row for its label.
		DataRow dsOLock = masterDaoHelper.selectOne(getDsOLock, params);
		// selectOne may give no row, or a row whose max is null; both cases fall through to the
		// rule check.
		if (null != dsOLock && !dsOLock.existsAndIsNull("rc_code")) {
			result = dsOLock.getString("rc_code");
		} else {
			//符合规则且移动不在标准中的所有对象
			String getDsRc = "select max(rc_code) rc_code \n" + 
					"from ( select a.rc_code,max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)  sup_code,\n" + 
					"  max(case when b.rc_rule_item=2 then b.rc_rule_value else null end) mf_code,\n" + 
					"  max(case when b.rc_rule_item=3 then b.rc_rule_value else null end) lotno,\n" + 
					"  max(case when b.rc_rule_item=4 then b.rc_rule_value else null end) dc,\n" + 
					"  max(case when b.rc_rule_item=5 then b.rc_rule_value else null end) lpn\n" + 
					"from bs_rc a \n" + 
					"  left join bs_rc_rule b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
					"where a.org_code=:aorg_code and a.rc_type=0 and a.rc_stat=1 and a.mtrl_code=:amtrl_code \n" + 
					"group by a.rc_code ) a \n" + 
					"where exists(select 1 \n" + 
					"  from bs_lpn_stock x \n" + 
					"  where x.org_code=:aorg_code \n" + 
					"  and x.lpn_id=:alpn_id\n" + 
					"  and x.mtrl_code=:amtrl_code \n" + 
					"  and 1=case when a.sup_code is null or a.sup_code=x.sup_code then 1 else 0 end\n" + 
					"  and 1=case when a.mf_code is null or a.mf_code=x.mf_code then 1 else 0 end\n" + 
					"  and 1=case when a.lotno is null or a.lotno=x.lotno then 1 else 0 end\n" + 
					"  and 1=case when a.dc is null or a.dc=x.dc then 1 else 0 end\n" + 
					"  and 1=case when a.lpn is null or a.lpn=x.lpn then 1 else 0 end )\n" + 
					"  and not exists(select 1 from bs_rc_pass x where a.rc_code=x.rc_code and x.org_code=:aorg_code and x.lpn_id=:alpn_id )\n";
			
			// The fallback goes by rules. Each open type-0 rc's rules are pivoted into one row,
			// where a null column matches anything. The rc counts when the stock row with this
			// lpn_id matches every column and the rc has no pass for this lpn_id. Repeated rules
			// for one item collapse to their greatest value through max. For rules sup S1 and
			// lotno T1, stock with S1 and T1 matches, but stock with S1 and T2 does not.
			DataRow dsRc = masterDaoHelper.selectOne(getDsRc, params);
			
			if (null != dsRc && !dsRc.existsAndIsNull("rc_code")) {
				result = dsRc.getString("rc_code");
			} else {
				result = "";
			}
		}
		
		dataRow.setString("rc_code", result);
		return dataRow;
		
	}
	
	/*
		根据lpn获取全局挂账的rc_code
	*/
	public DataRow bsGetGlobalRcCodeByLpn(DataRow params) {
		
		// Performs the same two-step lookup as bsGetLpnGlobalRcCode, keyed by the label text alpn
		// instead of lpn_id. It also returns an empty rc_code rather than null when nothing holds
		// the label.
		checkHelper.checkParams(params, new String[]{"aorg_code", "amtrl_code", "alpn"}, 5);
		
		DataRow dataRow = DataRowImpl.create();
		String result = "";
		
		//若行号加入，筛选出未通过的标准
		String getDsOLock = "select max(a.rc_code) rc_code from bs_rc_lpn a \n" + 
				"inner join bs_rc b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
				"left join bs_rc_pass c on b.org_code=c.org_code and b.rc_code=c.rc_code and a.lpn=c.lpn \n" + 
				"where b.org_code=:aorg_code \n" + 
				"and a.lpn=:alpn \n" + 
				"and b.rc_type=0 \n" + 
				"and b.rc_stat=1 \n" + 
				"and c.org_code is null \n" + 
				"and b.mtrl_code=:amtrl_code \n";
		DataRow dsOLock = masterDaoHelper.selectOne(getDsOLock,params);
		if (dsOLock != null && !dsOLock.existsAndIsNull("rc_code")) {
			result = dsOLock.getString("rc_code");
		} else {
			//符合规则且移动不在标准中的所有对象
			String getDsRc = "select max(rc_code) rc_code \n" + 
					"from ( select a.rc_code,max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)  sup_code,\n" + 
					"max(case when b.rc_rule_item=2 then b.rc_rule_value else null end) mf_code,\n" + 
					"max(case when b.rc_rule_item=3 then b.rc_rule_value else null end) lotno,\n" + 
					"max(case when b.rc_rule_item=4 then b.rc_rule_value else null end) dc,\n" + 
					"max(case when b.rc_rule_item=5 then b.rc_rule_value else null end) lpn\n" + 
					"from bs_rc a \n" + 
					"left join bs_rc_rule b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
					"where a.org_code=:aorg_code and a.rc_type=0 and a.rc_stat=1 and a.mtrl_code=:amtrl_code \n" + 
					"group by a.rc_code ) a \n" + 
					"where exists(select 1 \n" + 
					"from bs_lpn_stock x \n" + 
					"where x.org_code=:aorg_code \n" + 
					"and x.lpn=:alpn \n" + 
					"and x.mtrl_code=:amtrl_code \n" + 
					"and 1=case when a.sup_code is null or a.sup_code=x.sup_code then 1 else 0 end\n" + 
					"and 1=case when a.mf_code is null or a.mf_code=x.mf_code then 1 else 0 end\n" + 
					"and 1=case when a.lotno is null or a.lotno=x.lotno then 1 else 0 end\n" + 
					"and 1=case when a.dc is null or a.dc=x.dc then 1 else 0 end\n" + 
					"and 1=case when a.lpn is null or a.lpn=x.lpn then 1 else 0 end )\n" + 
					"and not exists(select 1 from bs_rc_pass x where a.rc_code=x.rc_code and x.org_code=:aorg_code and x.lpn=:alpn)\n";
			
			// Here the pass check in the rule query matches by label rather than by lpn_id.
			DataRow dsRc = masterDaoHelper.selectOne(getDsRc, params);
			if (dsRc != null && !dsRc.existsAndIsNull("rc_code")) {
				result = dsRc.getString("rc_code");
			} else {
				result = "";
			}
			
		}
		
		dataRow.setString("rc_code", result);
		return dataRow;
	}

	/**
	 * Checks a whole list of labels and throws a BusinessException naming the first hit instead of
	 * returning a value. It returns normally only when no label in alpns is held by an open type-0
	 * rc, either through bs_rc_lpn or by rules.
	 */
	public void bsGetGlobalRcCodeByLpns(DataRow params) {
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code","alpns"},5);

		List<String> alpns = params.getObject("alpns",List.class);
		// Labels are handled in the groups BsUtils.splitList returns for size 500. lpn_list is
		// rebound for each group and is left in params afterwards.
		List<List<String>> lpnGrpList = BsUtils.splitList(alpns,500);
		for(List<String> lpnList:lpnGrpList){
			params.setObject("lpn_list",lpnList);
			// row_number over rc_code descending, filtered to cn=1, keeps a single row: the hit
			// with the greatest rc_code in the group. The message names that rc and its label.
			String getDsOLock = "select a.lpn, a.rc_code from (\n" +
					"select a.lpn, b.rc_code, row_number() over(order by b.rc_code desc) cn\n" +
					"from bs_rc_lpn a\n" +
					"inner join bs_rc b on a.org_code = b.org_code and a.rc_code = b.rc_code\n" +
					"left join bs_rc_pass c on b.org_code = c.org_code and b.rc_code = c.rc_code and a.lpn = c.lpn\n" +
					"where b.org_code =:aorg_code and a.lpn in (:lpn_list) and b.rc_type = 0 and b.rc_stat = 1\n" +
					"and c.org_code is null and b.mtrl_code =:amtrl_code) a where cn=1";
			DataTable dataTable = masterDaoHelper.select(getDsOLock,params);
			if(dataTable.isNotEmpty()){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0834",new Object[]{dataTable.get(0).getString("lpn"),dataTable.get(0).getString("rc_code")}));
			}

			// The not exists test drops an rc for an lpn that has a pass for it.
			String sql = "with temp_rc as (\n" +
					"\tselect a.rc_code, max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)  sup_code,\n" +
					"  max(case when b.rc_rule_item=2 then b.rc_rule_value else null end) mf_code,\n" +
					"  max(case when b.rc_rule_item=3 then b.rc_rule_value else null end) lotno,\n" +
					"  max(case when b.rc_rule_item=4 then b.rc_rule_value else null end) dc,\n" +
					"  max(case when b.rc_rule_item=5 then b.rc_rule_value else null end) lpn\n" +
					"\tfrom bs_rc a \n" +
					"\t  left join bs_rc_rule b on a.org_code = b.org_code and a.rc_code=b.rc_code \n" +
					"\twhere a.org_code =:aorg_code and a.rc_type = 0 and a.rc_stat = 1 and a.mtrl_code =:amtrl_code \n" +
					"\tgroup by a.rc_code )\n" +
					"select a.lpn, a.rc_code from (\n" +
					"  select x.lpn, a.rc_code, row_number() over(order by a.rc_code desc) cn \n" +
					"  from bs_lpn_stock x \n" +
					"  inner join temp_rc a on \n" +
					"\t   1=case when a.sup_code is null or a.sup_code = x.sup_code then 1 else 0 end\n" +
					"\t  and 1=case when a.mf_code is null or a.mf_code = x.mf_code then 1 else 0 end\n" +
					"\t  and 1=case when a.lotno is null or a.lotno = x.lotno then 1 else 0 end\n" +
					"\t  and 1=case when a.dc is null or a.dc = x.dc then 1 else 0 end\n" +
					"\t  and 1=case when a.lpn is null or a.lpn = x.lpn then 1 else 0 end\n" +
					"  where x.org_code =:aorg_code \n" +
					"  and x.lpn in (:lpn_list)\n" +
					"  and x.mtrl_code =:amtrl_code \n" +
					"  and not exists (select 1 from bs_rc_pass p where p.rc_code = a.rc_code and p.org_code =:aorg_code and p.lpn = x.lpn) \n" +
					" ) a where cn = 1";
			// The rule-based matches use the same single-row pick, and a hit in either query stops
			// the whole check at that group.
			dataTable = masterDaoHelper.select(sql,params);
			if(dataTable.isNotEmpty()){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0834",new Object[]{dataTable.get(0).getString("lpn"),dataTable.get(0).getString("rc_code")}));
			}
		}
	}

	/*
		获取lpn部分挂账的rc_code。
	*/
	public DataRow bsGetLpnPartRcCode(DataRow params) {
		// Returns a row whose rc_code is null when the material has no bs_rc at all or no rc holds
		// the label. Otherwise rc_code is the global type-0 rc holding alpn_id or, failing that,
		// the first row of bsGetMtrlPartRcDataSet.
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code","alpn_id"},5);
		DataRow result = DataRowImpl.create();
		// rc_code starts as an explicit null, so callers see null rather than an empty string when
		// there is no hit.
		result.setNull("rc_code");

		// 判断参数amtrl_code是否不存在于bs_rc
		if (!hasMtrlInBsRc(params)) {
			return result;
		}
		
		// 流程①：先获取全局挂账
		DataRow dataRow = bsGetLpnGlobalRcCode(params);
		
		String rcCode;
		if (dataRow.existsAndNotEmpty("rc_code") ) {
			rcCode = dataRow.getString("rc_code");
			result.setString("rc_code", rcCode);
			
			return result;
		}
		
		// 流程①②：先找出适用的挂账对象，再根据包装条码判断是否适用
		DataTable dataTable = bsGetMtrlPartRcDataSet(params);
		// With alpn_id in params, bsGetMtrlPartRcDataSet filters on that lpn_id and, unless told
		// otherwise, groups per label. Its first row then carries the greatest matching rc_code
		// for that label.
		if (dataTable.isNotEmpty()) {
			rcCode = dataTable.get(0).getString("rc_code");
			
			result.setString("rc_code", rcCode);
		}
		
		return result;
	}
	
	/*
		判断参数amtrl_code是否存在于bs_rc
	*/
	private boolean hasMtrlInBsRc(DataRow params) {
		// Any bs_rc row of the material and org counts, whatever its type or status, so this only
		// short-cuts materials that were never used in an rc.
		String sql = "select 1 from bs_rc where mtrl_code =:amtrl_code and org_code =:aorg_code";
		boolean hasData = masterDaoHelper.hasData(sql, params);
		
		return hasData;
	}
	
	/*
		获取物料全局挂账的rc_code；
		物料不在bs_rc中或无匹配挂账对象时返回null。
	 */
	public List<DataRowImpl> bsGetMtrlRcCodeDataSet(DataRow params) {
		// Returns the open type-0 rcs without lpn rules whose supplier, maker, lotno and dc rules
		// all match asup_code, amf_code, alotno and adc, where an empty rule matches anything.
		// null means no match.
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code"},5);
		if (!hasMtrlInBsRc(params)) {
			return null;
		}
		
		
		String getDsRc = "";
		// With all_flg y, every matching rc_code comes back as its own row. Otherwise max reduces
		// them to one row, whose rc_code is null when nothing matched.
		if (params.existsAndNotNull("all_flg") && "y".equals(params.getString("all_flg"))) {
			getDsRc = "select distinct rc_code \n" + 
					"from (\n" + 
					"select a.rc_code,max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)  sup_code,\n" + 
					"max(case when b.rc_rule_item=2 then b.rc_rule_value else null end) mf_code,\n" + 
					"max(case when b.rc_rule_item=3 then b.rc_rule_value else null end) lotno,\n" + 
					"max(case when b.rc_rule_item=4 then b.rc_rule_value else null end) dc,\n" + 
					"max(case when b.rc_rule_item=5 then 1 else 0 end) point_lpn_flg\n" + 
					"from bs_rc a \n" + 
					"left join bs_rc_rule b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
					"where a.org_code=:aorg_code and a.rc_type=0 and a.rc_stat=1 and a.mtrl_code=:amtrl_code \n" + 
					"group by a.rc_code ) a \n" + 
					"where point_lpn_flg=0  \n" +
					"and 1=case when a.sup_code is null or a.sup_code=:asup_code then 1 else 0 end\n" + 
					"and 1=case when a.mf_code is null or a.mf_code=:amf_code then 1 else 0 end\n" + 
					"and 1=case when a.lotno is null or a.lotno=:alotno then 1 else 0 end\n" + 
					"and 1=case when a.dc is null or a.dc=:adc then 1 else 0 end";
		} else {
			getDsRc = "select max(rc_code) rc_code \n" + 
					"from (\n" + 
					"select a.rc_code,max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)  sup_code,\n" + 
					"max(case when b.rc_rule_item=2 then b.rc_rule_value else null end) mf_code,\n" + 
					"max(case when b.rc_rule_item=3 then b.rc_rule_value else null end) lotno,\n" + 
					"max(case when b.rc_rule_item=4 then b.rc_rule_value else null end) dc,\n" + 
					"max(case when b.rc_rule_item=5 then 1 else 0 end) point_lpn_flg\n" + 
					"from bs_rc a \n" + 
					"left join bs_rc_rule b on a.org_code=b.org_code and a.rc_code=b.rc_code \n" + 
					"where a.org_code=:aorg_code and a.rc_type=0 and a.rc_stat=1 and a.mtrl_code=:amtrl_code \n" + 
					"group by a.rc_code ) a \n" + 
					"where point_lpn_flg=0  \n" +
					"and 1=case when a.sup_code is null or a.sup_code=:asup_code then 1 else 0 end\n" + 
					"and 1=case when a.mf_code is null or a.mf_code=:amf_code then 1 else 0 end\n" + 
					"and 1=case when a.lotno is null or a.lotno=:alotno then 1 else 0 end\n" + 
					"and 1=case when a.dc is null or a.dc=:adc then 1 else 0 end";
		}
		

		DataTable select = masterDaoHelper.select(getDsRc, params);
		// No row and a single null rc_code both mean no match, so null is returned in either case.
		boolean judge = select.isEmpty()
				|| select.size() == 1 && select.get(0).getObject("rc_code") == null;
		if (judge) {
			return null;
		}
		
		List<DataRowImpl> rows = select.getRows();
		return rows;
	}
	
	/*
		获取物料部分挂账的rc_code（流程挂账）。
	*/
	public DataTable bsGetMtrlPartRcDataSet(DataRow params) {
		// Finds which open type-1 rcs apply to an order or mn by their ranges, then returns the
		// stock rows of the material that their rules hold. The result is an empty table, not
		// null, when nothing applies.
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code"},5);
		DataTable result = new DataTable();

		// 判断参数amtrl_code是否不存在于bs_rc
		if (!hasMtrlInBsRc(params)) {
			return result;
		}
		
		ArrayList<String> rcArr = new ArrayList<String>();
		
		DataTable dsMo = new DataTable();
		// 流程②：获取适用挂账涉及的订单和产品
		String getDsRg = "select * from (select a.rc_code,\n" + 
				"max(case when b.rc_range_item=1 then b.rc_range_value else null end) cust_code,\n" + 
				"max(case when b.rc_range_item=2 then b.rc_range_value else null end) prod_code,\n" + 
				"max(case when b.rc_range_item=3 then b.rc_range_value else null end) mo_code,\n" + 
				"max(case when b.rc_range_item=5 then b.rc_range_value else null end) mn_code,\n" + 
				"max(case when b.rc_range_item=4 then 1 else 0 end) skip_flg\n" + 
				"from bs_rc a \n" + 
				"inner join bs_rc_range b on a.rc_code=b.rc_code and a.org_code=b.org_code \n" + 
				"where a.org_code=:aorg_code and a.rc_type=1 and a.rc_stat=1 and a.mtrl_code=:amtrl_code\n" + 
				"group by a.rc_code) x where skip_flg=0\n";
		// Ranges are pivoted per rc. An rc with any item-4 range is dropped through skip_flg, and
		// the inner join also drops rcs that have no ranges.
		DataTable dsRg = masterDaoHelper.select(getDsRg, params);

		if (dsRg.isNotEmpty()) {
			// With amo_code, the comparison uses the order rows from bs_mo rather than the
			// caller's customer and product alone.
			if (params.existsAndNotEmpty("amo_code")) {
				// 获取包括母子单的生产订单
				String getDsMo = "select mo_code,prod_code,cust_code from bs_mo \n" + 
						"where org_code=:aorg_code and (mo_grp=(\n" + 
						"select mo_grp from bs_mo \n" + 
						"where org_code=:aorg_code and mo_code=:amo_code) or mo_code=:amo_code) \n" + 
						"and is_over='n' and is_cancel='n' and mo_stat <>4 \n";
				
				// ainclude_mo_grp defaults to y, which pulls every open order sharing the given
				// order's mo_grp plus the order itself; n limits the search to the order alone.
				if ("n".equals(DataRowUtils.getStringOrDef(params, "ainclude_mo_grp", "y"))) {
					// 获取单个生产订单
					getDsMo = "select mo_code,prod_code,cust_code from bs_mo \n" + 
							"where org_code=:aorg_code and mo_code=:amo_code \n" + 
							"and is_over='n' and is_cancel='n' and mo_stat <>4 \n";
				}
				
				dsMo = masterDaoHelper.select(getDsMo, params);
				
				// When no open order is found, a single row built from amo_code, aprod_code and
				// acust_code is used instead, so the range match below still has a row to test.
				if (dsMo.isEmpty()) {
					DataRow row = DataRowImpl.create();
					row.setString("mo_code", params.getString("amo_code"));
					row.setString("prod_code", params.getString("aprod_code"));
					row.setString("cust_code", params.getString("acust_code"));
					
					dsMo.add(((DataRowImpl)row));
				}
			}
			
			boolean flg ;
			for (DataRow row :dsRg.getRows()) {
				if (params.existsAndNotEmpty("amo_code")) {
					flg = false;
					for (DataRow moRow : dsMo.getRows()) {
					    // An empty range matches anything. With amo_code, an rc applies when some
					    // order row matches its customer, product and order ranges and the rc has
					    // no mn range. For an rc with customer C1 and orders M1 (C1, P1) and M2
					    // (C2, P1), M1 matches and the loop stops there.
					    flg  = row.isNull("cust_code") || row.getString("cust_code").equals(moRow.getString("cust_code"));
						flg = flg && (row.isNull("prod_code") || row.getString("prod_code").equals(moRow.getString("prod_code")));
						flg = flg && (row.isNull("mo_code") || row.getString("mo_code").equals(moRow.getString("mo_code")));
						flg = flg && row.isNull("mn_code");
						if (flg) {
							rcArr.add(row.getString("rc_code"));

							break;
						}
					}
				} else {
					flg = false;
					
					// Without amo_code, the caller's customer, product and amn_code are compared
					// instead, and only rcs without an order range qualify.
					flg    = row.isNull("cust_code") || row.getString("cust_code").equals(params.getString("acust_code"));
					flg = flg && (row.isNull("prod_code") || row.getString("prod_code").equals(params.getString("aprod_code")));
					flg = flg && (row.isNull("mn_code") || row.getString("mn_code").equals(params.getString("amn_code")));
					flg = flg && row.isNull("mo_code");
					
					if (flg) {
						rcArr.add(row.getString("rc_code"));
					}
				}
			}
			
			// 默认输出以序列号为单位 
			boolean isGroupByLpnId = params.notExistsOrIsEmpty("group_by_lpn_id")||"y".equals(params.getString("group_by_lpn_id"));

			// isGroupByLpnId is true when group_by_lpn_id is absent, empty or y. The stock query
			// runs only when some rc applied, and checkData first loads the material row for its
			// mtrl_spcl.
			if (!rcArr.isEmpty()) {
				DataRowImpl selectRow = new DataRowImpl();
				selectRow.setString("mtrl_code", params.getString("amtrl_code"));
				selectRow.setString("org_code", params.getString("aorg_code"));
				DataRow bsMtrl = checkHelper.checkData("bs_mtrl", selectRow, 1);
				
				// 流程
				StringBuilder getDsRc = new StringBuilder("with tmp_rc as (select rc_code from bs_rc where org_code=:aorg_code and rc_code in (:rc_arr)),\n" + 
						"tmp_rule as (\n" + 
						"select a.rc_code,max(max(case when b.rc_rule_item=1 then b.rc_rule_value else null end)) over (partition by a.rc_code) sup_code,\n" + 
						"max(max(case when b.rc_rule_item=2 then b.rc_rule_value else null end)) over (partition by a.rc_code) mf_code,\n" + 
						"max(max(case when b.rc_rule_item=3 then b.rc_rule_value else null end)) over (partition by a.rc_code) lotno,\n" + 
						"max(max(case when b.rc_rule_item=4 then b.rc_rule_value else null end)) over (partition by a.rc_code) dc,\n" + 
						"case when b.rc_rule_item=5 then b.rc_rule_value else null end lpn,\n" + 
						"max(max(case when b.rc_rule_item=5 then 1 else 0 end)) over (partition by a.rc_code) lpn_flg\n" + 
						"from tmp_rc a  \n" + 
						"left join bs_rc_rule b on b.org_code=:aorg_code and a.rc_code=b.rc_code    \n" + 
						"group by a.rc_code,case when b.rc_rule_item=5 then b.rc_rule_value else null end\n" + 
						"),\n" + 
						"tmp_pass as (select a.rc_code,b.lpn from tmp_rc a inner join bs_rc_pass b on a.rc_code=b.rc_code and b.org_code=:aorg_code)\n");
				
				// Grouped output gives one row per label carrying the greatest matching rc_code;
				// ungrouped output gives one row per label and matching rc.
				if (isGroupByLpnId) {
					getDsRc.append("select a.lpn_id,a.lpn,max(b.rc_code) rc_code\n");
				} else {
					getDsRc.append("select a.lpn_id,a.lpn,b.rc_code\n");
				}

				// tmp_rule groups by rc_code and by the item-5 value, so each lpn rule becomes its
				// own row carrying the rc's supplier, maker, lotno and dc. A row without an lpn is
				// skipped when the rc has lpn rules, so a stock row must match every rule of the rc.
				getDsRc.append("from bs_lpn_stock a   \n" + 
						"inner join tmp_rule b on 1=1 \n" + 
						"left join tmp_pass d on b.rc_code=d.rc_code and a.lpn=d.lpn\n" + 
						"where a.org_code=:aorg_code and a.mtrl_code=:amtrl_code\n" + 
						"and a.qlty_stat in (2,3) and a.is_rc='n' \n");
				
				// For materials whose mtrl_spcl is neither 2 nor 3, and only when no alpn_id is
				// given, stock must also have a positive quantity, not be used up and have
				// loc_stat 1. A lookup of a single label skips these limits.
				if (2 != bsMtrl.getInt("mtrl_spcl") && 3 != bsMtrl.getInt("mtrl_spcl")) {
					if (params.notExistsOrIsEmpty("alpn_id")) {
						getDsRc.append("and a.lpn_qty>0 and a.is_useup='n' and a.loc_stat=1 \n");
					}
				}
				
				// Each rc's supplier, maker, lotno and dc come along on every one of its tmp_rule
				// rows. For an rc with supplier S1 and labels L1 and L2, stock with S1 and L2
				// matches the L2 row, while stock with L3 matches none. A pass row for the label
				// in that rc removes the match.
				getDsRc.append("and 1=case when b.sup_code is null or a.sup_code=b.sup_code then 1 else 0 end\n" + 
						"and 1=case when b.mf_code is null or a.mf_code=b.mf_code then 1 else 0 end\n" + 
						"and 1=case when b.lotno is null or a.lotno=b.lotno then 1 else 0 end\n" + 
						"and 1=case when b.dc is null or a.dc=b.dc then 1 else 0 end\n" + 
						"and 1=case when (b.lpn is null and b.lpn_flg=0) or a.lpn=b.lpn then 1 else 0 end\n" + 
						"and d.rc_code is null \n");
				if (params.existsAndNotEmpty("alpn_id")) {
					getDsRc.append("and a.lpn_id=:alpn_id \n");
				}
				
				if (isGroupByLpnId) {
					getDsRc.append("group by a.lpn_id,a.lpn \n");
				}

				// rc_arr is bound as a list for the in (:rc_arr) of tmp_rc and is left in params
				// afterwards.
				params.setObject("rc_arr", rcArr);
				result = masterDaoHelper.select(getDsRc+"", params);
			}
		}
		
		return result;
	}	
	
	
	
	/**
	 * Returns the rc_code row for a flagged flow label. bs_mn_lpn must be at y for the lpn_id, the
	 * order (stored as mn_code) and the material. The left join takes rc_code from any bs_rc_lpn
	 * row with the same label, so a flagged row with no such entry gives a null rc_code.
	 */
	public DataRow bsGetMnLpnRc(DataRow params) {
		checkHelper.checkParams(params,new String[]{"aorg_code","alpn_id","amo_code","amtrl_code"},5);
		String getRc = "select b.rc_code from bs_mn_lpn a\n" + 
				"left join bs_rc_lpn b on a.lpn =b.lpn and a.org_code =b.org_code \n" + 
				"where a.is_rc ='y' \n" + 
				"and a.org_code = :aorg_code \n" + 
				"and a.lpn_id = :alpn_id \n" + 
				"and a.mn_code = :amo_code \n" + 
				"and a.mtrl_code = :amtrl_code ";
		return masterDaoHelper.selectOne(getRc, params);
	}
	
	/*
		获取用于mes的消费条码挂账。
	*/
	public DataRow bsGetLpnRcCodeForMes(DataRow params) {
		// Looks up the rc holding label alpn for a consumption scan. It runs the global type-0
		// check first, then looks for open type-1 rcs whose ranges fit acust_code, aprod_code,
		// amo_code and awp_code and that list the label with no pass for this wp. Early exits
		// return a fresh row without any rc_code column.
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code","alpn"},5);
		DataRow dataRow = DataRowImpl.create();
		
		//流程①：循环的结果集上，判断全局挂账是否符合
		DataRow result = bsGetGlobalRcCodeByLpn(params);
		
		// bsGetGlobalRcCodeByLpn returns an empty rc_code when nothing holds the label, so only a
		// real code returns here.
		if (null != result && !result.existsAndIsEmpty("rc_code")) {
			return result;
		}
		
		//流程②：获取物料所有适用部分挂账对象
		String getDsRg = "select * from (select a.rc_code,max(case when b.rc_range_item=1 then b.rc_range_value else null end) cust_code,\n" + 
				"  max(case when b.rc_range_item=2 then b.rc_range_value else null end) prod_code,\n" + 
				"  max(case when b.rc_range_item=3 then b.rc_range_value else null end) mo_code,\n" + 
				"  max(case when b.rc_range_item=4 then b.rc_range_value else null end) wp_code,\n" + 
				"  max(case when b.rc_range_item=5 then 1 else 0 end) skip_flg\n" + 
				"from bs_rc a inner join bs_rc_range b on a.rc_code=b.rc_code and a.org_code=b.org_code \n" + 
				"where a.org_code=:aorg_code and rc_type=1 and a.rc_stat=1 and a.mtrl_code=:amtrl_code\n" + 
				"group by a.rc_code ) x where skip_flg=0";
		// Here an rc with an item-5 range is dropped and item 4 supplies wp_code for matching, the
		// reverse of bsGetMtrlPartRcDataSet.
		DataTable dsRg = masterDaoHelper.select(getDsRg, params);
		
		if (dsRg.isEmpty()) {
			return dataRow;
		}

		// 获取挂账结果集
		ArrayList<String> rcArr = new ArrayList<String>(16); 
		for (DataRow row :dsRg.getRows()) {
			boolean flg = false;
			
			// An empty range matches anything. Each non-empty range must equal the caller's value,
			// and equals against a null caller value is false.
			flg    = row.existsAndIsEmpty("cust_code") || row.getString("cust_code").equals(params.getString("acust_code"));
			flg = flg && (row.existsAndIsEmpty("prod_code") || row.getString("prod_code").equals(params.getString("aprod_code")));
			flg = flg && (row.existsAndIsEmpty("mo_code") || row.getString("mo_code").equals(params.getString("amo_code")));
			flg = flg && (row.existsAndIsEmpty("wp_code") || row.getString("wp_code").equals(params.getString("awp_code")));
			
			if (flg) {
				rcArr.add(row.getString("rc_code"));
			}
		}
		
		if (rcArr.isEmpty()) {
			return dataRow;
		}
		
		// 流程③：判断扫码标签信息，是否符合部分挂账
		String getResult = "select max(a.rc_code) rc_code from bs_rc_lpn a    \n" + 
				"left join bs_rc_pass b on a.org_code=b.org_code and a.rc_code=b.rc_code and a.lpn=b.lpn and (b.wp_code is null or b.wp_code=:awp_code) \n" + 
				"where a.org_code=:aorg_code and b.org_code is null and a.rc_code in (:rc_arr) and a.lpn=:alpn";
		
		// A separate binding row holding only aorg_code, alpn, rc_arr and awp_code leaves the
		// caller's params unchanged. awp_code becomes "-" when absent, so then only passes with a
		// null wp_code release the label. For example, a pass for L1 with wp_code W1 releases L1
		// when scanned at W1 but not at W2.
		DataRow checkParams=  DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(checkParams,params,new String[] {"aorg_code","alpn"});

		// 设置rc_arr
		checkParams.setObject("rc_arr", rcArr);
		//设置wp_code
		checkParams.setObject("awp_code", params.notExists("awp_code")?"-":params.getString("awp_code") );

		// The result is the max row, so rc_code is null when every listed label has a matching
		// pass.
		result = masterDaoHelper.selectOne(getResult, checkParams);
		
		return result;
	}

	/*
		批量校验lpn是否处于挂账中，命中时抛出异常。
	*/
	public void bsGetMoreLpnsRcCodeForMes(DataRow params) {
		// A batch form of bsGetLpnRcCodeForMes over alpns: it throws mes.msg.0834 on the first
		// held label and returns quietly otherwise.
		checkHelper.checkParams(params,new String[]{"aorg_code","amtrl_code","alpns"},5);
		
		boolean isCheckType0 = false;
		boolean isCheckType1 = false;
		// The distinct types of the material's open rcs decide which checks run, so a material
		// with only type-1 rcs skips the global check.
		String sql = "select distinct rc_type from bs_rc where org_code=:aorg_code  \n" +
				"and mtrl_code=:amtrl_code and rc_stat = 1";
		DataTable rcDataTable = masterDaoHelper.select(sql,params);
		if (rcDataTable.isNotEmpty()) {
			for (DataRow dataRow : rcDataTable.getRows()) {
				if (0 == dataRow.getInt("rc_type")) {
					isCheckType0 = true;
				}
				if (1 == dataRow.getInt("rc_type")) {
					isCheckType1 = true;
				}
			}
		}
		if (!isCheckType0 && !isCheckType1) {
			return;
		}

		// The global check throws on its own when a label is held, so reaching the next block
		// means no type-0 hit.
		if (isCheckType0) {
			//流程①：循环的结果集上，判断全局挂账是否符合
			bsGetGlobalRcCodeByLpns(params);
		}

		if (isCheckType1) {
			//流程②：获取物料所有适用部分挂账对象
			String getDsRg = "select * from (select a.rc_code,max(case when b.rc_range_item = 1 then b.rc_range_value else null end) cust_code,\n" +
					"  max(case when b.rc_range_item=2 then b.rc_range_value else null end) prod_code,\n" +
					"  max(case when b.rc_range_item=3 then b.rc_range_value else null end) mo_code,\n" +
					"  max(case when b.rc_range_item=4 then b.rc_range_value else null end) wp_code,\n" +
					"  max(case when b.rc_range_item=5 then 1 else 0 end) skip_flg\n" +
					"from bs_rc a inner join bs_rc_range b on a.rc_code = b.rc_code and a.org_code = b.org_code \n" +
					"where a.org_code =:aorg_code and rc_type = 1 and a.rc_stat = 1 and a.mtrl_code = :amtrl_code\n" +
					"group by a.rc_code ) x where skip_flg = 0";
			DataTable dsRg = masterDaoHelper.select(getDsRg,params);
			if (dsRg.isEmpty()) {
				return;
			}

			// 获取挂账结果集
			ArrayList<String> rcArr = new ArrayList<String>(16);
			// Uses the same range matching as bsGetLpnRcCodeForMes, where an empty range matches
			// anything.
			for (DataRow row : dsRg.getRows()) {
				boolean flg = false;
				flg = row.existsAndIsEmpty("cust_code") || row.getString("cust_code").equals(params.getString("acust_code"));
				flg = flg && (row.existsAndIsEmpty("prod_code") || row.getString("prod_code").equals(params.getString("aprod_code")));
				flg = flg && (row.existsAndIsEmpty("mo_code") || row.getString("mo_code").equals(params.getString("amo_code")));
				flg = flg && (row.existsAndIsEmpty("wp_code") || row.getString("wp_code").equals(params.getString("awp_code")));
				if (flg) {
					rcArr.add(row.getString("rc_code"));
				}
			}
			if (rcArr.isEmpty()) {
				return;
			}

			// 流程③：判断扫码标签信息，是否符合部分挂账
			List<String> alpns = params.getObject("alpns", List.class);
			// Unlike the single-label form, this method writes rc_arr, lpn_list and, when absent,
			// awp_code "-" into the caller's params.
			List<List<String>> lpnGrpList = BsUtils.splitList(alpns, 500);

			// cn=1 picks the hit with the greatest rc_code in the group, and that row's label and
			// rc fill the message.
			String getResult = "select a.lpn, a.rc_code from (\n" +
					"select a.lpn, a.rc_code, row_number() over(order by a.rc_code desc) cn from bs_rc_lpn a    \n" +
					"left join bs_rc_pass b on a.org_code=b.org_code and a.rc_code = b.rc_code and a.lpn = b.lpn \n" +
					"and (b.wp_code is null or b.wp_code=:awp_code) where a.org_code =:aorg_code    \n" +
					"and b.org_code is null  and a.rc_code in (:rc_arr) and a.lpn in (:lpn_list)) a where a.cn = 1";
			// 设置rc_arr

			params.setObject("rc_arr", rcArr);
			//设置wp_code
			if (params.notExists("awp_code")) {
				params.setString("awp_code", "-");
			}

			for (List<String> lpnList:lpnGrpList) {
				//设置lpn_list
				params.setObject("lpn_list",lpnList);
				DataTable dataTable = masterDaoHelper.select(getResult, params);
				if (dataTable.isNotEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0834",new Object[] {dataTable.get(0).getString("lpn"), dataTable.get(0).getString("rc_code")}));
				}
			}
		}
	}

	/*
		按mn_inc获取未放行的挂账rc_code。
	*/
	public DataRow bsGetRcCodeForOnlineLpn(DataRow params) {
		// Returns the greatest rc_code whose bs_rc_lpn rows carry mn_inc amn_inc and that has no
		// pass row for that mn_inc. Status is not filtered, but rcClose deletes a closed rc's
		// bs_rc_lpn rows, so a closed rc drops out here.
		checkHelper.checkParams(params,new String[]{"aorg_code","amn_inc"},5);
		
		
		String getBsRcpn = "select max(a.rc_code) rc_code from bs_rc_lpn a   \n" + 
				"left join (select * from bs_rc_pass where org_code=:aorg_code and mn_inc=:amn_inc)  b on a.rc_code=b.rc_code \n" + 
				"where a.org_code=:aorg_code  and a.mn_inc=:amn_inc  and b.rc_code is null";
		
		return masterDaoHelper.selectOne(getBsRcpn, params);
	}
	
	/**
	 * Both overloads hand the logs to bsInternalService unchanged.
	 */
	private void insertBsLog(final List<BsLogDto> bsLogDtos) {
		bsInternalService.internalInsertBsLog(bsLogDtos);
	}
	
	private void insertBsLog(final BsLogDto bsLogDto) {
		bsInternalService.internalInsertBsLog(bsLogDto);
	}
	
}
