package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMsdManageService extends BaseService{
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	
	/**
	 * A present, non-empty row is kept. Otherwise a new empty one is put in so that later steps
	 * can read inParam.row.
	 */
	private void wmsCopMsdRdForSplitInParam(DataRow inParam) {

		//1.必须参数
		checkHelper.checkParams(inParam,new String[]{"asrc_lpn_id","adest_lpn_id","adest_lpn"},3L);
		
		//2.如果参数row不存在或者为空则创建一个行对象 row并放入inparam
		if(inParam.notExistsOrIsEmpty("row")){
			DataRow row = new DataRowImpl();
			inParam.setObject("row", row);
		}
	}
	/*
	 * 获取物料过期时长(a_get_over_flg为'y'时只收集已过期的标签)
	 * 输出参数：
	 * msd_over_due_data_set_list(物料过期集合：包含
	 * lpn,lpn_id,mtrl_code,msd_ex_rtm(过期时间),msd_bl_times(已用时间))
	 */
	private void wmsGetMsdOdLpnCirculation(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		DataTable dsLv = (DataTable)row.getObject("ds_lv_hd", DataTable.class);
		DataTable dsRd = (DataTable)row.getObject("ds_rd_hd", DataTable.class);
		DataTable dts =new DataTable();
		row.setObject("msd_over_due_data_set_list", dts);
		// ds_lv_hd and ds_rd_hd must both be set, because the loaders store null when their query
		// finds no rows. Each rd record is paired with every lv record of the same material, so
		// repeated materials give repeated output rows.
		for(int i=0;i<dsLv.size();i++){
			DataRow dsLvDt = dsLv.get(i);
			String mtrlCodeLv = dsLvDt.getString("mtrl_code");
			for(int j=0;j<dsRd.size();j++){
				DataRow dsRdDt = dsRd.get(j);
				String mtrlCodeRd = dsRdDt.getString("mtrl_code");
				if(mtrlCodeLv.equals(mtrlCodeRd)){
					msdOverDueDataSetTime(inParam, row, dsLvDt, dsRdDt, dts);
				}
				
			}
		}
	}

	private void msdOverDueDataSetTime(DataRow inParam, DataRow row, DataRow dsLvDt, DataRow dsRdDt, DataTable dts) {
		int bsp009 =bsOrgPrmService.getInt(inParam.getString("aorg_code"), "bsp009",true);
		/*
		 * 以下的t1,t2,t3,t4都是秒数(毫秒除以1000等于秒，秒除以60等于分钟)
		 * t1:(btm - htm - ktm) * 60  已用时间
		 * t2:pk的当前服务器时间 减去 btime（pack时间） 等于 已用时间
		 * t3: hk的当前服务器时间 减去 btime(hk时间) 等于 已用时间
		 * t4:hw的当前服务器时间 减去 btime（hw时间） 等于 已用时间
		 * t: t1 + t2-t3-t4 等于 总时间有效期
		 * */
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		String aLpnId = dsRdDt.getString("lpn_id");
		
		
		
		BigDecimal btm = dsRdDt.getNumeric("btm");
		BigDecimal htm = dsRdDt.getNumeric("htm");
		BigDecimal ktm = dsRdDt.getNumeric("ktm");

		
		// Minutes to seconds: btm 480, htm 60 and ktm 20 give 400 minutes, which is 24000 s.
		BigDecimal t1 = NumberUtils.multiply(NumberUtils.subtract(NumberUtils.subtract(btm, htm), ktm), 60); 
		
		BigDecimal t2 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_pk_hd");
		BigDecimal t3 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_hk_hd");
		BigDecimal t4 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_hw_hd");

		

		// A hk or hw record shortens the total by its own elapsed time.
		BigDecimal t = NumberUtils.subtract(NumberUtils.subtract(NumberUtils.add(t1, t2), t3), t4);
		
		// Only the exact value "y" filters. Any other value, null included, lists every matching
		// record.
		if("y".equals(inParam.getString("a_get_over_flg"))){
			//根据开关查询物料过期总时长
			BigDecimal msdExRtm = dsLvDt.getNumeric("msd_ex_rtm");
			// The query in wmsGetMsdOdLpnDsLv already multiplied the stored value by 60, so t in
			// seconds is compared with stored × 3600. A stored 24 becomes 1440 from the query and
			// 86400 here.
			msdExRtm=NumberUtils.multiply(msdExRtm, 60);

			if(NumberUtils.greater(t, msdExRtm)){
				msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
			}else{
				// A bsp009 of zero or less turns off the day-based listing for labels not yet past
				// msd_ex_rtm.
				if(bsp009>0){
					// This is htm in seconds plus the pack span, turned into days. htm 1440 and no
					// pack record give 86400 s, which is 1 day, listed only if more than bsp009.
					BigDecimal tw = NumberUtils.add(NumberUtils.multiply(dsRdDt.getNumeric("htm"), 60), t2);
					if(NumberUtils.greater(NumberUtils.divide(NumberUtils.divide(NumberUtils.divide(tw, 60), 60), 24),
							bsp009))
						msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
				}
			}
		}else{
			msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
		}
	}

	private void msdOverDueDataSetTimeAddDsRd(DataRow inParam, DataRow dsRdDt, DataRow dsLvDt, DataTable dts, DataRow row, BigDecimal t) {
		//获取所属LPN单号
		DataRow in =new DataRowImpl();
		in.setObject("model_code","bs_lpn_stock");			
		in.setObject("org_code",inParam.getObject("aorg_code"));
		in.setObject("lpn_id",dsRdDt.getObject("lpn_id"));
		in.setLong("check_type",9L);				
		DataRow dataRow = checkHelper.checkData(in);
		// This is overwritten on every call, so it ends holding the stock row of the last listed
		// label.
		row.setObject("bs_lpn_stock_hd", dataRow);
		
		// Seconds to minutes before rounding to two places: 5430 s becomes 90.50.
		t=NumberUtils.divide(t, 60);
		DataRowImpl in1=new DataRowImpl();
		in1.setObject("lpn_id",dsRdDt.getObject("lpn_id"));
		in1.setObject("lpn",dataRow.getObject("lpn"));
		in1.setObject("mtrl_code",dsRdDt.getObject("mtrl_code"));
		// This outputs the query value (stored × 60), not the local value rescaled above.
		in1.setObject("msd_ex_rtm",dsLvDt.getNumeric("msd_ex_rtm"));
		in1.setObject("msd_bl_times",t.setScale(2, RoundingMode.HALF_UP));
		dts.add(in1);
	}

	/**
	 * Returns the seconds from the btime of the first row whose lpn_id matches to the server time.
	 * It returns zero when the table is absent or no row matches.
	 */
	private BigDecimal msdOverDueDataSetTimet(DataRow row, String aLpnId, Date serverDateTime, String src) {
		if(row.existsAndNotNull(src)){
			DataTable dsPk = (DataTable)row.getObject(src, DataTable.class);
			for(int i=0;i<dsPk.size();i++){
				DataRow dsPkDt = dsPk.get(i);
				String lpnId = dsPkDt.getString("lpn_id");
				if(lpnId.equals(aLpnId)){
					// Milliseconds to seconds: 90000 ms gives 90.
					BigDecimal t1=NumberUtils.divide(BigDecimal.valueOf(serverDateTime.getTime()-dsPkDt.getDate("btime").getTime()), 1000);
					return t1;
				}
			}
			return BigDecimal.ZERO;
		}else{
			return BigDecimal.ZERO;
		}
		
	}


	private void wmsGetMsdOdLpnDsRd(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		// The exists clause drops records whose LPN is no longer in bs_lpn_stock.
		String sql="select lpn_id,mtrl_code,btm ,htm,ktm from wms_msd_rd a where org_code=:aorg_code and mtrl_code in (:amtrl_codes) "
				+ "and exists(select 1 from bs_lpn_stock x where a.lpn_id=x.lpn_id )";
		DataTable dsRd = masterDaoHelper.select(sql, inParam);
		// Empty results are stored as null, which msdOverDueDataSetTimet treats as an absent
		// table.
		if(dsRd.isEmpty()){
			row.setObject("ds_rd_hd",null);
			return;
		}
		row.setObject("ds_rd_hd",dsRd);
				
	}


	private void wmsGetMsdOdLpnDsHw(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql="select lpn_id,btime  from wms_msd_hw where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsHw = masterDaoHelper.select(sql, inParam);
		if(dsHw.isEmpty()){
			row.setObject("ds_hw_hd",null);
			return;
		}
		row.setObject("ds_hw_hd",dsHw);
		
	}


	private void wmsGetMsdOdLpnDsHk(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);	
		String sql="select lpn_id,btime from wms_msd_hk where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsHk=masterDaoHelper.select(sql, inParam);
		if(dsHk.isEmpty()){
			row.setObject("ds_hk_hd",null);
			return;
		}
		row.setObject("ds_hk_hd",dsHk);
		
	}


	private void wmsGetMsdOdLpnDsPk(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql ="select lpn_id,btime from wms_msd_pk where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsPk = masterDaoHelper.select(sql, inParam);
		if(dsPk.isEmpty()){
			row.setObject("ds_pk_hd",null);
			return;
		}
		row.setObject("ds_pk_hd",dsPk);
			
	}


	private void wmsGetMsdOdLpnDsLv(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		// Only valid levels are loaded, and msd_ex_rtm is multiplied by 60 in the query.
		String sql = "select y.mtrl_code,z.msd_ex_rtm * 60 msd_ex_rtm from bs_mtrl_msd y \n"
				+ " inner join bs_msd_lv z on y.org_code=z.org_code and y.msd_lv_code=z.msd_lv_code \n"
				+ " where y.org_code=:aorg_code and y.mtrl_code in (:amtrl_codes) and z.is_valid='y' ";
		DataTable dsLv = masterDaoHelper.select(sql, inParam);
		if(dsLv.isEmpty()){
			row.setObject("ds_lv_hd",null);
			return;
		}
		row.setObject("ds_lv_hd",dsLv);
	}

	//检测必须参数
	private void wmsGetMsdOdLpnParam(DataRow inParam) {
		checkHelper.checkDataRow(inParam,new String[]{"aorg_code","amtrl_codes","a_get_over_flg"},3L);
		
	}
	
	private void wmsCkLpnIsMsdOverDueBsp009(DataRow inParam) {
		//是否过期获取:物料工控参数（bsp009）>0  按天数检测过期
		// 以下的时间结果都是以分钟为单位
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		
		
		long minConds = 60000L;
		DataRow bsLpnStock = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dsRd = (DataRow)row.getObject("ds_rd_hd",DataRow.class);
		BigDecimal htm = dsRd.getNumeric("htm");
		// The check runs only when htm is positive or a hw record exists.
		if(NumberUtils.greater(htm,BigDecimal.ZERO) || row.existsAndNotNull("ds_hw_hd")){
			int bsp009 =bsOrgPrmService.getInt(inParam.getString("aorg_code"), "bsp009",true);
			// A bsp009 of zero or less turns the day-based check off.
			if(bsp009<=0){
				return;
			}
			// This relies on ds_hw_hd having been set, possibly to null, by
			// wmsCkLpnIsMsdOverDueDsHw. If the key is absent, the else branch reads a null row.
			if(row.existsAndIsNull("ds_hw_hd")){
				//此标签单号物料已过期超过bsp009天
				if(NumberUtils.greater(NumberUtils.divide(htm,1440), bsp009)){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0375",new Object[]{bsLpnStock.getObject("lpn"),
							NumberUtils.divide(htm,1440),Integer.valueOf(bsp009)}));
				}
			}else{
				//ds_hw_hd is not empty
				DataRow dsHw = (DataRow)row.getObject("ds_hw_hd",DataRow.class);
				long btime = serverDateTime.getTime() - dsHw.getDate("btime").getTime();
				// Milliseconds to minutes: 7200000 ms since the hw time adds 120 minutes to htm.
				BigDecimal tempTime=NumberUtils.divide(BigDecimal.valueOf(btime), minConds);
				if(NumberUtils.greater(NumberUtils.divide(NumberUtils.add(htm,tempTime), 1440), bsp009)){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0375",new Object[]{bsLpnStock.getObject("lpn"),
							NumberUtils.divide(NumberUtils.add(htm,tempTime), 1440),Integer.valueOf(bsp009)}));
				}
			}
		}
	}


	private void wmsCkLpnIsMsdOverDueGetTime(DataRow inParam) {

		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		
		// 获取当前服务器时间
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		// 单位换算系数
		long dayConds = 86400000L;
        long hourConds = 3600000L;
        long minConds = 60000L;
        long secConds = 1000L;

        // 获取标签库存数据
        DataRow bsLpnStock = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);

        // 初始化有效时间总长度毫秒
        long tempSumTimeLong  = 0L;

            // 当前时间(毫秒)-pack时间段(毫秒)
            long tempSumTimeLongDspk = 0L;
            long tempSumTimeLongDsHk = 0L;
            long tempSumTimeLongDsHw = 0L;

         if (row.existsAndNotNull("ds_pk_hd")) {
                DataRow dsPk = (DataRow)row.getObject("ds_pk_hd",DataRow.class);
                Date dsPkDate = dsPk.getDate("btime");
                tempSumTimeLongDspk = serverDateTime.getTime() - dsPkDate.getTime();
         }
         if (row.existsAndNotNull("ds_hk_hd")){
                DataRow dsHk = (DataRow)row.getObject("ds_hk_hd",DataRow.class);
                Date dsHkDate = dsHk.getDate("btime");
                tempSumTimeLongDsHk = serverDateTime.getTime() - dsHkDate.getTime();
         }
         if (row.existsAndNotNull("ds_hw_hd")) {
                DataRow dsHw = (DataRow)row.getObject("ds_hw_hd",DataRow.class);
                Date dsHwDate = dsHw.getDate("btime");
                tempSumTimeLongDsHw = serverDateTime.getTime() - dsHwDate.getTime();
         }
         
         // Both rows must be present, since the selectOne loaders can leave them null when no
         // record matches.
         DataRow dsRd = (DataRow)row.getObject("ds_rd_hd",DataRow.class);
         DataRow dsLv = (DataRow)row.getObject("ds_lv_hd",DataRow.class);
         // [ Dec ]物料未过期有效时间
         BigDecimal tempTm = NumberUtils.subtract(NumberUtils.subtract(dsRd.getNumeric("btm"),dsRd.getNumeric("htm")),dsRd.getNumeric("ktm"));
         
         
         // Only the pack span adds time. The hk and hw spans are subtracted, and an absent record
         // counts as 0 ms.
         tempSumTimeLong = tempSumTimeLongDspk-tempSumTimeLongDsHk - tempSumTimeLongDsHw;
         
         BigDecimal tempSumTimeLongMin=NumberUtils.divide(BigDecimal.valueOf(tempSumTimeLong), minConds);
        
         
         // Each divisor divides the one before it, so this equals tempSumTimeLong % 60000, the
         // part under one minute. 90500 ms gives 30500, that is 30.5 s. Java keeps the sign of a
         // negative total.
         long temp=tempSumTimeLong % dayConds % hourConds % minConds;
         BigDecimal tempSumTimeLongSec=NumberUtils.divide(BigDecimal.valueOf(temp), secConds);
         
         
         BigDecimal tempSec=NumberUtils.divide(tempSumTimeLongSec, 60);

         // [ Dec ]标签当前已用时间
         BigDecimal bd= NumberUtils.add(tempSumTimeLongMin,tempSec);
         BigDecimal t=NumberUtils.add(tempTm, bd);
         BigDecimal msdExRtm = dsLv.getNumeric("msd_ex_rtm");
         
         
        // Here msd_ex_rtm comes unscaled from wmsCkLpnIsMsdOverDueDsLv and t is in minutes, so a
        // stored 24 is compared as 1440 minutes.
        if(NumberUtils.greater(t, NumberUtils.multiply(msdExRtm, 60))){
        	// Both values are turned into seconds for display: stored × 3600 and t × 60.
        	String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(msdExRtm, 3600).longValue());
        	String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(t,60).longValue());
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0711",new Object[]{bsLpnStock.getObject("lpn"),s2,s1}));

         }
		
	}


	private void wmsCkLpnIsMsdOverDueDsHw(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_hw where org_code=:aorg_code and lpn_id=:alpn_id";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_hw_hd", dataRow);
		
	}


	private void wmsCkLpnIsMsdOverDueDsHk(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_hk where org_code=:aorg_code and lpn_id=:alpn_id";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_hk_hd", dataRow);
		
	}


	private void wmsCkLpnIsMsdOverDueDsPk(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_pk where org_code=:aorg_code and lpn_id=:alpn_id";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_pk_hd", dataRow);
		
	}

	

	/**
	 * Both flags must be set by disposePackOrThcCkPkOrHw first, because a missing flag fails when
	 * unboxed. No pk record leads to the unpack check and save, and a hw record leads to the thc
	 * out check and save.
	 */
	private void disposePackOrThcCkWmsMsdPk(DataRow params) {
		DataRow row = (DataRow)params.getObject("row",DataRow.class);
		Boolean  aBoolean = (Boolean) row.getObject("wms_msd_pk_boolean",Boolean.class);
		if(!aBoolean){
			disposeCheckUnpackLpn(params);
			disposeSaveUnpackLpn(params);
		}
		Boolean  bBoolean = (Boolean)row.getObject("wms_msd_hw_boolean",Boolean.class);
		if(bBoolean){
			disposeCheckThcOutLpn(params);
			disposeSaveLpnThcOut(params);
		}
	}

	private void wmsCkLpnIsMsdOverDueBsMtrlMsd(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		DataRow dsRd = (DataRow)row.getObject("ds_rd_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mtrl_msd");
		in.setObject("org_code",dsRd.getObject("org_code"));
		in.setObject("mtrl_code",dsRd.getObject("mtrl_code"));
		in.setLong("check_type",9L);
		
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_mtrl_msd", dataRow);
	}


	private void wmsCkLpnIsMsdOverDueBsLpnStock(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_lpn_stock");
		in.setObject("org_code",inParam.getObject("aorg_code"));
		in.setObject("lpn_id", inParam.getObject("alpn_id"));
		in.setLong("check_type",9L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
		
	}


	private void wmsCkLpnIsMsdOverDueDsLv(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		DataRow bsLpnStock = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsRd = (DataRow)row.getObject("ds_rd_hd",DataRow.class);
		String sql="select org_code,msd_lv_code,msd_ex_rtm,is_valid from bs_msd_lv a "
				+ "where exists(select 1 from bs_mtrl_msd x "
				+ "where a.org_code=x.org_code and a.msd_lv_code=x.msd_lv_code and x.org_code=:org_code and x.mtrl_code=:mtrl_code)";
		// dsRd supplies :org_code and :mtrl_code, so wmsCkLpnIsMsdOverDueDsRd has to select
		// org_code.
		DataRow dataRow = masterDaoHelper.selectOne(sql,dsRd);
		if(null==dataRow){
			String message = messageHelper.getAsFormat("wms.msg.0371", new Object[]{bsLpnStock.getObject("lpn"),dsRd.getObject("mtrl_code")});
			throw new BusinessException(message);
		}
		// Only the exact value "n" is rejected, while the batch loader requires 'y'.
		if("n".equals(dataRow.getString("is_valid"))){
			throw new BusinessException(checkHelper.getColumnNotEnableMsg(dataRow, new String[]{"msd_lv_code","org_code"}));
		}
		row.setObject("ds_lv_hd", dataRow);
	}


	private void wmsCkLpnIsMsdOverDueDsRd(DataRow inParam) {
		DataRow row = (DataRow)inParam.getObject("row",DataRow.class);
		String sql="select mtrl_code,org_code,btm,htm,ktm from wms_msd_rd where org_code=:aorg_code and lpn_id=:alpn_id";
		DataRow dataRow=masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_rd_hd", dataRow);
		
	}


	private void wmsCkLpnIsMsdOverDueInParam(DataRow inParam) {
		checkHelper.checkParams(inParam, new String[]{"aorg_code","alpn_id"},3L);
		
	}

	private void disposePackOrThcCkPkOrHw(DataRow params) {
		DataRow row = (DataRow)params.getObject("row",DataRow.class);
		DataRow bsLpnStock =(DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
		String sql1 = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
		// bsLpnStock is the bind source, so it must carry org_code and lpn_id.
		Boolean aBoolean = masterDaoHelper.hasData(sql1, bsLpnStock);
		row.setObject("wms_msd_pk_boolean", aBoolean);
		String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
		Boolean bBoolean = masterDaoHelper.hasData(sqlHw, bsLpnStock);
		row.setObject("wms_msd_hw_boolean", bBoolean);
		
	}

	private void disposePackOrThcParams(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code","lpn_id"},3L);
		
	}
	
}
