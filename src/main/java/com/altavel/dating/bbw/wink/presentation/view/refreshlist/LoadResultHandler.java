/*
 * Turns an ApiClient reply into the end of a SmartRefreshLayout gesture, either a pull-down
 * refresh or a load-more, depending on the flag given at construction. Subclasses supply the
 * parsing; on success the data is parsed first and then the gesture is closed, while on error the
 * gesture is closed first and then the error is handed over.
 */
package com.altavel.dating.bbw.wink.presentation.view.refreshlist;

import com.altavel.dating.bbw.wink.network.ApiClient;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;

public abstract class LoadResultHandler implements ApiClient.ApiCallback {
    private SmartRefreshLayout refreshLayout;

    /**
     * True closes the pull-down refresh; false closes the load-more, which is the only path that
     * uses the no-more flag.
     */
    private boolean refresh;

    public LoadResultHandler(SmartRefreshLayout refreshLayout, boolean refresh) {
        this.refreshLayout = refreshLayout;
        this.refresh = refresh;
    }

    private void finishLoading(boolean succeed, boolean noMore) {
        // With no layout, only the gesture closing is skipped; parseData and parseError still run.
        if (refreshLayout == null) {
            return;
        }
        if (refresh) {
            refreshLayout.finishRefresh(succeed);
        } else {
            // The 100 is the delay in milliseconds before the load-more closes; noMore lets the
            // layout stop offering further loads.
            refreshLayout.finishLoadMore(100, succeed, noMore);
        }
    }

    @Override
    public void onSuccess2(JSONObject data) {
        parseData(data);

        // hasNoMoreData sees the same reply that was just parsed, so a subclass can judge the page
        // size from it.
        finishLoading(true, hasNoMoreData(data));
    }

    @Override
    public void onError(JSONObject msg) {
        // A failure reports neither success nor no-more, so load-more stays available for another
        // try.
        finishLoading(false, false);

        parseError(msg);
    }

    public abstract void parseData(JSONObject data);

    public abstract boolean hasNoMoreData(JSONObject data);

    public abstract void parseError(JSONObject msg);
}
