// Replacement for the Lebian update server and the chat server, which cannot be had here: a small HTTP
// server over a store folder. Every answer is computed from the store and the query, and each request
// it answered is kept in `requests`. Store layout: modules/TYPE-VCODE.zip (TYPE main, must, ui, vm),
// game/VCODE.apk, res/1/* and res/2/* (first and second load), faq/ID.html; files/PATH serves store/PATH.
package com.ralvelia.magicrystal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {
    private static final Pattern MODULE = Pattern.compile("(main|must|ui|vm)-(\\d+)\\.zip");
    private static final Pattern GAME = Pattern.compile("(\\d+)\\.apk");
    /** The query parameter that carries the client's version of each module type. */
    private static final Map<String, String> VERSION_PARAM = new HashMap<String, String>();

    static {
        VERSION_PARAM.put("main", "mainver");
        VERSION_PARAM.put("must", "mustver");
        VERSION_PARAM.put("ui", "uiver");
        VERSION_PARAM.put("vm", "compver");
    }

    /** Each request answered: "PATH?QUERY", followed by " BODY" for a request with a body. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File store;
    private final HttpServer http;

    public ReplacementServer(File store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::answer);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private File[] list(String dir) {
        File[] files = new File(store, dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private String fileAttributes(String root, String path, File file) throws IOException {
        return " url=\"" + root + "files/" + path + "\" size=\"" + file.length() + "\" md5=\"" + md5(file) + "\"";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        in.transferTo(sent);
        requests.add(path + (query == null ? "" : "?" + query) + (sent.size() == 0 ? "" : " " + sent));
        Map<String, String> params = params(query);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String root = "http://" + host + "/";
        int code = 200;
        byte[] body;
        if (path.equals("getdomain.php")) {
            body = ("<dlist sn=\"" + host + "\" ln=\"" + host + "\" sl=\"0\"/>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("chksdkupdate.php")) {
            StringBuilder xml = new StringBuilder("<list>");
            for (File file : list("modules")) {
                Matcher m = MODULE.matcher(file.getName());
                if (m.matches() && number(m.group(2)) > number(params.get(VERSION_PARAM.get(m.group(1))))) {
                    xml.append("<info tp=\"").append(m.group(1)).append("\" flag=\"0\" source=\"").append(root)
                            .append("files/modules/").append(file.getName()).append("\" vcode=\"").append(m.group(2))
                            .append("\" vsize=\"").append(file.length()).append("\" vmd5=\"").append(md5(file))
                            .append("\"/>");
                }
            }
            body = xml.append("</list>").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("chkgameupdate.php")) {
            File newest = null;
            int newestCode = number(params.get("vercode"));
            for (File file : list("game")) {
                Matcher m = GAME.matcher(file.getName());
                if (m.matches() && number(m.group(1)) > newestCode) {
                    newest = file;
                    newestCode = number(m.group(1));
                }
            }
            body = (newest == null ? "<game/>" : "<game vcode=\"" + newestCode + "\""
                    + fileAttributes(root, "game/" + newest.getName(), newest) + "/>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("reslist.php")) {
            StringBuilder xml = new StringBuilder("<list>");
            for (String load : new String[]{"1", "2"}) {
                for (File file : list("res/" + load)) {
                    xml.append("<res name=\"").append(file.getName()).append('"')
                            .append(fileAttributes(root, "res/" + load + "/" + file.getName(), file))
                            .append(" load=\"").append(load).append("\"/>");
                }
            }
            body = xml.append("</list>").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("crashreport.php") || path.equals("statistics.php")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = path.equals("faq.php") ? new File(store, "faq/" + params.get("id") + ".html")
                    : path.startsWith("files/") ? new File(store, path.substring("files/".length())) : null;
            if (file != null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
