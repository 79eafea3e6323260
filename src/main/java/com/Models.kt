/*
 * Process-wide mutable session settings shared across the app; each lateinit value throws if read
 * before it is assigned.
 */
package com

lateinit var userName: String
lateinit var userCurrency: String
lateinit var userCurrencyId: String
lateinit var user_name: String
var notificationStatusBool: Boolean? = false
lateinit var userTimezone: String
lateinit var userId: String
var oldJoforce: Boolean = false
lateinit var timeFormat: String
lateinit var crmTimezone: String
lateinit var token: String
lateinit var fullName: String
var profileURL : String? = null
var userURL: String = ""
var ModuleSeleted: String = ""
/**
 * Defaults to a month/day/year pattern until something overwrites it.
 */
var dateFormat : String = "MM/dd/yyyy"
var is24Format : Boolean = false
var apiUrl : String = "/index.php?entryPoint=suiteapi&api=graphql"
