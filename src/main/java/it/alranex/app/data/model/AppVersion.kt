/*
 * Version info decoded from app-version; snake_case property names match the JSON keys.
 */
package it.alranex.app.data.model

data class AppVersion(
    val version_code: Int,
    val version_name: String,
    val download_url: String,
    val note: String?
)
