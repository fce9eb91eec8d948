/*
 * Stand-in for the Wi-Fi action camera, a device that is not rebuilt here. It keeps a camera's
 * state (settings, recording and its start time, battery, SD card, Wi-Fi name and key, a media
 * folder of small real JPEG and MP4 files) and answers, on 127.0.0.1, the AIT HTTP commands and
 * the Novatek "/?custom=1&cmd=NNNN" commands on port 80, serves media files and thumbnails there,
 * and answers the Ambarella JSON session on port 7878 and its data port 8787. Every answer is
 * computed from the state; a set command changes it.
 */
package com.cyteno.intercomcamera.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStandIn {
    public static final String AIT_PREFIX = "/SD/DCIM/100MEDIA/";
    public static final String AMBA_FOLDER = "/tmp/SD0/DCIM/";
    public static final String AMBA_PREFIX = AMBA_FOLDER + "100MEDIA/";

    public final File folder;
    public String version;
    public String ssid;
    public String key;
    public String cameraClock;
    public int battery;
    public int sd0;
    public int wifiChannel;
    public String sensorMode;
    public boolean recording;
    public long recordStart;
    public boolean answering;
    /** Milliseconds each thumbnail or media file takes to send, as over a slow Wi-Fi link. */
    public int sendDelay;
    /** When set, the body of every Novatek answer, as from a camera that is busy or updating. */
    public String novatekReply;
    /** AIT and Novatek setting values by name. */
    public final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** Ambarella setting values by key, and the values each offers. */
    public final Map<String, String> ambaSettings = new LinkedHashMap<String, String>();
    public final Map<String, List<String>> ambaOptions = new LinkedHashMap<String, List<String>>();

    String pendingSsid;
    String pendingKey;
    int fileNumber = 0;
    HttpServer httpServer;
    final List<Writer> sessions = new CopyOnWriteArrayList<Writer>();

    public CameraStandIn(File folder) throws IOException {
        this.folder = folder;
        reset();
    }

    /** Back to the state of a camera just switched on: two media, default settings. */
    public synchronized void reset() throws IOException {
        format();
        folder.mkdirs();
        version = "1.5.1";
        ssid = "CAMERA-STANDIN";
        key = "standin00";
        cameraClock = null;
        battery = 80;
        sd0 = 0;
        wifiChannel = 1;
        sensorMode = "Videomode";
        recording = false;
        answering = true;
        sendDelay = 0;
        novatekReply = null;
        pendingSsid = pendingKey = null;
        fileNumber = 0;
        String[][] values = {{"VideoMode", "VIDEO"}, {"VideoRes", "1080P60"}, {"DateCaption", "ON"}, {"SpeakerSound", "ON"},
                {"AutoSleep", "OFF"}, {"TimelapseInterval", "1SEC"}, {"MicGain", "MEDIUM"}, {"VideoQuality", "FINE"},
                {"DateFormat", "MDY"}, {"EV", "0"}, {"CaptureSize", "0"}, {"Resolution", "0"}, {"AutoRecording", "0"}};
        for (String[] value : values) settings.put(value[0], value[1]);
        ambaSetting("video_mode", "normal", "normal", "timelapse", "loop_record");
        ambaSetting("video_resolution", "1920x1080 60P", "3840x2160 30P", "2560x1440 30P", "1920x1080 60P", "1920x1080 30P", "EIS 1920x1080 60P");
        ambaSetting("timelapse_interval", "2", "1", "2", "5", "10");
        ambaSetting("mic_gain", "medium", "low", "medium", "high");
        ambaSetting("date_caption", "on", "on", "off");
        ambaSetting("led", "on", "on", "off");
        addVideo();
        addPhoto();
    }

    void ambaSetting(String key, String value, String... options) {
        ambaSettings.put(key, value);
        List<String> list = new ArrayList<String>();
        for (String option : options) list.add(option);
        ambaOptions.put(key, list);
    }

    // ------------------------------------------------------------------ media folder

    byte[] sample(String name) throws IOException {
        InputStream inputStream = CameraStandIn.class.getResourceAsStream("/camera/" + name);
        try {
            return inputStream.readAllBytes();
        } finally {
            inputStream.close();
        }
    }

    /** A recorded video leaves its main file "xA.MP4" and its second stream "xB.MP4". */
    public synchronized String addVideo() throws IOException {
        String name = String.format(Locale.US, "FILE%04dA.MP4", ++fileNumber);
        Files.write(new File(folder, name).toPath(), sample("sample.mp4"));
        Files.write(new File(folder, name.replace("A.MP4", "B.MP4")).toPath(), sample("sample.mp4"));
        return name;
    }

    public synchronized String addPhoto() throws IOException {
        String name = String.format(Locale.US, "FILE%04d.JPG", ++fileNumber);
        Files.write(new File(folder, name).toPath(), sample("sample.jpg"));
        return name;
    }

    /** The main files, newest first; second streams are not listed. */
    public synchronized List<String> listFiles() {
        List<String> names = new ArrayList<String>();
        String[] all = folder.list();
        if (all != null) {
            for (String name : all) if (!name.endsWith("B.MP4")) names.add(name);
        }
        names.sort(null);
        java.util.Collections.reverse(names);
        return names;
    }

    File fileOfPath(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : new File(folder, name);
    }

    /** The bytes of a file or of its thumbnail, sent after sendDelay. */
    byte[] send(File file, boolean thumbnail) throws IOException {
        try {
            Thread.sleep(sendDelay);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!thumbnail) return Files.readAllBytes(file.toPath());
        return file.getName().endsWith(".JPG") ? Files.readAllBytes(file.toPath()) : sample("sample.jpg");
    }

    synchronized void format() {
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    synchronized void setRecording(boolean on) throws IOException {
        if (recording && !on) addVideo();
        if (!recording && on) recordStart = System.currentTimeMillis();
        recording = on;
    }

    long recordSeconds() {
        return recording ? (System.currentTimeMillis() - recordStart) / 1000 : 0;
    }

    /** A recording started with the camera's own button, told to every session. */
    public void startRecordingOnCamera() throws Exception {
        setRecording(true);
        notifySessions(new JSONObject().put("msg_id", 7).put("type", "start_video_record"));
    }

    public void notifySessions(JSONObject notification) {
        for (Writer writer : sessions) {
            try {
                synchronized (writer) {
                    writer.write(notification + "\n");
                    writer.flush();
                }
            } catch (IOException e) {
                sessions.remove(writer);
            }
        }
    }

    // ------------------------------------------------------------------ servers

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, 80), 16);
        httpServer.createContext("/", this::handleHttp);
        httpServer.start();
        accept(listen(loopback, 7878), true);
        accept(listen(loopback, 8787), false);
    }

    static ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port), 16);
        return server;
    }

    void accept(final ServerSocket server, final boolean session) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    Thread connection = new Thread(() -> {
                        try {
                            if (!answering) return;
                            if (session) handleSession(socket);
                            else handleData(socket);
                        } catch (Exception e) {
                            // the connection ends
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // closed
                            }
                        }
                    });
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // the server stopped
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void handleHttp(HttpExchange exchange) throws IOException {
        try {
            if (!answering) {
                exchange.close();
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            byte[] body;
            String type = "text/plain";
            if (path.equals("/cgi-bin/Config.cgi")) {
                body = ait(query.get("action"), query.get("property"), query.get("value")).getBytes(StandardCharsets.UTF_8);
            } else if ("1".equals(query.get("custom"))) {
                body = novatek(query.get("cmd"), query.get("par")).getBytes(StandardCharsets.UTF_8);
                type = "text/xml";
            } else {
                File file = fileOfPath(path);
                if (file == null || !file.exists()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                body = send(file, path.startsWith("/thumb/"));
                type = "application/octet-stream";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream outputStream = exchange.getResponseBody();
            outputStream.write(body);
            outputStream.close();
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------ AIT

    String status() {
        return "record=" + (recording ? 1 : 0) + "\nrecordTime=" + recordSeconds() + "\nmode=" + sensorMode + "\nsd0=" + sd0
                + "\nbattery=" + battery + "\nwifiChannel=" + wifiChannel + "\n";
    }

    synchronized String ait(String action, String property, String value) throws IOException {
        String ok = "rval=0\n";
        String refused = "rval=-1\n";
        if ("get".equals(action)) {
            switch (property) {
                case "Net.WIFI_AP":
                    return "ssid=" + ssid + "\nkey=" + key + "\n";
                case "Camera.Status":
                case "Camera.Record":
                    return status();
                case "Camera.Menu":
                    StringBuilder menu = new StringBuilder();
                    for (Map.Entry<String, String> entry : settings.entrySet()) menu.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                    return menu.toString();
                case "Camera.BasicInfo":
                    return "version=" + version + "\n";
                case "Camera.Battery":
                    return "battery=" + battery + "\n";
                case "Camera.Preview.AV1":
                    return "Videomode".equals(sensorMode) ? ok : refused;
                default:
                    return refused;
            }
        } else if ("set".equals(action)) {
            switch (property) {
                case "Net.WIFI_AP":
                    String[] wifi = value.split(",", 2);
                    if (wifi.length < 2) return refused;
                    pendingSsid = wifi[0];
                    pendingKey = wifi[1];
                    return ok;
                case "Net.Dev":
                    if (pendingSsid == null) return refused;
                    ssid = pendingSsid;
                    key = pendingKey;
                    pendingSsid = pendingKey = null;
                    return ok;
                case "Video":
                    if (value.equals("record")) {
                        setRecording(!recording);
                        return status();
                    }
                    if (sd0 != 0) return refused;
                    addPhoto();
                    return ok;
                case "SD0":
                    format();
                    return ok;
                default:
                    if (!settings.containsKey(property)) return refused;
                    settings.put(property, value);
                    return ok;
            }
        } else if ("dir".equals(action)) {
            StringBuilder list = new StringBuilder();
            List<String> names = listFiles();
            list.append("count=").append(names.size()).append('\n');
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (int i = 0; i < names.size(); i++) {
                File file = new File(folder, names.get(i));
                list.append("name").append(i).append('=').append(AIT_PREFIX).append(names.get(i)).append('\n');
                list.append("size").append(i).append('=').append(file.length()).append('\n');
                list.append("time").append(i).append('=').append(format.format(new Date(file.lastModified()))).append('\n');
                list.append("runningTime").append(i).append('=').append(names.get(i).endsWith(".MP4") ? "2.0" : "0").append('\n');
            }
            return list.toString();
        } else if ("del".equals(action)) {
            File file = fileOfPath(value);
            return file != null && file.delete() ? ok : refused;
        }
        return refused;
    }

    // ------------------------------------------------------------------ Novatek

    static String function(String cmd, String status, String tag, String value) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Function><Cmd>" + cmd + "</Cmd><Status>" + status + "</Status>"
                + (tag == null ? "" : "<" + tag + ">" + value + "</" + tag + ">") + "</Function>";
    }

    synchronized String novatek(String cmd, String par) throws IOException {
        if (novatekReply != null) return novatekReply;
        switch (cmd) {
            case "3037":
                return function(cmd, "0", "Value", recording ? "1" : "Videomode".equals(sensorMode) ? "0" : "4");
            case "2016":
                return function(cmd, recording ? "0" : "-1", "Value", String.valueOf(recordSeconds()));
            case "3012":
                return function(cmd, "0", "String", version);
            case "2001":
                setRecording("1".equals(par));
                return function(cmd, "0", null, null);
            case "3019":
                return function(cmd, "0", "Value", battery > 100 ? "5" : battery >= 88 ? "0" : battery >= 63 ? "1" : battery >= 38 ? "2" : battery >= 13 ? "3" : "4");
            case "3024":
                return function(cmd, "0", "Value", sd0 == 0 ? "1" : sd0 == 1 ? "0" : "2");
            case "3002":
                return function(cmd, "0", "Value", recording ? "1" : "0");
            case "2015":
                return function(cmd, "0", null, null);
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LIST><SSID>" + ssid + "</SSID><PASSPHRASE>" + key + "</PASSPHRASE></LIST>";
            case "3014":
                StringBuilder status = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Function>");
                String[][] pairs = {{"2002", "Resolution"}, {"1002", "CaptureSize"}, {"2005", "EV"}, {"2012", "AutoRecording"}, {"2025", "VideoQuality"}};
                for (String[] pair : pairs) status.append("<Cmd>").append(pair[0]).append("</Cmd><Status>").append(settings.get(pair[1])).append("</Status>");
                return status.append("</Function>").toString();
            case "3031":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LIST><Item><Cmd>2002</Cmd><MenuList>"
                        + "<Option><Index>0</Index><Id>1080P60</Id></Option><Option><Index>1</Index><Id>1080P30</Id></Option></MenuList></Item>"
                        + "<Item><Cmd>2005</Cmd><MenuList><Option><Index>0</Index><Id>-1</Id></Option><Option><Index>1</Index><Id>0</Id></Option>"
                        + "<Option><Index>2</Index><Id>+1</Id></Option></MenuList></Item></LIST>";
            case "2002":
                return novatekSet(cmd, "Resolution", par);
            case "1002":
                return novatekSet(cmd, "CaptureSize", par);
            case "2005":
                return novatekSet(cmd, "EV", par);
            case "2012":
                return novatekSet(cmd, "AutoRecording", par);
            case "2025":
                return novatekSet(cmd, "VideoQuality", par);
            default:
                return function(cmd, "-256", null, null);
        }
    }

    String novatekSet(String cmd, String name, String par) {
        if (par == null) return function(cmd, "-1", null, null);
        settings.put(name, par);
        return function(cmd, "0", null, null);
    }

    // ------------------------------------------------------------------ Ambarella

    void handleSession(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        sessions.add(writer);
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!answering) return;
                JSONObject reply = amba(new JSONObject(line));
                synchronized (writer) {
                    writer.write(reply + "\n");
                    writer.flush();
                }
            }
        } finally {
            sessions.remove(writer);
        }
    }

    synchronized JSONObject amba(JSONObject request) throws Exception {
        int msgId = request.getInt("msg_id");
        JSONObject reply = new JSONObject().put("msg_id", msgId).put("rval", 0);
        String param = request.optString("param");
        switch (msgId) {
            case 257:
                return reply.put("param", 1 + (int) (System.nanoTime() & 0xffff));
            case 11:
                return reply.put("fw_ver", version).put("battery", battery).put("sd", sd0).put("wifi_channel", wifiChannel)
                        .put("piv", true).put("mode", sensorMode);
            case 3:
                JSONArray all = new JSONArray();
                for (Map.Entry<String, String> entry : ambaSettings.entrySet()) all.put(new JSONObject().put(entry.getKey(), entry.getValue()));
                return reply.put("param", all);
            case 9:
                return ambaOptions.containsKey(param) ? reply.put("param", param).put("options", new JSONArray(ambaOptions.get(param))) : reply.put("rval", -9);
            case 2:
                String type = request.getString("type");
                if (type.equals("camera_clock")) {
                    cameraClock = param;
                } else if (ambaOptions.containsKey(type) && ambaOptions.get(type).contains(param)) {
                    ambaSettings.put(type, param);
                } else {
                    reply.put("rval", -14);
                }
                return reply;
            case 515:
                return recording ? reply.put("param", recordSeconds()) : reply.put("rval", -4);
            case 513:
            case 514:
                if ((msgId == 513) == recording) return reply.put("rval", -4);
                setRecording(msgId == 513);
                return reply;
            case 769:
                if (sd0 != 0) return reply.put("rval", -4);
                return reply.put("param", AMBA_PREFIX + addPhoto());
            case 4:
                format();
                return reply;
            case 1282:
                JSONArray listing = new JSONArray();
                if (param.equals(AMBA_FOLDER)) listing.put("100MEDIA/");
                else if (param.equals(AMBA_PREFIX)) for (String name : listFiles()) listing.put(name);
                return reply.put("listing", listing);
            case 1281:
                File file = fileOfPath(param);
                return file != null && file.delete() ? reply : reply.put("rval", -26);
            case 1536:
                return reply.put("ssid", ssid).put("key", key);
            case 1537:
                JSONObject wifi = request.getJSONObject("param");
                ssid = wifi.getString("ssid");
                key = wifi.getString("key");
                return reply;
            case 13:
            case 259:
            case 260:
                return reply;
            default:
                return reply.put("rval", -13);
        }
    }

    void handleData(Socket socket) throws Exception {
        JSONObject request = new JSONObject(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        File file = fileOfPath(request.getString("param"));
        if (file == null || !file.exists()) return;
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(send(file, request.getInt("msg_id") == 1025));
        outputStream.flush();
    }
}
