/*
 * Exposes license reading through one static entry point that delegates to LicenseReader.
 */
package io.cydelor.keycheck;

import java.util.Map;

public class Main {

    public static Map readRuntimeLicense() {
        return LicenseReader.readLicense();
    }

}
