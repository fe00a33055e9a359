package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

	@Autowired
	private BsInternalService bsInternalService;

	/**
	 * 获取工序的标准时间
	 *
	 * @param moInfo    工单信息
	 * @param bsMoTpwp  工单工序
	 * @return 设备编号及标准时间
	 */
	private DataRow getWuCodeStdCy(DataRow moInfo, DataRow bsMoTpwp) {
		DataRow in = DataRowImpl.create();
		in.setString("aorg_code", moInfo.getString("org_code"));
		in.setString("aprod_code", moInfo.getString("prod_code"));
		in.setInt("abom_side", moInfo.getInt("bom_side"));
		in.setString("aphase_code", moInfo.getString("phase_code"));
		in.setString("awp_code", bsMoTpwp.getString("wp_code"));

		DataTable dataTable = bsInternalService.bsGetStdCyDataSet(in);
		// 存在标准时间
		if (dataTable.isNotEmpty()) {
			// 过滤掉没有设备编号的数据，按标准时间从大到小排序
			List<DataRowImpl> list = (List) dataTable.stream().filter(wuStd -> wuStd.existsAndNotEmpty("wu_code")).sorted(Comparator.comparing(wuStd -> wuStd.getNumeric("std_cy"), Comparator.reverseOrder())).collect(Collectors.toList());

			// 过滤后集合为空，且为非不良处理的采集工序
			if (list.size() == 0 && "n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && "y".equals(bsMoTpwp.getString("is_clct_wp"))) {
				// 工序未维护设备编号
				if (bsMoTpwp.notExistsOrIsEmpty("wu_code")) {
					// The default "-" row with zero times is returned only when phase_type is 5
					// and wp_work_type is missing or not 1; any other case throws mes.msg.1094.
					if (moInfo.getInt("phase_type") == 5 && (moInfo.getInt("phase_type") != 5 || !bsMoTpwp.existsAndNotEmpty("wp_work_type") || bsMoTpwp.getInt("wp_work_type") != 1)) {
						DataRow defaultDataRow = DataRowImpl.create();
						defaultDataRow.setString("wu_code", "-");
						defaultDataRow.setNumeric("std_cy", BigDecimal.ZERO);
						defaultDataRow.setNumeric("cy_pnum", BigDecimal.ZERO);
						return defaultDataRow;
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1094", new Object[] { bsMoTpwp.getString("org_code"), bsMoTpwp.getString("wp_code") }));
					}
				} else {
					// 选择设备编号为空的数据
					list = (List) dataTable.stream().filter(wuStd -> wuStd.existsAndIsEmpty("wu_code")).sorted(Comparator.comparing(wuStd -> wuStd.getNumeric("std_cy"), Comparator.reverseOrder())).collect(Collectors.toList());

					// 选取标准时间最大的一条
					DataRow dataRow = list.get(0);

					// 设置成工序中的值
					dataRow.setString("wu_code", bsMoTpwp.getString("wu_code"));

					return dataRow;
				}
			} else if (bsMoTpwp.existsAndNotEmpty("wu_code")) {
				// The list is already sorted by std_cy descending, so the first match is the
				// largest standard time for the process's own wu_code.
				List<DataRowImpl> wuStdList = list.stream().filter(wuStd -> bsMoTpwp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
				if (wuStdList.size() > 0) {
					return wuStdList.get(0);
				}
			}
			// If no row matches the process's wu_code, fall back to the row with the largest
			// std_cy among rows that have a wu_code.
			if (list.size() > 0) {
				return list.get(0);
			}
		}
		// A non-defect collection process with no usable standard time is an error, except when
		// phase_type is 5.
		if ("n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && "y".equals(bsMoTpwp.getString("is_clct_wp")) && moInfo.getInt("phase_type") != 5) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1115", new Object[] { bsMoTpwp.getString("wp_code") }));
		}
		// 未找到标准时间时返回默认值
		String wuCode = "-";
		// The process's own wu_code is kept in the default row when present; otherwise "-" is
		// used.
		if (bsMoTpwp.existsAndNotEmpty("wu_code")) {
			wuCode = bsMoTpwp.getString("wu_code");
		}
		DataRow defaultDataRow = DataRowImpl.create();
		defaultDataRow.setString("wu_code", wuCode);
		defaultDataRow.setNumeric("std_cy", BigDecimal.ZERO);
		defaultDataRow.setNumeric("cy_pnum", BigDecimal.ZERO);
		return defaultDataRow;
	}



	/**
	 * 从dataTable中获取标准工时最小的值
	 *
	 * @param dsSubStdCy
	 * @return 最小的标准工时
	 */
	private BigDecimal getMinStdCyFromDataTable(DataTable dsSubStdCy) {
		// Requires at least one row; an empty table fails on get(0). The loop still starts at 0,
		// which only compares the first row with itself.
		BigDecimal min = ((DataRowImpl) dsSubStdCy.getRows().get(0)).getNumeric("std_cy");
		for (int i = 0; i < dsSubStdCy.getRows().size(); i++) {
			BigDecimal stdCy = ((DataRowImpl) dsSubStdCy.getRows().get(i)).getNumeric("std_cy");
			if (NumberUtils.less(stdCy, min)) {
				min = stdCy;
			}
		}
		return min;
	}

	// 质检点查询
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value = "/queryMesQctps", method = RequestMethod.POST)
	public DataTable queryMesQctps(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);

		String sql = " select q.global_id,q.wp_code\n" + " from bs_mo_tpwp_qctp q \n" + " where q.org_code=:org_code and q.mo_code =:mo_code  ";
		final DataRow temp = new DataRowImpl();
		// Only org_code and mo_code are copied into the bind row, so other request fields never
		// reach the query.
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		return dts;
	}

}
