package stubs.server;

/*
 * Stand-in for the app's backend (issue 9): the plain HTML pages of the replacement server, for the app's web
 * views (webviews/registration, reset, userprofile, store, storedetail, storedetail_success, storedetail_error,
 * termandcondition), the device disclaimer (devicedisclaimer/dd_en.html, dd_it.html) and the quick guides
 * (quickguides/{codeEOS}_{lang}.html, or quickguides?code_eos=...). The forms act on the server's data: registration creates
 * a user (linking the social account it was opened with), userprofile changes the password, the store lists the
 * maps for sale and answers a purchase as unpaid (no payment can be taken here), reset records the request. Pages call
 * the app's modules through its Ponto bridge: registration logs the new account in, a map's page offers sharing.
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebPages {

    private static final Pattern GUIDE = Pattern.compile("(.+?)(?:_(en|it))?(?:\\.html)?");
    private static final Pattern DISCLAIMER = Pattern.compile("/devicedisclaimer/dd_(en|it)\\.html");

    private final BackendServer owner;
    private final BackendData data;

    WebPages(BackendServer owner) {
        this.owner = owner;
        this.data = owner.data;
    }

    void handle(BackendServer.Request r, String path) throws IOException {
        String lang = "it".equals(r.get("lang")) ? "it" : "en";
        boolean post = r.method.equals("POST");
        Matcher dd = DISCLAIMER.matcher(path);
        if (dd.matches()) {
            file(r, "pages/dd_" + dd.group(1) + ".html");
        } else if (path.equals("/quickguides") || path.startsWith("/quickguides/")) {
            quickGuide(r, path, lang);
        } else if (path.equals("/") || path.equals("/webviews")) {
            html(r, 200, page("UpMap", "<h1>UpMap</h1><ul>"
                    + "<li><a href=\"/webviews/registration\">Registration</a></li>"
                    + "<li><a href=\"/webviews/reset\">Reset password</a></li>"
                    + "<li><a href=\"/webviews/termandcondition\">Terms and conditions</a></li>"
                    + "<li><a href=\"/devicedisclaimer/dd_en.html\">Device disclaimer</a></li></ul>"));
        } else if (path.equals("/webviews/termandcondition")) {
            file(r, "pages/termandcondition.html");
        } else if (path.equals("/webviews/registration")) {
            if (post) register(r, lang); else registrationForm(r, lang, null);
        } else if (path.equals("/webviews/reset")) {
            reset(r, lang, post);
        } else if (path.equals("/webviews/userprofile")) {
            userProfile(r, lang, post);
        } else if (path.equals("/webviews/store")) {
            store(r, lang);
        } else if (path.equals("/webviews/storedetail")) {
            if (post) buy(r, lang); else storeDetail(r, lang);
        } else if (path.equals("/webviews/storedetail_success")) {
            html(r, 200, page(t(lang, "Purchase completed", "Acquisto completato"),
                    "<h2>" + t(lang, "Purchase completed", "Acquisto completato") + "</h2><p>"
                    + t(lang, "The map is in your profile, ready to be installed.", "La mappa e' nel tuo profilo, pronta per l'installazione.")
                    + "</p>"));
        } else if (path.equals("/webviews/storedetail_error")) {
            html(r, 200, page(t(lang, "Purchase failed", "Acquisto non riuscito"),
                    "<h2>" + t(lang, "Purchase failed", "Acquisto non riuscito") + "</h2><p>"
                    + t(lang, "The map could not be bought. Nothing was charged.", "Non e' stato possibile acquistare la mappa. Nessun addebito.")
                    + "</p>"));
        } else {
            html(r, 404, page("Not Found", "<h2>Not Found</h2>"));
        }
    }

    // ------------------------------------------------------------------------------------------------ pages

    private void quickGuide(BackendServer.Request r, String path, String lang) throws IOException {
        String code = r.get("code_eos");
        if (code == null) code = r.get("codeEOS");
        if (code == null && path.startsWith("/quickguides/")) {
            // QuickGuideFragment asks for /quickguides/{codeEOS}_{lang}.html
            Matcher m = GUIDE.matcher(path.substring(path.lastIndexOf('/') + 1));
            if (m.matches()) {
                code = m.group(1);
                if (m.group(2) != null) lang = m.group(2);
            }
        }
        JsonObject brand = code == null ? null : data.brandByCodeEos(code);
        String template = data.readOrNull("pages/quickguide_" + lang + ".html");
        if (template == null || (code != null && brand == null)) {
            html(r, 404, page("Not Found", "<h2>Not Found</h2>"));
            return;
        }
        String name = brand != null ? brand.get("description").getAsString() : t(lang, "motorcycle", "moto");
        html(r, 200, template.replace("{{brand}}", esc(name)));
    }

    private void registrationForm(BackendServer.Request r, String lang, String message) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("<h2>").append(t(lang, "Create a new account", "Crea un nuovo account")).append("</h2>");
        if (message != null) b.append("<p class=\"error\">").append(esc(message)).append("</p>");
        b.append("<form method=\"post\" action=\"/webviews/registration\">")
                .append(hidden("typeAuthentication", r.get("typeAuthentication")))
                .append(hidden("socialUserToken", r.get("socialUserToken")))
                .append(hidden("socialUserId", r.get("socialUserId")))
                .append(hidden("lang", lang))
                .append("<p><label>E-mail <input type=\"email\" name=\"email\" required value=\"")
                .append(esc(r.get("email") == null ? "" : r.get("email"))).append("\"></label></p>")
                .append("<p><label>Password <input type=\"password\" name=\"password\" required></label></p>")
                .append("<p><button type=\"submit\">").append(t(lang, "Register", "Registrati")).append("</button></p></form>");
        html(r, message == null ? 200 : 400, page(t(lang, "Registration", "Registrazione"), b.toString()));
    }

    private void register(BackendServer.Request r, String lang) throws IOException {
        String email = r.get("email");
        String password = r.get("password");
        String type = r.get("typeAuthentication");
        String socialId = r.get("socialUserId");
        boolean social = ("GOO".equals(type) || "FAC".equals(type)) && socialId != null && !socialId.isEmpty() && !socialId.equals("null");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.isEmpty()) {
            registrationForm(r, lang, t(lang, "Enter a valid e-mail address and a password.", "Inserisci un indirizzo e-mail valido e una password."));
            return;
        }
        if (data.userByName(email) != null) {
            registrationForm(r, lang, t(lang, "An account with this e-mail already exists.", "Esiste gia' un account con questa e-mail."));
            return;
        }
        if (social && data.userBySocial(type, socialId) != null) {
            registrationForm(r, lang, t(lang, "This social account is already linked to an account.", "Questo account social e' gia' collegato a un account."));
            return;
        }
        BackendData.User u = data.createUser(email, password);
        if (social) {
            BackendData.Social s = new BackendData.Social();
            s.typeAuthentication = type;
            s.socialUserId = socialId;
            u.social.add(s);
        }
        JsonObject login = new JsonObject();
        login.addProperty("token", data.issueToken(u));
        html(r, 200, page(t(lang, "Registration", "Registrazione"), "<h2>"
                + t(lang, "Account created", "Account creato") + "</h2><p>"
                + t(lang, "You can now log in to the app as ", "Ora puoi accedere all'app come ") + esc(u.userName) + ".</p>"
                + "<script>" + ponto("Registration", "login", login) + "</script>"));
    }

    private void reset(BackendServer.Request r, String lang, boolean post) throws IOException {
        String email = r.get("email");
        if (post && email != null && !email.trim().isEmpty()) {
            owner.passwordResets.add(email.trim());
            html(r, 200, page(t(lang, "Reset password", "Recupera password"), "<h2>" + t(lang, "Reset password", "Recupera password")
                    + "</h2><p>" + t(lang, "If the address belongs to an account, an e-mail with the instructions to choose a new password has been sent to it.",
                    "Se l'indirizzo appartiene a un account, gli e' stata inviata un'e-mail con le istruzioni per scegliere una nuova password.") + "</p>"));
            return;
        }
        html(r, 200, page(t(lang, "Reset password", "Recupera password"), "<h2>" + t(lang, "Reset password", "Recupera password") + "</h2>"
                + "<form method=\"post\" action=\"/webviews/reset\">" + hidden("lang", lang)
                + "<p><label>E-mail <input type=\"email\" name=\"email\" required></label></p>"
                + "<p><button type=\"submit\">" + t(lang, "Send", "Invia") + "</button></p></form>"));
    }

    private void userProfile(BackendServer.Request r, String lang, boolean post) throws IOException {
        BackendData.User u = data.userByToken(r.get("token"));
        if (u == null) {
            forbidden(r, lang);
            return;
        }
        String message = "";
        if (post) {
            String password = r.get("password");
            if (password != null && !password.isEmpty()) {
                u.password = password;
                message = "<p>" + t(lang, "The password has been changed.", "La password e' stata cambiata.") + "</p>";
            }
        }
        html(r, 200, page(t(lang, "Your profile", "Il tuo profilo"), "<h2>" + t(lang, "Your profile", "Il tuo profilo") + "</h2>" + message
                + "<p>E-mail: " + esc(u.userName) + "</p><p>" + t(lang, "Motorcycles", "Moto") + ": " + u.devices.size() + "</p>"
                + "<form method=\"post\" action=\"/webviews/userprofile\">" + hidden("token", r.get("token")) + hidden("lang", lang)
                + "<p><label>" + t(lang, "New password", "Nuova password") + " <input type=\"password\" name=\"password\" required></label></p>"
                + "<p><button type=\"submit\">" + t(lang, "Save", "Salva") + "</button></p></form>"));
    }

    /** The maps the user can buy: for each motorcycle, the catalogue maps of its model it does not have yet. */
    private void store(BackendServer.Request r, String lang) throws IOException {
        BackendData.User u = data.userByToken(r.get("token"));
        if (u == null) {
            forbidden(r, lang);
            return;
        }
        StringBuilder b = new StringBuilder("<h2>Store</h2>");
        if (u.devices.isEmpty()) {
            b.append("<p>").append(t(lang, "Register a motorcycle with your UpMap device to see its maps.",
                    "Registra una moto con il tuo dispositivo UpMap per vederne le mappe.")).append("</p>");
        }
        for (BackendData.Device d : u.devices) {
            JsonObject model = data.modelByCodeEos(d.modelCodeEos);
            b.append("<h3>").append(esc(model == null ? d.modelCodeEos : model.get("description").getAsString()))
                    .append(" (").append(esc(d.motorcycleSerial)).append(")</h3><ul>");
            int offered = 0;
            for (BackendData.Mapping m : data.mappings) {
                if (!buyable(u, d, m)) continue;
                offered++;
                BackendData.Language l = m.language(lang);
                b.append("<li><a href=\"/webviews/storedetail?token=").append(esc(r.get("token"))).append("&amp;lang=").append(lang)
                        .append("&amp;deviceId=").append(d.deviceId).append("&amp;mappingId=").append(m.mappingId).append("\">")
                        .append(esc(l == null ? m.mapType : l.name)).append("</a> ").append(esc(m.price)).append(" &euro;</li>");
            }
            if (offered == 0) b.append("<li>").append(t(lang, "You have every map of this motorcycle.", "Hai gia' tutte le mappe di questa moto.")).append("</li>");
            b.append("</ul>");
        }
        html(r, 200, page("Store", b.toString()));
    }

    private void storeDetail(BackendServer.Request r, String lang) throws IOException {
        BackendData.User u = data.userByToken(r.get("token"));
        if (u == null) {
            forbidden(r, lang);
            return;
        }
        Integer deviceId = BackendServer.toInt(r.get("deviceId"));
        Integer mappingId = BackendServer.toInt(r.get("mappingId"));
        BackendData.Device d = deviceId == null ? null : data.device(u, deviceId);
        BackendData.Mapping m = mappingId == null ? null : data.mappingById(mappingId);
        if (d == null || m == null || !buyable(u, d, m)) {
            html(r, 404, page("Not Found", "<h2>Not Found</h2>"));
            return;
        }
        BackendData.Language l = m.language(lang);
        html(r, 200, page("Store", "<h2>" + esc(l == null ? m.mapType : l.name) + "</h2>"
                + "<p>" + esc(l == null ? "" : l.description) + "</p>"
                + "<p>" + t(lang, "Version", "Versione") + " " + esc(m.latest().version) + " &middot; " + esc(m.price) + " &euro;</p>"
                + "<form method=\"post\" action=\"/webviews/storedetail\">" + hidden("token", r.get("token")) + hidden("lang", lang)
                + hidden("deviceId", String.valueOf(d.deviceId)) + hidden("mappingId", String.valueOf(m.mappingId))
                + "<p><button type=\"submit\">" + t(lang, "Buy", "Acquista") + "</button></p></form>"
                + shareButtons(lang, l == null ? m.mapType : l.name)));
    }

    /** Buttons that share the map's picture through the app (its Share module), with the chooser or on Facebook. */
    private String shareButtons(String lang, String mapName) {
        JsonObject general = new JsonObject();
        general.addProperty("imageURL", owner.url() + "/images/share.png");
        general.addProperty("shareText", mapName + " - UpMap");
        JsonObject facebook = new JsonObject();
        facebook.addProperty("imageURL", owner.url() + "/images/share.png");
        return "<script>function shareMap() { " + ponto("Share", "shareGeneral", general) + " }\n"
                + "function shareMapOnFacebook() { " + ponto("Share", "shareFacebook", facebook) + " }</script>"
                + "<p><button onclick=\"shareMap()\">" + t(lang, "Share", "Condividi") + "</button> "
                + "<button onclick=\"shareMapOnFacebook()\">" + t(lang, "Share on Facebook", "Condividi su Facebook") + "</button></p>";
    }

    /**
     * The purchase: no payment can be taken here, so the stand-in store answers as an unpaid purchase
     * (the payment failed) and grants nothing; bought maps come only from the seed data.
     */
    private void buy(BackendServer.Request r, String lang) throws IOException {
        if (data.userByToken(r.get("token")) == null) {
            forbidden(r, lang);
            return;
        }
        html(r, 402, page(t(lang, "Purchase failed", "Acquisto non riuscito"), "<h2>"
                + t(lang, "Purchase failed", "Acquisto non riuscito") + "</h2><p>"
                + t(lang, "The payment was not completed.", "Il pagamento non e' stato completato.") + "</p>"));
    }

    private boolean buyable(BackendData.User u, BackendData.Device d, BackendData.Mapping m) {
        if (!m.modelCodeEos.equals(d.modelCodeEos) || "ORIG".equals(m.mapType) || m.latest() == null) return false;
        for (BackendData.Association a : u.mappings) {
            if (a.deviceId == d.deviceId && a.mappingId == m.mappingId) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private void forbidden(BackendServer.Request r, String lang) throws IOException {
        html(r, 403, page("Forbidden", "<h2>" + t(lang, "Your session is not valid: log in again.", "La sessione non e' valida: accedi di nuovo.") + "</h2>"));
    }

    private void file(BackendServer.Request r, String name) throws IOException {
        String text = data.readOrNull(name);
        if (text == null) html(r, 404, page("Not Found", "<h2>Not Found</h2>"));
        else html(r, 200, text);
    }

    private static void html(BackendServer.Request r, int code, String html) throws IOException {
        BackendServer.send(r.exchange, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    /** A call of the page into the app's module className through the Ponto bridge that the app's WebView adds. */
    private static String ponto(String className, String method, JsonObject params) {
        Gson gson = new Gson();
        return "PontoProtocol.request(\"\", " + gson.toJson(className) + ", " + gson.toJson(method) + ", "
                + gson.toJson(params.toString()) + ", null, false);";
    }

    private static String t(String lang, String en, String it) {
        return "it".equals(lang) ? it : en;
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
