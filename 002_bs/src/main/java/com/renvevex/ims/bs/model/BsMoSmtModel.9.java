package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Data model for splitting one SMT production order into several orders, within one master
 * transaction.
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;

	@Autowired
	private BsMoService bsMoService;

	// 工单拆分
	@ResponseBody
	@MasterTransactional
	@RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
	public DataRow bsMoSplit(@RequestBody final Params params) {

		// 原始信息
		final DataRow dsOrgMo = params.getObject("dsOrgMo", DataRow.class);
		// 新工单信息
		final DataTable dsNewMo = params.getObject("dsNewMo", DataTable.class);
		// Each new row's mo_str links it to its store rows. After the split it holds the generated
		// order code.
		final DataTable dsNewStore = params.getObject("dsNewStore", DataTable.class);
		final String aOrgCode = dsOrgMo.getString("org_code");
		final String aMoCode = dsOrgMo.getString("mo_code");
		dsOrgMo.getInt("mo_stat");
		// 原始工单计划开始日期
		final Date aOrgPbdate = params.getDate("org_pbdate");
		// 原始工单计划结束日期
		final Date aOrgPedate = params.getDate("org_pedate");
		
		// Only new orders on the same line as the original are checked for date overlap, against
		// the original plan dates sent in the request.
		dsNewMo.forEach(row -> {
			if(dsOrgMo
					.getString("pl_code")
					.equals(row.getString("pl_code"))){
				final boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
				if (overLap) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
				}
			}
		});

		// 安装面
		final int bomSide = dsOrgMo.getInt("bom_side");

		if (dsNewMo.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770"));
		}

		/*
		 * 核对拆分信息
		 */
		final Set<String> newMoStrSet = dsNewMo
				.stream()
				.collect(Collectors.groupingBy(o -> o.getString("mo_str")))
				.keySet();

		final Set<String> newStoreMoStrSet = dsNewStore
				.stream()
				.collect(Collectors.groupingBy(o -> o.getString("mo_str")))
				.keySet();

		// Every new order must have at least one store row. Store rows without a matching new
		// order are not rejected here.
		for (final String moStr : newMoStrSet) {
			if (!newStoreMoStrSet.contains(moStr)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
			}
		}

		/*
		 * ds_new_mo 中的每个工单在 ds_new_store 中必须存在，否则报错
		 */
		final List<String> storeMoStrList = dsNewStore
				.stream()
				.map(o -> o.getString("mo_str"))
				.collect(Collectors.toList());

		for (int i = 0; i < dsNewMo.size(); i++) {
			final String moStr = dsNewMo
					.get(i)
					.getString("mo_str");
			if (!storeMoStrList.contains(moStr)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
			}
		}

		/*
		 * 发起拆分
		 */

		BigDecimal aQty = BigDecimal.ZERO;

		// 新工单
		final DataTable tmpMo = new DataTable();
		// 新表 物料
		final DataTable tmpMn = new DataTable();
		final DataTable tmpOpts = new DataTable();
		final DataTable tmpSched = new DataTable();
		final DataTable tmpSmt = new DataTable();

		final DataRow oldMoDsParam = DataRowImpl.create();
		oldMoDsParam.setString("model_code", "bs_mo");
		oldMoDsParam.setLong("check_type", 1);
		oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
		oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
		final DataRow oldMoDs = checkHelper.checkData(oldMoDsParam);
		// Only orders whose mo_stat is 1 or 5 in the database may be split. The stored row is read
		// here, not the request copy.
		if (!(1 == oldMoDs.getInt("mo_stat") || 5 == oldMoDs.getInt("mo_stat"))) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
		}
		// 取消作废的表单不能拆分
		if("y".equals( oldMoDs.getString("is_cancel"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544",oldMoDs.getString("mo_code")));
		}
		// 结案的单据不能拆
		if("y".equals(oldMoDs.getString("is_over"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545",oldMoDs.getString("mo_code")));
		}
		// 锁帐的单据不能拆分
		if("y".equals(oldMoDs.getString("is_tf_lock"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0689",oldMoDs.getString("mo_code")));
		}
		
		// 申请生产数量与实际不符，刷新后重试
		if(NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"),dsOrgMo.getNumeric("p_qty"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0546",oldMoDs.getString("mo_code")));
		}
		// 已齐料检查的工单不能拆分
		if (1 == oldMoDs.getInt("include_pos") && "y".equals(oldMoDs.getString("is_prochk"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0751",oldMoDs.getString("mo_code")));
		}
		
		final String anayInfoTypeSql = 
				"select min(anay_info_type) anay_info_type \n" +
				"from bs_anay_info \n" + 
				"where anay_info_stat=1 and anay_info_type in (1,2,3,4)";
		
		// The split is refused while any analysis of type 1 to 4 is in status 1. The message names
		// the lowest such type.
		DataRow dsAnaly = masterDaoHelper.selectOne(anayInfoTypeSql);
		if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
			String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0767", anayInfoType));
		}

		final String moCodeSql = 
				"select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \n" +
				"from bs_mo  \n" + 
				"where bs_mo.org_code = :org_code \n" + 
				"and bs_mo.mo_code_src = :mo_code_src \n";
		final DataRow moCodeParam = DataRowImpl.create();
		moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
		moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
		DataTable moCodeDt=masterDaoHelper.select(moCodeSql,moCodeParam);
		
		int nextSeq = 1;
        if(moCodeDt.isNotEmpty()) {
        	// Picks the existing split with the highest numeric suffix after the last "-". For
        	// example, with MO1-2, MO1-10 and MO1-9 in the table, numbering continues at 11. A
        	// suffix that is not an integer makes parseInt throw.
        	String maxMoCode = moCodeDt.stream().max(Comparator.comparing(dataRow-> //按 mo_code 中"-"后的序号取最大值
               Integer.parseInt(dataRow.getString("mo_code").substring(dataRow.getString("mo_code").lastIndexOf("-")+1)))).get()
               .getString("mo_code");//获取moCode最大值
    		String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-")+1);
    		nextSeq = Integer.parseInt(maxSeq) +1;
        }
        
		// 源头工单尚无拆分出的工单时，新工单序号从1开始
		int dsNewMoSeq = 1;
        
		for (int i = 0; i < dsNewMo.getRows().size(); i++) {

			final DataRow dsNewMoRow = dsNewMo.getRows().get(i);
			// The client-side mo_str is captured before it is overwritten below, because store
			// rows are still matched on the old value.
			final String aMoStr = dsNewMoRow.getString("mo_str");
			final StringBuilder aMoCodeStr = new StringBuilder();
			
			// Without earlier splits numbering starts at 1, and with earlier splits it continues
			// after the highest existing suffix.
			if(moCodeDt.isNotEmpty()) {
				aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
			} else {
				aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
			}

			aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
			dsNewMoRow.setString("mo_str", aMoCodeStr.toString());

			// Every store row carrying the old mo_str is tagged with the generated order code.
			dsNewStore.stream()	
			  .filter(store -> store.getString("mo_str").equals(aMoStr))
			  .forEach(store -> store.setString("mn_code", aMoCodeStr.toString()));

			DataRowImpl tmpMoRow = new DataRowImpl();
			// A new order starts as a copy of every stored column of the original and then
			// overrides code, quantity, line and dates.
			tmpMoRow.addAll(oldMoDs);
			tmpMoRow.setString("mo_code", aMoCodeStr.toString());
			tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));
			tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
			tmpMoRow.setInt("bom_side", bomSide);
			tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
			tmpMoRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
			tmpMoRow.setString("tp_code", dsNewMoRow.getString("tp_code"));

			tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
			tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
			tmpMo.add(tmpMoRow);
			

			DataRowImpl tmpSchedRow = new DataRowImpl();
			tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
			tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
			tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
			tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
			tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
			tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
			tmpSchedRow.setNumeric("person_num", BigDecimal.ZERO);
			tmpSchedRow.setString("is_slock", "n");
			tmpSched.add(tmpSchedRow);

			DataRowImpl tmpSmtRow = new DataRowImpl();
			tmpSmtRow.setString("org_code", dsOrgMo.getString("org_code"));
			tmpSmtRow.setString("mo_code", aMoCodeStr.toString());
			tmpSmtRow.setInt("bom_side", dsOrgMo.getInt("bom_side"));
			tmpSmtRow.setNumeric("joined_board", dsOrgMo.getNumeric("joined_board"));
			tmpSmtRow.setInt("joined_type", dsOrgMo.getInt("joined_type"));
			tmpSmtRow.setInt("joined_mult", dsNewMoRow.getInt("joined_mult"));
			tmpSmtRow.setInt("t_qty_type", dsNewMoRow.getInt("t_qty_type"));
			tmpSmtRow.setInt("twoway_whole_type", dsNewMoRow.getInt("twoway_whole_type"));
			tmpSmtRow.setInt("lbstat_type", dsNewMoRow.getInt("lbstat_type"));
			tmpSmt.add(tmpSmtRow);

		}

		// 原始工单的剩余数量加入dsNewMo
		DataRowImpl dsNewMoParam = new DataRowImpl();
		// The remainder row keeps the original order code and gets the original p_qty minus all
		// new quantities. For example, 1000 − (300 + 200) = 500.
		dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
		dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"),aQty));
		dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
		dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
		dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
		dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
		dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
		dsNewMoParam.setString("tp_code", oldMoDs.getString("tp_code"));
		dsNewMoParam.setInt("joined_mult", oldMoDs.getInt("joined_mult"));
		dsNewMoParam.setInt("t_qty_type", oldMoDs.getInt("t_qty_type"));
		dsNewMoParam.setInt("twoway_whole_type", oldMoDs.getInt("twoway_whole_type"));
		dsNewMoParam.setInt("lbstat_type", oldMoDs.getInt("lbstat_type"));
		dsNewMo.add(dsNewMoParam);
		
		// This can only match the remainder row just appended, since every other row's mo_str was
		// replaced by a generated code, so get(0) always finds it.
		final List<DataRowImpl> oldDsNewMoList = dsNewMo
				.stream()
				.filter(o -> aMoCode.equals(o.getString("mo_str")))
				.collect(Collectors.toList());
		DataRow oldDsNewMoRow = oldDsNewMoList.get(0);

		// The remainder row carries the original plan dates taken from the request.
		oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
		oldDsNewMoRow.setDate("init_pedate", aOrgPedate);

		/*
		 * 处理新单据的物料以及工艺工序
		 * 先构建原始单据的物料数据及工序绑定
		 */
		// 原始工单物料
		final DataRow mtrlDsParams = DataRowImpl.create();
		mtrlDsParams.setString("org_code", aOrgCode);
		mtrlDsParams.setString("mn_code", aMoCode);
		final String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
		DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql,mtrlDsParams);
		

		final DataRow optDsParams = DataRowImpl.create();
		optDsParams.setString("org_code", aOrgCode);
		optDsParams.setString("mn_code", aMoCode);
		final String optDsSql = "select a.*,0 fp_qty from bs_mn_opts a where org_code =:org_code and mn_code=:mn_code order by seq,sku_mn_qty";
		DataTable optDs = masterDaoHelper.select(optDsSql,optDsParams);
		
		
		/*
		 * 按主料组循环处理物料，把组内物料分配到各新工单
		 */
		while (mtrlDs.isNotEmpty()) {
			final String aMainCode = mtrlDs
					.get(0)
					.getString("main_code");
			
			DataTable subMtrlDs = new DataTable();
			final List<DataRowImpl> subMtrl = mtrlDs
					.stream()
					.filter(mtrl -> aMainCode.equals(mtrl.getString("main_code")))
					.collect(Collectors.toList());
			
			subMtrlDs.addRows(subMtrl);
			
			final List<DataRowImpl> isMainList = subMtrl
					.stream()
					.filter(mtrl -> "y".equals(mtrl.getString("is_main")))
					.collect(Collectors.toList());
			
			// 主料组必须有主料
			if( isMainList.size() == 0){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.getRows().get(0).getString("mtrl_code"), aMainCode));
			}
			BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
			// 用量不允许为0
			if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
			}
			
			BigDecimal  aTnQtys =subMtrlDs
					.
					stream()
					.
					map(o -> o.getNumeric("tn_qty"))
					.
					reduce(BigDecimal.ZERO,BigDecimal::add);
			
			BigDecimal  aNnQtys = subMtrlDs
					.
					stream()
					.
					map(o -> o.getNumeric("nn_qty"))
					.
					reduce(BigDecimal.ZERO,BigDecimal::add);

			// 源头工单数量
			BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");
			
			for (int i = 0; i < dsNewMo.size(); i++) {
				
				String nnFull = "";
				String tnFull = "";
				
				// Allocated totals restart at zero for each order, because the remainder rule
				// works within one order.
				BigDecimal aFpNn = BigDecimal.ZERO;
				BigDecimal aFpTn = BigDecimal.ZERO;
				
				// nnFull is "y" only when the group's nn_qty sum equals dosage × source p_qty
				// exactly. For example, dosage 2 and p_qty 1000 require a sum of 2000.
				boolean equalsFlag = NumberUtils.equal(aNnQtys, NumberUtils.multiply(adosage, aSrcPqty));
				if (equalsFlag) {
					nnFull = "y";
				} else {
					nnFull = "n";
				}
				
				boolean biggerFlag = NumberUtils.equal(aTnQtys, NumberUtils.multiply(adosage, aSrcPqty));
				if (biggerFlag) {
					tnFull = "y";
				} else {
					tnFull = "n";
				}
				// aQty is reused here to mean the group's requirement for this order, dosage × the
				// order's p_qty. Its earlier value, the sum of new quantities, has already been
				// used for the remainder row.
				aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));
				
				// 按 tn_qty 升序排序
				List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs
						.stream()
						.sorted(Comparator.comparing(dataRow -> dataRow.getNumeric("tn_qty")))
						.collect(Collectors.toList());
				
				// Sorting by tn_qty ascending puts the row with the largest tn_qty last, and that
				// last row takes the rounding remainder.
				subMtrlDs.clear(); //先将subMtrlDs清空,再放入排序后的记录
				subMtrlDs.addRows(subMtrlDsAfterSort);
				
				// 循环主料组内物料
				for (int j = 0; j < subMtrlDs.size(); j++) {
					
					final DataRow subMtrlDsRow = subMtrlDs.get(j);
					BigDecimal annQty = BigDecimal.ZERO;
					BigDecimal atnQty = BigDecimal.ZERO;
					
					// dsNewMo holds the new orders first and the remainder row last, so by the
					// time the source order is reached, fp_nn and fp_tn in mtrlDs already hold
					// everything given to the new orders. The source order then keeps the original
					// quantity minus that total.
					final boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(aMoCode );
					BigDecimal aTnQty = BigDecimal.ZERO;
					
					// 原始工单
					if(moCodeFlag){
						
						String isSrc = "y";
						int subMtrlSeq = subMtrlDs.get(j).getInt("seq");
						// 序号过滤
						final List<DataRowImpl> mtrlDsSomeSeq = mtrlDs
				        .stream()
				        .filter(x -> x.getInt("seq") == subMtrlSeq)
				        .collect(Collectors.toList());
						// Takes the first mtrlDs row with this seq, which is where the allocation
						// loop stored fp_nn and fp_tn.
						DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
						
						// What remains for the source order is the original tn_qty minus the
						// amount already allocated, floored at zero. For example, 500 with 380
						// allocated leaves 120.
						aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
						BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));  
						
						if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
							aTnQty = BigDecimal.ZERO;
						}
						if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
							nnQty = BigDecimal.ZERO;
						}
						
						final DataRowImpl tmpMnParam = new DataRowImpl();
						tmpMnParam.addAll(subMtrlDsRow);
						tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
						tmpMnParam.setNumeric("nn_qty",nnQty);
						tmpMnParam.setNumeric("tn_qty",aTnQty);
						tmpMnParam.setString("org_code", aOrgCode);
						tmpMnParam.setLong("seq", subMtrlDsRow.getLong("seq"));
						tmpMn.add(tmpMnParam);
						
						final DataRow funSplitMnOptsParam = DataRowImpl.create();
						funSplitMnOptsParam.setString("mo_code",
								((DataRowImpl) dsNewMo.getRows().get(i)).getString("mo_str"));
						funSplitMnOptsParam.setString("is_src", isSrc);
						funSplitMnOptsParam.setInt("seq", subMtrlDsRow.getInt("seq"));
						funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
						bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);

					}else{
						
						// 组内最后一条物料分配剩余数量
						if(j == subMtrlDs.size() -1){
							
							// When the group's nn total exactly covers dosage × source p_qty, the
							// last row gets aQty minus what the earlier rows received, so
							// truncation never loses quantity. For example, aQty 600 with an
							// earlier row at 240 leaves 360 for the last row.
							if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
								annQty = NumberUtils.subtract(aQty, aFpNn);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(((DataRowImpl)subMtrlDs.getRows().get(j)).getNumeric("nn_qty"),((DataRowImpl)dsNewMo.getRows().get(i)).getNumeric("p_qty"));
								annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							// Rounding uses whole-number precision only when both the source
							// quantity and this row's dosage are integers, otherwise QTY
							// precision. RoundingMode.DOWN truncates, so an allocation can never
							// exceed its exact share.
							boolean isInt = isIntValue(aSrcPqty) && isIntValue(((DataRowImpl)subMtrlDs.getRows().get(j)).getNumeric("dosage"));
							if (isInt) {
								annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
							
							if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
								atnQty = NumberUtils.subtract(aQty, aFpTn);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"),dsNewMo.get(i).getNumeric("p_qty"));
								atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							if (isInt) {
								atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
							
							// tn_qty for the last row is raised to at least nn_qty.
							if (NumberUtils.less(atnQty, annQty)) {
								atnQty = annQty;
							}
							
						} else {
							if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
								// In a full group, each earlier row gets its share of the order
								// requirement in proportion to its own nn_qty. For example, 800 /
								// 2000 × 600 = 240.
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"),aQty);
								annQty = NumberUtils.divide(multiplyResult, aNnQtys);
							} else {
								// In a group that is not full, the row's quantity is scaled by new
								// p_qty / source p_qty. For example, 500 × 300 / 1000 = 150.
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"),((DataRowImpl)dsNewMo.getRows().get(i)).getNumeric("p_qty"));
								annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
								BigDecimal multiplyResult = NumberUtils.multiply(((DataRowImpl)subMtrlDs.getRows().get(j)).getNumeric("tn_qty"),aQty);
								atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(((DataRowImpl)subMtrlDs.getRows().get(j)).getNumeric("tn_qty"),((DataRowImpl)dsNewMo.getRows().get(i)).getNumeric("p_qty"));
								atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
							if (isInt) {
								annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
								atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
								atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
						}
						
						
						final DataRowImpl tmpMnRow = new DataRowImpl();
						tmpMnRow.setString("mn_code", ((DataRowImpl)dsNewMo.getRows().get(i)).getString("mo_str"));
						tmpMnRow.setNumeric("nn_qty", annQty);
						tmpMnRow.setNumeric("tn_qty", atnQty);
						tmpMnRow.setString("org_code", ((DataRowImpl)subMtrlDs.getRows().get(j)).getString("org_code"));
						tmpMnRow.setInt("seq", ((DataRowImpl)subMtrlDs.getRows().get(j)).getInt("seq"));
						
						// 赋值
						tmpMnParamSet(tmpMnRow,subMtrlDs.getRows().get(j));
						tmpMn.add(tmpMnRow);
						
						// Adds this allocation to the matching seq row in mtrlDs. The source-order
						// branch relies on these running totals, so dropping this loop would leave
						// the source order with its full original quantity.
						for (int k = 0; k < mtrlDs.size(); k++) {
							int mtrlSeq = mtrlDs.get(k).getInt("seq");
							if(subMtrlDs.get(j).getInt("seq") == mtrlSeq){
								mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
								mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
							}
						}
						
						// 累计已分配数量
						aFpNn = NumberUtils.add(aFpNn, annQty); 
						aFpTn = NumberUtils.add(aFpTn, atnQty);
						
						String isSrc = "n";
						
						final DataRow paramsRow = new DataRowImpl();
						paramsRow.setString("mo_code", ((DataRowImpl) dsNewMo.getRows().get(i)).getString("mo_str"));
						paramsRow.setString("is_src", isSrc);
						paramsRow.setInt("seq", ((DataRowImpl)subMtrlDs.getRows().get(j)).getInt("seq"));
						paramsRow.setNumeric("atnQty",atnQty);
						
						bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
					}
					
				}
				
			}
			
			// 根据main_code 删除已处理的主料组
			final List<DataRowImpl> mtrlDsList = mtrlDs
					.stream()
					.filter(m -> !aMainCode.equals(m.getString("main_code")))
					.collect(Collectors.toList());
			// Removes the processed main_code group only after every order has been handled,
			// because the source-order branch still reads those rows.
			mtrlDs.clear();
			mtrlDs.addRows(mtrlDsList);
		}
		
		if (tmpMn.isNotEmpty()) {
			updateTmpMn(tmpMn);
		}

		// 获取MO 计划
		final DataRow allMoParam = DataRowImpl.create();
		allMoParam.setString("org_code", aOrgCode);
		allMoParam.setString("mo_code", aMoCode);
		// is_cancel is only referenced by the two with-queries below. The other queries ignore it.
		allMoParam.setString("is_cancel", "n");

		final String bsMoTpSql = bsMoService.getMoTpSql() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoTpDs = masterDaoHelper.select(bsMoTpSql, allMoParam);

		final String bsMoTpstruSql = bsMoService.getMoTpStruSql() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoTpstruDs = masterDaoHelper.select(bsMoTpstruSql, allMoParam);

		final String bsMoTpWpSql = bsMoService.getMoTpWpSql() + " where org_code = :org_code and mo_code = :mo_code";
		masterDaoHelper.select(bsMoTpWpSql, allMoParam);

		final String bsMoLbStdaccSql = bsMoService.getMoLbStdacc() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoLbStdaccDs = masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);

		final String bsMoFstSql = bsMoService.getMoFst() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoFstDs = masterDaoHelper.select(bsMoFstSql, allMoParam);

		final String bsMoMnMtoolSql = bsMoService.getMoMnMtool() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoMnMtoolDs = masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);

		final String bsMoMnPostSql = bsMoService.getMoMnPost() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoMnPostDs = masterDaoHelper.select(bsMoMnPostSql, allMoParam);

		final String bsMoRmaSql = bsMoService.getMoRma() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoRmaDs = masterDaoHelper.select(bsMoRmaSql, allMoParam);

		// Keeps only the latest seq row per mo_tpwp_id and wu_code, and only rows whose is_cancel
		// matches "n".
		final String dsProgWpSql = "with tmp_seq as ( \n" +
				"select max(seq) seq \n" +
				"from bs_mo_prog_wp \n" + 
				"where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n" + 
				"select bs_mo_prog_wp.* from \n" + 
				"bs_mo_prog_wp  \n" + 
				"where org_code=:org_code \n" + 
				"and mo_code=:mo_code \n" + 
				"and exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
		DataTable dsProgWp = masterDaoHelper.select(dsProgWpSql, allMoParam);

		final String dsSchedWpSql =
				"with tmp_seq as \n" + 
				"(select max(seq) seq \n" + 
				"from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n" + 
				"select bs_mo_sched_wp.* \n" + 
				"from bs_mo_sched_wp \n" + 
				"where org_code=:org_code \n" + 
				"and mo_code=:mo_code \n" + 
				"and exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
		DataTable dsSchedWp = masterDaoHelper.select(dsSchedWpSql, allMoParam);

		final String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
		DataTable dsTpWp = masterDaoHelper.select(dsTpWpSql, allMoParam);

		final DataRow getMoPrewkDsParam = DataRowImpl.create();
		getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
		getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
		getMoPrewkDsParam.setLong("aseq", -1);
		getMoPrewkDsParam.setInt("abom_side", bomSide);
		DataRow getMoPrewkDsResult = bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
		int amoprewkStat = getMoPrewkDsResult.getInt("amoprewk_stat");
		DataTable dsItem = getMoPrewkDsResult.getObject("ds_item", DataTable.class);

		// 拆分数据写入数据库
		final DataRow splitParam = DataRowImpl.create();
		splitParam.setObject("ds_new_mo", dsNewMo);
		splitParam.setObject("ds_org_mo", dsOrgMo);
		splitParam.setObject("old_ds_new_mo_row", oldDsNewMoRow);
		splitParam.setObject("ds_sched_wp", dsSchedWp);
		splitParam.setObject("ds_tp_wp", dsTpWp);
		splitParam.setObject("tmp_mo", tmpMo);
		splitParam.setObject("tmp_sched", tmpSched);
		splitParam.setObject("tmp_mn", tmpMn);
		splitParam.setObject("tmp_smt", tmpSmt);
		splitParam.setObject("bs_mo_tp_ds", bsMoTpDs);
		splitParam.setObject("bs_mo_tp_stru_ds", bsMoTpstruDs);
		splitParam.setObject("bs_mo_mn_mtool_ds", bsMoMnMtoolDs);
		splitParam.setObject("bs_mo_mn_post_ds", bsMoMnPostDs);
		splitParam.setObject("bs_mo_fst_ds", bsMoFstDs);
		splitParam.setObject("bs_mo_lb_stdacc_ds", bsMoLbStdaccDs);
		splitParam.setObject("ds_new_store", dsNewStore);
		splitParam.setObject("ds_prog_wp", dsProgWp);
		splitParam.setObject("ds_mo_rma", bsMoRmaDs);
		splitParam.setObject("tmp_opts", tmpOpts);
		splitParam.setInt("bom_side", bomSide);
		splitParam.setObject("ds_item", dsItem);
		splitParam.setInt("amoprewk_stat", amoprewkStat);
		bsService.smtSplitDtForDataBase(splitParam);

		/*
		 * 拆分后更新生产工单齐料状态
		 */

		boolean judge = "n".equals(dsOrgMo.getString("is_prochk")) && 1 == dsOrgMo.getInt("include_pos");
		if (!judge) {
			final DataRow mtrlMpStatParam = DataRowImpl.create();
			mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
			mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
			mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
			final DataRow mtrlMpStatResult = bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
			final int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");

			// Compares against the stored status. The update and the log run only when the
			// recomputed value differs.
			if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
				final DataRow dataRow = DataRowImpl.create();
				dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
				dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
				dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
				dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
				masterDaoHelper.updateTable("bs_mo", dataRow);

				// 写日志
				final BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
				bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
				bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
				bsLogDto.getBody().setInt("doc_src_type", 3);

				DataRow otherRow = bsLogDto.add("bs_mo");
				otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
				otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
				bsService.insertBsDocLog(bsLogDto);
			}
		}

		/*
		 * 刷新可用生产数量
		 */

		final List<DataRowImpl> dsNewMoPqty = dsNewMo
				.stream()
				.filter(o -> o.getString("mo_str").equals(dsOrgMo.getString("mo_code")))
				.collect(Collectors.toList());

		final BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
		bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty,
				121);

		return params;
	}
	
}
