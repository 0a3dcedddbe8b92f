// A plain stand-in for the Microsoft Translator service, which is gone: it signs any client in
// (HTTPS, port 443, POST /v2/OAuth2-13) and answers the Ajax calls the keyboard makes (HTTP,
// port 80, /V2/Ajax.svc/Translate, Detect, GetLanguageNames) on this machine only. It does no real
// translation: Translate answers the text marked with the target code, e.g. "[fr] good morning".
// Run: java stubs/TranslatorStandIn.java <PKCS12 key store for the token host> <its password>.
// It ends when the process that started it ends.
import com.sun.net.httpserver.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TranslatorStandIn {
    static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    static final Map<String, List<String>> commonWords = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        commonWords.put("en", List.of("the", "and", "is", "you", "good", "morning", "hello", "world"));
        commonWords.put("fr", List.of("le", "les", "et", "est", "vous", "bonjour", "monde", "merci"));
        commonWords.put("de", List.of("der", "die", "das", "und", "ist", "guten", "hallo", "welt"));
        commonWords.put("es", List.of("el", "los", "y", "es", "hola", "mundo", "buenos", "gracias"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyStore keys = KeyStore.getInstance(new File(args[0]), args[1].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer signIn = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        signIn.setHttpsConfigurator(new HttpsConfigurator(ssl));
        signIn.createContext("/v2/OAuth2-13", ex -> {
            String token = UUID.randomUUID().toString();
            // Tokens are only ever added, never removed, so a token stays valid until this process
            // ends, unlike the real service, where a token stops working after the expires_in
            // time.
            tokens.add(token);
            reply(ex, 200, "{\"access_token\": " + json(token) + ", \"expires_in\": \"600\"}");
        });
        HttpServer api = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        api.createContext("/V2/Ajax.svc/", TranslatorStandIn::answer);
        signIn.start();
        api.start();
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }

    static void answer(HttpExchange ex) throws java.io.IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(ex, 401, json("ArgumentException: Invalid authorization header"));
            return;
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String text = q.getOrDefault("text", "");
        switch (ex.getRequestURI().getPath().substring("/V2/Ajax.svc/".length())) {
            case "Translate":
                String to = q.getOrDefault("to", "");
                reply(ex, 200, json(text.isEmpty() || to.isEmpty()
                        ? "ArgumentOutOfRangeException: 'to' must be a valid language and 'text' must not be empty"
                        : "[" + to + "] " + text));
                break;
            case "Detect":
                // Detection here knows only the four languages in commonWords and works by
                // counting common words, while the real service detects many more languages.
                List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+"));
                String best = "";
                long bestCount = 0;
                for (Map.Entry<String, List<String>> lang : commonWords.entrySet()) {
                    long count = words.stream().filter(lang.getValue()::contains).count();
                    if (count > bestCount) {
                        best = lang.getKey();
                        bestCount = count;
                    }
                }
                reply(ex, 200, json(best));
                break;
            case "GetLanguageNames":
                Locale locale = Locale.forLanguageTag(q.getOrDefault("locale", "en"));
                StringJoiner names = new StringJoiner(",", "[", "]");
                for (String code : q.getOrDefault("languageCodes", "[]").replaceAll("[\\[\\]\"]", "").split(",")) {
                    names.add(json(Locale.forLanguageTag(code).getDisplayName(locale)));
                }
                reply(ex, 200, names.toString());
                break;
            default:
                reply(ex, 404, json("ArgumentException: unknown method"));
        }
    }

    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
