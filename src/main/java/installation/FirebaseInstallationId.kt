/*
 * Holds an installation id and auth token, either of which may be null.
 */
package installation

data class FirebaseInstallationId(val fid: String?, val authToken: String?)
