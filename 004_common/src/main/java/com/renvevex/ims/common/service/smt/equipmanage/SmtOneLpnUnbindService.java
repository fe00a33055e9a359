/*
 * Unbinds a material tray (lpn) from the feeder it sits on in SMT production. checkScanLpn maps a
 * scanned code to an lpn and checks its stock and latest order binding row, leaving that row in
 * params as cur_bs_mn_lpn_row. insertDb re-reads the binding inside a master transaction and runs
 * the unbind. For a partly offlined lpn, the unbind first offlines the last load at the position.
 * It then computes the feeder's new fed_bind_flg, updates bs_spare and bs_mn_lpn, removes the
 * order reservation and writes a log. Customer hooks run before the check, after the check and
 * after the save.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtOneLpnUnbindService extends BaseService{
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;	
	@Autowired
	private  BsLpnStockService  bsLpnStockService;
	@Autowired
	private BsService  bsService;
	@Autowired
	private BsLpnCommonService  bsLpnCommonService;
	@Autowired
	private ColumnMapHelper   columnMapHelper;
	@Autowired
	private EamSpareCommonService  eamSpareCommonService;
	@Autowired
	private MesLpnOfflineService   mesLpnOfflineService;
	@Autowired
	private  SmtRelieveCommonService   smtRelieveCommonService;
	/**
	 * Customer hooks for this unbind: before the check, after the check and after the save.
	 */
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	/**
	 * Carries unbind requests to the device-dock interface in sendFeederUnBindForDevDepthDock.
	 */
	@Autowired
	private SmtDevDepthDockService  smtDevDepthDockService;
	
	/**
	 * Checks a scanned lpn for unbinding and returns either an empty string or a notice when
	 * lpn_mp_stat is 2 (partly offline). It writes lpn and cur_bs_mn_lpn_row into params, where
	 * the hooks and later steps read them. Any failed rule throws a BusinessException.
	 */
	public String checkScanLpn(DataRow params) {
		String orgCode=checkHelper.checkParamsAndGetValue(params, "org_code",3L,String.class);
		String scanLpn=checkHelper.checkParamsAndGetValue(params, "scan_lpn",3L,String.class);
		String result="";
		//先获取lpn
		DataRow strategyDataRow=DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", scanLpn);
		// The scan may be a qrcode. getLpn turns it into the lpn value, and every lookup below
		// reads that value under the key lpn.
		String lpn=bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn",lpn);
		//调用客户定制检查
		checkHelper.checkCustomInterfaceCall(
				()->smtServiceIntercept.smtBeforeCheckForLpnFeederUnBindApi(params));
		//检查是否在组织lpn中
		DataRow lpnStockRow=checkHelper.checkData("bs_lpn_stock", params, 0L);
		if(lpnStockRow==null) {
			DataRow lpnDataRow=checkHelper.checkData("bs_lpn_reg", params, 1L);
			if(2==lpnDataRow.getInt("lpn_type")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0011", params.getString("lpn")));
			}
			throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0334",lpn));
		}
		// The stock row must belong to the caller's org, have lpn_type 1 and have a loc_stat other
		// than 1.
		boolean orgCodeBool=lpnStockRow.getString("org_code").equals(orgCode);
		BusinessAssertion.isTrue(orgCodeBool, this.checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "org_code"));
		boolean lpnTypeBool=lpnStockRow.getInt("lpn_type")==1;
		BusinessAssertion.isTrue(lpnTypeBool,messageHelper.getAsFormat("wms.msg.0011",lpn));
		boolean locStatBool=lpnStockRow.getInt("loc_stat")==1;
		BusinessAssertion.isFalse(locStatBool, this.checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "loc_stat"));
		//防错检查
		DataRow bsParams=DataRowImpl.create();
		bsParams.setString("aorg_code", params.getString("org_code"));
		bsParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
		DataRow dsLpnMnRow=bsService.bsGetLpnLastMnInfo(bsParams);
		// The latest binding must exist, still be bound, belong to org_code and have lpn_mp_stat
		// 1, 2, 3 or 6.
		BusinessAssertion.isFalse(dsLpnMnRow==null,messageHelper.getAsFormat("smt.msg.0126",lpn));
		// isBind is true when is_bind is "n", meaning the tray is already unbound, and that case
		// is rejected.
		boolean isBind="n".equals(dsLpnMnRow.getString("is_bind")); 
		BusinessAssertion.isFalse(isBind,messageHelper.getAsFormat("smt.msg.0141",lpn));
		boolean orgCodeBol= !orgCode.equals(dsLpnMnRow.getString("org_code"));
		BusinessAssertion.isFalse(orgCodeBol,messageHelper.getAsFormat("smt.msg.0129",lpn,dsLpnMnRow.getString("mn_code"),dsLpnMnRow.getString("org_code")));
		int lpnMpStat=dsLpnMnRow.getInt("lpn_mp_stat");
		boolean lpnMpStatBool=(lpnMpStat==1||lpnMpStat==2||lpnMpStat==6||lpnMpStat==3);
		BusinessAssertion.isTrue(lpnMpStatBool, this.checkHelper.getColumnStatNotOptMsg(dsLpnMnRow, "lpn", "lpn_mp_stat"));
		//部分下线返回提示语
		if(lpnMpStat==2) {
			result=messageHelper.getAsFormat("smt.msg.0304",lpn);
		}
		// Stored under the same key that sendFeederUnBindForDevDepthDock reads.
		params.setObject("cur_bs_mn_lpn_row",dsLpnMnRow);
		//调用客户定制检查
		checkHelper.checkCustomInterfaceCall(
				()->smtServiceIntercept.smtCheckForLpnFeederUnBindApi(params));
		
		return result;
	}
	
	/**
	 * Runs the unbind inside a master transaction and needs org_code and lpn in params, as
	 * checkScanLpn leaves them. The stock row is re-read with check_type 1 and the binding is
	 * fetched again instead of reusing cur_bs_mn_lpn_row. If there is no binding row, nothing is
	 * unbound and last_mn_info is set to null for the save hook.
	 */
	@MasterTransactional
	public void  insertDb(DataRow params) {
		String orgCode=checkHelper.checkParamsAndGetValue(params, "org_code",3L,String.class);
		String lpn=checkHelper.checkParamsAndGetValue(params, "lpn",3L,String.class);
		//检查是否存在
		DataRow lpnStockCheckDataRow=DataRowImpl.create();
		lpnStockCheckDataRow.setString("lpn", lpn);
		lpnStockCheckDataRow.setLong("check_type", 1L);
		DataRow lpnStockRow=this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
		DataRow bsParams=DataRowImpl.create();
		bsParams.setString("aorg_code", params.getString("org_code"));
		bsParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
		DataRow dsLpnMnRow=bsService.bsGetLpnLastMnInfo(bsParams);
		if (dsLpnMnRow != null)
		{
			//解绑料盘与Feeder
			DataRow inParams=DataRowImpl.create();
			inParams.setString("aorg_code",orgCode);
			inParams.setObject("dr_mn_lpn",dsLpnMnRow);
			// With "y", smtFeederUnBindByMnInc skips its device-dock send, so only the database
			// unbind runs here.
			inParams.setObject("is_send_synch","y");
			this.smtFeederUnBindByMnInc(inParams); 
			DataRow  paramsRow=DataRowImpl.create();
			paramsRow.setString("org_code", orgCode);
			paramsRow.setString("mtrl_code", dsLpnMnRow.getString("mtrl_code"));
			paramsRow.setString("model_code", "bs_mtrl");
			paramsRow.setLong("check_type", 1L);
			// The material must exist. Its name and description are added to the binding row so
			// the save hook sees them in last_mn_info.
			DataRow dsMtrl=this.checkHelper.checkData(paramsRow);
			dsLpnMnRow.setObject("mtrl_name", dsMtrl.getObject("mtrl_name"));
			dsLpnMnRow.setObject("mtrl_desc", dsMtrl.getObject("mtrl_desc"));
		}		
		params.setObject("last_mn_info",dsLpnMnRow);
		//调用客户定制保存
		checkHelper.checkCustomInterfaceCall(
				()->smtServiceIntercept.smtSaveForLpnFeederUnBindApi(params));
	}
	
	/**
	 * Sends the device-dock unbind only when is_send_synch is missing, empty or "n", and does so
	 * before the database work and outside the wrapped transaction. On this path is_send_synch is
	 * never "y", so the send gets no async "n" flag and a non-zero ret_code does not throw.
	 */
	public void smtFeederUnBindByMnInc(DataRow inParams) {
		//is_send_synch为空或为n时，先下发设备对接解绑
		if(inParams.notExistsOrIsEmpty("is_send_synch") || "n".equals(inParams.getString("is_send_synch")))
		{
			inParams.setObject("cur_bs_mn_lpn_row", inParams.getObject("dr_mn_lpn"));
			this.sendFeederUnBindForDevDepthDock(inParams);
		}				
		
		checkHelper.doMasterTransactionWrapper(() -> innerSmtFeederUnBindByMnInc(inParams));
	}
	
	/**
	 * Needs aorg_code and dr_mn_lpn. It returns at once when dr_mn_lpn already has is_bind "n",
	 * since isBind here means unbound. now and userCode are read once and stamped on the unbind.
	 */
	@MasterTransactional
	public void innerSmtFeederUnBindByMnInc(DataRow inParams) {
		String orgCode=checkHelper.checkParamsAndGetValue(inParams, "aorg_code",3L,String.class);
		DataRow drMnLpn=checkHelper.checkParamsAndGetValue(inParams, "dr_mn_lpn",3L,DataRow.class);
		Date now = this.masterDaoHelper.getServerDateTime();
		String userCode = this.requestHelper.getUser().getUserCode();
		boolean isBind = "n".equals(drMnLpn.getString("is_bind"));
		if(isBind) {
			return;
		}
		// For lpn_mp_stat 2 (partial offline), the lpn last loaded at the position is first taken
		// partly offline ("n" for offline-all). Its binding is then updated from a freshly read
		// last mn row. With no such load, the binding of drMnLpn's own lpn is updated.
		if (2 == drMnLpn.getInt("lpn_mp_stat"))
		{
			// Finds the latest load (highest ld_inc) with ld_stat 1 in the last 180 days for this
			// order's dev, sub and pos. Because all three are fixed by the filter, row_number
			// leaves at most one row with rw = 1. The named parameters come from drMnLpn, with
			// mn_code matched against mo_code.
			String sql ="select org_code,lpn,lpn_id,rw from\n" + 
					"(select org_code,lpn,lpn_id,row_number() over(partition by dev_code,sub_code,pos_code order by dev_code,sub_code,pos_code,ld_inc desc)rw\n" + 
					"  from mes_mo_mtrl_ld\n" + 
					"  where\n" + 
					"    org_code = :org_code\n" + 
					"    and mo_code = :mn_code\n" + 
					"    and dev_code = :dev_code\n" + 
					"    and sub_code = :sub_code\n" + 
					"    and pos_code = :pos_code\n" + 
					"    and ld_stat = 1\n" + 
					"    and ld_date >=:date\n" + 
					" )a where rw = 1";
			// Sets the date key on drMnLpn itself, so the caller's row gains it as well; the value
			// is 180 days before server time.
			drMnLpn.setDate("date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
			DataRow rwLpnRow=masterDaoHelper.selectOne(sql,drMnLpn);
			if(rwLpnRow!=null) {
				//部分下线
				DataRow lpnRow=new DataRowImpl();
				lpnRow.setObject("aorg_code", rwLpnRow.getObject("org_code"));
				lpnRow.setObject("alpn_id", rwLpnRow.getObject("lpn_id"));
				lpnRow.setObject("lpn_offline_all", "n");
				DataRow result=DataRowImpl.create();
				// The check runs first, and its result row is handed on to saveLpnOffline.
				mesLpnOfflineService.checkLpnOffline(lpnRow, result);
				mesLpnOfflineService.saveLpnOffline(lpnRow, result);
			}
			
			DataRow lpnRow=new  DataRowImpl();
			// Only alpn_id is set here, so the latest binding is looked up without an org code.
			lpnRow.setObject("alpn_id", rwLpnRow != null ? rwLpnRow.getObject("lpn_id") : drMnLpn.getObject("lpn_id"));
			DataRow dataRow=bsService.bsGetLpnLastMnInfo(lpnRow);
			updateFeederBind(now,userCode,dataRow);
		}
		else
		{

			updateFeederBind(now,userCode,drMnLpn);
		}		
	}

	/**
	 * Unbinds the feeder named by the lpn's latest binding. The row passed in supplies only
	 * org_code and lpn_id. The binding is re-read so that the old_ values and the log use current
	 * data. The steps run in order: new fed_bind_flg, bs_spare update, bs_mn_lpn update,
	 * reservation removal, log.
	 */
	private void updateFeederBind(Date now, String userCode,DataRow  lastMnLpnRow) {
		
		DataRow bsParams=DataRowImpl.create();
		bsParams.setString("aorg_code", lastMnLpnRow.getString("org_code"));	   
		bsParams.setString("alpn_id",  lastMnLpnRow.getString("lpn_id"));	   
		lastMnLpnRow=bsService.bsGetLpnLastMnInfo(bsParams);
		String orgCode=lastMnLpnRow.getString("org_code");
		String feederCode=lastMnLpnRow.getString("feeder_code");
		DataRow  spareParams=DataRowImpl.create();
		spareParams.setString("model_code", "bs_spare");
		spareParams.setString("spare_code", lastMnLpnRow.getString("feeder_code"));
		spareParams.setString("org_code", lastMnLpnRow.getString("org_code"));
		spareParams.setLong("check_type", 1L);
		DataRow spareRow=this.checkHelper.checkData(spareParams);
		DataRow updateBsSpare= DataRowImpl.create();
		// setFedBindFlg throws if the slot cannot be cleared; its bind_flg is the feeder's flag
		// after the unbind.
		DataRow result = setFedBindFlg(lastMnLpnRow);
		String bindFlg = result.getString ("bind_flg");
		updateBsSpare.setObject("fed_bind_flg", bindFlg);
		// "000000" means no slot stays bound, so the feeder is released from the device. With EAM
		// enabled this is done through an EAM transfer; otherwise pl_code and dev_code are cleared
		// and loc_stat is set to 1.
		if("000000".equals(bindFlg)) {
			//启用设备管理时，设备卸载Feeder后，需要将虚拟仓转入到实体仓中
			boolean enableEam=this.grantHelper.enableEam();
			if(enableEam) {
				//执行eam转仓
				DataRow  saveParams =DataRowImpl.create();
				saveParams.setObject("aorg_code",orgCode);
				saveParams.setObject("aspare_code", feederCode);
				saveParams.setObject("dsspare",spareRow);
				this.eamSpareCommonService.eamSaveSpareForOffline(saveParams);				
				spareRow = this.checkHelper.checkData(spareParams); //转仓后重新获取备件信息
			}
			else {
				updateBsSpare.setNull("pl_code");
				updateBsSpare.setNull("dev_code");
				updateBsSpare.setObject("loc_stat",1);			
				updateBsSpare.setObject("old_pl_code",spareRow.getObject("pl_code"));
				updateBsSpare.setObject("old_dev_code",spareRow.getObject("dev_code"));
				updateBsSpare.setObject("old_loc_stat",spareRow.getObject("loc_stat"));				
			}
			
		}
		// Read from spareRow after any EAM re-read, so these old_ values match the row as the
		// transfer left it. org_code and spare_code are given only in old_ form.
		updateBsSpare.setObject("old_fed_bind_flg", spareRow.getObject("fed_bind_flg"));
		updateBsSpare.setObject("old_org_code",spareRow.getObject("org_code"));
		updateBsSpare.setObject("old_spare_code",spareRow.getObject("spare_code"));
		//更新备件表
		masterDaoHelper.updateTable("bs_spare", updateBsSpare);
		DataRow  updateMnLpn = DataRowImpl.create();
		updateMnLpn.setObject("is_bind", "n");
		updateMnLpn.setObject("unbind_by", userCode);
		updateMnLpn.setObject("unbind_date", now);
		updateMnLpn.setObject("old_is_bind", lastMnLpnRow.getObject("is_bind"));
		updateMnLpn.setObject("old_unbind_by",lastMnLpnRow.getObject("unbind_by"));
		updateMnLpn.setObject("old_unbind_date", lastMnLpnRow.getObject("unbind_date"));
		// mn_inc is given only as old_mn_inc; no new mn_inc is set.
		updateMnLpn.setObject("old_mn_inc",lastMnLpnRow.getObject("mn_inc"));
		//更新工单料盘绑定表
		masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpn);
		//删除订单预留
		DataRow dataRow=DataRowImpl.create();
		dataRow.setObject("aorg_code", lastMnLpnRow.getObject("org_code"));
		dataRow.setObject("amo_code", lastMnLpnRow.getObject("mn_code"));
		// Passes this order and lpn to smtRemovePreSL with remove_tag 0 and a remark that names
		// the lpn and the feeder.
		dataRow.setObject("remove_tag", 0);
		dataRow.setObject("alpn_id", lastMnLpnRow.getObject("lpn_id"));
		dataRow.setObject("aremark",messageHelper.getAsFormat("smt.msg.0313",lastMnLpnRow.getString("lpn"),feederCode));
		smtRelieveCommonService.smtRemovePreSL(dataRow);
		//写逻辑日志
		this.insertBsLog(lastMnLpnRow,updateMnLpn, updateBsSpare);
	}

	/**
	 * Works out the feeder's fed_bind_flg after the unbind from the device model's fed_bind_type.
	 * The device and the spare must exist (check_type 1); the two model rows use check_type 0 and
	 * are tested for null only where needed. Type 1 allows at most one "1" in the flag and always
	 * yields "000000". Type 2 clears one slot, and any other type throws.
	 */
	private DataRow setFedBindFlg(DataRow  lastMnLpnRow) {
		//计算解绑后的bind_flg
		DataRow  result = DataRowImpl.create();
		String feederCode=lastMnLpnRow.getString("feeder_code");
		String devCode=lastMnLpnRow.getString("dev_code");
		String posCode=lastMnLpnRow.getString("pos_code");
		String orgCode=lastMnLpnRow.getString("org_code");
		DataRow  devParams=DataRowImpl.create();
		devParams.setString("model_code", "bs_dev");
		devParams.setString("dev_code", devCode);
		devParams.setString("org_code", orgCode);
		devParams.setLong("check_type", 1L);
		DataRow devRow=this.checkHelper.checkData(devParams);
		String dmdCode=devRow.getString("dmd_code");
		DataRow  devMdSmtParams=DataRowImpl.create();
		devMdSmtParams.setString("model_code", "bs_dev_md_smt");
		devMdSmtParams.setString("dmd_code", dmdCode);
		devMdSmtParams.setString("org_code", orgCode);
		devMdSmtParams.setLong("check_type", 0L);
		DataRow devMdSmtRow=this.checkHelper.checkData(devMdSmtParams);
		DataRow  spareParams=DataRowImpl.create();

		spareParams.setString("model_code", "bs_spare");
		spareParams.setString("spare_code", feederCode);
		spareParams.setString("org_code", orgCode);
		spareParams.setLong("check_type", 1L);
		DataRow spareRow=checkHelper.checkData(spareParams);
		String smdCode=spareRow.getString("smd_code");
		
		DataRow  spareMdFeederParam=DataRowImpl.create();
		spareMdFeederParam.setString("model_code", "bs_spare_md_feeder");
		spareMdFeederParam.setString("smd_code", smdCode);
		spareMdFeederParam.setString("org_code", orgCode);
		spareMdFeederParam.setLong("check_type", 0L);
		DataRow spareMdFeederRow=checkHelper.checkData(spareMdFeederParam);

		//先判断设备类型信息是否存在
		BusinessAssertion.isFalse(devMdSmtRow==null,messageHelper.getAsFormat("smt.msg.0305",dmdCode));
		String fedBindFlg=spareRow.getString("fed_bind_flg");
		if(devMdSmtRow.getInt("fed_bind_type")==1) {
			//整机模式使用
			boolean  contains=StringUtils.countMatches(fedBindFlg, "1")>1;
			BusinessAssertion.isFalse(contains,messageHelper.getAsFormat("smt.msg.0306",feederCode,dmdCode));
			result.setString("bind_flg","000000");
		}
		else if(devMdSmtRow.getInt("fed_bind_type")==2){
			//货柜模式使用
			//先判断载具机型是否存在
			BusinessAssertion.isFalse(spareMdFeederRow==null,messageHelper.getAsFormat("smt.msg.0308",smdCode));
			//判断货位中-是否存在，也需要报错
			boolean   contains=posCode.contains("-");
			BusinessAssertion.isTrue(contains,messageHelper.getAsFormat("smt.msg.0309",dmdCode,this.columnMapHelper.getColumnValueName("fed_bind_type", devMdSmtRow.getInt("fed_bind_type")),posCode));
		
			String pst=posCode.substring(posCode.lastIndexOf("-")+1);
			// Example: pos_code "A-03" gives pst "03", index 3 and character 2, so the flag
			// "001100" becomes "000100". Slot 0 is treated as 1, and a non-numeric suffix makes
			// parseInt throw NumberFormatException.
			int  index=Integer.parseInt(pst)==0?1:Integer.parseInt(pst);
			StringBuilder builder = new StringBuilder(fedBindFlg);
			String substring = builder.substring(index-1,index);
			// A slot that is not "1" is not bound, so the method throws. The message shows the
			// flag as it would look with that slot set, next to the current flag.
			if( !"1".equals(substring)) {
				builder.setCharAt(index-1, '1');
				throw new BusinessException(messageHelper.getAsFormat("smt.msg.0310",feederCode,builder.toString(),fedBindFlg));
			}
			else {
				builder.setCharAt(index-1, '0');
				result.setString("bind_flg", builder.toString());
			}
		}
		else {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0305",dmdCode));
		}
		return result;
	}
	/**
	 * Logs event EVT_MES00002. The body holds org, lpn, material and order. The bs_spare section
	 * holds the whole spare update row. The bs_mn_lpn section holds the new unbind values plus the
	 * binding's prior bind, feeder, line, order, wp, device and position values from dsLpnRow.
	 */
	private void insertBsLog(DataRow dsLpnRow,DataRow updateMnLpn, DataRow updateBsSpare) {
		BsLogDto bsLogDto=new BsLogDto();
		bsLogDto.getBody().setObject("org_code", dsLpnRow.getString("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00002");
		bsLogDto.getBody().setObject("lpn_id",dsLpnRow.getString("lpn_id"));
		bsLogDto.getBody().setObject("lpn",dsLpnRow.getString("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", dsLpnRow.getString("mtrl_code"));
		bsLogDto.getBody().setObject("mo_code", dsLpnRow.getString("mn_code"));
		bsLogDto.add("bs_spare").addAll(updateBsSpare);
		DataRow otherRow= bsLogDto.add("bs_mn_lpn");
		otherRow.setObject("is_bind", updateMnLpn.getObject("is_bind"));
		otherRow.setObject("unbind_by", updateMnLpn.getObject("unbind_by"));
		otherRow.setObject("unbind_date", updateMnLpn.getObject("unbind_date"));		
		otherRow.setObject("old_is_bind", dsLpnRow.getObject("is_bind"));
		otherRow.setObject("old_unbind_by", dsLpnRow.getObject("unbind_by"));
		otherRow.setObject("old_unbind_date", dsLpnRow.getObject("unbind_date"));
		otherRow.setObject("old_bind_by", dsLpnRow.getObject("bind_by"));
		otherRow.setObject("old_bind_date",dsLpnRow.getObject("bind_date"));
		otherRow.setObject("old_feeder_code",dsLpnRow.getObject("feeder_code"));
		otherRow.setObject("old_pl_code",dsLpnRow.getObject("pl_code"));
		otherRow.setObject("old_mo_code",dsLpnRow.getObject("mn_code"));
		otherRow.setObject("old_wp_code",dsLpnRow.getObject("wp_code"));
		otherRow.setObject("old_dev_code",dsLpnRow.getObject("dev_code"));
		otherRow.setObject("old_sub_code",dsLpnRow.getObject("sub_code"));
		otherRow.setObject("old_pos_code",dsLpnRow.getObject("pos_code"));
		bsService.insertBsLog(bsLogDto);
		
	}

	/**
	 * Sends an unbind request for one lpn to the device-dock service, built from cur_bs_mn_lpn_row
	 * in params. With no row or no feeder_code nothing is sent and an empty row is returned. When
	 * is_send_synch is "y", the send is marked async "n" and a non-zero ret_code throws ret_msg;
	 * otherwise the service result is returned unchecked.
	 */
	public DataRow sendFeederUnBindForDevDepthDock(DataRow params) {
		DataRow  bsMnLpnRow =params.getObject("cur_bs_mn_lpn_row",DataRow.class);
		DataRow result=DataRowImpl.create();
		if(bsMnLpnRow==null || bsMnLpnRow.notExistsOrIsEmpty("feeder_code")) {
			return result;
		}
		List<DataRow> lpnList = new ArrayList<>(16);
		DataRow lpnRow = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(lpnRow, bsMnLpnRow, new String[] {"lpn_id","lpn","mtrl_code","sub_code","pos_code"});
		lpnRow.setString("feeder_code", bsMnLpnRow.getString("feeder_code"));
		// qty falls back to BigDecimal.ZERO when remain_qty is absent or empty. mn_inc, mn_code
		// and main_code are copied only when present.
		if(bsMnLpnRow.existsAndNotEmpty("remain_qty")) {
			lpnRow.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
		}
		else {
			lpnRow.setObject("qty", BigDecimal.ZERO);
		}
		if(bsMnLpnRow.existsAndNotEmpty("mn_inc")) {
			lpnRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
		}
		if(bsMnLpnRow.existsAndNotEmpty("mn_code")) {
			lpnRow.setObject("mn_code", bsMnLpnRow.getObject("mn_code"));
		}
		if(bsMnLpnRow.existsAndNotEmpty("main_code")) {
			lpnRow.setObject("main_code", bsMnLpnRow.getObject("main_code"));
		}
		lpnList.add(lpnRow);
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 8);
		businessParams.setInt("ims_exec_type", 6);
		// Org, line and device go into business_params and also to the top level of sendParams
		// below.
		BsUtils.setColumnCodeAndValueFromRow(businessParams, bsMnLpnRow, new String[] {"org_code","pl_code","dev_code"});
		businessParams.setObject("lpn_list", lpnList);
		DataRow  sendParams=DataRowImpl.create();
		sendParams.setString("org_code", bsMnLpnRow.getString("org_code"));
		sendParams.setString("pl_code", bsMnLpnRow.getString("pl_code"));
		sendParams.setString("dev_code", bsMnLpnRow.getString("dev_code"));
		if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch")))
		{
			//async  是否异步
			sendParams.setObject("async", "n");
		}
		sendParams.setObject("business_params", businessParams);
		result=smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))
				&& result.existsAndNotEmpty("ret_code") && result.getInt("ret_code")!=0)
		{
			throw new BusinessException(result.getString("ret_msg"));
		}
		return result;
	}
	
	
}
