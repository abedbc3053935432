// Replacement, written for this project, of PullRefreshLayout from cn.wandersnail:widget-android: the
// pull-to-refresh layout, handed on to AndroidX's SwipeRefreshLayout.
package cn.wandersnail.widget.listview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullRefreshLayout extends SwipeRefreshLayout {
    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
