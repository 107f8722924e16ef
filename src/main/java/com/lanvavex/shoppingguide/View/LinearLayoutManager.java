package com.lanvavex.shoppingguide.View;

import android.content.Context;

/**
 * 竖向列表的布局管理器，列表放在 ScrollView 里（关闭嵌套滚动）时按全部条目的高度测量自己。
 * Support 28 的 LinearLayoutManager 已按 wrap_content 自动测量，这里只沿用它。
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
