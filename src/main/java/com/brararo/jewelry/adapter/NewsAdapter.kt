/*
 * Binds each NewsData message to an item_news_list row, showing its time, title and content.
 */
package com.brararo.jewelry.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.NewsData

/**
 * Desc   : 消息
 */
class NewsAdapter : BaseQuickAdapter<NewsData, BaseViewHolder>(R.layout.item_news_list) {
    override fun convert(holder: BaseViewHolder, item: NewsData) {
        // The unread marker is hidden only when is_read equals 1; any other value keeps it shown.
        holder.setText(R.id.tvTime, item.create_time)
            .setText(R.id.tvTag, item.title)
            .setText(R.id.tvContent, item.content)
            .setGone(R.id.view_news_news, item.is_read == 1)
    }
}
