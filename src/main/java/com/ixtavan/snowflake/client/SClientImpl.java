/*
 * Fetches lists of Long values from an HTTP service at a configured host. get sends host plus
 * /get?n=num through httpGet, which builds a new default client per call and returns the body only
 * on status 200 with an entity, turning every failure into null. get makes up to three attempts,
 * parses the first non-null body as a JSON array of longs, and otherwise returns null. getOne asks
 * get for one value and returns its first element.
 */
package com.ixtavan.snowflake.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SClientImpl implements SClient {
    private static final Logger log = LoggerFactory.getLogger(SClientImpl.class);
    /**
     * Total number of attempts get makes, counting the first one.
     */
    private static final int retries = 3;
    private String host;
    private Gson gson = new Gson();
    
    public SClientImpl(String host) {
        this.host = host;
    }
    
    private String httpGet(int num) {
        CloseableHttpClient httpClient = null;
        try {
            httpClient = HttpClients.createDefault();
            HttpGet method = new HttpGet(host + "/get?n=" + num);
            HttpResponse httpResponse = httpClient.execute(method);

            if (httpResponse == null || httpResponse.getStatusLine() == null) {
                log.error("[SClient] [get] SYS_ERROR [httpResponse is invalid]");
                return null;
            }

            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
                log.error("[SClient] [get] SYS_ERROR [httpStatus != 200]");
                log.error("[SClient] [get] [response status:" + httpResponse.getStatusLine().getStatusCode() + "]");
                return null;
            }
            
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null) {
                log.error("[SClient] [get] SYS_ERROR [httpEntity is null]");
                return null;
            }
            return EntityUtils.toString(httpEntity);
        } catch (Exception e) {
            log.error("[SClient] [get] SYS_ERROR", e);
            return null;
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                    httpClient = null;
                } catch (Exception e) {
                    log.error("[SClient] [get] SYS_ERROR [free resource failed]", e);
                }
            }
        }
    }
    
    /**
     * Only null is rejected; any other host string reaches httpGet, whose failures come back as
     * null.
     */
    private boolean isValid() {
        return host != null;
    }
    
    
    @Override
    public List<Long> get(int num) {
        if (!isValid()) {
            log.error("SClient is invalid.");
            return null;
        }
        
        for (int i = 0; i < retries; i ++) {
            String res = httpGet(num);
            if (res != null) {
                // A body that is not a JSON array of numbers makes Gson throw here instead of
                // triggering a retry.
                return gson.fromJson(res, new TypeToken<List<Long>>() {}.getType());
            }
            // The logged count starts at 0, so the third failure logs 2.
            log.warn("SClient failed at {} times", i);
            try {
                // The pause also follows the last failed attempt, so a complete failure costs
                // three requests and three 50 ms waits.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keep the interrupt and stop retrying.
                log.error("SYS_ERROR",e);
                Thread.currentThread().interrupt();
                return null;
            }
        }
        
        log.error("SClient retries {} times still failed", retries);
        return null;
    }

    @Override
    public Long getOne() {
        // Requests n=1; if the service returns more values, only the first is used.
        List<Long> ids = this.get(1);
        // get() yields null when every retry failed
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return ids.get(0);
    }

}
