/*
 * Callback that receives a result, an attachment and any failure.
 */
package com.briremex.android;

public interface MTCompletionHandler<RESULT, ATTACHMENT> {
    void completed(RESULT result, ATTACHMENT attachment, Exception e);
}
