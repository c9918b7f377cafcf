// Stand-in for the relocated Bouncy Castle class that the loading runtime carries; holds org.bouncycastle:bcprov-jdk18on's
// (final) Ed25519PublicKeyParameters for the Ed25519Signer stand-in to hand on.
package karate.org.bouncycastle.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class Ed25519PublicKeyParameters implements CipherParameters {

    public final org.bouncycastle.crypto.params.Ed25519PublicKeyParameters key;

    public Ed25519PublicKeyParameters(byte[] buf, int off) {
        key = new org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(buf, off);
    }

}
