/*
 * Poll reply: messages and online names, either null when absent.
 */
package com.example.twt

data class PollResponse(
    val messages: List<Message>?,
    val online: List<String>?
)
