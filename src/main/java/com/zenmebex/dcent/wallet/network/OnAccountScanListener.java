/*
 * Callback that receives a list of SyncAccountVO items when loading completes.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import java.util.List;

interface OnAccountScanListener<T extends SyncAccountVO> {
    void onLoadComplete(List<T> syncAccountList);
}
