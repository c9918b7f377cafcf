/*
 * Verifies a signed license file before a run may go ahead. The no-argument validate finds the
 * file path, then gates the launch on a timestamp from the environment or system properties, or on
 * the JVM launch command when no timestamp is set. Only after that gate passes does it read the
 * file and hand the text to validate(String). That overload strips the armour lines, checks an
 * Ed25519 signature over the encoded body with the embedded public key, then checks the
 * issued/expiry window and returns the decoded map. Every failure surfaces as a RuntimeException.
 */
package io.cydelor.keycheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import karate.net.minidev.json.JSONValue;
import karate.org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import karate.org.bouncycastle.crypto.signers.Ed25519Signer;
import karate.org.bouncycastle.util.encoders.Hex;

public class KeyUtils {
	
    /**
     * Hex-encoded Ed25519 public key; validate(String) decodes it on each call and reads it from
     * offset 0.
     */
    private static final String PUBLIC_KEY = "b4789baf390ff0dd8d28ead7f31d01ca95648d6d383043fa5ed689afec88d394";
    
    /**
     * The cast is unchecked and erased, so JSON of the wrong shape fails only later, where callers
     * use the result as a map.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fromJson(String json) {
        return (T) JSONValue.parse(json);
    }     

    public static Map<String, Object> validate() {
        String path = System.getenv("KARATE_LICENSE_PATH");
        if (path == null || path.isBlank()) {
            // This relative fallback path resolves against the working directory.
            path = ".karate/karate.lic";
        }
        File file = new File(path);
        if (!file.exists()) {
        	throw new RuntimeException("karate license not found at: " + file.getAbsolutePath());
        }
        // Used only when no timestamp is set; then the main class name in the launch command
        // decides the outcome.
        String command = System.getProperty("sun.java.command");
        String ts = System.getenv("KARATE_TS");
        if (ts == null || ts.isBlank()) {            
        	// The environment variable wins; the system property is read only when the variable is
        	// missing or blank.
        	ts = System.getProperty("KARATE_TS");
        }
        boolean failed = false;
        // Without a timestamp, only launches whose main class contains .karate.Main or
        // .cydelor.Main fail; all others pass.
        if (ts == null || ts.isBlank()) {                  
            command = command.trim();
            if (command.contains(".karate.Main") 
                    || command.contains(".cydelor.Main")) {
                failed = true;
            } 
        } else {
            // the IDE launch timestamp must lie within the last 10 seconds
            Instant now = Instant.now();
            Instant ideTime = Instant.parse(ts);
            System.out.println("KARATE_TS=" + ts + ", ide:" + ideTime + ", now:" + now);
            // Both bounds are strict: for ts 12:00:00Z, now 12:00:05Z passes, while now 12:00:10Z
            // or later, or a ts in the future, fails.
            if (!(ideTime.isBefore(now) && now.isBefore(ideTime.plusSeconds(10)))) {
                failed = true;
            }
        }
        if (failed) {
            String message = "IDE execution requires paid upgrade of the Karate Labs plugin / extension";            
            System.out.println(message);
            throw new RuntimeException(message);
        }
        // The file is read only after the launch gate, so a gate failure is reported even when the
        // file is unreadable.
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            return validate(text);
        } catch (Exception e) {
            // Runtime failures from the overload pass through unchanged; checked ones such as I/O
            // errors are wrapped.
            if (e instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(e);
        }
    }

    public static Map<String, Object> validate(String text) {  
        // Removes the header at the very start, the footer at the very end and every newline,
        // leaving one Base64 string.
        String encodedPayload = text.replaceAll(
                "(^-----BEGIN LICENSE FILE-----\\n"
                + "|\\n"
                + "|-----END LICENSE FILE-----\\n$)", 
                "");
        byte[] payloadBytes = Base64.getDecoder().decode(encodedPayload);
        String payload = new String(payloadBytes);
        Map<String, String> map = KeyUtils.fromJson(payload);
        String alg = map.get("alg"); 
        String enc = map.get("enc");
        String sig = map.get("sig");
        if (!alg.equals("base64+ed25519")) {
            throw new RuntimeException("unsupported algorithm: " + alg);
        }
        byte[] signatureBytes = Base64.getDecoder().decode(sig);
        // The signature covers the still-encoded enc string with a "license/" prefix, so it is
        // checked before enc is decoded.
        String signingData = "license/" + enc;
        byte[] signingDataBytes = signingData.getBytes();
        byte[] publicKeyBytes = Hex.decode(PUBLIC_KEY);
        Ed25519PublicKeyParameters verifierParams = new Ed25519PublicKeyParameters(publicKeyBytes, 0);           
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, verifierParams);
        verifier.update(signingDataBytes, 0, signingDataBytes.length);
        if (!verifier.verifySignature(signatureBytes)) {
            throw new RuntimeException("license signature invalid");   
        }
        byte[] decodedBytes = Base64.getDecoder().decode(enc);
        String decoded = new String(decodedBytes);
        // enc decodes to JSON holding a data map with the license id and a meta map with ISO-8601
        // issued and expiry instants.
        Map<String, Object> dec = KeyUtils.fromJson(decoded);
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) dec.get("data");
        String id = data.get("id");
        @SuppressWarnings("unchecked")
        Map<String, String> meta = (Map<String, String>) dec.get("meta");
        String issued = meta.get("issued");
        String expiry = meta.get("expiry");    
        Instant now = Instant.now();
        System.out.println(String.format("karate license id: %s, created: %s, now: %s, expiry: %s", id, issued, now, expiry));    
        Instant issuedTime = Instant.parse(issued);
        Instant expiryTime = Instant.parse(expiry);
        // Valid only while issued <= now <= expiry; equal instants pass, and a license not yet
        // issued is also reported as expired.
        if (issuedTime.isAfter(now) || expiryTime.isBefore(now)) {
            throw new RuntimeException("license expired");
        }
        // Returns the whole decoded map, with data and meta included.
        return dec;
    }
	
}
