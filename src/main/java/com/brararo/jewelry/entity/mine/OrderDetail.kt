/*
 * Holds the details of one order: the buyer's delivery data, the staged amounts, the shipping and
 * status fields, and the list of goods as nested OrderGoods items. Every property is nullable and
 * has a default, so an instance can be built with any subset of fields.
 */
package com.brararo.jewelry.entity.mine

/**
 * When pay_offline_type, can_apply_refund and return_status are omitted they default to "0" rather
 * than null, meaning no refund allowed and no after-sale request. An explicit null still stays
 * null. close_time and delivery_time are Long, unlike the other times, which are strings.
 */
data class OrderDetail(
    val id: String? = null,
    val orders_id: String? = null,
    val user1_id: String? = null,
    val order_num: String? = null,
    val total_amount: String? = null,//商品总价
    val total_stage: String? = null,
    val date_stage: String? = null,
    val amount_stage: String? = null,
    val overdue_rate: String? = null,
    val name: String? = null,//收货人
    val mobile: String? = null,//电话
    val province: String? = null,//省
    val city: String? = null,//市
    val district: String? = null,
    val address: String? = null,//具体地址
    val express_type: String? = null,
    val express_num: String? = null,
    val remark: String? = null,
    val status: String? = null,
    val create_time: String? = null,//订单创建时间
    val deliver_time: String? = null,
    val received_time: String? = null,//收货时间
    val province_text: String? = null,
    val city_text: String? = null,
    val district_text: String? = null,
    val close_time: Long? = null,
    val delivery_time: Long? = null,
    val goods_list: List<OrderGoods>? = null,
    val pay_type: String? = null,
    val pay_offline_type: String? = "0",
    val can_apply_refund: String? = "0",//是否可以申请退货退款：1可以，0不可以
    val return_status: String? = "0",//已申请售后则为1，否则为0
    val contract: String? = null,//合同号
)
