package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rate API of the replaced server: a country's destinations and their rates, read from
 * stubs/server/data/rates.csv.
 */
public final class RateEndpoints {
    public static final Path DATA = Paths.get("stubs", "server", "data", "rates.csv");

    /** One line of the data file. */
    public static final class Rate {
        public final String country, prefix, destination;
        public final double rate;

        Rate(String[] fields) {
            country = fields[0];
            prefix = fields[1];
            destination = fields[2];
            rate = Double.parseDouble(fields[3]);
        }
    }

    public static List<Rate> rates() throws IOException {
        List<Rate> rates = new ArrayList<>();
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rates.add(new Rate(line.split(",")));
            }
        }
        return rates;
    }

    public static void register(HttpStubServer server) {
        // checkRateJSON.jsp?username=U&country=NAME -> [{"name":"...","rate":0.02},...]; an
        // unknown country gives [].
        server.handle("/api/checkRateJSON.jsp", exchange -> {
            Map<String, String> params = HttpStubServer.params(exchange);
            String country = params.getOrDefault("country", "");
            StringBuilder json = new StringBuilder("[");
            for (Rate rate : rates()) {
                if (rate.country.equalsIgnoreCase(country)) {
                    json.append(json.length() > 1 ? "," : "")
                            .append("{\"name\":\"").append(rate.destination).append("\",\"rate\":").append(rate.rate).append('}');
                }
            }
            HttpStubServer.reply(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
