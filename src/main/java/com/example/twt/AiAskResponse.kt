/*
 * AI reply body; text is null when the JSON lacks it.
 */
package com.example.twt

data class AiAskResponse(
    val text: String?
)
