package pt.aldalor.backend.services

// Contains all constants relative to the backoffice connection

const val NOT_FOUND = -1
/**
 * The APIInterface paths repeat 11 literally, so this value must be kept in step with them.
 */
const val EVENT_ID = 11

/**
 * Retrofit requires a base URL to end with "/".
 */
const val SERVICE_URL = "https://backend.example/api/"
const val OLDER_DATE = "2004-02-11T00:00:00.000Z"
const val PLATFORM = "android"
const val EMPLOYEE_ID = 27
