package com.sydalor.eminstall;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Probes a set of URLs in parallel and reports the first response, or a failure once all of them
 * have failed.
 */
public class UrlProber {
  /**
   * One client is shared by every prober and created on the first probe.
   */
  private static volatile OkHttpClient sharedClient;

  private final String verifyUrl;
  private final int[] ports;
  private final String[] urls;
  private final Call[] portCalls;
  private final Call[] urlCalls;

  public UrlProber(String verifyUrl, int[] ports, String[] urls) {
    this.verifyUrl = verifyUrl;
    this.ports = ports;
    this.urls = urls;
    this.portCalls = new Call[ports.length];
    this.urlCalls = new Call[urls.length];
  }

  private static void cancelCall(Call call) {
    if (call != null && !call.isCanceled()) {
      call.cancel();
    }
  }

  private static void cancelAll(Call[] calls) {
    for (Call call : calls) {
      cancelCall(call);
    }
  }

  /**
   * Sends a HEAD request to each of the URLs in parallel.
   */
  private void enqueueProbes(Callback callback) {
    if (sharedClient == null) {
      sharedClient = new OkHttpClient();
    }

    // One counter is shared by all calls of a round. The user's failure is reported only when it
    // reaches urls.length.
    AtomicInteger failCount = new AtomicInteger(0);
    for (int i = 0; i < urls.length; i++) {
      final String url = urls[i];
      Request request = new Request.Builder()
          .url(url)
          .head()
          .build();

      // A new round cancels any call from an earlier round that is still running in the same slot.
      cancelCall(urlCalls[i]);

      urlCalls[i] = sharedClient.newCall(request);
      urlCalls[i].enqueue(newCountingCallback(urlCalls, failCount, callback));
    }
  }

  /**
   * Make a Callback that cancels all probers and calls the user's callback whenever any of them
   * fail.
   */
  private Callback newCancelingCallback(final Call[] calls, final AtomicInteger failCount, final Callback callback) {
    return new Callback() {
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        callback.onResponse(call, response);
      }

      @Override
      public void onFailure(Call call, IOException e) {
        // Calls cancelled after another call answered also land here. They are ignored so they are
        // not counted as failures.
        if (call.isCanceled()) {
          return;
        }

        cancelAll(calls);

        callback.onFailure(call, e);
      }
    };
  }

  /**
   * Make a Callback that cancels the other probers on the first response and calls the user's
   * callback once every call has failed.
   */
  private Callback newCountingCallback(final Call[] calls, final AtomicInteger failCount, final Callback callback) {
    return new Callback() {
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The first response wins. The other calls are cancelled before the callback runs, so
        // their later failures are dropped, and so is a response that arrives after that.
        synchronized (calls) {
          if (call.isCanceled()) {
            response.close();
            return;
          }
          cancelAll(calls);
        }

        callback.onResponse(call, response);
      }

      @Override
      public void onFailure(Call call, IOException e) {
        if (call.isCanceled()) {
          return;
        }

        // For example, with three URLs the third failure is reported, and it carries that last
        // call's exception.
        if (failCount.incrementAndGet() == calls.length) {
          callback.onFailure(call, e);
        }
      }
    };
  }

  /**
   * Cancels all outstanding calls. Their onFailure callbacks are then ignored.
   */
  public void cancel() {
    cancelAll(portCalls);
    cancelAll(urlCalls);
  }

  public void probe(Callback proxyCallback) {
    // The callback receives onResponse for the first answer, or a single onFailure once every URL
    // has failed. Both arrive on OkHttp background threads.
    this.enqueueProbes(newCancelingCallback(urlCalls, new AtomicInteger(0), proxyCallback));
  }

}
