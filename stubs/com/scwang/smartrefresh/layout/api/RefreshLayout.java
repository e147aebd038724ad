// Stand-in for SmartRefreshLayout's RefreshLayout interface.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    void finishRefresh();
}
