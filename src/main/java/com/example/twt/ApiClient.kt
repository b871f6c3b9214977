package com.example.twt

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The server's base address is the setting twt.server.
val apiService: ApiService = Retrofit.Builder()
    .baseUrl(System.getProperty("twt.server", "http://localhost:8080/"))
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ApiService::class.java)
