package it.alranex.app;

/**
 * Constantes d'environnement du build.
 */
public final class BuildConfig {

    /** URL de base du backend. */
    public static final String API_BASE_URL = "https://backend.example/";

    /** Indique si l'APK courant est un build debug ou release. */
    public static final boolean DEBUG = false;

    /** Identifiant applicatif Android. */
    public static final String APPLICATION_ID = "it.alranex.app";

    /** Nom du build type Gradle ayant servi à générer cet APK. */
    public static final String BUILD_TYPE = "release";

    /** Code de version Android. */
    public static final int VERSION_CODE = 3;

    /** Nom de version lisible. */
    public static final String VERSION_NAME = "1.0.2";
}
