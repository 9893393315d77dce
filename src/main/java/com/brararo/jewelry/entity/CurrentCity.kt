package com.brararo.jewelry.entity

/*
{
 "country": "中国",
 "city": "上海市",
 "type": "WGS84",
 "state": "",
 "city_id": 1,
 "province": "上海市"
 }
 */
data class CurrentCity (
    var city_id: Int = 0,
    var country: String = "",
    var state: String = "",
    var province: String = "",
    var city: String = "",
    var type: String = ""
)
