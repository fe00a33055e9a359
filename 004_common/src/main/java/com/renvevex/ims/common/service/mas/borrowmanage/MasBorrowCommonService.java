package com.renvevex.ims.common.service.mas.borrowmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 云仓借用操作
 */
public class MasBorrowCommonService extends BaseService {

    /**
     * The partial borrow reuses the whole-borrow service for the LPN and SN checks. It uses the
     * partial service only for the quantity and new-LPN checks.
     */
    @Autowired
    private MasPartLpnBorrowService masPartLpnBorrowService;

    /**
     * The save methods below only check the required keys, then pass inParams unchanged to the
     * matching service's save.
     */
    @Autowired
    private MasWholeLpnBorrowService masWholeLpnBorrowService;

    /**
     * 借用扫描的LPN码校验
     *
     * @param inParams : org_code 组织编码
     *                 ph_code_t 生产计划编码
     *                 mo_code_t 生产订单
     *                 wp_code_t 工艺路线图编码
     *                 wu_code_t 工序编码
     *                 scan_lpn 扫描的LPN码
     *                 scan_new_lpn 扫描的新LPN码
     *                 qty 借用数量
     *                 sn_qrcode_list SN码标签
     */
    public void masPartLpnBorrowCheck(DataRow inParams) {
        // 检查输入参数数据
        checkHelper.checkParams(inParams, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "scan_lpn", "scan_new_lpn", "qty"}, 5L);
        // 校验扫描LPN码
        masWholeLpnBorrowService.checkLpn(inParams);
        // 校验借用数量
        masPartLpnBorrowService.checkInputQty(inParams);
        // 当前有传入的子码
        if (inParams.existsAndNotEmpty("sn_qrcode_list")) {
            // Elements are read as String. Each SN gets its own parameter row, so each check sees
            // one sn_qrcode at a time.
            List<String> snList = inParams.getObject("sn_qrcode_list", List.class);
            for (String sn : snList) {
                DataRow snParams = DataRowImpl.create();
                // 复制组织, LPN ,数量 id值
                snParams.setString("org_code", inParams.getString("org_code"));
                // lpn and mn_inc are not among the required keys checked above. They are read from
                // inParams as it stands after checkLpn and checkInputQty have run.
                snParams.setString("lpn", inParams.getString("lpn"));
                // qty is copied as a string, not as a number.
                snParams.setString("qty", inParams.getString("qty"));
                snParams.setLong("mn_inc", inParams.getLong("mn_inc"));
                snParams.setString("sn_qrcode", sn);
                // The partial borrow passes 1 here and the whole borrow passes 2; keep the two
                // values distinct. The new-LPN check below runs only after every SN has passed.
                masWholeLpnBorrowService.checkScanSn(snParams, 1);
            }
        }
        // 校验新LPN码
        masPartLpnBorrowService.checkNewLpn(inParams);
    }

    /**
     * 保存借用扫码的LPN数据
     *
     * @param inParams :
     *                 org_code        : 组织编码
     *                 ph_code_t       : 生产计划编码
     *                 mo_code_t       : 生产订单
     *                 wp_code_t       : 工艺路线图编码
     *                 pl_code_t
     *                 wu_code_t       : 工序编码
     *                 lpn             : LPN码
     *                 new_lpn         : 新LPN码
     *                 lpn_mtrl_code   : 借用的物料编码
     *                 main_code       : 主物料编码
     *                 qty             : 借用数量
     */
    public void masPartLpnBorrowSave(DataRow inParams) {
        // 检查输入参数数据
        checkHelper.checkParams(inParams, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "pl_code_t", "wu_code_t", "lpn", "new_lpn", "qty", "lpn_mtrl_code", "main_code"}, 5L);
        // 校验保存借用信息
        masPartLpnBorrowService.save(inParams);
    }

    /**
     * 扫描的LPN码校验
     *
     * @param inParams : org_code 组织编码
     *                 ph_code_t 生产计划编码
     *                 mo_code_t 生产订单
     *                 wp_code_t 工艺路线图编码
     *                 wu_code_t 工序编码
     *                 scan_lpn 扫描的LPN码
     *                 qty 借用数量
     *                 sn_qrcode_list SN码标签
     */
    public void masWholeLpnBorrowCheck(DataRow inParams) {
        // 检查输入参数数据
        checkHelper.checkParams(inParams, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "scan_lpn", "qty"}, 5L);
        // 校验扫描LPN码
        masWholeLpnBorrowService.checkLpn(inParams);
        // 校验借用数量
        masWholeLpnBorrowService.checkInputQty(inParams);
        // 当前有传入的子码
        if (inParams.existsAndNotEmpty("sn_qrcode_list")) {
            // This is the same SN loop as in the partial check, but no new-LPN check follows it.
            List<String> snList = inParams.getObject("sn_qrcode_list", List.class);
            for (String sn : snList) {
                DataRow snParams = DataRowImpl.create();
                // 复制组织, LPN ,数量 id值
                snParams.setString("org_code", inParams.getString("org_code"));
                snParams.setString("lpn", inParams.getString("lpn"));
                snParams.setString("qty", inParams.getString("qty"));
                snParams.setLong("mn_inc", inParams.getLong("mn_inc"));
                snParams.setString("sn_qrcode", sn);
                masWholeLpnBorrowService.checkScanSn(snParams, 2);
            }
        }
    }

    /**
     * 保存扫码的LPN数据
     *
     * @param inParams :
     *                  org_code        : 组织编码
     *                  ph_code_t       : 生产计划编码
     *                  mo_code_t       : 生产订单
     *                  wp_code_t       : 工艺路线图编码
     *                  wu_code_t       : 工序编码
     *                  lpn_id          : 在线库存条码ID
     *                  lpn             : LPN码
     *                  mn_inc          : 异动ID
     *                  lpn_mtrl_code   : 借用的物料编码
     *                  main_code       : 主物料编码
     *                  qty             : 借用数量
     */
    public void masWholeLpnBorrowSave(DataRow inParams) {
        // 检查输入参数数据
        checkHelper.checkParams(inParams, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "lpn_id", "lpn", "qty", "mn_inc", "lpn_mtrl_code", "main_code"}, 5L);
        // 校验保存借用信息
        masWholeLpnBorrowService.save(inParams);
    }

    /**
     * 校验借用数量
     *
     * @param inParams:
     *                 aorg_code       : 组织编码
     *                 amo_code        : 生产订单
     *                 amtrl_code      : 借用的物料编码
     *                 aqd_qty         : 借用数量
     */
    public void masCheckJLQty(DataRow inParams) {
        // 检查输入参数数据
        checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code", "amtrl_code", "aqd_qty"}, 5L);
        // 校验借用数量
        masWholeLpnBorrowService.masCheckJLQty(inParams);
    }

}
