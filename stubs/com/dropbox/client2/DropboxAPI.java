/*
 * Stand-in for the Dropbox Core SDK's DropboxAPI (not served by any registry): works against a
 * local folder that stands for the account, the system property dropbox.stub.root (default
 * <java.io.tmpdir>/dropbox-stub, created on first use), read at each call. Dropbox path "/a/b" is
 * <root>/a/b. Every call on an unlinked session throws DropboxUnlinkedException; a missing path
 * gives DropboxServerException 404, an existing one on createFolder 403. Entry dates are the
 * backing file's mtime (modified == clientMtime) in the format RESTUtility.parseDate reads; rev is
 * derived from mtime and size. Uploads go to a hidden temp file in the target folder (left out of
 * listings) and are renamed into place when complete.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> implements Serializable {

    private static final String TEMP_PREFIX = ".dropbox-stub-upload-";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** Metadata of a file or folder; contents is filled for a listed folder. */
    public static class Entry {
        public boolean isDir;
        public List<Entry> contents;
        public String path;
        public long bytes;
        public String modified;
        public String clientMtime;
        public String rev;
        public boolean thumbExists;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public String displayName;
        public long quota;
        public long quotaNormal;
        public long quotaShared;
    }

    public static class DropboxLink {
        public String url;
    }

    public static class DropboxFileInfo {
        private final Entry metadata;

        DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }

        public long getFileSize() {
            return metadata.bytes;
        }
    }

    /** A file's content and metadata; the backing file is opened only on the first read. */
    public static class DropboxInputStream extends InputStream {
        private final File file;
        private final DropboxFileInfo info;
        private InputStream in;

        DropboxInputStream(File file, DropboxFileInfo info) {
            this.file = file;
            this.info = info;
        }

        public DropboxFileInfo getFileInfo() {
            return info;
        }

        private InputStream open() throws IOException {
            if (in == null) {
                in = new FileInputStream(file);
            }
            return in;
        }

        @Override
        public int read() throws IOException {
            return open().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return open().read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            if (in != null) {
                in.close();
            }
        }
    }

    /** An upload built by putFileOverwriteRequest; nothing is written before upload(). */
    public static class UploadRequest {
        private final File target;
        private final String path;
        private final InputStream is;
        private final long length;
        private final ProgressListener listener;
        private volatile boolean aborted;

        UploadRequest(File target, String path, InputStream is, long length, ProgressListener listener) {
            this.target = target;
            this.path = path;
            this.is = is;
            this.length = length;
            this.listener = listener;
        }

        /** Makes a running upload() stop at its next progress call and throw. */
        public void abort() {
            aborted = true;
        }

        /** Writes exactly length bytes of the stream to the path, replacing any file there. */
        public Entry upload() throws DropboxException {
            File dir = target.getParentFile();
            dir.mkdirs();
            File temp = null;
            try {
                temp = File.createTempFile(TEMP_PREFIX, ".part", dir);
                try (OutputStream out = new FileOutputStream(temp)) {
                    long done = copy(is, out, length, listener, this);
                    if (done < length) {
                        throw new DropboxIOException(new EOFException("stream ended after " + done + " of " + length + " bytes"));
                    }
                }
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return entry(target, path);
            } catch (IOException e) {
                throw new DropboxIOException(e);
            } finally {
                if (temp != null) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * In this stub fileLimit, hash and rev are ignored and the folder is always listed as it is
     * now, whereas the Dropbox SDK passes them to the server, which caps the listing, answers an
     * unchanged hash with a 304 error and returns metadata for the given revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        checkLinked();
        path = normalize(path);
        File f = existing(path);
        Entry entry = entry(f, path);
        if (entry.isDir && list) {
            String[] names = f.list();
            if (names == null) {
                throw new DropboxIOException(new IOException("cannot list " + f));
            }
            Arrays.sort(names);
            entry.contents = new ArrayList<Entry>();
            String prefix = path.equals("/") ? "/" : path + "/";
            for (String name : names) {
                if (!name.startsWith(TEMP_PREFIX)) {
                    entry.contents.add(entry(new File(f, name), prefix + name));
                }
            }
        }
        return entry;
    }

    /**
     * This stub returns a file URI of the local copy and ignores ssl, unlike the SDK, which
     * returns a temporary link served by Dropbox.
     */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        checkLinked();
        DropboxLink link = new DropboxLink();
        link.url = existing(normalize(path)).toURI().toString();
        return link;
    }

    /** quotaNormal is the bytes under the root, quota that plus the free space of its file system. */
    public Account accountInfo() throws DropboxException {
        checkLinked();
        File root = root();
        Account account = new Account();
        account.displayName = "Local Dropbox";
        account.quotaNormal = size(root);
        account.quotaShared = 0;
        account.quota = account.quotaNormal + root.getUsableSpace();
        return account;
    }

    public Entry createFolder(String path) throws DropboxException {
        checkLinked();
        path = normalize(path);
        File f = file(path);
        if (f.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "already exists: " + path);
        }
        if (!f.mkdirs()) {
            throw new DropboxIOException(new IOException("cannot create " + f));
        }
        return entry(f, path);
    }

    /**
     * rev is ignored in this stub, so the current content is always read, unlike the SDK, which
     * fetches the given revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        checkLinked();
        path = normalize(path);
        File f = existingFile(path);
        return new DropboxInputStream(f, new DropboxFileInfo(entry(f, path)));
    }

    /**
     * rev is ignored here too, unlike the SDK, which downloads that revision.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        checkLinked();
        path = normalize(path);
        File f = existingFile(path);
        Entry entry = entry(f, path);
        try (InputStream in = new FileInputStream(f)) {
            copy(in, os, entry.bytes, listener, null);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return new DropboxFileInfo(entry);
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        checkLinked();
        path = normalize(path);
        return new UploadRequest(file(path), path, is, length, listener);
    }

    /** Deletes a file, or a folder with everything in it. */
    public void delete(String path) throws DropboxException {
        checkLinked();
        try {
            deleteTree(existing(normalize(path)));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
    }

    private static File root() {
        File root = new File(System.getProperty("dropbox.stub.root", new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
        root.mkdirs();
        return root;
    }

    /** Leading "/", no empty segments, no trailing "/" (root is "/"); ".." is refused. */
    private static String normalize(String path) throws DropboxServerException {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "path outside the account: " + path);
            }
            if (!part.isEmpty()) {
                sb.append('/').append(part);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static File file(String path) {
        return path.equals("/") ? root() : new File(root(), path.substring(1));
    }

    private static File existing(String path) throws DropboxServerException {
        File f = file(path);
        if (!f.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "not found: " + path);
        }
        return f;
    }

    private static File existingFile(String path) throws DropboxServerException {
        File f = existing(path);
        if (f.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "not a file: " + path);
        }
        return f;
    }

    private static Entry entry(File f, String path) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = f.isDirectory();
        entry.bytes = entry.isDir ? 0 : f.length();
        long mtime = f.lastModified();
        entry.modified = RESTUtility.formatDate(mtime);
        entry.clientMtime = entry.modified;
        entry.rev = Long.toHexString(mtime) + Long.toHexString(entry.bytes);
        return entry;
    }

    private static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }

    /**
     * Copies up to length bytes, calling the listener at most every progressInterval() ms and
     * once more after the last byte; stops with DropboxPartialFileException once the request is
     * aborted.
     */
    private static long copy(InputStream in, OutputStream out, long length, ProgressListener listener, UploadRequest request) throws IOException, DropboxPartialFileException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long last = System.currentTimeMillis();
        while (done < length) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            done += n;
            if (listener != null && done < length && System.currentTimeMillis() - last >= listener.progressInterval()) {
                last = System.currentTimeMillis();
                progress(listener, done, length, request);
            }
        }
        if (listener != null) {
            progress(listener, done, length, request);
        }
        return done;
    }

    private static void progress(ProgressListener listener, long done, long length, UploadRequest request) throws DropboxPartialFileException {
        listener.onProgress(done, length);
        if (request != null && request.aborted) {
            throw new DropboxPartialFileException("upload aborted");
        }
    }
}
