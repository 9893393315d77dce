/*
 * Wraps an order confirmation's payment parameter, typed Any so a value of any shape fits.
 */
package com.brararo.jewelry.entity

data class OrderConfirmData(val pay_param: Any? = null)
