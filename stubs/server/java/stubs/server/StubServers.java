package stubs.server;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.IOException;

/**
 * The HTTP replacement shared by all the tests of a run, with every area's endpoints, and
 * DialerService.baseUrl pointed at it. The app builds addresses from baseUrl once, in constants
 * (ApiEndpoints, RechargeApi, the dialpad), so every test must talk to the same server.
 */
public final class StubServers {
    private static HttpStubServer http;

    public static synchronized HttpStubServer http() throws IOException {
        if (http == null) {
            http = new HttpStubServer(0);
            RateEndpoints.register(http);
            PackageEndpoints.register(http);
            PaymentEndpoints.register(http);
            ProfileEndpoints.register(http);
            SwitchEndpoints.register(http);
            FileEndpoints.register(http);
            IspEndpoints.register(http);
            http.start();
        }
        DialerService.baseUrl = http.baseUrl();
        return http;
    }
}
