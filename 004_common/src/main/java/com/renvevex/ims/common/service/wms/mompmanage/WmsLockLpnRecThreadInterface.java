/*
 * Declares one method, lockLpnByRecommend, taking a parameter DataRow.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/***
 *类说明：推荐时锁定托盘的接口
 **/
public interface WmsLockLpnRecThreadInterface {

    void lockLpnByRecommend(DataRow params);

}
