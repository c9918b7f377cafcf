// Stand-in for the relocated Bouncy Castle class that the loading runtime carries; hands on to org.bouncycastle:bcprov-jdk18on.
package karate.org.bouncycastle.util.encoders;

public class Hex {

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }

}
