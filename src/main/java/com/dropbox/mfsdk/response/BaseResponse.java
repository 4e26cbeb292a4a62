/*
 * Generic server reply; the callers shown here parse it raw and read message or data.
 */
package com.dropbox.mfsdk.response;

/**
 * The server's JSON reply.
 */
public class BaseResponse<T> {
    public int messageCode;
    public String message;
    public T data;
}
