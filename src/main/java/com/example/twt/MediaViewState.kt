package com.example.twt

import java.io.File

// A downloaded attachment for the screen to show.
data class MediaViewState(
    val file: File,
    val type: String
)
