// Stand-in for the WeChat SDK: WeChat's answer to a PayReq.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    /** The extData of the PayReq this answers. */
    public String extData;
}
