/*
 * Holds an initial response, where only isAdmin is required and the other fields may be null.
 */
package com.example.twt

data class InitialResponse(
    val token: String?,
    val username: String?,
    val baseUser: String?,
    val isAdmin: Boolean,
    val messages: List<Message>?,
    val names: Map<String, String>?,
    val online: List<String>?,
    val fake: Boolean? = false
)
