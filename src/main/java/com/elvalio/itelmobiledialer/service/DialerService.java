package com.elvalio.itelmobiledialer.service;

public class DialerService {
    public static String baseUrl;
}
