/*
 * Implements each smart-tower operation of BaseSmartTowerPostService for this tower type. Each
 * method builds a ZkuMtCommonReqApiDto from params plus a fixed pair of codes, posts it through
 * ZkuSmartTowerPostApiService.zkuCommonPost, and returns that result row unchanged. Only the
 * full-location query differs: it posts twice and keeps the second answer.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.service;

import com.renvevex.ims.bs.wcs.smarttower.service.BaseSmartTowerPostService;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能料塔 接口处理
 */

public class ZkuSmartTowerPostImplService extends BaseSmartTowerPostService {

    @Autowired
    protected ZkuSmartTowerPostApiService zkuSmartTowerPostApiService;

    @Override
    protected DataRow putMtrlImpl(DataRow params) {
        // Put and cancel-put share the first code "1" and differ only in the second code ("0"
        // against "3"); take and cancel-take use "2" in the same way.
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "1", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow cancelPutMtrlImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "1", "3");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow takeMtrlImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "2", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow cancelTakeMtrlImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "2", "3");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow queryAllStorelocHaveMtrlImpl(DataRow params) {
        // The same DTO is posted twice and only the second result is returned, so the first reply,
        // including any error it carried, is discarded.
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "5", "0");
        DataRow apiResult = new DataRowImpl();
        //重复发送2次，每次之后间隔0.1秒
        for (int i = 0; i < 2; i++) {
            apiResult = zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
            try {
                // The pause follows every post, including the last, so this call takes at least
                // 200 ms; an interrupt only prints the stack trace and the loop goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return apiResult;
    }

    @Override
    protected DataRow querySingleStorelocHaveMtrlImpl(DataRow params) {
        // The single-location query posts code "6" and returns the reply as-is; zkuCommonPost
        // builds the location map only for op type "5".
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "6", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow cleanSingleStorelocHaveMtrlImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "3", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow cleanAllStorelocHaveMtrlImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "4", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow selfCheckImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "8", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

    @Override
    protected DataRow testConnectImpl(DataRow params) {
        ZkuMtCommonReqApiDto reqApiDto = new ZkuMtCommonReqApiDto(params, "7", "0");
        return zkuSmartTowerPostApiService.zkuCommonPost(params, reqApiDto);
    }

}
