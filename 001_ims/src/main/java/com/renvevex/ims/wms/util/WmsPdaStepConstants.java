/*
 * Holds the string keys that name the steps, tables and buttons of the WMS PDA workflows, with one
 * static nested holder per workflow and a further Button holder where a screen has buttons.
 * Nothing here runs or keeps state: callers read a key such as ChangeFifoByPack.SELECT_LPN_SOTCK
 * and compare it with a step or action value. Many holders repeat the same literal, for example
 * "select_bill" or "scan_lpn", so a value alone never tells which holder a caller used. All fields
 * are compile-time String constants, so javac copies their values into every class that reads
 * them.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * Every member is static, so no instance is ever needed. Any static constants that PdaConstants
 * passes to subclasses can also be reached through this class name, next to the WMS-specific
 * holders below.
 */
public class WmsPdaStepConstants extends PdaConstants{
    /**
     * Compile-time constants are inlined where they are used. If a value changes, every class that
     * reads it must be recompiled, or it keeps the old text. Comparisons of these keys are
     * case-sensitive when done with equals.
     */
    public final static String SELECT_ORG_CODE ="select_org_code";
    public final static String SCAN_LPN ="scan_lpn";
    /**
     * These two values are the same as the top-level SELECT_ORG_CODE and SCAN_LPN. Both fields are
     * constant expressions, so both can serve as String switch case labels. Putting
     * ChangeFifoByLpn.SCAN_LPN and WmsPdaStepConstants.SCAN_LPN in one switch does not compile,
     * because both labels evaluate to "scan_lpn".
     */
    public static final class ChangeFifoByLpn {
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
    }
    /**
     * Keeps the two ChangeFifoByLpn keys with the same values and adds one stock-selection key.
     */
    public static final class ChangeFifoByPack {
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
        /**
         * Callers and any stored or front-end key must match this literal text exactly, spelling
         * included, because the match is made on the string.
         */
        public final static String SELECT_LPN_SOTCK ="select_lpn_sotck";
    }
    /**
     * Holds all three ChangeFifoByPack keys with identical values, plus store, storage-location
     * and material inputs. A handler shared by both screens therefore sees the same strings for
     * the common steps.
     */
    public static final class ChangeFifoByMtrl {
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SELECT_STORE_CODE ="select_store_code";
        public final static String IN_STORELOC_CODE ="in_storeloc_code";
        public final static String IN_MTRL_CODE ="in_mtrl_code";
        public final static String SELECT_LPN_SOTCK ="select_lpn_sotck";
    }
    /**
     * The four values all differ, so one switch can branch on every step of this screen without a
     * clash.
     */
    public static final class InStorePartByLpn {
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_OLD_LPN ="scan_old_lpn";
        public final static String SCAN_NEW_LPN ="scan_new_lpn";
        public final static String SCAN_SPLIT_QTY ="scan_split_qty";
    }
    /**
     * A holder with one table key. The extra blank line inside it has no effect.
     */
    public static final class WaveWavePickByLpn {
        public final static String SHOW_WAVE_MN_TABLE  = "show_wave_mn_table";

    }
    /**
     * A single table key, with a value that no other holder in this class uses.
     */
    public static final class WaveWaveMpPick {
        public final static String SHOW_PICK_PMN_MTRL_MN_TABLE  = "show_pick_pmn_mtrl_mn_table";
    }
    /**
     * The largest holder. Several of its values also occur elsewhere: SCAN_TOWER_CODE matches
     * SmartTowerStorelocBind, SCAN_PICKDESK_CODE matches CtuStorelocBindByLpn and PdaTs, and
     * SCAN_LIGHT_SHELF_CODE matches PdaTs. Nothing in these fields encodes the order in which
     * steps run.
     */
    public static final class MpByLpn {
        public final static String SELECT_MO ="select_mo";
        public final static String SELECT_BILL ="select_bill";
        public final static String SHOW_MO_GRP_MO_DT_TABLE ="show_mo_grp_mo_dt_table";
        public final static String SCAN_LPN_BLIND ="scan_lpn_blind";
        public final static String SELECT_MTRL_TABLE ="select_mtrl_table";
        public final static String SHOW_RECOMMEND_TABLE ="show_recommend_table";
        public final static String SELECT_MN_OUT_WAY ="select_mn_out_way";
        public final static String SCAN_TOWER_CODE ="scan_tower_code";
        public final static String SCAN_LIGHT_SHELF_CODE ="scan_light_shelf_code";
        public final static String SCAN_INDUCT_SHELF_CODE ="scan_induct_shelf_code";
        public final static String SCAN_SMART_CENTER_STORE_CODE ="scan_smart_center_store_code";
        public final static String SCAN_PICKDESK_CODE ="scan_pickdesk_code";
        /**
         * "select_light_colour" is a different string from PdaTs.SELECT_COLOR_CODE
         * ("select_color_code") and LightShelfTest.SELECT_COLOUR ("select_colour"). The three keys
         * cannot be swapped for each other.
         */
        public final static String SELECT_LIGHT_COLOUR ="select_light_colour";
        /**
         * These differ from LightStorelocBind's "light_on_bt" and "light_off_bt", so the two
         * screens' light actions arrive under different keys.
         */
        public final static String LIGHT_ON_ALL ="light_on_all";
        public final static String LIGHT_OFF_ALL ="light_off_all";
        public final static String SCAN_EXT_LPN ="scan_ext_lpn";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SELECT_LPN_ID ="select_lpn_id";
        /**
         * This value and SCAN_SPLIT_OUT_QTY repeat the strings of the same-named fields in
         * AllotByLpn. WmsBorrow shares only the select quantity; its split key is
         * "scan_split_brw_qty".
         */
        public final static String SCAN_SELECT_OUT_QTY ="scan_select_out_qty";
        public final static String SCAN_SPLIT_OUT_QTY ="scan_split_out_qty";
        public final static String SELECT_LPN_MP_OUT_WAY ="select_lpn_mp_out_way";
        public final static String SCAN_NEW_LPN ="scan_new_lpn";
        public final static String SELECT_LPN_STOCK_TABLE ="select_lpn_stock_table";
    }
    /**
     * One generic scan key, with no LPN-specific steps.
     */
    public static final class MpByMtrl {
        public final static String SCAN_CODE ="scan_code";
    }
    /**
     * SELECT_BILL and SCAN_LPN share their values with many other holders, including RcvByMn and
     * the top-level SCAN_LPN.
     */
    public static final class RcvByLpn {
        public final static String SELECT_BILL ="select_bill";
        public final static String SCAN_LPN ="scan_lpn";
        /**
         * This value is upper case, unlike its neighbours. With equals, "show_rcv_mtrl_dt" does
         * not match it, so callers must send this exact casing.
         */
        public final static String SHOW_RCV_MTRL_DT ="SHOW_RCV_MTRL_DT";
    }
    /**
     * Two keys: one picks a bill, one performs the receive step "rcv".
     */
    public static final class RcvByMn {
        public final static String SELECT_BILL ="select_bill";
        public final static String RCV ="rcv";
    }
    /**
     * SCAN_RMA_CODE has the same value as RoByLpn.SCAN_RMA_CODE, so both screens report an RMA
     * scan with one string.
     */
    public static final class RoByAsn {
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_ASN ="scan_asn";
        public final static String SCAN_RO_CODE ="scan_ro_code";
        public final static String SCAN_RMA_CODE ="scan_rma_code";
        public final static String MTRL_INFO_VIEW ="mtrl_info_view";
        public final static String RO_SAVE ="ro_save";
    }
    /**
     * Holds two parallel families, SCAN_LPN_* and SCAN_SN_*, each with SUP, CUST and MF material
     * codes and a SKU code. The prefixes keep the eight values distinct. A handler can therefore
     * tell from the key alone whether an identifier came from an LPN scan or a serial-number scan.
     */
    public static final class RoByLpn {
        public final static String SELECT_RO_CODE ="select_ro_code";
        public final static String SELECT_MTRL_TABLE ="select_mtrl_table";
        public final static String SCAN_RMA_CODE ="scan_rma_code";
        public final static String SCAN_EXT_LPN ="scan_ext_lpn";
        public final static String SCAN_STORELOC ="scan_storeloc";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SCAN_LPN_SUP_MTRL_CODE ="scan_lpn_sup_mtrl_code";
        public final static String SCAN_LPN_CUST_MTRL_CODE ="scan_lpn_cust_mtrl_code";
        public final static String SCAN_LPN_MF_MTRL_CODE ="scan_lpn_mf_mtrl_code";
        public final static String SCAN_LPN_SKU_CODE ="scan_lpn_sku_code";
        public final static String SCAN_LPN_QTY ="scan_lpn_qty";
        public final static String SCAN_SN ="scan_sn";
        public final static String SCAN_MTRL_CODE ="scan_mtrl_code";
        public final static String SCAN_MTRL_ATTR ="scan_mtrl_attr";
        public final static String SCAN_MTRL_QTY ="scan_mtrl_qty";
        public final static String SCAN_SN_SUP_MTRL_CODE ="scan_sn_sup_mtrl_code";
        public final static String SCAN_SN_CUST_MTRL_CODE ="scan_sn_cust_mtrl_code";
        public final static String SCAN_SN_MF_MTRL_CODE ="scan_sn_mf_mtrl_code";
        public final static String SCAN_SN_SKU_CODE ="scan_sn_sku_code";
    }
    /**
     * SCAN_MTRL_CODE here has the same value as the one in RoByLpn, StorelocBind.ByMtrl and
     * MnProdNoRepMnMtrl.
     */
    public static final class InspectLocBind {
        public final static String SCAN_INSPECT_LOC_CODE ="scan_inspect_loc_code";
        public final static String SCAN_MTRL_CODE ="scan_mtrl_code";
        public final static String STAY_BIND_MTRL_TABLE ="stay_bind_mtrl_table";
    }
    /**
     * Nested holders do not inherit outer fields. SCAN_LPN is reached as StorelocBind.SCAN_LPN;
     * StorelocBind.ByLpn.SCAN_LPN does not compile. The outer keys serve both nested variants.
     */
    public static final class StorelocBind { // 库位绑定
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String RECOMMEND_STORELOC ="recommend_storeloc";
        public static final class ByLpn { // 按批次条码绑定

            /**
             * The same string as the SCAN_NEW_PACK_LPN fields in StockPack, BackByLpn, WmsBorrow
             * and the bad-return holders.
             */
            public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        }
        /**
         * INPUT_QTY below has the same value as WmsMtrlChangeByMtrl.INPUT_QTY.
         */
        public static final class ByMtrl { // 按物料绑定
            public final static String SCAN_MTRL_CODE ="scan_mtrl_code";
            public final static String CHOOSE_LPN_STOCK_RECORD ="choose_lpn_stock_record";
            public final static String INPUT_QTY ="input_qty";

        }
    }

    /**
     * Scan steps stay in the outer holder and clickable actions sit in Button. The two sets share
     * no value, so one switch can take both kinds.
     */
    public static final class CtuStorelocBindByLpn{ // 自动线绑定库位
        public final static String SCAN_PACK_LPN ="scan_pack_lpn";
        public final static String SCAN_INNER_LPN ="scan_inner_lpn";
        public final static String SCAN_PUT_IN_PACK_LPN ="scan_put_in_pack_lpn";
        public final static String SCAN_PICKDESK_CODE ="scan_pickdesk_code";
        public final static String SCAN_SWH_DEV_CODE ="scan_swh_dev_code";
        public final static String SCAN_SWH_ROADWAY_CODE ="scan_swh_roadway_code";
        public final static String SCAN_STORELOC_POINT_CODE ="scan_storeloc_point_code";
        public static final class Button {
            /**
             * Same field name as StockPack.Button.NEW_PACK_LPN but a different value:
             * "new_pack_lpn" against "newPackLpn". A key from one screen does not match the
             * other's constant.
             */
            public final static String NEW_PACK_LPN ="new_pack_lpn";
            public final static String CTU_PUT_IN ="ctu_put_in";
        }
    }

    /**
     * Uses the same two values as ChangeFifoByLpn, StockQueryByMtlr and the top-level keys.
     */
    public static final class EmptyStorelocUnBind{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
    }

    /**
     * SELECT_STORE is a different string from ChangeFifoByMtrl.SELECT_STORE_CODE, so the two store
     * pickers use different keys.
     */
    public static final class EmptyStorelocBind{
        public final static String SELECT_STORE ="select_store";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String SCAN_LPN ="scan_lpn";
    }
    /**
     * The source and target location keys differ only in "src" against "tgt". A mix-up still
     * compiles, so check which one a handler tests.
     */
    public static final class StorelocChange {
        public final static String SCAN_SRC_STORELOC_CODE ="scan_src_storeloc_code";
        public final static String SCAN_TGT_STORELOC_CODE ="scan_tgt_storeloc_code";
    }
    /**
     * The outer keys apply to both nested variants. ByLpn and ByMtrlLot add only their own extra
     * steps, reached through the nested name.
     */
    public static final class PdaTs {
        public final static String SELECT_TS_MTRL_ROW ="select_ts_mtrl_row";
        public final static String CHOOSE_TS_RECORD ="choose_ts_record";
        public final static String SELECT_TS_WAY ="select_ts_way";
        public final static String SCAN_SMART_TOWER_CODE ="scan_smart_tower_code";
        public final static String SCAN_LIGHT_SHELF_CODE ="scan_light_shelf_code";
        public final static String SELECT_COLOR_CODE ="select_color_code";
        public final static String SCAN_PICKDESK_CODE ="scan_pickdesk_code";
        /**
         * Differs from the nested ByLpn.INPUT_LPN_COUNT value ("input_lpn_count"), so the two
         * counts arrive as separate keys.
         */
        public final static String INPUT_CTU_LPN_COUNT ="input_ctu_lpn_count";
        public final static String SCAN_CTU_BACK_LPN ="scan_ctu_back_lpn";
            
        public final static class ByLpn{
            public final static String INPUT_LPN_COUNT ="input_lpn_count";
        }
        public final static class ByMtrlLot{
            /**
             * Same literal as StorelocBind.SCAN_STORELOC_CODE and the other "scan_storeloc_code"
             * fields, so it is not unique to this variant.
             */
            public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        }
    }
    /**
     * The pack, unpack and pack-change flows reuse the same scan keys. Each flow has its own save
     * key (SAVE_PACK, SAVE_UNPACK, SAVE_PACK_CHANGE), while Button.SAVE is a separate, generic
     * "save".
     */
    public static final class StockPack {
        public final static String SELECT_PACK_TYPE ="select_pack_type";
        public final static String SELECT_UNPACK_TYPE ="select_unpack_type";
        public final static String SCAN_EXT_LPN ="scan_ext_lpn";
        public final static String SCAN_INNER_LPN ="scan_inner_lpn";
        public final static String INPUT_INNER_LPN_QTY ="input_inner_lpn_qty";
        public final static String INPUT_UNPACK_QTY ="input_unpack_qty";
        public final static String SCAN_OLD_PACK_LPN ="scan_old_pack_lpn";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SAVE_PACK_CHANGE ="save_pack_change";
        public final static String SAVE_PACK ="save_pack";
        public final static String SAVE_UNPACK ="save_unpack";
        public final static String PRINT_LABEL ="print_label";
        // 按钮
        public static final class Button {
            /**
             * A camelCase value, unlike the snake_case step keys. Callers must send "newPackLpn"
             * exactly for equals to match.
             */
            public final static String NEW_PACK_LPN ="newPackLpn";
            /**
             * "save" is also the value of CpMtrlSplit.SAVE, so the string alone does not show
             * which screen a save came from.
             */
            public final static String SAVE ="save";
        }
    }

    /**
     * Six numbered scan slots followed by one merge action. Each slot has its own key, so a
     * handler can tell which position an LPN was scanned into.
     */
    public static final class WmsLpnMergeRule { // 条码混包规则
        public final static String SCAN_LPN_ONE ="scan_lpn_one";
        public final static String SCAN_LPN_TWO ="scan_lpn_two";
        public final static String SCAN_LPN_THREE ="scan_lpn_three";
        public final static String SCAN_LPN_FOUR ="scan_lpn_four";
        public final static String SCAN_LPN_FIVE ="scan_lpn_five";
        /**
         * Unlike the other five slots, this value is upper case. A case-sensitive equals with
         * "scan_lpn_six" fails.
         */
        public final static String SCAN_LPN_SIX ="SCAN_LPN_SIX";
        public final static String MERGE ="merge";
    }

    public static final class StorageAffirmByLpn{ // 扫描入库确认单编码
        /**
         * LPN_DTS, AUDIT and TO_BE_AUDIT repeat the values in StorageAffirm and
         * StorageAffirmByMtrl.
         */
        public final static String LPN_DTS ="lpn_dts";
        public final static String TO_BE_AUDIT ="to_be_audit";
        public final static String AUDIT ="audit";
        public final static String SCAN_LPN_FIND_SCFM_CODE ="scan_lpn_find_scfm_code";
        public final static String SCAN_LPN_FIRST ="scan_lpn_first";
        public final static String COLLECT_SCFM_LPN ="collect_scfm_lpn";
        public final static String SELECT_SCFM_FL_TYPE ="select_scfm_fl_type";
        public final static String SCAN_STORELOC ="scan_storeloc";
        /**
         * StorageAffirmByMtrl and StorageAffirm hold an identical literal. Equal compile-time
         * constant strings are interned, so the three fields point to one String object;
         * comparisons should still use equals.
         */
        public final static String STORAGE_AFFIRM_NBSP ="   ";
    }

    /**
     * MTRL_DTS is the material counterpart of StorageAffirmByLpn.LPN_DTS. The audit keys are the
     * same strings as that holder's.
     */
    public static final class StorageAffirmByMtrl{ // 扫描物料信息
        public final static String SELECT_SCFM_CODE ="select_scfm_code";
        public final static String MTRL_DTS ="mtrl_dts";
        public final static String TO_BE_AUDIT ="to_be_audit";
        public final static String AUDIT ="audit";
        public final static String STORAGE_AFFIRM_NBSP ="   ";
    }
    /**
     * Combines keys from both affirm variants: LPN_DTS and AUDIT match StorageAffirmByLpn, and
     * SCAN_SUCCESS_LPN and CONFIRM exist only here.
     */
    public static final class StorageAffirm{ // 入库确认
        public final static String LPN_DTS ="lpn_dts";
        public final static String AUDIT ="audit";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SCAN_SUCCESS_LPN ="scan_success_lpn"; // 扫成功的条码
        
        public final static String CONFIRM ="confirm";
        public final static String SELECT_RECEIPTS ="select_receipts";
        public final static String STORAGE_AFFIRM_MTRL ="storage_affirm_mtrl";
        public final static String STORAGE_AFFIRM_NBSP ="   ";
    }
    public static final class SingleLpnCounting{ //单条码盘点
        /**
         * A single quantity key for this screen.
         */
        public final static String LPN_QTY ="lpn_qty";
    }
    public static final class OutBoundByLpn {
        /**
         * STOCK_QTY and BEFORE_STOCK_QTY share values with MnProdNoRepMnMtrl, so both screens send
         * the same quantity keys.
         */
        public final static String STOCK_QTY ="stock_qty";
        public final static String BEFORE_STOCK_QTY ="before_stock_qty";
        public final static String SELECT_LPN ="select_lpn";
        public final static String END_SAVE ="end_save";
    }
    public static final class Msd{
        /**
         * THC has no other field with the same value here.
         */
        public final static String THC="thc";
        public final static String DS_HK_MSD_BOX="ds_hk_msd_box"; // 干柜数湿度盒
    }
    /**
     * Most inputs come in a current and a LAST form (SCAN_LPN and SCAN_LPN_LAST, IN_STORELOC and
     * IN_STORELOC_LAST, IN_MTRL and IN_MTRL_LAST). SCAN_CODE_LAST has no unsuffixed partner in
     * this holder.
     */
    public static final class AllotByLpn{
        public final static String SELECT_TO_STOCK ="select_to_stock";
        public final static String SELECT_ALLOT_CODE ="select_allot_code";
        public final static String SELECT_MTRL_TABLE ="select_mtrl_table";
        /**
         * "bind_to_storeloc" and TO_BIND_STORELOC's "to_bind_storeloc" are separate keys that
         * differ only in word order. Check which one a handler compares against.
         */
        public final static String BIND_TO_STORELOC ="bind_to_storeloc";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SCAN_LPN_LAST ="scan_lpn_last";
        public final static String SCAN_CODE_LAST ="scan_code_last";
        public final static String NEW_PACK ="new_pack";
        public final static String IN_STORELOC_LAST ="in_storeloc_last";
        public final static String IN_STORELOC ="in_storeloc";
        public final static String IN_MTRL ="in_mtrl";
        public final static String IN_MTRL_LAST ="in_mtrl_last";
        public final static String SELECT_STOCK_MTRL_TABLE ="select_stock_mtrl_table";
        public final static String IN_NUMBER ="in_number";
        public final static String TO_BIND_STORELOC ="to_bind_storeloc";
        public final static String WHOLE_NECK  ="whole_neck";
        public final static String START_PICK_BT ="start_pick_bt";
        /**
         * Same value as MpByLpn.SELECT_LPN_STOCK_TABLE and WmsBorrow.SELECT_LPN_STOCK_TABLE.
         */
        public final static String SELECT_LPN_STOCK_TABLE ="select_lpn_stock_table";
        public final static String SCAN_SPLIT_OUT_QTY="scan_split_out_qty";
        public final static String SCAN_SELECT_OUT_QTY="scan_select_out_qty";
    }
    
    public static final class SolderGlueManage { // 锡膏回温搅拌
        public final static String SELECT_STORE_CODE ="select_store_code";
        /**
         * The rewarm, stir and use steps each have their own material table key, so their
         * selections stay apart.
         */
        public final static String SELECT_REWARM_MTRL_TABLE ="select_rewarm_mtrl_table";
        public final static String SELECT_STIR_MTRL_TABLE ="select_stir_mtrl_table";
        public final static String STICK_TEST_VALUE ="stick_test_value";
        public final static String SELECT_PL_CODE ="select_pl_code";
        public final static String SELECT_USE_MTRL_TABLE ="select_use_mtrl_table";
        public final static String FREEZE_SCAN_NUM ="freeze_scan_num";
        // 按钮
        public static final class Button {
            /**
             * "select_store" matches the step keys in EmptyStorelocBind, MnProdNoRepMnMtrl and
             * BackByLpn, though here it is filed as a button.
             */
            public final static String SELECT_STORE ="select_store";
            /**
             * "select_pl" is a different string from the step key SELECT_PL_CODE
             * ("select_pl_code") above, so the button and the step do not collide.
             */
            public final static String SELECT_PL ="select_pl";
        }
    }
    
    public static final class MnProdNoRepMnMtrl{ // 多面板无重码
        /**
         * Reuses common values for store, location and material scans. Only the set of keys is
         * specific to this screen.
         */
        public final static String SELECT_STORE ="select_store";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String SCAN_MTRL_CODE ="scan_mtrl_code";
        public final static String BEFORE_STOCK_QTY ="before_stock_qty";
        public final static String STOCK_QTY ="stock_qty";
        public final static String SELECT_LPN ="select_lpn";
    }
    
    public static final class PutOutManage{
        /**
         * A single location scan key with the common "scan_storeloc_code" value.
         */
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        }
    
    /**
     * BackByLpn lists its button key BUTTON_SN_COLLECT_OK among the step keys, not in a Button
     * holder.
     */
    public final static class BackByLpn{
        public final static String SELECT_STORE ="select_store";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_SN ="scan_sn";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        /**
         * Same literal in BadBackByLpn, BadBackConfirmByLpn and BadBackNoBillByLpn, so those
         * screens report the serial-collect confirmation with one string.
         */
        public final static String BUTTON_SN_COLLECT_OK ="button_sn_collect_ok";
    }
    
    /**
     * The material-lot counterpart of BackByLpn. It picks a bill where BackByLpn picks a store,
     * and scans a lot number where BackByLpn scans LPNs.
     */
    public final static class BackByMtrl{
        public final static String SELECT_BILL ="select_bill";
        public final static String SCAN_MTRL_LOTNO ="scan_mtrl_lotno";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
    }
    
    /**
     * Shares CHOOSE_MTRL_ROW with the other two out-store cancel holders.
     */
    public final static class OutStoreCancelByLpn{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String CHOOSE_MTRL_ROW ="choose_mtrl_row";
    }
    
    public final static class OutStoreCancelByMtrl{
        public final static String SELECT_BILL ="select_bill";
        public final static String SCAN_MTRL_LOTNO ="scan_mtrl_lotno";
        public final static String CHOOSE_MTRL_ROW ="choose_mtrl_row";
        /**
         * Button.SELECT_BILL has the same value as the outer SELECT_BILL. Testing the string
         * cannot separate the button press from the step.
         */
        public static final class Button {
            public final static String SELECT_BILL ="select_bill";
        }
    }
    
    /**
     * The LPN cancel scan is filed under Button here, and this holder has no scan step key of its
     * own.
     */
    public final static class OutStoreCancelByBatch{ 
        public final static String SELECT_BILL ="select_bill";
        public final static String CHOOSE_MTRL_ROW ="choose_mtrl_row"; 
        public static final class Button {
            public final static String SELECT_BILL ="select_bill";
            public final static String SUBMIT ="submit";
            public final static String SCAN_LPN_CANCEL ="scan_lpn_cancel";
        }
    }
    
    /**
     * The fullest bad-return holder. BadBackConfirmByLpn has the same keys except
     * INPUT_NG_ITEM_CODE, and BadBackNoBillByLpn drops SELECT_BILL and SHOW_MTRL_DT.
     */
    public static final class BadBackByLpn {
        public final static String SELECT_BILL ="select_bill";
        public final static String SHOW_MTRL_DT ="show_mtrl_dt";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_SN ="scan_sn";
        /**
         * Only BadBackByLpn, BadBackByMtrl and BadBackNoBillByLpn declare this key; the confirm
         * and no-bill material holders do not.
         */
        public final static String INPUT_NG_ITEM_CODE ="input_ng_item_code";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String BUTTON_SN_COLLECT_OK ="button_sn_collect_ok";

    }
    
    /**
     * Carries an NG-item input like BadBackByLpn, but uses a lot-number scan instead of LPN and
     * serial-number scans.
     */
    public static final class BadBackByMtrl{
        public final static String SELECT_BILL ="select_bill";
        public final static String SHOW_MTRL_DT ="show_mtrl_dt";
        public final static String SCAN_MTRL_LOTNO ="scan_mtrl_lotno";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String INPUT_NG_ITEM_CODE ="input_ng_item_code";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
    }
    
    /**
     * Same values as BadBackByLpn minus the NG-item input, so shared handlers can compare against
     * either holder.
     */
    public static final class BadBackConfirmByLpn {
        public final static String SELECT_BILL ="select_bill";
        public final static String SHOW_MTRL_DT ="show_mtrl_dt";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_SN ="scan_sn";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String BUTTON_SN_COLLECT_OK ="button_sn_collect_ok";
    }
    
    /**
     * Mirrors BadBackByMtrl without INPUT_NG_ITEM_CODE.
     */
    public static final class BadBackConfirmByMtrl{
        public final static String SELECT_BILL ="select_bill";
        public final static String SHOW_MTRL_DT ="show_mtrl_dt";
        public final static String SCAN_MTRL_LOTNO ="scan_mtrl_lotno";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
    }
    
    /**
     * Starts at the new-pack scan because it has no bill selection or material-detail step.
     */
    public static final class BadBackNoBillByLpn {
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_SN ="scan_sn";
        public final static String INPUT_NG_ITEM_CODE ="input_ng_item_code";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String BUTTON_SN_COLLECT_OK ="button_sn_collect_ok";

    }
    
    /**
     * Keeps a bill selection both as a step and as a Button, with the same "select_bill" value.
     */
    public static final class BadBackNoBillByMtrl{
        public final static String SELECT_BILL ="select_bill";
        public final static String SCAN_MTRL_LOTNO ="scan_mtrl_lotno";
        public final static String SELECT_BACK_MTRL_ROW ="select_back_mtrl_row";
        public final static String INPUT_BACK_QTY ="input_back_qty";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public static final class Button {
            public final static String SELECT_BILL ="select_bill";
        }
    }
    
    /**
     * Uses the same two values as the top-level keys and EmptyStorelocUnBind.
     */
    public static final class StockQueryByMtlr{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
    }
    
    /**
     * Only the second key differs from StockQueryByMtlr, which lets a handler route to LPN or
     * location lookup.
     */
    public static final class StockQueryByStoreloc{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
    }
    
    /**
     * UN_LOCK_BT is the only action key. The rest are selections and scans.
     */
    public static final class SmartstoreUnLock{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SELECT_DT ="select_dt";
        public final static String UN_LOCK_BT ="un_lock_bt";
        public final static String SCAN_STORELOC ="scan_storeloc";
    }
    public static final class LightShelfTest{
        public final static String SELECT_ORG_CODE ="select_org_code";
        /**
         * SELECT_TEST_ITEMS and SELECT_TEST_ITEMS_BT have different values, so a step and a button
         * for the same choice can be told apart.
         */
        public final static String SELECT_TEST_ITEMS ="select_test_items";
        public final static String SELECT_TEST_EXTENT ="select_test_extent";
        public final static String SCAN_STORELOC ="scan_storeloc";
        public final static String SCAN_LIGHT_SHELF ="scan_light_shelf";
        public final static String SELECT_COLOUR ="select_colour";
        public final static String SELECT_TEST_ITEMS_BT ="select_test_items_bt";
    }
    public static final class LightStorelocBind{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_STORELOC ="scan_storeloc";
        /**
         * The light-off action has both a step key and a button key, with different values.
         */
        public final static String BIND_TC_STORELOC ="bind_tc_storeloc";
        public final static String SCAN_LIGHT_STORELOC ="scan_light_storeloc";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String LIGHT_OFF_STEP ="light_off_step";
        public final static String LIGHT_OFF_BT ="light_off_bt";
        public final static String LIGHT_ON_BT ="light_on_bt";
    }
    /**
     * Each Button field repeats the outer field's name and value. Either reference yields the same
     * string, so a handler cannot tell a button from a step by value.
     */
    public static final class SmartTowerStorelocBind{
        
        public final static String SCAN_TOWER_CODE ="scan_tower_code";
        public final static String SELECT_SHWLOC_SIZE ="select_shwloc_size";
        public final static String DECIDE_PREBIND_SHWLOC ="decide_prebind_shwloc";
        public final static String NEW_TOWER ="new_tower";
        public final static String TOWER_EXCUTE_INFO ="tower_excute_info";
        public final static String CANCEL_STORELOCBIND ="cancel_storelocbind";
        public static final class Button {
            public final static String NEW_TOWER ="new_tower";
            public final static String TOWER_EXCUTE_INFO ="tower_excute_info";
            public final static String CANCEL_STORELOCBIND ="cancel_storelocbind";
        }
    }
    public static final class InductShelfStorelocBind{
        public final static String SELECT_ORG_CODE ="select_org_code";
        public final static String SCAN_LPN ="scan_lpn";
        /**
         * The value is "scan_induct_shelf_storeloc", which is longer than the field name. Any key
         * sent for this step must use that full text.
         */
        public final static String SCAN_INDUCT_STORELOC ="scan_induct_shelf_storeloc";
    }
    public static final class CpMtrlSplit{ // 组件主条码拆分
        public final static String SELECT_ORG_CODE ="select_org_code";
        /**
         * The component scan and the sub-material scan use separate keys, so the handler knows
         * which side of the split an LPN belongs to.
         */
        public final static String SCAN_CB_MTRL_LPN ="scan_cb_mtrl_lpn";
        public final static String SHOW_CHOOSE_LPN_STOCK_TABLE ="show_choose_lpn_stock_table";
        public final static String CHOOSE_PRINT_TMP ="choose_print_tmp";
        public final static String SCAN_SUB_MTRL_LPN ="scan_sub_mtrl_lpn";
        public final static String SAVE ="save";
    }
    public static final class InductShelfCompOpera{
        public final static String SELECT_ORG_CODE ="select_org_code";
        /**
         * An operation type is selected first, and the later keys cover shelf and location checks.
         */
        public final static String SELECT_OPERA_TYPE ="select_opera_type";
        public final static String SCAN_INDUCT_SHELF ="scan_induct_shelf";
        public final static String SCAN_STORELOC ="scan_storeloc";
        public final static String SELECT_STORELOC_EXCEPTION ="select_storeloc_exception";
        public final static String SELECT_STORELOC_COMPARE ="select_storeloc_compare";
        public final static String INIT_STORELOC ="init_storeloc";
        public final static String SHELF_WARNING_INFO_TABLE ="shelf_warning_info_table";     
    }
    
    /**
     * Holds both a direct scan path and a blind-scan path (SCAN_LPN and SCAN_LPN_BLIND), with
     * split and select quantity keys like those in MpByLpn.
     */
    public static final class WmsBorrow{ //借料
        public final static String SELECT_BILL ="select_bill";
        public final static String SELECT_BRW_MTRL_TABLE ="select_brw_mtrl_table";
        public final static String SCAN_LPN ="scan_lpn";
        public final static String SCAN_STORELOC_CODE ="scan_storeloc_code";
        public final static String SCAN_NEW_LPN ="scan_new_lpn";
        public final static String SCAN_EXT_LPN ="scan_ext_lpn";
        public final static String SCAN_NEW_PACK_LPN ="scan_new_pack_lpn";
        public final static String SCAN_BRW_QTY ="scan_brw_qty";
        public final static String SCAN_LPN_BLIND ="scan_lpn_blind";
        public final static String SELECT_MTRL_TABLE ="select_mtrl_table";
        public final static String SELECT_LPN_ID ="select_lpn_id";
        public final static String SCAN_SELECT_OUT_QTY ="scan_select_out_qty";
        public final static String SCAN_SPLIT_BRW_QTY ="scan_split_brw_qty";        
        public final static String SELECT_LPN_BRW_OUT_WAY ="select_lpn_brw_out_way";
        public final static String SHOW_LPN_STOCK_TABLE ="show_lpn_stock_table";
        public final static String SELECT_LPN_STOCK_TABLE ="select_lpn_stock_table";
      
    }
 
    /**
     * The LPN form of material change, with three keys.
     */
    public static final class WmsMtrlChangeByLpn{ //物料转换
        public final static String SELECT_CHANGE_CODE="select_change_code";
        public final static String MTRL_LIST="mtrl_list";
        public final static String SCAN_LPN="scan_lpn";
    }
    
    /**
     * Adds location, lot and quantity inputs to the LPN form. INPUT_QTY matches
     * StorelocBind.ByMtrl.INPUT_QTY.
     */
    public static final class WmsMtrlChangeByMtrl{ //物料批量转换
        public final static String SELECT_CHANGE_CODE="select_change_code";
        public final static String SCAN_STORELOC="scan_storeloc";
        public final static String MTRL_LIST="mtrl_list";
        public final static String SCAN_MTRL="scan_mtrl";
        public final static String SCAN_LOTNO="scan_lotno";
        public final static String INPUT_QTY="input_qty";
    }
    
    /**
     * The step holder for this screen. The matching button holder follows it.
     */
    public static final class DisassyByLpn{ //拆包
        public final static String SELECT_DISASSY_CODE="select_disassy_code";
        public final static String SCAN_LPN="scan_lpn";
    }
    
    /**
     * Shares SELECT_DISASSY_CODE with DisassyByLpn, while SUBMIT_CLICK and AL_SCAN_LPN occur only
     * in this pair.
     */
    public static final class DisassyByLpnBtn{ //拆包按钮
        public final static String SELECT_DISASSY_CODE="select_disassy_code";
        public final static String SUBMIT_CLICK="submit_click";
        public final static String AL_SCAN_LPN="al_scan_lpn";
    }
    
    public static final class DisassyByMtrl{ //散件拆包
        public final static String SELECT_DISASSY_CODE="select_disassy_code";
        /**
         * The value is "scan_storeloc_code", not "scan_storeloc" as
         * WmsMtrlChangeByMtrl.SCAN_STORELOC uses. Two fields with the same name therefore carry
         * different keys.
         */
        public final static String SCAN_STORELOC="scan_storeloc_code";
        public final static String SCAN_PROD_CODE="scan_prod_code";
        public final static String SCAN_LOTNO="scan_lotno";
        public final static String INPUT_DISASSY_QTY="input_disassy_qty";
    }
    
    /**
     * SUBMIT_CLICK has the same value as DisassyByLpnBtn.SUBMIT_CLICK, so both submit buttons send
     * one string.
     */
    public static final class DisassyByMtrlBtn{ //散件拆包按钮
        public final static String SELECT_DISASSY_CODE="select_disassy_code";
        public final static String SUBMIT_CLICK="submit_click";
        public final static String AL_SCAN_PROD="al_scan_prod";
    }
    
    /**
     * Holds one scan key for label binding.
     */
    public static final class CustLbBind{ // 客制化标签条码绑定
        public final static String SCAN_CUST_LB_CODE="scan_cust_lb_code";
    }
}
