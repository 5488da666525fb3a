package com.elvalio.api.fileApi;

/**
 * Where a string request carries its form fields: in a url-encoded body or in the query string.
 */
enum FormDataType {
    BODY_FORM_DATA,
    URL_PARAM
}
