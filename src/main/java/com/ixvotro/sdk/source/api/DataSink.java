/*
 * Declares a data sink that opens, writes into a given OutputStream, and closes.
 */
package com.ixvotro.sdk.source.api;

import java.io.OutputStream;

/**
 * 数据发送者
 */
public interface DataSink {
    void open();

    void setCallback(VoidCallback callback);

    void writeTo(OutputStream outputStream);

    void close();
}
