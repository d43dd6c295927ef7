/*
 * Fetches current weather for a coordinate pair and reduces it to an integer icon code handed to
 * registered listeners. forCoordinates builds two request URLs, one for a Yahoo YQL weather query
 * and one for the OpenWeatherMap current-weather API. refresh uses the OpenWeatherMap path: an
 * AsyncTask downloads and parses the JSON on a background thread, then onPostExecute sets iconCode
 * from the condition id and notifies listeners on the main thread. The Runnable path downloads the
 * YQL XML, reads the first yweather:condition element and maps its code through
 * convertConditionCode into the same iconCode field. Both paths share the iconCode, conditionText
 * and listeners state.
 */
package com.pelvador.ilib;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WeatherFetcher {

    /**
     * Does its network work on whatever thread runs it, so it must not run on the Android main
     * thread. Listeners are called on that same thread.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            xmlDoc = downloadXml(yqlUrl);
            if (xmlDoc!=null) {
                applyXml();
            } else {
                notifyFailure();
            }
        }
    };

    /**
     * Passes the iconCode computed just before, so it must run after iconCode is set.
     */
    private void notifySuccess() {
        for (WeatherListener listener : listeners) {
            listener.onSuccess(iconCode);
        }
    }

    private void notifyFailure() {
        for (WeatherListener listener : listeners) {
            listener.onFailure();
        }
    }

    /**
     * Iterated with for-each during notification, so adding or removing a listener from inside a
     * callback would throw ConcurrentModificationException.
     */
    private List<WeatherListener> listeners = new ArrayList<>();
    private String yqlUrl;
    private int iconCode;
    private String conditionText;
    private Document xmlDoc;
    private JSONObject weatherJson;
    private String openWeatherUrl;

    /**
     * Percent-encoded YQL query. forCoordinates inserts "lat%2Clng" (an encoded comma) between
     * this prefix and the suffix.
     */
    private static String YQL_URL_PREFIX = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(";
    private static String YQL_URL_SUFFIX = ")%22)%0A&diagnostics=true";


    private static String OPEN_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather?";

    /**
     * Appended last to the OpenWeatherMap query as its appid parameter.
     */
    private static String APP_ID_PARAM = "&appid=YOUR_OPENWEATHERMAP_APP_ID";

    /////////////////////////////
    // Public API
    /////////////////////////////

    public void removeListener(WeatherListener listener) {
        listeners.remove(listener);
    }

    /**
     * An instance made here has no URLs, so refresh fails inside the background task and listeners
     * get onFailure. Use forCoordinates instead.
     */
    public WeatherFetcher() {
    }

    /**
     * Returns at once, and the outcome arrives later through the listeners. Each call starts a new
     * task, and overlapping calls write the same weatherJson field.
     */
    public void refresh() {
        loadJsonWeather();
    }

    public void addListener(WeatherListener listener) {
        listeners.add(listener);
    }

    public static WeatherFetcher forCoordinates(double lat, double lng) {
        WeatherFetcher fetcher = new WeatherFetcher();
        // String.valueOf gives Java's shortest form. For example, 37.5 and 127.0 produce
        // "37.5%2C127.0".
        fetcher.yqlUrl = YQL_URL_PREFIX + String.valueOf(lat) + "%2C" + String.valueOf(lng) + YQL_URL_SUFFIX;

        // %f always prints six decimals, and Locale.US keeps the decimal point a '.'. For example,
        // 37.5 and 127.0 produce "lat=37.500000&lon=127.000000".
        fetcher.openWeatherUrl = String.format(Locale.US, "%slat=%f&lon=%f%s", OPEN_WEATHER_URL, lat, lng, APP_ID_PARAM);
        return fetcher;
    }

    /////////////////////////////
    // Static
    /////////////////////////////

    public interface WeatherListener {
        void onSuccess(int newIconCode);
        void onFailure();
    }



    private void loadJsonWeather() {
        // The argument given to execute is not read. doInBackground uses the openWeatherUrl field,
        // and both methods work through the weatherJson field rather than the parameter and return
        // value.
        new AsyncTask<String, Integer, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... strings) {
                try {
                    URL url = new URL(openWeatherUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // A non-success HTTP status makes getInputStream throw. That is caught below,
                    // and listeners get onFailure.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer buffer = new StringBuffer(1024);

                    String tmp;
                    while((tmp=reader.readLine())!=null) {
                        buffer.append(tmp).append("\n");
                    }

                    reader.close();

                    JSONObject weather = new JSONObject(buffer.toString());
                    // A missing "cod" or "weather" key throws, which clears weatherJson.
                    int cod = weather.getInt("cod");

                    if (cod!=200) {
                        weatherJson = null;
                    }

                    JSONArray weatherArr = weather.getJSONArray("weather");
                    // Only the first entry of the "weather" array is used.
                    weatherJson = weatherArr.getJSONObject(0);

                } catch(Exception e) {
                    weatherJson = null;
                }

                return weatherJson;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Runs on the main thread, so listener callbacks happen there.
                if (weatherJson!=null) {
                    conditionText = getDescription();
                    // optInt returns 0 for a missing id, and toIconCode(0) gives 0.
                    iconCode = toIconCode(weatherJson.optInt("id"));
                    notifySuccess();
                } else {
                    notifyFailure();
                }
            }

        }.execute(openWeatherUrl);
    }

    private  String getDescription() {
        String text = "EMPTY";

        try {
            String main = weatherJson.getString("main");
            String description = weatherJson.getString("description");
        } catch(JSONException e) {

        }

        return text;
    }

    /**
     * Groups codes by hundreds, then refines by tens or exact value. For example, 802 falls in
     * group 8, is not 800 and is below 803, so it gives 15, while 804 gives 14. 615 falls in tens
     * 61 and gives 4, 741 falls in tens 74 and gives 10, and 701 takes the default of 9. Groups
     * not listed, such as 0 or 900, give 0.
     */
    private int toIconCode(int code) {
        int ret = 0;

        int type = code / 100;
        switch (type) {
            case 2:
                ret = 3;
                break;
            case 3:
                ret = 5;
                break;
            case 5:
                ret = 6;
                break;
            case 6:
                // Tested before the tens switch because 602 would otherwise be caught by case 60
                // and get 7.
                if (code==602) {
                    ret = 19;
                    break;
                }

                switch (code/10) {
                    case 60:
                        ret = 7;
                        break;
                    case 61:
                        ret = 4;
                        break;
                    case 62:
                        ret = 20;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (code/10) {
                    case 74:
                        ret = 10;
                        break;
                    case 77:
                        ret = 11;
                        break;
                    case 78:
                        ret = 1;
                        break;
                    default:
                        ret = 9;
                        break;
                }

                break;
            case 8:
                if (code==800) {
                    ret = 16;
                } else if (code<803) {
                    ret = 15;
                } else {
                    ret = 14;
                }

                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Blocks for the whole download and parse. Any network or XML error gives null after its stack
     * trace is printed, and the refresh task then reports onFailure.
     */
    private Document downloadXml(String url) {
        Document doc;

        try {
            URL documentUrl = new URL(url);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(documentUrl.openStream());
        } catch (Exception e) {
            doc = null;
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Sets conditionText and iconCode from the parsed document before notifying listeners.
     */
    private void applyXml() {
        if (xmlDoc!=null) {
            conditionText = getConditionText();
            int conditionCode = getConditionCode();
            iconCode = this.convertConditionCode(conditionCode);

            notifySuccess();
        } else {
            notifyFailure();
        }
    }

    /**
     * Without a condition element, 3200 is returned, which convertConditionCode maps to 0 through
     * its default. A missing or non-numeric "code" attribute throws out of this method, and from
     * there out of the refresh task.
     */
    private int getConditionCode() {
        if (xmlDoc!=null) {
            NodeList nodeList = xmlDoc.getElementsByTagName("yweather:condition");
            if (nodeList!=null && nodeList.getLength()>0) {
                return Integer.valueOf(nodeList.item(0).getAttributes().getNamedItem("code").getNodeValue());
            }
        }

        return 3200;
    }

    /**
     * Stays "EMPTY" when the document has no condition element. A missing "text" attribute throws.
     */
    private String getConditionText() {
        String conditionText = "EMPTY";
        if (xmlDoc!=null) {
            NodeList nodeList = xmlDoc.getElementsByTagName("yweather:condition");
            if (nodeList!=null && nodeList.getLength()>0) {
                conditionText = nodeList.item(0).getAttributes().getNamedItem("text").getNodeValue().toString();
            }
        }

        return conditionText;
    }

    /**
     * Several codes share one icon. For example, 32, 33 and 34 all give 16, 26 gives 14, and any
     * code not listed, including 3200, gives 0.
     */
    private int convertConditionCode(int yahooCode) {
        int iconCode;

        switch (yahooCode) {
            case 32:
            case 33:
            case 34:
                iconCode = 16;
                break;
            case 1:
            case 2:
                iconCode = 2;
                break;
            case 8:
            case 10:
                iconCode = 5;
                break;
            case 9:
            case 11:
            case 12:
                iconCode = 6;
                break;
            case 5:
            case 6:
            case 7:
            case 18:
                iconCode = 4;
                break;
            case 41:
            case 43:
                iconCode = 19;
                break;
            case 42:
                iconCode = 20;
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 45:
            case 47:
                iconCode = 18;
                break;
            case 17:
            case 35:
                iconCode = 8;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 46:
                iconCode = 7;
                break;
            case 44:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                iconCode = 15;
                break;
            case 19:
                iconCode = 9;
                break;
            case 3:
            case 4:
                iconCode = 3;
                break;
            case 23:
            case 24:
                iconCode = 11;
                break;
            case 26:
                iconCode = 14;
                break;
            case 22:
            case 20:
            case 21:
                iconCode = 10;
                break;
            case 25:
                iconCode = 13;
                break;
            case 36:
                iconCode = 17;
                break;
            case 0:
                iconCode = 1;
                break;
            default:
                iconCode = 0;
                break;
        }

        return iconCode;
    }
}
