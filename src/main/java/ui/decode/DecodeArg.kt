package ui.decode

import java.io.Serializable

/**
 * What the packet screen decodes: a capture's file and the connection it recorded.
 */
data class DecodeArg(val captFile: String, val pkgs: String, val protocol: Int, val port: Int, val ip: String) : Serializable
