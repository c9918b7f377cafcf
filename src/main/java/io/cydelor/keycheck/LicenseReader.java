/*
 * Loads a signed license file, refuses to proceed when the launch looks like an IDE run, checks an
 * Ed25519 signature over the embedded payload, then validates the issued and expiry times and
 * returns the decoded claims. readLicense does this in one pass: it locates the file, decides on
 * IDE use from a timestamp or the launch command, decodes the wrapper JSON, verifies, and only
 * then decodes the claims. The user-home paths are built once at class load, and the static block
 * hashes the user home at that time too.
 */
package io.cydelor.keycheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import karate.net.minidev.json.JSONValue;
import karate.org.bouncycastle.crypto.Signer;
import karate.org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import karate.org.bouncycastle.crypto.signers.Ed25519Signer;
import karate.org.bouncycastle.util.encoders.Hex;

public final class LicenseReader {

    /**
     * Falls back to an empty string when user.home is unset, so the derived paths then start with
     * a bare separator.
     */
    private static final String userHome = System.getProperty("user.home", "");
    private static final String karateDir = userHome + File.separator + ".karate" + File.separator;
    private static final String licensePath = karateDir + "karate.lic";
    private static final String uuidPath = karateDir + "uuid.txt";

    static {
        // hash is computed on class load, the result is not kept
        hashUserHome();
    }

    /**
     * Returns the claims map of a valid license; every failure surfaces as a RuntimeException, and
     * failures inside the decoding block are also logged to stderr first.
     */
    public static Map readLicense() {
        String licPath = System.getenv("KARATE_LICENSE_PATH");
        // A missing or blank variable falls back to a path relative to the working directory, not
        // the user-home path built in the fields above.
        if (licPath == null || licPath.isBlank()) {
            licPath = ".karate/karate.lic";
        }
        File f = new File(licPath);
        if (!f.exists()) {
            throw new RuntimeException("karate license not found at: " + f.getAbsolutePath());
        }
        String cmd = System.getProperty("sun.java.command");
        // The system property takes precedence over the environment variable of the same name.
        String ts = System.getProperty("KARATE_TS");
        if (ts == null || ts.isBlank()) {
            ts = System.getenv("KARATE_TS");
        }
        boolean ide = false;
        if (ts != null && !ts.isBlank()) {
            Instant now = Instant.now();
            // Must be ISO-8601 instant text; anything else throws before the try block, so it is
            // not logged as an invalid license.
            Instant last = Instant.parse(ts);
            System.out.println("KARATE_TS=" + ts + ", ide:" + last + ", now:" + now);
            Instant lastOffset = last.plusSeconds(60); // 1 min
            // Only a timestamp strictly within the last 60 seconds counts as forced: one set 30
            // seconds ago gives ide false, while one set two minutes ago or in the future gives
            // ide true.
            boolean forced = last.isBefore(now) && now.isBefore(lastOffset);
            ide = !forced;
        } else {
            String main = cmd.trim();
            // Without a timestamp, a launch command naming either of these main classes is treated
            // as an IDE run.
            if (main.contains(".karate.Main") || main.contains(".cydelor.Main")) {
                ide = true;
            }
        }
        if (ide) {
            String extra = "IDE execution requires paid upgrade of the Karate Labs plugin / extension";
            System.out.println(extra);
            throw new RuntimeException(extra);
        }
        try {
            String content = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            // Strips the armor lines and all whitespace, leaving one Base64 string that holds the
            // wrapper JSON.
            content = content.replaceAll("(-----BEGIN LICENSE FILE-----|\\s|-----END LICENSE FILE-----)", "");
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            bytes = Base64.getDecoder().decode(bytes);
            String json = new String(bytes, StandardCharsets.UTF_8);
            Map obj = (Map) JSONValue.parse(json);
            String enc = (String) obj.get("enc");
            String sig = (String) obj.get("sig");
            String ver = (String) obj.get("ver");
            // The version is checked before enc and sig are used, so an unknown format fails with
            // its own message.
            if (ver == null || !ver.equals("1")) {
                throw new RuntimeException("unexpected version: " + ver);
            }
            // The signature covers the enc field's Base64 text as UTF-8 bytes, not its decoded
            // form, so verification must run before decoding.
            byte[] encSigBytes = enc.getBytes(StandardCharsets.UTF_8);
            byte[] encSigBytes2 = sig.getBytes(StandardCharsets.UTF_8);
            encSigBytes2 = Base64.getDecoder().decode(encSigBytes2);
            // Fixed Ed25519 public key; only payloads signed with the matching private key pass.
            byte[] keyBytes = Hex.decode("0834d471dc6a8c03143bab975952f8f102ca814ffadca03d7ba5b0484e27058d");
            Ed25519PublicKeyParameters publicKey = new Ed25519PublicKeyParameters(keyBytes, 0);
            Signer signer2 = new Ed25519Signer();
            signer2.init(false, publicKey);
            signer2.update(encSigBytes, 0, encSigBytes.length);
            boolean verified = signer2.verifySignature(encSigBytes2);
            if (!verified) {
                throw new RuntimeException("signature verification failed");
            }
            // Decoded into claims only after verification has succeeded.
            encSigBytes = Base64.getDecoder().decode(encSigBytes);
            String data = new String(encSigBytes, StandardCharsets.UTF_8);
            Map claims = (Map) JSONValue.parse(data);
            String issued = (String) claims.get("issued");
            String expiry = (String) claims.get("expiry");
            Instant now = Instant.now();
            Instant iss = Instant.parse(issued);
            Instant exp = Instant.parse(expiry);
            Duration diff = Duration.between(now, exp);
            // toDays truncates toward zero: 36 hours left gives 1, and an expiry already passed
            // gives a negative count.
            long daysLeft = diff.toDays();
            System.out.printf("karate license issued: %s, now: %s, expiry: %s, days-left: %s\n", issued, now, expiry, daysLeft);
            // Rejects licenses issued in the future as well as expired ones, and both report the
            // same message.
            if (iss.isAfter(now) || exp.isBefore(now)) {
                throw new RuntimeException("license expired");
            }
            Map user = (Map) claims.get("user");
            if (user != null) {
                // Mutates the returned claims so callers can read the remaining days from the user
                // entry.
                user.put("daysLeft", daysLeft);
            }
            return claims;
        } catch (Exception e) {
            System.err.println("### karate license invalid - " + e.getMessage());
            // Unchecked exceptions are rethrown unchanged so their messages reach the caller;
            // checked ones are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the Base64 text of the MD5 digest of the user home path, wrapping any digest failure
     * in a RuntimeException.
     */
    private static String hashUserHome() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(userHome.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
