/*
 * Posts a request DTO as JSON to the tower URL taken from params and folds the reply into one
 * DataRow. A transport error (error_msg present) gives result_status 2. A JSON-object body is
 * mapped by case-sensitive keys onto ZkuMtCommonRespApiDto; Status "0" gives result_status 1 and
 * anything else gives 2. A non-JSON body on op type "5" is parsed into a per-location y/n map.
 * Params and the raw post result are then merged in, minus the audit columns.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.service;

import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonRespApiDto;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ZkuSmartTowerPostApiService extends BaseService {

    @Autowired
    protected RestTemplateHelper restTemplateHelper;

    public DataRow zkuCommonPost(DataRow params, ZkuMtCommonReqApiDto reqApiDto) {
        // swh_dev_code and swhapi_url must both be present before any request is sent.
        checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3L);
        String swhDevCode = params.getString("swh_dev_code");
        String requestUrl = params.getString("swhapi_url");
        // This variant reports failures in error_msg instead of throwing, and the branch below
        // relies on that.
        DataRow postResult = this.restTemplateHelper.doJsonPostNotThrowException(requestUrl,
                reqApiDto, Object.class);

        DataRow result = new DataRowImpl();
        if (postResult.exists("error_msg")) {
            result.setInt("result_status", 2);
            result.setString("result_msg", postResult.getString("error_msg"));
        } else {
            String respData = postResult.getString("response_data");

            ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
            boolean isJson = false;
            // JSON detection is purely textual: the body must start with "{" and end with "}". The
            // parsed map replaces response_data with the typed DTO, so the merged result carries
            // the DTO.
            if (respData.startsWith("{") && respData.endsWith("}")) {
                isJson = true;
                // Case-sensitive keys are needed because the reply fields are read as ID,
                // MakeRand, Sign, Status and Error.
                CaseSensitiveDataRowImpl respDataRow = new CaseSensitiveDataRowImpl();
                respDataRow.addMap(postResult.getObject("response_data", Map.class));
                respApiDto = castDataRowToRespDto(respDataRow);
                postResult.setObject("response_data", respApiDto);
            }

            if (isJson) {
                String respStatus = respApiDto.getStatus();
                result.setString("result_msg", respApiDto.getError());
                if ("0".equals(respStatus)) {
                    result.setInt("result_status", 1);
                } else {
                    result.setInt("result_status", 2);
                }
            } else {
                // A plain-text body is treated as the location listing only when the request's op
                // type is "5".
                if("5".equals(reqApiDto.getOpType())) {
                    result.setInt("result_status", 1);
                    result.setObject("smart_tower_storeloc_data",analysisSmartTowerStorelocData(respData));
                }
            }
        }
        // Params and then the post result are added after the status fields are set, and the audit
        // columns are removed from the merged row.
        result.addAll(params);
        result.addAll(postResult);
        result.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date"});
        return result;
    }

    private ZkuMtCommonRespApiDto castDataRowToRespDto(CaseSensitiveDataRowImpl respDataRow) {
        ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
        respApiDto.setId(respDataRow.getString("ID"));
        respApiDto.setMakeRand(respDataRow.getString("MakeRand"));
        respApiDto.setSign(respDataRow.getString("Sign"));
        respApiDto.setStatus(respDataRow.getString("Status"));
        respApiDto.setError(respDataRow.getString("Error"));
        return respApiDto;
    }


    /**
     * Example: "0:0,1,1;1:1,0" gives 0-1=n, 0-2=y, 0-3=y, 1-1=y, 1-2=n. Location numbers restart
     * at 1 in each layer, any value other than "1" counts as n, and segments without a colon, such
     * as a trailing empty one, are skipped.
     */
    public  DataRow analysisSmartTowerStorelocData(String allStorelocData) {
        DataRow analysisResult = new DataRowImpl();
        // 0:0,1,1,1,1,0,1,1,0;1:1,1,0,0,1,0,0,0,1;
        String[] layerArray = allStorelocData.split(";");
        for (String layer : layerArray) {
            String[] layerTemp = layer.split(":");
            if(layerTemp.length >= 2){
                // 分割后取到对应的层数和对应层的储位信息
                String layerNo = layerTemp[0];
                // 以逗号分割后的每个储位的信息
                String[] locHasMtrlList = layerTemp[1].split(",");
                // 储位顺序号
                int swhLocNo = 1;
                for (String locHasMtrl : locHasMtrlList) {
                    String key = layerNo + "-" + swhLocNo;
                    if (StringUtils.equals(locHasMtrl, "1")) {
                        analysisResult.setString(key, "y");
                    } else {
                        analysisResult.setString(key, "n");
                    }
                    swhLocNo++;
                }
            }
        }
        return analysisResult;
    }
}
