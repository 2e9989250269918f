/*
 * Stand-in for the Google Drive v2 web service (not reachable offline): a small local HTTP server
 * that answers the Drive v2 requests the app's Drive client sends, working against a local folder
 * that stands for the account's Drive. The visible tree is kept as real folders and files under
 * that folder; trashed items, older items with a duplicate title and upload parts live in its
 * ".drive" folder, next to the id index ".drive/index.json" that keeps ids the same across
 * restarts. Point the app at it with the system property "gdrive.rootUrl" set to rootUrl().
 */
package com.lanritec.PegaTag.stub;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Answers the Drive v2 requests the app sends by working on a local folder, with an id index kept
 * in ".drive/index.json". It follows Drive only as far as the app needs, and it differs in these
 * ways. Bearer tokens are not checked. Errors come back as plain text. Updates change only the
 * modified date. Same-titled files hide each other. Titles and parents are limited. Only a small
 * part of the query language is read. Requests are handled one at a time.
 */
public class LocalDriveServer {

    private static final String ROOT = "root";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

    /** One Drive item as kept in the index. parked is null, "dup" or "trash". */
    static class Item {
        String id;
        String parent;
        String title;
        String mimeType;
        boolean trashed;
        String parked;
    }

    static class Upload {
        File meta;
        Path part;
        long received;
    }

    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Path root;
    private final Path meta;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final long quotaBytesTotal = 15L * 1024 * 1024 * 1024;
    private HttpServer server;
    private ExecutorService executor;

    private LocalDriveServer(java.io.File rootDir) {
        root = rootDir.toPath().toAbsolutePath();
        meta = root.resolve(".drive");
    }

    /** Serves rootDir on a free loopback port. */
    public static LocalDriveServer start(java.io.File rootDir) throws IOException {
        LocalDriveServer drive = new LocalDriveServer(rootDir);
        drive.load();
        drive.executor = Executors.newCachedThreadPool();
        drive.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        drive.server.createContext("/", drive::handle);
        drive.server.setExecutor(drive.executor);
        drive.server.start();
        return drive;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    // ---- index and disk ----

    private void load() throws IOException {
        Path index = meta.resolve("index.json");
        if (Files.exists(index)) {
            String text = new String(Files.readAllBytes(index), StandardCharsets.UTF_8);
            for (Item item : new Gson().fromJson(text, Item[].class)) {
                items.put(item.id, item);
            }
        }
        if (!items.containsKey(ROOT)) {
            Item item = new Item();
            item.id = ROOT;
            item.title = "My Drive";
            item.mimeType = FOLDER;
            items.put(ROOT, item);
        }
        // Entries whose content is gone from the folder are dropped, then what is on disk but
        // not in the index gets new entries.
        List<Item> gone = items.values().stream().filter(item -> !present(item)).collect(Collectors.toList());
        items.values().removeAll(gone);
        seed(ROOT, root);
        save();
    }

    private boolean present(Item item) {
        return ROOT.equals(item.id) || (items.containsKey(item.parent) && present(items.get(item.parent))
                && Files.exists(path(item)));
    }

    private void seed(String parentId, Path dir) throws IOException {
        List<Path> children;
        try (Stream<Path> list = Files.list(dir)) {
            children = list.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            if (child.equals(meta)) {
                continue;
            }
            String title = child.getFileName().toString();
            Item item = visibleChild(parentId, title);
            if (item == null) {
                String mimeType = Files.isDirectory(child) ? FOLDER : Files.probeContentType(child);
                item = newItem(parentId, title, mimeType);
            }
            if (Files.isDirectory(child)) {
                seed(item.id, child);
            }
        }
    }

    private void save() throws IOException {
        Files.createDirectories(meta);
        String text = new Gson().toJson(items.values().toArray(new Item[0]));
        Files.write(meta.resolve("index.json"), text.getBytes(StandardCharsets.UTF_8));
    }

    private Item newItem(String parentId, String title, String mimeType) {
        Item item = new Item();
        item.id = UUID.randomUUID().toString().replace("-", "");
        item.parent = parentId;
        item.title = title;
        item.mimeType = mimeType != null ? mimeType : "application/octet-stream";
        items.put(item.id, item);
        return item;
    }

    private Path path(Item item) {
        if (ROOT.equals(item.id)) {
            return root;
        }
        if (item.parked != null) {
            return meta.resolve(item.parked).resolve(item.id);
        }
        return path(items.get(item.parent)).resolve(item.title);
    }

    private boolean isTrashed(Item item) {
        return item.trashed || (item.parent != null && isTrashed(items.get(item.parent)));
    }

    private boolean isFolder(Item item) {
        return FOLDER.equals(item.mimeType);
    }

    private Item visibleChild(String parentId, String title) {
        for (Item item : items.values()) {
            if (parentId.equals(item.parent) && item.parked == null && title.equals(item.title)) {
                return item;
            }
        }
        return null;
    }

    private void move(Item item, String parked) throws IOException {
        Path from = path(item);
        item.parked = parked;
        Path to = path(item);
        Files.createDirectories(to.getParent());
        Files.move(from, to);
    }

    private Item find(String id) throws Fail {
        Item item = items.get(id);
        if (item == null) {
            throw new Fail(404, "File not found: " + id);
        }
        return item;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any Authorization header that starts with "Bearer " is accepted as it is. Drive
            // checks the token and answers 401 for one it does not accept.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(ex, 401, "text/plain", "Login Required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = readBody(ex);
            synchronized (this) {
                try {
                    route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(),
                            query(ex.getRequestURI().getRawQuery()), body);
                } catch (Fail e) {
                    // Errors are sent as a plain-text body. Drive v2 sends a JSON error object, so
                    // a client that reads error details from JSON gets none here.
                    send(ex, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException, Fail {
        String files = "/drive/v2/files";
        if (path.equals("/drive/v2/about") && method.equals("GET")) {
            sendJson(ex, 200, about());
        } else if (path.equals(files) && method.equals("GET")) {
            List<File> result = new ArrayList<>();
            for (Item item : select(null, query.get("q"))) {
                result.add(toFile(item));
            }
            sendJson(ex, 200, new FileList().setItems(result));
        } else if (path.equals(files) && method.equals("POST")) {
            sendJson(ex, 200, toFile(create(parse(body), null)));
        } else if (path.startsWith(files + "/")) {
            String[] segments = path.substring(files.length() + 1).split("/");
            Item item = find(segments[0]);
            String action = segments.length > 1 ? segments[1] : "";
            if (action.equals("") && method.equals("GET") && "media".equals(query.get("alt"))) {
                send(ex, 200, item.mimeType, Files.readAllBytes(path(item)));
            } else if (action.equals("") && method.equals("GET")) {
                sendJson(ex, 200, toFile(item));
            } else if (action.equals("") && method.equals("PUT")) {
                // Drive's files.update applies the metadata in the request. Here only modifiedDate
                // is applied, and only when setModifiedDate=true. Title, parents, the other
                // metadata and content are ignored, and the reply returns the item unchanged apart
                // from that date.
                File update = parse(body);
                if ("true".equals(query.get("setModifiedDate")) && update.getModifiedDate() != null) {
                    path(item).toFile().setLastModified(update.getModifiedDate().getValue());
                }
                sendJson(ex, 200, toFile(item));
            } else if (action.equals("children") && method.equals("GET")) {
                List<ChildReference> result = new ArrayList<>();
                for (Item child : select(item.id, query.get("q"))) {
                    result.add(new ChildReference().setId(child.id));
                }
                sendJson(ex, 200, new ChildList().setItems(result));
            } else if (action.equals("trash") && method.equals("POST")) {
                trash(item);
                sendJson(ex, 200, toFile(item));
            } else {
                throw new Fail(404, "Not found: " + method + " " + path);
            }
        } else if (path.equals("/upload" + files) && method.equals("POST")
                && "resumable".equals(query.get("uploadType"))) {
            File file = parse(body);
            checkInsert(file);
            String uploadId = UUID.randomUUID().toString();
            Upload upload = new Upload();
            upload.meta = file;
            upload.part = meta.resolve("upload-" + uploadId + ".part");
            Files.createDirectories(meta);
            Files.write(upload.part, new byte[0]);
            uploads.put(uploadId, upload);
            ex.getResponseHeaders().set("Location",
                    rootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null, null);
        } else if (path.equals("/upload" + files) && method.equals("PUT") && query.containsKey("upload_id")) {
            uploadChunk(ex, query.get("upload_id"), body);
        } else {
            throw new Fail(404, "Not found: " + method + " " + path);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        return body;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static File parse(byte[] body) throws IOException {
        return JSON.fromInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8, File.class);
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", JSON.toString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }

    // ---- Drive operations ----

    private File toFile(Item item) throws IOException {
        Path path = path(item);
        File file = new File().setId(item.id).setTitle(item.title).setMimeType(item.mimeType)
                .setModifiedDate(new DateTime(Files.getLastModifiedTime(path).toMillis(), 0));
        if (item.parent != null) {
            file.setParents(Collections.singletonList(new ParentReference().setId(item.parent)));
        }
        if (!isFolder(item)) {
            file.setFileSize(Files.size(path));
            file.setDownloadUrl(rootUrl() + "drive/v2/files/" + item.id + "?alt=media");
        }
        return file;
    }

    private About about() throws IOException {
        long used = 0;
        for (Item item : items.values()) {
            if (!isFolder(item)) {
                used += Files.size(path(item));
            }
        }
        // The total quota is a fixed 15 GiB here, not the account's real quota.
        return new About().setQuotaBytesTotal(quotaBytesTotal).setQuotaBytesUsed(used);
    }

    /** The items matching the q filter (and the parent when given), newest first. */
    private List<Item> select(String parentId, String q) throws Fail {
        // Results are in reverse index order, which for new items is reverse creation order.
        // Parked duplicates and trashed items are still listed unless the q filter excludes them.
        QueryParser filter = new QueryParser(q == null ? "" : q);
        filter.parse();
        if (filter.parent != null) {
            find(filter.parent);
            parentId = filter.parent;
        }
        List<Item> result = new ArrayList<>();
        for (Item item : items.values()) {
            if (ROOT.equals(item.id)
                    || (parentId != null && !parentId.equals(item.parent))
                    || (filter.mimeType != null && !filter.mimeType.equals(item.mimeType))
                    || (filter.notMimeType != null && filter.notMimeType.equals(item.mimeType))
                    || (filter.trashed != null && filter.trashed != isTrashed(item))
                    || (filter.title != null && !filter.title.equals(item.title))) {
                continue;
            }
            result.add(0, item);
        }
        return result;
    }

    private String checkInsert(File file) throws Fail {
        // Only the first parent reference is used. Drive v2 accepts a file with several parents.
        String parentId = file.getParents() != null && !file.getParents().isEmpty()
                ? file.getParents().get(0).getId() : ROOT;
        Item parent = items.get(parentId);
        if (parent == null || !isFolder(parent)) {
            throw new Fail(404, "File not found: " + parentId);
        }
        String title = file.getTitle();
        // Drive accepts any title, including ones with "/", "." or "..". Here titles become path
        // names on disk, so these titles are rejected with 400.
        if (title == null || title.isEmpty() || title.equals(".") || title.equals("..") || title.contains("/")
                || (ROOT.equals(parentId) && title.equals(".drive"))) {
            throw new Fail(400, "Invalid title: " + title);
        }
        return parentId;
    }

    /**
     * Adds an item under its parent. A visible item with the same title there is parked in
     * ".drive/dup" and stays live. content is the uploaded data (moved into place), or null.
     */
    private Item create(File file, Path content) throws IOException, Fail {
        String parentId = checkInsert(file);
        Item same = visibleChild(parentId, file.getTitle());
        // In Drive, two files with the same title in one folder are both visible and independent.
        // Here the older one is moved to ".drive/dup" and only comes back when the newer one is
        // trashed.
        if (same != null) {
            move(same, "dup");
        }
        Item item = newItem(parentId, file.getTitle(), file.getMimeType());
        Path path = path(item);
        if (isFolder(item)) {
            Files.createDirectories(path);
        } else if (content != null) {
            Files.move(content, path);
        } else {
            Files.createFile(path);
        }
        if (file.getModifiedDate() != null) {
            path.toFile().setLastModified(file.getModifiedDate().getValue());
        }
        save();
        return item;
    }

    /** Moves an item (and what is under it) to ".drive/trash" and puts back a parked duplicate. */
    private void trash(Item item) throws IOException {
        if (item.trashed) {
            return;
        }
        boolean wasVisible = item.parked == null;
        item.trashed = true;
        move(item, "trash");
        if (wasVisible) {
            Item dup = null;
            for (Item other : items.values()) {
                if (item.parent.equals(other.parent) && "dup".equals(other.parked) && !other.trashed
                        && item.title.equals(other.title)) {
                    dup = other;
                }
            }
            if (dup != null) {
                Path from = path(dup);
                dup.parked = null;
                Files.move(from, path(dup));
            }
        }
        save();
    }

    private void uploadChunk(HttpExchange ex, String uploadId, byte[] body) throws IOException, Fail {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new Fail(404, "Upload not found: " + uploadId);
        }
        // Content-Range: "bytes a-b/total", "bytes */total" or "bytes a-b/*"
        String range = ex.getRequestHeaders().getFirst("Content-Range").substring("bytes ".length());
        String span = range.substring(0, range.indexOf('/'));
        String total = range.substring(range.indexOf('/') + 1);
        if (!span.equals("*")) {
            long offset = Long.parseLong(span.substring(0, span.indexOf('-')));
            try (FileChannel channel = FileChannel.open(upload.part, StandardOpenOption.WRITE)) {
                channel.write(ByteBuffer.wrap(body), offset);
            }
            upload.received = offset + body.length;
        }
        if (!total.equals("*") && upload.received >= Long.parseLong(total)) {
            uploads.remove(uploadId);
            sendJson(ex, 200, toFile(create(upload.meta, upload.part)));
        } else {
            if (upload.received > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            }
            send(ex, 308, null, null);
        }
    }

    /**
     * Reads the q filters the app sends: "and"-joined terms "'ID' in parents",
     * "mimeType='…'", "mimeType!='…'", "trashed=true|false" and "title='…'" (with \' and \\).
     */
    static class QueryParser {
        final String q;
        int pos;
        String parent;
        String mimeType;
        String notMimeType;
        Boolean trashed;
        String title;

        QueryParser(String q) {
            this.q = q;
        }

        /**
         * Terms outside the listed forms fail with 400. Drive's query language also has "or",
         * "not", "contains" and other fields, which are not read here.
         */
        void parse() throws Fail {
            while (skipSpaces() < q.length()) {
                if (q.charAt(pos) == '\'') {
                    String id = quoted();
                    skipSpaces();
                    expect("in");
                    skipSpaces();
                    expect("parents");
                    parent = id;
                } else {
                    String field = word();
                    skipSpaces();
                    boolean not = q.startsWith("!=", pos);
                    expect(not ? "!=" : "=");
                    skipSpaces();
                    String value = q.charAt(pos) == '\'' ? quoted() : word();
                    if (field.equals("mimeType") && not) {
                        notMimeType = value;
                    } else if (field.equals("mimeType")) {
                        mimeType = value;
                    } else if (field.equals("trashed")) {
                        trashed = Boolean.valueOf(value);
                    } else if (field.equals("title")) {
                        title = value;
                    } else {
                        throw new Fail(400, "Invalid query: " + q);
                    }
                }
                skipSpaces();
                if (q.startsWith("and", pos)) {
                    pos += 3;
                }
            }
        }

        private int skipSpaces() {
            while (pos < q.length() && q.charAt(pos) == ' ') {
                pos++;
            }
            return pos;
        }

        private void expect(String text) throws Fail {
            if (!q.startsWith(text, pos)) {
                throw new Fail(400, "Invalid query: " + q);
            }
            pos += text.length();
        }

        private String word() {
            int start = pos;
            while (pos < q.length() && Character.isLetterOrDigit(q.charAt(pos))) {
                pos++;
            }
            return q.substring(start, pos);
        }

        private String quoted() {
            StringBuilder value = new StringBuilder();
            pos++;
            while (q.charAt(pos) != '\'') {
                if (q.charAt(pos) == '\\') {
                    pos++;
                }
                value.append(q.charAt(pos++));
            }
            pos++;
            return value.toString();
        }
    }
}
