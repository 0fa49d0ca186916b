package rs.jalvatec.fiskalniracuni

/**
 * Info o verziji aplikacije dostupnoj za preuzimanje sa [url].
 */
data class AppVersion(
    /** Cifra za komparaciju verzija. */
    val versionCode: Long,
    /** Human-readable oznaka verzije. */
    val versionName: String,
    /** Hex SHA-256 APK-a. */
    val sha256: String,
    /** Velicina APK-a. */
    val size: Long,
    /** URL-a sa koga se APK preuzima. */
    val url: String,
) {
    /** Human-label za UI. */
    val label: String get() = "$versionName ($versionCode)"
}
