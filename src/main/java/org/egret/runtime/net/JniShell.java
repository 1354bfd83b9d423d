/*
 * Provides entry points for native code: request and download wrap a native handler id in a
 * callback and hand the work to the NetContext stored as "net_context". The native methods return
 * results, progress and completion to that handler. With no context registered, the call is
 * dropped and no callback ever fires.
 */
package org.egret.runtime.net;

import org.egret.egretframeworknative.RuntimeContext;

public class JniShell {

    public static native void  requestCallback(int handler,int success,String info);
    public static native void   progressCallback(int handler,int now,int total);
    public static native void   downloadCallback(int handler,int success);
    public static void request(final  int handler,String url, String filePath, String tag,String postData){
        NetContext ctx = (NetContext) RuntimeContext.getObject("net_context");

        if(ctx !=null){
            RequestCallback callback = new RequestCallback(handler);
            NetRequest request = new NetRequest(url,filePath,tag,postData,callback);
            ctx.executeRequest(request);
        }
    }
    public static void download(final  int handler, String url, String savePath, String tag){
        NetContext ctx = (NetContext) RuntimeContext.getObject("net_context");
        if(ctx !=null){
            DownloadCallback callback = new DownloadCallback(handler);
            // Null means the same url and savePath are already downloading and the callback has
            // joined that task.
            DownloadTask task = ctx.getDownloadManager().createTask(url,savePath,tag,callback);
            if(task!=null){
                ctx.executeTask(task);
            }
        }
    }
}
