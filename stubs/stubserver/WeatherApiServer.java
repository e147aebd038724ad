// Stand-in for the Caiyun weather API v2 server: answers realtime, daily and hourly with values computed from place and time.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on the loopback address only, JSON shaped like the weather API's v2 realtime, daily and
 * hourly answers, but every value is computed rather than observed. A hash of the coordinates
 * (rounded to 0.1 degree), the date and the hour seeds each figure, so one place always gets the
 * same answers for the same hour. Latitude and the solar declination shape daylight, temperature
 * and ultraviolet. The handler checks the method and the path, parses "lon,lat" and reads only the
 * lang parameter, where a zh prefix picks Chinese descriptions, then wraps the result with status,
 * lang and location. stop closes the server at once and interrupts its daemon worker threads.
 */
public final class WeatherApiServer {

    private static final int CLEAR = 0;
    private static final int PARTLY = 1;
    private static final int CLOUDY = 2;
    private static final int RAIN = 3;
    private static final int SNOW = 4;
    private static final int WIND = 5;
    private static final int HAZE = 6;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;

    private WeatherApiServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static WeatherApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "weather-api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", WeatherApiServer::handle);
        server.start();
        return new WeatherApiServer(server, executor);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"status\":\"failed\",\"error\":\"method not allowed\"}");
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().split("/", -1);
            // The token segment only has to be non-empty, so any value is accepted, whereas the
            // real service answers an unknown token with an error.
            if (parts.length != 5 || !parts[0].isEmpty() || !"v2".equals(parts[1]) || parts[2].isEmpty()) {
                send(exchange, 404, "{\"status\":\"failed\",\"error\":\"not found\"}");
                return;
            }
            String endpoint = parts[4];
            if (!endpoint.equals("realtime.json") && !endpoint.equals("daily.json") && !endpoint.equals("hourly.json")) {
                send(exchange, 404, "{\"status\":\"failed\",\"error\":\"not found\"}");
                return;
            }
            double[] lonLat = parseCoordinates(parts[3]);
            if (lonLat == null) {
                send(exchange, 400, "{\"status\":\"failed\",\"error\":\"bad coordinates\"}");
                return;
            }
            String lang = query(exchange.getRequestURI().getRawQuery()).get("lang");
            if (lang == null || lang.isEmpty()) {
                lang = "zh_CN";
            }
            Place place = new Place(lonLat[1], lonLat[0], lang.startsWith("zh"));
            LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
            JsonObject result;
            if (endpoint.equals("realtime.json")) {
                result = place.realtime(now);
            } else if (endpoint.equals("daily.json")) {
                result = new JsonObject();
                result.addProperty("status", "ok");
                result.add("daily", place.daily(now.toLocalDate()));
            } else {
                result = new JsonObject();
                result.addProperty("status", "ok");
                result.add("hourly", place.hourly(now));
            }
            JsonObject body = new JsonObject();
            body.addProperty("status", "ok");
            body.addProperty("lang", lang);
            JsonArray location = new JsonArray();
            location.add(lonLat[1]);
            location.add(lonLat[0]);
            body.add("location", location);
            body.add("result", result);
            send(exchange, 200, GSON.toJson(body));
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"status\":\"failed\",\"error\":\"internal error\"}");
        }
    }

    private static double[] parseCoordinates(String text) {
        String[] values = text.split(",", -1);
        if (values.length != 2) {
            return null;
        }
        try {
            double lon = Double.parseDouble(values[0].trim());
            double lat = Double.parseDouble(values[1].trim());
            if (Double.isNaN(lon) || Double.isNaN(lat) || Math.abs(lon) > 180 || Math.abs(lat) > 90) {
                return null;
            }
            return new double[]{lon, lat};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The weather of one place (coordinates rounded to 0.1 degree), computed for any date and hour. */
    private static final class Place {
        private final double lat;
        private final double lon;
        private final boolean zh;
        private final String key;

        Place(double lat, double lon, boolean zh) {
            this.lat = lat;
            this.lon = lon;
            this.zh = zh;
            this.key = String.format(Locale.ROOT, "%.1f,%.1f", lat, lon);
        }

        /** A number in [0, 1) fixed by the place, the given labels and the salt. */
        private double random(Object day, Object hour, String salt) {
            long h = (key + "|" + day + "|" + hour + "|" + salt).hashCode();
            h += 0x9E3779B97F4A7C15L;
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            h = h ^ (h >>> 31);
            return (h >>> 11) / (double) (1L << 53);
        }

        private double declination(LocalDate date) {
            return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365.0);
        }

        /** Hours of daylight, centred on noon of the local clock. */
        private double dayLength(LocalDate date) {
            double x = -Math.tan(Math.toRadians(lat)) * Math.tan(declination(date));
            if (x <= -1) {
                return 24;
            }
            if (x >= 1) {
                return 0;
            }
            return 2 * Math.toDegrees(Math.acos(x)) / 15;
        }

        private double sunrise(LocalDate date) {
            return 12 - dayLength(date) / 2;
        }

        private double sunset(LocalDate date) {
            return 12 + dayLength(date) / 2;
        }

        private boolean daylight(LocalDate date, int hour) {
            double middle = hour + 0.5;
            return middle >= sunrise(date) && middle < sunset(date);
        }

        private double meanTemperature(LocalDate date) {
            double annual = 27 - 0.42 * Math.abs(lat);
            double season = Math.signum(lat) * 0.32 * Math.abs(lat)
                    * Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25);
            return annual + season + (random(date, "", "t") - 0.5) * 4;
        }

        private int pickSky(double r) {
            if (r < 0.30) {
                return CLEAR;
            } else if (r < 0.55) {
                return PARTLY;
            } else if (r < 0.73) {
                return CLOUDY;
            } else if (r < 0.87) {
                return RAIN;
            } else if (r < 0.93) {
                return WIND;
            }
            return HAZE;
        }

        /** Sky of the day part 08h-20h. */
        private int daySky(LocalDate date) {
            int sky = pickSky(random(date, "", "day-sky"));
            return sky == RAIN && meanTemperature(date) < 1 ? SNOW : sky;
        }

        /** Sky of the night part 20h-32h (20:00 of the date to 08:00 of the next day). */
        private int nightSky(LocalDate date) {
            int sky = pickSky(random(date, "", "night-sky"));
            return sky == RAIN && meanTemperature(date) - amplitude(date) < 1 ? SNOW : sky;
        }

        private int sky(LocalDate date, int hour) {
            if (hour >= 8 && hour < 20) {
                return daySky(date);
            }
            return hour >= 20 ? nightSky(date) : nightSky(date.minusDays(1));
        }

        private double amplitude(LocalDate date) {
            int sky = daySky(date);
            double factor = sky == CLEAR || sky == WIND ? 1 : sky == PARTLY || sky == HAZE ? 0.8 : 0.5;
            return (4 + 2 * random(date, "", "amp")) * factor;
        }

        private double temperature(LocalDate date, double hour) {
            return meanTemperature(date) + amplitude(date) * Math.sin(2 * Math.PI * (hour - 8) / 24);
        }

        private String skyCode(int sky, boolean day) {
            switch (sky) {
                case CLEAR:
                    return day ? "CLEAR_DAY" : "CLEAR_NIGHT";
                case PARTLY:
                    return day ? "PARTLY_CLOUDY_DAY" : "PARTLY_CLOUDY_NIGHT";
                case CLOUDY:
                    return "CLOUDY";
                case RAIN:
                    return "RAIN";
                case SNOW:
                    return "SNOW";
                case WIND:
                    return "WIND";
                default:
                    return "HAZE";
            }
        }

        /** All values of one hour of a date. */
        private final class Hour {
            final String skycon;
            final double temperature;
            final double humidity;
            final double pres;
            final int aqi;
            final int ultraviolet;
            final double windSpeed;
            final double windDirection;

            Hour(LocalDate date, int hour, double exactHour) {
                int sky = sky(date, hour);
                skycon = skyCode(sky, daylight(date, hour));
                temperature = round(temperature(date, exactHour), 1);
                double r = random(date, hour, "h");
                double dailyWave = Math.sin(2 * Math.PI * (exactHour - 8) / 24);
                double[] humidityBase = {0.35, 0.5, 0.62, 0.9, 0.85, 0.3, 0.72};
                humidity = round(clamp(humidityBase[sky] + (r - 0.5) * 0.1 - 0.08 * dailyWave, 0.05, 1), 2);
                double presDay = 101325 + (random(date, "", "p") - 0.5) * 2000
                        - (sky == RAIN || sky == SNOW ? 600 : 0);
                pres = round(presDay + 80 * Math.sin(2 * Math.PI * exactHour / 12), 2);
                double aqiDay = sky == HAZE ? 150 + 110 * random(date, "", "a") : 25 + 90 * random(date, "", "a");
                if (sky == RAIN || sky == SNOW) {
                    aqiDay *= 0.6;
                } else if (sky == WIND) {
                    aqiDay *= 0.5;
                }
                aqi = (int) Math.round(aqiDay * (0.9 + 0.2 * random(date, hour, "a")));
                // ultraviolet follows the sunshine: the sun's height, less what the clouds hold back
                double[] cloudBase = {0.0, 0.3, 0.8, 0.9, 0.9, 0.2, 0.4};
                double[] cloudSpread = {0.1, 0.3, 0.2, 0.1, 0.1, 0.3, 0.3};
                double cloudrate = round(cloudBase[sky] + cloudSpread[sky] * random(date, hour, "c"), 2);
                double rise = sunrise(date);
                double set = sunset(date);
                double middle = exactHour == hour ? hour + 0.5 : exactHour;
                double dswrf = 0;
                if (middle > rise && middle < set) {
                    double noonHeight = Math.max(0.05, Math.cos(Math.toRadians(lat) - declination(date)));
                    dswrf = round(900 * noonHeight * Math.sin(Math.PI * (middle - rise) / (set - rise))
                            * (1 - 0.75 * cloudrate), 1);
                }
                ultraviolet = (int) Math.min(10, Math.round(dswrf / 80));
                double speedDay = sky == WIND ? 28 + 20 * random(date, "", "w") : 4 + 14 * random(date, "", "w");
                windSpeed = round(speedDay * (0.8 + 0.4 * random(date, hour, "w")), 2);
                double directionDay = 360 * random(date, "", "d");
                windDirection = round(((directionDay + 20 * Math.sin(2 * Math.PI * exactHour / 24)) % 360 + 360) % 360, 2);
            }
        }

        private Hour hour(LocalDate date, int hour) {
            return new Hour(date, hour, hour);
        }

        private JsonObject indexDesc(int index, String desc) {
            JsonObject o = new JsonObject();
            o.addProperty("index", index);
            o.addProperty("desc", desc);
            return o;
        }

        private String ultravioletDesc(int index) {
            if (index <= 1) {
                return zh ? "最弱" : "Lowest";
            } else if (index <= 3) {
                return zh ? "弱" : "Low";
            } else if (index <= 5) {
                return zh ? "中等" : "Moderate";
            } else if (index <= 7) {
                return zh ? "强" : "High";
            }
            return zh ? "很强" : "Very high";
        }

        private JsonObject comfort(double temperature) {
            int[] limits = {32, 27, 23, 18, 12, 5, -5};
            String[] zhDesc = {"炎热", "热", "温暖", "舒适", "凉爽", "冷", "寒冷", "极冷"};
            String[] enDesc = {"Very hot", "Hot", "Warm", "Comfortable", "Cool", "Cold", "Very cold", "Freezing"};
            int i = 0;
            while (i < limits.length && temperature < limits[i]) {
                i++;
            }
            return indexDesc(i + 1, zh ? zhDesc[i] : enDesc[i]);
        }

        private JsonObject dressing(double temperature) {
            int[] limits = {30, 24, 18, 12, 5, -5};
            String[] zhDesc = {"短袖短裤", "短袖", "长袖衬衫", "薄外套", "厚外套", "棉衣", "羽绒服"};
            String[] enDesc = {"Summer clothes", "Short sleeves", "Long sleeves", "Light jacket", "Warm jacket",
                    "Padded coat", "Down coat"};
            int i = 0;
            while (i < limits.length && temperature < limits[i]) {
                i++;
            }
            return indexDesc(i + 1, zh ? zhDesc[i] : enDesc[i]);
        }

        private JsonObject coldRisk(double min, double max) {
            double range = max - min;
            int i;
            if (min >= 18 && range < 10) {
                i = 0;
            } else if (min >= 8 && range < 12) {
                i = 1;
            } else if (min >= -2) {
                i = 2;
            } else {
                i = 3;
            }
            String[] zhDesc = {"少发", "较易发", "易发", "极易发"};
            String[] enDesc = {"Low", "Moderate", "High", "Very high"};
            return indexDesc(i + 1, zh ? zhDesc[i] : enDesc[i]);
        }

        private JsonObject carWashing(LocalDate date) {
            int today = daySky(date);
            int tomorrow = daySky(date.plusDays(1));
            int i;
            if (today == RAIN || today == SNOW) {
                i = 3;
            } else if (tomorrow == RAIN || tomorrow == SNOW) {
                i = 2;
            } else if (today == WIND || today == HAZE) {
                i = 1;
            } else {
                i = 0;
            }
            String[] zhDesc = {"适宜", "较适宜", "较不适宜", "不适宜"};
            String[] enDesc = {"Suitable", "Fairly suitable", "Not very suitable", "Unsuitable"};
            return indexDesc(i + 1, zh ? zhDesc[i] : enDesc[i]);
        }

        JsonObject realtime(LocalDateTime now) {
            LocalDate date = now.toLocalDate();
            double exactHour = now.getHour() + now.getMinute() / 60.0;
            Hour h = new Hour(date, now.getHour(), exactHour);
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            o.addProperty("skycon", h.skycon);
            o.addProperty("temperature", h.temperature);
            o.addProperty("humidity", h.humidity);
            o.addProperty("pres", h.pres);
            o.addProperty("aqi", h.aqi);
            o.add("ultraviolet", indexDesc(h.ultraviolet, ultravioletDesc(h.ultraviolet)));
            o.add("comfort", comfort(h.temperature));
            JsonObject wind = new JsonObject();
            wind.addProperty("speed", h.windSpeed);
            wind.addProperty("direction", h.windDirection);
            o.add("wind", wind);
            return o;
        }

        JsonObject daily(LocalDate today) {
            String[] numeric = {"temperature", "pres", "aqi"};
            Map<String, JsonArray> series = new LinkedHashMap<>();
            for (String name : numeric) {
                series.put(name, new JsonArray());
            }
            String[] other = {"wind", "skycon", "ultraviolet", "comfort", "dressing", "coldRisk", "carWashing"};
            for (String name : other) {
                series.put(name, new JsonArray());
            }
            for (int d = 0; d < 5; d++) {
                LocalDate date = today.plusDays(d);
                String day = date.format(DATE);
                Hour[] hours = new Hour[24];
                for (int i = 0; i < 24; i++) {
                    hours[i] = hour(date, i);
                }
                double[][] values = new double[numeric.length][24];
                int uv = 0;
                for (int i = 0; i < 24; i++) {
                    Hour h = hours[i];
                    double[] v = {h.temperature, h.pres, h.aqi};
                    for (int n = 0; n < numeric.length; n++) {
                        values[n][i] = v[n];
                    }
                    uv = Math.max(uv, h.ultraviolet);
                }
                double temperatureMax = 0;
                double temperatureMin = 0;
                double temperatureAvg = 0;
                for (int n = 0; n < numeric.length; n++) {
                    double max = Double.NEGATIVE_INFINITY;
                    double min = Double.POSITIVE_INFINITY;
                    double sum = 0;
                    for (double v : values[n]) {
                        max = Math.max(max, v);
                        min = Math.min(min, v);
                        sum += v;
                    }
                    double avg = sum / 24;
                    JsonObject o = new JsonObject();
                    o.addProperty("date", day);
                    if (numeric[n].equals("aqi")) {
                        o.addProperty("max", (int) max);
                        o.addProperty("avg", (int) Math.round(avg));
                        o.addProperty("min", (int) min);
                    } else {
                        o.addProperty("max", round(max, 2));
                        o.addProperty("avg", round(avg, 2));
                        o.addProperty("min", round(min, 2));
                    }
                    series.get(numeric[n]).add(o);
                    if (numeric[n].equals("temperature")) {
                        temperatureMax = max;
                        temperatureMin = min;
                        temperatureAvg = avg;
                    }
                }
                Hour windMax = hours[0];
                Hour windMin = hours[0];
                double speedSum = 0;
                double east = 0;
                double north = 0;
                for (Hour h : hours) {
                    if (h.windSpeed > windMax.windSpeed) {
                        windMax = h;
                    }
                    if (h.windSpeed < windMin.windSpeed) {
                        windMin = h;
                    }
                    speedSum += h.windSpeed;
                    east += Math.sin(Math.toRadians(h.windDirection));
                    north += Math.cos(Math.toRadians(h.windDirection));
                }
                JsonObject wind = new JsonObject();
                wind.addProperty("date", day);
                wind.add("max", speedDirection(windMax.windSpeed, windMax.windDirection));
                double avgDirection = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
                wind.add("avg", speedDirection(speedSum / 24, avgDirection));
                wind.add("min", speedDirection(windMin.windSpeed, windMin.windDirection));
                series.get("wind").add(wind);
                series.get("skycon").add(dateValue(day, skyCode(daySky(date), true)));
                series.get("ultraviolet").add(withDatetime(indexDesc(uv, ultravioletDesc(uv)), day));
                series.get("comfort").add(withDatetime(comfort(temperatureAvg), day));
                series.get("dressing").add(withDatetime(dressing(temperatureAvg), day));
                series.get("coldRisk").add(withDatetime(coldRisk(temperatureMin, temperatureMax), day));
                series.get("carWashing").add(withDatetime(carWashing(date), day));
            }
            JsonObject daily = new JsonObject();
            daily.addProperty("status", "ok");
            for (Map.Entry<String, JsonArray> entry : series.entrySet()) {
                daily.add(entry.getKey(), entry.getValue());
            }
            return daily;
        }

        JsonObject hourly(LocalDateTime now) {
            LocalDateTime start = now.withMinute(0).withSecond(0).withNano(0);
            String[] numeric = {"temperature", "aqi"};
            Map<String, JsonArray> series = new LinkedHashMap<>();
            series.put("skycon", new JsonArray());
            for (String name : numeric) {
                series.put(name, new JsonArray());
            }
            series.put("wind", new JsonArray());
            for (int i = 0; i < 48; i++) {
                LocalDateTime time = start.plusHours(i);
                String datetime = time.format(HOUR);
                Hour h = hour(time.toLocalDate(), time.getHour());
                JsonObject sky = new JsonObject();
                sky.addProperty("datetime", datetime);
                sky.addProperty("value", h.skycon);
                series.get("skycon").add(sky);
                Number[] values = {h.temperature, h.aqi};
                for (int n = 0; n < numeric.length; n++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("datetime", datetime);
                    o.addProperty("value", values[n]);
                    series.get(numeric[n]).add(o);
                }
                JsonObject wind = new JsonObject();
                wind.addProperty("datetime", datetime);
                wind.addProperty("direction", h.windDirection);
                wind.addProperty("speed", h.windSpeed);
                series.get("wind").add(wind);
            }
            JsonObject hourly = new JsonObject();
            hourly.addProperty("status", "ok");
            for (Map.Entry<String, JsonArray> entry : series.entrySet()) {
                hourly.add(entry.getKey(), entry.getValue());
            }
            return hourly;
        }

        private JsonObject speedDirection(double speed, double direction) {
            JsonObject o = new JsonObject();
            o.addProperty("speed", round(speed, 2));
            o.addProperty("direction", round(direction, 2));
            return o;
        }

        private JsonObject dateValue(String date, String value) {
            JsonObject o = new JsonObject();
            o.addProperty("date", date);
            o.addProperty("value", value);
            return o;
        }

        private JsonObject withDatetime(JsonObject indexDesc, String date) {
            JsonObject o = new JsonObject();
            o.addProperty("datetime", date);
            o.add("index", indexDesc.get("index"));
            o.add("desc", indexDesc.get("desc"));
            return o;
        }
    }
}
