/*
 * Builds the put-away request for one reel sent to the inductive shelf. On top of the base request
 * fields, it carries the reel id, material code, quantity, date code and lot number. The main
 * constructor copies those five values from a DataRow and passes the shelf id and operator name to
 * RuiweiBaseReqApiDto. The no-arg constructor leaves all five reel fields null, so under NON_NULL
 * none of them is written unless set afterwards.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-入库请求
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiPutInReqApiDto extends RuiweiBaseReqApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiPutInReqApiDto.class.getName().hashCode();

    /**
     * 料卷编号
     */
    @JsonProperty("reel_id")
    private String reelId;

    /**
     * 物料编码
     */
    @JsonProperty("mtrl_code")
    private String mtrlCode;

    /**
     * 数量
     */
    @JsonProperty("lpn_qty")
    private String lpnQty;

    /**
     * 生产周期
     */
    @JsonProperty("dc")
    private String dc;

    /**
     * 批号
     */
    @JsonProperty("lotno")
    private String lotno;

    @SuppressWarnings("unused")
    public RuiweiPutInReqApiDto() {
        super();
    }

    /**
     * The reel fields are taken from params: lpn, mtrl_code, lpn_qty, dc and lotno.
     */
    public RuiweiPutInReqApiDto(DataRow params, String shelfId, String opName) {
        // shelfId and opName go straight to the base constructor and are not stored in this class.
        super(shelfId, opName);
        // The source key is "lpn" but the value is sent as reel_id, so the row's LPN becomes the
        // reel number the shelf receives. If params is null, this first getString throws
        // NullPointerException after the base constructor has already run.
        this.reelId = params.getString("lpn");
        this.mtrlCode = params.getString("mtrl_code");
        // The quantity is held as a String, so it is written as a quoted JSON string, for example
        // "100", and nothing here parses it as a number.
        this.lpnQty = params.getString("lpn_qty");
        this.dc = params.getString("dc");
        this.lotno = params.getString("lotno");
    }

    public String getReelId() {
        return reelId;
    }

    public void setReelId(String reelId) {
        this.reelId = reelId;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    public String getLpnQty() {
        return lpnQty;
    }

    public void setLpnQty(String lpnQty) {
        this.lpnQty = lpnQty;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getLotno() {
        return lotno;
    }

    public void setLotno(String lotno) {
        this.lotno = lotno;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
