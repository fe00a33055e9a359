/*
 * Backs a scan-then-confirm flow for returned LPN lines. getScanLpnFindRcvCode turns a scanned LPN
 * QR code into its pending document, getRcvConfirmList lists that document's unconfirmed lines,
 * and save confirms one line. The three queries join mas_rcv_lpn to mas_rcv_mtrl, bs_mo and
 * bs_mn_lpn with the same line-matching rule and pending filters, so a confirmed line drops out of
 * all of them. save first deducts stock through WmsRcvByLpnService, then flags the line, then
 * closes the document when nothing is pending and rcv_stat is 2.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByLpnService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 委外仓退料确认
 */
public class MasRcvConfirmService extends BaseService{

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	@Autowired
	private WmsRcvByLpnService wmsRcvByLpnService;
	
	@Autowired
	private BsService bsService;
	
	/**
	 * Key under which getRcvConfirmList stores its DataTable in the result row.
	 */
	public static final String MAS_RCV_CONFIRM_TABLE = "mas_rcv_confirm_table";
	
	/**
	 * 扫码获取单据阶段、出库单等
	 * 
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow getScanLpnFindRcvCode(DataRow params, DataRow result) {

		checkHelper.checkParams(params, new String[] { "org_code", "scan_lpn_find_rcv_code" }, 3L);

		String orgCode = params.getString("org_code");

		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", params.getString("scan_lpn_find_rcv_code"));

		//根据LPN二维码找LPN号
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		// Writes the resolved LPN into the caller's params, where the query reads it as :lpn.
		params.setObject("lpn", lpn);
		// A mas_rcv_mtrl line matches an LPN row by seq when it has no wp_code, otherwise by
		// mo_code, mtrl_code and wp_code. Only unconfirmed rows on documents with pmn_audit_stat 2
		// and rcv_stat 1 or 2 qualify, and order by created_date fixes which match comes first.
		String sql = "select w.rcv_code,w.phase_code,w.pt_code,b.rcv_by\n" +
				"from mas_rcv_lpn a\n" +
				"inner join mas_rcv_mtrl b  on b.org_code =a.org_code and b.rcv_code =a.rcv_code\n" +
				"inner join mas_rcv w on b.rcv_code = w.rcv_code and b.org_code =w.org_code\n" +
				"inner join bs_mo mo on b.mo_code =mo.mo_code and b.org_code =mo.org_code\n" +
				"inner join bs_mn_lpn l on l.lpn_id =a.lpn_id and mo.mo_code =l.mn_code\n" +
				"where a.lpn =:lpn and a.org_code=:org_code \n" +
				"and ((b.wp_code is null and b.seq=a.seq) or (b.mo_code=a.mo_code and b.mtrl_code=a.mtrl_code and b.wp_code=a.wp_code))\n" +
				"and b.rcv_by=:rcv_by and l.lpn_mp_stat =1 and l.is_rcv='n'\n" +
				"and a.is_rcv_mcfm = 'n' and w.pmn_audit_stat = 2 and w.rcv_stat in (1,2) and mo.rcv_type in (1,2)\n" +
				"and (a.mn_inc is null or a.mn_inc=l.mn_inc)\n" +
				"order by a.created_date";

		// Adds the current user's code to params, so only lines whose rcv_by is this user are
		// found; getRcvConfirmList filters the same way.
		params.setObject("rcv_by", requestHelper.getUser().getUserCode());
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		// Asserts a row was found before its fields are read; the message mas.msg.1018 is
		// formatted with the LPN.
		BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("mas.msg.1018", new Object[] { lpn }));
		result.setObject("phase_code", dataRow.getObject("phase_code"));
		result.setObject("pt_code", dataRow.getObject("pt_code"));
		result.setObject("rcv_code", dataRow.getObject("rcv_code"));
		return result;
	}

	/**
	 * 获取可退料数据列表
	 *
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow getRcvConfirmList(DataRow params, DataRow result) {

		checkHelper.checkParams(params, new String[] { "org_code", "rcv_code" }, 3L);
		// Uses the scan query's matching rule and pending filters but has no join to mas_rcv, so
		// document statuses are not checked here. Although bs_mo is left-joined, the bs_mn_lpn
		// join on mo.mo_code and the rcv_type filter keep only lines with a matching production
		// order.
		String sql = "select a.global_id,a.org_code,a.lpn,a.lpn_id,a.rcv_code,a.seq,a.lpn_qty,a.mtrl_code,m.mtrl_name "
				+ ",m.mtrl_desc,s.store_code,s.store_name,wp.wp_code,wp.wp_name,mo.mo_code,p.mtrl_code prod_code,p.mtrl_name prod_name,p.mtrl_desc prod_desc\n"
				+ "from mas_rcv_lpn a\n"
				+ "inner join mas_rcv_mtrl b  on b.org_code =a.org_code and b.rcv_code =a.rcv_code\n"
				+ "left join bs_store s on s.store_code =b.store_code and s.org_code =b.org_code \n"
				+ "left join bs_mo mo on mo.mo_code =b.mo_code and mo.org_code =b.org_code \n"
				+ "left join bs_mtrl p on p.mtrl_code =mo.prod_code and p.org_code =mo.org_code \n"
				+ "left join bs_wp wp on wp.wp_code =b.wp_code and wp.org_code =b.org_code \n"
				+ "left join bs_mtrl m on m.mtrl_code =b.mtrl_code and m.org_code =b.org_code \n"
				+ "inner join bs_mn_lpn l on l.lpn_id =a.lpn_id and mo.mo_code =l.mn_code\n"
				+ "where b.rcv_by=:rcv_by and a.rcv_code =:rcv_code and a.org_code=:org_code\n"
				+ "and ((b.wp_code is null and b.seq=a.seq) or (b.mo_code=a.mo_code and b.mtrl_code=a.mtrl_code and b.wp_code=a.wp_code))\n"
				+ "and a.is_rcv_mcfm = 'n' and l.lpn_mp_stat =1 and l.is_rcv='n' and mo.rcv_type in (1,2) \n"
				+ "and (a.mn_inc is null or a.mn_inc=l.mn_inc)\n" + "order by a.created_date";
		params.setObject("rcv_by", requestHelper.getUser().getUserCode());
		DataTable dataTable = masterDaoHelper.select(sql, params);
		result.setObject(MAS_RCV_CONFIRM_TABLE, dataTable);
		return result;
	}
	
	/**
	 * 确认退料单 确认收货，明细全部确认后关闭单据。
	 * @param params
	 */
	@MasterTransactional
	public void save(DataRow params) {
		//1. 调用扣料
		params.setObject("alpn_id", params.getObject("lpn_id"));
		// Looks up the LPN's latest bs_mn_lpn row, passing lpn_id under the key alpn_id set just
		// above.
		DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(params);
		DataRow drRow = DataRowImpl.create();
		drRow.setObject("aorg_code", params.getObject("org_code"));
		drRow.setObject("bs_mn_lpn_dr", dsMnLpn);
		// Check runs before save, so the deduction is validated first; both take the org as
		// aorg_code and the bs_mn_lpn row as bs_mn_lpn_dr.
		wmsRcvByLpnService.wmsOutRcvCheckByMnDr(drRow);
		wmsRcvByLpnService.wmsOutRcvSaveByMnDr(drRow);
		//2. mas_rcv_lpn 退料确认状态更新
		DataRow p = DataRowImpl.create();
		p.setObject("is_rcv_mcfm", "y");
		p.setObject("rcv_mcfm_by", requestHelper.getUser().getUserCode());
		p.setObject("rcv_mcfm_date", masterDaoHelper.getServerDateTime());
		// The old_ entries take the line's prior confirm values and its key (org_code, rcv_code,
		// seq, lpn_id) from params, so the caller passes the row as it was read.
		p.setObject("old_is_rcv_mcfm", params.getObject("is_rcv_mcfm"));
		p.setObject("old_rcv_mcfm_by", params.getObject("rcv_mcfm_by"));
		p.setObject("old_rcv_mcfm_date", params.getObject("rcv_mcfm_date"));
		p.setObject("old_org_code", params.getObject("org_code"));
		p.setObject("old_rcv_code", params.getObject("rcv_code"));
		p.setObject("old_seq", params.getObject("seq"));
		p.setObject("old_lpn_id", params.getObject("lpn_id"));
		masterDaoHelper.updateTable("mas_rcv_lpn", p);
		// 2. 检查其他收货明细是否都确认收货了
		String sql = "select 1\n" +
				"from mas_rcv_lpn a\n" +
				"inner join mas_rcv_mtrl b  on b.org_code =a.org_code and b.rcv_code =a.rcv_code \n" +
				"left join bs_mo mo on mo.mo_code =b.mo_code and mo.org_code =b.org_code \n" +
				"inner join bs_mn_lpn l on l.lpn_id =a.lpn_id  and mo.mo_code =l.mn_code\n" +
				"where a.rcv_code =:rcv_code\n" +
				"and a.org_code=:org_code\n" +
				"and ((b.wp_code is null and b.seq=a.seq) or (b.mo_code=a.mo_code and b.mtrl_code=a.mtrl_code and b.wp_code=a.wp_code))\n" +
				"and a.is_rcv_mcfm = 'n' and l.lpn_mp_stat =1 and l.is_rcv='n'\n" +
				"and mo.rcv_type in (1,2)\n" +
				"and (a.mn_inc is null or a.mn_inc=l.mn_inc)\n";
		// Runs after the mas_rcv_lpn update in the same transaction, so the line just confirmed no
		// longer counts. It has no rcv_by filter, so pending lines of any user keep the document
		// open.
		Boolean hasData = masterDaoHelper.hasData(sql, params);
		// Reads the mas_rcv header for its rcv_stat and for the close values recorded below as
		// old_ entries.
		DataRow dataRow = this.checkHelper.checkData("mas_rcv", params, 1L);
		// 3. rcv_stat为2且明细都已确认时，关闭mas_rcv
		if(2==dataRow.getInt("rcv_stat")&&!hasData) {
			// 更新mas_rcv，表示全部都收货了
			p.clear();
			// Example: on a document with three lines, confirming the third closes it only if
			// rcv_stat is 2; with rcv_stat 1 it stays open although nothing is pending. p was
			// cleared so the line-update fields do not carry over.
			p.setObject("pmn_audit_stat", 3);
			p.setObject("close_by", requestHelper.getUser().getUserCode());
			p.setObject("close_date", masterDaoHelper.getServerDateTime());
			p.setObject("old_close_by", dataRow.getObject("close_by"));
			p.setObject("old_close_date", dataRow.getObject("close_date"));
			p.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
			p.setObject("old_org_code", params.getObject("org_code"));
			p.setObject("old_rcv_code", params.getObject("rcv_code"));
			masterDaoHelper.updateTable("mas_rcv", p);
			// 4. 写业务日志:单据关闭
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", params.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
			bsLogDto.getBody().setString("doc_code", params.getString("rcv_code"));
			bsLogDto.getBody().setInt("doc_src_type", 2);
			DataRow otherRow = bsLogDto.add("mas_rcv");
			// 业务日志记录状态变化
			otherRow.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
			otherRow.setObject("pmn_audit_stat", 3);
			// close_by and close_date are read from p, so the log holds the same values just
			// written to mas_rcv.
			otherRow.setObject("close_by", p.getObject("close_by"));
			otherRow.setObject("close_date", p.getObject("close_date"));
			bsService.insertBsDocLog(bsLogDto);
		}
	}
}
