// Stand-in for the relocated Bouncy Castle interface that the loading runtime carries; is org.bouncycastle:bcprov-jdk18on's Signer.
package karate.org.bouncycastle.crypto;

public interface Signer extends org.bouncycastle.crypto.Signer {
}
