package com.zalletia.belnenex.http;

import android.content.Context;

import com.zalletia.belnenex.MimeUtil;
import com.zalletia.belnenex.URLHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Answers one HTTP connection of HttpServer: parses a Request and writes a Response. Serves the
 * files under rootDir: a directory is listed as HTML (with an upload form and delete buttons), a
 * file is sent (GET, HEAD, one byte range), a multipart POST to a directory uploads into it, and
 * DELETE or a POST with action=delete deletes through FileOrDirHelper. Paths in URLs are encoded
 * like URLHelper.encodePath, the form in which the box is sent them.
 */
public class RequestHandler implements Runnable {

    /**
     * Line end of HTTP heads and of multipart delimiters.
     */
    private static final String CRLF = "\r\n";

    private final Context context;
    private final Socket socket;
    private final File rootDir;

    public RequestHandler(Context context, Socket socket, File rootDir) {
        this.context = context;
        this.socket = socket;
        this.rootDir = rootDir;
    }

    /** Set by parse as soon as a request line is read, so run can remove its upload files. */
    private Request request;

    /**
     * Handles exactly one request per connection; the socket is closed at the end in every case,
     * as the Connection: close header says.
     */
    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Response response;
            try {
                // parse also stores the request in the field, so handle gets the same object that
                // was returned.
                response = parse(in) == null ? error(400, "Bad Request") : handle(request);
            } catch (IllegalArgumentException e) {
                response = error(400, "Bad Request");
            } catch (IOException e) {
                response = error(500, e.toString());
            }
            // Read from the field, so a request line that could not be parsed counts as not HEAD.
            write(response, socket.getOutputStream(),
                    request != null && "HEAD".equals(request.getMethod()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (request != null) {
                // Upload temp files are removed even when handling or writing failed.
                deleteTempFiles(request);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- parsing ----

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte up to LF; the LF is dropped.
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        // null only at the end of the stream with nothing read; an empty line gives "".
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString("UTF-8");
        // One trailing CR is cut, so both CRLF and a bare LF end a line.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void addParms(Request request, String query) {
        // "a=1&&b" gives a = "1" and b = ""; empty pairs are skipped, and keys and values are
        // decoded like paths.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            request.addParm(URLHelper.decodePath(key), URLHelper.decodePath(value));
        }
    }

    /** Returns null for a request that is not HTTP. */
    private Request parse(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        // There must be exactly three parts split on single spaces, so a doubled space makes the
        // request bad.
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[0].matches("[A-Z]+") || !parts[1].startsWith("/")
                || !parts[2].startsWith("HTTP/")) {
            return null;
        }
        Request request = new Request();
        // Set before the headers are read, so run knows the request even if parsing fails later.
        this.request = request;
        request.setMethod(parts[0]);
        // "HTTP/1.1" gives "1.1".
        request.setHttpVersion(parts[2].substring("HTTP/".length()));
        String url = parts[1];
        int q = url.indexOf('?');
        if (q >= 0) {
            // The query is cut off before the path is decoded, so an encoded "%3F" stays in the
            // path.
            addParms(request, url.substring(q + 1));
            url = url.substring(0, q);
        }
        request.setUrl(URLHelper.decodePath(url));
        // Headers end at the first empty line or at the end of the stream.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // A header line with no name before a colon makes the whole request bad.
            if (colon <= 0) {
                return null;
            }
            request.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = request.getHeader("Content-Length");
        if (length != null) {
            // A value that is not a number throws here, and run answers 400.
            long size = Long.parseLong(length.trim()); // NumberFormatException: bad request
            if (size < 0) {
                return null;
            }
            // The whole body, uploads included, is held in memory before any part is written out.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long left = size;
            int n;
            // Reads at most what is left, so no bytes past the body are taken.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                body.write(buffer, 0, n);
                left -= n;
            }
            // A body shorter than Content-Length makes the request bad.
            if (left > 0) {
                return null;
            }
            request.setBody(body.toByteArray());
            String type = request.getHeader("Content-Type");
            // startsWith accepts a trailing "; charset=..." on the type.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addParms(request, new String(request.getBody(), "UTF-8"));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(request, type);
            }
        }
        return request;
    }

    /**
     * Plain byte search: returns the first match at or after from, or -1 if none fits.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String attribute(String header, String name) {
        for (String item : header.split(";")) {
            item = item.trim();
            // name must be given in lowercase; the value keeps its case. For example, "name" in
            // form-data; name="f"; filename="a.txt" gives f, because "filename=" does not start
            // with "name=".
            if (item.toLowerCase(Locale.US).startsWith(name + "=")) {
                String value = item.substring(name.length() + 1);
                // One pair of surrounding quotes is removed; a lone quote is kept.
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Each file part goes to a temporary file: files maps the field name to that file's path and
     * parms maps the field name to the file name the client gave. Other parts become parms.
     */
    private void parseMultipart(Request request, String contentType) throws IOException {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null) {
            throw new IllegalArgumentException("no boundary");
        }
        byte[] body = request.getBody();
        // ISO-8859-1 turns each character into one byte, so the boundary matches the body byte for
        // byte.
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] headerEnd = (CRLF + CRLF).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        int index = 0;
        while (start >= 0) {
            // A part's headers begin after the delimiter and its CRLF.
            int partStart = start + delimiter.length + CRLF.length();
            // The CRLF before the next "--boundary" belongs to the delimiter, not to the part's
            // data.
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), partStart);
            // The closing "--boundary--" has no delimiter after it, so the loop stops there.
            if (next < 0 || partStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, partStart);
            // A part's headers must end before the next delimiter.
            if (headersEnd < 0 || headersEnd > next) {
                throw new IllegalArgumentException("bad part");
            }
            String disposition = null;
            // Only Content-Disposition is used; if it appears twice, the last one wins.
            for (String h : new String(body, partStart, headersEnd - partStart, "UTF-8").split(CRLF)) {
                if (h.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    disposition = h;
                }
            }
            int dataStart = headersEnd + headerEnd.length;
            // Parts without a name are skipped.
            String name = disposition == null ? null : attribute(disposition, "name");
            if (name != null) {
                String fileName = attribute(disposition, "filename");
                if (fileName == null) {
                    request.addParm(name, new String(body, dataStart, next - dataStart, "UTF-8"));
                } else if (fileName.length() > 0) {
                    // Repeated field names get a number from one counter shared by all fields:
                    // three files in "file" become "file", "file1" and "file2".
                    String key = request.getFiles().containsKey(name) ? name + (++index) : name;
                    File tmp = File.createTempFile("upload", ".tmp", context.getCacheDir());
                    FileOutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(body, dataStart, next - dataStart);
                    } finally {
                        out.close();
                    }
                    request.getFiles().put(key, tmp.getAbsolutePath());
                    // The parm under the same key holds the client's file name, which handle uses
                    // as the target name.
                    request.addParm(key, fileName);
                }
            }
            // Moves past the CRLF, so start points at the next "--boundary".
            start = next + CRLF.length();
        }
    }

    private static void deleteTempFiles(Request request) {
        // Only the temp copies are removed; handle's uploads into rootDir are separate files.
        for (String path : request.getFiles().values()) {
            new File(path).delete();
        }
    }

    // ---- answering ----

    private static Response error(int status, String message) {
        // Also gives the plain 200 answer to a DELETE.
        Response response = new Response(status);
        response.setContentType("text/plain; charset=utf-8");
        try {
            response.setBody((status + " " + message + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
        }
        return response;
    }

    private static Response redirect(String location) {
        // With 303 the browser follows with a GET, so reloading the page after an upload or delete
        // does not post again.
        Response response = new Response(303);
        response.addHeader("Location", location);
        return response;
    }

    /** The URL of a file given by its path under the canonical root. */
    private String urlOf(File file) throws IOException {
        // The file's path must begin with the canonical root, since the prefix is cut by length.
        // With root /sdcard/share, the folder /sdcard/share/Music gives "/Music/" and the root
        // itself gives "/".
        String root = rootDir.getCanonicalPath();
        String path = file.getAbsolutePath().substring(root.length());
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (file.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }
        return URLHelper.encodePath(path);
    }

    private Response handle(Request request) throws IOException {
        // Canonical, so urlOf can cut the canonical root off it.
        File file = new File(rootDir, request.getUrl()).getCanonicalFile();
        String method = request.getMethod();
        // Delete comes either as DELETE or as the listing's form, which can only POST, with
        // action=delete.
        if ("DELETE".equals(method) || ("POST".equals(method) && "delete".equals(request.getParm("action")))) {
            if (!file.exists()) {
                return error(404, "Not Found");
            }
            File parent = file.getParentFile();
            // Folders are removed together with their contents.
            boolean deleted = file.isDirectory() ? FileOrDirHelper.deleteRecursively(file)
                    : FileOrDirHelper.deleteFile(file.getPath());
            if (!deleted) {
                return error(500, "Cannot delete " + file.getName());
            }
            // DELETE gets a plain 200; the form is sent back to the parent's listing.
            return "DELETE".equals(method) ? error(200, "OK") : redirect(urlOf(parent));
        }
        if ("POST".equals(method)) {
            // Uploads go only into an existing folder.
            if (!file.isDirectory()) {
                return error(404, "Not Found");
            }
            for (Map.Entry<String, String> entry : request.getFiles().entrySet()) {
                // The target takes the client's file name; an existing file of that name is
                // overwritten.
                copy(new File(entry.getValue()), new File(file, request.getParm(entry.getKey())));
            }
            return redirect(urlOf(file));
        }
        if (!file.exists()) {
            return error(404, "Not Found");
        }
        if (file.isDirectory()) {
            return listing(file);
        }
        // Every other method, GET and HEAD included, reads the file.
        return download(file, request.getHeader("Range"));
    }

    private static void copy(File from, File to) throws IOException {
        // The nested try blocks close each stream even if the other fails.
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private Response download(File file, String range) throws IOException {
        if (!file.canRead()) {
            return error(403, "Forbidden");
        }
        long length = file.length();
        // Without a usable range the whole file is sent; an empty file gives 0..-1, a body of 0
        // bytes.
        long first = 0;
        long last = length - 1;
        Response response = new Response(200);
        // Only a single range is honoured; a header with a comma gets the whole file with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            // The -1 keeps an empty end: "bytes=500-" gives ["500", ""].
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            try {
                if (bounds[0].length() == 0) {
                    // Suffix range: "bytes=-300" of a 1000-byte file gives 700..999; a suffix
                    // longer than the file starts at 0.
                    first = Math.max(0, length - Long.parseLong(bounds[1]));
                } else {
                    first = Long.parseLong(bounds[0]);
                    if (bounds[1].length() > 0) {
                        // The end is clamped: "bytes=0-5000" of 1000 bytes gives 0..999.
                        last = Math.min(last, Long.parseLong(bounds[1]));
                    }
                }
            } catch (NumberFormatException e) {
                return error(400, "Bad Range");
            }
            if (first >= length || first > last) {
                response = error(416, "Range Not Satisfiable");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            response.setStatusCode(206);
            // For example, "bytes 500-999/1000".
            response.addHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        InputStream in = new FileInputStream(file);
        long skipped = 0;
        while (skipped < first) {
            // skip may move fewer bytes than asked, so it repeats until first is reached.
            skipped += in.skip(first - skipped);
        }
        response.setContentType(MimeUtil.getMimeType(file.getName()));
        response.addHeader("Accept-Ranges", "bytes");
        // The range is inclusive: 500..999 gives 500 bytes. write closes the stream.
        response.setBodyStream(in, last - first + 1);
        return response;
    }

    private static String html(String text) {
        // "&" is replaced first, so the entities added afterwards are not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private Response listing(File dir) throws IOException {
        File[] files = dir.listFiles();
        // An unreadable folder is listed as empty.
        if (files == null) {
            files = new File[0];
        }
        // Folders come first, then names in order with case ignored.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        String self = urlOf(dir);
        StringBuilder page = new StringBuilder();
        // Title and heading show the decoded path; links and form actions keep the encoded URL,
        // escaped for HTML.
        page.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(URLHelper.decodePath(self))).append("</title></head><body>\n<h2>")
                .append(html(URLHelper.decodePath(self))).append("</h2>\n")
                .append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"")
                .append(html(self)).append("\"><input type=\"file\" name=\"file\" multiple>")
                .append("<input type=\"submit\" value=\"Upload\"></form>\n<table>\n");
        // The root gets no ".." row.
        if (!dir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
            page.append("<tr><td><a href=\"").append(html(urlOf(dir.getCanonicalFile().getParentFile())))
                    .append("\">..</a></td></tr>\n");
        }
        for (File f : files) {
            String link = html(urlOf(f));
            // Each row's delete form posts action=delete to the entry's own URL, which handle
            // takes as a delete.
            page.append("<tr><td><a href=\"").append(link).append("\">").append(html(f.getName()))
                    .append(f.isDirectory() ? "/" : "").append("</a></td><td>")
                    .append(f.isDirectory() ? "" : String.valueOf(f.length())).append("</td><td>")
                    .append("<form method=\"post\" action=\"").append(link)
                    .append("\"><input type=\"hidden\" name=\"action\" value=\"delete\">")
                    .append("<input type=\"submit\" value=\"Delete\"></form></td></tr>\n");
        }
        page.append("</table></body></html>\n");
        Response response = new Response(200);
        response.setContentType("text/html; charset=utf-8");
        response.setBody(page.toString().getBytes("UTF-8"));
        return response;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 303: return "See Other";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            // Every other code, such as 500, is reported as "Internal Server Error".
            default: return "Internal Server Error";
        }
    }

    private static void write(Response response, OutputStream socketOut, boolean headOnly)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/").append(response.getHttpVersion()).append(' ')
                .append(response.getStatusCode()).append(' ').append(reason(response.getStatusCode()))
                .append(CRLF);
        head.append("Date: ").append(response.getDate()).append(CRLF);
        // Matches run, which serves one request per socket.
        head.append("Connection: close").append(CRLF);
        // HEAD also gets the size of the body it is not sent.
        head.append("Content-Length: ").append(response.getBodySize()).append(CRLF);
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
        }
        head.append(CRLF);
        // Buffered so the head and body leave in large writes; the flush at the end sends what is
        // left.
        OutputStream out = new java.io.BufferedOutputStream(socketOut, 16 * 1024);
        out.write(head.toString().getBytes("UTF-8"));
        InputStream body = response.getBody();
        if (body != null) {
            try {
                if (!headOnly) {
                    byte[] buffer = new byte[16 * 1024];
                    long left = response.getBodySize();
                    int n;
                    // At most getBodySize bytes are copied, so a range ending before the end of
                    // the file stops there.
                    while (left > 0 && (n = body.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            } finally {
                // The body stream, for a download the file, is closed even for HEAD or on error.
                body.close();
            }
        }
        out.flush();
    }
}
