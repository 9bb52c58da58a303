/*
 * Extends BaseResp with a data field typed as GtInfoResp itself.
 */
package com.belnorio.http.model;

public class GtInfoResp extends BaseResp {
    private GtInfoResp data;

    public GtInfoResp getData() {
        return data;
    }

    public void setData(GtInfoResp data) {
        this.data = data;
    }
}
