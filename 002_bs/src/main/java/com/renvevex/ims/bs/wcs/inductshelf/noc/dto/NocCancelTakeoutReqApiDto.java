/*
 * Request body for the cancel call posted to the /CancelDown path: cancelTakeOut sets the shelf
 * number and transfer id, and nocCommonPost sends it as JSON.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocCancelTakeoutReqApiDto implements Serializable {

    @JsonProperty("shelfNo")
    private String shelfNo;

    /**
     * The key is capitalized, unlike shelfNo; cancelTakeOut never sets it, so NON_NULL leaves it
     * out of the body.
     */
    @JsonProperty("PkgId")
    private String pkgId;

    /**
     * Filled from swh_lotno of the first dsStoreloc row.
     */
    @JsonProperty("TransferId")
    private String transferId;

    public String getShelfNo() {
        return shelfNo;
    }

    public void setShelfNo(String shelfNo) {
        this.shelfNo = shelfNo;
    }

    public String getPkgId() {
        return pkgId;
    }

    public void setPkgId(String pkgId) {
        this.pkgId = pkgId;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
