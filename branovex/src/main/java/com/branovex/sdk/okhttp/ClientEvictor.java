/*
 * Tracks OkHttpClients reported through onClientCreated with weak references, and can drop the
 * idle pooled connections of every client still alive. A background thread blocks on the reference
 * queue, removes each entry whose client was collected, and ends once the list is empty. evictAll
 * runs one eviction pass on a one-shot handler thread that quits afterwards.
 */
package com.branovex.sdk.okhttp;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import okhttp3.OkHttpClient;

/**
 * This class allows to evict all connections from all the created OkHttpClients
 */
class ClientEvictor implements OkHttpClientCreatedListener {

  private static final String TAG = "ClientEvictor";

  /**
   * The weak references of collected clients are enqueued here, which is how the tracker thread
   * learns which entries to drop.
   */
  private final ReferenceQueue<OkHttpClient> clientReferenceQueue = new ReferenceQueue<>();
  private final Collection<Reference<? extends OkHttpClient>> clients = Collections.synchronizedList(new ArrayList<>());

  private ClientEvictor.EvictorThread evictorThread = null;

  @Override
  public void onClientCreated(@NonNull OkHttpClient client) {
    // A weak reference keeps tracking alone from holding the client in memory, and registering it
    // with the queue lets the entry be cleaned up later.
    clients.add(new WeakReference<>(client, clientReferenceQueue));
    if (evictorThread == null) {
      evictorThread = new ClientEvictor.EvictorThread();
      evictorThread.start();
    }
  }

  /**
   * Evicts all the idle connections for all tracked clients.
   *
   * Note: the eviction is performed on a separate Thread.
   */
  public void evictAll() {
    final HandlerThread handlerThread = new HandlerThread("EvictorThread");
    handlerThread.start();
    Handler handler = new Handler(handlerThread.getLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        // ensure synchronization when evicting to avoid ConcurrentModificationException
        synchronized (clients) {
          for (Reference<? extends OkHttpClient> ref : clients) {
            // ref.get() returns null for a client that was already collected, and evict skips it.
            evict(ref.get());
          }
        }

        // quitSafely needs API 18, so older devices fall back to quit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          handlerThread.quitSafely();
        } else {
          handlerThread.quit();
        }
      }
    });
  }

  private void evict(@Nullable OkHttpClient client) {
    if (client != null) {
      client.connectionPool().evictAll();
    }
  }

  private final class EvictorThread extends Thread {

    @Override
    public void run() {
      while (clients.size() > 0) {
        Reference<? extends OkHttpClient> reference = null;
        try {
          // Blocks until some tracked client is garbage collected.
          reference = clientReferenceQueue.remove();
        } catch (InterruptedException e) {
          Log.e(TAG, "Interrupted Client Evictor Thread");
          // After an interrupt, all tracking is dropped, so the loop condition ends the thread.
          clients.clear();
        } finally {
          if (reference != null) {
            clients.remove(reference);
          }
        }
      }
      evictorThread = null;
    }
  }
}
