package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(
		value = "bs/bsMoGeneral",
		supportAtt = true
)
public class BsMoGeneralModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	@Autowired
	private BsMoService bsMoService;

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		// Only events for this model are handled. Events that other models raise through it fall
		// through untouched.
		if(event.getModel() == this){
			// Insert builds the dependent data in a fixed order: components and options, schedule,
			// progress, machine and post tables, material locations, route refresh, then
			// per-process progress and schedule rows. Later steps read what earlier steps
			// produced, so the order must be kept.
			if("insert".equals(event.getUpdateType())){
				String moCode = event.getCurrentRow().getString("mo_code");
				String orgCode = event.getCurrentRow().getString("org_code");
				int moType = event.getCurrentRow().getInt("mo_type");
				String prodCode = event.getCurrentRow().getString("prod_code");

				// These two tables gather every component and option written by any branch below.
				// The material location step reads them, so each branch must add what it inserts.
				DataTable dsMnMtrlForMtrlloc = new DataTable();
				DataTable dsOptsForMtrlloc = new DataTable();
				if(event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")){
					dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl",DataTable.class);

					// For mo_type 1 and 2, judeMoTyeToBsMnMtrl is run on each component source:
					// the row's own components, the wplan components, and the template components.
					if(1 == moType || 2 == moType){
						DataRow params = DataRowImpl.create();
						params.setString("prod_code",prodCode);
						params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
						params.setInt("mo_type", moType);
						this.bsService.judeMoTyeToBsMnMtrl(params);
					}
				}
				if(event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")){
					dsOptsForMtrlloc  = event.getCurrentRow().getObject("bs_mn_opts",DataTable.class);
				}

				// 判断是否有仓库
				if(event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")){
					// An order cannot be inserted unless its data carries at least one bs_mn_store
					// row.
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));
				}

				// 计算生产单  判断 工单的生产流程有没有工艺路线  wplan_code
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					// 计算工单
					Params param = new Params();
					param.setString("org_code"  , orgCode);
					param.setString("mo_code"   , moCode);
					param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
					param.setString("phase_code",event.getCurrentRow().getString("phase_code"));
					param.setInt("mo_type"      , event.getCurrentRow().getInt("mo_type"));
					DataRow dataRow = this.bsService.regroupWplan(param);
					DataTable tmpMn = dataRow.getObject("tmp_mn",DataTable.class);
					DataTable dsOpts = dataRow.getObject("tmp_opts",DataTable.class);

					// 对工单商品成分表的数据格式化处理
					DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
					dealRegroupWplanTmpMnParam.setObject("tmp_mn",tmpMn);
					dealRegroupWplanTmpMnParam.setObject("row",event.getCurrentRow());
					// Formatting runs before the empty check, the type check and the match check,
					// so all three see the adjusted rows.
					this.bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);

					// 只有研发工单允许没有工单商品成分
					if(tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")){
						// An empty component table is rejected only when mo_type is 0.
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));
					}

					if(1 == moType || 2 == moType){
						DataRow params = DataRowImpl.create();
						params.setString("prod_code",prodCode);
						params.setObject("bs_mn_mtrl", tmpMn);
						params.setInt("mo_type", moType);
						this.bsService.judeMoTyeToBsMnMtrl(params);
					}

					// 判定组件与属性是否匹配
					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",tmpMn);
					judgeParam.setObject("bs_mn_opts",dsOpts);
					this.bsService.judgeMnMtrlWithMnOpts(judgeParam);

					// 保存工单商品成分
					this.masterDaoHelper.insertTable("bs_mn_mtrl",tmpMn);
					// 保存工单商品属性
					this.masterDaoHelper.insertTable("bs_mn_opts",dsOpts);
					// The rows are added after insert so that the material location step also sees
					// the wplan components and options.
					dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
					dsOptsForMtrlloc.addRows(dsOpts.getRows());

				}
				// 判断工单的生产流程 有没有工艺路线
				if(event.getCurrentRow().notExistsOrIsEmpty("wplan_code") && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")){
					// 工单组件信息为空，重新取模板生成数据
					if(dsMnMtrlForMtrlloc.isEmpty()){
						// 计算工单组件信息与属性信息
						DataRow createDataRow = this.createData(event.getCurrentRow());
						// 工单商品成分
						DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl",DataTable.class);
						// 工单商品属性
						DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts",DataTable.class);
						// Each template row is tied to this order and given its own global_id
						// before insert, with not_merge set to n.
						for(int i = 0; i < bsMnMtrl.size(); i++){
							// 工单号
							bsMnMtrl.get(i).setString("mn_code",moCode);
							// 组织
							bsMnMtrl.get(i).setString("org_code",orgCode);
							// 全局ID
							bsMnMtrl.get(i).setString("global_id",this.uuidHelper.next());
							// 不合并
							bsMnMtrl.get(i).setString("not_merge","n");
						}
						// 只有研发工单允许没有工单商品成分
						if(bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")){
							throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));
						}

						// 保存工单组件信息
						if(bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")){

							if(1 == moType || 2 == moType){
								DataRow params = DataRowImpl.create();
								params.setString("prod_code",prodCode);
								params.setObject("bs_mn_mtrl", bsMnMtrl);
								params.setInt("mo_type", moType);
								this.bsService.judeMoTyeToBsMnMtrl(params);
							}

							this.masterDaoHelper.insertTable("bs_mn_mtrl",bsMnMtrl);
							// This must run before options are derived below, because bsGetMoSkuTn
							// reads dsMnMtrlForMtrlloc.
							dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
						}
						// Template options are used when present. Otherwise options are derived
						// from the components, checked against them, and then inserted.
						if(bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")){
							this.masterDaoHelper.insertTable("bs_mn_opts",bsMnOpts);
							dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
						}else{ // 根据组件信息生成属性信息
							Params params = new Params();
							params.setString("org_code", orgCode);
							params.setString("prod_code", prodCode);
							params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
							params.setObject("ds_mn_mtrl",dsMnMtrlForMtrlloc);
							params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
							params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
							DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);

							// 判定组件与属性是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",bsMnMtrl);
							judgeParam.setObject("bs_mn_opts",tmpOpts);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
							this.masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
							dsOptsForMtrlloc.addRows(tmpOpts.getRows());
						}
					}else{
						if(1 == moType || 2 == moType){
							DataRow params = DataRowImpl.create();
							params.setString("prod_code",prodCode);
							params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
							params.setInt("mo_type", moType);
							this.bsService.judeMoTyeToBsMnMtrl(params);
						}

						// 属性信息为空，生成属性信息
						if(dsOptsForMtrlloc.isEmpty()){
							// 组件生成属性
							Params params = new Params();
							params.setString("org_code", orgCode);
							params.setString("prod_code", prodCode);
							params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
							params.setObject("ds_mn_mtrl",dsMnMtrlForMtrlloc);
							params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
							params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
							DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);

							// 判定组件与属性是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
							judgeParam.setObject("bs_mn_opts",tmpOpts);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
							this.masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
							dsOptsForMtrlloc.addRows(tmpOpts.getRows());
						}else{
							// 比较工单组件信息与属性信息是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
							judgeParam.setObject("bs_mn_opts",dsOptsForMtrlloc);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
						}
					}
				}

				// 保存生产日程表  bs_mo_sched
				DataRow schedParam =  DataRowImpl.create();
				schedParam.setString("org_code" ,orgCode );
				schedParam.setString("mo_code"  ,moCode  );
				schedParam.setString("pl_code"  ,event.getCurrentRow().getString("pl_code")  );
				schedParam.setDate("pbdate"     ,event.getCurrentRow().getDate("init_pbdate"));
				schedParam.setDate("pedate"     ,event.getCurrentRow().getDate("init_pedate"));
				if(event.getCurrentRow().existsAndNotEmpty("person_num")){
					schedParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
				}else{
					// A blank person_num is scheduled as zero.
					schedParam.setNumeric("person_num", BigDecimal.ZERO);
				}
				// 是否执行锁定
				schedParam.setString("is_slock", "n");
				// cal_res_type 1 takes std_cy as entered on the order. Any other value looks it up
				// by product, phase and route.
				if(1 == event.getCurrentRow().getInt("cal_res_type")){
					schedParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy") );
				}else{
					DataRow param = DataRowImpl.create();
					param.setString("org_code", orgCode);
					param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
					DataRow stdCyRow = this.bsService.getMoCyForDiscrete(param);
					// A zero std_cy from the discrete lookup stops the insert here, before the
					// schedule row is written.
					if(NumberUtils.equal(BigDecimal.ZERO,stdCyRow.getNumeric("std_cy"))){
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3076",event.getCurrentRow().getString("prod_code"),event.getCurrentRow().getString("tp_code")));
					}
					schedParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
				}
				this.masterDaoHelper.insertTable("bs_mo_sched",schedParam);

				if("y".equals(event.getCurrentRow().getString("is_complex_mo"))){
					this.isComplexMo(event.getCurrentRow());
				}
				// 保存生产进度表   bs_mo_prog
				DataRow moProdParam =  DataRowImpl.create();
				moProdParam.setString("org_code"  ,orgCode);
				moProdParam.setString("mo_code"   ,moCode );
				moProdParam.setString("pl_code"   ,event.getCurrentRow().getString("pl_code"));
				if(1 == event.getCurrentRow().getInt("cal_res_type")){
					moProdParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy") );
				}else{
					DataRow param = DataRowImpl.create();
					param.setString("org_code", orgCode);
					param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
					DataRow stdCyRow = this.bsService.getMoCyForDiscrete(param);
					moProdParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
				}
				DataRow seqParam = DataRowImpl.create();
				seqParam.setString("org_code",orgCode);
				seqParam.setString("mo_code" ,moCode );
				// 取最大seq
				moProdParam.setLong("seq", getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
				moProdParam.setNumeric("t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("top_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("bot_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("one_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("two_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("scrap_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("ld_dpart",BigDecimal.ZERO );
				moProdParam.setNumeric("od_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_top_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_bot_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_one_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_two_t_qty",BigDecimal.ZERO );
				this.masterDaoHelper.insertTable("bs_mo_prog",moProdParam);
				// 生成工单工序在制数据
				DataRow bsCrtMoPrewkParam = DataRowImpl.create();
				bsCrtMoPrewkParam.setString("aorg_code",moProdParam.getString("org_code"));
				bsCrtMoPrewkParam.setString("amo_code",moProdParam.getString("mo_code"));
				bsCrtMoPrewkParam.setLong("aseq",moProdParam.getLong("seq"));
				// bsCrtMoPrewk uses the seq just assigned to the progress row, so it must run
				// after the bs_mo_prog insert.
				this.bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
				// 保存工单机台位置表   bs_mo_mn_mtool
				DataTable dsMtool = new DataTable();
				DataRow mtoolParam =  DataRowImpl.create();
				mtoolParam.setString("org_code",orgCode);
				mtoolParam.setString("mo_code",moCode);
				mtoolParam.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				mtoolParam.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
				mtoolParam.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				mtoolParam.setString("tn_flg","y");
				mtoolParam.setInt("bom_side",0);
				DataRow dsMtoolObject = this.bsService.getMoMtoolTn(mtoolParam);
				if(dsMtoolObject.existsAndNotEmpty("ds_mtool")){
					dsMtool = dsMtoolObject.getObject("ds_mtool",DataTable.class);
					for(int i = 0; i < dsMtool.size(); i++){
						DataRow dsMtoolRow = dsMtool.get(i);
						dsMtoolRow.setString("org_code",orgCode);
						dsMtoolRow.setString("mo_code",moCode);
						dsMtoolRow.setString("created_by",this.requestHelper.getUser().getUserCode());
						dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
						dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
					}
					this.masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);
				}
				// 保存 bs_mo_mn_post
				DataTable dsPst = new DataTable();
				DataRow postParam =  DataRowImpl.create();
				postParam.setString("org_code",orgCode);
				postParam.setString("mo_code",moCode);
				postParam.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				postParam.setString("bom_ver",event.getCurrentRow().getString("bom_ver")    );
				postParam.setInt("bom_side",0 );
				postParam.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				postParam.setString("tn_flg","y");
				DataRow dsPstObject = this.bsService.getMoPostTn(postParam);
				if(dsPstObject.existsAndNotEmpty("ds_pst")){
					dsPst = dsPstObject.getObject("ds_pst",DataTable.class);
					for(int i = 0; i < dsPst.size(); i++){
						DataRow dsPstRow = dsPst.get(i);
						dsPstRow.setString("org_code", orgCode);
						dsPstRow.setString("mo_code", moCode);
					}
					this.masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);
				}
				// 保存物料位置表    bs_mo_mtrlloc
				DataTable dsMtrlLoc = new DataTable();
				if(1 == event.getCurrentRow().getInt("include_pos")){
					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("mo_code",moCode);
					params.setString("prod_code",event.getCurrentRow().getString("prod_code"));
					params.setString("phase_code",event.getCurrentRow().getString("phase_code"));
					params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
					params.setString("tp_code",event.getCurrentRow().getString("tp_code"));
					params.setString("pl_code",event.getCurrentRow().getString("pl_code"));
					params.setString("pl_name",event.getCurrentRow().getString("pl_name"));
					DataTable dsMnMtrl = new DataTable();

					// 过滤 tn_qty_s 大于0的组件
					List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(o1 -> NumberUtils.greater(o1.getNumeric("tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());
					dsMnMtrl.addRows(mnMtrlList);
					params.setObject("bs_mn_mtrl", dsMnMtrl);
					params.setObject("bs_mn_opts", dsOptsForMtrlloc);
					dsMtrlLoc = this.bsService.getMoMtrlLocForMesMethod(params).getObject("ds_mtrl_loc",DataTable.class);
					// When include_pos is not 1, dsMtrlLoc stays empty, and every wp_ld_stat below
					// becomes 10.
					this.masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
				}
				// 重新刷新工单工艺路线
				Params paramsReFreshMoTpForMes = new Params();
				paramsReFreshMoTpForMes.setString("org_code",orgCode);
				paramsReFreshMoTpForMes.setString("mo_code",moCode);
				paramsReFreshMoTpForMes.setString("phase_code",event.getCurrentRow().getString("phase_code"));
				paramsReFreshMoTpForMes.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				paramsReFreshMoTpForMes.setString("cust_code",event.getCurrentRow().getString("cust_code"));
				// bom_ver, tp_code and pspl_fst_type are passed only when the row holds a value.
				if(event.getCurrentRow().existsAndNotEmpty("bom_ver")){
					paramsReFreshMoTpForMes.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
				}
				if(event.getCurrentRow().existsAndNotEmpty("tp_code")){
					paramsReFreshMoTpForMes.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				}
				if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")){
					paramsReFreshMoTpForMes.setInt("pspl_fst_type",event.getCurrentRow().getInt("pspl_fst_type"));
				}
				// ds_wu and ds_tp_wp from this refresh drive all the per-process rows below.
				DataRow reFreshResult = this.bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
				this.bsService.insertMoWithPsplFstType(event.getCurrentRow());
				// 按工序与工作单元展开，工序无工作单元时以 "-" 代替
				DataTable dsWpWu = new DataTable();
				DataTable dsWu = reFreshResult.getObject("ds_wu",DataTable.class);
				DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp",DataTable.class);
				// Work units are grouped by wp_code, and each process row is then cloned once per
				// unit, so one process with three units gives three rows.
				Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
				Set<String> dsWuKey = dsWuMap.keySet();
				for(int i = 0; i < dsTpWp.size(); i++){
					DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
					if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
						List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
						for(int j = 0; j < dsWuList.size(); j++){
							DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
							String wuCode = dsWuList.get(j).getString("wu_code");
							int cn = dsWuList.get(j).getInt("cn");
							// An empty wu_code is stored as "-". This is the same marker used for
							// a process with no units, so the checks below only need to test one
							// value.
							dsWpWuRow.setString("wu_code",wuCode.isEmpty() ? "-" : wuCode);
							dsWpWuRow.setInt("cn",cn);
							dsWpWu.add(dsWpWuRow);
						}
					}else{
						// A process with no work unit still gets one row, with wu_code "-" and cn
						// 0, so it is never handed to the p_qty split.
						DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
						String wuCode = "-";
						int cn = 0;
						dsWpWuRow.setString("wu_code",wuCode);
						dsWpWuRow.setInt("cn",cn);
						dsWpWu.add(dsWpWuRow);
					}
				}

				// 保存工单生产进度子表 bs_mo_prog_wp 与生产日程子表 bs_mo_sched_wp
				DataTable bsMoSchedWpTmpl = new DataTable();
				// 生产日程子表的seq按此递增
				long seq = 1L;
				for(int i = 0; i < dsWpWu.size(); i++){
					DataRow dsWpWuRow = dsWpWu.get(i);
					DataRow bsMoProdWpParam = DataRowImpl.create();
					bsMoProdWpParam.setString("org_code" , orgCode );
					bsMoProdWpParam.setString("mo_code"  , moCode  );
					// The bs_mo_prog_wp seq comes from getMaxSql over org_code and mo_code for
					// each row. It is separate from the local seq used for the schedule rows.
					bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
					// is_clct_wp为y、is_ngdeal_wp为n、cal_res_type为2且没有工作单元时报错
					boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
							"n".equals(dsWpWuRow.getString("is_ngdeal_wp")) &&
							2 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type") && (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
					// This test relies on the "-" marker set above. A process with is_clct_wp y
					// and is_ngdeal_wp n, under cal_res_type 2, is rejected unless it has a real
					// work unit.
					if(judgeWpWu){
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
					}
					bsMoProdWpParam.setString("mo_tpwp_id" ,dsWpWuRow.getString("mo_tpwp_id"));
					bsMoProdWpParam.setString("wu_code"    ,dsWpWuRow.getString("wu_code") );

					// wp_ld_stat is 0 only when this process has at least one material location
					// with nctl_ld n. In every other case it is 10, including when no locations
					// were generated at all.
					if(dsMtrlLoc.isEmpty()){
						bsMoProdWpParam.setInt("wp_ld_stat" ,10);
					}else{
						// 判断这个工序是否有需管控上料的物料位置
						DataTable dsSubMtrlLoc = new DataTable();
						List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubMtrlLoc.addRows(subMtrlLocList);
						List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o1 -> "n".equals(o1.getString("nctl_ld"))).collect(Collectors.toList());
						if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0 ){
							bsMoProdWpParam.setInt("wp_ld_stat" ,0);
						}else{
							bsMoProdWpParam.setInt("wp_ld_stat" ,10);
						}
					}
					// wp_mtld_stat is 0 when the machine table has a row for this wp_code, else
					// 10. An empty machine table gives 10 for every process.
					if(dsMtool.isEmpty()){
						bsMoProdWpParam.setInt("wp_mtld_stat" ,10);
					}else{
						// 判断这个工序是否需要机台
						DataTable dsSubMtool = new DataTable();
						List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubMtool.addRows(subMtoolList);
						if(dsSubMtool.isNotEmpty()){
							bsMoProdWpParam.setInt("wp_mtld_stat",0 );
						}else{
							bsMoProdWpParam.setInt("wp_mtld_stat",10);
						}
					}
					// wp_pstld_stat follows the same rule against the bs_mo_mn_post rows.
					if(dsPst.isEmpty()){
						bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
					}else{
						// 判断这个工序是否有 bs_mo_mn_post 数据
						DataTable dsSubPst = new DataTable();
						List<DataRowImpl> subPstList = dsPst.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubPst.addRows(subPstList);
						if(dsSubPst.isNotEmpty()){
							bsMoProdWpParam.setInt("wp_pstld_stat" ,0);
						}else{
							bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
						}
					}
					if(1 == event.getCurrentRow().getInt("cal_res_type")){
						bsMoProdWpParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy"));
					}else{
						DataRow rowParam = DataRowImpl.create();
						rowParam.setString("aorg_code",event.getCurrentRow().getString("org_code"));
						if(event.getCurrentRow().existsAndNotEmpty("pl_code")){
							rowParam.setString("apl_code",event.getCurrentRow().getString("pl_code"));
						}
						if(event.getCurrentRow().existsAndNotEmpty("person_num")){
							rowParam.setNumeric("acy_num",event.getCurrentRow().getNumeric("person_num"));
						}

						rowParam.setString("aprod_code",event.getCurrentRow().getString("prod_code"));
						rowParam.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
						rowParam.setInt("abom_side",0);
						rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
						rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
						DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
						// On insert, only processes with is_ngdeal_wp n must find a std_cy. The
						// others are given zero.
						if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
							if(stdCyDataTable.isEmpty()){
								throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2399", prodCode,dsWpWuRow.getString("wu_code")	));
							}
							bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
						}else{
							bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
						}
					}
					bsMoProdWpParam.setInt("wp_stat",1);
					bsMoProdWpParam.setString("is_cancel","n");
					bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);
					this.masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);

					// std_cy is read back from the progress row so the schedule row uses exactly
					// the same value.
					BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
					// is_ngdeal_wp为n时保存工单生产日程子表
					if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
						DataRow bsMoSchedWpParam = DataRowImpl.create();
						bsMoSchedWpParam.setString("org_code",orgCode);
						bsMoSchedWpParam.setString("mo_code",moCode);
						// seq advances only for rows that go to bs_mo_sched_wp. Rows inserted at
						// once and deferred rows both draw their number here, so the two inserts
						// never share a seq within one order.
						bsMoSchedWpParam.setLong("seq",seq++);
						bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
						bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
						// A cn above 1 means the process is spread across several work units. The
						// -1 marks the row so that the split below gives it a share instead of the
						// full order quantity.
						if(dsWpWuRow.getInt("cn") > 1){
							bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
						}else{
							bsMoSchedWpParam.setNumeric("p_qty",event.getCurrentRow().getNumeric("p_qty"));
						}
						bsMoSchedWpParam.setDate("wp_pbdate",event.getCurrentRow().getDate("init_pbdate"));
						bsMoSchedWpParam.setDate("wp_pedate",event.getCurrentRow().getDate("init_pedate"));
						bsMoSchedWpParam.setNumeric("std_cy",stdCy);
						if(event.getCurrentRow().existsAndNotEmpty("person_num")){
							bsMoSchedWpParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
						}
						bsMoSchedWpParam.setString("is_cancel","n");
						bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
						// Only rows with a real quantity are inserted now. Placeholder rows stay
						// in bsMoSchedWpTmpl until the split has run and are inserted together
						// after it.
						if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))){
							this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
						}
					}
				}

				// 分摊值为-1  处理
				List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o1 -> NumberUtils.equal(new BigDecimal(-1),o1.getNumeric("p_qty"))).collect(Collectors.toList());
				DataTable bsMoSchedWpFinal = new DataTable();
				// Grouping by mo_tpwp_id splits p_qty separately for each process. A process with
				// cn of 1 or less never reaches this grouping.
				Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o1 -> o1.getString("mo_tpwp_id")));
				Set<String> moTpWpIdKey = moTpWpId.keySet();
				for(String key : moTpWpIdKey) {
					List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
					// Sorting by wu_code fixes which unit is last, so the same unit takes the
					// remainder on every run.
					moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o1->o1.getString("wu_code"))).collect(Collectors.toList());
					// Sum of std_cy over the work units that share one mo_tpwp_id. Each unit gets
					// a share of the order p_qty in proportion to its own std_cy.
					BigDecimal sumStdCy = (BigDecimal) moTpWpIdList.stream().map(o1 -> o1.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal otherSumPqty = BigDecimal.ZERO;
					// Worked example: p_qty 100 and std_cy 2, 3 and 5 give a sum of 10. The first
					// two units get 100*2/10 = 20 and 100*3/10 = 30, and the last gets 100 - 50 =
					// 50. Shares are truncated with RoundingMode.DOWN, so any loss lands on the
					// last row and the group always adds up to p_qty.
					for(int i = 0; i < moTpWpIdList.size(); i++){
						// The last row is found by subtraction, not by proportion, so it takes the
						// remainder left by truncation.
						if(i == moTpWpIdList.size() - 1){
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"),otherSumPqty));
						}else{
							BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
							// When every std_cy in the group is zero there is nothing to divide
							// by. Rows other than the last add nothing to otherSumPqty, so the
							// last row receives the whole p_qty.
							if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)){
								// isIntValue picks the scale. A whole-number p_qty is split at the
								// INT column precision and a fractional one at the QTY precision,
								// so the shares keep the form of the order quantity.
								if(isIntValue(event.getCurrentRow().getNumeric("p_qty"))){
									moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),event.getCurrentRow().getNumeric("p_qty")),sumStdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
								}else{
									moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),event.getCurrentRow().getNumeric("p_qty")),sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
								}
								moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
							}
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
						}
					}
					bsMoSchedWpFinal.addRows(moTpWpIdList);
				}
				this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);

				// 有wplan_code时，更新bs_wplan状态
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					// This moves the plan named by old_org_code and old_wplan_code from wplan_stat
					// 0 to 1.
					DataRow wplanParam = DataRowImpl.create();
					wplanParam.setInt("wplan_stat",1);
					wplanParam.setObject("old_wplan_stat",0);
					wplanParam.setObject("old_org_code",event.getCurrentRow().getObject("org_code"));
					wplanParam.setObject("old_wplan_code",event.getCurrentRow().getObject("wplan_code"));
					this.masterDaoHelper.updateTable("bs_wplan",wplanParam);
				}
				DataRow judgeParam = DataRowImpl.create();
				judgeParam.setString("org_code",orgCode);
				judgeParam.setString("mn_code",moCode);
				// 查询工单商品属性
				String mnOptsSql = this.bsMoService.getMnOptsSql()
						+ "where bs_mn_opts.org_code = :org_code  \n" +
						"and bs_mn_opts.mn_code = :mn_code";

				String mnMtrlSql = "select bs_mn_mtrl.*, " +
						" \n" +
						"bs_mtrl.mtrl_name, \n" +
						"bs_mtrl.mtrl_desc, \n" +
						"bs_mtrl.mtrl_spcl, \n" +
						"bs_mtrl.mtrl_lev, \n" +
						"bs_mtrl.munit, \n" +
						"bs_mtrl.is_use_sku, \n" +
						"bs_mtrl.is_bomver_ctrl, \n" +
						"bs_mtrl.mg_type, \n" +
						"bs_mtrl.is_led \n" +
						"from bs_mn_mtrl  \n" +
						"left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
						"where bs_mn_mtrl.org_code = :org_code  \n" +
						"and bs_mn_mtrl.mn_code = :mn_code  ";
				// Components and options are reread from the database, so the final match check
				// covers whatever any branch inserted.
				DataTable dsMnOpts = this.masterDaoHelper.select(mnOptsSql,judgeParam);
				DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql,judgeParam);
				// 判定组件与属性是否匹配
				DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
				judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl",dsMnMtrl);
				judgeMnMtrlWithMnOpts.setObject("bs_mn_opts",dsMnOpts);
				this.bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);

				// importVerification13 runs only when the order has components.
				if(dsMnMtrl.isNotEmpty()){
					this.bsService.importVerification13(dsMnMtrl,"n");
				}

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code",event.getCurrentRow().getString("org_code"));
				bsLogDto.getBody().setString("evt_code","EVT_BS00016");
				bsLogDto.getBody().setString("doc_code",event.getCurrentRow().getString("mo_code"));
				bsLogDto.getBody().setInt("doc_src_type",3);
				DataRow dataLog = DataRowImpl.create();
				dataLog.addAll(event.getCurrentRow());
				// _update_type_ is dropped so the log copy holds only the row's own fields.
				dataLog.remove("_update_type_");
				bsLogDto.add("bs_mo").addAll(dataLog);
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					// The plan status change is logged only when the order was built from a plan.
					DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
					otherWpalnRow.setObject("wplan_stat",1);
					otherWpalnRow.setObject("old_wplan_stat",0);
				}

				this.bsService.insertBsDocLog(bsLogDto);

				// 保存工单工序属性
				this.bsService.saveBsMoTpwpAttrForMo(event.getCurrentRow());
			}

			// On update, schedule and progress data are rebuilt for line, person-count and route
			// changes. The current value is used where present, and the stored one otherwise.
			if("update".equals(event.getUpdateType())){
				String mnStoreSql = "select 1 \n"+
						"from bs_mn_store \n"+
						"where org_code = :org_code \n"+
						"and mn_code = :mn_code";
				DataRow mnStoreParam = DataRowImpl.create();
				mnStoreParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
				mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
				// On update, the store rule is checked against the database rows.
				if(!this.masterDaoHelper.hasData(mnStoreSql,mnStoreParam)){
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));
				}

				// 线别已更改
				boolean plCodeRealChange = event.getCurrentRow().exists("old_pl_code") && event.getCurrentRow().exists("pl_code");
				if(plCodeRealChange){
					// 当前线别为空时，删除原线别的排产数据
					if(event.getCurrentRow().existsAndIsEmpty("pl_code")){
						// 删除 物料位置 + 生产日程子表 + 生产进度子表 + 生产进度表 + 生产日程表
						String moMtrllocSql = "delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						// The child schedule and progress tables are cleared for the whole order.
						// The other three tables are limited to the old line.
						String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code";
						String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code";
						String moProgSql = "delete from bs_mo_prog where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						DataRow delParam = DataRowImpl.create();
						delParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						delParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						delParam.setString("pl_code",event.getCurrentRow().getString("old_pl_code"));
						this.masterDaoHelper.update(moMtrllocSql, delParam);
						this.masterDaoHelper.update(moSchedWpSql, delParam);
						this.masterDaoHelper.update(moProgWpSql, delParam);
						this.masterDaoHelper.update(moProgSql, delParam);
						this.masterDaoHelper.update(moSchedSql, delParam);
					}else{
						Params  changePlCodeParam = new Params();
						changePlCodeParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						changePlCodeParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						changePlCodeParam.setString("old_pl_code",event.getCurrentRow().getString("old_pl_code"));
						changePlCodeParam.setString("pl_code",event.getCurrentRow().getString("pl_code"));
						changePlCodeParam.setDate("pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
						changePlCodeParam.setDate("pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
						DataRow plParam = DataRowImpl.create();
						plParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						plParam.setString("pl_code",event.getCurrentRow().getString("pl_code"));
						DataRow plDt = getPlDt(plParam);
						// Line type 1 keeps a person count, either the new one or the stored one.
						// Any other type schedules with zero people.
						if(1 == plDt.getInt("pl_type")){
							if(event.getCurrentRow().existsAndNotEmpty("person_num")){
								changePlCodeParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
							}else{
								changePlCodeParam.setNumeric("person_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num")); //排产人数
							}
						}else{
							changePlCodeParam.setNumeric("person_num",BigDecimal.ZERO); //排产人数
						}
						changePlCodeParam.setString("is_slock","n");  //是否执行锁定
						DataRow rowParam = DataRowImpl.create();
						rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
						rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
						rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
						rowParam.setInt("abom_side",0);
						if(1 == plDt.getInt("pl_type")){
							rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num") );
						}else{
							rowParam.setNumeric("acy_num",BigDecimal.ZERO);
						}
						DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
						// Only the first std_cy row returned is used.
						changePlCodeParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
						this.bsService.updatePlCode(changePlCodeParam);
						this.bsService.changePlCodeForMoSched(changePlCodeParam);
					}
				}

				// 线别未变而人数改变时，重新计算CY
				boolean personNumRealChange = event.getCurrentRow().notExists("pl_code") && event.getCurrentRow().existsAndNotEmpty( "person_num" );
				if(personNumRealChange){
					Params changePersonNumParam = new Params();
					changePersonNumParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					changePersonNumParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					changePersonNumParam.setString("pl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
					changePersonNumParam.setNumeric("old_person_num",event.getCurrentRow().getNumeric("old_person_num"));
					changePersonNumParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
					changePersonNumParam.setDate("pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
					changePersonNumParam.setDate("pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
					changePersonNumParam.setString("is_slock","n");
					DataRow rowParam = DataRowImpl.create();
					rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
					rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
					rowParam.setInt("abom_side",0);
					rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num") );
					DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
					changePersonNumParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
					this.bsService.changePersonNumForMoSched(changePersonNumParam);
				}

				// 工艺路线已更改
				if(event.getCurrentRow().existsAndNotEmpty("tp_code") && event.getCurrentRow().existsAndNotEmpty("old_tp_code")){
					// 删除原工艺路线及其相关的工单数据
					String moTpSql = "delete from bs_mo_tp where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
					String moTpStruSql = "delete from bs_mo_tpstru where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
					String moLbStdAccSql = "delete from bs_mo_lb_stdacc where org_code = :org_code and mo_code = :mo_code ";
					String moTpWpSql = "delete from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
					String moMnMtoolSql = "delete from bs_mo_mn_mtool where org_code = :org_code and mo_code = :mo_code ";
					String moMnPostSql = "delete from bs_mo_mn_post where org_code = :org_code and mo_code = :mo_code ";
					String moMtrllocSql = "delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code ";
					String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code ";
					String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code ";
					DataRow delParam = DataRowImpl.create();
					delParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					delParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					delParam.setString("tp_code",event.getCurrentRow().getString("old_tp_code"));
					// Only bs_mo_tp and bs_mo_tpstru are filtered by the old tp_code. The other
					// tables are cleared for the whole order and rebuilt below from the new route.
					this.masterDaoHelper.update(moTpSql, delParam);
					this.masterDaoHelper.update(moTpStruSql, delParam);
					this.masterDaoHelper.update(moLbStdAccSql, delParam);
					this.masterDaoHelper.update(moTpWpSql, delParam);
					this.masterDaoHelper.update(moMnMtoolSql, delParam);
					this.masterDaoHelper.update(moMnPostSql, delParam);
					this.masterDaoHelper.update(moMtrllocSql, delParam);
					this.masterDaoHelper.update(moSchedWpSql, delParam);
					this.masterDaoHelper.update(moProgWpSql, delParam);

					// 重新生成数据
					// 保存工单机台位置表   bs_mo_mn_mtool
					DataTable dsMtool = new DataTable();
					DataRow mtoolParam =  DataRowImpl.create();
					mtoolParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					mtoolParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					mtoolParam.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					mtoolParam.setString("bom_ver"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver") );
					mtoolParam.setString("tp_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code") );
					mtoolParam.setString("tn_flg","y");
					mtoolParam.setInt("bom_side",0);
					DataRow dsMtoolObject = this.bsService.getMoMtoolTn(mtoolParam);
					if(dsMtoolObject.existsAndNotEmpty("ds_mtool")){
						dsMtool = dsMtoolObject.getObject("ds_mtool",DataTable.class);
						for(int i = 0; i < dsMtool.size(); i++){
							DataRow dsMtoolRow = dsMtool.get(i);
							dsMtoolRow.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							dsMtoolRow.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
							dsMtoolRow.setString("created_by",this.requestHelper.getUser().getUserCode());
							dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
						}
						this.masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);
					}
					// 保存 bs_mo_mn_post
					DataTable dsPst = new DataTable();
					DataRow postParam =  DataRowImpl.create();
					postParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					postParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					postParam.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					postParam.setString("bom_ver"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver") );
					postParam.setInt("bom_side",0 );
					postParam.setString("tp_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
					postParam.setString("tn_flg","y");
					DataRow dsPstObject = this.bsService.getMoPostTn(postParam);
					if(dsPstObject.existsAndNotEmpty("ds_pst")){
						dsPst = dsPstObject.getObject("ds_pst",DataTable.class);
						for(int i = 0; i < dsPst.size(); i++){
							DataRow dsPstRow = dsPst.get(i);
							dsPstRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							dsPstRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						}
						this.masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);
					}
					// 保存物料位置表    bs_mo_mtrlloc
					DataTable dsMtrlLoc = new DataTable();
					if(1 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"include_pos")){
						Params params = new Params();
						params.setString("org_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						params.setString("mo_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						params.setString("prod_code" ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
						params.setString("phase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
						params.setString("bom_ver"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver"));
						params.setString("tp_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
						params.setString("pl_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
						params.setString("pl_name"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_name"));

						String dsMnMtrlSql = this.bsMoService.getMnMtrlSql()+
								"where org_code = :org_code \n"+
								"and mn_code = :mn_code";
						DataRow dsMnMtrlAndOptsParam = DataRowImpl.create();
						dsMnMtrlAndOptsParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						dsMnMtrlAndOptsParam.setString("mn_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						DataTable dsMnMtrlForMtrlloc = this.masterDaoHelper.select(dsMnMtrlSql,dsMnMtrlAndOptsParam);

						String dsOptsSql = this.bsMoService.getMnOptsSql() +
								"where org_code = :org_code \n"+
								"and mn_code = :mn_code ";
						DataTable dsOptsForMtrlloc = this.masterDaoHelper.select(dsOptsSql,dsMnMtrlAndOptsParam);
						DataTable dsMnMtrl = new DataTable();
						// 过滤 tn_qty_s 大于0的组件
						List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(o1 -> NumberUtils.greater(o1.getNumeric("tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());
						dsMnMtrl.addRows(mnMtrlList);
						params.setObject("bs_mn_mtrl", dsMnMtrl);
						params.setObject("bs_mn_opts", dsOptsForMtrlloc);
						dsMtrlLoc = this.bsService.getMoMtrlLocForMesMethod(params).getObject("ds_mtrl_loc",DataTable.class);
						this.masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
					}
					// 重新刷新工单工艺路线
					Params paramsReFreshMoTpForMes = new Params();
					paramsReFreshMoTpForMes.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					paramsReFreshMoTpForMes.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					paramsReFreshMoTpForMes.setString("phase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
					paramsReFreshMoTpForMes.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					paramsReFreshMoTpForMes.setString("cust_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"cust_code"));
					paramsReFreshMoTpForMes.setString("bom_ver",DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver"));
					paramsReFreshMoTpForMes.setString("tp_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
					if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")){
						paramsReFreshMoTpForMes.setInt("pspl_fst_type",event.getCurrentRow().getInt("pspl_fst_type"));
					}else{
						DataRow moParam = DataRowImpl.create();
						moParam.setString("model_code","bs_mo");
						moParam.setLong("check_type",1L);
						moParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						moParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						// When the update does not carry pspl_fst_type, it is taken from the
						// stored order.
						DataRow moRow = this.checkHelper.checkData(moParam);
						int psplFstType = moRow.getInt("pspl_fst_type");
						paramsReFreshMoTpForMes.setInt("pspl_fst_type",psplFstType);
					}


					DataRow reFreshResult = this.bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
					// 按工序与工作单元展开，工序无工作单元时以 "-" 代替
					DataTable dsWpWu = new DataTable();
					DataTable dsWu = reFreshResult.getObject("ds_wu",DataTable.class);
					DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp",DataTable.class);
					Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
					Set<String> dsWuKey = dsWuMap.keySet();
					for(int i = 0; i < dsTpWp.size(); i++){
						DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
						if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
							List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
							for(int j = 0; j < dsWuList.size(); j++){
								DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
								String wuCode = dsWuList.get(j).getString("wu_code");
								int cn = dsWuList.get(j).getInt("cn");
								dsWpWuRow.setString("wu_code",wuCode.isEmpty() ? "-" : wuCode);
								dsWpWuRow.setInt("cn",cn);
								dsWpWu.add(dsWpWuRow);
							}
						}else{
							DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
							String wuCode = "-";
							int cn = 0;
							dsWpWuRow.setString("wu_code",wuCode);
							dsWpWuRow.setInt("cn",cn);
							dsWpWu.add(dsWpWuRow);
						}
					}

					// 保存工单生产进度子表 bs_mo_prog_wp 与生产日程子表 bs_mo_sched_wp
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code","bs_mo");
					moParam.setLong("check_type",1L);
					moParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					// The stored order supplies mo_stat and cal_res_type for the wp_stat rule
					// below.
					DataRow moRow = this.checkHelper.checkData(moParam);
					DataTable bsMoSchedWpTmpl = new DataTable();
					// 生产日程子表的seq按此递增
					long seq = 1L;
					for(int i = 0; i < dsWpWu.size(); i++){
						DataRow dsWpWuRow = dsWpWu.get(i);
						DataRow bsMoProdWpParam = DataRowImpl.create();
						bsMoProdWpParam.setString("org_code" , DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						bsMoProdWpParam.setString("mo_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code") );
						bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
						// is_clct_wp为y、is_ngdeal_wp为n、cal_res_type为2且没有工作单元时报错
						boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
								"n".equals(dsWpWuRow.getString("is_ngdeal_wp")) &&
								2 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type") && (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
						if(judgeWpWu){
							throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
						}
						bsMoProdWpParam.setString("mo_tpwp_id" ,dsWpWuRow.getString("mo_tpwp_id"));
						bsMoProdWpParam.setString("wu_code"    ,dsWpWuRow.getString("wu_code") );

						if(dsMtrlLoc.isEmpty()){
							bsMoProdWpParam.setInt("wp_ld_stat" ,10);
						}else{
							// 判断这个工序是否有需管控上料的物料位置
							DataTable dsSubMtrlLoc = new DataTable();
							List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubMtrlLoc.addRows(subMtrlLocList);
							List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o1 -> "n".equals(o1.getString("nctl_ld"))).collect(Collectors.toList());
							if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0 ){
								bsMoProdWpParam.setInt("wp_ld_stat" ,0);
							}else{
								bsMoProdWpParam.setInt("wp_ld_stat" ,10);
							}
						}
						if(dsMtool.isEmpty()){
							bsMoProdWpParam.setInt("wp_mtld_stat" ,10);
						}else{
							// 判断这个工序是否需要机台
							DataTable dsSubMtool = new DataTable();
							List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubMtool.addRows(subMtoolList);
							if(dsSubMtool.isNotEmpty()){
								bsMoProdWpParam.setInt("wp_mtld_stat",0 );
							}else{
								bsMoProdWpParam.setInt("wp_mtld_stat",10);
							}
						}
						if(dsPst.isEmpty()){
							bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
						}else{
							// 判断这个工序是否有 bs_mo_mn_post 数据
							DataTable dsSubPst = new DataTable();
							List<DataRowImpl> subPstList = dsPst.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubPst.addRows(subPstList);
							if(dsSubPst.isNotEmpty()){
								bsMoProdWpParam.setInt("wp_pstld_stat" ,0);
							}else{
								bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
							}
						}
						if(1 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type")){
							bsMoProdWpParam.setNumeric("std_cy",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"std_cy"));
						}else{
							DataRow rowParam = DataRowImpl.create();
							rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							// apl_code and acy_num are passed only when the update carries
							// old_pl_code or old_person_num. The values sent are the current ones,
							// or the stored ones if absent.
							if(event.getCurrentRow().existsAndNotEmpty("old_pl_code")){
								rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
							}
							if(event.getCurrentRow().existsAndNotEmpty("old_person_num")){
								rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num"));
							}
							rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
							rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
							rowParam.setInt("abom_side",0);
							rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
							rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
							DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
							// Unlike insert, every process here must find a std_cy, whatever its
							// is_ngdeal_wp.
							if(stdCyDataTable.isEmpty()){
								throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2399", DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"),dsWpWuRow.getString("wu_code")	));
							}
							bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
						}
						// wp_stat 2, with tb_date and tb_user, is set only for cal_res_type 1 when
						// mo_stat is 2 or 3. cal_res_type 2 is set back to 1 just below.
						boolean judgeMoStat = 2 == moRow.getInt("mo_stat") || 3 == moRow.getInt("mo_stat");
						if(1 == moRow.getInt("cal_res_type") && judgeMoStat){
							bsMoProdWpParam.setInt("wp_stat",2);
							bsMoProdWpParam.setDate("tb_date",this.masterDaoHelper.getServerDateTime());
							bsMoProdWpParam.setString("tb_user",this.requestHelper.getUser().getUserCode());
						}else{
							bsMoProdWpParam.setInt("wp_stat",1);
						}
						if(2 == moRow.getInt("cal_res_type")){
							bsMoProdWpParam.setInt("wp_stat",1);
						}
						bsMoProdWpParam.setString("is_cancel","n");
						bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);
						this.masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);

						BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
						// is_ngdeal_wp为n时保存工单生产日程子表
						if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
							DataRow bsMoSchedWpParam = DataRowImpl.create();
							bsMoSchedWpParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							bsMoSchedWpParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
							bsMoSchedWpParam.setLong("seq",seq++);
							bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
							bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
							if(dsWpWuRow.getInt("cn") > 1){
								bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
							}else{
								// p_qty falls back to the stored value when the update does not
								// carry one. The split below uses the same fallback.
								bsMoSchedWpParam.setNumeric("p_qty",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"));
							}
							bsMoSchedWpParam.setDate("wp_pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
							bsMoSchedWpParam.setDate("wp_pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
							bsMoSchedWpParam.setNumeric("std_cy",stdCy);
							if(event.getCurrentRow().existsAndNotEmpty("person_num")){
								bsMoSchedWpParam.setNumeric("person_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num"));
							}
							bsMoSchedWpParam.setString("is_cancel","n");
							bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
							if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))){
								this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
							}
						}
					}
					// 分摊值为-1  处理
					List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o1 -> NumberUtils.equal(new BigDecimal(-1),o1.getNumeric("p_qty"))).collect(Collectors.toList());
					DataTable bsMoSchedWpFinal = new DataTable();
					Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o1 -> o1.getString("mo_tpwp_id")));
					Set<String> moTpWpIdKey = moTpWpId.keySet();
					for(String key : moTpWpIdKey) {
						List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
						// This is the same proportional split as on insert: the last row sorted by
						// wu_code takes the remainder.
						moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o1->o1.getString("wu_code"))).collect(Collectors.toList());
						BigDecimal sumStdCy = (BigDecimal) moTpWpIdList.stream().map(o1 -> o1.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
						BigDecimal otherSumPqty = BigDecimal.ZERO;
						for(int i = 0; i < moTpWpIdList.size(); i++){
							if(i == moTpWpIdList.size() - 1){
								moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"),otherSumPqty));
							}else{
								BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
								if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)){
									if(isIntValue(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"))){
										moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty")),sumStdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
									}else{
										moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty")),sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
									}
									moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
								}
								otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
							}
						}
						bsMoSchedWpFinal.addRows(moTpWpIdList);
					}
					this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);
				}
				// This runs on every update, whether or not the line or the route changed.
				this.bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
				// 更新计划开始/结束日期
				this.bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());

				BsLogDto bsLogDto = new BsLogDto();
				// The update log uses the old_ organization and order codes.
				bsLogDto.getBody().setString("org_code",event.getCurrentRow().getString("old_org_code"));
				bsLogDto.getBody().setString("evt_code","EVT_BS00017");
				bsLogDto.getBody().setString("doc_code",event.getCurrentRow().getString("old_mo_code"));
				bsLogDto.getBody().setInt("doc_src_type",3);
				DataRow dataLog = DataRowImpl.create();
				dataLog.addAll(event.getCurrentRow());
				dataLog.remove("_update_type_");
				bsLogDto.add("bs_mo").addAll(dataLog);
				this.bsService.insertBsDocLog(bsLogDto);
			}

			boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
			// The bonded check runs on both insert and update.
			if(insertOrUpdate){
				// 校验工单与仓库的保税属性
				this.bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
			}

			// is_bonded有值时，校验工单组件信息
			if(insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")){
				// Components are reloaded from the database and set on the current row as
				// bs_mn_mtrl before checkMnMtrlTableForPhasePrm reads the row.
				String mnMtrlSql = this.bsMoService.getMnMtrlSql() + "where org_code = :org_code \n" +
						"and mn_code = :mo_code ";
				DataRow mnMtrlParam = DataRowImpl.create();
				mnMtrlParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
				mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
				DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql,mnMtrlParam);
				if(dsMnMtrl.isNotEmpty()) {
					event.getCurrentRow().setObject("bs_mn_mtrl",dsMnMtrl);
					this.bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
				}
			}
		}
	}
}
