package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoMtrllocAdjService extends BaseService {
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsService bsService;
	@Autowired
    private MesLpnOfflineService mesLpnOfflineService;

	/**
	 * 更新子批次主表
	 */
	private void updateBsMnLpnBySubLpn(DataRow subMtrlLoc, DataRow subLpn, String wuCode) {
		DataRow updateBsMnLpn = DataRowImpl.create();
		updateBsMnLpn.setObject("dev_code", subMtrlLoc.getObject("dev_code"));
		updateBsMnLpn.setObject("sub_code", subMtrlLoc.getObject("sub_code"));
		updateBsMnLpn.setObject("pos_code", subMtrlLoc.getObject("pos_code"));
		updateBsMnLpn.setObject("pos_type", subMtrlLoc.getObject("pos_type"));
		updateBsMnLpn.setObject("dosage", subMtrlLoc.getObject("dosage"));
		updateBsMnLpn.setObject("sku_code", subMtrlLoc.getObject("sku_code"));
		updateBsMnLpn.setObject("wp_code", subMtrlLoc.getObject("wp_code"));
		updateBsMnLpn.setObject("wu_code", wuCode);

		updateBsMnLpn.setObject("old_dev_code", subLpn.getObject("dev_code"));
		updateBsMnLpn.setObject("old_sub_code", subLpn.getObject("sub_code"));
		updateBsMnLpn.setObject("old_pos_code", subLpn.getObject("pos_code"));
		updateBsMnLpn.setObject("old_pos_type", subLpn.getObject("pos_type"));
		updateBsMnLpn.setObject("old_dosage", subLpn.getObject("dosage"));
		updateBsMnLpn.setObject("old_sku_code", subLpn.getObject("sku_code"));
		updateBsMnLpn.setObject("old_wp_code", subLpn.getObject("wp_code"));
		updateBsMnLpn.setObject("old_wu_code", subLpn.getObject("wu_code"));
		updateBsMnLpn.setObject("old_mn_inc", subLpn.getObject("mn_inc"));
		masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", subLpn.getString("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
		bsLogDto.getBody().setObject("lpn_id", subLpn.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", subLpn.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", subLpn.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("mo_code", subLpn.getString("mn_code"));
		DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
		updateBsMnLpn.remove("old_mn_inc");
		otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 更新 主料批次表的 wucode ,  wp_code
	 */
	private void updateBsMnLpnByWpCodeAndWuCode(DataRow lpnRow, String awpCodeNew, String awuCode) {
		DataRow updateBsMnLpn = DataRowImpl.create();
    	updateBsMnLpn.setObject("wu_code", awuCode); //工位
    	updateBsMnLpn.setObject("wp_code", awpCodeNew); //工序
		updateBsMnLpn.setObject("old_wp_code", lpnRow.getObject("wp_code"));
		updateBsMnLpn.setObject("old_wu_code", lpnRow.getObject("wu_code"));
    	updateBsMnLpn.setObject("old_mn_inc", lpnRow.getObject("mn_inc"));
    	masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

    	BsLogDto bsLogDto = new BsLogDto();	//bs日志，主料批次
    	bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
    	bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
    	bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
    	bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
    	bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
    	bsLogDto.getBody().setObject("mo_code", lpnRow.getObject("mn_code"));
    	DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
    	updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
    	otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}

    /**
	 * 原工序上已上料的批次全部下线
	 */
	private void getLpmMpStatByWpMtrlAndLpnOffline(DataRow params) {
		String sql = "select a.org_code,b.lpn,b.lpn_id from mes_mo_mtrl_ld a\n" +
				"inner join bs_mn_lpn b on a.mn_inc = b.mn_inc \n" +
				"where a.org_code = :org_code and a.mo_code =:mo_code and a.wp_code = :wp_code_old " +
				"and a.main_code =:mtrl_code and a.ld_stat =1";
		DataTable dataTable = masterDaoHelper.select(sql,params);
		dataTable.forEach(row->{
			DataRow lpnRow = new DataRowImpl();
			lpnRow.setObject("aorg_code",row.getObject("org_code"));
			lpnRow.setObject("alpn_id",row.getObject("lpn_id"));
			lpnRow.setObject("lpn_offline_all","y");
			DataRow result = DataRowImpl.create();
			// 取数据是否能下线
			mesLpnOfflineService.checkLpnOffline(lpnRow, result);
			// 批次下线
			mesLpnOfflineService.saveLpnOffline(lpnRow, result);
		});
	}

	/**
	 * 参数替换工序
	 */
	private void insertMesMoMtrllocAdjByWpMtrlAdjust(DataRow params, String adjCode) {

		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("org_code", params.getObject("org_code"));
		dataRow.setObject("adj_code", adjCode);
		dataRow.setObject("mo_code", params.getObject("mo_code"));
		dataRow.setObject("adj_type", params.getObject("adj_type"));
		dataRow.setObject("prod_code", params.getObject("prod_code"));
		dataRow.setObject("pl_code", params.getObject("pl_code"));
		dataRow.setObject("wp_code_old", params.getObject("wp_code_old"));
		dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
		dataRow.setObject("dosage", params.getObject("dosage"));
		dataRow.setObject("wp_code", params.getObject("wp_code_new"));
		dataRow.setObject("adj_is_main", "y");
		dataRow.setObject("adj_cause", params.getObject("adj_cause"));

		// 检查是否是调整确认人
		boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
		if (authorBool) {
			// 赋值当前登录人
			dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
		} else {
			if(params.notExistsOrIsEmpty("user_code")){
				authorityHelper.checkUrl("confirm", params.getString("org_code")); // 没有执行此行动
			}
			dataRow.setObject("audit_user",params.getString("user_code"));
		}
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
	}

	private void updateBsMoMtrlloc(DataRow params) {
		String sql = "select mtrlloc_id, sku_code\n" +
				"from bs_mo_mtrlloc\n" +
				"where\n" +
				"  org_code = :org_code\n" +
				"  and mo_code = :mo_code\n" +
				"  and mtrl_code = :mtrl_code\n" +
				"  and main_code = :main_code\n" +
				"  and wp_code = :wp_code";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		for (DataRow dataRow : dataTable.getRows()) {
			DataRow updateBsMoMtrlloc = DataRowImpl.create();
			updateBsMoMtrlloc.setObject("sku_code", params.getObject("sku_code_new"));
			updateBsMoMtrlloc.setObject("old_sku_code", dataRow.getObject("sku_code"));
			updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
			masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
		}

	}

	/**
	 * 批次赋值物料料号  && 物料规格
	 */
	private void getBsMnLpnByWpAndMtrl(DataRow params) {
		String aorgCode = params.getString("org_code");
		String amoCode = params.getString("mo_code");
		String amtrlCode = params.getString("mtrl_code");
		String awpCode = params.getString("wp_code");
		String askuCodeNew = params.getString("sku_code_new");
		String mainCode = params.getString("main_code");

		String sql = "select a.lpn_mp_stat,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mtrl_code,a.mn_code,a.sku_code,a.is_cmp_sku," +
				"\na.main_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_main,a.wp_code,a.wu_code," +
				"\n b.sku_code sku_code_1\n" +
				"from bs_mn_lpn a\n" +
				"inner join bs_lpn_stock b on a.lpn_id = b.lpn_id\n" +
				"where\n" +
				"  a.org_code =:org_code\n" +
				"  and a.mn_code =:mo_code\n" +
				"  and a.mtrl_code =:mtrl_code\n" +
				"  and a.wp_code =:wp_code\n" +
				"  and a.lpn_mp_stat = 1 \n" +
				"  and a.main_code =:main_code";
		DataTable dsLpn = masterDaoHelper.select(sql, params);
		sql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,\n" +
				"main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,\n" +
				"pole_value,track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n" +
				"from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code";
		DataTable dsMtrlLoc = masterDaoHelper.select(sql, params);
		DataTable dsOpts = new DataTable();
		int mesp0121Value = bsPhasePrmService.getInt(params.getString("org_code"),params.getString("phase_code"),"mesp0121"
				,true);
		boolean mesp0121Bool = 2 == mesp0121Value;
		if(mesp0121Bool) {
			String sqlOpts = "  select distinct a.mtrl_code,b.main_code from bs_mn_opts a   \n" +
					"  inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code \n" +
					"  and a.seq=b.seq where a.org_code=:org_code and a.mn_code=:mo_code and a.sku_mn_qty>0\n" +
					"and a.sku_code is not null and b.created_date between :date1 and :date2";
			DataRow bsMo = getBsMo(aorgCode,amoCode);
			DataRow p = DataRowImpl.create();
			p.setString("org_code",aorgCode);
			p.setString("mo_code",amoCode);
			// createDate 增減一天
			p.setObject("date1", DateTimeUtils.addDays(bsMo.getDate("created_date"), -1));
			p.setObject("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
			dsOpts = masterDaoHelper.select(sqlOpts,p);
		}
		if(dsLpn.isNotEmpty()) {
			sql = "select distinct a.wp_code, b.wu_code\n" +
					"from bs_mo_tpwp a\n" +
					"left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
					"where\n" +
					"  a.org_code =:org_code\n" +
					"  and a.mo_code =:mo_code\n" +
					"  and a.wp_code in (:wp_code_list)\n" +
					"  and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'";
			DataRow tpwpParam = DataRowImpl.create();
			tpwpParam.setString("org_code", aorgCode);
			tpwpParam.setString("mo_code", amoCode);
			List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(()
					-> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new))
					.stream().map(row -> row.getString("wp_code")).collect(Collectors.toList());
			tpwpParam.setObject("wp_code_list", wpCodeList);
			DataTable dsWu = masterDaoHelper.select(sql, tpwpParam);
			// 无工位数据时直接更新批次
			if (dsWu.isEmpty()) {
				dsLpn.forEach(this::updateBsMnLpn);
			} else {
				DataTable finalDsOpts = dsOpts;
				dsLpn.forEach(lpnRow -> {
					DataTable dsSku = new DataTable();
					int i = 0;
					for (DataRow mtrllocRow : dsMtrlLoc.getRows()) {
						i++;
						String atoSkuCode = mtrllocRow.getString("sku_code"); //来自源头
						if(mtrllocRow.getString("wp_code").equals(awpCode) &&
								mtrllocRow.getString("main_code").equals(mainCode)){
							atoSkuCode = askuCodeNew; // 把带入的 sku_code_new值 赋值给它
						}
						// 是否为替换料
						boolean match = finalDsOpts.stream().anyMatch(opts->opts.getString("mtrl_code")
								.equals(mtrllocRow.getString("mtrl_code")) &&
								opts.getString("main_code").equals(mtrllocRow.getString("main_code")));
						// mesp0121=2、不是替换料且目标规格为空时，不做规格匹配
						if(mesp0121Bool && !match && StringUtils.isEmpty(atoSkuCode)){
							// 工序与调整工序相同
							if (StringUtils.equals(mtrllocRow.getString("wp_code"), awpCode)) {
								String aisCmpSku = "n";
								if (askuCodeNew != null && StringUtils.equals(askuCodeNew, lpnRow.getString("sku_code_1"))) {
									aisCmpSku = "y";
								}
								updateBsMnLpnBySku(lpnRow, askuCodeNew, aisCmpSku);
							} else { // 工序不同
								updateBsMnLpnBySkuMesp0121(mtrllocRow, lpnRow ,dsWu, awpCode, askuCodeNew, mainCode);
							}
							dsSku = new DataTable();
							break;
						}
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("aorg_code",aorgCode);
						dataRow.setString("amtrl_code",amtrlCode);
						dataRow.setString("ato_sku_code",atoSkuCode);
						dataRow.setString("afm_sku_code",lpnRow.getString("sku_code_1"));
						dsSku = bsService.bsGetDiffSkuValue(dataRow);
						// 规格差异结果为空时按料站表更新批次
						if(dsSku.isEmpty()){
							updateBsMnLpnBySkuMesp0121(mtrllocRow, lpnRow ,dsWu, awpCode, askuCodeNew, mainCode);
							break;
						} else if (i != dsMtrlLoc.size()){
							dsSku = new DataTable();
						}
					}
					if(dsSku.isNotEmpty()){
						updateBsMnLpn(lpnRow);
					}
				});
			}
		}
	}
	private void updateBsMnLpnBySkuMesp0121(DataRow mtrllocRow, DataRow lpnRow, DataTable dsWu, String awpCode,
											String askuCodeNew, String mainCode) {
		// 工序与调整工序相同且主料相同
		if (StringUtils.equals(mtrllocRow.getString("wp_code"), awpCode)
				&& mainCode.equals(mtrllocRow.getString("main_code"))) {
			String aisCmpSku = "n";
			if (askuCodeNew != null && StringUtils.equals(askuCodeNew, lpnRow.getString("sku_code_1"))) {
				aisCmpSku = "y";
			}
			updateBsMnLpnBySku(lpnRow, askuCodeNew, aisCmpSku);
		// 工序或主料不同
		} else {
			String awpCode1 = mtrllocRow.getString("wp_code");
			DataRowImpl dsSkuDataRow = (DataRowImpl) dsWu.stream()
					.filter(dsSkuRow -> StringUtils.equals(dsSkuRow.getString("wp_code"), awpCode1))
					.findFirst().orElse(null); // 获取wu_code
			String awuCode1 = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";

			DataRow updateBsMnLpn = DataRowImpl.create();
			updateBsMnLpn.setObject("main_code", mtrllocRow.getObject("main_code"));
			updateBsMnLpn.setObject("dev_code", mtrllocRow.getObject("dev_code"));
			updateBsMnLpn.setObject("sub_code", mtrllocRow.getObject("sub_code"));
			updateBsMnLpn.setObject("pos_code", mtrllocRow.getObject("pos_code"));
			updateBsMnLpn.setObject("pos_type", mtrllocRow.getObject("pos_type"));
			updateBsMnLpn.setObject("dosage", mtrllocRow.getObject("dosage"));
			updateBsMnLpn.setObject("is_main", mtrllocRow.getObject("is_main"));
			//规则：只有源头主料物料规格 与 批次物料规格相同才算相同物料规格（is_cmp_sku="y")
			updateBsMnLpn.setObject("sku_code", mtrllocRow.getObject("sku_code")); // 赋值本主料物料规格
			updateBsMnLpn.setObject("wp_code", awpCode1);//源头
			updateBsMnLpn.setObject("wu_code", awuCode1);
			boolean bool = mtrllocRow.getString("sku_code") != null && StringUtils.equals(mtrllocRow.getString("sku_code")
					, lpnRow.getString("sku_code_1"));
			updateBsMnLpn.setObject("is_cmp_sku", bool ? "y" : "n");

			updateBsMnLpn.setObject("old_main_code", lpnRow.getObject("main_code"));
			updateBsMnLpn.setObject("old_dev_code", lpnRow.getObject("dev_code"));
			updateBsMnLpn.setObject("old_sub_code", lpnRow.getObject("sub_code"));
			updateBsMnLpn.setObject("old_pos_code", lpnRow.getObject("pos_code"));
			updateBsMnLpn.setObject("old_pos_type", lpnRow.getObject("pos_type"));
			updateBsMnLpn.setObject("old_dosage", lpnRow.getObject("dosage"));
			updateBsMnLpn.setObject("old_is_main", lpnRow.getObject("is_main"));
			updateBsMnLpn.setObject("old_sku_code", lpnRow.getObject("sku_code"));  // 原物料规格
			updateBsMnLpn.setObject("old_wp_code", lpnRow.getObject("wp_code"));
			updateBsMnLpn.setObject("old_wu_code", lpnRow.getObject("wu_code"));
			updateBsMnLpn.setObject("old_is_cmp_sku", lpnRow.getObject("is_cmp_sku"));
			updateBsMnLpn.setObject("old_mn_inc", lpnRow.getObject("mn_inc"));
			masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
			bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
			bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
			bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
			bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
			bsLogDto.getBody().setObject("mo_code", lpnRow.getObject("mn_code"));
			DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
			updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
			otherBsLogRow.addAll(updateBsMnLpn);
			bsService.insertBsLog(bsLogDto);
		}
	}

	/**
	 * 更新主料批次的物料规格及物料规格是否相同
	 */
	private void updateBsMnLpnBySku(DataRow row, String skuCodeNew, String aisCmpSku) {
		DataRow updateBsMnLpn = DataRowImpl.create();
		updateBsMnLpn.setObject("sku_code", skuCodeNew);
		updateBsMnLpn.setObject("is_cmp_sku", aisCmpSku);
		updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
		updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
		updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
		masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", row.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
		bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("mo_code", row.getObject("mn_code"));
		DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
		updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
		otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}
}
