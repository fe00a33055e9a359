/*
 * Same deduction and pre-confirmed insert hooks as MasRcvUserOutByLpnService, plus
 * getCompareMgType narrowed to types 2 and 3.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasRcvUserOutByMtrlService extends BaseMasRcvOutService{

 	/**
	 * 重写该方法，限定比较的类型为2、3
	 */
	@Override
	protected List<Integer> getCompareMgType(){
		return Arrays.asList(2, 3);
	}

	@Autowired
	private WmsRcvByLpnService wmsRcvByLpnService;

	@Override
	protected void updateByBsMoRcvType(DataRow saveParams, DataRow bsLpnStockRow) {
		// A rcv_type of 0 skips the deduction; any other value looks up the LPN's latest bs_mn_lpn
		// row, passed as alpn_id, and runs the WMS check, then the save.
		if(0==saveParams.getInt("rcv_type")){
			return;
		}
		//1. 调用扣料
		saveParams.setObject("alpn_id",saveParams.getObject("lpn_id"));

		DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(saveParams);

		DataRow drRow = DataRowImpl.create();
		drRow.setObject("aorg_code",saveParams.getObject("org_code"));
		drRow.setObject("bs_mn_lpn_dr",dsMnLpn);

		wmsRcvByLpnService.wmsOutRcvCheckByMnDr(drRow);
		wmsRcvByLpnService.wmsOutRcvSaveByMnDr(drRow);
	}

	@Override
	protected void insertMasRcvLpn(DataRow saveParams, DataRow masRcvMtrlRow, DataRow bsLpnStockRow) {

		//1. mas_rcv_lpn
		DataRow insertRow = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"org_code","mo_code","rcv_code","wp_code"});
		// Next seq within the document: 1 when it has no lines yet, 5 when the highest is 4; the
		// key values are read from masRcvMtrlRow.
		String sql =
				"select coalesce (max(seq),0) + 1 seq from mas_rcv_lpn where rcv_code =:rcv_code and org_code =:org_code";
		long maxSeq = this.masterDaoHelper.selectOne(sql, masRcvMtrlRow).getLong("seq");
		insertRow.setObject("seq", maxSeq);
		//set lpn
		BsUtils.setColumnCodeAndValueFromRow(insertRow,bsLpnStockRow,
				new String[]{"lpn_id","lpn","mtrl_code","lotno","sku_code","lpn_qty","heat_code","heat_lotno","cast_no","frgd_lotno","store_code"});
		//set is_main
		String is_main = StringUtils.equals(saveParams.getString("mtrl_code"),saveParams.getString("main_code")) ? "y" : "n";
		insertRow.setObject("is_main",is_main);
		insertRow.setObject("main_code",saveParams.getObject("main_code"));
		// Marked confirmed with the current user and server time at insert, so
		// MasRcvConfirmService's queries, which need is_rcv_mcfm 'n', never list this line.
		insertRow.setObject("is_rcv_mcfm","y");
		insertRow.setObject("rcv_mcfm_by",requestHelper.getUser().getUserCode());
		insertRow.setObject("rcv_mcfm_date",masterDaoHelper.getServerDateTime());

		this.masterDaoHelper.insertTable("mas_rcv_lpn", insertRow);

	}
	
}
