// Stand-in for the relocated Bouncy Castle class that the loading runtime carries; is org.bouncycastle:bcprov-jdk18on's
// Ed25519Signer, given the real key that the Ed25519PublicKeyParameters stand-in holds.
package karate.org.bouncycastle.crypto.signers;

import karate.org.bouncycastle.crypto.Signer;
import karate.org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.CipherParameters;

public class Ed25519Signer extends org.bouncycastle.crypto.signers.Ed25519Signer implements Signer {

    @Override
    public void init(boolean forSigning, CipherParameters parameters) {
        super.init(forSigning, ((Ed25519PublicKeyParameters) parameters).key);
    }

}
