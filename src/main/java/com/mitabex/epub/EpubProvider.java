/*
 * Contract for the provider the parser reads through: run and destroy bracket its use, it exposes
 * the EpubDB, converts paths to and from content or asset URLs, and takes a listener for sdcard
 * references.
 */
package com.mitabex.epub;

import com.mitabex.util.LogUtil;

import java.io.OutputStream;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public interface EpubProvider {

    /**
     * The literal with its dots removed, after a slash; with LogUtil.DEBUG the current time in
     * milliseconds is appended, so the value differs each time the interface is initialized.
     */
    String VERSION_PREFIX   = "/" + "2.4.4".replaceAll("\\.", "") + (LogUtil.DEBUG ? System.currentTimeMillis() : "");
    String URI_PREFIX_SDCARD = "/namo_sdcard" + VERSION_PREFIX;


    interface SDCardReferenceListener {
        void handleSDCardReference(Request request, Response response, OutputStream responseBody,
                                   String resourceRawPath) throws Exception;
    }


    void run() throws EpubException;

    void destroy();

    EpubDB getDB();

    /**
     * all content access prefix
     */
    String getContentBaseUrl();

    boolean isContentUrl(String url);

    String toContentUrl(String path);

    String removeContentUrl(String url);

    boolean isAssetUrl(String url);

    String getAssetBaseUrl();

    String toAssetUrl(String path);

    String removeAssetUrl(String url);

    void setSDCardReferenceListener(SDCardReferenceListener listener);

}
