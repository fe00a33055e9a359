/*
 * Holds one reel entry of the materialList reply: the reel id, a state text, the ids of the linked
 * previous and spliced reels, and a list of detail rows. Each field is bound to the JSON property
 * of the same name through Jackson.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PanacimResLpn
{

    @JsonProperty("id")
    private String id;

    @JsonProperty("state")
    private String state;

    @JsonProperty("prevReelId")
    private String prevReelId;

    @JsonProperty("splicedReelId")
    private String splicedReelId;

    /**
     * Detail rows for the reel; the 510 processor always puts exactly one row here, filled from
     * stock and last-movement data.
     */
    @JsonProperty("details")
    private List<PanacimResLpnDetail> details;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPrevReelId() {
        return prevReelId;
    }

    public void setPrevReelId(String prevReelId) {
        this.prevReelId = prevReelId;
    }

    public String getSplicedReelId() {
        return splicedReelId;
    }

    public void setSplicedReelId(String splicedReelId) {
        this.splicedReelId = splicedReelId;
    }

    public List<PanacimResLpnDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PanacimResLpnDetail> details) {
        this.details = details;
    }
}
