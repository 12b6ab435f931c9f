package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// STRANKA V EU PO DAVCNI STEVILKI
// VIES - VAT Information Exchange System
// VIES odgovori, ali je slovenska davcna stevilka v evropskem registru zavezancev za
// DDV, in v tem primeru njeno ime in naslov. Odgovor se vedno vrne na glavni nit.

public class ViesLookup{
    public interface OnAnswer
    {
        // Klice se natanko eno od obeh: najden zavezanec ali sporocilo o neuspehu.
        public void found(Company company);
        public void failed(String info);
    }

    // Javni REST servis VIES za slovenske davcne stevilke.
    private static final String URL = "https://ec.europa.eu/taxation_customs/vies/rest-api/ms/SI/vat/";

    private static final int LENGTH = 8;
    /**
     * One shared client serves every lookup, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Answers are posted here so the callbacks can touch views.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    public static void lookup(String taxNumberInput, OnAnswer answer){
        // Iz vnosa ostanejo le stevke.
        String digits = (taxNumberInput == null) ? "" : taxNumberInput.replaceAll("[^0-9]", "");
        // This failure is called directly on the caller's thread, before lookup() returns.
        if (digits.length() != LENGTH){ answer.failed("Davčna številka mora imeti 8 številk."); return; }

        // For example, input "SI 1234-5678" asks for .../vat/12345678.
        Request request = new Request.Builder().url(URL + digits).build();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e){
                say(answer, unreachable(e));
            }

            @Override
            public void onResponse(Call call, Response response){
                // Malformed JSON or a wrong value type ends here with one generic message. The
                // response is closed in every case.
                try{ read(response, answer); }
                catch (Exception e){ say(answer, "Odgovora VIES ni bilo mogoče prebrati."); }
                finally{ response.close(); }
            }
        });
    }

    private static void read(Response response, OnAnswer answer) throws IOException {
        if (!response.isSuccessful()){
            say(answer, "VIES je vrnil napako (" + response.code() + ").");
            return;
        }

        JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();

        // A missing isValid counts as not registered.
        boolean valid = json.has("isValid") && json.get("isValid").getAsBoolean();
        if (!valid){
            say(answer, "Ta davčna številka ni v registru zavezancev za DDV.");
            return;
        }

        String name = string(json, "name");
        // Zavezanec obstaja, a VIES njegovih podatkov ne objavi ("---").
        if (name.isEmpty() || "---".equals(name)){
            say(answer, "Zavezanec obstaja, a podatki niso javno objavljeni.");
            return;
        }

        Address address = parseAddress(string(json, "address"));
        Company company = new Company(name, address.street, address.postCode, address.city);
        // When found runs, name is non-empty and not "---". The address parts are never null,
        // though they may be empty.
        mainThread.post(new Runnable(){@Override public void run(){ answer.found(company); }});
    }

    // Naslov v eni vrstici: ulica, postna stevilka, kraj.
    private static final String RELATIVE = "^(.+?)\\s+(\\d{4})\\s+(.+)$";
    // Zadnja vrstica naslova: postna stevilka in kraj.
    private static final String NESTED = "^(\\d{4})\\s+(.+)$";
    /**
     * A comma counts as a line break, so "Dunajska 5, 1000 Ljubljana" takes the two-line branch.
     */
    private static final String LINE_SEPARATOR = "[\\n,]";

    // Razdeli naslov iz VIES na ulico, postno stevilko in kraj.
    static Address parseAddress(String address){
        Address result = new Address();
        // An empty or "---" address gives an Address with all three parts empty, never null.
        if (address == null || address.trim().isEmpty() || "---".equals(address.trim())) return result;

        String[] lines = address.split(LINE_SEPARATOR);
        Pattern nested = Pattern.compile(NESTED);

        // The first line is the street and the last is the post code and city. Middle lines are
        // dropped. A last line without a post code becomes the whole city.
        if (lines.length >= 2){
            result.street = lines[0].trim();
            String last = lines[lines.length - 1].trim();

            Matcher matcher = nested.matcher(last);
            if (matcher.matches()){
                result.postCode = matcher.group(1);
                result.city = matcher.group(2);
            }
            else result.city = last;
        }
        // Ves naslov v eni vrstici.
        else{
            Matcher matcher = Pattern.compile(RELATIVE).matcher(address.trim());
            if (matcher.matches()){
                result.street = matcher.group(1).trim();
                result.postCode = matcher.group(2);
                result.city = matcher.group(3).trim();
            }
            else{
                result.street = address.trim();
            }
        }

        return result;
    }

    private static String string(JsonObject json, String key){
        if (!json.has(key) || json.get(key).isJsonNull()) return "";
        return json.get(key).getAsString().trim();
    }

    // Sporocilo za uporabnika, ko VIES ni dosegljiv.
    private static String unreachable(IOException cause){
        // Napaka TLS kjerkoli v verigi vzrokov.
        for (Throwable t = cause; t != null; t = t.getCause()){
            if (t instanceof SSLException)
                return "Povezava z VIES ni varna (certifikat strežnika ni bil sprejet).";
        }
        if (cause instanceof SocketTimeoutException)
            return "VIES se ni odzval pravočasno. Poskusite znova.";
        if (cause instanceof UnknownHostException)
            return "Strežnika VIES ni bilo mogoče najti. Preverite internetno povezavo.";

        return "Do VIES ni bilo mogoče dostopati. Preverite internetno povezavo.";
    }

    private static void say(OnAnswer answer, String message){
        mainThread.post(new Runnable(){@Override public void run(){ answer.failed(message); }});
    }

    static class Address{
        /**
         * Empty defaults let callers use isEmpty() without a null check.
         */
        String street = "";
        String postCode = "";
        String city = "";
    }

    // Podatki najdenega zavezanca.
    public static class Company{
        public final String name;
        public final String street;
        public final String postCode;
        public final String city;

        Company(String name, String street, String postCode, String city){
            this.name = name;
            this.street = street;
            this.postCode = postCode;
            this.city = city;
        }
    }
}
