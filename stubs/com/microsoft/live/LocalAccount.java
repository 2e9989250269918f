/*
 * Part of the stand-in for the Microsoft Live SDK (not served by any registry): the local folder
 * that stands for the OneDrive account, and the work behind LiveConnectClient and LiveAuthClient.
 *
 * The folder is the system property "onedrive.stub.root" (default <java.io.tmpdir>/onedrive-stub),
 * read at each call. Ids come from the path relative to it, so they stay the same across restarts:
 * "d-root" for the folder itself, "d-" or "f-" plus the hex of the UTF-8 relative path for a folder
 * or a file. "me/skydrive" (also "/" and "") is the root. The stand-in's own sub-folder
 * (sign-in marker, upload temp files) is never listed. Dates are "yyyy-MM-dd'T'HH:mm:ssZ" in UTC,
 * the format Utils.parseDate reads. Async callbacks are posted to the main thread.
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs every call of LiveConnectClient and LiveAuthClient with files on the local disk rather
 * than the Microsoft Live service, so no network, Microsoft account or consent screen is involved.
 * Each call turns an id or alias into a path relative to the account folder and acts on that path,
 * holding the lock wherever the tree changes. The JSON for an item or a listing is built from the
 * file's name, size and modification time. Async work runs on daemon worker threads, and its
 * callbacks are dropped once the operation is cancelled.
 */
final class LocalAccount {

    static final String ROOT_ID = "d-root";
    /** The stand-in's own sub-folder of the account folder. */
    private static final String OWN = ".onedrive-stub";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /** Guards changes to the folder tree (mkdir, rename, delete). */
    private static final Object LOCK = new Object();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "onedrive-stub");
        t.setDaemon(true);
        return t;
    });

    private LocalAccount() {
    }

    static File root() {
        File root = new File(System.getProperty("onedrive.stub.root",
                new File(System.getProperty("java.io.tmpdir"), "onedrive-stub").getPath()));
        root.mkdirs();
        return root;
    }

    // ---- sign-in ----

    private static File marker() {
        return new File(new File(root(), OWN), "signed-in");
    }

    static boolean isSignedIn() {
        return marker().isFile();
    }

    static void setSignedIn(boolean signedIn) throws LiveOperationException {
        File marker = marker();
        if (signedIn) {
            marker.getParentFile().mkdirs();
            try {
                marker.createNewFile();
            } catch (IOException e) {
                throw new LiveOperationException("Cannot sign in: " + e.getMessage(), e);
            }
        } else if (marker.exists() && !marker.delete()) {
            throw new LiveOperationException("Cannot sign out");
        }
    }

    // ---- calls ----

    static JSONObject get(String path) throws LiveOperationException {
        String p = withoutQuery(path);
        try {
            if (p.endsWith("/files")) {
                return listing(folder(p.substring(0, p.length() - "/files".length())));
            }
            if (p.endsWith("/quota")) {
                folder(p.substring(0, p.length() - "/quota".length()));
                return new JSONObject().put("available", String.valueOf(root().getUsableSpace()));
            }
            if ("me".equals(withoutSlash(p))) {
                return new JSONObject().put("id", "me").put("name", root().getName());
            }
            return item(resolve(p));
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    static JSONObject createFolder(String path, String name) throws LiveOperationException {
        String parent = folder(withoutQuery(path));
        if (!isName(name)) {
            throw new LiveOperationException("Invalid folder name: " + name);
        }
        String rel = child(parent, name);
        File dir = file(rel);
        synchronized (LOCK) {
            // An existing folder is returned, so concurrent creations of one path all succeed.
            if (!dir.isDirectory() && !dir.mkdir()) {
                throw new LiveOperationException("Cannot create folder " + name);
            }
        }
        try {
            return item(rel);
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    static JSONObject delete(String path) throws LiveOperationException {
        String rel = resolve(withoutQuery(path));
        if (rel.isEmpty()) {
            throw new LiveOperationException("The root folder cannot be deleted");
        }
        synchronized (LOCK) {
            if (!deleteTree(file(rel))) {
                throw new LiveOperationException("Cannot delete " + path);
            }
        }
        return new JSONObject();
    }

    static void upload(LiveOperation operation, String filename, File source, LiveUploadOperationListener listener) {
        File temp = null;
        try {
            String parent = folder(withoutQuery(operation.getPath()));
            if (!isName(filename)) {
                throw new LiveOperationException("Invalid file name: " + filename);
            }
            String rel = child(parent, filename);
            File own = new File(root(), OWN);
            own.mkdirs();
            temp = File.createTempFile("upload", ".tmp", own);
            long total = source.length();
            long sent = 0;
            long lastReport = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (operation.cancelled) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 100) {
                        lastReport = now;
                        progress(operation, listener, total, Math.max(total - sent, 0));
                    }
                }
            }
            if (operation.cancelled) {
                return;
            }
            progress(operation, listener, sent, 0);
            synchronized (LOCK) {
                if (!temp.renameTo(file(rel))) {
                    throw new LiveOperationException("Cannot store " + filename);
                }
            }
            temp = null;
            operation.result = item(rel);
            onMainThread(() -> {
                if (!operation.cancelled) {
                    listener.onUploadCompleted(operation);
                }
            });
        } catch (Exception e) {
            LiveOperationException failure = e instanceof LiveOperationException
                    ? (LiveOperationException) e : new LiveOperationException(String.valueOf(e.getMessage()), e);
            onMainThread(() -> {
                if (!operation.cancelled) {
                    listener.onUploadFailed(failure, operation);
                }
            });
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private static void progress(LiveOperation operation, LiveUploadOperationListener listener, long total, long remaining) {
        int totalBytes = (int) Math.min(total, Integer.MAX_VALUE);
        int bytesRemaining = (int) Math.min(remaining, Integer.MAX_VALUE);
        onMainThread(() -> {
            if (!operation.cancelled) {
                listener.onUploadProgress(totalBytes, bytesRemaining, operation);
            }
        });
    }

    // ---- threads ----

    static void inBackground(Runnable work) {
        WORKERS.execute(work);
    }

    /** Posts to the main looper; without one (plain JVM, no Android) runs at once. */
    static void onMainThread(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    static void complete(LiveOperation operation, LiveOperationListener listener) {
        onMainThread(() -> {
            if (!operation.cancelled) {
                listener.onComplete(operation);
            }
        });
    }

    static void fail(LiveOperation operation, LiveOperationListener listener, LiveOperationException e) {
        onMainThread(() -> {
            if (!operation.cancelled) {
                listener.onError(e, operation);
            }
        });
    }

    // ---- paths and ids ----

    private static String withoutQuery(String path) throws LiveOperationException {
        if (path == null) {
            throw new LiveOperationException("No path given");
        }
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    private static String withoutSlash(String p) {
        return p.startsWith("/") ? p.substring(1) : p;
    }

    /** The relative path ("" for the root) of an existing folder or file named by an alias or id. */
    private static String resolve(String p) throws LiveOperationException {
        String id = withoutSlash(p);
        if (id.isEmpty() || "me/skydrive".equals(id) || ROOT_ID.equals(id)) {
            return "";
        }
        String rel = decode(id);
        if (rel != null) {
            File f = file(rel);
            boolean link = Files.isSymbolicLink(f.toPath());
            if (!link && (id.startsWith("d-") ? f.isDirectory() : f.isFile())) {
                return rel;
            }
        }
        throw new LiveOperationException("Not found: " + p);
    }

    private static String folder(String p) throws LiveOperationException {
        String rel = resolve(p);
        if (!rel.isEmpty() && !file(rel).isDirectory()) {
            throw new LiveOperationException("Not a folder: " + p);
        }
        return rel;
    }

    private static String decode(String id) {
        if (!(id.startsWith("d-") || id.startsWith("f-")) || id.length() < 4 || id.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[(id.length() - 2) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(id.charAt(2 + 2 * i), 16);
            int lo = Character.digit(id.charAt(3 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) (hi * 16 + lo);
        }
        String rel = new String(bytes, StandardCharsets.UTF_8);
        for (String name : rel.split("/", -1)) {
            if (!isName(name)) {
                return null;
            }
        }
        return rel;
    }

    private static String id(String rel, boolean folder) {
        if (rel.isEmpty()) {
            return ROOT_ID;
        }
        StringBuilder id = new StringBuilder(folder ? "d-" : "f-");
        for (byte b : rel.getBytes(StandardCharsets.UTF_8)) {
            // Unlike the service's ids, which stay the same when an item is renamed or moved, an
            // id here is only the hex of the UTF-8 path. Renaming or moving a file on disk
            // therefore gives it a new id, and the old id then resolves to "Not found".
            id.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return id.toString();
    }

    static boolean isName(String name) {
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name) && !OWN.equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static String child(String rel, String name) {
        return rel.isEmpty() ? name : rel + "/" + name;
    }

    private static File file(String rel) {
        return rel.isEmpty() ? root() : new File(root(), rel);
    }

    private static boolean deleteTree(File f) {
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteTree(c);
                }
            }
        }
        return f.delete();
    }

    // ---- JSON ----

    private static JSONObject listing(String rel) throws JSONException, LiveOperationException {
        File[] children = file(rel).listFiles();
        if (children == null) {
            throw new LiveOperationException("Cannot list " + rel);
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        JSONArray data = new JSONArray();
        for (File c : children) {
            if (OWN.equals(c.getName()) || Files.isSymbolicLink(c.toPath()) || !(c.isDirectory() || c.isFile())) {
                continue;
            }
            data.put(item(child(rel, c.getName())));
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject item(String rel) throws JSONException {
        File f = file(rel);
        boolean folder = f.isDirectory();
        String time = format(f.lastModified());
        JSONObject item = new JSONObject()
                .put("id", id(rel, folder))
                .put("name", f.getName())
                .put("type", folder ? "folder" : "file")
                .put("size", folder ? 0L : f.length())
                .put("updated_time", time)
                .put("client_updated_time", time);
        if (!folder) {
            item.put("source", f.toURI().toASCIIString());
        }
        return item;
    }

    private static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
