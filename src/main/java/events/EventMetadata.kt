/*
 * Value record pairing a session id and timestamp with custom string key-value pairs, compared by
 * all three fields.
 */
package events

data class EventMetadata(
    val sessionId: String,
    val timestamp: Long,
    val additionalCustomKeys: Map<String, String>
)
