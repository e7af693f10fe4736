/*
 * Holds the backend endpoints as mutable static state: the service URL, the license URL and the
 * certificate pin list, which other code reads from ssldUrl, licenseUrl and pinnedHashes. The
 * fields start with staging values. selectEnvironment and setEnvironment replace all three at once
 * from one of four preset Environment bundles, while setEndpoints accepts any values.
 */
package com.brarilia.common.backend;

import com.brarilia.common.backend.certs.PinnedCertificates;

public class BackendConfig {

    public static String ssldUrl = "https://ssld.staging.example/android/v2/";
    public static String licenseUrl = "https://license.staging.example";
    public static String[] pinnedHashes = "debug".equals("debug") ?
            PinnedCertificates.upperCasePins : PinnedCertificates.lowerCasePins;

    /**
     * TEST and DEV carry an empty license URL and a null pin array, so selecting either of them
     * sets pinnedHashes to null.
     */
    public static final Environment TEST = new Environment("http://ssld.test.example/android/v2/", "", null);
    public static final Environment DEV = new Environment("http://ssld.dev.example/android/v2/", "", null);
    public static final Environment DEFAULT = new Environment("https://api.staging.example/android/v2/",
            "https://license.staging.example", new String[]{
            "f0ccf098ce26984691b0e189dac816e2713d0682",
            "497c6868e484ccf0ba0601a6c40b7f10072c6a3c",
            "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e",
            "4F9C7D21799CAD0ED8B90C579F1A0299E790F387"
    });

    public static final Environment PRODUCTION = new Environment("https://api.prod.example/android/v2/",
            "https://license.prod.example", new String[]{
            "5d23c8bbbb5cc9521b950d38c54c14b3ab5fb486",
            "8f6fb615ce13fc9cc6740db87b1825695fab663f",
            "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e",
            "4f9c7d21799cad0ed8b90c579f1a0299e790f387"
    });

    /**
     * Groups the three values that setEndpoints needs; its package-private fields are read here
     * only by setEnvironment.
     */
    public static class Environment {
        String apiUrl;
        String licenseUrl;
        String[] certificateHashes;

        Environment(String apiUrl, String licenseUrl, String[] certificateHashes) {
            this.apiUrl = apiUrl;
            this.licenseUrl = licenseUrl;
            this.certificateHashes = certificateHashes;
        }
    }

    /**
     * Matching is exact and case-sensitive: "prod" selects PRODUCTION, while "Prod" or any
     * unrecognized string falls through to DEFAULT. A null argument throws NullPointerException
     * from the string switch.
     */
    public static void selectEnvironment(String environment) {
        switch (environment) {
            case "prod":
                setEnvironment(PRODUCTION);
                break;
            case "test":
                setEnvironment(TEST);
                break;
            case "dev":
                setEnvironment(DEV);
                break;
            default:
                setEnvironment(DEFAULT);
                break;
        }
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array, or to an
     * Environment's array, show through pinnedHashes.
     */
    public static void setEndpoints(String ssldUrl, String licenseUrl, String[] pinnedHashes) {
        BackendConfig.ssldUrl = ssldUrl;
        BackendConfig.licenseUrl = licenseUrl;
        BackendConfig.pinnedHashes = pinnedHashes;
    }

    public static void setEnvironment(Environment environment) {
        setEndpoints(environment.apiUrl, environment.licenseUrl, environment.certificateHashes);
    }
}
