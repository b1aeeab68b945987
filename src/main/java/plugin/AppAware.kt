/*
 * Marks a plug-in that the Px adapter may ask for the application it was attached with.
 */
package plugin

interface AppAware
