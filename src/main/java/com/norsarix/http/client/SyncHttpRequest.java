/*
 * Runs requests on the calling thread: sendRequest signals onStart(true), builds the task with
 * createRequest and runs it at once, then returns a ResultRef holding null because nothing remains
 * pending.
 */
package com.norsarix.http.client;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public final class SyncHttpRequest extends AsyncHttpRequest
{

    public SyncHttpRequest()
    {
    }

    @Override
    protected final ResultRef sendRequest(DefaultHttpClient httpclient, HttpContext httpcontext, HttpUriRequest httpurirequest, ResponseHandler handler)
    {
        handler.onStart(true);
        createRequest(httpclient, httpcontext, httpurirequest, handler).run();
        return new ResultRef(null);
    }
}
