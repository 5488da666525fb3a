/*
 * Carries one upload or download job between the file API's queues and its network client.
 * RequestBuilder collects the URL, request type, form fields, files to upload, destination file,
 * callback and nonce-skip flag, and build() copies each into a new ApiRequest that has no setters
 * afterwards. The maps are shared by reference, so later changes made through the caller's map
 * show up in the request. copyUploadFiles() takes a separate snapshot of the upload map, and
 * toString() renders everything as a multi-line debug dump.
 */
package com.elvalio.api.fileApi;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

final class ApiRequest {

    private String url;

    private Map<String, String> formFields;

    private Map<String, File> uploadFiles;

    /**
     * Null until copyUploadFiles() runs; after that it holds a Hashtable snapshot of the upload
     * map taken at that moment.
     */
    private Map<String, File> filesCopy;

    private File destFile;

    private ResponseCallback callback;

    private RequestType requestType;

    /**
     * Set only through the builder: Uploader.uploadWithFormData() passes true, while plain uploads
     * and downloads leave it false.
     */
    private boolean skipNonce;

    /**
     * Private, so instances come only from RequestBuilder.build().
     */
    private ApiRequest(){}

    RequestType getRequestType() {
        return requestType;
    }

    String getUrl() {
        return url;
    }

    File getDestFile() {
        return destFile;
    }

    Map<String, File> getUploadFiles() {
        return uploadFiles;
    }

    Map<String, String> getFormFields() {
        return formFields;
    }

    Map<String, File> getFilesCopy() {
        return filesCopy;
    }

    ResponseCallback getCallback() {
        return callback;
    }

    boolean getSkipNonce() {
        return skipNonce;
    }

    /**
     * Copies entries one by one into a new Hashtable; the File objects themselves are shared, and
     * Hashtable throws NullPointerException on a null key or value.
     */
    void copyUploadFiles(){
        filesCopy = new Hashtable<>();
        for (String key : uploadFiles.keySet()){
            filesCopy.put(key, uploadFiles.get(key));
        }
    }

    @Override
    public String toString() {
        // The form data and upload file sections appear only when their maps are set, and the
        // destination line is appended last without a trailing newline.
        String dbg = url + "\nrequestType=" + requestType + "\n";
        if (formFields != null){
            dbg += "*******************form Data******************************\n";
            for (String formKey : formFields.keySet()){
                dbg += formKey + "   " + formFields.get(formKey) + "\n";
            }
            dbg += "*********************************************************\n";
        }

        if (uploadFiles != null){
            dbg += "********************uploading files*******************************\n";
            for (String formKey : uploadFiles.keySet()){
                dbg += formKey + "   " + uploadFiles.get(formKey) + "\n";
            }
            dbg += "**********************************************************\n";
        }

        if (destFile != null){
            dbg += "Download dest file :" + destFile.getAbsolutePath();
        }

        return dbg;
    }

    static final class RequestBuilder{

        private String url;

        private Map<String, String> formFields;

        private Map<String, File> uploadFiles;

        private boolean skipNonce;

        private File destFile;

        private ResponseCallback callback;

        private RequestType requestType;

        public RequestBuilder() {}

        RequestBuilder setRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        RequestBuilder setFormFields(Map<String, String> formFields) {
            this.formFields = formFields;
            return this;
        }

        RequestBuilder setUploadFiles(Map<String, File> uploadFiles) {
            this.uploadFiles = uploadFiles;
            return this;
        }

        RequestBuilder setDestFile(File destFile) {
            this.destFile = destFile;
            return this;
        }

        RequestBuilder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        RequestBuilder setSkipNonce(boolean skipNonce) {
            this.skipNonce = skipNonce;
            return this;
        }

        /**
         * Copies references only, so the request shares the builder's maps and callback rather
         * than copies of them.
         */
        ApiRequest build(){
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.requestType = this.requestType;
            apiRequest.formFields = this.formFields;
            apiRequest.destFile = this.destFile;
            apiRequest.uploadFiles = this.uploadFiles;
            apiRequest.url = this.url;
            apiRequest.callback = this.callback;
            apiRequest.skipNonce = this.skipNonce;
            return apiRequest;
        }
    }

}
