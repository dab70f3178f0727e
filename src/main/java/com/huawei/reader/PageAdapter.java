/*
 * Supplies the page views for a ReaderView: the page count comes from the document, and each
 * getView call builds a new PageView, sizes it to the parent and starts its render.
 */
package com.huawei.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 
 * <页面适配器>
 */
public class PageAdapter extends BaseAdapter {
    private Context context;
    private ReadDoc readDoc;
    private int pageCount = 0; // 页面数量
    
    public PageAdapter(Context context, ReadDoc readDoc) {
        this.context = context;
        this.readDoc = readDoc;
    }
    
    @Override
    public int getCount() {
        return getPageNum();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The parent must be a ReaderView because it is cast to one. convertView is never reused, so
     * every position gets a fresh view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 取得当前页面视图的内容
        PageView ret = new PageView(context, readDoc, (ReaderView)parent);
        // 设置文档的当前页码和显示页面的大小
        ret.setPage(position, parent.getWidth(), parent.getHeight());
        return ret;
    }
    
    /**
     * <获取文档的页面数>
     * @return 页数
     */
    private int getPageNum() {
        // A positive pageCount is used as is; otherwise the document is asked on every call.
        if(pageCount > 0) {
            return pageCount;
        }
        return readDoc.countPages();
    }
}
