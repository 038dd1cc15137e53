package config;

/**
 * Build flags, one per role. Every feature is on; logging is off.
 */
public abstract class AppConfig {

    /** Debug logging, and the fixed device id of DeviceIdentifier. */
    public static boolean debug = false;

    /** Lists the cities through the location-based server call. */
    public static boolean useLocation = true;
    /** Shows the connect/disconnect toggle on the city list. */
    public static boolean toggleEnabled = true;
    /** Opens the next screen without downloading the city. */
    public static boolean skipCityDownload = false;
    /** Set when only the splash opens the welcome screen: it then keeps its Up button and does
     * not ask the main map to detect the city. */
    public static boolean fromSplash = false;
    /** Shows the welcome screen after a city is downloaded. */
    public static boolean showWelcome = true;
    /** Polls the server notifications. */
    public static boolean notificationsEnabled = true;
    /** Suggests the experiences near the user (NearbyNotifier). */
    public static boolean nearbyEnabled = true;
    /** Asks the server for live arrivals of the stops of a line. */
    public static boolean online = true;
    /** Shows the WhatsApp feedback buttons on the experiences. */
    public static boolean experienceButtons = true;
    /** Shows the news (Twitter) entry of the menu. */
    public static boolean twitterEnabled = true;
    /** Shows the points of sale entry of the menu. */
    public static boolean puntosVentaEnabled = true;
    /** Offers the choice between timetables and walking timetables. */
    public static boolean horarioDialogEnabled = true;
    /** Draws walking routes on the main map. */
    public static boolean routesEnabled = true;
    /** Lets the user change city from the main map. */
    public static boolean cityChangeEnabled = true;
    /** Development build: marks a development profile in the title. */
    public static boolean developmentMode = false;
    /** Reports the device location to the server after a city change. */
    public static boolean reportLocationEnabled = true;
}
