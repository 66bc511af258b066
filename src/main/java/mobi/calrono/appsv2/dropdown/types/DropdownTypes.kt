package mobi.calrono.appsv2.dropdown.types

/**
 * Where a dropdown's options come from: users (system fields), another app's records, or an API.
 */
enum class DropdownTypes {
    USER, APP, API
}
