package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产管理-快速转移 
 */
public class MasSmartTranService extends BaseService {

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsService bsService;
	@Autowired
	private MasPreTranService mesPreTranService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 判断是否要更新工序转移的制单状态. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoStatNtx(DataRow params, DataRow row) {
		//查询各工序工步最新进度是否均为状态4(完工)
		String sql = "select max(case when wp_stat=4 then 0 else 1 end) wp_stat from \n" +
				"(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id ,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc) rw\n" +
				"from bs_mo a \n" +
				"inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp='y' and b.is_cancel='n') x where rw=1 \n";

		DataRow t = new DataRowImpl();
		t.addAll(params, new String[]{ "org_code", "mo_code" });
		DataRow dataRow = masterDaoHelper.selectOne(sql, t);
		
		// The inner query keeps only the latest row (highest seq) per mo_tpwp_id and wu_code, and
		// max() yields 0 only when every such latest row has wp_stat 4. So the order is marked
		// complete when all latest step rows are complete, or when no row comes back at all.
		if(null == dataRow || dataRow.getInt("wp_stat") == 0){
			
			// 检查制单状态
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd = checkHelper.checkData(in);
			int moStat = moHd.getInt("mo_stat");

			// 若原制单状态非“完工”
			if(4 != moStat){

				// The check input is cleared and reused as the update row. Keys prefixed old_
				// carry the current values and unprefixed keys the new ones, as in every
				// updateTable call in this class.
				in.clear();
				in.setObject("old_org_code", params.getObject("org_code"));
				in.setObject("old_mo_code", params.getObject("mo_code"));
				in.setObject("old_mo_stat", moHd.getObject("mo_stat"));
				in.setObject("mo_stat", 4);
				masterDaoHelper.updateTable("bs_mo", in);

				//制单状态变化标识
				row.setObject("mo_stat_change", "y");
				//制单更新为完工状态
				row.setObject("stat_to_success_work", "y");
			}
		}
	}

	/**
	 * 判断是否要更新占用某道工序工步的工序转移. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoProgWpNtx(DataRow params, DataRow row) {
		// 查询mo_hd中cal_res_type值
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");
		//工序工步转移标识, 1:转移
		boolean b1 = params.getInt("tf_mo_stat") == 1;
		//计件
		boolean b2 = 2 == calResType;
		//选工序工步
		boolean b3 = params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wu_code");
		// 参数 mesp0128
		int mesp0128 = bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"), "mesp0128", true);
		boolean b4 = 2 == mesp0128;

		// Other steps are closed only when all four hold: tf_mo_stat is 1, the order is piecework
		// (cal_res_type 2), both wp_code and wu_code are given, and parameter mesp0128 for the org
		// and phase is 2.
		if(b1 && b2 && b3 && b4){
			// 查询同一工序下其他工步未转移的工序工步进度记录
			String sql = "select a.mo_code,a.seq,a.org_code,a.wp_stat,a.tf_code,a.tf_user,a.tf_date\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
					"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code \n" +
					"and b.wp_code =:wp_code and a.wu_code<>:wu_code \n" +
					"and a.tf_code is null and a.wp_ld_stat in (0,10) \n" +
					"and a.wp_mtld_stat in (0,10) and a.wp_pstld_stat in (0,10) and a.is_cancel = 'n'";

			DataRow t = new DataRowImpl();
			t.addAll(params, new String[]{ "org_code", "mo_code", "wp_code", "wu_code" });
			// This selects rows in the same wp_code but a different wu_code that are not yet
			// transferred, not cancelled, and whose three load statuses are all 0 or 10. Each one
			// is set to wp_stat 4 under this transfer's tf_code.
			DataTable dts = masterDaoHelper.select(sql, t);

			if(dts.isNotEmpty()){
				// 更新进度
				DataTable ups = new DataTable();
				for(DataRowImpl dataRow : dts.getRows()){
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					// 源制单工序进度组织
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					// 源制单工序进度制单编码
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					// 源制单工序进度顺序号
					up.setObject("old_seq", dataRow.getObject("seq"));
					// 源工序工步进度状态(bs_mo_prog_wp.wp_stat)
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					// 工序工步进度状态(bs_mo_prog_wp.wp_stat): 4
					up.setObject("wp_stat", 4);
					// 源工序工步进度转移单号(bs_mo_prog_wp.tf_code)
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					// 工序工步进度转移单号(bs_mo_prog_wp.tf_code)
					up.setObject("tf_code", row.getObject("tf_code"));
					// 源工序工步进度转移人员(bs_mo_prog_wp.tf_user)
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					// 工序工步进度转移人员(bs_mo_prog_wp.tf_user)
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					// 工序工步进度转移日期(bs_mo_prog_wp.tf_date)
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());
				}
				//更新数据库
				if(ups.isNotEmpty()){
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}
			}
		}
	}

	/**
	 * 处理制单转移. 
	 * @param params 输入参数.
	 */
	private void upStTfMo(DataRow params) {
		// 数据结果集
		DataRow row = (DataRow) params.getObject("row", DataRow.class);

		// 检查制单
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		// 制单
		DataRow mo = checkHelper.checkData(in);
		// 设置mo_hd
		row.setObject("mo_hd", mo);
	}

	/**
	 * 更新bs_mo_prog(制程进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmp(DataRow params, DataRow row) {
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 制程
		if(moHd.getInt("cal_res_type") == 1){
			//更新bs_mo_prog(制程进度)
			upStTfBmpDts(params, row);
		}
	}

	/**
	 * 更新bs_mo_prog(制程进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpDts(DataRow params, DataRow row) {
		
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		
		// 获取制单进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		String sql = " select tf_code,org_code,mo_code,seq,t_qty,scrap_qty from bs_mo_prog\n" +
				" where org_code =:org_code and mo_code =:mo_code ";
		
		DataTable dts = masterDaoHelper.select(sql, temp);
		
		if(dts.isEmpty()){
			// 错误消息: 无进度
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}
		
		// 未转移(tf_code为空)
		List<DataRowImpl> tfs = dts.stream().filter(b -> b.existsAndIsEmpty("tf_code")).collect(Collectors.toList());

		if(tfs.isEmpty()){
			// 错误消息: 无未转移的进度
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// 本次良品数与报废数均为空
		boolean f = params.notExistsOrIsEmpty("this_tqty") &&
				params.notExistsOrIsEmpty("this_scrapqty");
		// The return comes after both existence checks, so mes.msg.0284 and mes.msg.0285 are still
		// raised when no quantities are given.
		if(f){
			return;
		}
		
		DataTable ups = new DataTable();
		// Every untransferred row gets the same values. t_qty and scrap_qty are replaced by the
		// entered numbers, not added to, and each is written only when its own input is non-empty.
		for(int i=0;i<tfs.size();i++){
			
			DataRowImpl b = tfs.get(i);
			
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			
			// 源组织
			up.setObject("old_org_code", b.getObject("org_code"));
			// 源制单编码
			up.setObject("old_mo_code", b.getObject("mo_code"));
			// 源顺序号
			up.setObject("old_seq", b.getObject("seq"));
			
			// 本次良品数
			if(params.existsAndNotEmpty("this_tqty")){
				up.setObject("old_t_qty", b.getObject("t_qty"));
				up.setObject("t_qty", params.getNumeric("this_tqty"));
			}
			
			// 本次废品数
			if(params.existsAndNotEmpty("this_scrapqty")){
				up.setObject("old_scrap_qty", b.getObject("scrap_qty"));
				up.setObject("scrap_qty", params.getNumeric("this_scrapqty"));
			}
		}
		
		if(ups.isNotEmpty()){
			masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
		}
	}

	/**
	 * 更新bs_mo_prog_wp(工序工步进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpw(DataRow params, DataRow row) {
		// 若本次良品数存在且不为空
		if(params.existsAndNotEmpty("this_tqty")){
			
			// 查询mo_hd中cal_res_type值
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			
			// 制程
			if(moHd.getInt("cal_res_type") == 1){
				
				//状态(tf_mo_stat)非1:转移时不处理
				if(params.getInt("tf_mo_stat") != 1){
					return;
				}
				
				// 更新bs_mo_prog_wp(工序工步进度)(制程详情)
				upStTfBmpwPl(params, row);
			}
			
			// 计件
			if(moHd.getInt("cal_res_type") == 2){
				// 更新bs_mo_prog_wp(工序工步进度)(计件详情)
				upStTfBmpwWu(params, row);
			}
		}
	}

	/**
	 * 更新bs_mo_prog_wp(工序工步进度)(制程详情). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwPl(DataRow params, DataRow row) {
		
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		
		// 获取制单工序工步进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		// The filter on b.is_ngdeal_wp drops rows without a matching bs_mo_tpwp, so the left join
		// acts as an inner join here.
		temp.setObject("is_ngdeal_wp", "n");
		
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty from bs_mo_prog_wp a\n" +
				" left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				" where a.org_code = :org_code and a.mo_code =:mo_code \n" +
				" and b.is_ngdeal_wp =:is_ngdeal_wp and a.tf_code is null ";
		
		DataTable dts = masterDaoHelper.select(sql, temp);

		//更新制单工序工步进度
		upStTfBmpwUp(params, dts,row);
	}


	/**
	 * 更新bs_mo_prog_wp(工序工步进度)(计件详情).
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwWu(DataRow params, DataRow row) {
		
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 获取制单工序工步进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("wp_code", params.getObject("wp_code"));
		
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty \n" +
				" from bs_mo_prog_wp a\n" +
				" left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				" where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_code is null \n" +
				" and a.mo_tpwp_id in \n" +
				" (select mo_tpwp_id from bs_mo_tpwp where org_code=:org_code " +
				"and mo_code=:mo_code and wp_code=:wp_code)";
		
		//包含工步
		if(params.existsAndNotEmpty("wu_code")){
			// This is appended after the closing parenthesis, so it filters bs_mo_prog_wp rows,
			// not the subquery.
			sql += " and a.wu_code =:wu_code ";
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		DataTable dts = masterDaoHelper.select(sql, temp);

		//更新制单工序工步进度
		upStTfBmpwUp(params, dts, row);
	}

	/**
	 * 更新制单工序工步进度.
	 * @param params 输入参数.
	 * @param dts 数据表对象.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwUp(DataRow params, DataTable dts, DataRow row) {
		
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
				
		if(dts.isEmpty()){
			// 错误消息：无未转移的工序工步进度
			String msg = messageHelper.getAsFormat("mes.msg.0283", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// Web本次良品数与报废数
		DataRow dsWpQty = null;
		// 制程
		if(moHd.getInt("cal_res_type") == 1){
			// The previously shown quantities come from ds_wp_qty for cal_res_type 1 and from
			// ds_wp_wu_qty for any other type.
			dsWpQty = (DataRow) row.getObject("ds_wp_qty", DataRow.class);
		}else{
			dsWpQty = (DataRow) row.getObject("ds_wp_wu_qty", DataRow.class);
		}
		BigDecimal thisTqtyWeb = dsWpQty.getNumeric("this_tqty");
		BigDecimal thisScrapqtyWeb = dsWpQty.getNumeric("this_scrapqty");
				
		//本次良品数
		BigDecimal thisTqty = params.getNumeric("this_tqty");
		//本次废品数
		BigDecimal thisScrapqty = params.getNumeric("this_scrapqty");
		
		DataTable ups = new DataTable();
		dts.forEach(b->{
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			
			// 源制单工序进度组织
			up.setObject("old_org_code", b.getObject("org_code"));
			// 源制单工序进度制单编码
			up.setObject("old_mo_code", b.getObject("mo_code"));
			// 源制单工序进度顺序号
			up.setObject("old_seq", b.getObject("seq"));
			
			// 源制单工序工步进度良品数
			up.setObject("old_wp_tqty", b.getObject("wp_tqty"));
			// 制单工序工步进度良品数
			BigDecimal wpTqty = NumberUtils.add(b.getNumeric("wp_tqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_tqty", wpTqty);
			
			// 源制单工序工步进度wp_psqty
			up.setObject("old_wp_psqty", b.getObject("wp_psqty"));
			// 制单工序工步进度wp_psqty
			BigDecimal wpPsqty = NumberUtils.add(b.getNumeric("wp_psqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_psqty", wpPsqty);
			
			
			// 源制单工序工步进度wp_fpsqty
			up.setObject("old_wp_fpsqty", b.getObject("wp_fpsqty"));
			// 制单工序工步进度wp_fpsqty
			BigDecimal wpFpsqty = NumberUtils.add(b.getNumeric("wp_fpsqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_fpsqty", wpFpsqty);
			
			// 源制单工序工步进度废品数
			up.setObject("old_wp_scqty", b.getObject("wp_scqty"));
			// 制单工序工步进度废品数
			BigDecimal wpScqty = NumberUtils.add(b.getNumeric("wp_scqty"),
					NumberUtils.subtract(thisScrapqty, thisScrapqtyWeb));
			up.setObject("wp_scqty", wpScqty);
		});
		
		if(ups.isNotEmpty()){
			masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
		}
	}
	
	/**
	 * 获取存储过程转移页面显示信息
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upSmartTranTfGetTbResult(DataRow params, DataRow row){
		
		// 查询参数
		DataRow temp = new DataRowImpl();
		
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
		temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
		
		// Optional filters are passed only when non-empty. fns_mo_flg below is passed whenever the
		// key exists, even if empty.
		if (params.existsAndNotEmpty("wu_array")) {
			// 工步编码列表
			temp.setObject("wu_array", params.getObject("wu_array"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			// 工步编码
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		if (params.existsAndNotEmpty("wp_array")) {
			// 工序编码列表
			temp.setObject("wp_array", params.getObject("wp_array"));
		}
		if (params.existsAndNotEmpty("wp_code")) {
				// 工序编码
			temp.setObject("wp_code", params.getObject("wp_code"));
		}
		// fns_mo_flg 完结制单标识
		if(params.exists("fns_mo_flg")){
			temp.addAll(params, new String[]{"fns_mo_flg"});
		}
		DataRow dataRow = mesPreTranService.queryCommStatements(temp);
		
		// 存储过程转移页面显示信息
		row.setObject("tb_result", dataRow.getObject("tb_result"));
		// 制单数据库临时表: 存储过程转移页面显示信息
		row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
	}


	/**
	 * 更新bs_mo_prog(工序进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoProg(DataRow params, DataRow row) {
		
		// 若制单状态未变化
		if(row.notExists("mo_stat_change")){
			return;
		}
		
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 服务器日期时间
		Date startTime = masterDaoHelper.getServerDateTime();

		// 制单进度
		DataTable bsMoProgs = (DataTable) row.getObject("bs_mo_progs", DataTable.class);
		if(bsMoProgs.isEmpty()){
			// 错误消息: 无进度
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}
		
		// Sorting by seq descending makes element 0 the latest progress row. The empty check above
		// guarantees it exists.
		List<DataRowImpl> datas = bsMoProgs.stream()
				.sorted(Comparator.comparing(j->j.getLong("seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		
		DataRowImpl dataRow = datas.get(0);
		// 若最新进度已转移
		if(dataRow.existsAndNotEmpty("tf_code")){
			// 错误消息: 无未转移的进度
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// 数据
		DataRow up = new DataRowImpl();

		// 组织
		up.setObject("old_org_code", params.getObject("org_code"));
		// 制单编码
		up.setObject("old_mo_code", params.getObject("mo_code"));
		// 顺序号
		up.setObject("old_seq", dataRow.getObject("seq"));

		// 若tb_date为空
		if(dataRow.existsAndIsEmpty("tb_date")){
			// 设为服务器时间前30分钟
			Date date1 = DateTimeUtils.addMinutes(startTime, -30);
			up.setObject("tb_date", date1);
		}

		// 若tb_user为空
		if(dataRow.existsAndIsEmpty("tb_user")){
			up.setObject("old_tb_user", dataRow.getObject("tb_user"));
			// 默认为当前会话用户
			up.setObject("tb_user", requestHelper.getUser().getUserCode());
		}

		// 源转移人员
		up.setObject("old_tf_user", dataRow.getObject("tf_user"));
		// 转移人员: 默认为当前会话用户
		up.setObject("tf_user", requestHelper.getUser().getUserCode());
		// 转移日期
		up.setObject("tf_date", startTime);

		// 若存在转移单号
		if(row.exists("tf_code")){
			// 源转移单号
			up.setObject("old_tf_code", dataRow.getObject("tf_code"));
			// 转移单号
			up.setObject("tf_code", row.getObject("tf_code"));
		}

		masterDaoHelper.updateTable("bs_mo_prog", up);
		//bs_mo_prog进度变更日志
		row.setObject("bs_mo_prog_log", up);
	}

	/**
	 * 处理单据日志. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfLog(DataRow params, DataRow row){
		DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);

		// 业务表单实体
		BsLogDto bsLogDto = new BsLogDto();
		// 组织
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		// 事件
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
		// 单据编码
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		// 单据来源类型: 3
		bsLogDto.getBody().setObject("doc_src_type", 3);

		// 制单日志
		if(row.exists("bs_mo_log")){

			// 日志明细表数据
			DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);

			// 业务表单实体
			DataRow otherBsLogRow = bsLogDto.add("bs_mo");
			// 是否转移锁定
			String[] fie = {"is_tf_lock", "tf_lock_date", "have_paused"};
			// Only these three fields, plus mo_stat below when non-empty, go into the bs_mo log
			// detail.
			BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);

			// 制单状态
			if(bsMoLog.existsAndNotEmpty("mo_stat")){
				otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
			}
		}

		if(row.exists("bs_mo_prog_log")){
			// 日志明细表数据
			DataRow bsMoLog = (DataRow) row.getObject("bs_mo_prog_log", DataRow.class);

			// 业务表单实体
			DataRow otherBsLogRow = bsLogDto.add("bs_mo_prog");
			String[] fie = {"tf_date", "tf_user", "tf_code"};
			BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);
		}

		// 日志备注
		String msg1 = "";

		int calResType = bsMoHd.getInt("cal_res_type");
		// 计件
		if(2 == calResType){
			// 转移范围: wp_code + wu_code
			msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") +  params.getString("wp_code") + "、";
			if(params.existsAndNotEmpty("wu_code")){
				msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") +  params.getString("wu_code") + "、";
			}
		}

		// 若存在转移原因
		if(params.existsAndNotEmpty("reson")){
			// The operator named in the remark is the user_code parameter when given, otherwise
			// the session user.
			String userCode = "";
			if(params.existsAndNotEmpty("user_code")){
				userCode = params.getString("user_code");
			}else{
				userCode = requestHelper.getUser().getUserCode();
			}
			// 日志备注: 转移类型、操作人员与原因
			msg1 += messageHelper.getAsFormat("mes.msg.0276",
					new Object[] { columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
							columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
							columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")),
							userCode, params.getString("reson") });
		}else{
			// 日志备注: 转移类型
			msg1 += messageHelper.getAsFormat("mes.msg.0277", new Object[] {
					columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
					columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
					columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")) });
		}

		// A remark longer than the REMARK column size, counted in Java chars, aborts with an error
		// rather than being truncated.
		if(ColumnDescDef.REMARK.getSize() < msg1.length()){
			String msg = messageHelper.getAsFormat("common.column.value.out.range", new Object[] {  messageHelper.get("mes.msg.0297"),ColumnDescDef.REMARK.getSize() });
			throw new BusinessException(msg);
		}
		bsLogDto.getBody().setObject("remark", msg1);

		// 保存日志
		bsService.insertBsDocLog(bsLogDto);
	}

}
