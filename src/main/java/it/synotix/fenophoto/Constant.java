package it.synotix.fenophoto;

/**
 * Values shared by the whole app.
 */
public class Constant {

    /**
     * Billing product that unlocks premium.
     */
    public static final String PRODUCT_ID = "fenophoto_premium";

    /**
     * Address of the processing server: the Java system property "fenophoto.server" when set,
     * else the production server.
     */
    public static final String SERVER_URL = System.getProperty("fenophoto.server", "https://api.photoserver.example:443");
}
