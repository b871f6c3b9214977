package com.example.twt

// --- DATA MODELS ---

data class AiAskRequest(
    val message: String,
    val history: List<Map<String, String>>
)
