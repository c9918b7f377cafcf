// Stand-in for the relocated json-smart class that the loading runtime carries; hands on to net.minidev:json-smart.
package karate.net.minidev.json;

public class JSONValue {

    public static Object parse(String json) {
        return net.minidev.json.JSONValue.parse(json);
    }

}
