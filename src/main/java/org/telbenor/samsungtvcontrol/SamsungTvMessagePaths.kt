/*
 * Holds the string paths that name each message kind under one prefix: discovery request and
 * response, connect, pairing prompt, disconnect, key and app-launch commands, ping and pong, and
 * status updates.
 */
package org.telbenor.samsungtvcontrol

object SamsungTvMessagePaths {
    const val PATH_DISCOVER_TV = "/samsung_tv/discover"
    const val PATH_DISCOVERY_RESPONSE = "/samsung_tv/discovery_response"

    const val PATH_CONNECT = "/samsung_tv/connect"
    const val PATH_PAIRING_PROMPT = "/samsung_tv/pairing_prompt"
    const val PATH_DISCONNECT = "/samsung_tv/disconnect"

    const val PATH_SEND_KEY = "/samsung_tv/send_key"
    const val PATH_LAUNCH_APP = "/samsung_tv/launch_app"

    const val PATH_PING = "/samsung_tv/ping"
    const val PATH_PONG = "/samsung_tv/pong"

    const val PATH_STATUS_UPDATE = "/samsung_tv/status_update"
}
