/*
 * Event types for RxBus: the classes without fields signal by their type alone, while the data
 * classes carry a payload; AddressActivity posts AddressChangeEvent.
 */
package com.brararo.jewelry.bus

import com.brararo.jewelry.entity.mine.Address

class CartChangeEvent

class DetailChangeEvent

class CityChangeEvent

class CityChangeInviteCodeEvent

class HomeCityChangeInviteCodeEvent

class ProductEvent

class ProxyEvent

data class WithdrawEvent(val type: Int)

data class ThirdLoginEvent(val success: Boolean, val code: String)

data class OrderStatusChangeEvent(val orderId: String, val change2Status: String)

data class AddressChangeEvent(val address: Address?)
