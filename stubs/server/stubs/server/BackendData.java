/*
 * Loads brands, models, firmware, the mapping catalogue and users from JSON data files, read from
 * a folder or, when no folder is found, from class-path resources, and keeps them in mutable
 * in-memory lists owned by one server. The by-id, by-name and by-code lookups walk these lists in
 * order and return the first match or null, while createUser and nextDeviceId number new entries
 * one above the highest existing numeric id. Login tokens live only in the tokens map, which
 * starts with the users' own token fields and grows through issueToken. The profile, device,
 * association and mapping JSON builders fall back to the first language of the latest version, or
 * to the map type, when the asked language or a localized name is missing. binary() builds file
 * bytes from an ASCII header and a pseudo-random sequence seeded by the name's hash, so the same
 * name, kind and version always give the same bytes. The class takes no locks of its own;
 * BackendServer serializes access by synchronizing on the instance.
 */
package stubs.server;

/*
 * Stand-in for the app's backend (issue 9): the data of the replacement server. It is loaded from the JSON
 * files in stubs/server/data/ (users with their passwords, linked social accounts, devices, associated mappings
 * and notification tokens; brands; models; the mapping catalogue with versions, languages and binaries; firmware
 * per device type and brand) and kept in memory per server instance, so every server starts from the files.
 * Binaries are not stored: their bytes are generated deterministically from the binary's name, kind and version.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendData {

    /** System property naming the data folder; without it stubs/server/data is looked up from the working dir. */
    public static final String DATA_PROPERTY = "upmap.server.data";

    public static class Social {
        public String typeAuthentication;
        public String socialUserId;
    }

    public static class Device {
        public int deviceId;
        public String deviceSerial;
        public String deviceTypeCodeEos;
        public String deviceDescription;
        public String modelCodeEos;
        public String motorcycleSerial;

        Device copy() {
            Device d = new Device();
            d.deviceId = deviceId;
            d.deviceSerial = deviceSerial;
            d.deviceTypeCodeEos = deviceTypeCodeEos;
            d.deviceDescription = deviceDescription;
            d.modelCodeEos = modelCodeEos;
            d.motorcycleSerial = motorcycleSerial;
            return d;
        }
    }

    /** A mapping of the catalogue associated with one of the user's devices (bought, or installed). */
    public static class Association {
        public int mappingId;
        public int deviceId;
        public boolean isInstalled;
        public String currentVersion;

        Association copy() {
            Association a = new Association();
            a.mappingId = mappingId;
            a.deviceId = deviceId;
            a.isInstalled = isInstalled;
            a.currentVersion = currentVersion;
            return a;
        }
    }

    public static class NotificationToken {
        public String notificationToken;
        public String tokenType;
    }

    public static class User {
        public String userId;
        public String userName;
        public String password;
        /** A token valid from the start, besides those issued by login (optional). */
        public String token;
        public List<Social> social = new ArrayList<>();
        public List<Device> devices = new ArrayList<>();
        public List<Association> mappings = new ArrayList<>();
        public List<NotificationToken> notificationTokens = new ArrayList<>();
    }

    public static class Firmware {
        public String deviceTypeCodeEos;
        public int brandId;
        public String version;
        public String binaryName;
        public int size;
    }

    public static class Language {
        public String language;
        public String name;
        public String description;
    }

    public static class Version {
        public String version;
        public String binayName;
        public int size;
        public List<Language> languages = new ArrayList<>();
    }

    /** A mapping of the catalogue; versions[0] is the latest one. */
    public static class Mapping {
        public int mappingId;
        public String modelCodeEos;
        public String mapType;
        public String price;
        public List<Version> versions = new ArrayList<>();

        public Version latest() {
            return versions.isEmpty() ? null : versions.get(0);
        }

        public Language language(String lang) {
            Version v = latest();
            if (v == null || v.languages.isEmpty()) return null;
            for (Language l : v.languages) {
                if (l.language != null && l.language.equals(lang)) return l;
            }
            return v.languages.get(0);
        }
    }

    final Path dataDir;
    final List<JsonObject> brands = new ArrayList<>();
    final List<JsonObject> models = new ArrayList<>();
    final List<Firmware> firmware;
    final List<Mapping> mappings;
    final List<User> users;
    /** Issued token -> userId. */
    final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Loads the data files from the given folder (null: the default folder, see {@link #findDataDir()}). */
    public BackendData(Path dir) throws IOException {
        dataDir = dir != null ? dir : findDataDir();
        Gson gson = new Gson();
        for (JsonElement e : JsonParser.parseString(read("brands.json")).getAsJsonArray()) brands.add(e.getAsJsonObject());
        for (JsonElement e : JsonParser.parseString(read("models.json")).getAsJsonArray()) models.add(e.getAsJsonObject());
        firmware = gson.fromJson(read("firmware.json"), new TypeToken<List<Firmware>>() {}.getType());
        mappings = gson.fromJson(read("mappings.json"), new TypeToken<List<Mapping>>() {}.getType());
        users = gson.fromJson(read("users.json"), new TypeToken<List<User>>() {}.getType());
        for (User u : users) {
            if (u.social == null) u.social = new ArrayList<>();
            if (u.devices == null) u.devices = new ArrayList<>();
            if (u.mappings == null) u.mappings = new ArrayList<>();
            if (u.notificationTokens == null) u.notificationTokens = new ArrayList<>();
            if (u.token != null && !u.token.isEmpty()) tokens.put(u.token, u.userId);
        }
    }

    /**
     * The data folder: the system property upmap.server.data, else stubs/server/data found from the working
     * directory or from where this class was loaded (walking up the parents); null means the class path
     * (resources stubs/server/data/...).
     */
    static Path findDataDir() {
        String p = System.getProperty(DATA_PROPERTY);
        if (p != null && !p.isEmpty()) return Paths.get(p);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            URL location = BackendData.class.getProtectionDomain().getCodeSource().getLocation();
            starts.add(Paths.get(location.toURI()));
        } catch (Exception | Error ignored) {
            // no usable code source: the working directory and the class path remain
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path candidate = d.resolve("stubs").resolve("server").resolve("data");
                if (Files.isRegularFile(candidate.resolve("users.json"))) return candidate;
            }
        }
        return null;
    }

    /** Text of a data file (e.g. "users.json", "pages/dd_en.html"). */
    String read(String name) throws IOException {
        return new String(readBytes(name), StandardCharsets.UTF_8);
    }

    /** Bytes of a data file (e.g. "images/share.png"). */
    byte[] readBytes(String name) throws IOException {
        if (dataDir != null) return Files.readAllBytes(dataDir.resolve(name));
        try (InputStream in = BackendData.class.getClassLoader().getResourceAsStream("stubs/server/data/" + name)) {
            if (in == null) throw new IOException("data file not found: " + name);
            return in.readAllBytes();
        }
    }

    /** Text of a data file, or null when there is none. */
    String readOrNull(String name) {
        try {
            return read(name);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------- users, tokens

    User userByToken(String token) {
        if (token == null) return null;
        String userId = tokens.get(token);
        return userId == null ? null : userById(userId);
    }

    User userById(String userId) {
        for (User u : users) if (u.userId.equals(userId)) return u;
        return null;
    }

    User userByName(String userName) {
        if (userName == null) return null;
        for (User u : users) if (u.userName.equalsIgnoreCase(userName.trim())) return u;
        return null;
    }

    User userBySocial(String typeAuthentication, String socialUserId) {
        if (typeAuthentication == null || socialUserId == null) return null;
        for (User u : users) {
            for (Social s : u.social) {
                if (typeAuthentication.equals(s.typeAuthentication) && socialUserId.equals(s.socialUserId)) return u;
            }
        }
        return null;
    }

    /** Issues a new URL-safe token for the user. */
    String issueToken(User user) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        String token = sb.toString();
        tokens.put(token, user.userId);
        return token;
    }

    User createUser(String userName, String password) {
        int max = 0;
        for (User u : users) {
            try {
                max = Math.max(max, Integer.parseInt(u.userId));
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not take part in the numbering
            }
        }
        User u = new User();
        u.userId = String.valueOf(max + 1);
        u.userName = userName.trim();
        u.password = password;
        users.add(u);
        return u;
    }

    // ---------------------------------------------------------------------------------------- catalogue

    JsonObject brandById(int brandId) {
        for (JsonObject b : brands) if (b.get("brandId").getAsInt() == brandId) return b;
        return null;
    }

    JsonObject brandByCodeEos(String codeEOS) {
        for (JsonObject b : brands) if (b.get("codeEOS").getAsString().equals(codeEOS)) return b;
        return null;
    }

    JsonObject modelByCodeEos(String codeEOS) {
        if (codeEOS == null) return null;
        for (JsonObject m : models) if (m.get("codeEOS").getAsString().equals(codeEOS)) return m;
        return null;
    }

    Mapping mappingById(int mappingId) {
        for (Mapping m : mappings) if (m.mappingId == mappingId) return m;
        return null;
    }

    Firmware firmwareFor(String deviceTypeCodeEos, int brandId) {
        for (Firmware f : firmware) {
            if (f.deviceTypeCodeEos.equals(deviceTypeCodeEos) && f.brandId == brandId) return f;
        }
        return null;
    }

    Firmware firmwareFor(Device d) {
        JsonObject model = modelByCodeEos(d.modelCodeEos);
        return model == null ? null : firmwareFor(d.deviceTypeCodeEos, model.get("brandId").getAsInt());
    }

    Device device(User u, int deviceId) {
        for (Device d : u.devices) if (d.deviceId == deviceId) return d;
        return null;
    }

    int nextDeviceId() {
        int max = 0;
        for (User u : users) for (Device d : u.devices) max = Math.max(max, d.deviceId);
        return max + 1;
    }

    // ---------------------------------------------------------------------------------------- JSON the app reads

    /** profileLight: the user (userId, userName) with motorcyclesDevices[] and mappings[]. */
    JsonObject profileJson(User u, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("userName", u.userName);
        JsonArray devices = new JsonArray();
        for (Device d : u.devices) devices.add(deviceJson(d));
        o.add("motorcyclesDevices", devices);
        JsonArray maps = new JsonArray();
        for (Association a : u.mappings) {
            JsonObject j = associationJson(u, a, lang);
            if (j != null) maps.add(j);
        }
        o.add("mappings", maps);
        return o;
    }

    JsonObject deviceJson(Device d) {
        JsonObject model = modelByCodeEos(d.modelCodeEos);
        Firmware f = firmwareFor(d);
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", d.deviceId);
        o.addProperty("deviceSerial", d.deviceSerial);
        o.addProperty("deviceTypeCodeEos", d.deviceTypeCodeEos);
        o.addProperty("deviceDescription", d.deviceDescription);
        o.addProperty("modelId", model == null ? 0 : model.get("modelId").getAsInt());
        o.addProperty("modelCodeEos", d.modelCodeEos);
        o.addProperty("motorcycleSerial", d.motorcycleSerial);
        o.addProperty("lastFirmwareVersion", f == null ? "" : f.version);
        o.addProperty("lastFirmwareBinaryName", f == null ? "" : f.binaryName);
        return o;
    }

    JsonObject associationJson(User u, Association a, String lang) {
        Mapping m = mappingById(a.mappingId);
        if (m == null || m.latest() == null) return null;
        Device d = device(u, a.deviceId);
        Language l = m.language(lang);
        JsonObject o = new JsonObject();
        o.addProperty("mappingId", a.mappingId);
        o.addProperty("deviceId", a.deviceId);
        o.addProperty("deviceSerial", d == null ? "" : d.deviceSerial);
        o.addProperty("mappingName", l == null ? m.mapType : l.name);
        o.addProperty("description", l == null ? "" : l.description);
        o.addProperty("mapType", m.mapType);
        o.addProperty("modelCodeEos", m.modelCodeEos);
        o.addProperty("isInstalled", a.isInstalled);
        o.addProperty("currentVersion", a.currentVersion == null ? m.latest().version : a.currentVersion);
        o.addProperty("lastVersion", m.latest().version);
        o.addProperty("lastMappingBinaryName", m.latest().binayName);
        return o;
    }

    /** The catalogue shape of mappings and mapping/{id}: versions latest first, the asked language first. */
    JsonObject mappingJson(Mapping m, String lang) {
        Language main = m.language(lang);
        JsonObject o = new JsonObject();
        o.addProperty("mappingId", m.mappingId);
        o.addProperty("modelCodeEos", m.modelCodeEos);
        o.addProperty("mapType", m.mapType);
        o.addProperty("name", main == null ? m.mapType : main.name);
        o.addProperty("description", main == null ? "" : main.description);
        o.addProperty("price", m.price);
        JsonArray versions = new JsonArray();
        for (Version v : m.versions) {
            JsonObject vo = new JsonObject();
            vo.addProperty("mappingId", m.mappingId);
            vo.addProperty("version", v.version);
            vo.addProperty("binayName", v.binayName);
            JsonArray langs = new JsonArray();
            for (int pass = 0; pass < 2; pass++) {
                for (Language l : v.languages) {
                    boolean asked = l.language != null && l.language.equals(lang);
                    if ((pass == 0) != asked) continue;
                    JsonObject lo = new JsonObject();
                    lo.addProperty("mappingId", m.mappingId);
                    lo.addProperty("language", l.language);
                    lo.addProperty("name", l.name);
                    lo.addProperty("description", l.description);
                    langs.add(lo);
                }
            }
            vo.add("mappingsLanguages", langs);
            versions.add(vo);
        }
        o.add("mappingsVersions", versions);
        return o;
    }

    // ---------------------------------------------------------------------------------------- binaries

    /**
     * The bytes of a binary: typeBinary "FRM" (firmware binaryName) or "MAP" (a mapping version's binayName);
     * null when the catalogue has no such binary.
     */
    public byte[] binary(String typeBinary, String binaryName) {
        if (binaryName == null) return null;
        if ("FRM".equals(typeBinary)) {
            for (Firmware f : firmware) {
                if (binaryName.equals(f.binaryName)) {
                    return generate("UPMAP FRM " + f.deviceTypeCodeEos + " " + f.version + " " + f.binaryName + "\n",
                            binaryName, f.size);
                }
            }
        } else if ("MAP".equals(typeBinary)) {
            Mapping m = mappingByBinary(binaryName);
            if (m != null) {
                for (Version v : m.versions) {
                    if (binaryName.equals(v.binayName)) {
                        return generate("UPMAP MAP " + m.modelCodeEos + " " + m.mapType + " " + v.version + " " + v.binayName + "\n",
                                binaryName, v.size);
                    }
                }
            }
        }
        return null;
    }

    Mapping mappingByBinary(String binaryName) {
        for (Mapping m : mappings) for (Version v : m.versions) if (binaryName.equals(v.binayName)) return m;
        return null;
    }

    /** An ASCII header line followed by pseudo-random bytes seeded by the name, size bytes in all (at least the header). */
    static byte[] generate(String header, String name, int size) {
        byte[] head = header.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[Math.max(size > 0 ? size : 1024, head.length)];
        System.arraycopy(head, 0, out, 0, head.length);
        long seed = name.hashCode() & 0xffffffffL;
        for (int i = head.length; i < out.length; i++) {
            seed = (seed * 1103515245L + 12345L) & 0x7fffffffL;
            out[i] = (byte) (seed >> 16);
        }
        return out;
    }
}
