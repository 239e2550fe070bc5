// Stand-in for the Dropbox API servers (api.dropboxapi.com / content.dropboxapi.com), used only by
// tests and the start command. It speaks the part of HTTP API v2 that dropbox-core-sdk 3.1.5 uses for
// iMoodJournal backups, over TLS on 127.0.0.1:443, and keeps the "Dropbox" files in a real folder.
package dropboxstub;

import com.fasterxml.jackson.core.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

/**
 * Answers HTTPS requests by route from a folder on disk, keeping upload times and open upload
 * sessions in memory and spooling each request body into a work folder that start creates and stop
 * deletes. Unlike Dropbox, it checks only that a bearer token is present, not which account it
 * belongs to. Ids and revs are computed from paths and file attributes rather than kept as stored
 * entries.
 */
public class DropboxStubServer {
    private static final String KEYSTORE = "/dropboxstub/server.p12";
    private static final char[] PASSWORD = "dropboxstub".toCharArray();
    private static final JsonFactory JSON = new JsonFactory();
    private static final StandardCopyOption REPLACE = StandardCopyOption.REPLACE_EXISTING;

    private final File root;
    private final Map<String, Long> uploadTimes = new HashMap<>(); // path_lower -> server_modified
    private final Map<String, File> sessions = new HashMap<>();    // upload session id -> data so far
    private final Set<String> failing = ConcurrentHashMap.newKeySet(); // routes answered with a server error
    private File work;
    private HttpsServer server;
    private ExecutorService executor;

    /** A Dropbox API route error, answered with HTTP 409 {"error_summary": ..., "error": ...}. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final Json error;
        Fail(String summary, Json error) { super(summary); this.error = error; }
    }

    /** Files live in {@code root} (created if missing); null means a fresh temporary folder. */
    public DropboxStubServer(File root) {
        this.root = root != null ? root : new File(System.getProperty("java.io.tmpdir"), "dropboxstub-" + UUID.randomUUID());
        this.root.mkdirs();
    }

    public File root() { return root; }

    /** Makes each later call of the route (e.g. "/2/files/upload") fail as a server fault: HTTP 500. */
    public void failCalls(String route) { failing.add(route); }

    public synchronized void start() {
        try (InputStream in = DropboxStubServer.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) throw new IllegalStateException("missing class path resource " + KEYSTORE);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            work = Files.createTempDirectory("dropboxstub-work").toFile();
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "dropbox-stub");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the Dropbox stub on 127.0.0.1:443", e);
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        deleteTree(work);
        sessions.clear();
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        File body = null;
        try {
            // Read the whole request first, so that even a refused upload gets to see the answer.
            body = Files.createTempFile(work.toPath(), "body", ".part").toFile();
            Files.copy(ex.getRequestBody(), body.toPath(), REPLACE);
            boolean content = route.startsWith("/2/files/upload") || route.equals("/2/files/download");
            String argText = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("X-Dropbox-Request-Id", UUID.randomUUID().toString().replace("-", ""));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-blank bearer token is accepted, unlike Dropbox, which rejects tokens it did
            // not issue or that have been revoked.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                send(ex, 401, "application/json",
                        obj("error_summary", "invalid_access_token/", "error", tagged("invalid_access_token")));
                return;
            }
            if (failing.contains(route)) {
                send(ex, 500, "text/plain; charset=utf-8", "Dropbox stub: failing " + route);
                return;
            }
            Object parsed = argText == null || argText.trim().isEmpty() ? null : parse(argText);
            Map<String, Object> arg = parsed == null ? new HashMap<String, Object>() : map(parsed);
            synchronized (this) {
                if (!route.equals("/2/files/download")) {
                    send(ex, 200, "application/json", dispatch(route, arg, body));
                    return;
                }
                File f = resolve(str(arg, "path"));
                if (f == null || f.isDirectory()) throw fail("path", f == null ? "not_found" : "not_file");
                ex.getResponseHeaders().set("Dropbox-API-Result", meta(f).toString());
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
            }
        } catch (Fail f) {
            send(ex, 409, "application/json", obj("error_summary", f.getMessage(), "error", f.error));
        } catch (IllegalArgumentException | JsonProcessingException | ParseException e) {
            send(ex, 400, "text/plain; charset=utf-8", "Error in call to API function \"" + route + "\": " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Dropbox stub: " + e);
        } finally {
            if (body != null) body.delete();
            ex.close();
        }
    }

    /** Answers one RPC or upload route; null stands for the JSON "null" of void routes. */
    private Json dispatch(String route, Map<String, Object> arg, File body) throws Exception {
        switch (route) {
            case "/2/users/get_current_account":
                // The same fixed account comes back for every token, whereas Dropbox describes the
                // account that the token belongs to.
                return obj("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                        "name", obj("given_name", "Test", "surname", "User", "familiar_name", "Test",
                                "display_name", "Test User", "abbreviated_name", "TU"),
                        "email", "test.user@example.com", "email_verified", true, "disabled", false,
                        "country", "US", "locale", "en", "referral_link", "https://db.tt/stub",
                        "is_paired", false, "account_type", tagged("basic"),
                        "root_info", tagged("user", "root_namespace_id", "1", "home_namespace_id", "1"));
            case "/2/files/list_folder": {
                // The recursive and limit arguments are ignored and only the direct children are
                // listed, whereas Dropbox can list a whole subtree when asked.
                File dir = resolve(str(arg, "path"));
                if (dir == null || !dir.isDirectory()) throw fail("path", dir == null ? "not_found" : "not_folder");
                File[] kids = dir.listFiles();
                Arrays.sort(kids);
                StringBuilder entries = new StringBuilder("[");
                for (File k : kids) entries.append(entries.length() > 1 ? "," : "").append(meta(k));
                // All entries come in one page, with has_more false and a fixed cursor that no
                // route here accepts. Dropbox may instead split a listing into pages that are
                // continued through list_folder/continue.
                return obj("entries", new Json(entries + "]"), "cursor", "stub-cursor", "has_more", false);
            }
            case "/2/files/upload":
                return commit(body, arg, route);
            case "/2/files/upload_session/start": {
                String id = "stub-session-" + UUID.randomUUID().toString().replace("-", "");
                File data = Files.createTempFile(work.toPath(), "session", ".part").toFile();
                append(body, data);
                sessions.put(id, data);
                return obj("session_id", id);
            }
            case "/2/files/upload_session/append_v2": {
                // The close flag of the cursor is ignored, so a session can still be appended to
                // after it is closed. Dropbox refuses appends to a closed session.
                append(body, session(map(arg.get("cursor")), false));
                return null;
            }
            case "/2/files/upload_session/finish": {
                Map<String, Object> cursor = map(arg.get("cursor"));
                File data = session(cursor, true);
                sessions.remove(str(cursor, "session_id"));
                try {
                    append(body, data);
                    return commit(data, map(arg.get("commit")), route);
                } finally {
                    data.delete();
                }
            }
            case "/2/files/delete_v2": {
                File f = resolve(str(arg, "path"));
                if (f == null || f.equals(root)) throw fail("path_lookup", f == null ? "not_found" : "malformed_path");
                Json meta = meta(f);
                uploadTimes.remove(lower(f));
                deleteTree(f);
                return obj("metadata", meta);
            }
            case "/2/files/move_v2": {
                File from = resolve(str(arg, "from_path"));
                String to = str(arg, "to_path");
                if (from == null || from.equals(root)) throw fail("from_lookup", "not_found");
                if (to.toLowerCase(Locale.ROOT).startsWith(lower(from) + "/")) throw fail("cant_move_folder_into_itself");
                File dest = from.equals(resolve(to)) // a change of case only: same entry, new name
                        ? new File(from.getParentFile(), to.substring(to.lastIndexOf('/') + 1))
                        : target(to, route, false);
                Long uploaded = uploadTimes.remove(lower(from));
                Files.move(from.toPath(), dest.toPath(), REPLACE);
                if (uploaded != null) uploadTimes.put(lower(dest), uploaded);
                return obj("metadata", meta(dest));
            }
            default:
                throw new IllegalArgumentException("unknown API function");
        }
    }

    /** Stores {@code data} as commit_info says (path, mode, client_modified); returns its FileMetadata. */
    private Json commit(File data, Map<String, Object> info, String route) throws Exception {
        // Mode update is handled like overwrite and the rev it carries is never compared. Dropbox
        // replaces the file under that mode only when the rev is the current one.
        boolean overwrite = info.get("mode") != null && !"add".equals(tag(info.get("mode")));
        File dest = target(str(info, "path"), route, overwrite);
        Files.move(data.toPath(), dest.toPath(), REPLACE);
        long now = System.currentTimeMillis();
        dest.setLastModified(info.get("client_modified") != null ? dates().parse(str(info, "client_modified")).getTime() : now);
        uploadTimes.put(lower(dest), now);
        return meta(dest);
    }

    /** Where a new entry for {@code path} goes: missing parents are created, conflicts fail with a WriteError. */
    private File target(String path, String route, boolean overwrite) throws Fail {
        List<String> parts = parts(path);
        if (parts.isEmpty()) throw writeFail(route, "malformed_path");
        File dir = root;
        for (String p : parts.subList(0, parts.size() - 1)) {
            File next = child(dir, p);
            if (next == null) (next = new File(dir, p)).mkdir();
            if (!next.isDirectory()) throw writeFail(route, "conflict", "file_ancestor");
            dir = next;
        }
        String name = parts.get(parts.size() - 1);
        File existing = child(dir, name);
        if (existing == null) return new File(dir, name);
        if (overwrite && existing.isFile()) return existing;
        throw writeFail(route, "conflict", existing.isDirectory() ? "folder" : "file"); // autorename is not supported
    }

    /** A WriteError as the route reports it (UploadError, UploadSessionFinishError or RelocationError). */
    private static Fail writeFail(String route, String... tags) {
        Fail w = fail(tags);
        if (route.equals("/2/files/upload"))
            return new Fail("path/" + w.getMessage(), tagged("path", "reason", w.error, "upload_session_id", "stub-none"));
        String outer = route.equals("/2/files/move_v2") ? "to" : "path";
        return new Fail(outer + "/" + w.getMessage(), tagged(outer, outer, w.error));
    }

    /** The data file of the session in {@code cursor}, after checking that it exists and the offset is right. */
    private File session(Map<String, Object> cursor, boolean finish) throws Fail {
        File data = sessions.get(str(cursor, "session_id"));
        Fail lookup = null;
        if (data == null) lookup = fail("not_found");
        else if (((Number) cursor.get("offset")).longValue() != data.length())
            lookup = new Fail("incorrect_offset/..", tagged("incorrect_offset", "correct_offset", data.length()));
        if (lookup == null) return data;
        if (!finish) throw lookup;
        throw new Fail("lookup_failed/" + lookup.getMessage(), tagged("lookup_failed", "lookup_failed", lookup.error));
    }

    /** fail("a", "b", "c") is the error {".tag":"a","a":{".tag":"b","b":{".tag":"c"}}}, summary "a/b/c/..". */
    private static Fail fail(String... tags) {
        Json error = tagged(tags[tags.length - 1]);
        for (int i = tags.length - 2; i >= 0; i--) error = tagged(tags[i], tags[i], error);
        return new Fail(String.join("/", tags) + "/..", error);
    }

    /** The existing file or folder for a Dropbox path (case-insensitive, like Dropbox), or null. */
    private File resolve(String path) {
        File f = root;
        for (String p : parts(path)) if ((f = f.isDirectory() ? child(f, p) : null) == null) return null;
        return f;
    }

    private static File child(File dir, String name) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) if (k.getName().equalsIgnoreCase(name)) return k;
        return null;
    }

    private static List<String> parts(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) parts.add(p);
        return parts;
    }

    private String display(File f) { return f.equals(root) ? "" : display(f.getParentFile()) + "/" + f.getName(); }
    private String lower(File f) { return display(f).toLowerCase(Locale.ROOT); }

    /** FileMetadata / FolderMetadata; client_modified is the file's mtime, server_modified its upload time. */
    private Json meta(File f) {
        String display = display(f), lower = display.toLowerCase(Locale.ROOT);
        // The id is derived from the lowercased path, so it changes on move_v2, whereas a Dropbox
        // id stays with the file when it is moved or renamed. The rev likewise comes from the
        // path, mtime and size rather than from a revision history, so two uploads with the same
        // mtime and size share a rev.
        String id = String.format("id:stub%08x", lower.hashCode());
        if (f.isDirectory()) return tagged("folder", "name", f.getName(), "id", id, "path_lower", lower, "path_display", display);
        long modified = f.lastModified() / 1000 * 1000;
        Long uploaded = uploadTimes.get(lower);
        // Dropbox also sends content_hash in FileMetadata, but this stub leaves it out.
        return tagged("file", "name", f.getName(), "id", id, "client_modified", dates().format(new Date(modified)),
                "server_modified", dates().format(new Date(uploaded != null ? uploaded : modified)),
                "rev", String.format("%08x%08x", lower.hashCode(), (int) (modified / 1000 * 31 + f.length())),
                "size", f.length(), "path_lower", lower, "path_display", display, "is_downloadable", true);
    }

    private static void append(File from, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to, true)) { Files.copy(from.toPath(), out); }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ---- JSON, dates, HTTP ----

    /** Raw JSON text. */
    private static final class Json {
        final String text;
        Json(String text) { this.text = text; }
        @Override public String toString() { return text; }
    }

    /** {"k1": v1, ...}: Strings are quoted, Json/Number/Boolean written as they are, null values left out. */
    private static Json obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            b.append(b.length() > 1 ? "," : "").append(quote((String) kv[i])).append(':');
            b.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : kv[i + 1].toString());
        }
        return new Json(b.append('}').toString());
    }

    private static Json tagged(String tag, Object... kv) {
        List<Object> all = new ArrayList<>(Arrays.asList(".tag", tag));
        all.addAll(Arrays.asList(kv));
        return obj(all.toArray());
    }

    /** A JSON string literal in ASCII only, so that it also fits in the Dropbox-API-Result header. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static Object parse(String text) throws IOException {
        try (JsonParser p = JSON.createParser(text)) {
            p.nextToken();
            return value(p);
        }
    }

    /** The current JSON value as Map / List / String / Long / Boolean / null. */
    private static Object value(JsonParser p) throws IOException {
        switch (p.getCurrentToken()) {
            case START_OBJECT:
                Map<String, Object> m = new LinkedHashMap<>();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String key = p.getText(); // the field name
                    p.nextToken();
                    m.put(key, value(p));
                }
                return m;
            case START_ARRAY:
                List<Object> l = new ArrayList<>();
                while (p.nextToken() != JsonToken.END_ARRAY) l.add(value(p));
                return l;
            case VALUE_STRING: return p.getText();
            case VALUE_NUMBER_INT: return p.getLongValue();
            case VALUE_TRUE: return true;
            case VALUE_FALSE: return false;
            case VALUE_NULL: return null;
            default: throw new JsonParseException(p, "unexpected JSON token " + p.getCurrentToken());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("expected a JSON object, got " + o);
    }

    private static String str(Map<String, Object> m, String key) { return m.get(key) == null ? "" : m.get(key).toString(); }

    /** The tag of a union value, written either as "add" or as {".tag": "add"}. */
    private static String tag(Object union) {
        return String.valueOf(union instanceof Map ? ((Map<?, ?>) union).get(".tag") : union);
    }

    private static SimpleDateFormat dates() { // the SDK's timestamp format, always UTC
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
