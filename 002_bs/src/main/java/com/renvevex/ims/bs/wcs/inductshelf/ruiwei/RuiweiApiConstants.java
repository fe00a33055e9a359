/*
 * Holds the relative URL paths of one shelf brand's HTTP interface and the numeric result codes of
 * its responses. The paths are grouped as ordinary interfaces and callback interfaces.
 * RuiweiInductShelfCallbackController maps five of them as inbound POST endpoints, including the
 * two postback paths listed in the first group.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei;

public class RuiweiApiConstants {
    /*** 绑定货架 */
    public static final String BIND_SHELF_URL = "/bind_shelf";
    /*** 进入/取消警告模式 */
    public static final String ENTER_CANCEL_WARNING_MODE_URL = "/enter_cancel_warning_mode";
    /*** 物料非法信息 */
    public static final String MATERIAL_ILLEGAL_INFO_URL = "/material_illegal_info";
    /*** 物料上架 */
    public static final String MATERIAL_IN_URL = "/material_in";
    /*** 物料上架回传 */
    public static final String MATERIAL_ONLINE_POSTBACK_URL = "/material_online_postback";
    /*** 物料下架 */
    public static final String PUSH_ISSUE_LIST_URL = "/push_issue_list";
    /*** 取消下架命令 */
    public static final String CANCEL_MATERIAL_ISSUE_URL = "/cancel_material_issue";
    /*** 取走物料 */
    public static final String MATERIAL_PICK_POSTBACK_URL = "/material_pick_postback";
    /*** 查询实时库存 */
    public static final String WAREHOUSE_STOCK_URL = "/warehouse_stock";

    /**
     * 回调接口
     */
    /*** 上架超时提醒 */
    public static final String MATERIAL_IN_TIMEOUT_URL = "/material_in_timeout";
    /*** 物料非法取走 */
    public static final String MATERIAL_ILLEGAL_PICK_POSTBACK_URL = "/material_illegal_pick_postback";
    /*** 非标物料上架 */
    public static final String MATERIAL_ILLEGAL_IN_POSTBACK_URL = "/material_illegal_in_postback";

    /**
     * Result codes in which 0 alone means success. The nonzero values separate communication
     * failure or timeout, an offline shelf and a location in warning state, so callers can report
     * the cause rather than a generic failure.
     */
    public static final class RespResult {
        public static final int SUCCESS = 0;
        /**
         * 1 通讯失败或者超时
         */
        public static final int SHELF_ERROR = 1;
        /**
         * 2 货架不在线
         */
        public static final int SHELF_OUTLINE = 2;
        /**
         * 3 货位警告状态
         */
        public static final int SHELF_WARN = 3;
    }
}
