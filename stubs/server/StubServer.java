/*
 * StubServer: stand-in for the servers the Marseille app talks to and that can't be had here
 * (news feed, match feed, forums and polls, sign-in, alerts, bet link, push registration, video
 * feeds). One single-file JDK 17 program, nothing else needed:
 *
 *     java stubs/server/StubServer.java DATA_DIR KEYSTORE.p12      (as root: ports 443, 80, 7777)
 *
 * It listens on 127.0.0.1: HTTPS on 443 (the PKCS12 keystore given, password "changeit", made by
 * stubs/server/setup.sh), HTTP on 80 and 7777. The app reaches it through a hosts file and a trust
 * store given to the JVM (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore). Requests are routed
 * by Host header and path; "ready" is printed once all three ports listen, one line per request.
 *
 * Answers (dates as java's new Date(String) reads them, e.g. "Sat, 12 Dec 2026 20:45:00 GMT"):
 *   http  feeds.example /selfoss/rss/om-LANG-PAGE.xml   Atom page PAGE (20 entries) of news-LANG.xml or news.xml
 *   https match-feed.example /secure/rencontres?clubId  <rencontres><match> ref journee date clubDomicile clubExterieur
 *                                                        nbButClubDomicile nbButClubExterieur dateMatchReporte tv competition
 *         /secure/incidents?matchRef=N                  <incidents><incident> type info player playerOut minute team
 *         /secure/classement?clubId                     <clubs><club> idClub nom rang pts j g n p bm be diff
 *   https forums-server.example /secure/getCommunity?api_version&club&language[&min=N]
 *                                                        <communities><community> id user message date link: newest first, 50 from N
 *         /secure/getTweets?...[&min=N]                 <tweets><tweet> user text date: newest first, 20 from N
 *         /secure/addCommunity?message&link&device&club&language, /secure/addAbuse?messageId&device
 *   https polls-api.example /secure/getPolls?...[&min=N] <polls><poll> id user title date lastComment iLikeNum iDislikeNum
 *                                                        iDontcareNum nbComments: last commented first, 50 from N
 *         /secure/addPoll?title&device, /secure/addVote?pollId&score (1 like, -1 dislike, 0 don't care;
 *         a second vote of the same session replaces its first), /secure/addAbusePoll?pollId
 *   https sport-forums.appspot.com /secure/getPollComments?...&pollId=P[&min=N]
 *                                                        <comments><comment> id user message date link: newest first, 50 from N
 *         /secure/addPollComment?pollId&message&link&device, /secure/addAbusePollComment?pollCommentId
 *   https forum-server.example /_ah/login?continue&auth=TOKEN: 302 + Set-Cookie SACSID=<session of that token>
 *         /secure/addUser?pseudo&club&language: "no account" (no pseudo asked nor set), "pseudo already exist", "ok"
 *         /secure/addError?message: "ok"
 *   https alerts.example /secure/notification?...        <alerts><alert> id message link date
 *   http  bets.example /appli/lien-parier-android.php    bet.xml as is: <bet><link>URL</link></bet>
 *   http  push.example:7777 /gcm/register, /gcm/unregister (POST regId, language): 200 "ok"
 *   http  xml.eplayer.performgroup.com /eplayer/mrss/KEY/ID: videos/ID.xml as is (MRSS, any KEY)
 *   any host /images/NAME: images/NAME.b64 decoded (images the news and videos point at)
 *   any host /stub/state: plain text of what was kept (sessions, registrations, errors, abuse reports)
 * Posting answers one line: "not logged in" (no known SACSID cookie), "user unknown" (session without
 * pseudo), "banish" (device in banned.txt), "failed" (empty text or unknown id), else "ok".
 * Missing parameters the app always sends: 400. Unknown host or path: 404.
 *
 * Data folder (sample in stubs/data/):
 *   news.xml [news-LANG.xml]  Atom feed in the app's wire form (published "2026-12-12T18:30:00Z+0000"), newest first
 *   matches.xml incidents.xml ranking.xml tweets.xml community.xml polls.xml comments.xml alerts.xml
 *             one record per child of the root, one child element per field; date, lastComment and
 *             dateMatchReporte written ISO (2026-12-12T19:45:00Z) and served as above; an empty field is
 *             served as an empty element, an absent one is left out; ids are numbers; incidents carry
 *             matchRef, comments pollId; polls' nbComments and lastComment are worked out from the comments
 *   bet.xml, videos/ID.xml   served as they are
 *   images/NAME.b64          base64 of the image served at /images/NAME
 *   banned.txt               device ids refused on posting, one a line (# starts a comment)
 * What the app posts is kept in memory only: each start begins again from the data folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final int NEWS_PAGE = 20, FORUM_PAGE = 50, TWEET_PAGE = 20;
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final Set<String> DATE_FIELDS = Set.of("date", "lastComment", "dateMatchReporte");

    static final String[] MATCH = {"ref", "journee", "date", "clubDomicile", "clubExterieur", "nbButClubDomicile",
            "nbButClubExterieur", "dateMatchReporte", "tv", "competition"};
    static final String[] INCIDENT = {"type", "info", "player", "playerOut", "minute", "team"};
    static final String[] CLUB = {"idClub", "nom", "rang", "pts", "j", "g", "n", "p", "bm", "be", "diff"};
    static final String[] COMMUNITY = {"id", "user", "message", "date", "link"};
    static final String[] TWEET = {"user", "text", "date"};
    static final String[] POLL = {"id", "user", "title", "date", "lastComment", "iLikeNum", "iDislikeNum",
            "iDontcareNum", "nbComments"};
    static final String[] COMMENT = {"id", "user", "message", "date", "link"};
    static final String[] ALERT = {"id", "message", "link", "date"};

    static Path data;
    /* records from the data folder, to which what the app posts is added */
    static List<Map<String, String>> matches, incidents, ranking, tweets, community, polls, comments, alerts;
    static List<String> banned;
    static List<String> dataPseudos;
    static long lastId;

    /* sign-in: one session per auth token, and the session's pseudo ("" until addUser sets one) */
    static final Map<String, String> sessionOfToken = new HashMap<>();
    static final Map<String, String> pseudoOfSession = new LinkedHashMap<>();
    static final Map<String, Integer> votes = new HashMap<>();                 // "session pollId" -> score
    static final Map<String, String> registrations = new LinkedHashMap<>();    // regId -> language
    static final List<String> received = new ArrayList<>();                    // error and abuse reports

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    /** A request lacking what the app always sends: answered 400. */
    static class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StubServer.java DATA_DIR KEYSTORE.p12");
            System.exit(2);
        }
        data = Path.of(args[0]);
        matches = load("matches.xml");
        incidents = load("incidents.xml");
        ranking = load("ranking.xml");
        tweets = load("tweets.xml");
        community = load("community.xml");
        polls = load("polls.xml");
        comments = load("comments.xml");
        alerts = load("alerts.xml");
        Path bannedFile = data.resolve("banned.txt");
        banned = !Files.exists(bannedFile) ? List.of() : Files.readAllLines(bannedFile).stream()
                .map(String::trim).filter(s -> !s.isEmpty() && !s.startsWith("#")).collect(Collectors.toList());
        dataPseudos = new ArrayList<>();
        for (List<Map<String, String>> list : List.of(community, polls, comments)) {
            for (Map<String, String> r : list) {
                dataPseudos.add(r.getOrDefault("user", ""));
                lastId = Math.max(lastId, Long.parseLong(r.get("id")));
            }
        }

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(args[1]))));
        start(https);
        start(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        start(HttpServer.create(new InetSocketAddress("127.0.0.1", 7777), 0));
        System.out.println("StubServer ready: https 443, http 80 and 7777, data " + data.toAbsolutePath());
    }

    static void start(HttpServer server) {
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static SSLContext sslContext(Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- request handling

    static void handle(HttpExchange ex) {
        String host = "", path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = path.replaceAll("/{2,}", "/");  // (the app's "//_ah/login" already arrives as "/_ah/login")
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) q.putAll(form(new String(body, UTF_8)));
            synchronized (StubServer.class) {
                reply = route(ex.getRequestMethod(), host, path, q, session(ex.getRequestHeaders().getFirst("Cookie")));
            }
        } catch (BadRequest e) {
            reply = text(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + reply.status());
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            reply.headers().forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        } catch (Exception e) {
            System.out.println("  reply not sent: " + e);
        } finally {
            ex.close();
        }
    }

    static Reply route(String method, String host, String path, Map<String, String> q, String session) throws Exception {
        if (path.startsWith("/images/")) return image(path.substring("/images/".length()));
        if (path.equals("/stub/state")) return state();
        if (host.equals("feeds.example") && path.startsWith("/selfoss/rss/"))
            return news(path.substring("/selfoss/rss/".length()));
        if (host.equals("xml.eplayer.performgroup.com") && path.startsWith("/eplayer/mrss/"))
            return videoFeed(path.substring("/eplayer/mrss/".length()));

        return switch (host + path) {
            // match feed
            case "match-feed.example/secure/rencontres" -> {
                need(q, "clubId");
                yield xml("rencontres", "match", matches, MATCH);
            }
            case "match-feed.example/secure/incidents" -> {
                String ref = need(q, "matchRef");
                yield xml("incidents", "incident", where(incidents, "matchRef", ref), INCIDENT);
            }
            case "match-feed.example/secure/classement" -> {
                need(q, "clubId");
                yield xml("clubs", "club", ranking, CLUB);
            }

            // forum and tweets
            case "forums-server.example/secure/getCommunity" -> {
                need(q, "club", "language");
                yield xml("communities", "community", page(newest(community, "date"), q, FORUM_PAGE), COMMUNITY);
            }
            case "forums-server.example/secure/getTweets" -> {
                need(q, "club", "language");
                yield xml("tweets", "tweet", page(newest(tweets, "date"), q, TWEET_PAGE), TWEET);
            }
            case "forums-server.example/secure/addCommunity" -> {
                String refused = refused(session, q);
                if (refused != null) yield line(refused);
                String message = q.getOrDefault("message", "");
                if (message.isBlank()) yield line("failed");
                community.add(record("id", newId(), "user", pseudoOfSession.get(session), "message", message,
                        "date", now(), "link", q.getOrDefault("link", "").trim()));
                yield line("ok");
            }
            case "forums-server.example/secure/addAbuse" ->
                    abuse(session, q, "community message", community, q.getOrDefault("messageId", ""));

            // polls
            case "polls-api.example/secure/getPolls" -> {
                need(q, "club", "language");
                yield xml("polls", "poll", page(pollsView(), q, FORUM_PAGE), POLL);
            }
            case "polls-api.example/secure/addPoll" -> {
                String refused = refused(session, q);
                if (refused != null) yield line(refused);
                String title = q.getOrDefault("title", "");
                if (title.isBlank()) yield line("failed");
                polls.add(record("id", newId(), "user", pseudoOfSession.get(session), "title", title, "date", now(),
                        "iLikeNum", "0", "iDislikeNum", "0", "iDontcareNum", "0"));
                yield line("ok");
            }
            case "polls-api.example/secure/addVote" -> {
                String refused = refused(session, q);
                if (refused != null) yield line(refused);
                Map<String, String> poll = byId(polls, q.getOrDefault("pollId", ""));
                String field = Map.of("1", "iLikeNum", "-1", "iDislikeNum", "0", "iDontcareNum")
                        .get(q.getOrDefault("score", ""));
                if (poll == null || field == null) yield line("failed");
                int score = Integer.parseInt(q.get("score"));
                Integer before = votes.put(session + " " + poll.get("id"), score);
                if (before != null) count(poll, before, -1);
                count(poll, score, +1);
                yield line("ok");
            }
            case "polls-api.example/secure/addAbusePoll" ->
                    abuse(session, q, "poll", polls, q.getOrDefault("pollId", ""));

            // poll comments
            case "sport-forums.appspot.com/secure/getPollComments" -> {
                need(q, "club", "language");
                String pollId = need(q, "pollId");
                yield xml("comments", "comment", page(newest(where(comments, "pollId", pollId), "date"), q, FORUM_PAGE), COMMENT);
            }
            case "sport-forums.appspot.com/secure/addPollComment" -> {
                String refused = refused(session, q);
                if (refused != null) yield line(refused);
                Map<String, String> poll = byId(polls, q.getOrDefault("pollId", ""));
                String message = q.getOrDefault("message", "");
                if (poll == null || message.isBlank()) yield line("failed");
                comments.add(record("id", newId(), "pollId", poll.get("id"), "user", pseudoOfSession.get(session),
                        "message", message, "date", now(), "link", q.getOrDefault("link", "").trim()));
                yield line("ok");
            }
            case "sport-forums.appspot.com/secure/addAbusePollComment" ->
                    abuse(session, q, "poll comment", comments, q.getOrDefault("pollCommentId", ""));

            // sign-in, pseudo, error reports
            case "forum-server.example/_ah/login" -> {
                String token = q.getOrDefault("auth", "");
                if (token.isEmpty()) yield text(403, "no auth token");
                String id = sessionOfToken.computeIfAbsent(token, t -> UUID.randomUUID().toString().replace("-", ""));
                pseudoOfSession.putIfAbsent(id, "");
                yield new Reply(302, "text/plain; charset=utf-8", new byte[0],
                        Map.of("Location", q.getOrDefault("continue", "/"), "Set-Cookie", "SACSID=" + id + "; Path=/"));
            }
            case "forum-server.example/secure/addUser" -> {
                if (session == null) yield line("not logged in");
                String pseudo = q.getOrDefault("pseudo", "").trim(), mine = pseudoOfSession.get(session);
                if (pseudo.isEmpty()) yield line(mine.isEmpty() ? "no account" : "ok");
                if (pseudo.equalsIgnoreCase(mine)) yield line("ok");
                if (taken(pseudo)) yield line("pseudo already exist");
                pseudoOfSession.put(session, pseudo);
                yield line("ok");
            }
            case "forum-server.example/secure/addError" -> {
                received.add("error: " + q.getOrDefault("message", ""));
                yield line("ok");
            }

            // alerts, bet link, push registrations
            case "alerts.example/secure/notification" -> xml("alerts", "alert", alerts, ALERT);
            case "bets.example/appli/lien-parier-android.php" ->
                    new Reply(200, "text/xml; charset=utf-8", Files.readAllBytes(data.resolve("bet.xml")), Map.of());
            case "push.example/gcm/register", "push.example/gcm/unregister" -> {
                if (!method.equals("POST")) yield text(405, "POST only");
                String regId = need(q, "regId");
                if (path.endsWith("/register")) registrations.put(regId, q.getOrDefault("language", ""));
                else registrations.remove(regId);
                yield line("ok");
            }
            default -> text(404, "no such page on the stand-in: " + host + path);
        };
    }

    // ---------------------------------------------------------------- posting rules

    /** Why a post is refused (the one-line answer), or null when it may go on. */
    static String refused(String session, Map<String, String> q) {
        if (session == null) return "not logged in";
        if (pseudoOfSession.get(session).isEmpty()) return "user unknown";
        if (banned.contains(q.getOrDefault("device", "").trim())) return "banish";
        return null;
    }

    static Reply abuse(String session, Map<String, String> q, String what, List<Map<String, String>> list, String id) {
        String refused = refused(session, q);
        if (refused != null) return line(refused);
        if (byId(list, id) == null) return line("failed");
        received.add("abuse: " + what + " " + id + " reported by " + pseudoOfSession.get(session));
        return line("ok");
    }

    static boolean taken(String pseudo) {
        return dataPseudos.stream().anyMatch(pseudo::equalsIgnoreCase)
                || pseudoOfSession.values().stream().anyMatch(pseudo::equalsIgnoreCase);
    }

    /** Adds d to the poll's count for that score (1 like, -1 dislike, 0 don't care). */
    static void count(Map<String, String> poll, int score, int d) {
        String field = score == 1 ? "iLikeNum" : score == -1 ? "iDislikeNum" : "iDontcareNum";
        poll.put(field, String.valueOf(Integer.parseInt(poll.getOrDefault(field, "0")) + d));
    }

    /** Polls with nbComments and lastComment (the poll's date when none) from the comments, last commented first. */
    static List<Map<String, String>> pollsView() {
        List<Map<String, String>> view = new ArrayList<>();
        for (Map<String, String> poll : polls) {
            Map<String, String> v = new LinkedHashMap<>(poll);
            List<Map<String, String>> its = where(comments, "pollId", poll.get("id"));
            v.put("nbComments", String.valueOf(its.size()));
            v.put("lastComment", its.isEmpty() ? poll.get("date") : newest(its, "date").get(0).get("date"));
            view.add(v);
        }
        return newest(view, "lastComment");
    }

    static String newId() {
        return String.valueOf(++lastId);
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    // ---------------------------------------------------------------- feeds served from files

    /** Page PAGE of the news: the entries of that page kept, the others taken out of the feed. */
    static Reply news(String file) throws Exception {
        Matcher m = Pattern.compile("om-([a-z]+)-(\\d{1,6})\\.xml").matcher(file);
        if (!m.matches() || Integer.parseInt(m.group(2)) < 1) return text(404, "no such news page: " + file);
        int first = (Integer.parseInt(m.group(2)) - 1) * NEWS_PAGE;
        Path feed = data.resolve("news-" + m.group(1) + ".xml");
        Document doc = parse(Files.exists(feed) ? feed : data.resolve("news.xml"));
        NodeList entries = doc.getElementsByTagName("entry");
        List<Node> others = new ArrayList<>();
        for (int i = 0; i < entries.getLength(); i++) {
            if (i < first || i >= first + NEWS_PAGE) others.add(entries.item(i));
        }
        others.forEach(e -> e.getParentNode().removeChild(e));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return new Reply(200, "application/atom+xml; charset=utf-8", out.toByteArray(), Map.of());
    }

    static Reply videoFeed(String keyAndId) throws Exception {
        Matcher m = Pattern.compile("[^/]+/([A-Za-z0-9-]+)").matcher(keyAndId);
        Path feed = m.matches() ? data.resolve("videos").resolve(m.group(1) + ".xml") : null;
        if (feed == null || !Files.exists(feed)) return text(404, "no such video feed: " + keyAndId);
        return new Reply(200, "application/rss+xml; charset=utf-8", Files.readAllBytes(feed), Map.of());
    }

    static Reply image(String name) throws Exception {
        Path file = data.resolve("images").resolve(name + ".b64");
        if (!name.matches("[A-Za-z0-9_-]+\\.(png|jpg|gif)") || !Files.exists(file)) return text(404, "no such image: " + name);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return new Reply(200, type, Base64.getMimeDecoder().decode(Files.readAllBytes(file)), Map.of());
    }

    static Reply state() {
        StringBuilder sb = new StringBuilder();
        pseudoOfSession.forEach((s, p) -> sb.append("session ").append(s).append(" pseudo ").append(p).append('\n'));
        registrations.forEach((r, l) -> sb.append("registration ").append(r).append(" language ").append(l).append('\n'));
        received.forEach(r -> sb.append(r).append('\n'));
        return text(200, sb.toString().strip());
    }

    // ---------------------------------------------------------------- records and XML

    /** Records of a data file: each child of the root is one, its child elements its fields. */
    static List<Map<String, String>> load(String name) throws Exception {
        List<Map<String, String>> records = new ArrayList<>();
        Path file = data.resolve(name);
        if (!Files.exists(file)) {
            System.err.println("StubServer: no " + file + ", serving none");
            return records;
        }
        for (Node n = parse(file).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Map<String, String> r = new LinkedHashMap<>();
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (!(f instanceof Element)) continue;
                String value = f.getTextContent().trim();
                if (DATE_FIELDS.contains(f.getNodeName()) && !value.isEmpty()) Instant.parse(value); // fail at start
                r.put(f.getNodeName(), value);
            }
            records.add(r);
        }
        return records;
    }

    static Document parse(Path file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    static Map<String, String> record(String... keysAndValues) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) r.put(keysAndValues[i], keysAndValues[i + 1]);
        return r;
    }

    static Map<String, String> byId(List<Map<String, String>> list, String id) {
        return list.stream().filter(r -> r.get("id").equals(id)).findFirst().orElse(null);
    }

    static List<Map<String, String>> where(List<Map<String, String>> list, String field, String value) {
        return list.stream().filter(r -> value.equals(r.get(field))).collect(Collectors.toList());
    }

    static List<Map<String, String>> newest(List<Map<String, String>> list, String field) {
        List<Map<String, String>> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((Map<String, String> r) -> Instant.parse(r.get(field))).reversed());
        return sorted;
    }

    /** size records from offset min (0 when absent). */
    static List<Map<String, String>> page(List<Map<String, String>> list, Map<String, String> q, int size) {
        int min;
        try {
            min = Math.max(0, Integer.parseInt(q.getOrDefault("min", "0")));
        } catch (NumberFormatException e) {
            throw new BadRequest("min is not a number: " + q.get("min"));
        }
        return list.subList(Math.min(min, list.size()), Math.min(min + size, list.size()));
    }

    /** The records as <root><tag><field>value</field>...</tag>...</root>, fields in the order given. */
    static Reply xml(String root, String tag, List<Map<String, String>> records, String... fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append(">\n");
        for (Map<String, String> r : records) {
            sb.append("  <").append(tag).append('>');
            for (String f : fields) {
                if (!r.containsKey(f)) continue;
                String v = r.get(f);
                if (DATE_FIELDS.contains(f) && !v.isEmpty()) v = HTTP_DATE.format(Instant.parse(v));
                sb.append('<').append(f).append('>').append(escape(v)).append("</").append(f).append('>');
            }
            sb.append("</").append(tag).append(">\n");
        }
        sb.append("</").append(root).append(">\n");
        return new Reply(200, "text/xml; charset=utf-8", sb.toString().getBytes(UTF_8), Map.of());
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> {
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c); // others can't be in XML
                }
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP helpers

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(UTF_8), Map.of());
    }

    static Reply line(String s) {
        return text(200, s);
    }

    /** The session named by the SACSID cookie, or null when there is none or it is unknown. */
    static String session(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String c = part.trim();
            if (c.startsWith("SACSID=") && pseudoOfSession.containsKey(c.substring(7))) return c.substring(7);
        }
        return null;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                q.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            } catch (IllegalArgumentException e) {
                throw new BadRequest("bad encoding: " + pair);
            }
        }
        return q;
    }

    /** The value of the last name given; 400 when one of them is missing. */
    static String need(Map<String, String> q, String... names) {
        for (String name : names) {
            if (!q.containsKey(name)) throw new BadRequest("missing parameter " + name);
        }
        return q.get(names[names.length - 1]);
    }
}
