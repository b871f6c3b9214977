package com.example.twt

// A chat message; the media fields are null when it has no attachment.
data class Message(
    val id: Long,
    val sender_name: String?,
    val sender_base_user: String?,
    val month_label: String?,
    val time_label: String?,
    val content_text: String?,
    val media_path: String? = null,
    val media_type: String? = null,
    val file_name: String? = null
)
