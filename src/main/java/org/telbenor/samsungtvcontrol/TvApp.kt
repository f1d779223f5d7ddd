/*
 * Pairs an app's display name with the ordered IDs passed on launch.
 */
package org.telbenor.samsungtvcontrol

data class TvApp(val name: String, val appIds: List<String>)
