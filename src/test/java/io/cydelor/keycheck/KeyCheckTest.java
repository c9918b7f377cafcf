/*
 * Drives Main.readRuntimeLicense and KeyUtils.validate, in both file and text forms, and checks
 * the message of the RuntimeException each one throws. Each test writes an armored license to
 * LICENSE with license(). It may also set the KARATE_TS property as a launch timestamp before
 * calling. cleanUp runs after every test, so no test inherits another's file or timestamp.
 */
package io.cydelor.keycheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * No license here is signed by the code's keys: every case ends at or before the signature check.
 * The build points KARATE_LICENSE_PATH at a file under target/ that these tests write.
 */
class KeyCheckTest {

    /**
     * Path.of(null) throws if the variable is unset, so class initialisation fails and no test
     * runs.
     */
    private static final Path LICENSE = Path.of(System.getenv("KARATE_LICENSE_PATH"));
    private static final String IDE = "IDE execution requires paid upgrade of the Karate Labs plugin / extension";

    @AfterEach
    void cleanUp() throws IOException {
        // Deleting the file lets the missing-file tests rely on a clean start.
        Files.deleteIfExists(LICENSE);
        System.clearProperty("KARATE_TS");
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes and returns an armored license with the given field and a random 64-byte signature. */
    private static String license(String field, String value) throws IOException {
        byte[] sig = new byte[64];
        new SecureRandom().nextBytes(sig);
        // The issued and expiry values bracket any current clock, so date checks cannot be what
        // refuses these licenses.
        String enc = encode("{\"issued\":\"2020-01-01T00:00:00Z\",\"expiry\":\"2999-01-01T00:00:00Z\"}");
        // The field and value are spliced in without JSON escaping, so callers pass values free of
        // quotes and backslashes.
        String body = encode("{\"" + field + "\":\"" + value + "\",\"enc\":\"" + enc
                + "\",\"sig\":\"" + Base64.getEncoder().encodeToString(sig) + "\"}");
        // The body is wrapped every 64 characters, so a 150-character body becomes lines of 64, 64
        // and 22.
        String text = "-----BEGIN LICENSE FILE-----\n" + body.replaceAll("(.{64})", "$1\n")
                + "\n-----END LICENSE FILE-----\n";
        Files.writeString(LICENSE, text);
        return text;
    }

    /**
     * A negative argument gives a future timestamp: -5 sets it 5 seconds ahead of now.
     */
    private static void launchedSecondsAgo(long seconds) {
        System.setProperty("KARATE_TS", Instant.now().minusSeconds(seconds).toString());
    }

    private static String refusal(Runnable call) {
        // Any RuntimeException subclass also matches, and the test fails if nothing is thrown.
        return assertThrows(RuntimeException.class, call::run).getMessage();
    }

    @Test
    void readRuntimeLicenseRefusesSignatureNotMadeByItsKey() throws IOException {
        license("ver", "1");
        assertEquals("signature verification failed", refusal(Main::readRuntimeLicense));
    }

    @Test
    void readRuntimeLicenseRefusesMissingFile() {
        assertEquals("karate license not found at: " + LICENSE.toAbsolutePath(), refusal(Main::readRuntimeLicense));
    }

    @Test
    void readRuntimeLicenseRefusesStaleOrFutureLaunchTimestamp() throws IOException {
        license("ver", "1");
        launchedSecondsAgo(61);
        assertEquals(IDE, refusal(Main::readRuntimeLicense));
        launchedSecondsAgo(-5);
        assertEquals(IDE, refusal(Main::readRuntimeLicense));
    }

    @Test
    void readRuntimeLicenseLetsFreshLaunchThroughToVersionCheck() throws IOException {
        license("ver", "2");
        launchedSecondsAgo(1);
        // Passing the timestamp check leaves version 2 as the first thing refused.
        assertEquals("unexpected version: 2", refusal(Main::readRuntimeLicense));
    }

    @Test
    void validateReadsFileAfterFreshLaunchAndRefusesForgedSignature() throws IOException {
        license("alg", "base64+ed25519");
        launchedSecondsAgo(1);
        assertEquals("license signature invalid", refusal(KeyUtils::validate));
    }

    @Test
    void validateRefusesMissingFileAndLaunchOlderThanTenSeconds() throws IOException {
        assertEquals("karate license not found at: " + LICENSE.toAbsolutePath(), refusal(KeyUtils::validate));
        license("alg", "base64+ed25519");
        launchedSecondsAgo(30);
        // A 30-second-old launch is refused here, while a 1-second-old launch passes this check.
        assertEquals(IDE, refusal(KeyUtils::validate));
    }

    @Test
    void validateTextStripsArmorAndRefusesForgedSignature() throws IOException {
        String text = license("alg", "base64+ed25519");
        // No KARATE_TS is set, so the text form goes straight to the armor and signature checks.
        assertEquals("license signature invalid", refusal(() -> KeyUtils.validate(text)));
    }

    @Test
    void validateTextRefusesOtherAlgorithm() throws IOException {
        String text = license("alg", "rsa");
        assertEquals("unsupported algorithm: rsa", refusal(() -> KeyUtils.validate(text)));
    }

}
