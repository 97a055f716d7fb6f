/*
 * Runs HTTP GET requests on ThreadPoolManager's executor and reports results through
 * HttpCallback.onResponse, with code 10 for a 200 response and 20 otherwise. For type 200 the raw
 * input stream is passed on. For any other type the body is read as UTF-8 text and passed on as a
 * string. The reader and connection are closed in finally, after the callback has returned.
 */
package cn.xiaoneng.task;

import cn.xiaoneng.util.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 描述：Http GET 方式请求获取数据
 */
public class HttpFetcher {

    private HttpFetcher(){

    }

    private static class InstanceHolder{
        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * runs once, so one instance is created lazily.
         */
        private static HttpFetcher INSTANCE=new HttpFetcher();
    }

    public static HttpFetcher getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     *  获取结果（String 或者 InputStream）
     *  @param url 远程地址
     *  @param  type 返回结果类型，为200时返回InputStream，否则返回String
     *  @param  callback 响应回调接口
     */
    public void request(final String url,final int type,final HttpCallback callback){
        // Returns at once; the callback runs on a pool thread, not on the caller's thread.
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                doFetch(url, type, callback);
            }
        });
    }

    /**
     *  @param url 远程地址
     *  @param  type 返回结果类型 200
     *  @param  callback 响应回调接口
     */
    private void doFetch(String url, int type, HttpCallback callback){

        HttpURLConnection conn = null;
        BufferedReader br = null;
        StringBuilder sb=new StringBuilder();
        try {
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            // The connect timeout is 5 s and the read timeout is 10 s. A timeout or any other
            // exception is reported as code 20 with status -1.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            int state  = conn.getResponseCode();
            if (state  == HttpURLConnection.HTTP_OK) {
                if(type==200){
                    // The callback has to finish reading the stream before it returns, because
                    // finally disconnects the connection right after.
                    callback.onResponse(10,state ,null,conn.getInputStream());
                }else{
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    int result ;
                    // Reads one char at a time until the end of the stream.
                    while((result=br.read())!=-1){
                        sb.append((char)result);
                    }
                    callback.onResponse(10,state,sb.toString(),null);
                }
            } else{
                // Any status other than 200, other 2xx codes such as 204 included, gives code 20
                // with that status and no body.
                callback.onResponse(20,state,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If onResponse throws inside the try block, this catch reports code 20 to the same
            // callback as well.
            callback.onResponse(20,-1,null,null);
        }finally {
            try {
                if(br!=null) br.close();
                if(conn!=null) conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
