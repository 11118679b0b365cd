package com.talratec.android.tracker.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.talratec.android.tracker.TrackerConstants;

/**
 * Provides methods that create new Http[Post/Get] Request objects.
 *
 */
public final class HttpRequestFactory {

    private static final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("Http") : null;

    /**
     * Creates and returns an instance of a HttpPost object.
     * @param queryParams List of NameValuePair key / value pairs to be sent as a form-encoded body
     * @param headers List of NameValuePair key / value pairs to be sent as request headers
     * @param content Body of the HTTP request; replaces the form body when present
     * @param uri Target of the request
     * @return The request object that was built
     */
    public static HttpPost createPostRequest2(List<NameValuePair> queryParams, 
            List<NameValuePair> headers, String content, URI uri) {

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpPost request = null;

        try {
            request = new HttpPost(uri);
            request.setHeader("Accept-Charset", "utf-8, unicode-1-1;q=0.8");

            // create params if present
            if (queryParams != null) {
                request.setEntity(new UrlEncodedFormEntity(queryParams));
            }
            // create body if present
            if (content != null) {
                StringEntity stringEntity = new StringEntity(content, "UTF-8");
                stringEntity.setContentType("text/xml; charset=UTF-8");
                request.setEntity(stringEntity);
            }

            // create headers if present
            if (headers != null && headers.size() > 0) {
                for (int i = 0; i < headers.size(); i++) {
                    BasicNameValuePair param = (BasicNameValuePair) headers.get(i);
                    if (param != null) {
                        request.addHeader(param.getName(), param.getValue());
                    }
                }
            }
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            request.setParams(httpParams);
        } catch (final UnsupportedEncodingException e) {
            if (TrackerConstants.loggingEnabled)
                log.debug("Http", "createPostRequest(List<NameValuePair> queryParams, List<NameValuePair> headers, String content)", e);
        }

        return request;

    }

    /**
     * Creates and returns an instance of a HttpGet object.
     * @param queryParams List of NameValuePair key / value pairs to be sent as request headers
     * @param uri Target of the request
     * @return The request object that was built
     */
    public static HttpGet createGetRequest(List<NameValuePair> queryParams, URI uri) {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpGet httpGet = new HttpGet(uri);        
        httpGet.setHeader("Accept-Charset", "utf-8, unicode-1-1;q=0.8");
  
        if (queryParams.size() > 0) {
            for (int i = 0; i < queryParams.size(); i++) {
                BasicNameValuePair param = (BasicNameValuePair) queryParams.get(i);
                if (param != null)
                    httpGet.addHeader(param.getName(), param.getValue());
            }
        }
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        httpGet.setParams(httpParams);
        return httpGet;
    }
}
