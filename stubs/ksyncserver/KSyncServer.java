/*
 * 同步服务器的替身(stand-in): 真正的同步服务器在此无法获得, 这里按 ../shared/protocol.md 用JDK自带的HttpServer
 * 和fastjson实现它的应答, 供测试和本地调试使用。数据读自数据文件夹的app.json, 上传的数据只保存在内存中,
 * 上传的文件保存在数据文件夹的files/<folder>/下。
 * 启动: java ksyncserver.KSyncServer <端口> <数据文件夹>
 */
package ksyncserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KSyncServer {
    private final JSONObject data;
    private final JSONObject app;
    private final File files;
    private HttpServer server;

    public KSyncServer(File dataFolder) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(new File(dataFolder, "app.json").toPath()), UTF_8));
        app = data.getJSONObject("app");
        files = new File(dataFolder, "files");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new KSyncServer(new File(args[1])).start(Integer.parseInt(args[0])));
    }

    /**
     * Listens on 127.0.0.1 (port 0 takes a free one) and returns the base address.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            File folder = new File(files, String.valueOf(params.get("folder")));
            if ("/upload".equals(exchange.getRequestURI().getPath())) {
                folder.mkdirs();
                Files.write(new File(folder, params.get("file")).toPath(), body);
                reply = "上传成功";
            } else {
                switch (String.valueOf(params.get("cmd"))) {
                    case "connecting":
                        reply = connecting(params);
                        break;
                    case "down_data":
                        List<JSONObject> rows = newRows(params.get("tbl"), params.get("lst"), params);
                        int pageSize = app.getIntValue("page_size");
                        int from = Math.min((Integer.parseInt(params.get("page")) - 1) * pageSize, rows.size());
                        reply = rows.subList(from, Math.min(from + pageSize, rows.size()));
                        break;
                    case "down_data_all":
                        JSONObject all = new JSONObject();
                        for (String tbl : data.getJSONObject("rows").keySet()) {
                            if (params.containsKey(tbl)) {
                                all.put(tbl, newRows(tbl, params.get(tbl), params));
                            }
                        }
                        reply = all;
                        break;
                    case "upload_data":
                        reply = "共接收" + uploadData(JSON.parseObject(new String(body, UTF_8))) + "条记录";
                        break;
                    case "down_file_compare":
                        List<String> serverLacks = fileNames(folder);
                        serverLacks.removeAll(JSON.parseArray(new String(body, UTF_8), String.class));
                        reply = serverLacks;
                        break;
                    case "upload_file_compare":
                        List<String> deviceHas = JSON.parseArray(new String(body, UTF_8), String.class);
                        deviceHas.removeAll(fileNames(folder));
                        reply = deviceHas;
                        break;
                    case "down_file":
                        File file = new File(folder, params.get("file"));
                        if (file.isFile()) {
                            reply = Files.readAllBytes(file.toPath());
                        } else {
                            code = 404;
                            reply = "没有文件" + params.get("file");
                        }
                        break;
                    default:
                        code = 400;
                        reply = "未知命令";
                }
            }
        } catch (Exception ex) {
            code = 500;
            reply = String.valueOf(ex);
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply
                : (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * "app" only for the server's appid; "struct" only when the device's dbversion differs.
     */
    private JSONObject connecting(Map<String, String> params) {
        JSONObject reply = new JSONObject();
        if (app.getString("appid").equals(params.get("appid"))) {
            reply.put("app", app);
            reply.put("sync_model", app.getString("sync_model"));
            reply.put("syncTables", data.get("syncTables"));
            if (!app.getString("dbversion").equals(params.get("dbversion"))) {
                reply.put("struct", data.get("struct"));
            }
        }
        return reply;
    }

    /**
     * Rows of tbl changed after lst (yyyyMMddHHmmss), oldest first; a parameter that names a
     * column keeps only the rows with that value.
     */
    private List<JSONObject> newRows(String tbl, String lst, Map<String, String> params) {
        String modifyField = app.getString("modify_field");
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : data.getJSONObject("rows").getJSONArray(tbl)) {
            JSONObject row = (JSONObject) o;
            boolean keep = String.valueOf(row.get(modifyField)).replaceAll("\\D", "").compareTo(lst) > 0;
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (row.containsKey(param.getKey()) && !param.getValue().equals(row.getString(param.getKey()))) {
                    keep = false;
                }
            }
            if (keep) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> String.valueOf(row.get(modifyField))));
        return rows;
    }

    /**
     * Each row replaces the stored row with the same pk_name value, or is added.
     */
    private int uploadData(JSONObject upload) {
        int count = 0;
        for (Object o : data.getJSONArray("syncTables")) {
            JSONObject tbl = (JSONObject) o;
            String tblName = tbl.getString("tbl_name"), pk = tbl.getString("pk_name");
            JSONArray stored = data.getJSONObject("rows").getJSONArray(tblName);
            for (Object u : upload.getJSONArray(tblName) == null ? new JSONArray() : upload.getJSONArray(tblName)) {
                JSONObject row = (JSONObject) u;
                stored.removeIf(old -> String.valueOf(((JSONObject) old).get(pk)).equals(row.getString(pk)));
                stored.add(row);
                count++;
            }
        }
        return count;
    }

    private static List<String> fileNames(File folder) {
        String[] names = folder.list();
        List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        list.sort(null);
        return list;
    }
}
