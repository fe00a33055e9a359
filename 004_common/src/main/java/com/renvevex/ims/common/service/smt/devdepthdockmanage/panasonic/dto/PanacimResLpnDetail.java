/*
 * Jackson-bound item of a PanaCIM reel response. Each field's JsonProperty name matches its JSON
 * key, and all four values, including qty, are kept as strings.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * PanaCIM 料盘应答明细: 供应商, 料号, 数量, 批次
 */
public class PanacimResLpnDetail
{

    @JsonProperty("vendor")
    private String vendor;

    @JsonProperty("part")
    private String part;

    @JsonProperty("qty")
    private String qty;

    @JsonProperty("lot")
    private String lot;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    /**
     * Quantity is returned as the raw string, so a caller must parse it and handle null or
     * non-numeric text.
     */
    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }
}
