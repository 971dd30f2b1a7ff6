/*
 * Callback for reporting a newly built OkHttpClient, which ClientEvictor uses to track it.
 */
package com.branovex.sdk.okhttp;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

interface OkHttpClientCreatedListener {
  void onClientCreated(@NonNull OkHttpClient client);
}
